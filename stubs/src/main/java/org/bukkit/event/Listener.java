// Stand-in for the Bukkit API, which no reachable registry serves: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
