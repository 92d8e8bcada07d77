/*
 * Runs a web admin dashboard inside a Bukkit plugin. onEnable reads config, writes the restart
 * script, registers event listeners and starts a log tailer, then, when enabled, binds an
 * HttpServer with a context for each route. Requests are checked against an in-memory session map
 * that the login form fills and a session cookie carries. Most handlers then return hand-built
 * JSON or queue a console command onto the main server thread through the scheduler. Chat events
 * and async tasks that tail the newest log file feed two bounded lists: recent chat, join and quit
 * lines (capped at 50) and console lines (capped at 500). The dashboard script polls the JSON
 * endpoints every 8 seconds.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin entry point and the event listener. The handler classes are inner,
 * non-static classes, so they read and change this instance's fields (sessions, counters, buffers,
 * config) directly.
 */
public class PlayerCONSOLE extends JavaPlugin implements Listener {
    /**
     * Stays null until startWebServer creates it. onDisable and performImprovedRestart both check
     * for null before stopping it.
     */
    private HttpServer server;
    /**
     * Maps each session id to the username that logged in with it. Entries are added by
     * LoginHandler and removed one at a time by LogoutHandler. onDisable and
     * performImprovedRestart clear the whole map; nothing else expires entries.
     */
    Map<String, String> activeSessions = new ConcurrentHashMap<>();
    /**
     * Holds recent chat, join and quit lines, capped at 50 by the event handlers. Callers lock on
     * the list itself so that each add-then-trim pair happens as one step.
     */
    private List<String> chatMessages = new CopyOnWriteArrayList<>();
    /**
     * Holds the lines shown in the dashboard console. The log tailer, the chat listener and
     * addConsoleMessage all write to it. Compound updates such as add-then-trim or
     * clear-then-addAll lock on the list so readers never see the middle of one.
     */
    private List<String> consoleOutput = new CopyOnWriteArrayList<>();
    /**
     * Read once from config in loadConfig. LoginHandler compares submitted form values against
     * these with plain equality.
     */
    private String username, password;
    private int port;
    private boolean enabled;
    /**
     * Name passed to getThemeCSS whenever a page or the login form is rendered.
     */
    private String theme;
    /**
     * Assigned only inside startWebServer, so it stays null when the web server is disabled;
     * onDisable guards for that.
     */
    private ScheduledTasksHandler scheduledTasksHandler;
    private InventoryHandler inventoryHandler;

    /**
     * Counters reported by StatsHandler. totalBans starts from the server's ban list (see
     * countExistingBans). ExecuteHandler increments all three on the main thread. None of them is
     * saved between restarts.
     */
    private int totalBans = 0;
    private int totalKicks = 0;
    private int totalMutes = 0;
    /**
     * onEnable sets this again, so uptime is measured from enable rather than from when the object
     * was built.
     */
    private long serverStartTime = System.currentTimeMillis();
    /**
     * currentLogFile and lastReadPosition together form the tail state. lastReadPosition is the
     * byte offset in currentLogFile where the next periodic read starts. Setting the file to null
     * makes the next tick look for a log file again.
     */
    private File currentLogFile;
    private long lastReadPosition = 0;
    /**
     * Scheduler task ids for the tail and file-check timers; -1 means no timer is currently
     * scheduled.
     */
    private int logReaderTaskId = -1;
    private int fileCheckTaskId = -1;

    /**
     * Maps each custom-command config key to a map with "name", "command" and "parameters". It is
     * filled once during enable; after that handlers only read it.
     */
    private Map<String, Map<String, Object>> customCommands = new HashMap<>();

    /**
     * Startup order matters: defaults are saved before config is read, custom commands and the
     * restart script are prepared before any handler can use them, and the console buffer starts
     * filling before the web server accepts requests.
     */
    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when none exists yet, so the reads in
        // loadConfig see either the user's file or the defaults.
        saveDefaultConfig();
        loadConfig();
        loadCustomCommands();
        // Also rewrites server.restart-script in the config on every enable (see
        // setupRestartScript).
        setupRestartScript();
        getServer().getPluginManager().registerEvents(this, this);
        // Seeds totalBans with the size of the ban list, so the stats count existing bans and not
        // only those made through the dashboard.
        countExistingBans();
        serverStartTime = System.currentTimeMillis();

        // Starts whether or not the web server is enabled, so the log buffer is already filled
        // when the dashboard is turned on.
        startConsoleLogger();

        if (enabled) {
            startWebServer();
            getLogger().info("PlayerCONSOLE FREE started on port " + port);
            getLogger().info("Dashboard: http://localhost:" + port);
            getLogger().info("==============================================");
            getLogger().info(" Thanks for using PlayerCONSOLE FREE!");
            getLogger().info(" Enjoying it? Upgrade to Premium for files,");
            getLogger().info(" metrics, roles, 2FA, Velocity, backups & more.");
            getLogger().info(" https://resources.example/playerconsole/");
            getLogger().info("==============================================");
        } else {
            getLogger().info("PlayerCONSOLE is disabled in config");
        }

        // Cleanup timer that runs asynchronously every 6000 ticks (about five minutes at 20 ticks
        // per second), first after the same delay. It deletes entries in the data folder's
        // temp_plugins directory that were last modified more than 3,600,000 ms (one hour) ago.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                Path tempFolder = getDataFolder().toPath().resolve("temp_plugins");
                // The try-with-resources closes the directory stream that Files.list opens. If the
                // folder does not exist, the run does nothing.
                if (Files.exists(tempFolder)) try (Stream<Path> files = Files.list(tempFolder)) {
                    files.filter(p -> {
                        try {
                            // If the modification time cannot be read, the entry counts as stale
                            // and is deleted. Failures from Files.delete, such as a non-empty
                            // subdirectory, are swallowed.
                            return Files.getLastModifiedTime(p).toMillis() < System.currentTimeMillis() - 3_600_000L;
                        } catch (IOException e) { return true; }
                    }).forEach(p -> { try { Files.delete(p); } catch (IOException ignored) {} });
                }
            } catch (Exception ignored) {}
        }, 6000L, 6000L);
    }

    /**
     * Shutdown stops the scheduled-task handler first, then the log tail timers and the HTTP
     * listener, and then drops every session. Any exception is logged at severe level rather than
     * rethrown.
     */
    @Override
    public void onDisable() {
        if (scheduledTasksHandler != null) scheduledTasksHandler.stopAllTasks();
        try {
            if (server != null) {
                // The log timers are cancelled only in this branch, that is, only when the web
                // server was started.
                stopConsoleLogger();
                // A delay of 0 closes the listener right away without waiting for exchanges still
                // in progress.
                server.stop(0);
            }
            activeSessions.clear();
            // Adds a final timestamped line to the in-memory buffer after the sessions are
            // cleared.
            addConsoleMessage(String.format("[%s] [INFO] PlayerCONSOLE disabled", new SimpleDateFormat("HH:mm:ss").format(new Date())));
        } catch (Exception e) {
            getLogger().severe("Error during disable: " + e.getMessage());
        }
    }

    /**
     * Called once from onEnable, so later edits to the config file take effect only when the
     * plugin is enabled again. Each key falls back to the literal default shown when it is absent.
     */
    private void loadConfig() {
        username = getConfig().getString("web.username", "admin");
        password = getConfig().getString("web.password", "password123");
        port     = getConfig().getInt("web.port", 9590);
        enabled  = getConfig().getBoolean("web.enabled", true);
        theme    = getConfig().getString("web.theme", "default");
    }

    /**
     * Builds one entry for each direct child key of custom-commands. name falls back to the key,
     * command to an empty string, and parameters to the list from getStringList, which Bukkit
     * returns empty when the key is absent. For example, a key heal with command "heal {player}"
     * and parameters [player] is stored under "heal".
     */
    private void loadCustomCommands() {
        if (getConfig().getConfigurationSection("custom-commands") != null) {
            for (String key : getConfig().getConfigurationSection("custom-commands").getKeys(false)) {
                Map<String, Object> commandData = new HashMap<>();
                commandData.put("name",       getConfig().getString("custom-commands." + key + ".name", key));
                commandData.put("command",    getConfig().getString("custom-commands." + key + ".command", ""));
                commandData.put("parameters", getConfig().getStringList("custom-commands." + key + ".parameters"));
                customCommands.put(key, commandData);
            }
        }
    }

    /**
     * Creates restart/run.bat under the plugin data folder, but only if it is not there yet. The
     * script changes into the world container directory and starts run.bat from there, minimized.
     * Failures are logged, and the config keeps its earlier value.
     */
    private void setupRestartScript() {
        try {
            Path restartFolder = getDataFolder().toPath().resolve("restart");
            Files.createDirectories(restartFolder);
            Path runBat = restartFolder.resolve("run.bat");
            if (!Files.exists(runBat)) {
                String content = "@echo off\ncd /d \"" + Bukkit.getServer().getWorldContainer().getAbsolutePath() + "\"\nstart \"Minecraft Server\" /min run.bat\nexit";
                Files.write(runBat, content.getBytes("UTF-8"));
            }
            // Runs on every enable even when the script already existed, so any manually
            // configured server.restart-script is replaced with this path and saved.
            getConfig().set("server.restart-script", runBat.toString());
            saveConfig();
        } catch (Exception e) {
            getLogger().severe("Failed to setup restart script: " + e.getMessage());
        }
    }

    /**
     * Binds on all interfaces at the configured port, with backlog 0 (the system default).
     * HttpServer routes each request to the context with the longest matching path prefix. So "/"
     * catches every unmatched path, and "/api/console/refresh" wins over "/api/console". If create
     * throws, server stays null and only a severe log line is written.
     */
    private void startWebServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/",                        new WebHandler());
            server.createContext("/login",                   new LoginHandler());
            server.createContext("/api/players",             new PlayersHandler());
            server.createContext("/api/execute",             new ExecuteHandler());
            server.createContext("/api/custom-execute",      new CustomExecuteHandler());
            server.createContext("/api/console-execute",     new ConsoleExecuteHandler());
            server.createContext("/api/say",                 new SayHandler());
            server.createContext("/api/chat",                new ChatHandler());
            server.createContext("/api/console",             new ConsoleHandler());
            server.createContext("/api/stats",               new StatsHandler());
            server.createContext("/api/custom-commands",     new CustomCommandsHandler());
            server.createContext("/api/logout",              new LogoutHandler());
            // One InventoryHandler instance serves both the API prefix and the page path, so it
            // has to tell the two apart by request path. The same holds for the other handlers
            // registered twice below.
            inventoryHandler = new InventoryHandler(this);
            server.createContext("/api/inventories/", inventoryHandler);
            server.createContext("/inventories",      inventoryHandler);
            LeaderboardsHandler leaderboardsHandler = new LeaderboardsHandler(this);
            server.createContext("/api/leaderboards/", leaderboardsHandler);
            server.createContext("/leaderboards",      leaderboardsHandler);
            PluginHandler pluginHandler = new PluginHandler(this);
            server.createContext("/plugins",              pluginHandler);
            FeaturesHandler featuresHandler = new FeaturesHandler(this);
            server.createContext("/features",            featuresHandler);
            PremiumHandler premiumHandler = new PremiumHandler(this);
            server.createContext("/premium",             premiumHandler);
            server.createContext("/api/plugins/",         pluginHandler);
            // Kept in a field, unlike the other handlers, so onDisable can stop its tasks.
            scheduledTasksHandler = new ScheduledTasksHandler(this);
            server.createContext("/scheduled-tasks",         scheduledTasksHandler);
            server.createContext("/api/scheduled-tasks/",    scheduledTasksHandler);
            QuickActionsHandler quickActionsHandler = new QuickActionsHandler();
            server.createContext("/api/quick-actions/",   quickActionsHandler);
            server.createContext("/api/console/refresh",     new ConsoleRefreshHandler());
            server.createContext("/api/emergency-lockdown",  new EmergencyLockdownHandler());
            // A null executor means the built-in default executor runs the handlers, not a custom
            // thread pool.
            server.setExecutor(null);
            server.start();
        } catch (IOException e) {
            getLogger().severe("Failed to start web server: " + e.getMessage());
        }
    }

    // Theme CSS
    public String getCurrentTheme() { return theme; }

    /**
     * The "custom" theme applies only when the web.theme-custom section exists. Its colors are
     * spliced into the CSS as written, for example bg "#000" and bg2 "#111" give
     * "linear-gradient(135deg,#000,#111)". Without the section, "custom" falls through the switch
     * to the empty default. themeName must be non-null because the switch lower-cases it.
     */
    public String getThemeCSS(String themeName) {
        if ("custom".equalsIgnoreCase(themeName) && getConfig().getConfigurationSection("web.theme-custom") != null) {
            String bg   = getConfig().getString("web.theme-custom.bg",     "#667eea");
            String bg2  = getConfig().getString("web.theme-custom.bg2",    "#764ba2");
            String acc  = getConfig().getString("web.theme-custom.accent", "#f093fb");
            return "body{background:linear-gradient(135deg," + bg + "," + bg2 + ")!important}"
                 + ".col-head.free{background:linear-gradient(135deg," + bg + "," + bg2 + ")!important}"
                 + ".col-head.prem{background:linear-gradient(135deg," + bg2 + "," + acc + ")!important}";
        }
        // Names are matched case-insensitively. Unknown names return an empty string, so callers
        // inject nothing.
        switch (themeName.toLowerCase()) {
            case "dark":
                return "body{background:linear-gradient(135deg,#1a1a2e,#16213e,#0f3460)!important}"
                     + ".nav{background:linear-gradient(135deg,#0d0d0d,#1a1a2e)!important}"
                     + ".col-card,.pcard,.cta{background:rgba(26,26,46,.97)!important;border-color:rgba(255,255,255,.08)!important}"
                     + ".dfield label,.p-name,.plug-name,.t-name,.pcard-title{color:#e8eaf0!important}"
                     + ".dinput{background:#16213e!important;color:#e8eaf0!important;border-color:rgba(255,255,255,.15)!important}"
                     + ".pcard-desc,.p-info,.plug-ver,.t-info,.empty-msg{color:#9ca3af!important}";
            case "blue":
                return "body{background:linear-gradient(135deg,#1e3a8a,#2563eb,#60a5fa)!important}";
            default:
                return "";
        }
    }

    // Replaces the page header with the standard one and injects the theme CSS
    public String applyStandardEnhancements(String originalHTML, String currentPage) {
        // Builds a shared header whose nav link is highlighted when its page key matches
        // currentPage, such as "plugins" for the plugins page. It then swaps that header into the
        // page and appends the configured theme CSS.
        String standardHeader =
            "<header class='header'>"
          + "<div class='logo-container'>"
          + "<svg viewBox='0 0 100 100' xmlns='http://www.w3.org/2000/svg' style='width:40px;height:40px;margin-right:10px'>"
          + "<defs><linearGradient id='grad1' x1='0%' y1='0%' x2='100%' y2='100%'>"
          + "<stop offset='0%' style='stop-color:#f093fb;stop-opacity:1'/>"
          + "<stop offset='100%' style='stop-color:#f5576c;stop-opacity:1'/>"
          + "</linearGradient></defs>"
          + "<rect width='80' height='60' x='10' y='20' rx='8' fill='url(#grad1)'/>"
          + "<rect width='60' height='8' x='20' y='30' rx='2' fill='white' opacity='0.9'/>"
          + "<rect width='45' height='6' x='20' y='42' rx='2' fill='white' opacity='0.7'/>"
          + "<rect width='50' height='6' x='20' y='52' rx='2' fill='white' opacity='0.7'/>"
          + "<rect width='35' height='6' x='20' y='62' rx='2' fill='white' opacity='0.5'/>"
          + "<circle cx='75' cy='25' r='8' fill='#00ff00'/>"
          + "<circle cx='75' cy='25' r='4' fill='white'/>"
          + "</svg>"
          + "<h1 style='font-size:1.5rem;background:linear-gradient(45deg,#f093fb,#f5576c);-webkit-background-clip:text;-webkit-text-fill-color:transparent'>PlayerCONSOLE FREE</h1>"
          + "</div>"
          + "<div class='nav' style='display:flex;gap:1rem'>"
          + navLink("/",                    "🏠 Dashboard",   "dashboard".equals(currentPage))
          + navLink("/plugins",             "🔌 Plugins",     "plugins".equals(currentPage))
          + navLink("/scheduled-tasks",     "⏰ Scheduler",   "scheduled-tasks".equals(currentPage))
          + navLink("/inventories",         "🎒 Inventories", "inventories".equals(currentPage))
          + navLink("/leaderboards",        "🏆 Leaderboards","leaderboards".equals(currentPage))
          + navLink("/features",            "📋 Features",    "features".equals(currentPage))
          + navLink("/premium",             "✨ Premium",     "premium".equals(currentPage))
          + "</div>"
          + "<div style='display:flex;align-items:center;gap:1rem'>"
          + "<span style='color:#00ff00'>● Bukkit Online</span>"
          + "<button onclick='logout()' style='background:linear-gradient(135deg,#f093fb 0%,#f5576c 100%);border:none;color:white;padding:8px 16px;border-radius:25px;cursor:pointer;font-weight:600'>Logout</button>"
          + "</div></header>";
        // Uses the configured theme, not anything tied to the page being enhanced.
        String themeCSS = getThemeCSS(theme);
        String enhanced = originalHTML;
        // replaceAll replaces every match. Because "." does not match line breaks by default, only
        // header elements whose markup sits on one line are replaced. Without any "<header", the
        // header goes right after an exact "<body>" tag; a body tag with attributes gets nothing.
        if (enhanced.contains("<header"))
            enhanced = enhanced.replaceAll("<header[^>]*>.*?</header>", standardHeader);
        else
            enhanced = enhanced.replace("<body>", "<body>" + standardHeader);
        // String.replace affects every "</style>", so the theme rules land at the end of each
        // style block and override earlier rules. With no style block, a new one is added before
        // "</head>". With neither tag, no CSS is added.
        if (enhanced.contains("</style>"))
            enhanced = enhanced.replace("</style>", themeCSS + "</style>");
        else if (enhanced.contains("</head>"))
            enhanced = enhanced.replace("</head>", "<style>" + themeCSS + "</style></head>");
        return enhanced;
    }

    /**
     * The active link gets a translucent background. href and label are inserted without escaping,
     * and every caller in this class passes fixed literals.
     */
    private String navLink(String href, String label, boolean active) {
        String style = "color:white;text-decoration:none;padding:8px 16px;border-radius:8px;transition:all 0.3s"
                     + (active ? ";background:rgba(255,255,255,0.2)" : "");
        return "<a href='" + href + "' style='" + style + "'>" + label + "</a>";
    }

    /**
     * The add and the trim happen under one lock, so the list never stays above 500 entries
     * through this path. For example, with 500 entries, adding a 501st removes index 0, the oldest
     * line.
     */
    public void addConsoleMessage(String message) {
        synchronized (consoleOutput) {
            consoleOutput.add(message);
            if (consoleOutput.size() > 500) consoleOutput.remove(0);
        }
    }

    // ── Handlers ─────────────────────────────────────────────────────────────

    public boolean isAuthenticated(String sessionId) {
        // Authentication is only membership in activeSessions. A missing cookie gives null and
        // fails, and a known id stays valid until logout, disable or restart.
        return sessionId != null && activeSessions.containsKey(sessionId);
    }

    /**
     * Because it is registered on "/", this also answers every path that no other context claims,
     * always with status 200.
     */
    class WebHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            String sessionId = getSessionId(exchange);
            // Unauthenticated visitors get the login page in place at the same URL, not a
            // redirect.
            if (!isAuthenticated(sessionId)) { sendResponse(exchange, getLoginHTML(), "text/html"); return; }
            sendResponse(exchange, getMainHTML(), "text/html");
        }
    }

    /**
     * On POST, the form fields are compared with the configured credentials. A missing field is
     * null, so equals returns false and no exception is raised. A successful login stores a new
     * random session id, sets it as an HttpOnly, SameSite=Strict cookie for the whole site, and
     * redirects to "/". Any other method just shows the form.
     */
    class LoginHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = getRequestBody(exchange);
                Map<String, String> params = parseFormData(body);
                String u = params.get("username"), p = params.get("password");
                if (username.equals(u) && password.equals(p)) {
                    String sessionId = generateSessionId();
                    activeSessions.put(sessionId, u);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + sessionId + "; Path=/; HttpOnly; SameSite=Strict");
                    exchange.getResponseHeaders().add("Location", "/");
                    // Status 302 with length -1 sends headers only, so the browser follows
                    // Location with the new cookie.
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    sendResponse(exchange, getLoginHTML("Invalid credentials"), "text/html");
                }
            } else {
                sendResponse(exchange, getLoginHTML(), "text/html");
            }
        }
    }

    /**
     * Takes a snapshot of each online player (name, uuid, health, food level, experience level,
     * game mode) when the request arrives. It accepts any HTTP method and answers 401 with an
     * empty body when not logged in.
     */
    class PlayersHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            List<Map<String, Object>> players = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                Map<String, Object> d = new HashMap<>();
                d.put("name", player.getName());
                d.put("uuid", player.getUniqueId().toString());
                d.put("health", player.getHealth());
                d.put("hunger", player.getFoodLevel());
                d.put("level", player.getLevel());
                d.put("gamemode", player.getGameMode().toString());
                players.add(d);
            }
            sendResponse(exchange, playersToJson(players), "application/json");
        }
    }

    /**
     * A POST with command and target is turned into a server command by buildCommand and queued
     * with runTask, so it is dispatched on the main thread. The success response goes out before
     * the task runs, so it only means the command was queued. Non-POST methods get 405.
     */
    class ExecuteHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = parseFormData(getRequestBody(exchange));
                String command = params.get("command"), target = params.get("target"), reason = params.get("reason");
                if (command != null && target != null) {
                    String full = buildCommand(command, target, reason);
                    Bukkit.getScheduler().runTask(PlayerCONSOLE.this, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), full);
                        // Counted after dispatch on the main thread, whatever the command's own
                        // outcome. Matching ignores case, and unban and unmute leave the counters
                        // unchanged.
                        switch (command.toLowerCase()) {
                            case "ban":  totalBans++;  break;
                            case "kick": totalKicks++; break;
                            case "mute": totalMutes++; break;
                        }
                    });
                    sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Command executed\"}", "application/json");
                } else {
                    sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Missing parameters\"}", "application/json");
                }
            } else exchange.sendResponseHeaders(405, -1);
        }
    }

    /**
     * Looks up a configured custom command by key and fills its placeholders from the form. For
     * example, the template "give {player} {item}" with parameters [player,item], an empty player
     * and target=Steve, item=diamond becomes "give Steve diamond". Placeholders with no submitted
     * value stay in the command text as they are.
     */
    class CustomExecuteHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = parseFormData(getRequestBody(exchange));
                String commandKey = params.get("command");
                if (commandKey != null && customCommands.containsKey(commandKey)) {
                    Map<String, Object> cd = customCommands.get(commandKey);
                    // This unchecked cast holds because loadCustomCommands stores the List<String>
                    // from getStringList under "parameters".
                    List<String> plist = (List<String>) cd.get("parameters");
                    String processed = (String) cd.get("command");
                    if (plist != null) {
                        for (String par : plist) {
                            String val = params.get(par);
                            // Only the parameter named "player" falls back to the generic "target"
                            // field when it is blank.
                            if ("player".equals(par) && (val == null || val.trim().isEmpty()))
                                val = params.get("target");
                            if (val != null)
                                processed = processed.replace("{" + par + "}", val);
                        }
                    }
                    // processed is reassigned in the loop, so it is copied into a final local for
                    // the lambda to capture.
                    String finalCmd = processed;
                    Bukkit.getScheduler().runTask(PlayerCONSOLE.this,
                        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd));
                    sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Custom command executed\"}", "application/json");
                } else {
                    sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Invalid command\"}", "application/json");
                }
            } else exchange.sendResponseHeaders(405, -1);
        }
    }

    /**
     * Runs a raw console command. "restart" and "stop", with or without a leading slash,
     * case-insensitive and trimmed, are intercepted and delayed so the JSON reply can go out
     * first. Everything else is echoed into the console buffer and dispatched on the main thread.
     */
    class ConsoleExecuteHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = parseFormData(getRequestBody(exchange));
                String command = params.get("command");
                if (command != null && !command.trim().isEmpty()) {
                    if (command.trim().equalsIgnoreCase("/restart") || command.trim().equalsIgnoreCase("restart")) {
                        // 20 ticks is about one second. The restart then clears sessions and stops
                        // this HTTP server.
                        Bukkit.getScheduler().runTaskLater(PlayerCONSOLE.this, PlayerCONSOLE.this::performImprovedRestart, 20L);
                        sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Restart initiated\"}", "application/json");
                        return;
                    }
                    if (command.trim().equalsIgnoreCase("/stop") || command.trim().equalsIgnoreCase("stop")) {
                        Bukkit.getScheduler().runTaskLater(PlayerCONSOLE.this, () -> Bukkit.getServer().shutdown(), 20L);
                        sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Stop initiated\"}", "application/json");
                        return;
                    }
                    String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
                    // The "> command" echo goes into the buffer before dispatch, so it comes
                    // before any log lines the command produces.
                    addConsoleMessage(String.format("[%s] > %s", ts, command));
                    Bukkit.getScheduler().runTask(PlayerCONSOLE.this, () -> {
                        // The command is dispatched exactly as received, not trimmed. Exceptions
                        // thrown on the main thread end up in the buffer rather than the server
                        // log.
                        try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command); }
                        catch (Exception e) { addConsoleMessage("[ERROR] " + e.getMessage()); }
                    });
                    sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Command executed\"}", "application/json");
                } else {
                    sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Empty command\"}", "application/json");
                }
            } else exchange.sendResponseHeaders(405, -1);
        }
    }

    /**
     * Broadcasts by prefixing "say " and dispatching on the main thread. Blank or missing messages
     * are rejected before anything is queued.
     */
    class SayHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = parseFormData(getRequestBody(exchange));
                String msg = params.get("message");
                if (msg != null && !msg.trim().isEmpty()) {
                    Bukkit.getScheduler().runTask(PlayerCONSOLE.this,
                        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "say " + msg));
                    sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Message sent\"}", "application/json");
                } else {
                    sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Empty message\"}", "application/json");
                }
            } else exchange.sendResponseHeaders(405, -1);
        }
    }

    /**
     * Returns the buffered chat, join and quit lines as a JSON string array, oldest first.
     */
    class ChatHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            sendResponse(exchange, chatMessagesToJson(chatMessages), "application/json");
        }
    }

    /**
     * Copies the buffer under its lock so the JSON comes from one consistent snapshot. When the
     * buffer is empty, a timestamped placeholder line is returned but not stored.
     */
    class ConsoleHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            List<String> copy;
            synchronized (consoleOutput) { copy = new ArrayList<>(consoleOutput); }
            if (copy.isEmpty()) {
                String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
                copy.add("[" + ts + "] [INFO] Console ready...");
            }
            sendResponse(exchange, chatMessagesToJson(copy), "application/json");
        }
    }

    /**
     * serverTPS is always reported as the constant 20.0. uptimeHours uses integer division, so
     * 5,400,000 ms gives 1. The keys come out in HashMap order, which is not fixed.
     */
    class StatsHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            Map<String, Object> stats = new HashMap<>();
            stats.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
            stats.put("totalBans",    totalBans);
            stats.put("totalKicks",   totalKicks);
            stats.put("totalMutes",   totalMutes);
            stats.put("serverTPS",    20.0);
            stats.put("maxPlayers",   Bukkit.getMaxPlayers());
            stats.put("uptimeHours",  (System.currentTimeMillis() - serverStartTime) / 3_600_000L);
            sendResponse(exchange, statsToJson(stats), "application/json");
        }
    }

    /**
     * Lists each custom command's key, name and parameter names only. The command template itself
     * is not sent.
     */
    class CustomCommandsHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            sendResponse(exchange, getCustomCommandsJson(), "application/json");
        }
    }

    /**
     * Works without being logged in: it removes the session if one is present, clears the cookie
     * with an expiry in the past, and always redirects to "/".
     */
    class LogoutHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            String sessionId = getSessionId(exchange);
            if (sessionId != null) activeSessions.remove(sessionId);
            exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            exchange.getResponseHeaders().add("Location", "/");
            exchange.sendResponseHeaders(302, -1);
        }
    }

    /**
     * A POST throws away the current buffer and reloads it from the last 50 KB of the newest log
     * file (see refreshConsoleLogger).
     */
    class ConsoleRefreshHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                refreshConsoleLogger();
                sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Console refreshed\"}", "application/json");
            } else exchange.sendResponseHeaders(405, -1);
        }
    }

    // ── Emergency Lockdown ────────────────────────────────────────────────────
    private boolean emergencyLockdown = false;

    /**
     * Flips the in-memory flag right away on the calling thread. The whitelist command and the
     * broadcast are queued for the main thread, and the console line is written at once. The flag
     * is not saved and does not read the whitelist's real state, so deactivating always turns the
     * whitelist off, even if it was on before activation.
     */
    public void toggleEmergencyLockdown() {
        emergencyLockdown = !emergencyLockdown;
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        if (emergencyLockdown) {
            Bukkit.getScheduler().runTask(this, () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist on");
                // In Minecraft chat, §c renders the rest of the text red and §a renders it green.
                Bukkit.broadcastMessage("§c[LOCKDOWN] Emergency lockdown activated!");
            });
            addConsoleMessage(String.format("[%s] [LOCKDOWN] ACTIVATED", ts));
        } else {
            Bukkit.getScheduler().runTask(this, () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist off");
                Bukkit.broadcastMessage("§a[LOCKDOWN] Emergency lockdown deactivated.");
            });
            addConsoleMessage(String.format("[%s] [LOCKDOWN] DEACTIVATED", ts));
        }
    }

    /**
     * Reports only the flag kept by toggleEmergencyLockdown.
     */
    public boolean isEmergencyLockdown() { return emergencyLockdown; }

    /**
     * A POST toggles the lockdown and returns the new state. Any other method only reports the
     * current state.
     */
    class EmergencyLockdownHandler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            if ("POST".equals(exchange.getRequestMethod())) {
                toggleEmergencyLockdown();
                sendResponse(exchange, "{\"status\":\"success\",\"lockdown\":" + emergencyLockdown + "}", "application/json");
            } else {
                sendResponse(exchange, "{\"lockdown\":" + emergencyLockdown + "}", "application/json");
            }
        }
    }

    // ── Quick Actions Handler ─────────────────────────────────────────────────

    class QuickActionsHandler implements HttpHandler {
        /**
         * Registered under the "/api/quick-actions/" prefix but dispatches on exact paths: GET
         * list, and POST create, delete and execute. Every other method or path combination gets
         * 404 with no body.
         */
        @Override public void handle(HttpExchange exchange) throws IOException {
            if (!isAuthenticated(getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
            String method = exchange.getRequestMethod();
            String path   = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && path.equals("/api/quick-actions/list")) {
                sendList(exchange);
            } else if ("POST".equals(method)) {
                if      (path.equals("/api/quick-actions/create"))  handleCreate(exchange);
                else if (path.equals("/api/quick-actions/delete"))  handleDelete(exchange);
                else if (path.equals("/api/quick-actions/execute")) handleExecute(exchange);
                else exchange.sendResponseHeaders(404, -1);
            } else exchange.sendResponseHeaders(404, -1);
        }

        /**
         * Reads the quick-actions section from config on every request, so actions created or
         * deleted through this handler show up at once. The order follows the config's key order.
         */
        private void sendList(HttpExchange exchange) throws IOException {
            List<Map<String, Object>> list = new ArrayList<>();
            if (getConfig().getConfigurationSection("quick-actions") != null) {
                for (String key : getConfig().getConfigurationSection("quick-actions").getKeys(false)) {
                    Map<String, Object> d = new HashMap<>();
                    d.put("id",          key);
                    d.put("name",        getConfig().getString("quick-actions." + key + ".name", key));
                    d.put("command",     getConfig().getString("quick-actions." + key + ".command", ""));
                    d.put("description", getConfig().getString("quick-actions." + key + ".description", ""));
                    list.add(d);
                }
            }
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) json.append(",");
                Map<String, Object> a = list.get(i);
                // Every field is escaped, because names, commands and descriptions are free text
                // entered through the dashboard.
                json.append("{\"id\":\"").append(escapeJson(a.get("id").toString())).append("\",");
                json.append("\"name\":\"").append(escapeJson(a.get("name").toString())).append("\",");
                json.append("\"command\":\"").append(escapeJson(a.get("command").toString())).append("\",");
                json.append("\"description\":\"").append(escapeJson(a.get("description").toString())).append("\"}");
            }
            json.append("]");
            sendResponse(exchange, json.toString(), "application/json");
        }

        /**
         * Only null is rejected, so empty strings for name or command are accepted. Each action is
         * stored under a new random UUID key, and the whole config is written to disk after each
         * create.
         */
        private void handleCreate(HttpExchange exchange) throws IOException {
            Map<String, String> params = parseFormData(getRequestBody(exchange));
            String name    = params.get("name"), command = params.get("command"), desc = params.get("description");
            if (name == null || command == null) {
                sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Name and command required\"}", "application/json");
                return;
            }
            String id = UUID.randomUUID().toString();
            getConfig().set("quick-actions." + id + ".name",        name);
            getConfig().set("quick-actions." + id + ".command",     command);
            getConfig().set("quick-actions." + id + ".description", desc != null ? desc : "");
            saveConfig();
            sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Quick action created\"}", "application/json");
        }

        private void handleDelete(HttpExchange exchange) throws IOException {
            Map<String, String> params = parseFormData(getRequestBody(exchange));
            String id = params.get("actionId");
            if (id == null) {
                sendResponse(exchange, "{\"status\":\"error\",\"message\":\"ID required\"}", "application/json"); return;
            }
            // Setting a section path to null removes it from the config. An unknown id still gets
            // a success reply because nothing checks whether it existed.
            getConfig().set("quick-actions." + id, null);
            saveConfig();
            sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Quick action deleted\"}", "application/json");
        }

        /**
         * The command is looked up by id. The display name falls back to the id itself. Dispatch
         * and the console log line both run on the main thread, after this response has been sent.
         */
        private void handleExecute(HttpExchange exchange) throws IOException {
            Map<String, String> params = parseFormData(getRequestBody(exchange));
            String id = params.get("actionId");
            if (id == null) {
                sendResponse(exchange, "{\"status\":\"error\",\"message\":\"ID required\"}", "application/json"); return;
            }
            String command = getConfig().getString("quick-actions." + id + ".command");
            String name    = getConfig().getString("quick-actions." + id + ".name", id);
            if (command == null) {
                sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Action not found\"}", "application/json"); return;
            }
            // Log executed actions to console
            Bukkit.getScheduler().runTask(PlayerCONSOLE.this, () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                addConsoleMessage("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [ACTIONS] Executed: " + name);
            });
            // The name is escaped because it is free text that ends up inside a JSON string.
            sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Executed: " + escapeJson(name) + "\"}", "application/json");
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public String getSessionId(HttpExchange exchange) {
        // Reads only the first Cookie header. Each "name=value" pair is split at its first "=", so
        // values that contain "=" stay whole. The first cookie named exactly "session" wins; for
        // example, "theme=dark; session=abc" gives "abc". Returns null when there is no such
        // cookie.
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && "session".equals(parts[0])) return parts[1];
            }
        }
        return null;
    }

    /**
     * A random UUID string; it is used only as an opaque key in activeSessions.
     */
    private String generateSessionId() { return UUID.randomUUID().toString(); }

    /**
     * Called once at enable; later bans made outside the dashboard are not counted.
     */
    private void countExistingBans() { totalBans = Bukkit.getBannedPlayers().size(); }

    /**
     * Joins the body's lines without separators, so any line breaks in the body are dropped. The
     * reader uses the platform default charset, and closing it also closes the request stream.
     */
    public String getRequestBody(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody()))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        }
        return body.toString();
    }

    // Decodes URL-encoded form data as UTF-8
    public Map<String, String> parseFormData(String data) {
        // Pairs without "=" and pairs that fail to decode are skipped. "a=" gives an empty value
        // because split with limit 2 keeps the trailing empty part. Later duplicates overwrite
        // earlier ones. For example, "name=Kick+all&command=kick%20%40a" gives name "Kick all" and
        // command "kick @a".
        Map<String, String> params = new HashMap<>();
        if (data == null || data.isEmpty()) return params;
        for (String pair : data.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                try {
                    String k = URLDecoder.decode(kv[0], "UTF-8");
                    String v = URLDecoder.decode(kv[1], "UTF-8");
                    params.put(k, v);
                } catch (Exception ignored) {}
            }
        }
        return params;
    }

    // Always ensure charset=UTF-8 in Content-Type
    public void sendResponse(HttpExchange exchange, String response, String contentType) throws IOException {
        // Leaves a caller-supplied charset alone; every caller here passes a bare type.
        if (!contentType.contains("charset")) contentType = contentType + "; charset=UTF-8";
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("Cache-Control", "no-cache");
        // The length comes from the UTF-8 bytes, not the character count, so multi-byte emoji in
        // console lines give a correct Content-Length. The status is always 200.
        byte[] bytes = response.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the response body ends the exchange.
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); os.flush(); }
    }

    /**
     * Maps dashboard actions to server commands: unban becomes pardon, and a blank reason is
     * dropped. For example, kick, Steve, "spam" gives "kick Steve spam". Unknown actions pass
     * through as "action target". action must be non-null, which ExecuteHandler checks.
     */
    private String buildCommand(String action, String target, String reason) {
        switch (action.toLowerCase()) {
            case "kick":   return reason != null && !reason.trim().isEmpty() ? "kick " + target + " " + reason : "kick " + target;
            case "ban":    return reason != null && !reason.trim().isEmpty() ? "ban "  + target + " " + reason : "ban " + target;
            case "mute":   return reason != null && !reason.trim().isEmpty() ? "mute " + target + " " + reason : "mute " + target;
            case "unban":  return "pardon " + target;
            case "unmute": return "unmute " + target;
            default:       return action + " " + target;
        }
    }

    /**
     * Resets the log tailer, drops every session and stops the HTTP listener, allowing up to one
     * second for open exchanges. An async task then starts the configured script and, three
     * seconds later, shuts the server down from the main thread. If the script file does not
     * exist, no shutdown is scheduled and the server keeps running without its web listener.
     */
    public void performImprovedRestart() {
        resetConsoleLogger();
        try {
            String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
            addConsoleMessage(String.format("[%s] [RESTART] Initiating server restart...", timestamp));
            activeSessions.clear();
            if (server != null) server.stop(1);
            // A relative default such as "run.bat" resolves against the process working directory,
            // not the data folder.
            String scriptPath = getConfig().getString("server.restart-script", "run.bat");
            File scriptFile   = new File(scriptPath);
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    Thread.sleep(1000L);
                    if (scriptFile.exists()) {
                        ProcessBuilder pb = new ProcessBuilder();
                        // Windows gets a minimized "start" window, so the script outlives this
                        // JVM. Every other system runs the script with bash.
                        if (System.getProperty("os.name").toLowerCase().contains("windows"))
                            pb.command("cmd", "/c", "start", "\"ServerRestart\"", "/min", scriptFile.getAbsolutePath());
                        else pb.command("bash", scriptFile.getAbsolutePath());
                        // A bare relative name has no parent, and a null directory makes the
                        // process inherit this JVM's working directory.
                        pb.directory(scriptFile.getParentFile());
                        pb.start();
                        // The pause gives the launched process time to start before the server
                        // shuts down.
                        Thread.sleep(3000L);
                        Bukkit.getScheduler().runTask(this, () -> Bukkit.getServer().shutdown());
                    }
                } catch (Exception e) { getLogger().severe("Restart failed: " + e.getMessage()); }
            });
        } catch (Exception e) { getLogger().severe("Restart error: " + e.getMessage()); }
    }

    /**
     * Adds a timestamped join line under the list lock and trims the list back to 50 entries.
     */
    @EventHandler public void onPlayerJoin(PlayerJoinEvent event) {
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        synchronized (chatMessages) {
            chatMessages.add(String.format("[%s] %s joined the server", ts, event.getPlayer().getName()));
            if (chatMessages.size() > 50) chatMessages.remove(0);
        }
    }

    @EventHandler public void onPlayerQuit(PlayerQuitEvent event) {
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        synchronized (chatMessages) {
            chatMessages.add(String.format("[%s] %s left the server", ts, event.getPlayer().getName()));
            if (chatMessages.size() > 50) chatMessages.remove(0);
        }
    }

    /**
     * Runs on an async chat thread, which is why both buffers are updated under their own locks.
     * The same formatted line goes into the chat list (cap 50) and, with a speech-bubble prefix,
     * into the console buffer (cap 500).
     */
    @EventHandler public void onPlayerChat(AsyncPlayerChatEvent event) {
        String ts  = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String message = String.format("[%s] <%s> %s", ts, event.getPlayer().getName(), event.getMessage());
        synchronized (chatMessages) {
            chatMessages.add(message);
            if (chatMessages.size() > 50) chatMessages.remove(0);
        }
        synchronized (consoleOutput) {
            consoleOutput.add("💬 " + message);
            if (consoleOutput.size() > 500) consoleOutput.remove(0);
        }
    }

    // ── Console log reader ────────────────────────────────────────────────────

    private void startConsoleLogger() {
        // Clears the buffer and seeds it with a startup line. If a log file is found, that line is
        // replaced by up to the first 1000 kept lines of the file. Then the tail timer runs every
        // 20 ticks and the new-file check every 600 ticks (about 30 seconds), both asynchronously.
        synchronized (consoleOutput) {
            consoleOutput.clear();
            consoleOutput.add("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [INFO] Console logger starting...");
        }
        findLatestLogFile();
        if (currentLogFile != null) readFullLogContent();
        logReaderTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::readNewLogContentSafely, 20L, 20L).getTaskId();
        fileCheckTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkForNewLogFile, 600L, 600L).getTaskId();
    }

    /**
     * Cancels only the timers it knows about and resets the tail state, so a later start begins
     * reading from scratch.
     */
    private void stopConsoleLogger() {
        if (logReaderTaskId != -1) { Bukkit.getScheduler().cancelTask(logReaderTaskId); logReaderTaskId = -1; }
        if (fileCheckTaskId != -1)  { Bukkit.getScheduler().cancelTask(fileCheckTaskId);  fileCheckTaskId = -1; }
        currentLogFile = null; lastReadPosition = 0;
    }

    /**
     * Clears everything now and starts the logger again 40 ticks (about two seconds) later on the
     * main thread.
     */
    public void resetConsoleLogger() {
        stopConsoleLogger();
        synchronized (consoleOutput) { consoleOutput.clear(); }
        lastReadPosition = 0; currentLogFile = null;
        Bukkit.getScheduler().runTaskLater(this, this::startConsoleLogger, 40L);
    }

    /**
     * Synchronized on this, the same monitor as readNewLogContentSafely and checkForNewLogFile, so
     * a manual refresh never runs at the same time as a periodic tail read.
     */
    public synchronized void refreshConsoleLogger() {
        currentLogFile = null; lastReadPosition = 0;
        findLatestLogFile();
        if (currentLogFile != null) readRecentLogContent();
    }

    /**
     * Looks in "logs" under the working directory, then under the world container. A non-empty
     * latest.log wins. Otherwise the most recently modified dated log (names of the form
     * date-index.log) is chosen. If nothing qualifies, currentLogFile is left as it was rather
     * than set to null.
     */
    private void findLatestLogFile() {
        try {
            File logsFolder = new File("logs");
            if (!logsFolder.exists()) logsFolder = new File(Bukkit.getServer().getWorldContainer(), "logs");
            if (!logsFolder.exists() || !logsFolder.isDirectory()) return;
            File[] logFiles = logsFolder.listFiles((dir, name) -> name.equals("latest.log") || name.matches("\\d{4}-\\d{2}-\\d{2}-\\d+\\.log"));
            if (logFiles == null || logFiles.length == 0) return;
            for (File f : logFiles) {
                if (f.getName().equals("latest.log") && f.length() > 0) { currentLogFile = f; return; }
            }
            // latest.log is included in this sort too. If it is the newest file but empty, the
            // length check below fails and no file is chosen.
            Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified).reversed());
            if (logFiles[0].length() > 0) currentLogFile = logFiles[0];
        } catch (Exception e) { getLogger().warning("Error finding log file: " + e.getMessage()); }
    }

    private void readFullLogContent() {
        if (currentLogFile == null || !currentLogFile.exists()) return;
        try (RandomAccessFile raf = new RandomAccessFile(currentLogFile, "r")) {
            List<String> lines = new ArrayList<>();
            String line; int count = 0;
            // RandomAccessFile.readLine turns each byte into one char; processLogLine decodes
            // those back to UTF-8. Reading stops after 1000 kept lines, and the file pointer stays
            // there, so the tail continues from that point.
            while ((line = raf.readLine()) != null && count < 1000) {
                String p = processLogLine(line);
                if (p != null) { lines.add(p); count++; }
            }
            synchronized (consoleOutput) { consoleOutput.clear(); consoleOutput.addAll(lines); }
            lastReadPosition = raf.getFilePointer();
        } catch (IOException e) { getLogger().warning("Error reading log: " + e.getMessage()); }
    }

    /**
     * Reads only the last 51,200 bytes. For example, a 200,000-byte file is read from offset
     * 148,800. The partial first line is skipped when the start is past 0. The buffer is then
     * replaced and trimmed to the newest 500 lines.
     */
    private void readRecentLogContent() {
        if (currentLogFile == null || !currentLogFile.exists()) return;
        try (RandomAccessFile raf = new RandomAccessFile(currentLogFile, "r")) {
            long start = Math.max(0, raf.length() - (50L * 1024L));
            raf.seek(start);
            if (start > 0) raf.readLine();
            String line; List<String> lines = new ArrayList<>();
            while ((line = raf.readLine()) != null) {
                String p = processLogLine(line);
                if (p != null) lines.add(p);
            }
            synchronized (consoleOutput) {
                consoleOutput.clear(); consoleOutput.addAll(lines);
                while (consoleOutput.size() > 500) consoleOutput.remove(0);
            }
            lastReadPosition = raf.getFilePointer();
        } catch (IOException e) { getLogger().warning("Error reading log: " + e.getMessage()); }
    }

    /**
     * Called by the tail timer. With no file, it only tries to find one, and reading starts on the
     * next tick. A file shorter than the saved offset has been truncated or replaced, so its tail
     * is reloaded. An equal length means nothing new. Otherwise it reads from the offset to the
     * end of the file. Any error clears the state so the next tick looks for a file again.
     */
    private synchronized void readNewLogContentSafely() {
        if (currentLogFile == null) { findLatestLogFile(); return; }
        if (!currentLogFile.exists()) { currentLogFile = null; return; }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(currentLogFile, "r");
            long len = raf.length();
            if (len < lastReadPosition) { lastReadPosition = 0; readRecentLogContent(); return; }
            if (len <= lastReadPosition) return;
            raf.seek(lastReadPosition);
            String line; List<String> newLines = new ArrayList<>();
            while ((line = raf.readLine()) != null) {
                String p = processLogLine(line);
                if (p != null) newLines.add(p);
            }
            if (!newLines.isEmpty()) {
                synchronized (consoleOutput) {
                    consoleOutput.addAll(newLines);
                    while (consoleOutput.size() > 500) consoleOutput.remove(0);
                }
            }
            lastReadPosition = raf.getFilePointer();
        } catch (Exception e) { currentLogFile = null; lastReadPosition = 0; }
        finally { if (raf != null) try { raf.close(); } catch (IOException ignored) {} }
    }

    /**
     * Because findLatestLogFile keeps the old file when nothing qualifies, a change only registers
     * when a different file (by path equality) is found. The new file's tail then replaces the
     * buffer.
     */
    private synchronized void checkForNewLogFile() {
        File old = currentLogFile;
        findLatestLogFile();
        if (currentLogFile != null && !currentLogFile.equals(old)) { lastReadPosition = 0; readRecentLogContent(); }
    }

    /**
     * Undoes readLine's byte-per-char decoding by turning the chars back into their bytes and
     * decoding those as UTF-8, so a two-byte character read as two chars becomes one again. Blank
     * lines and FINE, FINER, FINEST and TRACE lines are dropped (null). The checks run in order
     * error, warning, info, and "ERROR]" matches any tag ending that way, such as "[main/ERROR]".
     */
    private String processLogLine(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        String line = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        if (line.contains("[FINE]") || line.contains("[FINER]") || line.contains("[FINEST]") || line.contains("[TRACE]")) return null;
        if (line.contains("ERROR]") || line.contains("[SEVERE]")) return "❌ " + line;
        if (line.contains("WARN]")  || line.contains("[WARNING]")) return "⚠️ "  + line;
        if (line.contains("INFO]"))  return "ℹ️ "  + line;
        return line;
    }

    // ── JSON helpers ──────────────────────────────────────────────────────────

    public String escapeJson(String str) {
        // null becomes an empty string. Backslashes are doubled first so the escapes added
        // afterwards are not doubled again. Only these five characters are escaped.
        if (str == null) return "";
        return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Only the name is escaped. The UUID string and the game mode enum name are inserted as they
     * are. Health is a double, so it appears as text like 20.0.
     */
    private String playersToJson(List<Map<String, Object>> players) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < players.size(); i++) {
            if (i > 0) json.append(",");
            Map<String, Object> p = players.get(i);
            json.append("{\"name\":\"").append(escapeJson(String.valueOf(p.get("name")))).append("\",");
            json.append("\"uuid\":\"").append(p.get("uuid")).append("\",");
            json.append("\"health\":").append(p.get("health")).append(",");
            json.append("\"hunger\":").append(p.get("hunger")).append(",");
            json.append("\"level\":").append(p.get("level")).append(",");
            json.append("\"gamemode\":\"").append(p.get("gamemode")).append("\"}");
        }
        return json.toString() + "]";
    }

    /**
     * Shared by the chat and console endpoints; each entry becomes one escaped JSON string.
     */
    private String chatMessagesToJson(List<String> messages) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) json.append(",");
            json.append("\"").append(escapeJson(messages.get(i))).append("\"");
        }
        return json.toString() + "]";
    }

    /**
     * String values are quoted but not escaped, and other values are appended through their
     * toString. Every value StatsHandler puts in is numeric.
     */
    private String statsToJson(Map<String, Object> stats) {
        StringBuilder json = new StringBuilder("{");
        int i = 0;
        for (Map.Entry<String, Object> e : stats.entrySet()) {
            if (i++ > 0) json.append(",");
            json.append("\"").append(e.getKey()).append("\":");
            if (e.getValue() instanceof String) json.append("\"").append(e.getValue()).append("\"");
            else json.append(e.getValue());
        }
        return json.toString() + "}";
    }

    private String getCustomCommandsJson() {
        StringBuilder json = new StringBuilder("[");
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> e : customCommands.entrySet()) {
            if (i++ > 0) json.append(",");
            Map<String, Object> cd = e.getValue();
            json.append("{\"key\":\"").append(escapeJson(e.getKey())).append("\",");
            // The cast holds because loadCustomCommands always stores the name from getString with
            // a non-null default.
            json.append("\"name\":\"").append(escapeJson((String) cd.get("name"))).append("\",");
            json.append("\"parameters\":[");
            List<String> params = (List<String>) cd.get("parameters");
            if (params != null) {
                for (int j = 0; j < params.size(); j++) {
                    if (j > 0) json.append(",");
                    json.append("\"").append(escapeJson(params.get(j))).append("\"");
                }
            }
            json.append("]}");
        }
        return json.toString() + "]";
    }

    // ── Page HTML ─────────────────────────────────────────────────────────────

    private String getLoginHTML()                 { return getLoginHTML(null); }
    /**
     * The theme CSS goes at the end of the inline style block, so it overrides the base login
     * styles. error is inserted as raw HTML; the only caller passes a fixed literal.
     */
    private String getLoginHTML(String error) {
        String themeCSS = getThemeCSS(theme);
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">"
          + "<title>PlayerCONSOLE FREE</title>"
          + "<link href=\"https://fonts.googleapis.com/css2?family=Bricolage+Grotesque:wght@400;500;600;700;800&display=swap\" rel=\"stylesheet\">"
          + "<style>*{margin:0;padding:0;box-sizing:border-box}body{font-family:'Bricolage Grotesque',sans-serif;background:linear-gradient(135deg,#667eea 0%,#764ba2 100%);min-height:100vh;display:flex;align-items:center;justify-content:center}"
          + ".box{background:rgba(255,255,255,.95);padding:3rem;border-radius:20px;box-shadow:0 20px 60px rgba(0,0,0,.3);width:100%;max-width:400px}"
          + ".brand{text-align:center;margin-bottom:2rem}"
          + ".brand h1{font-size:1.8rem;font-weight:800;color:#2d3748;margin-bottom:.25rem}"
          + ".brand-free{font-size:10px;font-weight:700;letter-spacing:.06em;text-transform:uppercase;background:#f0fdf4;color:#16a34a;border:1px solid #bbf7d0;padding:2px 8px;border-radius:20px;vertical-align:middle;margin-left:4px}"
          + ".brand p{font-size:13px;color:#718096}"
          + ".field{display:flex;flex-direction:column;gap:6px;margin-bottom:1.25rem}"
          + ".field label{font-size:12.5px;font-weight:600;color:#2d3748}"
          + ".field input{padding:1rem;border:2px solid #e2e8f0;border-radius:12px;font-size:1rem;font-family:inherit;transition:border-color .3s;outline:none}"
          + ".field input:focus{border-color:#667eea}"
          + ".submit{width:100%;padding:1rem;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:12px;font-size:1rem;font-weight:700;font-family:inherit;cursor:pointer;transition:opacity .15s}"
          + ".submit:hover{opacity:.88}"
          + ".error-box{background:#fef2f2;border:1px solid #fecaca;color:#dc2626;padding:10px 14px;border-radius:10px;font-size:13px;margin-bottom:1.25rem;text-align:center}"
          + themeCSS + "</style></head>"
          + "<body><div class=\"box\">"
          + "<div class=\"brand\"><h1>PlayerCONSOLE <span class=\"brand-free\">FREE</span></h1><p>Web management console</p></div>"
          + (error != null ? "<div class=\"error-box\">&#10060; " + error + "</div>" : "")
          + "<form method=\"post\" action=\"/login\">"
          + "<div class=\"field\"><label>Username</label><input type=\"text\" name=\"username\" placeholder=\"admin\" required autofocus></div>"
          + "<div class=\"field\"><label>Password</label><input type=\"password\" name=\"password\" placeholder=\"Password\" required></div>"
          + "<button type=\"submit\" class=\"submit\">Sign in</button>"
          + "</form></div></body></html>";
    }

    /**
     * Passes the dashboard markup, its own styles and its script to PageShared.wrap under the page
     * key "dashboard". The element ids in the markup, such as players-list, console-output and
     * add-modal, are the ones the script looks up, so a rename must change both places.
     */
    private String getMainHTML() {
        // The script escapes player names and action ids with esc() and passes them through data-
        // attributes instead of inline JavaScript strings. Chat and console lines have only < and
        // > replaced. Players, chat and console reload every 8000 ms, and quick actions reload
        // only on refresh or after a change. Console commands trigger a reload 400 ms later.
        return PageShared.wrap(this, "dashboard",
            "<div class=\"page-title\">Dashboard</div>"

          + "<div class=\"dash-grid3\">"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\" style=\"justify-content:space-between\"><span>Online Players</span>"
          + "<button onclick=\"loadPlayers()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div style=\"padding:12px;min-height:180px;max-height:320px;overflow-y:auto\" id=\"players-list\"><div class=\"empty-msg\">Loading...</div></div>"
          + "</div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head prem\" style=\"justify-content:space-between\"><span>Quick Actions</span>"
          + "<button onclick=\"loadQuickActions()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div style=\"padding:12px;min-height:140px;max-height:260px;overflow-y:auto\" id=\"quick-actions-list\"><div class=\"empty-msg\">Loading...</div></div>"
          + "<div style=\"padding:0 12px 12px\"><button onclick=\"showAddModal()\" style=\"width:100%;padding:9px;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:9px;cursor:pointer;font-weight:700;font-size:13px;font-family:inherit\">+ Add Quick Action</button></div>"
          + "</div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\">Server Commands</div>"
          + "<div style=\"padding:16px\">"
          + "<div class=\"dfield\"><label>Action</label><select id=\"cmd-select\" class=\"dinput\">"
          + "<option value=\"kick\">Kick</option><option value=\"ban\">Ban</option>"
          + "<option value=\"mute\">Mute</option><option value=\"unban\">Unban</option>"
          + "<option value=\"unmute\">Unmute</option></select></div>"
          + "<div class=\"dfield\"><label>Target Player</label><input type=\"text\" id=\"target-input\" class=\"dinput\" placeholder=\"Player name\"></div>"
          + "<div class=\"dfield\"><label>Reason (optional)</label><input type=\"text\" id=\"reason-input\" class=\"dinput\" placeholder=\"Reason\"></div>"
          + "<button onclick=\"executeCommand()\" style=\"width:100%;padding:11px;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:10px;cursor:pointer;font-weight:700;font-size:13px;font-family:inherit\">Execute</button>"
          + "</div></div>"

          + "</div>"

          + "<div class=\"dash-grid2\">"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\" style=\"justify-content:space-between\"><span>Live Chat</span>"
          + "<button onclick=\"loadChat()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div id=\"chat-messages\" style=\"height:280px;overflow-y:auto;padding:12px;font-family:monospace;font-size:12.5px;line-height:1.6;background:#fafafa\"><div class=\"empty-msg\">No messages yet</div></div>"
          + "<div style=\"padding:10px;border-top:1px solid #e2e8f0;display:flex;gap:8px\">"
          + "<input type=\"text\" id=\"say-input\" placeholder=\"Broadcast message...\" onkeypress=\"if(event.key==='Enter')sendMessage()\" style=\"flex:1;padding:9px 12px;border:2px solid #e2e8f0;border-radius:9px;font-size:13px;font-family:inherit;outline:none\">"
          + "<button onclick=\"sendMessage()\" style=\"padding:9px 18px;background:#16a34a;color:white;border:none;border-radius:9px;cursor:pointer;font-weight:700;font-size:13px;font-family:inherit\">Send</button>"
          + "</div></div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head prem\" style=\"justify-content:space-between\"><span>Console</span>"
          + "<button onclick=\"refreshConsole()\" style=\"background:none;border:none;color:white;cursor:pointer;font-size:14px;font-family:inherit;padding:2px 8px;border-radius:6px\">Refresh</button></div>"
          + "<div id=\"console-output\" style=\"height:280px;overflow-y:auto;padding:12px;background:#111827;color:#4ade80;font-family:monospace;font-size:12px;line-height:1.6\"><div style=\"color:#6b7280\">[INFO] Console ready...</div></div>"
          + "<div style=\"padding:8px;background:#1f2937;display:flex;gap:8px\">"
          + "<input type=\"text\" id=\"console-input\" placeholder=\"Enter command...\" onkeypress=\"if(event.key==='Enter')executeConsoleCommand()\" style=\"flex:1;padding:8px 10px;background:#374151;border:1px solid #4b5563;border-radius:8px;color:#4ade80;font-family:monospace;font-size:12px;outline:none\">"
          + "<button onclick=\"executeConsoleCommand()\" style=\"padding:8px 14px;background:#dc2626;color:white;border:none;border-radius:8px;cursor:pointer;font-weight:700;font-size:12px;font-family:inherit\">Run</button>"
          + "</div></div>"

          + "</div>"

          + "<div id=\"add-modal\" style=\"display:none;position:fixed;inset:0;background:rgba(0,0,0,.5);z-index:9999;justify-content:center;align-items:center\">"
          + "<div style=\"background:white;border-radius:16px;padding:28px;width:90%;max-width:420px;box-shadow:0 20px 60px rgba(0,0,0,.3)\">"
          + "<h3 style=\"font-size:17px;font-weight:800;margin-bottom:18px;color:#2d3748\">Add Quick Action</h3>"
          + "<div class=\"dfield\"><label>Name</label><input type=\"text\" id=\"qa-name\" class=\"dinput\" placeholder=\"e.g. Kick everyone\"></div>"
          + "<div class=\"dfield\"><label>Command</label><input type=\"text\" id=\"qa-command\" class=\"dinput\" placeholder=\"e.g. kickall\"></div>"
          + "<div class=\"dfield\"><label>Description (optional)</label><input type=\"text\" id=\"qa-desc\" class=\"dinput\" placeholder=\"\"></div>"
          + "<div style=\"display:flex;gap:10px;margin-top:4px\">"
          + "<button onclick=\"addQuickAction()\" style=\"flex:1;padding:11px;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:10px;cursor:pointer;font-weight:700;font-family:inherit\">Add</button>"
          + "<button onclick=\"document.getElementById('add-modal').style.display='none'\" style=\"flex:1;padding:11px;background:#f3f4f6;border:1px solid #e2e8f0;border-radius:10px;cursor:pointer;font-weight:600;font-family:inherit\">Cancel</button>"
          + "</div></div></div>"

          + "<style>"
          + ".empty-msg{color:#718096;text-align:center;padding:20px;font-size:13px}"
          + ".p-item{display:flex;justify-content:space-between;align-items:center;padding:8px;border-bottom:1px solid #f0f0f0;border-radius:8px;margin-bottom:2px}"
          + ".p-item:hover{background:rgba(102,126,234,.06)}"
          + ".p-name{font-weight:600;font-size:13.5px;margin-bottom:2px;color:#2d3748}"
          + ".p-info{font-size:11.5px;color:#718096}"
          + ".qa-row{display:flex;justify-content:space-between;align-items:center;padding:8px;border-bottom:1px solid #f0f0f0;margin-bottom:2px;border-radius:8px}"
          + ".qa-row:hover{background:rgba(102,126,234,.06)}"
          + ".act-btns{display:flex;gap:5px}"
          + ".btn-sm{padding:5px 10px;border:none;border-radius:7px;cursor:pointer;font-size:12px;font-weight:600;font-family:inherit}"
          + ".btn-kick{background:#fef3c7;color:#92400e;border:1px solid #fde68a}"
          + ".btn-ban{background:#fee2e2;color:#991b1b;border:1px solid #fca5a5}"
          + ".btn-run{background:#d1fae5;color:#065f46;border:1px solid #6ee7b7}"
          + ".btn-del{background:#fee2e2;color:#991b1b;border:1px solid #fca5a5}"
          + "</style>"

          + "<script>"
          + "function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
          + "function loadPlayers(){"
          + "  fetch('/api/players').then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('players-list');"
          + "    if(!data||!data.length){l.innerHTML='<div class=\"empty-msg\">No players online</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      var p=data[i];"
          + "      h+='<div class=\"p-item\">';"
          + "      h+='<div><div class=\"p-name\">'+esc(p.name)+'</div>';"
          + "      h+='<div class=\"p-info\">HP: '+Math.round(p.health)+' | Hunger: '+p.hunger+' | Lv '+p.level+'</div></div>';"
          + "      h+='<div class=\"act-btns\">';"
          + "      h+='<button class=\"btn-sm btn-kick\" data-n=\"'+esc(p.name)+'\" onclick=\"doAction(\\'kick\\',this.dataset.n)\" >Kick</button>';"
          + "      h+='<button class=\"btn-sm btn-ban\" data-n=\"'+esc(p.name)+'\" onclick=\"doAction(\\'ban\\',this.dataset.n)\" >Ban</button>';"
          + "      h+='</div></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "function doAction(a,t){"
          + "  if(!confirm('Execute '+a+' on '+t+'?'))return;"
          + "  fetch('/api/execute',{method:'POST',body:new URLSearchParams({command:a,target:t,reason:''})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(d){alert(d.message);loadPlayers();});"
          + "}"
          + "function loadQuickActions(){"
          + "  fetch('/api/quick-actions/list').then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('quick-actions-list');"
          + "    if(!data||!data.length){l.innerHTML='<div class=\"empty-msg\">No quick actions yet</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      var a=data[i];"
          + "      h+='<div class=\"qa-row\">';"
          + "      h+='<span style=\"font-size:13.5px;font-weight:600;color:#2d3748\">'+esc(a.name)+'</span>';"
          + "      h+='<div class=\"act-btns\">';"
          + "      h+='<button class=\"btn-sm btn-run\" data-id=\"'+esc(a.id)+'\" onclick=\"runAction(this.dataset.id)\">Run</button>';"
          + "      h+='<button class=\"btn-sm btn-del\" data-id=\"'+esc(a.id)+'\" onclick=\"delAction(this.dataset.id)\" >Del</button>';"
          + "      h+='</div></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "function runAction(id){"
          + "  fetch('/api/quick-actions/execute',{method:'POST',body:new URLSearchParams({actionId:id})})"
          + "  .then(function(r){return r.json();}).then(function(d){alert(d.message);});"
          + "}"
          + "function delAction(id){"
          + "  if(!confirm('Delete?'))return;"
          + "  fetch('/api/quick-actions/delete',{method:'POST',body:new URLSearchParams({actionId:id})})"
          + "  .then(function(r){return r.json();}).then(function(d){alert(d.message);loadQuickActions();});"
          + "}"
          + "function showAddModal(){document.getElementById('add-modal').style.display='flex';}"
          + "function addQuickAction(){"
          + "  var n=document.getElementById('qa-name').value;"
          + "  var c=document.getElementById('qa-command').value;"
          + "  var d=document.getElementById('qa-desc').value;"
          + "  if(!n||!c){alert('Name and command required');return;}"
          + "  fetch('/api/quick-actions/create',{method:'POST',body:new URLSearchParams({name:n,command:c,description:d})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(d){alert(d.message);if(d.status==='success'){document.getElementById('add-modal').style.display='none';loadQuickActions();}});"
          + "}"
          + "function executeCommand(){"
          + "  var a=document.getElementById('cmd-select').value;"
          + "  var t=document.getElementById('target-input').value;"
          + "  var r=document.getElementById('reason-input').value;"
          + "  if(!t){alert('Target required');return;}"
          + "  if(!confirm('Execute '+a+' on '+t+'?'))return;"
          + "  fetch('/api/execute',{method:'POST',body:new URLSearchParams({command:a,target:t,reason:r})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(d){alert(d.message);loadPlayers();document.getElementById('target-input').value='';});"
          + "}"
          + "function loadChat(){"
          + "  fetch('/api/chat').then(function(r){return r.json();}).then(function(data){"
          + "    var el=document.getElementById('chat-messages');"
          + "    if(!data||!data.length){el.innerHTML='<div class=\"empty-msg\">No messages yet</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){h+='<div style=\"margin-bottom:3px\">'+data[i].replace(/</g,'&lt;').replace(/>/g,'&gt;')+'</div>';}"
          + "    el.innerHTML=h;el.scrollTop=el.scrollHeight;"
          + "  }).catch(function(){});"
          + "}"
          + "function loadConsole(){"
          + "  fetch('/api/console').then(function(r){return r.json();}).then(function(data){"
          + "    var el=document.getElementById('console-output');"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){h+='<div>'+data[i].replace(/</g,'&lt;').replace(/>/g,'&gt;')+'</div>';}"
          + "    el.innerHTML=h;el.scrollTop=el.scrollHeight;"
          + "  }).catch(function(){});"
          + "}"
          + "function refreshConsole(){fetch('/api/console/refresh',{method:'POST'}).then(function(){setTimeout(loadConsole,800);});}"
          + "function sendMessage(){"
          + "  var i=document.getElementById('say-input');"
          + "  if(!i.value.trim())return;"
          + "  fetch('/api/say',{method:'POST',body:new URLSearchParams({message:i.value})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(d){if(d.status==='success'){i.value='';setTimeout(loadChat,400);}});"
          + "}"
          + "function executeConsoleCommand(){"
          + "  var i=document.getElementById('console-input');"
          + "  if(!i.value.trim())return;"
          + "  fetch('/api/console-execute',{method:'POST',body:new URLSearchParams({command:i.value})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(){i.value='';setTimeout(function(){loadConsole();loadPlayers();},400);});"
          + "}"
          + "loadPlayers();loadQuickActions();loadChat();loadConsole();"
          + "setInterval(function(){loadPlayers();loadChat();loadConsole();},8000);"
          + "</script>");
    }
}
