// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    int getLevel();
}
