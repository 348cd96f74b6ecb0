/*
 * Reads and writes XML files through the DOM. Both parseXML overloads get a fresh builder from the
 * builder method on each call, so every parse uses the same settings. saveDocument writes a
 * Document back through an identity transform that keeps its declared encoding and DOCTYPE
 * identifiers.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers: a DocumentBuilder that reads no external entities or DTDs, parsing a file, and
 * writing a Document back to a file.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static DocumentBuilder getSafeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing also applies the JDK's processing limits, such as those on entity
        // expansion.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Documents with a DOCTYPE are still accepted; the settings below keep its external parts
        // from being loaded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // An empty string for each access attribute allows no protocol, so a reference to an
        // external DTD or schema fails instead of being fetched.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        // Entity references stay as nodes in the tree rather than being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Document parseXML(File file) throws Exception {
        return getSafeDocumentBuilder().parse(file);
    }

    public static Document parseXML(String path) throws Exception {
        return parseXML(new File(path));
    }

    /** Writes the document to the file as it stands (its own line breaks and indents), keeping its DOCTYPE. */
    public static void saveDocument(Document document, File file) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        document.setXmlStandalone(true);
        String encoding = document.getXmlEncoding();
        // The encoding declared in the parsed file is reused, or UTF-8 when the document has none,
        // so a rewrite keeps the file in its own encoding.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding : "UTF-8");
        // The identity transform writes no DOCTYPE unless its identifiers are set as output
        // properties, so each one present is copied over.
        if (document.getDoctype() != null) {
            if (document.getDoctype().getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
            }
            if (document.getDoctype().getPublicId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, document.getDoctype().getPublicId());
            }
        }
        // StreamResult over the File replaces the file's content.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
