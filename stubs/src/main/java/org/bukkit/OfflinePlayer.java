// Stand-in for the Bukkit API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);
}
