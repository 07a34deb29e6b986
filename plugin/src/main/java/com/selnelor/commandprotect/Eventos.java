/*
 * Cancels commands that contain any protected entry unless the sender is logged in, and clears a
 * player's login when they quit. The list and login state come from the plugin's getters.
 */
package com.selnelor.commandprotect;

import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class Eventos implements Listener {

    private final CommandProtect plugin;

    public Eventos(CommandProtect plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
        Player p = event.getPlayer();
        // Commands already cancelled by another listener are left alone and get no message.
        if(!(event.isCancelled())) {
            // Matching is a case-insensitive substring test against the raw message or the message
            // with a namespace prefix collapsed. For example, "/minecraft:op Steve" becomes "/op
            // steve", which contains "/op". limit(1) sends one message even when several entries
            // match.
            plugin.getCommandProtect().stream().filter((s) -> ((event.getMessage().toLowerCase().contains(s.toLowerCase()) || event.getMessage().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase()))
                    && !(plugin.getIPs().contains(p.getAddress().getHostName()) && plugin.getLoginDates().containsKey(p))
            )).limit(1).map((item) -> {
                event.setCancelled(true);
                return item;
            }).forEachOrdered((_item) -> {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("Messages.CommandBlocked")));
            });
        }
    }

    @EventHandler
    public void onConsoleCommand(ServerCommandEvent event) {
        // Command blocks cannot log in, so any match cancels the command with no message.
        if(event.getSender() instanceof BlockCommandSender) {
            plugin.getCommandProtect().stream().filter((s) -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase()))).forEachOrdered((_item) -> {
                event.setCancelled(true);
            });
        }
        if (event.getSender() instanceof Player) {
            Player p = (Player) event.getSender();
            if (!(event.isCancelled())) {
                // Players go through the same match and login test as in
                // onPlayerCommandPreprocessEvent.
                plugin.getCommandProtect().stream().filter((s) -> ((event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase()))
                        && !(plugin.getIPs().contains(p.getAddress().getHostName()) && plugin.getLoginDates().containsKey(p))
                )).limit(1).map((item) -> {
                    event.setCancelled(true);
                    return item;
                }).forEachOrdered((_item) -> {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("Messages.CommandBlocked")));
                });
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Only a logged-in player's host name is removed. List.remove drops one occurrence, so
        // another logged-in player from the same host keeps their entry.
        if (plugin.getLoginDates().remove(p) != null) {
            plugin.getIPs().remove(p.getAddress().getHostName());
        }
    }
}
