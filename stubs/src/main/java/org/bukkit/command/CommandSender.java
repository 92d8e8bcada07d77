// Stand-in for the Bukkit API: who runs a command; the answers of a command go to it.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
