// Stand-in for the Bukkit API: the server as plug-ins see it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Bukkit's Server interface.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    File getWorldContainer();

    void shutdown();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    int getMaxPlayers();

    Set<OfflinePlayer> getBannedPlayers();

    int broadcastMessage(String message);
}
