/*
 * Stand-in for the data-pack resource listing Modonomicon's loaders read from (the game's resource
 * manager over the data packs): the JSON files under data/<ns>/<dir>/ of every classpath root,
 * directories and jars alike, each read as text under an id made of its namespace and its path
 * below the directory, without ".json".
 */
package com.klikli_dev.modonomicon.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

final class DataFiles {

    private DataFiles() {
    }

    /**
     * The text of every JSON file under data/<ns>/<dir>/, by id, in id order. Where two roots
     * hold the same file, the first on the classpath wins, as the lower data pack gives way.
     */
    static Map<Identifier, String> read(String dir) {
        Map<Identifier, String> files = new TreeMap<>();
        ClassLoader loader = DataFiles.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    readJar(root, dir, files);
                } else if (root.getProtocol().equals("file")) {
                    readDirectory(Path.of(root.toURI()), dir, files);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static void readJar(URL root, String dir, Map<Identifier, String> files) throws IOException {
        JarURLConnection connection = (JarURLConnection) root.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // data/<ns>/<dir>/<path>.json: the namespace is the part between "data/" and the
                // next slash.
                String name = entry.getName();
                int slash = name.indexOf('/', "data/".length());
                if (!name.startsWith("data/") || slash < 0 || !name.endsWith(".json")) continue;
                String below = name.substring(slash + 1);
                if (!below.startsWith(dir + "/")) continue;
                Identifier id = Identifier.fromNamespaceAndPath(name.substring("data/".length(), slash),
                        below.substring(dir.length() + 1, below.length() - ".json".length()));
                try (InputStream in = jar.getInputStream(entry)) {
                    files.putIfAbsent(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void readDirectory(Path data, String dir, Map<Identifier, String> files) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path base = ns.resolve(dir);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> paths = Files.walk(base)) {
                    for (Path file : paths.filter(p -> p.toString().endsWith(".json")).toList()) {
                        String path = base.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString(),
                                path.substring(0, path.length() - ".json".length()));
                        files.putIfAbsent(id, Files.readString(file));
                    }
                }
            }
        }
    }
}
