/*
 * Serves the upgrade page that lists paid features. handle asks the plugin whether the request's
 * session is authenticated. If it is not, handle redirects to the root path with an empty body;
 * otherwise it sends the page as text/html. getHTML builds a hero heading, a grid of feature cards
 * and a call-to-action block, then passes that markup to PageShared.wrap with the page name
 * "premium", which highlights the Premium nav link. premCard turns each emoji, title and
 * description into one card's markup, and the plugin reference given at construction is the only
 * state held.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * As a JDK HttpHandler, handle is called once for each request routed to this handler.
 */
public class PremiumHandler implements HttpHandler {

    /**
     * Supplies the session lookup, the authentication check, response writing, and the current
     * theme that PageShared.wrap reads.
     */
    private final PlayerCONSOLE plugin;

    public PremiumHandler(PlayerCONSOLE plugin) { this.plugin = plugin; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The plugin extracts the session id from the exchange, and the result goes straight to
        // isAuthenticated. How a request with no session is treated depends entirely on those two
        // plugin methods.
        String sessionId = plugin.getSessionId(exchange);
        if (!plugin.isAuthenticated(sessionId)) {
            exchange.getResponseHeaders().add("Location", "/");
            // Length -1 tells the JDK server that no body follows, so the browser just follows
            // Location to the root path. The return is needed because headers can only be sent
            // once per exchange; writing the page afterwards would throw.
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        // Reached only when the plugin reports the session as authenticated. The page is rebuilt
        // for each request.
        plugin.sendResponse(exchange, getHTML(), "text/html");
    }

    /**
     * The markup is rebuilt on every request, so the shell picks up whatever theme is current when
     * wrap runs. Titles and descriptions are literal HTML, which is why an ampersand is written as
     * &amp;. The "//" in the call-to-action paragraph is visible page text, not a Java comment.
     */
    private String getHTML() {
        // Seventeen cards fill the three-column .prem-grid as five full rows plus a sixth row of
        // two. Below 700px wide the grid becomes a single column. The order of premCard calls is
        // the display order, left to right, then down.
        String content = "<div class=\"hero\">"
            + "<h1>Go <em>Premium</em></h1>"
            + "</div>"

            + "<div class=\"prem-grid\">"

            // ── Feature cards ────────────────────────────────────────────────
            + premCard("🎒", "Inventories",
                "View online AND offline player inventories. Give items, move slots freely, inspect armor, offhand, hotbar, enderchest, and shulker boxes. Full item textures included.")

            + premCard("🏆", "Leaderboards",
                "Full leaderboard pages with playtime, kills, deaths, blocks broken/placed, distance and items used. Per-player search and individual stat profiles.")

            + premCard("🧙", "Setup Wizard",
                "First-login wizard that configures MOTD, server name, max players, difficulty, gamemode, port, online-mode, hardcore mode, whitelist, and lets you download popular plugins — all in one flow.")

            + premCard("📁", "File Manager",
                "Full file browser — upload, download, view, create, edit and delete any file on your server. Built-in YAML syntax highlighting catches config errors before they break things.")

            + premCard("⚙️", "Server Settings",
                "Edit server.properties directly from the web. Set up custom cycling MOTDs (text or image, image requires Paper 1.21.9+). Access the developer console with API hook support.")

            + premCard("📋", "Essentials",
                "Full whitelist management, operator control, ban list with one-click unban, and a clearlag panel — all without touching the console.")

            + premCard("⏰", "Full Scheduler",
                "Everything in Free, plus: scheduled restarts, auto-backups, conditional tasks (restart when TPS drops below 15, or RAM spikes), and a full calendar view of all tasks.")

            + premCard("📦", "Full Inventories",
                "View online AND offline player inventories. Give items, move slots freely, inspect armor, offhand, hotbar, enderchest, and even peer inside shulker boxes. Item textures included.")

            + premCard("📊", "Metrics &amp; Health",
                "TPS, entity count, player count, ping graphs — over 1h / 24h / 7d / 14d / 28d / all-time. Server health score. Bedrock vs Java pie chart. Joins per hour graph.")

            + premCard("🌍", "World Manager",
                "Manage all worlds from the web. Set time, weather and difficulty per world without commands.")

            + premCard("🗄️", "Database Management",
                "Create and manage databases, create/drop tables, add/modify rows, run raw MySQL queries via a SQL console, and export data as .sql or .csv.")

            + premCard("💾", "Backups",
                "Manual or automated backups via a scheduler task. Zips the entire server root to a backups folder automatically.")

            + premCard("📝", "Notes &amp; Reports",
                "Admin chat, announcements, TODOs, warnings, polls, threads, bug reports and suggestions — with full report management (ban, comment, solve, deny). Custom profiles per role.")

            + premCard("🛡️", "Roles &amp; 2FA",
                "Create granular roles for moderators and staff. Per-page permissions. Authenticator and Email 2FA for any account.")

            + premCard("📜", "Activity Logs",
                "Full player action logs and console command history by day. Search and browse old logs easily.")

            + premCard("🧩", "Module Marketplace",
                "Download 5 official expansion modules directly from the web. Also browse and install any plugin from Modrinth or Hangar.")

            + premCard("⚡", "Velocity Proxy",
                "Full Velocity proxy support — dashboard, player list, backend server list, proxy commands, files, tasks, MOTD, backend logs, inventories, leaderboards, metrics, health, worlds, databases and more.")

            + "</div>"

            + "<div class=\"cta\">"
            + "<div><h2>Ready to unlock everything?</h2>"
            + "<p>// one purchase · all features · all future updates</p></div>"
            + "<a class=\"cta-btn\" href=\"https://store.example/resources/console-premium/\" target=\"_blank\">"
            + "Get PlayerCONSOLE Premium"
            + "<svg viewBox=\"0 0 20 20\" fill=\"currentColor\"><path fill-rule=\"evenodd\" d=\"M5.22 14.78a.75.75 0 001.06 0l7.22-7.22v5.69a.75.75 0 001.5 0v-7.5a.75.75 0 00-.75-.75h-7.5a.75.75 0 000 1.5h5.69l-7.22 7.22a.75.75 0 000 1.06z\" clip-rule=\"evenodd\"/></svg>"
            + "</a></div>";

        // The name "premium" must stay equal to the path segment of the Premium nav link, because
        // navLink compares "/" + this name with each href.
        return PageShared.wrap(plugin, "premium", content);
    }

    /**
     * Example: premCard("🌍", "World Manager", text) yields one .pcard div holding an icon div, a
     * title div and a description div, styled by the pcard rules in PageShared. The arguments are
     * concatenated as given, so a plain & or < in new card text has to be written as an entity.
     */
    private String premCard(String emoji, String title, String desc) {
        return "<div class=\"pcard\">"
            + "<div class=\"pcard-icon\">" + emoji + "</div>"
            + "<div class=\"pcard-title\">" + title + "</div>"
            + "<div class=\"pcard-desc\">" + desc + "</div>"
            + "</div>";
    }
}
