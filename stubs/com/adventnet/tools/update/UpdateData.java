// Stand-in for the update manager's UpdateData (one context of inf.xml), written from its callers.
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * One &lt;Context&gt; of inf.xml: its file groups, the files it marks for delete, and the class
 * names of its pre-checks, pre-processors, conf-change processors (by conf file) and
 * post-processors, in the order written.
 */
public class UpdateData {

    private final String name;
    private final Vector<FileGroup> fileGroups = new Vector<>();
    private final Set<String> filesMarkedForDelete = new LinkedHashSet<>();
    private final List<String> preChecks = new ArrayList<>();
    private final List<String> preProcessors = new ArrayList<>();
    private final Map<String, String> confChanges = new LinkedHashMap<>();
    private final List<String> postProcessors = new ArrayList<>();

    public UpdateData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The file groups (FileGroup elements). */
    public Vector<FileGroup> getContextVector() {
        return fileGroups;
    }

    public Set<String> getFilesMarkedForDelete() {
        return filesMarkedForDelete;
    }

    public List<String> getPreChecks() {
        return preChecks;
    }

    public List<String> getPreProcessors() {
        return preProcessors;
    }

    /** conf file (relative to the home) → class of its AbstractConfChanges. */
    public Map<String, String> getConfChanges() {
        return confChanges;
    }

    public List<String> getPostProcessors() {
        return postProcessors;
    }
}
