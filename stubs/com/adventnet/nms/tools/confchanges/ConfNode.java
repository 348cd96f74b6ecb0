// Stand-in for the NMS conf-upgrade engine's ConfNode, written from its callers.
package com.adventnet.nms.tools.confchanges;

/** One configuration-change entry of a patch: the conf file (relative to the home) and the class that changes it. */
public class ConfNode {

    private final String fileName;
    private final String processorClass;

    public ConfNode(String fileName, String processorClass) {
        this.fileName = fileName;
        this.processorClass = processorClass;
    }

    public String getFileName() {
        return fileName;
    }

    public String getProcessorClass() {
        return processorClass;
    }

    @Override
    public String toString() {
        return fileName + " (" + processorClass + ")";
    }
}
