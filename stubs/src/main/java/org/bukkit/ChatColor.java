// Stand-in for the Bukkit server API (org.bukkit.ChatColor): only what TimeGate calls.
package org.bukkit;

/** Chat colours; each prints as the section sign followed by its code. */
public enum ChatColor {
    GRAY('7'), WHITE('f'), GREEN('a'), RED('c'), YELLOW('e'), GOLD('6'), DARK_GRAY('8');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altChar followed by a colour or format code into the section sign and that code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
