package com.adventnet.me.opmanager;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.apache.commons.io.FileUtils;

/**
 * Empties the tests' server home, the working folder as the host runs in it, and points the system
 * properties and PureUtils at it, as the host does.
 */
public final class TestHome {

    private TestHome() {
    }

    public static File create() throws IOException {
        File home = new File(System.getProperty("user.dir")).getCanonicalFile();
        FileUtils.cleanDirectory(home);
        new File(home, "conf").mkdirs();
        System.setProperty("server.home", home.getAbsolutePath());
        System.setProperty("server.dir", home.getAbsolutePath());
        PureUtils.rootDir = home.getAbsolutePath() + File.separator;
        return home;
    }

    public static File write(File home, String path, String content) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }
}
