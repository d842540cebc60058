/*
 * Checks two effects of config/nightcore-server.toml. First, /nc reload reports values edited into
 * the file while the server runs. Second, with a 1 MB log size limit, a chat log that is already
 * full is left as it is and the new lines go to a _v2 file for the same day.
 */
package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Values read from config/nightcore-server.toml: /nc reload's report and the log file size. */
class ConfigTest {

    @Test
    void reloadShowsValuesOfTheChangedFile() throws Exception {
        try (TestServer server = TestServer.start(TestServer.SQLITE)) {
            Path config = server.dir.resolve("config/nightcore-server.toml");
            String toml = Files.readString(config);
            // Only these two keys change, so the reload report should show the other values at
            // their defaults (20 and 4).
            Files.writeString(config, toml.replace("maxChunkBackups = 20", "maxChunkBackups = 7")
                    .replace("logChat = true", "logChat = false"));
            Thread.sleep(1500); // the server looks at the file once a second

            server.send("nc reload");
            server.await("[Server] [NightCore] Configuration status:");
            server.await("Max Player Inventories: 20");
            server.await("Max Chunk Backups: 7");
            server.await("Queue Thread Count: 4");
            server.await("Chat: Disabled");
            server.await("Sessions: Enabled");
        }
    }

    @Test
    void fullLogFileContinuesInNextVersion() throws Exception {
        // The general-settings section is appended after the SQLite storage block to set a 1 MB
        // limit.
        String config = TestServer.SQLITE + "[\"General Settings\"]\nmaxLogFileSizeMB = 1\n";
        Path dir = TestServer.folder(config);
        Path chatLogs = dir.resolve("nightcore/logs/chat/Steve");
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Files.createDirectories(chatLogs);
        // Exactly 1024 × 1024 zero bytes make today's file reach the limit before the server
        // writes to it.
        Files.write(chatLogs.resolve(day + ".log"), new byte[1024 * 1024]);

        // The constructor is used directly because the folder has already been prepared with the
        // full log file.
        try (TestServer server = new TestServer(dir)) {
            server.send("@Steve join", "@Steve chat first", "@Steve chat second");
            server.awaitLog("chat", "Steve", "second");
        }
        // An unchanged size shows that neither chat line was added to the full file.
        assertEquals(1024 * 1024, Files.size(chatLogs.resolve(day + ".log")));
        String next = Files.readString(chatLogs.resolve(day + "_v2.log"));
        assertTrue(next.contains("] first") && next.contains("] second"), next);
    }
}
