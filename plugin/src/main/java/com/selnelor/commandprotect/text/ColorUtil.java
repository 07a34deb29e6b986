/*
 * Turns '&'-prefixed color codes in a string into Bukkit chat colors.
 */
package com.selnelor.commandprotect.text;

import org.bukkit.ChatColor;

public class ColorUtil {
    public static String translate(String str) {
        return ChatColor.translateAlternateColorCodes('&', str);
    }
}
