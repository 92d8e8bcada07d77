// Stand-in for the Bukkit API: a chat line, fired off the main thread. The stand-in server writes
// the line itself, so the event keeps no recipients.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) { super(who); this.message = message; }

    public String getMessage() { return message; }
}
