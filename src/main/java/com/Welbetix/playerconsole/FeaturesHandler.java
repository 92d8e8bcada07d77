/*
 * Builds the Free-versus-Premium comparison page and sends it only to a signed-in session. handle
 * checks the session id through the plugin and redirects anyone else to /. Otherwise getHTML
 * concatenates a hero block and two column cards, whose rows come from feat (marked with CHECK)
 * and locked (marked with CROSS and a Premium badge). The result goes to PageShared.wrap under the
 * key "features", which puts the shared shell around it.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Serves the features page: what Free has beside what Premium adds. Apart from the shared shell
 * the page is static, and it is only sent to an authenticated session.
 */
public class FeaturesHandler implements HttpHandler {

    /**
     * Inline SVG icon markup with class ic-check, used both in every feat row and in the two
     * column heads.
     */
    private static final String CHECK =
        "<span class=\"ic ic-check\"><svg viewBox=\"0 0 20 20\" fill=\"currentColor\"><path fill-rule=\"evenodd\" d=\"M16.7 5.3a1 1 0 010 1.4l-8 8a1 1 0 01-1.4 0l-4-4a1 1 0 111.4-1.4L8 12.6l7.3-7.3a1 1 0 011.4 0z\" clip-rule=\"evenodd\"/></svg></span>";
    /**
     * Inline SVG icon markup with class ic-no, used only by locked rows.
     */
    private static final String CROSS =
        "<span class=\"ic ic-no\"><svg viewBox=\"0 0 20 20\" fill=\"currentColor\"><path d=\"M4.3 4.3a1 1 0 011.4 0L10 8.6l4.3-4.3a1 1 0 111.4 1.4L11.4 10l4.3 4.3a1 1 0 01-1.4 1.4L10 11.4l-4.3 4.3a1 1 0 01-1.4-1.4L8.6 10 4.3 5.7a1 1 0 010-1.4z\"/></svg></span>";

    /**
     * Supplies the session check, the response writer and the plugin reference handed to
     * PageShared.wrap.
     */
    private final PlayerCONSOLE plugin;

    public FeaturesHandler(PlayerCONSOLE plugin) { this.plugin = plugin; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Any session id the plugin does not accept takes the redirect below, before any HTML is
        // built.
        if (!plugin.isAuthenticated(plugin.getSessionId(exchange))) {
            exchange.getResponseHeaders().add("Location", "/");
            // A 302 with length -1 tells HttpServer there is no body, so the browser just follows
            // Location to the page at /.
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        plugin.sendResponse(exchange, getHTML(), "text/html");
    }

    // Rebuilt on every request, so the shell picks up the current theme. Texts are literal HTML.
    private String getHTML() {
        // Entities such as "&amp;" are written already escaped, because feat and locked insert
        // their text unchanged.
        String content = "<div class=\"hero\">"
            + "<h1>Free &amp; <em>Premium</em></h1>"
            + "<p>// what you have, and what an upgrade adds</p>"
            + "</div>"

            + "<div class=\"cols\">"

            + "<div class=\"col-card\">"
            + "<div class=\"col-head free\">" + CHECK + "PlayerCONSOLE Free</div>"
            + "<div class=\"col-body\">"
            + "<div class=\"sec\">Dashboard</div>"
            + feat("Online players with health, hunger and level")
            + feat("Kick, ban, mute, unban and unmute with a reason")
            + feat("Live chat and broadcast messages")
            + feat("Live console with command input")
            + feat("Quick actions and custom commands")
            + feat("Emergency lockdown")
            + "<div class=\"sec\">Pages</div>"
            + feat("Plugins: list, upload and delete")
            + feat("Scheduler: repeating console commands")
            + feat("Leaderboards")
            + feat("Online player inventories, read-only")
            + feat("Themes: default, dark, blue and custom")
            + "</div></div>"

            + "<div class=\"col-card\">"
            + "<div class=\"col-head prem\">" + CHECK + "PlayerCONSOLE Premium</div>"
            + "<div class=\"col-body\">"
            + "<div class=\"sec\">Everything in Free, plus</div>"
            + locked("Offline inventories, giving items and moving slots")
            + locked("Leaderboard search and player profiles")
            + locked("Setup wizard")
            + locked("File manager")
            + locked("Server settings and cycling MOTDs")
            + locked("Essentials: whitelist, operators, ban list, clearlag")
            + locked("Full scheduler: restarts, backups, conditional tasks")
            + locked("Metrics &amp; health")
            + locked("World manager")
            + locked("Database management")
            + locked("Backups")
            + locked("Notes &amp; reports")
            + locked("Roles &amp; 2FA")
            + locked("Activity logs")
            + locked("Module marketplace")
            + locked("Velocity proxy")
            + "</div></div>"

            + "</div>";
        return PageShared.wrap(plugin, "features", content);
    }

    /**
     * Wraps one row text without escaping, so the caller must pass valid HTML, as with the "&amp;"
     * entries above.
     */
    private String feat(String text) {
        return "<div class=\"feat\">" + CHECK + "<span class=\"feat-text\">" + text + "</span></div>";
    }

    /**
     * Same row layout as feat, but with the extra locked class, the CROSS icon and a trailing
     * Premium badge.
     */
    private String locked(String text) {
        return "<div class=\"feat locked\">" + CROSS + "<span class=\"feat-text\">" + text + "</span><span class=\"badge\">Premium</span></div>";
    }
}
