/*
 * Serves a leaderboard web page and the JSON endpoints it polls, ranking players by statistics
 * read from the Bukkit server. Every request is first checked against the plugin's session map
 * through the "session" cookie, then routed by exact path to one method. Each leaderboard method
 * builds one map per included player with "player", "value" and "formatted" keys, sorts by value
 * descending, keeps the first 20 and hands the list to leaderboardToJson. The summary endpoint
 * instead fills a single map that summaryToJson writes out. All JSON is built by hand and sent
 * through sendResponse, and the page's script fetches these same paths, so route names and tab
 * names must stay in step.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class LeaderboardsHandler implements HttpHandler {
    /**
     * Supplies the activeSessions map used for authentication, the logger for statistic read
     * failures, and the context passed to PageShared.wrap.
     */
    private final PlayerCONSOLE plugin;

    public LeaderboardsHandler(PlayerCONSOLE plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String sessionId = getSessionId(exchange);

        // Authentication comes before the method and path checks, so a request without a known
        // session gets 401 even for an unknown path or a non-GET method; -1 means the response has
        // no body.
        if (!isAuthenticated(sessionId)) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }

        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        // Only GET is served, and any other method gets 405. getPath excludes the query string, so
        // "/api/leaderboards/kills?x=1" still matches, but a trailing slash falls through to 404.
        if ("GET".equals(method)) {
            if (path.equals("/leaderboards")) {
                sendLeaderboardsPage(exchange);
            } else if (path.equals("/api/leaderboards/playtime")) {
                sendPlaytimeLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/kills")) {
                sendKillsLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/deaths")) {
                sendDeathsLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/blocks-broken")) {
                sendBlocksBrokenLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/blocks-placed")) {
                sendBlocksPlacedLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/distance")) {
                sendDistanceLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/items-used")) {
                sendItemsUsedLeaderboard(exchange);
            } else if (path.equals("/api/leaderboards/summary")) {
                sendLeaderboardSummary(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
    }

    /**
     * The page goes through the same session check in handle as the JSON endpoints, so it also
     * needs a valid session.
     */
    private void sendLeaderboardsPage(HttpExchange exchange) throws IOException {
        sendResponse(exchange, getLeaderboardsHTML(), "text/html");
    }

    private void sendPlaytimeLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        // First try offline players
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // The name is also compared with the literal text "null", so a player whose stored
            // name is that string is dropped along with players who have no name.
            if (player.hasPlayedBefore() && player.getName() != null && !player.getName().equals("null")) {
                try {
                    // The statistic is divided by 20 to give the seconds that formatTime and the
                    // 300 threshold work in. For example, a raw value of 72,000 becomes 3,600
                    // seconds, shown as "1h 0m".
                    long playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
                    // An entry at or below 300 seconds is dropped here, but it can still come back
                    // through the online loop below, which only requires more than zero.
                    if (playtime > 300) { // Only include players with more than 5 minutes playtime
                        Map<String, Object> entry = new HashMap<>();
                        entry.put("player", player.getName());
                        // The value is a long that gets boxed to Long. The sort comparator casts
                        // to Long, so storing another numeric type here would make the sort throw
                        // ClassCastException.
                        entry.put("value", playtime);
                        entry.put("formatted", formatTime(playtime));
                        leaderboard.add(entry);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to get playtime for player: " + player.getName());
                }
            }
        }

        // Then add online players not already listed
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                long playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;

                // Check if player already exists in leaderboard
                boolean exists = leaderboard.stream()
                        .anyMatch(entry -> entry.get("player").equals(player.getName()));

                // An online player already taken from the offline list is skipped, so nobody
                // appears twice. An online player left out above for having 300 seconds or less is
                // added here if above 0, so at 120 seconds an online player appears while an
                // offline one does not.
                if (!exists && playtime > 0) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("player", player.getName());
                    entry.put("value", playtime);
                    entry.put("formatted", formatTime(playtime));
                    leaderboard.add(entry);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get playtime for online player: " + player.getName());
            }
        }

        // Sort by playtime descending and take top 20
        leaderboard = leaderboard.stream()
                .filter(entry -> entry.get("player") != null && !entry.get("player").equals("null"))
                .sorted((a, b) -> Long.compare((Long) b.get("value"), (Long) a.get("value")))
                .limit(20)
                .collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendKillsLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        // First, get stats from online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                int playerKills = player.getStatistic(Statistic.PLAYER_KILLS);
                int mobKills = player.getStatistic(Statistic.MOB_KILLS);
                // Player and mob kills are added into one ranking value, while the formatted text
                // keeps both parts. For example, 3 and 40 give a value of 43 and the text "43
                // kills (3 players, 40 mobs)".
                int totalKills = playerKills + mobKills;

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                // Online entries are added even at 0 kills, unlike offline entries below, which
                // need a total above 0.
                entry.put("value", totalKills);
                entry.put("formatted", totalKills + " kills (" + playerKills + " players, " + mobKills + " mobs)");
                leaderboard.add(entry);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get kills for online player: " + player.getName());
            }
        }

        // Then try offline players
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                // Check if player already exists in leaderboard (from online check)
                boolean exists = leaderboard.stream()
                        .anyMatch(entry -> entry.get("player").equals(player.getName()));

                // Online players were listed first, so this name check keeps an online player's
                // entry and skips that player's offline record.
                if (!exists) {
                    try {
                        int playerKills = player.getStatistic(Statistic.PLAYER_KILLS);
                        int mobKills = player.getStatistic(Statistic.MOB_KILLS);
                        int totalKills = playerKills + mobKills;

                        if (totalKills > 0) {
                            Map<String, Object> entry = new HashMap<>();
                            entry.put("player", player.getName());
                            entry.put("value", totalKills);
                            entry.put("formatted", totalKills + " kills (" + playerKills + " players, " + mobKills + " mobs)");
                            leaderboard.add(entry);
                        }
                    } catch (Exception e) {
                        // Skip players whose statistic can't be read
                    }
                }
            }
        }

        // Sort by kills descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        // The sort works in place on the ArrayList. limit(20) then keeps at most 20 entries, so
        // fewer players give a shorter list and no players give "[]".
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendDeathsLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        // First, get stats from online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                int deaths = player.getStatistic(Statistic.DEATHS);

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                // This has the same two-pass shape as the kills list. Online players are listed at
                // any count including 0, and offline ones are listed only when above 0 and not
                // already present by name.
                entry.put("value", deaths);
                entry.put("formatted", deaths + " deaths");
                leaderboard.add(entry);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get deaths for online player: " + player.getName());
            }
        }

        // Then try offline players
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                // Check if player already exists in leaderboard (from online check)
                boolean exists = leaderboard.stream()
                        .anyMatch(entry -> entry.get("player").equals(player.getName()));

                if (!exists) {
                    try {
                        int deaths = player.getStatistic(Statistic.DEATHS);
                        // This check keeps offline players with zero deaths off the list.
                        if (deaths > 0) {
                            Map<String, Object> entry = new HashMap<>();
                            entry.put("player", player.getName());
                            entry.put("value", deaths);
                            entry.put("formatted", deaths + " deaths");
                            leaderboard.add(entry);
                        }
                    } catch (Exception e) {
                        // Skip if no deaths stat
                    }
                }
            }
        }

        // Sort by deaths descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendBlocksBrokenLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                // Every player who has played and whose name is known is listed, even with a total of 0.
                int totalBroken = 0;

                // Sum up all block break statistics
                for (Material material : Material.values()) {
                    // MINE_BLOCK is queried only for materials that report isBlock. A failure on
                    // one material skips just that material, and the rest of the sum continues.
                    if (material.isBlock()) {
                        try {
                            // Each player costs one statistic read per block material, so the work
                            // grows with the number of players times the number of materials.
                            totalBroken += player.getStatistic(Statistic.MINE_BLOCK, material);
                        } catch (Exception e) {
                            // Skip if statistic not available
                        }
                    }
                }

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                entry.put("value", totalBroken);
                entry.put("formatted", totalBroken + " blocks broken");
                leaderboard.add(entry);
            }
        }

        // Sort by blocks broken descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        // Players with a total of 0 can fill places in the top 20 when fewer than 20 players have
        // more. List.sort is stable, so ties keep their getOfflinePlayers order.
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendBlocksPlacedLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                int totalPlaced = 0;

                // Sum up all block place statistics
                for (Material material : Material.values()) {
                    if (material.isBlock()) {
                        try {
                            // The total sums the USE_ITEM statistic over each material that
                            // isBlock accepts. Materials whose read throws are skipped one at a
                            // time.
                            totalPlaced += player.getStatistic(Statistic.USE_ITEM, material);
                        } catch (Exception e) {
                            // Skip if statistic not available
                        }
                    }
                }

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                entry.put("value", totalPlaced);
                entry.put("formatted", totalPlaced + " blocks placed");
                // As with blocks broken, every named player who has played gets an entry, even at
                // 0.
                leaderboard.add(entry);
            }
        }

        // Sort by blocks placed descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendDistanceLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                // These three reads are not inside a try block, so an exception from any of them
                // propagates out of this method rather than skipping the player.
                int walking = player.getStatistic(Statistic.WALK_ONE_CM);
                int running = player.getStatistic(Statistic.SPRINT_ONE_CM);
                int flying = player.getStatistic(Statistic.FLY_ONE_CM);

                // The walking, sprint and flight centimetres are added as int and ranked on the
                // sum. For example, 50,000 + 30,000 + 20,000 cm gives 100,000 cm, which
                // formatDistance shows as "1.0 km".
                int totalDistance = walking + running + flying;

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                entry.put("value", totalDistance);
                entry.put("formatted", formatDistance(totalDistance));
                leaderboard.add(entry);
            }
        }

        // Sort by distance descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendItemsUsedLeaderboard(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> leaderboard = new ArrayList<>();

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                int totalUsed = 0;

                // Sum up all item usage statistics
                for (Material material : Material.values()) {
                    // Here the filter is isItem, and USE_ITEM is summed over every material that
                    // passes it. A material whose read throws is skipped without affecting the
                    // rest.
                    if (material.isItem()) {
                        try {
                            totalUsed += player.getStatistic(Statistic.USE_ITEM, material);
                        } catch (Exception e) {
                            // Skip if statistic not available
                        }
                    }
                }

                Map<String, Object> entry = new HashMap<>();
                entry.put("player", player.getName());
                entry.put("value", totalUsed);
                entry.put("formatted", totalUsed + " items used");
                leaderboard.add(entry);
            }
        }

        // Sort by items used descending and take top 20
        leaderboard.sort((a, b) -> Integer.compare((Integer) b.get("value"), (Integer) a.get("value")));
        leaderboard = leaderboard.stream().limit(20).collect(Collectors.toList());

        sendResponse(exchange, leaderboardToJson(leaderboard), "application/json");
    }

    private void sendLeaderboardSummary(HttpExchange exchange) throws IOException {
        Map<String, Object> summary = new HashMap<>();

        // Get top player in each category
        OfflinePlayer topPlaytime = null;
        // Each maximum starts at 0 and is replaced only by a strictly larger value. A category
        // where every player has 0 therefore leaves its top player null and its key omitted, and
        // on a tie the player met first in getOfflinePlayers keeps the place.
        long maxPlaytime = 0;

        OfflinePlayer topKills = null;
        int maxKills = 0;

        OfflinePlayer topDeaths = null;
        int maxDeaths = 0;

        OfflinePlayer topBlocks = null;
        int maxBlocks = 0;

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.hasPlayedBefore() && player.getName() != null) {
                // Check playtime
                long playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
                if (playtime > maxPlaytime) {
                    maxPlaytime = playtime;
                    topPlaytime = player;
                }

                // Check kills (players + mobs)
                int kills = player.getStatistic(Statistic.PLAYER_KILLS) +
                        player.getStatistic(Statistic.MOB_KILLS);
                if (kills > maxKills) {
                    maxKills = kills;
                    topKills = player;
                }

                // Check deaths
                int deaths = player.getStatistic(Statistic.DEATHS);
                if (deaths > maxDeaths) {
                    maxDeaths = deaths;
                    topDeaths = player;
                }

                // Check blocks broken
                int blocks = 0;
                // The block total repeats the per-material MINE_BLOCK sum used by the
                // blocks-broken list, so both give the same number for the same player.
                for (Material material : Material.values()) {
                    if (material.isBlock()) {
                        try {
                            blocks += player.getStatistic(Statistic.MINE_BLOCK, material);
                        } catch (Exception e) {
                            // Skip if not available
                        }
                    }
                }
                if (blocks > maxBlocks) {
                    maxBlocks = blocks;
                    topBlocks = player;
                }
            }
        }

        if (topPlaytime != null) {
            // These map values are display strings rather than numbers, so summaryToJson writes
            // them quoted, for example "1d 1h 1m". Map.of rejects null, and the name was checked
            // as non-null in the loop above.
            summary.put("topPlaytime", Map.of("player", topPlaytime.getName(), "value", formatTime(maxPlaytime)));
        }
        if (topKills != null) {
            summary.put("topKills", Map.of("player", topKills.getName(), "value", maxKills + " kills"));
        }
        if (topDeaths != null) {
            summary.put("topDeaths", Map.of("player", topDeaths.getName(), "value", maxDeaths + " deaths"));
        }
        if (topBlocks != null) {
            summary.put("topBlocks", Map.of("player", topBlocks.getName(), "value", maxBlocks + " blocks"));
        }

        // Add general stats
        summary.put("totalPlayers", Bukkit.getOfflinePlayers().length);
        summary.put("onlinePlayers", Bukkit.getOnlinePlayers().size());

        sendResponse(exchange, summaryToJson(summary), "application/json");
    }

    // Helper methods
    private String formatTime(long seconds) {
        // Minutes are the remainder after whole hours, and leftover seconds are dropped. So 59
        // seconds gives "0m" and 3,659 seconds gives "1h 0m".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        // Days appear only when hours exceed 24, so exactly 86,400 seconds prints "24h 0m". By
        // contrast, 90,061 seconds gives 25 hours and 1 minute, which becomes 1 day and 1 hour,
        // printed as "1d 1h 1m".
        if (hours > 24) {
            long days = hours / 24;
            hours = hours % 24;
            return String.format("%dd %dh %dm", days, hours, minutes);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        } else {
            return String.format("%dm", minutes);
        }
    }

    private String formatDistance(int centimeters) {
        // Dividing by 100.0 keeps the fraction. The branch tests the unrounded metres, so 99,999
        // cm is 999.99 m, takes the metre branch and prints "1000 m", while 123,456 cm prints "1.2
        // km". String.format uses the default locale, so the decimal mark can differ.
        double meters = centimeters / 100.0;
        if (meters >= 1000) {
            return String.format("%.1f km", meters / 1000);
        } else {
            return String.format("%.0f m", meters);
        }
    }

    private String getSessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            // Only the first Cookie header is read. Each pair is split on its first "=" only, so a
            // value containing "=" is kept whole, and the first cookie named exactly "session"
            // wins. A missing header or no matching cookie gives null.
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && "session".equals(parts[0])) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private boolean isAuthenticated(String sessionId) {
        // A session counts only if its id is a key in the plugin's activeSessions map; the value
        // stored under that key is not examined here.
        return sessionId != null && plugin.activeSessions.containsKey(sessionId);
    }

    private void sendResponse(HttpExchange exchange, String response, String contentType) throws IOException {
        // Ensure proper content type with charset
        if (!contentType.contains("charset")) {
            // A charset is appended unless one is already given, so "text/html" becomes
            // "text/html; charset=UTF-8".
            contentType += "; charset=UTF-8";
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("Cache-Control", "no-cache");

        byte[] responseBytes = response.getBytes("UTF-8");
        // The length sent is the UTF-8 byte count rather than the string length. This keeps the
        // declared length equal to the body when names, or the emoji on the page, take several
        // bytes per character.
        exchange.sendResponseHeaders(200, responseBytes.length);
        // try-with-resources closes the response body stream after writing, which completes the
        // exchange.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(responseBytes);
            os.flush();
        }
    }

    private String leaderboardToJson(List<Map<String, Object>> leaderboard) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < leaderboard.size(); i++) {
            if (i > 0) json.append(",");
            Map<String, Object> entry = leaderboard.get(i);
            json.append("{");
            // rank is the 1-based position in the already sorted and trimmed list. value is
            // appended unquoted as a JSON number, while player and formatted are escaped and
            // quoted.
            json.append("\"rank\":").append(i + 1).append(",");
            json.append("\"player\":\"").append(escapeJson(entry.get("player").toString())).append("\",");
            json.append("\"value\":").append(entry.get("value")).append(",");
            json.append("\"formatted\":\"").append(escapeJson(entry.get("formatted").toString())).append("\"");
            json.append("}");
        }
        json.append("]");
        return json.toString();
    }

    private String summaryToJson(Map<String, Object> summary) {
        StringBuilder json = new StringBuilder("{");
        // The two counts are always written first, so each optional block below can start with its
        // own comma. The output stays valid whether none, some or all of the four blocks are
        // present.
        json.append("\"totalPlayers\":").append(summary.get("totalPlayers")).append(",");
        json.append("\"onlinePlayers\":").append(summary.get("onlinePlayers"));

        if (summary.containsKey("topPlaytime")) {
            // The unchecked cast holds because sendLeaderboardSummary stores only Map.of results
            // under these four keys.
            Map<String, Object> topPlaytime = (Map<String, Object>) summary.get("topPlaytime");
            json.append(",\"topPlaytime\":{");
            json.append("\"player\":\"").append(escapeJson(topPlaytime.get("player").toString())).append("\",");
            json.append("\"value\":\"").append(escapeJson(topPlaytime.get("value").toString())).append("\"");
            json.append("}");
        }

        if (summary.containsKey("topKills")) {
            Map<String, Object> topKills = (Map<String, Object>) summary.get("topKills");
            json.append(",\"topKills\":{");
            json.append("\"player\":\"").append(escapeJson(topKills.get("player").toString())).append("\",");
            json.append("\"value\":\"").append(escapeJson(topKills.get("value").toString())).append("\"");
            json.append("}");
        }

        if (summary.containsKey("topDeaths")) {
            Map<String, Object> topDeaths = (Map<String, Object>) summary.get("topDeaths");
            json.append(",\"topDeaths\":{");
            json.append("\"player\":\"").append(escapeJson(topDeaths.get("player").toString())).append("\",");
            json.append("\"value\":\"").append(escapeJson(topDeaths.get("value").toString())).append("\"");
            json.append("}");
        }

        if (summary.containsKey("topBlocks")) {
            Map<String, Object> topBlocks = (Map<String, Object>) summary.get("topBlocks");
            json.append(",\"topBlocks\":{");
            json.append("\"player\":\"").append(escapeJson(topBlocks.get("player").toString())).append("\",");
            json.append("\"value\":\"").append(escapeJson(topBlocks.get("value").toString())).append("\"");
            json.append("}");
        }

        json.append("}");
        return json.toString();
    }

    private String escapeJson(String str) {
        // A null input yields an empty string rather than the text "null", so the surrounding
        // quotes still form a JSON string.
        if (str == null) return "";
        // Backslashes first so the escapes added below stay intact
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private String getLeaderboardsHTML() {
        // Each tab's showLB argument is appended to /api/leaderboards/, so it must match a path
        // routed in handle or the fetch gets 404. The script loads the summary and the playtime
        // list once, then reloads the summary and the current tab every 30,000 ms. The summary
        // grid shows the total and online counts plus top kills and top playtime only. Fetch
        // errors are caught and ignored, which leaves the last shown content in place.
        return PageShared.wrap(plugin, "leaderboards",
                "<div class=\"hero\"><h1>🏆 Leaderboards</h1><p>// top players across all categories</p></div>" +
                "<div id=\"summary-grid\" style=\"display:grid;grid-template-columns:repeat(auto-fit,minmax(180px,1fr));gap:16px;margin-bottom:24px\">Loading...</div>" +
                "<div style=\"display:flex;flex-wrap:wrap;gap:8px;margin-bottom:20px;justify-content:center\" id=\"tabs\">" +
                "<button class=\"tab-btn active\" onclick=\"showLB('playtime',this)\">⏰ Playtime</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('kills',this)\">⚔️ Kills</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('deaths',this)\">💀 Deaths</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('blocks-broken',this)\">⛏️ Blocks Broken</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('blocks-placed',this)\">🧱 Blocks Placed</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('distance',this)\">🏃 Distance</button>" +
                "<button class=\"tab-btn\" onclick=\"showLB('items-used',this)\">🔧 Items Used</button>" +
                "</div>" +
                "<div class=\"col-card\"><div class=\"col-head prem\" id=\"lb-title\">⏰ Playtime Leaderboard</div>" +
                "<div id=\"lb-list\" style=\"padding:16px\">Loading...</div></div>" +
                "<style>" +
                ".tab-btn{background:var(--surface);border:1.5px solid var(--border);color:var(--muted);padding:8px 18px;border-radius:100px;cursor:pointer;font-size:13px;font-weight:500;font-family:inherit;transition:all .15s}" +
                ".tab-btn:hover{border-color:var(--border2);color:var(--text)}" +
                ".tab-btn.active{background:var(--text);color:var(--bg);border-color:var(--text)}" +
                ".lb-item{display:flex;align-items:center;gap:14px;padding:10px 8px;border-bottom:1px solid var(--border);border-radius:8px}" +
                ".lb-item:hover{background:#f5f1ea}" +
                ".lb-rank{font-size:13px;font-weight:700;width:32px;text-align:center;color:var(--muted);font-family:'DM Mono',monospace}" +
                ".lb-rank.gold{color:#d97706}.lb-rank.silver{color:#9ca3af}.lb-rank.bronze{color:#b45309}" +
                ".lb-name{flex:1;font-weight:600;font-size:14px}.lb-val{font-family:'DM Mono',monospace;font-size:13px;color:var(--muted)}" +
                ".sum-card{background:var(--surface);border:1.5px solid var(--border);border-radius:14px;padding:18px;text-align:center}" +
                ".sum-num{font-size:22px;font-weight:800;letter-spacing:-1px;margin-bottom:4px}" +
                ".sum-lbl{font-size:12px;color:var(--muted);font-family:'DM Mono',monospace}" +
                "</style>" +
                "<script>" +
                "var cache={};var cur='playtime';" +
                "function loadSummary(){fetch('/api/leaderboards/summary').then(r=>r.json()).then(d=>{" +
                "var g=document.getElementById('summary-grid');" +
                "g.innerHTML='<div class=\"sum-card\"><div class=\"sum-num\">'+d.totalPlayers+'</div><div class=\"sum-lbl\">Total Players</div></div>'+" +
                "'<div class=\"sum-card\"><div class=\"sum-num\">'+d.onlinePlayers+'</div><div class=\"sum-lbl\">Online Now</div></div>'+" +
                "(d.topKills?'<div class=\"sum-card\"><div class=\"sum-num\">'+d.topKills.value+'</div><div class=\"sum-lbl\">Top Kills: '+d.topKills.player+'</div></div>':'')+" +
                "(d.topPlaytime?'<div class=\"sum-card\"><div class=\"sum-num\">'+d.topPlaytime.value+'</div><div class=\"sum-lbl\">Top Playtime: '+d.topPlaytime.player+'</div></div>':'');" +
                "}).catch(()=>{});}" +
                "function showLB(type,btn){cur=type;document.querySelectorAll('.tab-btn').forEach(b=>b.classList.remove('active'));btn.classList.add('active');loadLB(type);}" +
                "function loadLB(type){" +
                "var el=document.getElementById('lb-list');el.innerHTML='<div style=\"color:var(--muted);padding:20px;text-align:center\">Loading...</div>';" +
                "fetch('/api/leaderboards/'+type).then(r=>r.json()).then(data=>{" +
                "if(!data||!data.length){el.innerHTML='<div style=\"color:var(--muted);padding:20px;text-align:center\">No data</div>';return;}" +
                "el.innerHTML=data.map(e=>{var rc=e.rank===1?'gold':e.rank===2?'silver':e.rank===3?'bronze':'';return '<div class=\"lb-item\"><div class=\"lb-rank '+rc+'\">#'+e.rank+'</div><div class=\"lb-name\">'+e.player+'</div><div class=\"lb-val\">'+e.formatted+'</div></div>';}).join('');" +
                "}).catch(()=>{});" +
                "}" +
                "loadSummary();loadLB('playtime');" +
                "setInterval(()=>{loadSummary();loadLB(cur);},30000);" +
                "</script>"
        );
    }
}
