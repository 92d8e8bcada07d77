// Stand-in for the Bukkit API: a few materials, each a block, an item or both.
package org.bukkit;

public enum Material {
    STONE(true, true), DIRT(true, true), COBBLESTONE(true, true), OAK_LOG(true, true), OAK_PLANKS(true, true),
    TORCH(true, true), WATER(true, false),
    DIAMOND_SWORD(false, true), IRON_PICKAXE(false, true), BOW(false, true), ARROW(false, true), BREAD(false, true);

    private final boolean block, item;

    Material(boolean block, boolean item) { this.block = block; this.item = item; }

    public boolean isBlock() { return block; }

    public boolean isItem() { return item; }
}
