/*
 * Writes its own players.yml of made-up players and starts the plug-in on it once for the whole
 * class. Each test then checks the JSON from one leaderboard endpoint: who qualifies, that sorting
 * comes before the top-20 cut, and how values are formatted. The tests only read, so they can
 * share one signed-in harness and run in any order.
 */
package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the leaderboards, on players made for them. */
class LeaderboardRulesTest {
    static PanelHarness panel;

    @BeforeAll
    static void start() throws Exception {
        panel = new PanelHarness();
        // PLAY_ONE_MINUTE is given in ticks, and the boards count 20 ticks to a second. For
        // example, Day's 1800000 becomes 90000.
        StringBuilder players = new StringBuilder("players:\n")
            .append("  Day:\n    statistics:\n      PLAY_ONE_MINUTE: 1800000\n      WALK_ONE_CM: 99999\n")
            .append("  Full:\n    statistics:\n      PLAY_ONE_MINUTE: 1728000\n      SPRINT_ONE_CM: 100000\n")
            .append("  Hour:\n    statistics:\n      PLAY_ONE_MINUTE: 71980\n")
            .append("  Short:\n    statistics:\n      PLAY_ONE_MINUTE: 6000\n")
            .append("  Fresh:\n    online: true\n    statistics:\n      PLAY_ONE_MINUTE: 4000\n")
            // Known by UUID alone, its name unknown to the server; in the top 20 of every board and top in deaths
            .append("  0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0:\n    statistics:\n      DEATHS: 5\n      WALK_ONE_CM: 500\n")
            .append("      MINE_BLOCK:\n        TORCH: 7\n      USE_ITEM:\n        TORCH: 7\n");
        // Names in the order the server lists them, kills rising, so the first 20 listed are not the top 20
        for (int i = 1; i <= 22; i++) players.append(String.format("  P%02d:%n    statistics:%n      MOB_KILLS: %d%n", i, i));
        // Replaces the sample players.yml that the PanelHarness constructor copied in. It must be
        // written before start so the server begins with these players.
        Files.writeString(panel.folder.resolve("players.yml"), players);
        panel.start().signIn();
    }

    @AfterAll
    static void stop() throws Exception { panel.stop(); }

    private static String board(String name) throws Exception { return panel.get("/api/leaderboards/" + name).body(); }

    @Test
    void playtimeKeepsOfflinePlayersOverFiveMinutesAndFormatsTheTime() throws Exception {
        // Hour's 3599 seconds show as 59m, with no hours part. Full's 86400 shows as 24h 0m, so
        // days appear only above a full day. Short is offline with exactly 300 seconds and is left
        // out, while Fresh is online with 200 and stays.
        assertEquals("[{\"rank\":1,\"player\":\"Day\",\"value\":90000,\"formatted\":\"1d 1h 0m\"},"
            + "{\"rank\":2,\"player\":\"Full\",\"value\":86400,\"formatted\":\"24h 0m\"},"
            + "{\"rank\":3,\"player\":\"Hour\",\"value\":3599,\"formatted\":\"59m\"},"
            + "{\"rank\":4,\"player\":\"Fresh\",\"value\":200,\"formatted\":\"3m\"}]", board("playtime"));
    }

    @Test
    void boardsSortBeforeCuttingToTheTop20() throws Exception {
        String kills = board("kills");
        assertTrue(kills.startsWith("[{\"rank\":1,\"player\":\"P22\",\"value\":22,"), kills);
        // P22 down to P03 fill the 20 places, and P01 and P02, listed first, are cut. The
        // formatted text splits the total into player kills and mob kills.
        assertTrue(kills.endsWith("{\"rank\":20,\"player\":\"P03\",\"value\":3,\"formatted\":\"3 kills (0 players, 3 mobs)\"}]"), kills);
        assertFalse(kills.contains("\"rank\":21"));
    }

    @Test
    void distanceTurnsToKilometresFromAThousandMetres() throws Exception {
        String distance = board("distance");
        // The switch to kilometres goes by the raw value. 99999 cm is 999.99 m, shown rounded as
        // 1000 m, while 100000 cm is the first value shown as 1.0 km.
        assertTrue(distance.startsWith("[{\"rank\":1,\"player\":\"Full\",\"value\":100000,\"formatted\":\"1.0 km\"},"
            + "{\"rank\":2,\"player\":\"Day\",\"value\":99999,\"formatted\":\"1000 m\"}"), distance);
    }

    @Test
    void aPlayerWhoseNameIsUnknownIsLeftOut() throws Exception {
        for (String name : new String[] { "blocks-broken", "blocks-placed", "distance", "items-used" }) {
            String board = board(name);
            // Each board must still open with a rank-1 entry, and no entry may carry an empty
            // player name.
            assertTrue(board.startsWith("[{\"rank\":1,\"player\":\"") && !board.contains("\"player\":\"\""), name + ": " + board);
        }
    }

    @Test
    void summaryNamesTheTopsAndLeavesOutCategoriesWithNoneAboveZero() throws Exception {
        // totalPlayers 28 counts Day, Full, Hour, Short, Fresh, the UUID-only entry and P01 to
        // P22, and Fresh is the one player online.
        assertEquals("{\"totalPlayers\":28,\"onlinePlayers\":1,\"topPlaytime\":{\"player\":\"Day\",\"value\":\"1d 1h 0m\"},"
            + "\"topKills\":{\"player\":\"P22\",\"value\":\"22 kills\"}}", board("summary"));
    }
}
