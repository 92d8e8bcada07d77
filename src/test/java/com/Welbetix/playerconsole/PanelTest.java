/*
 * Starts a new harness for each test, with its own temporary folder and port, to follow the
 * plug-in through the server's life: enabling and writing its config, signing in and out, and
 * disabling with the server. It also covers staying off when the config says so, removing stale
 * uploads, restarting through the script and applying the theme. Every test ends with its server
 * stopped.
 */
package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The plug-in in the host: enable, sign in and out, disable, and the clean-up timer. */
class PanelTest {

    @Test
    void enablesSignsInAndOutAndStopsWithTheServer() throws Exception {
        PanelHarness panel = new PanelHarness().start();
        String config = Files.readString(panel.dataFolder.resolve("config.yml"));
        // On enable the plug-in sets restart-script to restart/run.bat in its data folder and
        // creates that file.
        assertTrue(config.contains("restart-script: " + panel.dataFolder.resolve("restart/run.bat")), config);
        assertTrue(Files.exists(panel.dataFolder.resolve("restart/run.bat")));
        assertTrue(panel.log().contains("[PlayerCONSOLE] PlayerCONSOLE FREE started on port " + panel.port));

        assertTrue(panel.get("/").body().contains("<form method=\"post\" action=\"/login\">"));
        HttpResponse<String> wrong = panel.post("/login", "username", "admin", "password", "nope");
        assertTrue(wrong.body().contains("Invalid credentials"));
        // A failed sign-in sets no cookie.
        assertTrue(wrong.headers().firstValue("Set-Cookie").isEmpty());

        HttpResponse<String> right = panel.post("/login", "username", "admin", "password", "password123");
        assertTrue(right.headers().firstValue("Set-Cookie").orElse("").endsWith("; HttpOnly; SameSite=Strict"));
        panel.signIn();
        assertTrue(panel.get("/").body().contains("<div class=\"page-title\">Dashboard</div>"));
        assertEquals(200, panel.get("/api/players").statusCode());
        // After logout the harness still sends the old session cookie, and the API answers it with
        // 401.
        assertEquals(302, panel.post("/api/logout").statusCode());
        assertEquals(401, panel.get("/api/players").statusCode());

        panel.stop();
        // Once the server has stopped, nothing listens on the port.
        assertThrows(ConnectException.class, () -> panel.get("/"));
        assertTrue(panel.log().contains("[PlayerCONSOLE] Disabling PlayerCONSOLE"));
    }

    @Test
    void webDisabledInConfigLeavesThePanelOff() throws Exception {
        // String.replace changes every "enabled: true" in config.yml, not only the first one.
        PanelHarness panel = new PanelHarness("enabled: true", "enabled: false").start();
        try {
            assertTrue(panel.log().contains("[PlayerCONSOLE] PlayerCONSOLE is disabled in config"));
            assertThrows(ConnectException.class, () -> panel.get("/"));
        } finally {
            panel.stop();
        }
    }

    @Test
    void uploadsStagedOverAnHourAgoAreRemoved() throws Exception {
        PanelHarness panel = new PanelHarness();
        Path temp = Files.createDirectories(panel.dataFolder.resolve("temp_plugins"));
        Path stale = Files.write(temp.resolve("stale.jar"), new byte[] { 1 });
        Path fresh = Files.write(temp.resolve("fresh.jar"), new byte[] { 1 });
        // 2 * 3_600_000 ms puts the file two hours back, past the one-hour limit. fresh.jar keeps
        // its current time and must survive.
        Files.setLastModifiedTime(stale, FileTime.fromMillis(System.currentTimeMillis() - 2 * 3_600_000L));
        panel.start();
        try {
            // The test moves the scheduler on by 6000 instead of waiting in real time, and waitFor
            // then polls up to 15 seconds for the removal.
            panel.server.getScheduler().advance(6000);
            PanelHarness.waitFor("the stale upload to go", () -> !Files.exists(stale));
            assertTrue(Files.exists(fresh));
        } finally {
            panel.stop();
        }
    }

    @Test
    void restartRunsTheRestartScriptAndStopsTheServer() throws Exception {
        PanelHarness restarting = new PanelHarness();
        Path script = Files.createDirectories(restarting.dataFolder.resolve("restart")).resolve("run.bat");
        // The script is written before start, so the restarted file appearing beside it proves the
        // script ran.
        Files.writeString(script, "touch restarted\n");
        restarting.start().signIn();
        assertTrue(restarting.post("/api/console-execute", "command", "restart").body().contains("Restart initiated"));
        // The server stops on its own here, so no stop call follows.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> restarting.server.awaitStop());
        assertTrue(Files.exists(script.resolveSibling("restarted")));
    }

    @Test
    void theDashboardTakesTheConfiguredTheme() throws Exception {
        PanelHarness dark = new PanelHarness("theme: default", "theme: dark").start().signIn();
        try {
            assertTrue(dark.get("/").body().contains("body{background:linear-gradient(135deg,#1a1a2e,#16213e,#0f3460)!important}"));
        } finally {
            dark.stop();
        }
    }
}
