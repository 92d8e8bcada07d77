/*
 * Keeps repeating console commands both in config.yml and in the Bukkit scheduler. The constructor
 * schedules every saved task. handleCreate validates a new task, writes it to config, saves and
 * then schedules it, while handleDelete cancels the running timer before removing the config
 * entry. runningTasks links the two so that cancellation can find the Bukkit id. stopAllTasks
 * cancels the timers but leaves the config, and the listing is read from config, not from
 * runningTasks.
 */
package com.Welbetix.playerconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Serves the scheduler page and its JSON endpoints for signed-in sessions. Each task runs its
 * console command on the main thread every interval; tasks are kept in config.yml under
 * scheduled-tasks.&lt;id&gt; (name, command, interval in seconds).
 */
public class ScheduledTasksHandler implements HttpHandler {
    private final PlayerCONSOLE plugin;
    // Task id in config.yml -> Bukkit task id of its repeating run
    private final Map<String, Integer> runningTasks = new ConcurrentHashMap<>();

    public ScheduledTasksHandler(PlayerCONSOLE plugin) {
        this.plugin = plugin;
        // getConfigurationSection returns null when no task was ever saved, and then nothing is
        // scheduled.
        ConfigurationSection saved = plugin.getConfig().getConfigurationSection("scheduled-tasks");
        if (saved != null) {
            for (String id : saved.getKeys(false)) schedule(id);
        }
    }

    /**
     * Reads the task's values from config at call time and captures them in the timer, so later
     * config changes don't alter an already running task. A missing name falls back to the id, a
     * missing command to an empty string, and a missing interval to 60 seconds.
     */
    private void schedule(String id) {
        String name    = plugin.getConfig().getString("scheduled-tasks." + id + ".name", id);
        String command = plugin.getConfig().getString("scheduled-tasks." + id + ".command", "");
        // Bukkit runs 20 ticks per second, so 300 seconds become 6000 ticks. The 20L makes the
        // product a long, so even Integer.MAX_VALUE seconds does not wrap.
        long ticks     = plugin.getConfig().getInt("scheduled-tasks." + id + ".interval", 60) * 20L;
        // runTaskTimer runs on the server's main thread with the same value as delay and period,
        // so the first run comes one full interval after scheduling, not at once.
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            // Each run logs the local time in HH:mm:ss and the task name, not the command, to the
            // panel's console view.
            plugin.addConsoleMessage("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [SCHEDULER] Executed: " + name);
        }, ticks, ticks).getTaskId();
        runningTasks.put(id, taskId);
    }

    /**
     * Cancels every tracked timer and empties the map. The config entries stay, so the tasks are
     * still listed and come back when the handler is constructed again.
     */
    public void stopAllTasks() {
        for (int taskId : runningTasks.values()) Bukkit.getScheduler().cancelTask(taskId);
        runningTasks.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!plugin.isAuthenticated(plugin.getSessionId(exchange))) { exchange.sendResponseHeaders(401, -1); return; }
        String method = exchange.getRequestMethod();
        String path   = exchange.getRequestURI().getPath();
        if ("GET".equals(method)) {
            if      (path.equals("/scheduled-tasks"))          plugin.sendResponse(exchange, getHTML(), "text/html");
            else if (path.equals("/api/scheduled-tasks/list")) sendList(exchange);
            else exchange.sendResponseHeaders(404, -1);
        } else if ("POST".equals(method)) {
            if      (path.equals("/api/scheduled-tasks/create")) handleCreate(exchange);
            else if (path.equals("/api/scheduled-tasks/delete")) handleDelete(exchange);
            else exchange.sendResponseHeaders(404, -1);
        } else exchange.sendResponseHeaders(405, -1);
    }

    /**
     * Builds the listing from config with the same defaults as schedule, e.g. a task saved without
     * an interval lists as 60.
     */
    private void sendList(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("[");
        ConfigurationSection tasks = plugin.getConfig().getConfigurationSection("scheduled-tasks");
        if (tasks != null) {
            for (String id : tasks.getKeys(false)) {
                if (json.length() > 1) json.append(",");
                json.append("{\"id\":\"").append(plugin.escapeJson(id)).append("\",");
                json.append("\"name\":\"").append(plugin.escapeJson(tasks.getString(id + ".name", id))).append("\",");
                json.append("\"command\":\"").append(plugin.escapeJson(tasks.getString(id + ".command", ""))).append("\",");
                json.append("\"interval\":").append(tasks.getInt(id + ".interval", 60)).append("}");
            }
        }
        json.append("]");
        plugin.sendResponse(exchange, json.toString(), "application/json");
    }

    private void handleCreate(HttpExchange exchange) throws IOException {
        Map<String, String> params = plugin.parseFormData(plugin.getRequestBody(exchange));
        String name = params.get("name"), command = params.get("command");
        // Both fields must be present and non-blank, so whitespace-only input like " " is refused.
        if (name == null || command == null || name.trim().isEmpty() || command.trim().isEmpty()) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Name and command required\"}", "application/json");
            return;
        }
        int interval;
        // A missing or non-numeric interval, a decimal like "1.5" or a value beyond int range
        // throws NumberFormatException and becomes 0. That 0 fails the check below, just as zero
        // and negatives do.
        try { interval = Integer.parseInt(params.getOrDefault("interval", "").trim()); }
        catch (NumberFormatException e) { interval = 0; }
        if (interval <= 0) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"Interval must be a whole number of seconds above 0\"}", "application/json");
            return;
        }
        // A random UUID gives each task a fresh config key, so two tasks with the same name don't
        // collide.
        String id = UUID.randomUUID().toString();
        plugin.getConfig().set("scheduled-tasks." + id + ".name",     name);
        plugin.getConfig().set("scheduled-tasks." + id + ".command",  command);
        plugin.getConfig().set("scheduled-tasks." + id + ".interval", interval);
        // The task is saved before it is scheduled, and schedule then reads these same values back
        // from config.
        plugin.saveConfig();
        schedule(id);
        plugin.sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Scheduled task created\"}", "application/json");
    }

    private void handleDelete(HttpExchange exchange) throws IOException {
        // The id comes from the form field taskId that the page's delTask sends.
        String id = plugin.parseFormData(plugin.getRequestBody(exchange)).get("taskId");
        if (id == null) {
            plugin.sendResponse(exchange, "{\"status\":\"error\",\"message\":\"ID required\"}", "application/json");
            return;
        }
        // An id with no running timer (unknown, or stopped by stopAllTasks) skips the cancel; the
        // config removal and the success reply happen anyway.
        Integer taskId = runningTasks.remove(id);
        if (taskId != null) Bukkit.getScheduler().cancelTask(taskId);
        // Setting the path to null removes the task's whole section, so it is neither listed nor
        // scheduled again at the next construction.
        plugin.getConfig().set("scheduled-tasks." + id, null);
        plugin.saveConfig();
        plugin.sendResponse(exchange, "{\"status\":\"success\",\"message\":\"Scheduled task deleted\"}", "application/json");
    }

    private String getHTML() {
        // The script sends the interval as typed. The number input's min only guides the browser,
        // and handleCreate does the real check. The name and command fields are cleared only after
        // a success reply.
        return PageShared.wrap(plugin, "scheduled-tasks",
            "<div class=\"page-title\">Scheduler</div>"
          + "<div class=\"cols\">"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head free\">Scheduled Tasks</div>"
          + "<div style=\"padding:12px;min-height:180px\" id=\"task-list\"><div class=\"empty-msg\">Loading...</div></div>"
          + "</div>"

          + "<div class=\"col-card\">"
          + "<div class=\"col-head prem\">New Task</div>"
          + "<div style=\"padding:16px\">"
          + "<div class=\"dfield\"><label>Name</label><input type=\"text\" id=\"task-name\" class=\"dinput\" placeholder=\"e.g. Announcement\"></div>"
          + "<div class=\"dfield\"><label>Command</label><input type=\"text\" id=\"task-command\" class=\"dinput\" placeholder=\"e.g. say Vote for the server!\"></div>"
          + "<div class=\"dfield\"><label>Every (seconds)</label><input type=\"number\" id=\"task-interval\" class=\"dinput\" min=\"1\" value=\"300\"></div>"
          + "<button onclick=\"addTask()\" style=\"width:100%;padding:11px;background:linear-gradient(135deg,#667eea,#764ba2);color:white;border:none;border-radius:10px;cursor:pointer;font-weight:700;font-size:13px;font-family:inherit\">+ Add Task</button>"
          + "</div></div>"

          + "</div>"

          + "<style>"
          + ".empty-msg{color:#718096;text-align:center;padding:20px;font-size:13px}"
          + ".t-name{font-weight:600;font-size:13.5px;margin-bottom:2px;color:#2d3748}"
          + ".t-info{font-size:11.5px;color:#718096;font-family:'DM Mono',monospace}"
          + "</style>"

          + "<script>"
          + "function esc(s){return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
          + "function loadTasks(){"
          + "  fetch('/api/scheduled-tasks/list').then(function(r){return r.json();}).then(function(data){"
          + "    var l=document.getElementById('task-list');"
          + "    if(!data||!data.length){l.innerHTML='<div class=\"empty-msg\">No scheduled tasks yet</div>';return;}"
          + "    var h='';"
          + "    for(var i=0;i<data.length;i++){"
          + "      var t=data[i];"
          + "      h+='<div class=\"p-item\"><div><div class=\"t-name\">'+esc(t.name)+'</div>';"
          + "      h+='<div class=\"t-info\">'+esc(t.command)+' &middot; every '+t.interval+'s</div></div>';"
          + "      h+='<button class=\"del-btn\" data-id=\"'+esc(t.id)+'\" onclick=\"delTask(this.dataset.id)\">Delete</button></div>';"
          + "    }"
          + "    l.innerHTML=h;"
          + "  }).catch(function(){});"
          + "}"
          + "function addTask(){"
          + "  var n=document.getElementById('task-name').value;"
          + "  var c=document.getElementById('task-command').value;"
          + "  var s=document.getElementById('task-interval').value;"
          + "  if(!n||!c){alert('Name and command required');return;}"
          + "  fetch('/api/scheduled-tasks/create',{method:'POST',body:new URLSearchParams({name:n,command:c,interval:s})})"
          + "  .then(function(r){return r.json();})"
          + "  .then(function(d){alert(d.message);if(d.status==='success'){document.getElementById('task-name').value='';document.getElementById('task-command').value='';loadTasks();}});"
          + "}"
          + "function delTask(id){"
          + "  if(!confirm('Delete?'))return;"
          + "  fetch('/api/scheduled-tasks/delete',{method:'POST',body:new URLSearchParams({taskId:id})})"
          + "  .then(function(r){return r.json();}).then(function(d){alert(d.message);loadTasks();});"
          + "}"
          + "loadTasks();"
          + "</script>");
    }
}
