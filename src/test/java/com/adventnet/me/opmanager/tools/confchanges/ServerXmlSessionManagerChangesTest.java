/*
 * Tests ServerXmlSessionManagerChanges against a throwaway home directory that TestHome builds for
 * each test, so the tests share no state. A well-formed server.xml is updated and then reverted. A
 * malformed one makes updateChanges throw ConfUpgradeException and leaves the file as it was. A
 * missing one yields false, and no file is created.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** The server.xml session-manager conf change and its revert. */
class ServerXmlSessionManagerChangesTest {

    /**
     * The fixture holds the two things the update is checked to remove: the reloadable attribute
     * on the root Context and the SingleSignOn valve. A second Context at /two shows that the
     * Manager goes only into the Context whose path is "/".
     */
    private static final String SERVER_XML = "<Server><Service><Engine><Host name=\"localhost\">"
            + "<Valve className=\"org.apache.catalina.authenticator.SingleSignOn\"/>"
            + "<Context path=\"/\" reloadable=\"true\"/><Context path=\"/two\"/>"
            + "</Host></Engine></Service></Server>";

    @Test
    void updateAddsManagerAndRevertRestoresOriginal() throws Exception {
        File home = TestHome.create();
        File serverXml = TestHome.write(home, "conf/server.xml", SERVER_XML);
        ServerXmlSessionManagerChanges changes = new ServerXmlSessionManagerChanges();

        // Only the home directory is passed; the other three arguments are null, and a successful
        // change is expected to return true.
        assertTrue(changes.updateChanges(null, null, home, null));
        String updated = Files.readString(serverXml.toPath());
        // (?s) lets .* span line breaks, so the Manager element may sit on its own indented line
        // right after the root Context's opening tag, which must no longer carry reloadable.
        assertTrue(updated.matches("(?s).*<Context path=\"/\">\\s*<Manager [^>]*MESessionManager.*"), updated);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of "<Manager " occurrences. A count of one shows that /two got none
        // and that nothing was added twice.
        assertEquals(1, updated.split("<Manager ", -1).length - 1);
        assertFalse(updated.contains("reloadable"));
        assertFalse(updated.contains("SingleSignOn"));
        assertTrue(new File(home, "Patch/conf/server.xml_bkp").exists());

        changes.revertChanges(null, null, home, null);
        // strip() drops surrounding whitespace, so the revert must restore the same markup but not
        // necessarily the same trailing newline.
        assertEquals(SERVER_XML, Files.readString(serverXml.toPath()).strip());
    }

    // A failed change reaches the host as a failure, with server.xml restored.
    @Test
    void brokenServerXmlFailsTheChange() throws Exception {
        File home = TestHome.create();
        // "<Server><Host>" is not well-formed XML, so the update cannot parse it.
        File serverXml = TestHome.write(home, "conf/server.xml", "<Server><Host>");
        assertThrows(ConfUpgradeException.class, () -> new ServerXmlSessionManagerChanges().updateChanges(null, null, home, null));
        // Reading the file back after the exception shows that the failed update left the original
        // text in place.
        assertEquals("<Server><Host>", Files.readString(serverXml.toPath()).strip());
    }

    @Test
    void missingServerXmlChangesNothing() throws Exception {
        File home = TestHome.create();
        // With no conf/server.xml the update reports false, and the next assertion shows it does
        // not create the file either.
        assertFalse(new ServerXmlSessionManagerChanges().updateChanges(null, null, home, null));
        assertFalse(new File(home, "conf/server.xml").exists());
    }
}
