// Stand-in for the Bukkit API, which no reachable registry serves: the stand-in server schedules no tasks,
// so a plugin has none to cancel.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    public void cancelTasks(JavaPlugin plugin) {
    }
}
