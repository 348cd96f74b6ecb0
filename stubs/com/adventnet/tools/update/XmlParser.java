// Stand-in for the update manager's inf.xml parser, written from its callers.
package com.adventnet.tools.update;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a patch manifest (inf.xml):
 * <pre>
 * &lt;Patch version="..."&gt;
 *   &lt;Context name="BE"&gt;
 *     &lt;PreCheck class="..."/&gt;  &lt;PreProcessor class="..."/&gt;
 *     &lt;FileGroup&gt; &lt;Jar name="lib/a.jar"/&gt; &lt;File name="conf/b.conf"/&gt; &lt;Delete name="bin/c.sh"/&gt; &lt;/FileGroup&gt;
 *     &lt;Delete name="..."/&gt;
 *     &lt;ConfChange file="conf/server.xml" class="..."/&gt;
 *     &lt;PostProcessor class="..."/&gt;
 *   &lt;/Context&gt;
 * &lt;/Patch&gt;
 * </pre>
 * Paths are relative to the home (and to the patch folder, which holds the files to install).
 */
public class XmlParser {

    private final XmlData xmlData;

    public XmlParser(String infXmlPath) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(infXmlPath));
        Element root = doc.getDocumentElement();
        if (!"Patch".equals(root.getTagName())) {
            throw new IllegalArgumentException(infXmlPath + ": root element is <" + root.getTagName() + ">, expected <Patch>");
        }
        String version = required(root, "version");
        Map<String, UpdateData> contexts = new LinkedHashMap<>();
        for (Element contextElement : children(root, "Context")) {
            UpdateData data = new UpdateData(required(contextElement, "name"));
            NodeList nodes = contextElement.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) nodes.item(i);
                switch (e.getTagName()) {
                    case "PreCheck":
                        data.getPreChecks().add(required(e, "class"));
                        break;
                    case "PreProcessor":
                        data.getPreProcessors().add(required(e, "class"));
                        break;
                    case "PostProcessor":
                        data.getPostProcessors().add(required(e, "class"));
                        break;
                    case "ConfChange":
                        data.getConfChanges().put(path(required(e, "file")), required(e, "class"));
                        break;
                    case "Delete":
                        data.getFilesMarkedForDelete().add(path(required(e, "name")));
                        break;
                    case "FileGroup":
                        data.getContextVector().add(fileGroup(e));
                        break;
                    default:
                        throw new IllegalArgumentException(infXmlPath + ": unknown element <" + e.getTagName() + "> in context " + data.getName());
                }
            }
            contexts.put(data.getName(), data);
        }
        xmlData = new XmlData(version, contexts);
    }

    public XmlData getXmlData() {
        return xmlData;
    }

    private static FileGroup fileGroup(Element groupElement) {
        FileGroup group = new FileGroup();
        for (Element e : children(groupElement, null)) {
            String name = path(required(e, "name"));
            switch (e.getTagName()) {
                case "Jar":
                    group.getJarNameVector().add(name);
                    break;
                case "File":
                    group.getFileNameVector().add(name);
                    break;
                case "Delete":
                    group.getDeletedFiles().add(name);
                    break;
                default:
                    throw new IllegalArgumentException("unknown element <" + e.getTagName() + "> in a FileGroup");
            }
        }
        return group;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String required(Element e, String attribute) {
        String value = e.getAttribute(attribute).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> lacks the attribute " + attribute);
        }
        return value;
    }

    /** The path with '/' separators. */
    private static String path(String name) {
        return name.replace('\\', '/');
    }

    /** The parsed manifest: the patch version and its contexts by name. */
    public static class XmlData {

        private final String patchVersion;
        private final Map<String, UpdateData> contextTable;

        XmlData(String patchVersion, Map<String, UpdateData> contextTable) {
            this.patchVersion = patchVersion;
            this.contextTable = contextTable;
        }

        public String getPatchVersion() {
            return patchVersion;
        }

        /** context name → UpdateData */
        public Map<String, UpdateData> getContextTable() {
            return contextTable;
        }
    }
}
