// Stand-in for the framework's com.zoho.framework.utils.FileUtils (file helpers), written from its callers.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Properties-file and copy helpers. */
public class FileUtils {

    /** Reads a properties file; throws when it cannot be read. */
    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Writes the properties with the comment, creating missing parent folders. */
    public static void writeToFile(File file, Properties props, String comment) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }

    /** Copies a file over the destination, creating missing parent folders. */
    public static void copyFile(File source, File destination) throws IOException {
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
