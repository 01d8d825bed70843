/*
 * The stand-in's one lister of files on the classpath, as the game and its loader find their
 * classes, data and assets: the files under a folder of a classpath root (a directory or a jar),
 * each known by its resource name ('/'-separated, from the root) and its URL.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClasspathFiles {

    /** A file on the classpath: its resource name and where to read it. */
    public record Found(String name, URL url) {
    }

    private ClasspathFiles() {
    }

    /** Every file under the folder (e.g. "data/") in every classpath root that has it, root by root in classpath order, each root's by name. */
    public static List<Found> under(String folder) {
        List<Found> found = new ArrayList<>();
        try {
            for (URL root : Collections.list(ClasspathFiles.class.getClassLoader().getResources(folder))) {
                found.addAll(under(root, folder, folder));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /**
     * Every file under the folder ("" for all) of the one classpath root that holds the resource of
     * that name at the URL, by name.
     */
    public static List<Found> under(URL resource, String name, String folder) {
        List<Found> found = new ArrayList<>();
        try {
            if (resource.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) resource.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                            found.add(new Found(entry.getName(),
                                    URI.create("jar:" + connection.getJarFileURL() + "!/" + entry.getName()).toURL()));
                        }
                    }
                }
            } else {
                // The root lies as many folders up from the resource as its name has parts.
                Path root = Path.of(resource.toURI());
                for (String part : name.split("/")) {
                    if (!part.isEmpty()) root = root.getParent();
                }
                Path dir = root.resolve(folder);
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            found.add(new Found(root.relativize(file).toString().replace('\\', '/'), file.toUri().toURL()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        found.sort(Comparator.comparing(Found::name));
        return found;
    }
}
