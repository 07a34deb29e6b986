// Stand-in for the Bukkit API, which no reachable registry serves: a player on the server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final String name;
    private final InetSocketAddress address;
    private final boolean op;

    public Player(String name, InetSocketAddress address, boolean op) {
        super("[" + name + "] ");
        this.name = name;
        this.address = address;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    // A permission that plugin.yml does not declare: an op has it, another player not.
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }
}
