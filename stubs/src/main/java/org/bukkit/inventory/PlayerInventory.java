// Stand-in for the Bukkit API: a player's inventory; empty slots hold null.
package org.bukkit.inventory;

public interface PlayerInventory {
    ItemStack[] getContents();
}
