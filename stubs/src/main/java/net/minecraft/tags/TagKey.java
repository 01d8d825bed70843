/*
 * Stand-in for Minecraft's tag key (net.minecraft.tags.TagKey): the name of a tag, a set of
 * entries of one registry. Its members come from the tag files on the classpath,
 * data/<ns>/tags/<registry path>/<tag path>.json, as the game reads them.
 */
package net.minecraft.tags;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import standin.DataFiles;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {

    /** The ids each tag lists, read once per tag (per registry and tag id). */
    private static final Map<String, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** True when the tag lists the id, directly or through a "#other" tag it includes. */
    public boolean contains(Identifier id) {
        return members(registry.identifier().getPath(), location, new HashSet<>()).contains(id);
    }

    private static Set<Identifier> members(String registryPath, Identifier tag, Set<Identifier> visiting) {
        String cacheKey = registryPath + " " + tag;
        Set<Identifier> cached = MEMBERS.get(cacheKey);
        if (cached != null) return cached;
        if (!visiting.add(tag)) return Set.of();
        Set<Identifier> ids = new LinkedHashSet<>();
        String file = "data/" + tag.getNamespace() + "/tags/" + registryPath + "/" + tag.getPath() + ".json";
        for (JsonElement copy : DataFiles.readEvery(file)) {
            JsonObject json = copy.getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) ids.clear();
            for (JsonElement value : json.getAsJsonArray("values")) {
                String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (entry.startsWith("#")) {
                    ids.addAll(members(registryPath, Identifier.parse(entry.substring(1)), visiting));
                } else {
                    ids.add(Identifier.parse(entry));
                }
            }
        }
        Set<Identifier> result = Collections.unmodifiableSet(ids);
        MEMBERS.put(cacheKey, result);
        return result;
    }
}
