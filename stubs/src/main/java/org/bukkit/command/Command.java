// Stand-in for the Bukkit API, which no reachable registry serves: a command that a plugin declares.
package org.bukkit.command;

public abstract class Command {
}
