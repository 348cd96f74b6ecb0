// Stand-in for the persistence framework's data-dictionary parser (com.adventnet.db.persistence.metadata.parser.DataDictionaryParser), written from its callers.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a data-dictionary.xml: a root element with a name attribute and one table element (name attribute) a table. */
public final class DataDictionaryParser {

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root;
        try (InputStream in = url.openStream()) {
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        List<TableDefinition> tables = new ArrayList<>();
        NodeList list = root.getElementsByTagName("table");
        for (int i = 0; i < list.getLength(); i++) {
            tables.add(new TableDefinition(((Element) list.item(i)).getAttribute("name")));
        }
        return new DataDictionary(root.getAttribute("name"), tables);
    }
}
