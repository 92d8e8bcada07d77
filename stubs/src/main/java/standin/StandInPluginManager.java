// Stand-in for a Minecraft server: its plug-ins, and the @EventHandler methods that take events.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private record Registration(Plugin plugin, Listener listener, Method method) {}

    void add(JavaPlugin plugin) { plugins.put(plugin.getName(), plugin); }

    List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * Registers even for a disabled plug-in, where Bukkit throws IllegalPluginAccessException.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                registrations.add(new Registration(plugin, listener, method));
        }
    }

    void unregister(Plugin plugin) { registrations.removeIf(r -> r.plugin() == plugin); }

    /** Hands the event to every handler method whose parameter takes it. */
    void callEvent(Object event) {
        // Handlers of a disabled plug-in still get events here, where Bukkit skips them.
        for (Registration r : registrations) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            try { r.method().invoke(r.listener(), event); }
            catch (Exception e) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin().getName(), e);
            }
        }
    }
}
