// Stand-in for the Bukkit API: a human, a player as an entity. The real one comes to Damageable
// through LivingEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Damageable {
    String getName();

    PlayerInventory getInventory();

    GameMode getGameMode();

    int getFoodLevel();
}
