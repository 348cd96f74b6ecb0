/*
 * Checks that ConfFileChanges applies the processors listed in conf/OpManager/conf-files.xml under
 * the test home, and that revert puts each listed file back byte for byte. The first test
 * registers ServerXmlSessionManagerChanges for conf/server.xml and calls updateChanges and then
 * revertChanges, each on a new instance. Because of that, whatever revert needs cannot sit in the
 * fields of the instance that did the update. The second test shows that both calls accept a home
 * that has no list at all.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.tools.confchanges.ServerXmlSessionManagerChanges;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The conf changes of conf-files.xml applied on install and undone on revert. */
class ConfFileChangesTest {

    @Test
    void serverXmlGetsTheManagerAndRevertRestoresIt() throws Exception {
        File home = TestHome.create();
        TestHome.write(home, "conf/OpManager/conf-files.xml", "<conf-files><conf-file url=\"conf/server.xml\" processor=\""
                + ServerXmlSessionManagerChanges.class.getName() + "\"/></conf-files>\n");
        // The file contents before any change; the final assertEquals needs revert to restore
        // exactly this string, trailing newline included.
        String original = "<Server><Service><Engine><Host name=\"localhost\"><Context path=\"\" reloadable=\"true\"/></Host></Engine></Service></Server>\n";
        File serverXml = TestHome.write(home, "conf/server.xml", original);

        // Both calls pass the same build number, 128000. After the update the file must gain a
        // Manager element and lose the reloadable attribute.
        new ConfFileChanges().updateChanges(128000, new Properties());
        String updated = Files.readString(serverXml.toPath());
        assertTrue(updated.contains("<Manager"), updated);
        assertFalse(updated.contains("reloadable"), updated);

        new ConfFileChanges().revertChanges(128000, new Properties());
        assertEquals(original, Files.readString(serverXml.toPath()));
    }

    @Test
    void noConfFilesListIsNothingToDo() throws Exception {
        File home = TestHome.create();
        new ConfFileChanges().updateChanges(128000, new Properties());
        new ConfFileChanges().revertChanges(128000, new Properties());
        // Neither call may create the list file. The test passes when both calls return without
        // throwing and the file is still absent.
        assertFalse(new File(home, "conf/OpManager/conf-files.xml").exists());
    }
}
