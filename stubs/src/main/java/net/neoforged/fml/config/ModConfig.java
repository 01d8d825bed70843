/*
 * Stand-in for FML's mod config (net.neoforged.fml.config.ModConfig): one config a mod registered,
 * of a type that says when it loads, kept in the file <modid>-<type>.toml.
 */
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
