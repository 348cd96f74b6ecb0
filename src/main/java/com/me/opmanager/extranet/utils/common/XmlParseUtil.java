/*
 * Builds, reads and writes XML documents through the document builder from XmlUtil. Reading can
 * drop whitespace-only text, and writing always drops it before re-indenting. In both cases
 * stripWhitespace walks the tree recursively.
 */
package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers: a new Document, the root element of a file, and writing a Document or Element
 * with an encoding and a DTD name. External entities and DTDs are never read.
 */
public final class XmlParseUtil {

    private XmlParseUtil() {
    }

    public static Document createNewDocument() throws ParserConfigurationException {
        return XmlUtil.getSafeDocumentBuilder().newDocument();
    }

    /** The root element of the file, or null when the file does not exist. */
    public static Element getXmlDocument(File file) throws Exception {
        return getXmlDocument(file, false);
    }

    /** As getXmlDocument(File); ignoreWhitespace drops the whitespace-only text between elements. */
    public static Element getXmlDocument(File file, boolean ignoreWhitespace) throws Exception {
        if (!file.exists()) {
            return null;
        }
        // A file that exists but is not well-formed XML throws from parse rather than returning
        // null.
        Element root = XmlUtil.getSafeDocumentBuilder().parse(file).getDocumentElement();
        if (ignoreWhitespace) {
            stripWhitespace(root);
        }
        return root;
    }

    private static void stripWhitespace(Node node) {
        NodeList children = node.getChildNodes();
        // Walking from the last child back keeps each removal from shifting the indexes of
        // children not yet visited.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            // Only text nodes that are all whitespace are removed; text with content, comments and
            // attributes stay.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                stripWhitespace(child);
            }
        }
    }

    /**
     * Writes the node (a Document or an Element) to the file with DOCTYPE SYSTEM dtdName,
     * indented afresh: whitespace-only text between its elements is dropped first.
     */
    public static void saveDocument(Node node, File file, String encoding, String dtdName) throws Exception {
        // This changes the caller's node in place. Without it, the old indentation text would be
        // written out mixed with the new indentation.
        stripWhitespace(node);
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // With no stylesheet, this transformer copies the node to the output unchanged apart from
        // the output properties.
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        // A null dtdName writes no DOCTYPE.
        if (dtdName != null) {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdName);
        }
        transformer.transform(new DOMSource(node), new StreamResult(file));
    }
}
