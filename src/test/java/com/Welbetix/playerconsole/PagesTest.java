/*
 * Checks the pages beside the dashboard and their JSON APIs against the shared signed-in harness
 * and its sample players: leaderboards, inventories, the plugin list with upload and delete, the
 * scheduler and the features page. All tests use the one server, so tests that change state undo
 * it: the uploaded jar and the created task are deleted, and the features test puts the session
 * back.
 */
package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The pages beside the dashboard, against the stand-in server with the sample players. */
class PagesTest extends SignedInTest {
    /**
     * Counts matches by splitting on the quoted text. The -1 limit keeps trailing empty strings,
     * so a match at the very end still counts: "a,b," split on "," gives three pieces and a count
     * of 2.
     */
    private static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    @Test
    void leaderboardsPageAndBoardsRankThePlayers() throws Exception {
        String page = body("/leaderboards");
        assertTrue(page.contains("<h1>🏆 Leaderboards</h1>") && !page.contains("<div class=\"page-title\">Dashboard</div>"));
        // Formatted kills split the total into player and mob kills, so Steve's 60 is 3 plus 57.
        assertEquals("[{\"rank\":1,\"player\":\"Steve\",\"value\":60,\"formatted\":\"60 kills (3 players, 57 mobs)\"},"
            + "{\"rank\":2,\"player\":\"Alex\",\"value\":12,\"formatted\":\"12 kills (0 players, 12 mobs)\"}]", body("/api/leaderboards/kills"));
        assertTrue(body("/api/leaderboards/blocks-broken").startsWith("[{\"rank\":1,\"player\":\"Steve\",\"value\":1104,"));
    }

    @Test
    void inventoriesShowTheFilledSlotsOfOnlinePlayers() throws Exception {
        assertTrue(body("/inventories").contains("<div class=\"page-title\">Inventories</div>"));
        // Only Alex and Steve are online, so only they are listed. Alex's empty slots, 2 to 4, do
        // not appear.
        assertEquals("[\"Alex\",\"Steve\"]", body("/api/inventories/players"));
        assertEquals("[{\"slot\":0,\"material\":\"BOW\",\"amount\":1},{\"slot\":1,\"material\":\"ARROW\",\"amount\":48},"
            + "{\"slot\":5,\"material\":\"OAK_PLANKS\",\"amount\":64}]", body("/api/inventories/Alex"));
        // Notch is not among the online names and Nobody is unknown, and both give an error
        // status.
        assertTrue(body("/api/inventories/Notch").contains("\"status\":\"error\""));
        assertTrue(body("/api/inventories/Nobody").contains("\"status\":\"error\""));
    }

    @Test
    void pluginsAreListedUploadedAndDeleted() throws Exception {
        Path plugins = panel.folder.resolve("plugins");
        // Saves a jar holding the plug-in's own plugin.yml under the loaded plug-in's name, so the
        // list shows it enabled. The Hello jar uploaded below is never loaded and is listed as
        // disabled.
        Files.write(plugins.resolve("PlayerCONSOLE.jar"), PanelHarness.jar(new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes())));
        assertTrue(body("/plugins").contains("<div class=\"page-title\">Plugins</div>"));
        assertTrue(body("/api/plugins/list").contains("{\"file\":\"PlayerCONSOLE.jar\",\"name\":\"PlayerCONSOLE\",\"version\":\"1.0\",\"enabled\":true}"));

        byte[] hello = PanelHarness.jar("name: Hello\nversion: '2.1'\nmain: hello.Hello\n");
        // The upload body is the raw jar bytes, with the file name in the query string.
        assertTrue(panel.postBytes("/api/plugins/upload?name=Hello.jar", hello).body().contains("\"status\":\"success\""));
        assertTrue(body("/api/plugins/list").contains("{\"file\":\"Hello.jar\",\"name\":\"Hello\",\"version\":\"2.1\",\"enabled\":false}"));
        assertTrue(Files.exists(plugins.resolve("Hello.jar")));
        assertTrue(post("/api/plugins/delete", "file", "Hello.jar").contains("\"status\":\"success\""));
        assertFalse(Files.exists(plugins.resolve("Hello.jar")));
        assertFalse(body("/api/plugins/list").contains("Hello"));
    }

    @Test
    void pluginUploadsAndDeletesRefuseWhatIsNoPluginJarInThePluginsFolder() throws Exception {
        // Uploads are staged in temp_plugins under the data folder, and rejected ones must neither
        // stay there nor reach plugins.
        Path temp = panel.dataFolder.resolve("temp_plugins");
        assertTrue(panel.postBytes("/api/plugins/upload?name=Broken.jar", "not a jar".getBytes()).body().contains("Not a valid jar file"));
        assertTrue(panel.postBytes("/api/plugins/upload?name=Library.jar", PanelHarness.jar(null)).body().contains("The jar holds no plugin.yml"));
        assertFalse(Files.exists(temp.resolve("Broken.jar")) || Files.exists(temp.resolve("Library.jar")));
        assertFalse(Files.exists(panel.folder.resolve("plugins/Library.jar")));
        // %2F decodes to a slash, so the name is ../Outside.jar, which would land in the server
        // folder if accepted.
        assertTrue(panel.postBytes("/api/plugins/upload?name=..%2FOutside.jar", PanelHarness.jar("name: Outside\n")).body().contains("Invalid file name"));
        assertFalse(Files.exists(panel.folder.resolve("Outside.jar")));
        // A name that leads out of plugins is refused, and players.yml still existing afterwards
        // shows nothing was deleted.
        assertTrue(post("/api/plugins/delete", "file", "../players.yml").contains("Invalid file name"));
        assertTrue(post("/api/plugins/delete", "file", "../../x.jar").contains("Invalid file name"));
        assertTrue(Files.exists(panel.folder.resolve("players.yml")));
        assertTrue(post("/api/plugins/delete", "file", "Missing.jar").contains("Plugin file not found"));
    }

    @Test
    void scheduledTasksRunEveryIntervalUntilDeleted() throws Exception {
        assertTrue(body("/scheduled-tasks").contains("<div class=\"page-title\">Scheduler</div>"));
        // Interval 1 is the lowest the next test leaves allowed, since 0 is refused. At this
        // setting the restart test expects 3 to 7 runs in 5.5 seconds.
        assertTrue(post("/api/scheduled-tasks/create", "name", "Ad", "command", "say scheduled hello", "interval", "1").contains("Scheduled task created"));
        // Captures the generated task id, which the delete call below needs.
        Matcher id = Pattern.compile("\\{\"id\":\"([^\"]+)\",\"name\":\"Ad\",\"command\":\"say scheduled hello\",\"interval\":1}").matcher(body("/api/scheduled-tasks/list"));
        assertTrue(id.find());
        // logNow gives "" while the log can't be read, so the wait keeps polling for up to 15
        // seconds instead of throwing.
        PanelHarness.waitFor("two runs", () -> count(panel.logNow(), "[Server] scheduled hello") >= 2);
        assertTrue(body("/api/console").contains("[SCHEDULER] Executed: Ad"));

        assertTrue(post("/api/scheduled-tasks/delete", "taskId", id.group(1)).contains("Scheduled task deleted"));
        assertEquals("[]", body("/api/scheduled-tasks/list"));
        // The short pause lets a run already under way reach the log before counting. The 2.5
        // seconds after span more than two intervals, so a task still running would add lines.
        Thread.sleep(200);
        int runs = count(panel.log(), "[Server] scheduled hello");
        Thread.sleep(2500);
        assertEquals(runs, count(panel.log(), "[Server] scheduled hello"));
    }

    @Test
    void scheduledTaskInputIsChecked() throws Exception {
        assertTrue(post("/api/scheduled-tasks/create", "command", "say x", "interval", "5").contains("Name and command required"));
        // A command that is only a space counts as missing.
        assertTrue(post("/api/scheduled-tasks/create", "name", "X", "command", " ", "interval", "5").contains("Name and command required"));
        assertTrue(post("/api/scheduled-tasks/create", "name", "X", "command", "say x", "interval", "five").contains("Interval must be"));
        assertTrue(post("/api/scheduled-tasks/create", "name", "X", "command", "say x", "interval", "0").contains("Interval must be"));
        assertTrue(post("/api/scheduled-tasks/delete").contains("ID required"));
        assertFalse(body("/api/scheduled-tasks/list").contains("\"X\""));
    }

    @Test
    void featuresPageShowsFreeBesidePremium() throws Exception {
        String page = body("/features");
        assertTrue(page.contains("<div class=\"col-head free\">") && page.contains("<div class=\"col-head prem\">"));
        assertTrue(page.contains("class=\"nav-link nav-link-active\">Features</a>"));
        String session = panel.session;
        // Clearing the session makes the next request anonymous. The finally block restores it so
        // the other tests on the shared server stay signed in.
        panel.session = null;
        try {
            HttpResponse<String> anonymous = panel.get("/features");
            assertEquals(302, anonymous.statusCode());
            assertEquals("/", anonymous.headers().firstValue("Location").orElse(""));
        } finally {
            panel.session = session;
        }
    }
}
