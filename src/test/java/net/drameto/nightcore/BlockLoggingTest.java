/*
 * Runs one SQLite-backed server through block placing, using, breaking and explosions, then checks
 * the block_actions and block_interactions rows and the per-player log files, and finally pages
 * through the block's history with inspect mode and /nc inspect. Row checks poll the database
 * until the count matches, and log checks poll the files. Each await searches only the lines
 * printed after the line the previous await found, so the awaits must follow the order in which
 * the server prints.
 */
package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Block breaks, places, uses and explosions to tables and files, and their inspection. */
class BlockLoggingTest {

    @Test
    void blockActionsAreLoggedAndInspected() throws Exception {
        try (TestServer server = TestServer.start(TestServer.SQLITE)) {
            server.send("@Steve join", "@Steve place 5 64 5 minecraft:oak_log", "@Steve use 5 64 5", "@Steve break 5 64 5");
            // Only the place and the break count here; the use is written to block_interactions
            // instead, as the next wait shows.
            server.waitForRows(2, "SELECT COUNT(*) FROM block_actions WHERE player_name = 'Steve'");
            server.waitForRows(1, "SELECT COUNT(*) FROM block_interactions WHERE block_type = 'Oak Log' AND x = 5");
            // Block actions print whole-number coordinates, while the interaction line below
            // prints them with two decimals.
            server.awaitLog("block_place", "Steve", "Placed Oak Log at [minecraft:overworld: 5, 64, 5]");
            server.awaitLog("block_break", "Steve", "Broke Oak Log at [minecraft:overworld: 5, 64, 5]");
            server.awaitLog("interactions", "Steve", "Interacted with Oak Log at [minecraft:overworld: 5.00, 64.00, 5.00]");

            server.send("setblock 20 64 20 minecraft:stone", "setblock 20 65 20 minecraft:dirt", "explode 20 64 20 1");
            // The console explosion has no player, so each of the two blocks it destroys is logged
            // under UNKNOWN.
            server.waitForRows(2, "SELECT COUNT(*) FROM block_actions WHERE action_type = 'EXPLOSION' AND player_name = 'UNKNOWN'");

            // Seven more actions on the block: nine in all, two pages of six.
            for (int i = 0; i < 3; i++) {
                server.send("@Steve place 5 64 5 minecraft:oak_log", "@Steve break 5 64 5");
                Thread.sleep(20);
            }
            server.send("@Steve place 5 64 5 minecraft:oak_log");
            server.waitForRows(9, "SELECT COUNT(*) FROM block_actions WHERE x = 5");

            // In inspect mode a break is cancelled and shows the block's history, page 1.
            server.send("@Steve /nc inspect");
            server.await("[Steve] Inspect mode enabled!");
            // The console's block command prints what stands at the spot, so the check on the
            // printed lines can show the cancelled break left the oak log in place.
            server.send("@Steve break 5 64 5", "block 5 64 5");
            // The lines collected start after the "Inspect mode enabled" line and end at the
            // next-page button, so the page 1 listing is all inside them.
            List<String> page = server.linesUntil("Próximo » {/nc inspect block 5 64 5 2}");
            // The total is 10 because the 9 block actions are counted together with the earlier
            // interaction; the cancelled break adds nothing.
            assertTrue(page.contains("[Steve] Actions (Page 1/2 - Total: 10):"), page.toString());
            assertEquals(6, page.stream().filter(l -> l.matches("\\[Steve] \\[.*] Steve (PLACE|BREAK|INTERACT) Oak Log")).count());
            assertTrue(server.printed().contains("[Server] minecraft:oak_log at 5 64 5"));
            server.send("@Steve /nc inspect");
            server.await("[Steve] Inspect mode disabled!");

            // Without a page the command shows page 1; page 2 holds the rest; there is no page 0.
            server.send("@Steve /nc inspect block 5 64 5");
            server.await("[Steve] Actions (Page 1/2 - Total: 10):");
            server.await("{/nc inspect block 5 64 5 2}");
            server.send("@Steve /nc inspect block 5 64 5 2");
            page = server.linesUntil("{/nc inspect block 5 64 5 1}");
            assertTrue(page.contains("[Steve] Actions (Page 2/2 - Total: 10):"), page.toString());
            // Ten entries at six per page leave 10 - 6 = 4 on page 2.
            assertEquals(4, page.stream().filter(l -> l.contains(" Steve ")).count());
            server.send("@Steve /nc inspect block 5 64 5 0");
            // The page argument has a lower bound of 1, and this message reports that bound.
            server.await("[Steve] Integer must not be less than 1, found 0");

            server.send("@Steve /nc inspect player Steve");
            // The player view totals 9, not 10: it counts Steve's block actions without the
            // interaction.
            server.await("[Steve] Recent block actions (Page 1/2 - Total: 9):");
            server.await("Próximo » {/nc inspect player Steve 2}");
            server.send("@Steve /nc inspect player Steve 2");
            server.await("[Steve] Recent block actions (Page 2/2 - Total: 9):");
            server.send("@Steve /nc inspect player Nobody");
            server.await("[Steve] Player not found!");
        }
    }
}
