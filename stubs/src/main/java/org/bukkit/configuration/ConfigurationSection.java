// Stand-in for the Bukkit API: a section of a configuration, read and written by dotted paths
// ("web.port"). MemorySection holds one in a map.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Sets the value at the path, making the sections on the way; a null value removes it. */
    void set(String path, Object value);
}
