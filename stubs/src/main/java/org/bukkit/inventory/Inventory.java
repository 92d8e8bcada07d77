// Stand-in for the Bukkit API: an inventory; empty slots hold null.
package org.bukkit.inventory;

public interface Inventory {
    ItemStack[] getContents();
}
