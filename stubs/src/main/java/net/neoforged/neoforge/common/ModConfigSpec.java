/*
 * Stand-in for NeoForge's config spec (net.neoforged.neoforge.common.ModConfigSpec): a tree of
 * commented sections and ranged number values, built with Builder. Loading reads the TOML file
 * (night-config), writing it with the defaults and comments first when it is absent; a value
 * missing from the file or not a number takes its default, one out of range is clamped into it.
 * Reading a value before the spec has loaded throws IllegalStateException.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Only ranged int and double values can be defined here, while NeoForge's spec offers more kinds.
 * The spec also loads itself from a path given to load, writing defaults and comments first when
 * the file is absent; in NeoForge, FML's config handling loads specs instead.
 */
public class ModConfigSpec implements IConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** Every value, in file order. */
    public List<ConfigValue<?>> values() {
        return values;
    }

    @Override
    public void load(Path file) throws IOException {
        if (Files.notExists(file)) {
            CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
            for (ConfigValue<?> value : values) {
                config.set(value.path, value.defaultValue);
                if (value.comment != null) config.setComment(value.path, value.comment);
            }
            sectionComments.forEach(config::setComment);
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(config, writer);
            }
        }
        CommentedConfig config;
        try (Reader reader = Files.newBufferedReader(file)) {
            config = new TomlParser().parse(reader);
        }
        for (ConfigValue<?> value : values) {
            value.load(config.get(value.path));
        }
    }

    /** Defines sections and values in file order; a comment applies to the next section or value. */
    public static class Builder {

        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalStateException("Cannot pop " + count + " sections from " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(name + " default " + defaultValue + " outside " + min + " ~ " + max);
            return add(new DoubleValue(pathTo(name), defaultValue, comment, min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(name + " default " + defaultValue + " outside " + min + " ~ " + max);
            return add(new IntValue(pathTo(name), defaultValue, comment, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> pathTo(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values) {
                if (other.getPath().equals(value.getPath())) throw new IllegalArgumentException("Duplicate config entry " + String.join(".", value.getPath()));
            }
            values.add(value);
            comment = null;
            return value;
        }
    }

    public abstract static class ConfigValue<T> {

        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            if (value == null) throw new IllegalStateException("Config value " + String.join(".", path) + " read before the config loaded");
            return value;
        }

        /** The value for what the file holds at this path (null when absent). */
        abstract T correct(Object raw);

        void load(Object raw) {
            value = correct(raw);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {

        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        Double correct(Object raw) {
            return raw instanceof Number n ? Math.clamp(n.doubleValue(), min, max) : getDefault();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {

        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Integer correct(Object raw) {
            return raw instanceof Number n ? Math.clamp(n.longValue(), min, max) : getDefault();
        }
    }
}
