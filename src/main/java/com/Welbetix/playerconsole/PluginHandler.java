/*
 * Manages the jar files in the server's plugins folder, taken as the parent of this plugin's data
 * folder. GET routes return the page or a JSON listing, built by reading each jar's plugin.yml and
 * asking the plugin manager whether a plugin of that name is loaded. POST routes upload or delete
 * a jar, and both pass the file name through isJarName first. An upload is written to temp_plugins
 * and parsed by readPluginYml before it is moved into place, so a file that is no jar or has no
 * plugin.yml is deleted instead of reaching the plugins folder.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Serves the plugins page and its JSON endpoints for signed-in sessions: the jars in the server's
 * plugins folder, uploading one (staged in temp_plugins until it proves to be a plug-in jar) and
 * deleting one.
 */
public class PluginHandler implements HttpHandler {
    private final PlayerCONSOLE plugin;

    public PluginHandler(PlayerCONSOLE plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Authentication comes before method routing, so every unauthenticated request gets 401.
        // Unknown paths get 404, and methods other than GET or POST get 405.
        if (!plugin.isAuthenticated(plugin.getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
        String method = exchange.getRequestMethod();
        String path   = exchange.getRequestURI().getPath();
        if ("GET".equals(method)) {
            if      (path.equals("/plugins"))          plugin.sendResponse(exchange, getHTML(), "text/html");
            else if (path.equals("/api/plugins/list")) sendList(exchange);
            else exchange.sendResponseHeaders(404, -1);
        } else if ("POST".equals(method)) {
            if      (path.equals("/api/plugins/upload")) handleUpload(exchange);
            else if (path.equals("/api/plugins/delete")) handleDelete(exchange);
            else exchange.sendResponseHeaders(404, -1);
        } else exchange.sendResponseHeaders(405, -1);
    }

    /**
     * Bukkit places each plugin's data folder inside the plugins folder, so its parent is the
     * folder holding the jars.
     */
    private File pluginsFolder() { return plugin.getDataFolder().getParentFile(); }

    // A plain file name ending in .jar, so that it can only point into the plugins folder
    private boolean isJarName(String name) {
        // The suffix test ignores case, so "Foo.JAR" passes. "../Foo.jar" fails because
        // File.getName strips the directory part and no longer equals the input. ".jar" and
        // ".x.jar" fail on the leading dot, and a null name from a missing parameter fails at the
        // first test.
        return name != null && name.toLowerCase().endsWith(".jar") && new File(name).getName().equals(name) && !name.startsWith(".");
    }

    /** The top-level keys of the jar's plugin.yml, or null when it has none; throws when the file is no jar. */
    private Map<String, String> readPluginYml(File jar) throws IOException {
        // Opening throws IOException when the file isn't a readable zip archive, which callers
        // treat as not a jar.
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry entry = jarFile.getJarEntry("plugin.yml");
            // No plugin.yml at the archive root yields null, which callers tell apart from an
            // empty map.
            if (entry == null) return null;
            Map<String, String> values = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // Only top-level keys are kept: indented lines (nested or list entries),
                    // comments, and lines with no colon or a colon at position 0 are skipped. The
                    // key ends at the first colon, so "name: 'My Plugin'" gives name -> My Plugin
                    // once one quote is stripped from each end. A repeated key keeps its last
                    // value.
                    if (colon > 0 && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("#"))
                        values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", ""));
                }
            }
            return values;
        }
    }

    private void sendList(HttpExchange exchange) throws IOException {
        // listFiles returns null when the folder is missing or unreadable, and the next line turns
        // that into an empty list.
        File[] jars = pluginsFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) jars = new File[0];
        // File ordering compares path names, so jars in the one folder come out in file-name
        // order.
        Arrays.sort(jars);
        StringBuilder json = new StringBuilder("[");
        for (File jar : jars) {
            Map<String, String> yml;
            // An unreadable jar is still listed, with its file name as name and "?" as version.
            try { yml = readPluginYml(jar); } catch (IOException e) { yml = null; }
            String name    = yml != null ? yml.getOrDefault("name", jar.getName()) : jar.getName();
            String version = yml != null ? yml.getOrDefault("version", "?") : "?";
            // enabled is true only when a plugin with exactly the plugin.yml name is registered
            // and enabled, so a jar uploaded since the last restart shows false.
            Plugin loaded  = Bukkit.getPluginManager().getPlugin(name);
            if (json.length() > 1) json.append(",");
            json.append("{\"file\":\"").append(plugin.escapeJson(jar.getName())).append("\",");
            json.append("\"name\":\"").append(plugin.escapeJson(name)).append("\",");
            json.append("\"version\":\"").append(plugin.escapeJson(version)).append("\",");
            json.append("\"enabled\":").append(loaded != null && loaded.isEnabled()).append("}");
        }
        json.append("]");
        plugin.sendResponse(exchange, json.toString(), "application/json");
    }

    // The body is the jar's raw bytes; its file name comes as the "name" query parameter
    private void handleUpload(HttpExchange exchange) throws IOException {
        // The name comes from the query string because the body carries the raw jar. A request
        // with no query yields a null name, which isJarName rejects.
        String query = exchange.getRequestURI().getRawQuery();
        String name  = plugin.parseFormData(query != null ? query : "").get("name");
        if (!isJarName(name)) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Invalid file name: only .jar files in the plugins folder\"}", "application/json");
            return;
        }
        Path tempFolder = plugin.getDataFolder().toPath().resolve("temp_plugins");
        Files.createDirectories(tempFolder);
        // The staged path reuses the checked name, so REPLACE_EXISTING overwrites any leftover of
        // the same name.
        Path staged = tempFolder.resolve(name);
        // The whole request body is written to disk before any check on its content.
        Files.copy(exchange.getRequestBody(), staged, StandardCopyOption.REPLACE_EXISTING);
        String error = null;
        try {
            // Null means a zip without plugin.yml, and an IOException means the bytes aren't a jar
            // at all; both end in the same cleanup below.
            if (readPluginYml(staged.toFile()) == null) error = "The jar holds no plugin.yml";
        } catch (IOException e) {
            error = "Not a valid jar file";
        }
        if (error != null) {
            Files.deleteIfExists(staged);
            // Both error texts are fixed literals, so they go into the JSON without escaping.
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"" + error + "\"}", "application/json");
            return;
        }
        // The move replaces any jar of the same name already in the plugins folder.
        Files.move(staged, pluginsFolder().toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        plugin.sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Uploaded " + plugin.escapeJson(name) + ", restart the server to load it\"}", "application/json");
    }

    private void handleDelete(HttpExchange exchange) throws IOException {
        // Unlike upload, delete reads the file name from a form-encoded body under the key file,
        // as the page's delPlugin sends it.
        String name = plugin.parseFormData(plugin.getRequestBody(exchange)).get("file");
        if (!isJarName(name)) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Invalid file name: only .jar files in the plugins folder\"}", "application/json");
            return;
        }
        File jar = new File(pluginsFolder(), name);
        // isFile fails for directories and missing files, and delete itself can fail; both give
        // the same not-found message.
        if (!jar.isFile() || !jar.delete()) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Plugin file not found\"}", "application/json");
            return;
        }
        plugin.sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Deleted " + plugin.escapeJson(name) + "\"}", "application/json");
    }

    private String getHTML() {
        // The page script posts the chosen File itself as the upload body, with its name in the
        // query, matching handleUpload. It reloads the list after each upload or delete, and
        // plug-dot shows the enabled flag from the listing.
        return PageShared.wrap(plugin, "plugins",
            "<div class=\"page-title\">Plugins</div>"
          + "<div class=\"cols\">"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\" style=\"justify-content:space-between\"><span>Installed Plugins</span>"
          + "<button onclick=\"loadPlugins()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div style=\"padding:12px;min-height:180px\" id=\"plugin-list\"><div class=\"empty-msg\">Loading...</div></div>"
          + "</div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head prem\">Upload Plugin</div>"
          + "<div style=\"padding:16px\">"
          + "<div class=\"dfield\"><label>Plugin jar</label><input type=\"file\" id=\"jar-file\" class=\"dinput\" accept=\".jar\"></div>"
          + "<button onclick=\"uploadPlugin()\" style=\"width:100%;padding:11px;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:10px;cursor:pointer;font-weight:700;font-size:13px;font-family:inherit\">Upload</button>"
          + "<div class=\"p-info\" style=\"margin-top:10px\">A new plugin loads at the next server restart.</div>"
          + "</div></div>"

          + "</div>"

          + "<style>"
          + ".empty-msg{color:#718096;text-align:center;padding:20px;font-size:13px}"
          + "</style>"

          + "<script>"
          + "function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
          + "function loadPlugins(){"
          + "  fetch('/api/plugins/list').then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('plugin-list');"
          + "    if(!data||!data.length){l.innerHTML='<div class=\"empty-msg\">No plugins</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      var p=data[i];"
          + "      h+='<div class=\"plug-item\"><div style=\"display:flex;align-items:center\">';"
          + "      h+='<span class=\"plug-dot '+(p.enabled?'plug-on':'plug-off')+'\" title=\"'+(p.enabled?'Enabled':'Not loaded')+'\"></span>';"
          + "      h+='<div><div class=\"plug-name\">'+esc(p.name)+'</div><div class=\"plug-ver\">v'+esc(p.version)+' &middot; '+esc(p.file)+'</div></div></div>';"
          + "      h+='<button class=\"del-btn\" data-f=\"'+esc(p.file)+'\" onclick=\"delPlugin(this.dataset.f)\">Delete</button></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "function uploadPlugin(){"
          + "  var f=document.getElementById('jar-file').files[0];"
          + "  if(!f){alert('Choose a .jar file');return;}"
          + "  fetch('/api/plugins/upload?name='+encodeURIComponent(f.name),{method:'POST',body:f})"
          + "  .then(function(r){return r.json();}).then(function(d){alert(d.message);loadPlugins();});"
          + "}"
          + "function delPlugin(f){"
          + "  if(!confirm('Delete '+f+'?'))return;"
          + "  fetch('/api/plugins/delete',{method:'POST',body:new URLSearchParams({file:f})})"
          + "  .then(function(r){return r.json();}).then(function(d){alert(d.message);loadPlugins();});"
          + "}"
          + "loadPlugins();"
          + "</script>");
    }
}
