// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends OfflinePlayer {
    double getHealth();

    int getFoodLevel();

    int getLevel();

    GameMode getGameMode();

    PlayerInventory getInventory();
}
