/*
 * Stand-in for Minecraft's translation table (net.minecraft.locale.Language): the English names
 * of every namespace on the classpath, read from assets/<ns>/lang/en_us.json.
 */
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;

import standin.ClasspathFiles;
import standin.DataFiles;

public class Language {

    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /** The table, read from the classpath on first use. */
    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The text under the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /** Every lang file's entries, from every classpath root (a later file's entry wins). */
    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        for (ClasspathFiles.Found file : ClasspathFiles.under("assets/")) {
            if (!LANG_FILE.matcher(file.name()).matches()) continue;
            for (Map.Entry<String, JsonElement> e : DataFiles.read(file.url()).getAsJsonObject().entrySet()) {
                entries.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return entries;
    }
}
