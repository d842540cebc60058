/*
 * Each test starts a `TestServer` from the SQLite config plus overrides and drives it with script
 * lines, where "@Name" acts as that player and bare lines run without one. Backups are written on
 * the queue, so the tests wait on chat output or on SQL row counts rather than assuming order.
 * Together they check newest-first numbering, pruning to the configured limit, the config filters,
 * rollback and undo, and error messages. They also check that the status report shows the
 * connection, the time of the last backup and the row counts.
 */
package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Inventory and chunk backups, their lists, rollbacks and undo, and the status that counts them. */
class BackupTest {

    /**
     * `maxPlayerInventories = 2`, so the third backup below must push the first one out.
     */
    @Test
    void inventoryBackupsAreListedRolledBackAndUndone() throws Exception {
        String config = TestServer.SQLITE + "[\"General Settings\"]\nmaxPlayerInventories = 2\n";
        try (TestServer server = TestServer.start(config)) {
            server.send("@Steve join", "@Steve give minecraft:stone 1", "@Steve /nc backup player");
            server.await("[Steve] Player backup complete! Saved 1 inventories");
            server.waitForRows(1, "SELECT COUNT(*) FROM player_inventories");
            // Each backup differs in items, xp, health and food, so a restore can be checked on
            // all four.
            server.send("@Steve give minecraft:diamond 5", "@Steve xp 7", "@Steve health 15", "@Steve food 12", "@Steve /nc backup player");
            server.waitForRows(2, "SELECT COUNT(*) FROM player_inventories");
            server.send("@Steve give minecraft:dirt 1", "@Steve xp 1", "@Steve health 5", "@Steve food 3", "@Steve /nc backup all");
            server.await("[Steve] Full backup complete! Players: 1, Chunks: 9");
            // The third backup pushes the oldest out.
            server.waitForRows(3, "SELECT MAX(id) FROM player_inventories");
            server.waitForRows(2, "SELECT COUNT(*) FROM player_inventories");
            server.waitForRows(9, "SELECT COUNT(*) FROM chunk_backups");

            server.send("@Steve /nc player Steve");
            List<String> list = server.linesUntil("Total backups: 2");
            String text = String.join("\n", list);
            // #1 is the newest backup, with three stacks (stone, diamond, dirt). #2 is the older
            // one, with two stacks.
            assertTrue(text.matches("(?s).*#1 \\[.*\\n  Items in inventory: 3 items \\[⟳ Restore] \\{/nc rollback player Steve 1}"
                    + ".*#2 \\[.*\\n  Items in inventory: 2 items \\[⟳ Restore] \\{/nc rollback player Steve 2}.*"), text);
            server.send("@Steve /nc player Nobody");
            server.await("[Steve] No backups found for player: Nobody");

            // Gold is given just before the rollback, so undo must return it. This proves undo
            // restores the replaced state rather than a stored backup.
            server.send("@Steve give minecraft:gold_ingot 2", "@Steve /nc rollback player Steve 2");
            server.await("[Steve] Restored backup #2 of Steve.");
            server.send("@Steve inv");
            // Backup #2 is the second one taken: stone and diamond, health 15, xp 7, food 12.
            server.await("[Server] Steve: 1 minecraft:stone (slot 0) 5 minecraft:diamond (slot 1); health 15.0, xp level 7, food 12");
            server.send("@Steve /nc undo", "@Steve inv");
            server.await("[Steve] Undone: inventory rollback of Steve");
            server.await("[Server] Steve: 1 minecraft:stone (slot 0) 5 minecraft:diamond (slot 1) 1 minecraft:dirt (slot 2)"
                    + " 2 minecraft:gold_ingot (slot 3); health 5.0, xp level 1, food 3");

            // The undo entry is taken once, so a second undo finds nothing.
            server.send("@Steve /nc undo");
            server.await("[Steve] Nothing to undo!");
            // Only two backups are kept, so #3 is out of range.
            server.send("@Steve /nc rollback player Steve 3");
            server.await("[Steve] Backup #3 not found: Steve has only 2 backup(s).");
            // Alex never joined, so the name does not resolve to an online player.
            server.send("@Steve /nc rollback player Alex 1");
            server.await("[Steve] Player not found!");
        }
    }

    /**
     * `maxChunkBackups = 2` limits every chunk to two rows, which is checked at the end.
     */
    @Test
    void chunkBackupsKeepFiltersAndRollBackAndUndo() throws Exception {
        String config = TestServer.SQLITE + "[\"General Settings\"]\nmaxChunkBackups = 2\n";
        try (TestServer server = TestServer.start(config)) {
            // Two players walk into chunk [1, 1], Alex last.
            server.send("@Steve join", "@Alex join", "@Steve move 20 64 20");
            // The pause puts Steve's entry earlier than Alex's, so the listing shows Alex first.
            Thread.sleep(200);
            server.send("@Alex move 21 64 21");
            server.waitForRows(2, "SELECT COUNT(*) FROM chunk_entries WHERE chunk_x = 1 AND chunk_z = 1");
            server.send("@Steve leave");

            server.send("@Alex place 17 64 17 minecraft:chest", "@Alex put 17 64 17 minecraft:gold_ingot 4",
                    "setblock 18 64 18 minecraft:redstone_block", "summon minecraft:cow 19 64 19", "summon minecraft:zombie 20 64 22",
                    "@Alex /nc backup chunks");
            server.await("[Alex] Chunk backup complete! Saved 25 chunks");
            server.waitForRows(25, "SELECT COUNT(*) FROM chunk_backups");
            server.send("@Alex /nc chunk");
            server.await("[Alex] Chunk Position: [1, 1]");
            server.await("[Alex] 1. [");
            server.await("Last 5 different players in this chunk:");
            server.await("1. Alex [");
            server.await("2. Steve [");

            // After the backup, the chest and redstone block are broken, the cow and zombie are
            // killed, and a new zombie is summoned before rolling back the player's chunk alone.
            server.send("@Alex break 17 64 17", "@Alex break 18 64 18", "@Alex kill minecraft:cow", "@Alex kill minecraft:zombie",
                    "summon minecraft:zombie 22 64 22", "@Alex /nc rollback chunk 0 1");
            server.await("[Alex] Restored 1 chunk(s) to backup #1 (0 without such a backup).");
            // Each mob type is killed twice. Exactly one "No" line per type means exactly one cow
            // (the restored one) and one zombie (the new one) existed.
            server.send("block 17 64 17", "block 18 64 18", "@Alex kill minecraft:cow", "@Alex kill minecraft:cow",
                    "@Alex kill minecraft:zombie", "@Alex kill minecraft:zombie");
            server.await("[Server] minecraft:chest at 17 64 17 holding: 4 minecraft:gold_ingot (slot 0)");
            // Filtered: the redstone block and the zombie were not saved, and the new zombie stays.
            server.await("[Server] minecraft:air at 18 64 18");
            server.await("[Server] No minecraft:cow here");
            server.await("[Server] No minecraft:zombie here");
            assertEquals(2, server.printed().stream().filter(l -> l.contains("No minecraft:")).count());

            // Undo puts back the chunk as it was before the rollback, with the chest broken.
            server.send("@Alex /nc undo", "block 17 64 17");
            server.await("[Alex] Undone: chunk rollback of 1 chunk(s)");
            server.await("[Server] minecraft:air at 17 64 17");

            // No chunk keeps more than two backups, so #5 is missing in all 9 chunks.
            server.send("@Alex /nc rollback chunk 1 5");
            server.await("[Alex] No chunk within radius 1 has backup #5.");
            server.send("@Alex /nc backup chunks");
            server.await("Chunk backup complete!");
            server.send("@Alex /nc backup chunks");
            server.await("Chunk backup complete!");
            // After two more backups, pruning leaves exactly two rows for the chunk.
            server.waitForRows(2, "SELECT COUNT(*) FROM chunk_backups WHERE chunk_x = 1 AND chunk_z = 1");
            long older = server.query("SELECT MIN(id) FROM chunk_backups WHERE chunk_x = 1 AND chunk_z = 1");
            server.send("@Alex /nc chunk");
            server.await("[Alex] 1. [");
            String second = server.await("[Alex] 2. [");
            // The listing is newest first, so its second entry must be the older surviving row.
            assertTrue(second.endsWith("Backup ID: " + older), second);
        }
    }

    /**
     * With `queueThreadCount = 1`, every queued task waits for the ones before it.
     */
    @Test
    void backupsHoldWhatTheServerHadWhenRun() throws Exception {
        // One queue worker, so a slow task holds back the tasks queued after it.
        try (TestServer server = TestServer.start(TestServer.SQLITE + "[\"General Settings\"]\nqueueThreadCount = 1\n")) {
            server.send("@Steve join", "@Steve give minecraft:stone 1");
            Thread.sleep(200);
            // The backups hold the block and inventory as they were when run, with the queue busy
            // and both changed right after.
            server.send("@Steve /nc backup chunks");
            // The setblock and give that follow change the block and inventory on the server
            // before the busy queue reaches the backups' inserts.
            for (int i = 0; i < 40; i++) {
                server.send("@Steve use 1 64 1");
            }
            server.send("@Steve /nc backup player", "setblock 1 64 1 minecraft:gold_block",
                    "@Steve give minecraft:dirt 1");
            server.await("Player backup complete!");
            server.waitForRows(1, "SELECT COUNT(*) FROM chunk_backups WHERE chunk_x = 0 AND chunk_z = 0");
            server.send("@Steve /nc rollback chunk 0 1");
            server.await("[Steve] Restored 1 chunk(s)");
            server.send("block 1 64 1");
            // Air, not gold, shows the chunk was captured when its command ran.
            server.await("[Server] minecraft:air at 1 64 1");
            server.waitForRows(1, "SELECT COUNT(*) FROM player_inventories");
            server.send("@Steve /nc player Steve");
            // One item, the stone, shows the dirt given later is not in the player backup.
            server.await("Items in inventory: 1 items");
        }
    }

    @Test
    void statusShowsConnectionLastBackupAndCounts() throws Exception {
        try (TestServer server = TestServer.start(TestServer.SQLITE)) {
            server.send("nc status");
            // Right after start no backup time is recorded, so the report says so.
            server.await("No backup yet");
            server.send("@Steve join", "setblock 1 64 1 minecraft:stone", "@Steve break 1 64 1", "@Steve /nc backup player");
            server.await("Player backup complete!");
            // The status is requested only after the `block_actions` row exists, so the count line
            // reads 1.
            server.waitForRows(1, "SELECT COUNT(*) FROM block_actions");
            server.send("@Steve /nc status");
            List<String> status = server.linesUntil("Database size:");
            String text = String.join("\n", status);
            assertTrue(text.contains("[Steve]   - Database: Connected"), text);
            // The time line must match the yyyy-MM-dd HH:mm:ss pattern used by `StatusCommand`.
            assertTrue(text.matches("(?s).*\\[Steve]   - Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\n\\[Steve]   - Duration: \\d+ ms.*"), text);
            assertTrue(text.contains("[Steve] block_actions: 1 records"), text);
        }
    }
}
