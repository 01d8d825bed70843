/*
 * The stand-in's reader of game data on the classpath, as the game reads its data packs: every
 * file data/<namespace>/<kind>/<path>.json in every classpath root (directories and jars), known
 * by the id namespace:path. Used for damage types, loot tables and the like. Every JSON file the
 * stand-in reads (data, tags, lang files, GeckoLib assets) is opened and parsed here, by gson.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class DataFiles {

    private DataFiles() {
    }

    /** Every JSON file of the kind (e.g. "damage_type"), by id, in classpath order; a later root does not replace an earlier one. */
    public static Map<Identifier, URL> list(String kind) {
        Map<Identifier, URL> found = new LinkedHashMap<>();
        for (ClasspathFiles.Found file : ClasspathFiles.under("data/")) {
            // data/<namespace>/<kind>/<path>.json, where the kind may itself hold slashes.
            String[] parts = file.name().split("/", 3);
            if (parts.length == 3 && parts[2].startsWith(kind + "/") && parts[2].endsWith(".json")) {
                found.putIfAbsent(id(parts[1], parts[2].substring(kind.length() + 1)), file.url());
            }
        }
        return found;
    }

    private static Identifier id(String namespace, String file) {
        return Identifier.fromNamespaceAndPath(namespace, file.substring(0, file.length() - ".json".length()));
    }

    /** The file of the kind with the id, or null when there is none. */
    public static @Nullable URL find(String kind, Identifier id) {
        return DataFiles.class.getClassLoader()
                .getResource("data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json");
    }

    /** The JSON file at the URL, parsed. */
    public static JsonElement read(URL file) {
        try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    /** The JSON resource of that name on the classpath, parsed, or null when there is none. */
    public static @Nullable JsonElement read(String resource) {
        URL file = DataFiles.class.getClassLoader().getResource(resource);
        return file == null ? null : read(file);
    }

    /** Every copy of the JSON resource on the classpath (one per root that has it), parsed, in classpath order. */
    public static List<JsonElement> readEvery(String resource) {
        List<JsonElement> copies = new ArrayList<>();
        try {
            for (URL file : Collections.list(DataFiles.class.getClassLoader().getResources(resource))) {
                copies.add(read(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
        return copies;
    }
}
