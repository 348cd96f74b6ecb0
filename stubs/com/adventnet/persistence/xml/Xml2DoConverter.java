// Stand-in for the persistence framework's XML data reader (com.adventnet.persistence.xml.Xml2DoConverter), written from its callers.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.InputStream;
import java.net.URL;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads a data file into a DataObject: each child element of the root is a row of the table it names, its attributes the columns. */
public class Xml2DoConverter {

    public static DataObject transform(String path) throws Exception {
        return transform(new File(path).toURI().toURL());
    }

    public static DataObject transform(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root;
        try (InputStream in = url.openStream()) {
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataObject dataObject = DataAccess.constructDataObject();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) children.item(i);
                Row row = new Row(element.getTagName());
                NamedNodeMap attributes = element.getAttributes();
                for (int a = 0; a < attributes.getLength(); a++) {
                    row.set(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}
