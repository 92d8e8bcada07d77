// Stand-in for a Minecraft server: its scheduler. The main thread calls tick() 20 times a second;
// a due sync task runs there, a due async task on a thread of its own pool.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicLong currentTick = new AtomicLong();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    /**
     * Pool threads all bear one name here, where CraftBukkit numbers them ("Craft Scheduler Thread
     * - 1").
     */
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });

    private final class Task implements BukkitTask {
        final int id = nextId.getAndIncrement();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean sync;
        long due;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.sync = sync;
            this.due = currentTick.get() + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }

        void run() {
            try { runnable.run(); }
            catch (Throwable e) {
                Logger.getLogger("").log(Level.WARNING, "Task #" + id + " for " + (plugin != null ? plugin.getName() : "the server") + " generated an exception", e);
            }
        }
    }

    /**
     * A null or disabled plug-in is accepted here, and the server itself passes null; Bukkit
     * throws IllegalArgumentException for null and IllegalPluginAccessException for a disabled
     * plug-in.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        Task task = new Task(plugin, runnable, delay, period, sync);
        tasks.put(task.id, task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, true); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, true); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, false); }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, false); }

    @Override public void cancelTask(int taskId) { tasks.remove(taskId); }

    void cancelTasks(Plugin plugin) { tasks.values().removeIf(task -> task.plugin == plugin); }

    /** Moves the clock on by the given ticks at once, so that what falls due meanwhile runs on the next tick. */
    public void advance(long ticks) { currentTick.addAndGet(ticks); }

    void tick() {
        long now = currentTick.incrementAndGet();
        for (Task task : tasks.values()) {
            if (task.due > now) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task.id);
            if (task.sync) task.run();
            else async.execute(task::run);
        }
    }

    void shutdown() {
        tasks.clear();
        async.shutdown();
    }
}
