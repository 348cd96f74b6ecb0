// Stand-in for the persistence framework's configuration writer (com.adventnet.persistence.ConfigurationParser), written from its callers.
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import java.io.File;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Writes entries into the extended persistence configuration, conf/customer-config.xml: one configuration element a name. */
public final class ConfigurationParser {

    private ConfigurationParser() {
    }

    public static void writeExtendedPersistenceConfFile(Map<String, String> nameVsValue, Object unused1, Object unused2, Object unused3) throws Exception {
        File file = new File(FileConstants.CUSTOMER_CONFIG_XML);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        if (file.exists()) {
            doc = factory.newDocumentBuilder().parse(file);
        } else {
            doc = factory.newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("extended-configurations"));
        }
        NodeList existing = doc.getElementsByTagName("configuration");
        for (Map.Entry<String, String> entry : nameVsValue.entrySet()) {
            Element element = null;
            for (int i = 0; i < existing.getLength() && element == null; i++) {
                if (entry.getKey().equals(((Element) existing.item(i)).getAttribute("name"))) {
                    element = (Element) existing.item(i);
                }
            }
            if (element == null) {
                element = doc.createElement("configuration");
                element.setAttribute("name", entry.getKey());
                doc.getDocumentElement().appendChild(element);
            }
            element.setAttribute("value", entry.getValue());
        }
        file.getParentFile().mkdirs();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }
}
