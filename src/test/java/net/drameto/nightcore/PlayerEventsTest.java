package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What players and the server do, to the log files and tables, and the logging toggles. */
class PlayerEventsTest {

    @Test
    void playerEventsAreLogged() throws Exception {
        // One queue worker, so a slow task holds back the tasks queued after it.
        TestServer server = TestServer.start(TestServer.SQLITE + "[\"General Settings\"]\nqueueThreadCount = 1\n");
        try (server) {
            server.awaitLog("server_events", "SERVER", "Server started");
            server.send("@Steve join", "@Steve chat hello there", "@Steve /login secret", "@Steve /nc reload", "nc reload");
            server.awaitLog("sessions", "Steve", "LOGIN at [minecraft:overworld: 0.50, 64.00, 0.50]");
            server.waitForRows(1, "SELECT COUNT(*) FROM player_sessions WHERE action = 'LOGIN'");
            server.awaitLog("chat", "Steve", "hello there");
            server.awaitLog("commands", "Steve", "nc reload");
            server.awaitLog("console_commands", "CONSOLE", "Command executed by CONSOLE: nc reload");
            assertFalse(server.log("commands", "Steve").contains("login"));

            server.send("@Steve move 0 64 0 minecraft:the_nether", "@Steve gamemode creative");
            server.awaitLog("dimensions", "Steve", "Changed dimension from minecraft:overworld to minecraft:the_nether");
            server.awaitLog("game_mode", "Steve", "Game mode changed from survival to creative by Steve");
            server.send("gamemode survival Steve");
            server.awaitLog("game_mode", "Steve", "Game mode changed from creative to survival by Server");

            server.send("@Steve move 0 64 0 minecraft:overworld", "@Steve give minecraft:diamond 3", "@Steve drop 0");
            server.awaitLog("item_drops", "Steve", "Dropped 3x item.minecraft.diamond at [minecraft:overworld: 0.00, 64.00, 0.00]");
            Thread.sleep(1200); // a player's own drop is picked up without a log line for its first 20 ticks
            server.send("@Steve pickup");
            server.awaitLog("item_pickups", "Steve", "Picked up 3x Diamond");

            // Logged with what it held when opened, though the queue is busy and an item goes in after.
            server.send("@Steve place 2 64 2 minecraft:chest", "@Steve put 2 64 2 minecraft:gold_ingot 4");
            for (int i = 0; i < 40; i++) {
                server.send("@Steve use 2 64 2");
            }
            server.send("@Steve open 2 64 2", "@Steve put 2 64 2 minecraft:emerald 1");
            server.awaitLog("containers", "Steve", "Opened Chest at [minecraft:overworld: 0, 64, 0]");
            server.awaitLog("containers", "Steve", "Contents: 4x Gold Ingot [Slot 0], 3x Diamond [Slot 27]");
            server.waitForRows(1, "SELECT COUNT(*) FROM container_transactions WHERE action = 'OPEN_Chest' AND amount = 2");

            server.send("summon minecraft:cow 3 64 3", "@Steve interact minecraft:cow", "@Steve kill minecraft:cow");
            server.waitForRows(2, "SELECT COUNT(*) FROM entity_interactions WHERE entity_type = 'entity.minecraft.cow'");
            server.awaitLog("entity_interactions", "Steve", "Interacted with entity.minecraft.cow at [minecraft:overworld: 3.00, 64.00, 3.00]");
            server.awaitLog("entity_kills", "Steve", "Killed entity.minecraft.cow");
            server.awaitLog("entity_death", "SERVER", "Cow died at [minecraft:overworld: 3.00, 64.00, 3.00] - Cause: player");

            // With a full inventory nothing is picked up, so nothing is logged.
            server.send("@Steve drop 0");
            for (int i = 0; i < 36; i++) {
                server.send("@Steve give minecraft:stone 64");
            }
            Thread.sleep(1200);
            server.send("@Steve pickup");
            server.await("[Server] Steve's inventory is full");
            Thread.sleep(300); // time for a pickup entry to be written, were one queued
            assertEquals(1, server.log("item_pickups", "Steve").split("Picked up", -1).length - 1);

            server.send("@Steve die", "@Steve leave");
            server.awaitLog("player_deaths", "Steve", "] - Steve died");
            server.awaitLog("sessions", "Steve", "LOGOUT");
        }
        assertTrue(server.log("server_events", "SERVER").contains("Server stopped"));
    }

    @Test
    void entityInspectionPagesThroughInteractions() throws Exception {
        try (TestServer server = TestServer.start(TestServer.SQLITE)) {
            server.send("@Steve join", "summon minecraft:pig 2 64 2");
            for (int i = 0; i < 7; i++) {
                server.send("@Steve interact minecraft:pig");
            }
            server.waitForRows(7, "SELECT COUNT(*) FROM entity_interactions");

            // A click in inspect mode shows page 1, whose button runs the paging command.
            server.send("@Steve /nc inspect", "@Steve interact minecraft:pig");
            server.await("[Steve] Interactions (Page 1/2 - Total: 7):");
            String buttons = server.await("Próximo »");
            assertTrue(buttons.endsWith("{/nc inspect entity entity.minecraft.pig 2}"), buttons);
            server.send("@Steve /nc inspect entity entity.minecraft.pig 2");
            server.await("[Steve] Interactions (Page 2/2 - Total: 7):");
            server.await("Steve INTERACT");
            server.await("{/nc inspect entity entity.minecraft.pig 1}");
            assertEquals(7, server.query("SELECT COUNT(*) FROM entity_interactions"));
        }
    }

    @Test
    void disabledContainerAndKillLoggingLogsNeither() throws Exception {
        String config = TestServer.SQLITE + "[\"Logging Settings\"]\nlogContainers = false\nlogEntityKills = false\n";
        try (TestServer server = TestServer.start(config)) {
            server.send("@Steve join", "@Steve /nc reload");
            server.await("Containers: Disabled");
            server.send("@Steve place 2 64 2 minecraft:chest", "@Steve open 2 64 2", "summon minecraft:cow 3 64 3",
                    "@Steve kill minecraft:cow");
            // The non-player death is still logged, after the kill's handler had its turn.
            server.awaitLog("entity_death", "SERVER", "Cow died");
            server.waitForRows(1, "SELECT COUNT(*) FROM block_actions");
            Thread.sleep(300); // time for a kill or container entry to be written, were one queued
            assertEquals("", server.log("containers", "Steve"));
            assertEquals("", server.log("entity_kills", "Steve"));
            assertEquals(0, server.query("SELECT COUNT(*) FROM container_transactions"));
            assertEquals(0, server.query("SELECT COUNT(*) FROM entity_interactions"));
        }
    }
}
