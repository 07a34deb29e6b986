/*
 * Enforces the command protection from the plugin's shared state and handles join and quit. A
 * command counts as protected if its lowercased text contains a configured entry, either as typed
 * or after a leading "/namespace:" prefix is cut down to "/". Players pass only while their host
 * name is in getIPs() and they are a key in getLoginDates(). Quitting removes both, so each
 * session needs a fresh login.
 */
package com.selnelor.commandprotect.events;

import com.selnelor.commandprotect.CommandProtect;
import com.selnelor.commandprotect.updatechecker.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class Events implements Listener {

    /**
     * Kept so that every handler reads the current list and login state rather than a snapshot.
     */
    private final CommandProtect plugin;

    public Events(final CommandProtect plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommandPreprocessEvent(final PlayerCommandPreprocessEvent event) {
        Player p = event.getPlayer();
        ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
        // CHECK IF IT IS CANCELLED
        if(!event.isCancelled()){
            // "/bukkit:pl" does not contain "/pl", but the regex turns it into "/pl", which does.
            // The match is by substring, so the entry "/pl" also catches "/plugins".
            this.plugin.getCommandProtect().stream()
                    .filter(s -> (event.getMessage().toLowerCase().contains(s.toLowerCase()) || event.getMessage().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase())) && !(this.plugin.getIPs().contains(p.getAddress().getHostName()) && this.plugin.getLoginDates().containsKey(p)))
                    .limit(1)
                    .map(item -> {
                        // limit(1) caps the work at one cancel and one message pair, even when
                        // several entries match.
                        event.setCancelled(true);
                        return item;
                    })
                    .forEachOrdered(item -> {
                        p.sendMessage(color(this.plugin.getConfig().getString("messages.commandblocked")));
                        c.sendMessage(color(this.plugin.getConfig().getString("messages.console-try-command").replace("{player}", p.getName())));
                    });
        }
    }

    @EventHandler
    public void onConsoleCommand(final ServerCommandEvent event) {
        // Command blocks get no login exemption and no messages; every matching entry cancels the
        // command.
        if (event.getSender() instanceof BlockCommandSender){
            this.plugin.getCommandProtect().stream()
                    .filter(s -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase())))
                    .forEachOrdered(item -> event.setCancelled(true));
        }
        // The same rule as the player handler, for a Player reported as the sender of a server
        // command.
        if(event.getSender() instanceof Player){
            Player p = (Player) event.getSender();
            ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
            if(!event.isCancelled()){
                this.plugin.getCommandProtect().stream()
                        .filter(s -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase())) && !(this.plugin.getIPs().contains(p.getAddress().getHostName()) && this.plugin.getLoginDates().containsKey(p)))
                        .limit(1)
                        .map(item -> {
                            event.setCancelled(true);
                            return item;
                        })
                        .forEachOrdered(item -> {
                            p.sendMessage(color(this.plugin.getConfig().getString("messages.commandblocked")));
                            c.sendMessage(color(this.plugin.getConfig().getString("messages.console-try-command").replace("{player}", p.getName())));
                        });
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){
        Player p = event.getPlayer();
        /*UPDATE CHECKER */
        if (event.getPlayer().hasPermission("cmdprotect.newupdate")) {
            if (UpdateChecker.updateReady) {
                p.sendMessage("");
                p.sendMessage(color("&2[CommandProtect] &aThere is a newer version available: " + UpdateChecker.publishedvers + " &ayou're on: " + UpdateChecker.pluginvers));
                p.sendMessage(color("&2>> &ahttps://www.spigotmc.org/resources/commandprotect.56316/"));
                p.sendMessage("");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event){
        Player p = event.getPlayer();
        // A player who leaves is logged out.
        if (this.plugin.getLoginDates().remove(p) != null) {
            this.plugin.getIPs().remove(p.getAddress().getHostName());
        }
    }

    //Custom Methods
    public String color(String s) {
        // The same '&' colour translation as the plugin's own color method.
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
