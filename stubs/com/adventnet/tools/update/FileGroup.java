// Stand-in for the update manager's FileGroup (one file group of inf.xml), written from its callers.
package com.adventnet.tools.update;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * A group of files of one patch context, from a &lt;FileGroup&gt; of inf.xml: the jars and files
 * it installs and the files it deletes, as paths relative to the home with '/' separators.
 */
public class FileGroup {

    private final Vector<String> jarNames = new Vector<>();
    private final Vector<String> fileNames = new Vector<>();
    private final Set<String> deletedFiles = new LinkedHashSet<>();

    public Vector<String> getJarNameVector() {
        return jarNames;
    }

    public Vector<String> getFileNameVector() {
        return fileNames;
    }

    public Set<String> getDeletedFiles() {
        return deletedFiles;
    }
}
