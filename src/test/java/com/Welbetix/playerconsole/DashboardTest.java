/*
 * Drives the dashboard's JSON endpoints over HTTP with the signed-in session from SignedInTest,
 * using body for GETs and post for form posts. Game-side events are triggered through
 * panel.command and observed in the server log. Tests poll the log with PanelHarness.waitFor until
 * the expected line appears instead of reading it once. The last test clears the session to check
 * the refusals and restores it afterwards.
 */
package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The dashboard's jobs, over HTTP with a session, against the stand-in server with the sample players. */
class DashboardTest extends SignedInTest {
    /**
     * Polls logNow until it contains the text; the quoted text is passed to PanelHarness.waitFor
     * as the description of what is awaited.
     */
    private static void waitForLog(String text) throws InterruptedException {
        PanelHarness.waitFor("'" + text + "' in the log", () -> panel.logNow().contains(text));
    }

    @Test
    void listsOnlinePlayersWithTheirState() throws Exception {
        String players = body("/api/players");
        // Matches Steve's whole object exactly, so this assertion pins the field order, the number
        // format of health and the gamemode spelling.
        assertTrue(players.contains("{\"name\":\"Steve\",\"uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"health\":18.5,\"hunger\":17,\"level\":12,\"gamemode\":\"SURVIVAL\"}"), players);
        assertTrue(players.contains("\"name\":\"Alex\""), players);
        // Notch must be absent from the list.
        assertFalse(players.contains("Notch"), players);
    }

    @Test
    void moderationReachesTheServerAndCountsInStats() throws Exception {
        panel.command("join Bob");
        panel.command("join Carl");
        // Moderation starts only after Carl's join line is logged.
        waitForLog("Carl joined the game");
        assertTrue(post("/api/execute", "command", "kick", "target", "Bob", "reason", "Be nice").contains("Command executed"));
        // An empty reason leads to the default reason checked in the ban line below.
        post("/api/execute", "command", "ban", "target", "Carl", "reason", "");
        post("/api/execute", "command", "mute", "target", "Steve", "reason", "spam");
        waitForLog("Banned Carl: Banned by an operator");
        assertTrue(panel.log().contains("Kicked Bob: Be nice"));
        // A kicked player must have left the online list.
        assertFalse(body("/api/players").contains("Bob"));
        post("/api/execute", "command", "unban", "target", "Carl");
        waitForLog("Unbanned Carl");
        String stats = body("/api/stats");
        // Griefer was banned before the plug-in started
        assertTrue(stats.contains("\"totalBans\":2") && stats.contains("\"totalKicks\":1") && stats.contains("\"totalMutes\":1"), stats);
        // A kick with no target or reason is refused with Missing parameters.
        assertTrue(post("/api/execute", "command", "kick").contains("Missing parameters"));
    }

    @Test
    void broadcastsAMessage() throws Exception {
        assertTrue(post("/api/say", "message", "Hello world").contains("Message sent"));
        waitForLog("[Server] Hello world");
        // A whitespace-only message counts as empty.
        assertTrue(post("/api/say", "message", " ").contains("Empty message"));
    }

    @Test
    void chatShowsJoinsChatLinesAndQuitsInOrder() throws Exception {
        panel.command("join Dana");
        panel.command("chat Dana hi all");
        PanelHarness.waitFor("the chat line", () -> panel.logNow().contains("<Dana> hi all"));
        panel.command("quit Dana");
        PanelHarness.waitFor("the quit", () -> panel.logNow().contains("Dana left the game"));
        String chat = body("/api/chat");
        // The chat view words joins and quits differently from the log ("the server", not "the
        // game"). joined >= 0 together with the two strict comparisons proves that all three lines
        // exist and are in order.
        int joined = chat.indexOf("Dana joined the server"), said = chat.indexOf("<Dana> hi all"), left = chat.indexOf("Dana left the server");
        assertTrue(joined >= 0 && joined < said && said < left, chat);
    }

    @Test
    void consoleTailsTheLogWithLevelMarksAndRunsCommands() throws Exception {
        // Writes straight to the Minecraft logger, so these lines can reach the console view only
        // through the log it tails.
        Logger.getLogger("Minecraft").warning("Can't keep up!");
        Logger.getLogger("Minecraft").severe("Exception ticking world");
        // The view is polled until both lines show. The catch turns a failed request into another
        // poll rather than a test error.
        PanelHarness.waitFor("the log lines in the console view", () -> {
            try {
                String console = body("/api/console");
                return console.contains("⚠️ ") && console.contains("/WARN]: [Minecraft] Can't keep up!")
                    && console.contains("❌ ") && console.contains("/ERROR]: [Minecraft] Exception ticking world");
            } catch (Exception e) { return false; }
        });
        // Info lines must carry their own mark too.
        assertTrue(body("/api/console").contains("ℹ️ "));

        assertTrue(post("/api/console-execute", "command", "say from the console").contains("Command executed"));
        // The executed command is echoed into the console view at once, with a "> " prefix.
        assertTrue(body("/api/console").contains("] > say from the console"));
        waitForLog("[Server] from the console");
        // An empty command is refused.
        assertTrue(post("/api/console-execute", "command", "").contains("Empty command"));

        // Refresh reads the log again, so the echo that only the view held is gone
        assertTrue(post("/api/console/refresh").contains("Console refreshed"));
        String console = body("/api/console");
        // The echo is gone, but the command's server output remains because it came from the log.
        assertFalse(console.contains("] > say from the console"), console);
        assertTrue(console.contains("[Server] from the console"), console);
    }

    @Test
    void runsCustomCommandsWithTheirParameters() throws Exception {
        // The exact listing pins the single configured custom command, its key and its parameter
        // list.
        assertEquals("[{\"key\":\"welcome\",\"name\":\"Welcome a player\",\"parameters\":[\"player\"]}]", body("/api/custom-commands"));
        assertTrue(post("/api/custom-execute", "command", "welcome", "player", "Alex").contains("Custom command executed"));
        waitForLog("[Server] Welcome to the server, Alex!");
        assertTrue(post("/api/custom-execute", "command", "nope").contains("Invalid command"));
    }

    @Test
    void quickActionsAreCreatedListedRunAndDeleted() throws Exception {
        assertTrue(post("/api/quick-actions/create", "name", "Greet", "command", "say quick hello", "description", "").contains("Quick action created"));
        // Captures the generated id from the listing, relying on the order of the id, name and
        // command fields.
        Matcher id = Pattern.compile("\\{\"id\":\"([^\"]+)\",\"name\":\"Greet\",\"command\":\"say quick hello\"").matcher(body("/api/quick-actions/list"));
        assertTrue(id.find());
        assertTrue(post("/api/quick-actions/execute", "actionId", id.group(1)).contains("Executed: Greet"));
        waitForLog("[Server] quick hello");
        assertTrue(body("/api/console").contains("[ACTIONS] Executed: Greet"));
        assertTrue(post("/api/quick-actions/delete", "actionId", id.group(1)).contains("Quick action deleted"));
        assertFalse(body("/api/quick-actions/list").contains("Greet"));
        assertTrue(post("/api/quick-actions/execute").contains("ID required"));
        // After deletion the same id is unknown, which gives a different reply from the missing id
        // just above.
        assertTrue(post("/api/quick-actions/execute", "actionId", id.group(1)).contains("Action not found"));
    }

    @Test
    void emergencyLockdownTogglesTheWhitelist() throws Exception {
        // GET reads the lockdown state and POST toggles it, each reply showing the resulting
        // state.
        assertEquals("{\"lockdown\":false}", body("/api/emergency-lockdown"));
        assertEquals("{\"status\":\"success\",\"lockdown\":true}", post("/api/emergency-lockdown"));
        waitForLog("Whitelist is now turned on");
        assertTrue(panel.log().contains("[LOCKDOWN] Emergency lockdown activated!"));
        assertEquals("{\"lockdown\":true}", body("/api/emergency-lockdown"));
        panel.command("join Eve");
        // While lockdown is on, the whitelist refuses a joining player.
        waitForLog("Eve lost connection: You are not white-listed on this server!");
        assertEquals("{\"status\":\"success\",\"lockdown\":false}", post("/api/emergency-lockdown"));
        waitForLog("Whitelist is now turned off");
        panel.command("join Eve");
        waitForLog("Eve joined the game");
    }

    @Test
    void withoutASessionTheApiRefusesAndPagesShowTheLogin() throws Exception {
        // The session is restored in finally, so the other tests stay signed in even if an
        // assertion here fails.
        String session = panel.session;
        panel.session = null;
        try {
            for (String path : new String[] { "/api/players", "/api/stats", "/api/chat", "/api/console", "/api/custom-commands" })
                assertEquals(401, panel.get(path).statusCode(), path);
            assertEquals(401, panel.post("/api/execute", "command", "ban", "target", "Steve").statusCode());
            // Pages don't answer 401: / shows the login form, and /premium redirects to it.
            assertTrue(panel.get("/").body().contains("action=\"/login\""));
            assertEquals("/", panel.get("/premium").headers().firstValue("Location").orElse(""));
        } finally {
            panel.session = session;
        }
    }
}
