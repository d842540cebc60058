package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The start with storage unconfigured, the setup wizard and the storage choice. */
class StorageSetupTest {

    @Test
    void startWritesDefaultConfigAndStatusShowsWizardUntilStorageIsChosen() throws Exception {
        Path dir = TestServer.folder(null);
        Path config = dir.resolve("config/nightcore-server.toml");
        try (TestServer server = new TestServer(dir)) {
            String toml = Files.readString(config);
            assertTrue(toml.contains("type = \"null\""), toml);
            assertTrue(toml.contains("maxPlayerInventories = 20"), toml);
            assertTrue(toml.contains("#Log container openings with full inventory contents"), toml);

            // The console is not gated by the wizard: it gets the status, without a database.
            server.send("nc status");
            server.await("Type: Not configured");
            server.await("Database: Not connected");

            server.send("@Op join", "@Op /nc status");
            server.await("[Op] Welcome to NightCore Setup!");
            server.await("[Op]   [ SQLite ] {/nc storage select sqlite}");
            server.await("[Op]   [ MySQL ] {/nc storage select mysql}");
            assertFalse(server.printed().contains("[Op] [NightCore] Status:"));

            server.send("@Op /nc storage select postgres");
            server.await("[Op] [NightCore] Invalid storage type: postgres");

            // No driver in mods/ and no internet here: the download fails and nothing is set.
            server.send("@Op /nc storage select sqlite");
            server.await("[Op] [NightCore] Please download it manually and place it in the mods folder.");
            assertTrue(Files.readString(config).contains("type = \"null\""));

            // With the driver jar placed by hand, the choice is written to the config file.
            Files.createDirectories(dir.resolve("mods"));
            Files.writeString(dir.resolve("mods/sqlite-jdbc-3.51.2.0+2026-02-10-all.jar"), "placed by hand");
            server.send("@Op /nc storage select sqlite");
            server.await("[Op] [NightCore] Driver JAR already present");
            server.await("Storage method set to: SQLITE");
            assertTrue(Files.readString(config).contains("type = \"SQLite\""));

            // Storage chosen, the wizard no longer gates the commands.
            server.send("@Op /nc reload");
            server.await("[Op] [NightCore] Configuration status:");
        }

        // After the restart that the wizard asks for, the database connects.
        try (TestServer server = new TestServer(dir)) {
            server.send("nc status");
            server.await("Type: SQLite");
            server.await("Database: Connected");
            assertEquals(0, server.query("SELECT COUNT(*) FROM block_actions"));
        }
    }
}
