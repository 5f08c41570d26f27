// Stand-in helper (no host counterpart): resolves translation keys for the host's Component.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Keys are looked up in every assets/<namespace>/lang/en_us.json on the classpath, for the
 * namespaces "minecraft" plus the ids of the mods found by the stand-in loader. A missing key shows
 * as the key itself, followed by its arguments in brackets.
 */
public final class Translations {
    private static Map<String, String> table;

    private Translations() {
    }

    /** Adds or replaces one entry (for hosts and tests). */
    public static synchronized void put(String key, String value) {
        table().put(key, value);
    }

    static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            table.put("gui.cancel", "Cancel");
            table.put("gui.done", "Done");
            table.put("gui.yes", "Yes");
            table.put("gui.no", "No");
            List<String> namespaces = new ArrayList<>();
            namespaces.add("minecraft");
            namespaces.addAll(net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods().stream()
                    .map(mod -> mod.getMetadata().getId()).toList());
            ClassLoader loader = Translations.class.getClassLoader();
            for (String namespace : namespaces) {
                try {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                                table.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // A broken lang file leaves its keys untranslated.
                }
            }
        }
        return table;
    }

    static String format(String key, Object[] args) {
        String pattern = table().get(key);
        if (pattern == null) {
            if (args.length == 0) {
                return key;
            }
            // A missing key with arguments gives, say, key[a, b]; the game's translatable text
            // shows only the key.
            StringBuilder out = new StringBuilder(key).append('[');
            for (int i = 0; i < args.length; i++) {
                out.append(i == 0 ? "" : ", ").append(argString(args[i]));
            }
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                // Absent arguments become empty text here; the game instead shows the whole raw
                // pattern when an argument index is out of range.
                out.append(next < args.length ? argString(args[next]) : "");
                next++;
                i++;
            } else if (Character.isDigit(d)) {
                int end = pattern.indexOf("$s", i);
                if (end > 0) {
                    int index = Integer.parseInt(pattern.substring(i + 1, end)) - 1;
                    out.append(index >= 0 && index < args.length ? argString(args[index]) : "");
                    i = end + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
