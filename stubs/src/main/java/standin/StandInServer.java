// Stand-in for a Minecraft server, for running and testing the plug-in without one: it loads the
// plug-ins in plugins/, keeps the players of players.yml, ticks a main "Server thread" 20 times a
// second, takes console commands from standard input and writes its log to standard output and
// logs/latest.log as a real server does. It is no part of the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final Map<String, StandInPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ConsoleCommandSender console = message -> log(Level.INFO, message);
    private final Thread mainThread = new Thread(this::run, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private final PrintWriter logFile;
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord record) {
            String name = record.getLoggerName();
            log(record.getLevel(), (name == null || name.isEmpty() ? "" : "[" + name + "] ") + record.getMessage()
                + (record.getThrown() != null ? ": " + record.getThrown() : ""));
        }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private volatile boolean running = true, whitelist;

    /** A server in the folder, with the players of its players.yml; plug-ins are loaded next, then start() runs it. */
    public StandInServer(File folder) throws IOException {
        this.folder = folder.getAbsoluteFile();
        new File(this.folder, "logs").mkdirs();
        logFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(this.folder, "logs/latest.log")), StandardCharsets.UTF_8), true);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(logHandler);
        Bukkit.setServer(this);
        ConfigurationSection list = YamlConfiguration.loadConfiguration(new File(this.folder, "players.yml")).getConfigurationSection("players");
        if (list != null) {
            for (String name : list.getKeys(false))
                players.put(name, new StandInPlayer(name, list.getConfigurationSection(name)));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(""));
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.loadPlugin(jar);
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line;
                    if (!command.isBlank()) server.scheduler.runTask(null, () -> server.dispatchCommand(server.console, command));
                }
            } catch (IOException ignored) {}
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStop();
        System.exit(0);
    }

    /** Loads a plug-in jar: its plugin.yml, and its main class in a class loader of its own. */
    public void loadPlugin(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
            loadPlugin(loader, loader.findResource("plugin.yml"));
        } catch (Exception e) {
            log(Level.SEVERE, "Could not load '" + jar + "' in folder 'plugins': " + e);
        }
    }

    /** Loads the plug-in that the plugin.yml at the URL describes, its main class from the class loader. */
    public void loadPlugin(ClassLoader loader, URL pluginYml) throws Exception {
        if (pluginYml == null) throw new IOException("Jar does not contain plugin.yml");
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) { description = new Yaml().load(in); }
        String name = String.valueOf(description.get("name"));
        log(Level.INFO, "[" + name + "] Loading " + name + " v" + description.get("version"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.add(plugin);
    }

    /** Starts the main thread, which enables the plug-ins and lets the online players join; returns once that is done. */
    public void start() throws InterruptedException {
        mainThread.start();
        started.await();
    }

    public void awaitStop() throws InterruptedException { mainThread.join(); }

    private void run() {
        try {
            // Plug-ins are enabled in no set order, with no regard to depend or softdepend in
            // plugin.yml, which a real server follows.
            for (JavaPlugin plugin : pluginManager.getPlugins()) {
                log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin.getName());
                try { plugin.setEnabled(true); }
                catch (Throwable e) { log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + ": " + e); }
            }
            // Players marked online in players.yml join as the server starts; a real server starts
            // with nobody online.
            for (StandInPlayer player : onlineSnapshot(true)) join(player.getName());
            log(Level.INFO, "Done! Type a command, or stop");
        } finally {
            started.countDown();
        }
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            long wait = (next - System.nanoTime()) / 1_000_000L;
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { break; }
        }
        log(Level.INFO, "Stopping server");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin.getName());
            try { plugin.setEnabled(false); }
            catch (Throwable e) { log(Level.SEVERE, "Error occurred while disabling " + plugin.getName() + ": " + e); }
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
        }
        scheduler.shutdown();
        Logger.getLogger("").removeHandler(logHandler);
        logFile.close();
    }

    /** Writes a line to standard output and logs/latest.log, with the time, the thread and the level, and without colour codes. */
    private synchronized void log(Level level, String message) {
        String mark = level.intValue() >= Level.SEVERE.intValue() ? "ERROR" : level.intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO";
        String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [" + Thread.currentThread().getName() + "/" + mark + "]: " + message.replaceAll("§[0-9a-fk-or]", "");
        System.out.println(line);
        logFile.println(line);
    }

    private List<StandInPlayer> onlineSnapshot(boolean atStart) {
        List<StandInPlayer> list = new ArrayList<>();
        synchronized (players) {
            for (StandInPlayer player : players.values()) if (atStart ? player.joinsAtStart() : player.online) list.add(player);
        }
        return list;
    }

    private StandInPlayer player(String name) {
        synchronized (players) { return players.get(name); }
    }

    // ── Console commands ─────────────────────────────────────────────────────

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.split("\\s+", 2);
        String target = args[0], reason = args.length > 1 ? args[1] : null;
        StandInPlayer player = target.isEmpty() ? null : player(target);
        switch (words[0].toLowerCase()) {
            case "say":
                if (rest.isEmpty()) sender.sendMessage("Usage: /say <message>");
                else broadcastMessage("[Server] " + rest);
                return true;
            case "kick":
                if (player == null || !player.online) { sender.sendMessage("No player was found"); return true; }
                quit(player);
                sender.sendMessage("Kicked " + player.getName() + ": " + (reason != null ? reason : "Kicked by an operator"));
                return true;
            case "ban":
                if (player == null) { sender.sendMessage("That player does not exist"); return true; }
                // The ban lasts only while this process runs and is not written to players.yml; a
                // real server keeps bans in a file across restarts.
                player.banned = true;
                if (player.online) quit(player);
                sender.sendMessage("Banned " + player.getName() + ": " + (reason != null ? reason : "Banned by an operator"));
                return true;
            case "pardon":
                if (player == null || !player.banned) { sender.sendMessage("Nothing changed. The player isn't banned"); return true; }
                player.banned = false;
                sender.sendMessage("Unbanned " + player.getName());
                return true;
            case "whitelist":
                // Only on and off are taken, and the setting is not saved; a real server's
                // whitelist command also adds, removes and lists players.
                if (!rest.equals("on") && !rest.equals("off")) { sender.sendMessage("Usage: /whitelist on|off"); return true; }
                whitelist = rest.equals("on");
                sender.sendMessage("Whitelist is now turned " + rest);
                return true;
            case "stop":
                shutdown();
                return true;
            // join, quit and chat are not commands of a real server: they stand in for a player
            // connecting, leaving and typing in chat.
            case "join":
                if (!target.isEmpty()) join(target);
                return true;
            case "quit":
                if (player != null && player.online) quit(player);
                return true;
            case "chat":
                if (player == null || !player.online || reason == null) { sender.sendMessage("Usage: chat <online player> <message>"); return true; }
                // The line is logged before the event fires, so no handler can change or cancel it
                // here; a real server sends the chat only after the event, as its handlers leave
                // it.
                Thread chat = new Thread(() -> {
                    log(Level.INFO, "<" + player.getName() + "> " + reason);
                    pluginManager.callEvent(new AsyncPlayerChatEvent(true, player, reason, new LinkedHashSet<>(getOnlinePlayers())));
                }, "Async Chat Thread");
                chat.start();
                return true;
            default:
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
        }
    }

    private void join(String name) {
        StandInPlayer player;
        synchronized (players) { player = players.computeIfAbsent(name, n -> new StandInPlayer(n, null)); }
        if (player.banned) { log(Level.INFO, name + " lost connection: You are banned from this server"); return; }
        if (player.online) return;
        // Nobody is on the whitelist
        if (whitelist) { log(Level.INFO, name + " lost connection: You are not white-listed on this server!"); return; }
        player.online = true;
        PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
        pluginManager.callEvent(event);
        log(Level.INFO, event.getJoinMessage());
    }

    private void quit(StandInPlayer player) {
        player.online = false;
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        log(Level.INFO, event.getQuitMessage());
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override public File getWorldContainer() { return folder; }

    /** Ends the main thread after its current tick; it then disables the plug-ins. */
    @Override public void shutdown() { running = false; }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * A new list on each call here, where CraftBukkit returns a live, unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return onlineSnapshot(false); }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (players) { return players.values().toArray(new OfflinePlayer[0]); }
    }

    /**
     * Fixed at 20 here; a real server reads max-players from server.properties.
     */
    @Override public int getMaxPlayers() { return 20; }

    @Override
    public Set<OfflinePlayer> getBannedPlayers() {
        Set<OfflinePlayer> banned = new LinkedHashSet<>();
        for (OfflinePlayer player : getOfflinePlayers()) if (((StandInPlayer) player).banned) banned.add(player);
        return banned;
    }

    @Override
    public int broadcastMessage(String message) {
        log(Level.INFO, message);
        return onlineSnapshot(false).size();
    }
}
