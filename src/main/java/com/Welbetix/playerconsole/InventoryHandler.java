/*
 * Answers three GET routes for a signed-in session: the inventories page, a JSON array of online
 * player names, and a JSON array of one online player's filled slots. handle rejects a missing
 * session with 401 and any non-GET method with 405, then dispatches on the exact path. The
 * name-list route is tested before the /api/inventories/ prefix, so "players" is never taken as a
 * player name. The page's script calls the two JSON routes and renders their results.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Serves the inventories page and its JSON endpoints for signed-in sessions: the inventories of
 * online players, read-only.
 */
public class InventoryHandler implements HttpHandler {
    private final PlayerCONSOLE plugin;

    public InventoryHandler(PlayerCONSOLE plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The session is checked first, so an unauthenticated request gets 401 whatever its method
        // or path.
        if (!plugin.isAuthenticated(plugin.getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
        if (!"GET".equals(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/inventories")) {
            plugin.sendResponse(exchange, getHTML(), "text/html");
        } else if (path.equals("/api/inventories/players")) {
            // Builds the array by hand. The length is 1 only while the buffer holds just "[", so
            // commas fall between entries, e.g. ["Steve","Alex"], and no players gives [].
            StringBuilder json = new StringBuilder("[");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (json.length() > 1) json.append(",");
                json.append("\"").append(plugin.escapeJson(player.getName())).append("\"");
            }
            plugin.sendResponse(exchange, json.append("]").toString(), "application/json");
        } else if (path.startsWith("/api/inventories/")) {
            // Everything after the prefix is the name. getPath returns the decoded path, so a name
            // sent with encodeURIComponent arrives plain, and an empty remainder matches no
            // player.
            sendInventory(exchange, path.substring("/api/inventories/".length()));
        } else exchange.sendResponseHeaders(404, -1);
    }

    /**
     * Looks the name up among online players only, ignoring case, and writes the filled slots as
     * JSON or an error object.
     */
    private void sendInventory(HttpExchange exchange, String name) throws IOException {
        Player target = null;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The loop does not break, so if two names matched case-insensitively the last one
            // wins.
            if (player.getName().equalsIgnoreCase(name)) target = player;
        }
        if (target == null) {
            // The error is an object with status and message rather than an array; the page script
            // tells the two shapes apart by checking status.
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Player not found or offline\"}", "application/json");
            return;
        }
        // One entry per filled slot; empty slots hold null
        StringBuilder json = new StringBuilder("[");
        // getContents returns the slots in index order, so the slot numbers in the output are
        // these array indices.
        ItemStack[] contents = target.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) continue;
            if (json.length() > 1) json.append(",");
            // One object per filled slot, e.g. {"slot":0,"material":"STONE","amount":32}. The
            // material name comes from the enum's toString and is escaped like the player names.
            json.append("{\"slot\":").append(slot).append(",");
            json.append("\"material\":\"").append(plugin.escapeJson(contents[slot].getType().toString())).append("\",");
            json.append("\"amount\":").append(contents[slot].getAmount()).append("}");
        }
        plugin.sendResponse(exchange, json.append("]").toString(), "application/json");
    }

    private String getHTML() {
        // The script runs every server-supplied string through esc before inserting it as HTML. It
        // reads the player name back from a data attribute and URL-encodes it for the inventory
        // request. loadPlayers runs once when the page loads.
        return PageShared.wrap(plugin, "inventories",
            "<div class=\"page-title\">Inventories</div>"
          + "<div class=\"cols\">"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\" style=\"justify-content:space-between\"><span>Online Players</span>"
          + "<button onclick=\"loadPlayers()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div style=\"padding:12px;min-height:180px\" id=\"inv-players\"><div class=\"empty-msg\">Loading...</div></div>"
          + "</div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head prem\" id=\"inv-title\">Inventory</div>"
          + "<div style=\"padding:12px;min-height:180px\" id=\"inv-items\"><div class=\"empty-msg\">Pick a player</div></div>"
          + "</div>"

          + "</div>"

          + "<style>"
          + ".empty-msg{color:#718096;text-align:center;padding:20px;font-size:13px}"
          + "</style>"

          + "<script>"
          + "function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
          + "function loadPlayers(){"
          + "  fetch('/api/inventories/players').then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('inv-players');"
          + "    if(!data||!data.length){l.innerHTML='<div class=\"empty-msg\">No players online</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      h+='<div class=\"p-item\"><div class=\"p-name\">'+esc(data[i])+'</div>';"
          + "      h+='<button class=\"btn-sm btn-run\" data-n=\"'+esc(data[i])+'\" onclick=\"showInventory(this.dataset.n)\">View</button></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "function showInventory(n){"
          + "  document.getElementById('inv-title').textContent='Inventory of '+n;"
          + "  fetch('/api/inventories/'+encodeURIComponent(n)).then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('inv-items');"
          + "    if(data.status==='error'){l.innerHTML='<div class=\"empty-msg\">'+esc(data.message)+'</div>';return;}"
          + "    if(!data.length){l.innerHTML='<div class=\"empty-msg\">Empty inventory</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      h+='<div class=\"p-item\"><div><div class=\"p-name\">'+esc(data[i].material)+'</div>';"
          + "      h+='<div class=\"p-info\">Slot '+data[i].slot+'</div></div><div class=\"p-name\">x'+data[i].amount+'</div></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "loadPlayers();"
          + "</script>");
    }
}
