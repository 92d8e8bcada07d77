// Stand-in for the Bukkit API: the statistics that the plug-in reads. MINE_BLOCK and USE_ITEM are
// counted per material.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, PLAYER_KILLS, MOB_KILLS, DEATHS, WALK_ONE_CM, SPRINT_ONE_CM, FLY_ONE_CM, MINE_BLOCK, USE_ITEM
}
