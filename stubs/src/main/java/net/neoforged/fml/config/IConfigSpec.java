/*
 * Stand-in for FML's config spec interface (net.neoforged.fml.config.IConfigSpec): a config
 * description the host can load from its file.
 */
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

public interface IConfigSpec {

    /** Reads the values from the file, first writing it with the defaults when it is absent. */
    void load(Path file) throws IOException;
}
