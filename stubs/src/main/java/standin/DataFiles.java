/*
 * The stand-in's reader of game data on the classpath, as the game reads its data packs: every
 * file data/<namespace>/<kind>/<path>.json in every classpath root (directories and jars), known
 * by the id namespace:path. Used for damage types, loot tables and the like; gson parses them.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class DataFiles {

    private DataFiles() {
    }

    /** Every JSON file of the kind (e.g. "damage_type"), by id, in classpath order; a later root does not replace an earlier one. */
    public static Map<Identifier, URL> list(String kind) {
        Map<Identifier, URL> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = DataFiles.class.getClassLoader().getResources("data/");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    listJar(root, kind, found);
                } else {
                    listDirectory(Path.of(root.toURI()), kind, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void listDirectory(Path data, String kind, Map<Identifier, URL> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.sorted().toList()) {
                Path dir = namespace.resolve(kind);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String path = dir.relativize(file).toString().replace('\\', '/');
                        found.putIfAbsent(id(namespace.getFileName().toString(), path), file.toUri().toURL());
                    }
                }
            }
        }
    }

    private static void listJar(URL root, String kind, Map<Identifier, URL> found) throws IOException {
        JarURLConnection connection = (JarURLConnection) root.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            for (JarEntry entry : jar.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList()) {
                // data/<namespace>/<kind>/<path>.json, where the kind may itself hold slashes.
                String[] parts = entry.getName().split("/", 3);
                if (parts.length == 3 && parts[0].equals("data") && parts[2].startsWith(kind + "/") && parts[2].endsWith(".json")) {
                    found.putIfAbsent(id(parts[1], parts[2].substring(kind.length() + 1)),
                            URI.create("jar:" + connection.getJarFileURL() + "!/" + entry.getName()).toURL());
                }
            }
        }
    }

    private static Identifier id(String namespace, String file) {
        return Identifier.fromNamespaceAndPath(namespace, file.substring(0, file.length() - ".json".length()));
    }

    /** The file of the kind with the id, or null when there is none. */
    public static @Nullable URL find(String kind, Identifier id) {
        return DataFiles.class.getClassLoader()
                .getResource("data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json");
    }

    public static JsonElement read(URL file) {
        try (InputStream in = file.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }
}
