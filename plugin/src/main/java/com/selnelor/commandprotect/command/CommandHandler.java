/*
 * Executes /cmdprotect, choosing a branch from the argument count, the first argument and whether
 * the sender is a player. Login and logout read and change the plugin's shared host-name list and
 * player-to-date map through the static instance. A player counts as logged in here when their
 * host name is in the list and they are a key in the map. Reload refreshes the config and resets
 * settings. Every reply except the banner, the help page, the list output and the wrong-password
 * line is a config message looked up at call time, so a reload changes those replies at once.
 */
package com.selnelor.commandprotect.command;

import com.selnelor.commandprotect.CommandProtect;
import com.selnelor.commandprotect.text.ColorUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor {

    /**
     * Always returns true, so Bukkit never shows the command's usage text, even when no branch
     * matches, for example with three or more arguments.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        // With no arguments only players get the info banner; a console sender matches no branch
        // and gets no reply.
        if (sender instanceof Player && args.length == 0) {
            sender.sendMessage(ColorUtil.translate("  &7&m--------------------------------------------------------------"));
            sender.sendMessage(ColorUtil.translate("   &bThis server is running &lCommandProtect by ExampleDev &c&lv" + CommandProtect.getInstance().getDescription().getVersion()));
            sender.sendMessage(ColorUtil.translate("   &7>> &4https://www.spigotmc.org/resources/commandprotect.56316/"));
            sender.sendMessage(ColorUtil.translate("  &7&m--------------------------------------------------------------"));
        } else if (args.length == 1) {
            // help is player-only; a console sending help falls through the remaining checks,
            // matches none of them and gets no reply.
            if (sender instanceof Player && args[0].equalsIgnoreCase("help")) {
                if (sender.hasPermission("cmdprotect.help")) {
                    sender.sendMessage(ColorUtil.translate("  &7&m---------------------|&r &b&lCommandProtect - &7Page &c1/1 &7&m|---------------------"));
                    sender.sendMessage(ColorUtil.translate("                                                                            "));
                    sender.sendMessage(ColorUtil.translate("   &7- &a/cmdprotect help &7- Shows this help menu."));
                    sender.sendMessage(ColorUtil.translate("   &7- &a/cmdprotect login [pass] &7- Log in to be able to execute the commands."));
                    sender.sendMessage(ColorUtil.translate("   &7- &a/cmdprotect logout &7- Logout on the CommandProtect plugin."));
                    sender.sendMessage(ColorUtil.translate("   &7- &a/cmdprotect loggedplayers &7- See players who have logged in to CommandProtect."));
                    sender.sendMessage(ColorUtil.translate("   &7- &a/cmdprotect reload &7- Reload the config.yml file."));
                    sender.sendMessage(ColorUtil.translate("                                                                            "));
                    sender.sendMessage(ColorUtil.translate("  &7&m---------------------|&r &b&lCommandProtect - &7Page &c1/1 &7&m|---------------------"));
                } else {
                    sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.menu-no-permission")));
                }
            } else if (args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("cmdprotect.reload")) {
                    // Refreshing the config before loadSettings means the stored command list and
                    // password are the new values; loadSettings also empties the IP list, so the
                    // already-logged-in check in the login branch fails until the player logs in
                    // again.
                    CommandProtect.getInstance().reloadConfig();
                    CommandProtect.getInstance().loadSettings();
                    sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.reload")));
                } else {
                    sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.reload-no-permission")));
                }
            } else if (args[0].equalsIgnoreCase("loggedplayers")) {
                if (sender.hasPermission("cmdprotect.loggedplayers")) {
                    sender.sendMessage(ColorUtil.translate("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));
                    // Walks every player in the login-date map and prints their name, the login
                    // date in ISO year-month-day form and the host name of their current address;
                    // console senders may use this too.
                    CommandProtect.getInstance().getLoginDates().keySet().forEach(player -> {
                        sender.sendMessage(ColorUtil.translate("                 &b&l-> &c" + player.getName() + ":&5&l  " + CommandProtect.getInstance().getLoginDates().get(player).format(DateTimeFormatter.ISO_LOCAL_DATE) + " &b&l/ &a&l " + player.getAddress().getHostName()));
                    });
                    sender.sendMessage(ColorUtil.translate("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));
                } else {
                    sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.loggedplayers-no-permission")));
                }
            } else if (sender instanceof Player && args[0].equalsIgnoreCase("logout")) {
                Player p = (Player) sender;
                // Without the logout permission nothing is sent back.
                if (sender.hasPermission("cmdprotect.logout")) {
                    // remove returns the old date or null, so one call both tests whether the
                    // player was logged in and clears their entry.
                    if (CommandProtect.getInstance().getLoggedPlayerDates().remove(p) != null) {
                        // Removes only the first matching host-name string; the list can hold the
                        // same host more than once because each successful login adds an entry.
                        CommandProtect.getInstance().getLoggedIps().remove(p.getAddress().getHostName());
                        sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.logout-succes")));
                        console.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.console-logout-notify").replace("{player}", p.getName())));
                    } else {
                        sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.logout-error")));
                    }
                }
            }
        } else if (sender instanceof Player && args.length == 2) {
            Player p = (Player) sender;
            if (sender.hasPermission("cmdprotect.login")) {
                // When the host name is stored and the player has a date entry, this reply is sent
                // and the method returns before args[0] or the password is examined, so any
                // two-argument command from such a player gets the same reply.
                if (CommandProtect.getInstance().getLoggedIps().contains(p.getAddress().getHostName()) && CommandProtect.getInstance().getLoggedPlayerDates().containsKey(p)) {
                    sender.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.login-succes")));
                    return true;
                }
                // The subcommand name is matched case-insensitively, but the password uses equals,
                // so its case must match exactly; after a reload it is compared with the newly
                // loaded value.
                if (args[0].equalsIgnoreCase("login") && args[1].equals(CommandProtect.getInstance().getPassword())) {
                    CommandProtect.getInstance().getLoggedIps().add(p.getAddress().getHostName());
                    // put overwrites any earlier date for this player, so the map keeps one entry
                    // per player holding the latest login day.
                    CommandProtect.getInstance().getLoggedPlayerDates().put(p, LocalDate.now());
                    p.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.login")));
                    // The {player} placeholder in the configured console message is replaced with
                    // the player's name.
                    console.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.console-login-notify").replace("{player}", p.getName())));
                } else {
                    // Unlike the other replies, this message is fixed text and is not read from
                    // the config.
                    p.sendMessage(ColorUtil.translate("&2[&aCommandProtect&2] &cThe password is not correct!"));
                }
            } else {
                p.sendMessage(ColorUtil.translate(CommandProtect.getInstance().getConfig().getString("messages.login-no-permission")));
            }
        }
        return true;
    }
}
