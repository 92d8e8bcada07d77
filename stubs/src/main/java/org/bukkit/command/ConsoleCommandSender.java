// Stand-in for the Bukkit API: the server's console, as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
