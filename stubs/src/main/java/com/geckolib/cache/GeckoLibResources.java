/*
 * Stand-in for GeckoLib's asset cache (com.geckolib.cache): reads a model's geometry file and
 * animation file from the classpath, under assets/<namespace>/<path>, once each. Only what the
 * stand-in draws with is kept: the bones (name and parent) of a geometry file, and each
 * animation's name and length of an animation file. A missing file fails, as GeckoLib fails on a
 * model it cannot find, and so does asking for an animation the file does not have.
 */
package com.geckolib.cache;

import com.geckolib.cache.model.BakedGeoModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

import standin.DataFiles;

public final class GeckoLibResources {
    /** Animation lengths are given in seconds; the game runs 20 ticks a second. */
    private static final float TICKS_PER_SECOND = 20.0F;

    private static final Map<Identifier, BakedGeoModel> MODELS = new ConcurrentHashMap<>();
    private static final Map<Identifier, Animations> ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibResources() {
    }

    /** The model of the geometry file, its bones in file order. */
    public static BakedGeoModel model(Identifier file) {
        return MODELS.computeIfAbsent(file, GeckoLibResources::loadModel);
    }

    /** The animations of the animation file. */
    public static Animations animations(Identifier file) {
        return ANIMATIONS.computeIfAbsent(file, GeckoLibResources::loadAnimations);
    }

    private static BakedGeoModel loadModel(Identifier file) {
        JsonObject json = read(file, "model");
        Map<String, @Nullable String> bones = new LinkedHashMap<>();
        for (JsonElement geometry : json.getAsJsonArray("minecraft:geometry")) {
            JsonElement list = geometry.getAsJsonObject().get("bones");
            if (list == null) continue;
            for (JsonElement bone : list.getAsJsonArray()) {
                JsonObject b = bone.getAsJsonObject();
                bones.put(b.get("name").getAsString(), b.has("parent") ? b.get("parent").getAsString() : null);
            }
        }
        return new BakedGeoModel(file, bones);
    }

    private static Animations loadAnimations(Identifier file) {
        JsonObject json = read(file, "animation");
        Map<String, Float> lengths = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> animation : json.getAsJsonObject("animations").entrySet()) {
            JsonElement length = animation.getValue().getAsJsonObject().get("animation_length");
            // Without keyframes and without a stated length an animation lasts no time at all.
            lengths.put(animation.getKey(), length == null ? 0.0F : length.getAsFloat() * TICKS_PER_SECOND);
        }
        return new Animations(file, Collections.unmodifiableMap(lengths));
    }

    private static JsonObject read(Identifier file, String kind) {
        String path = "assets/" + file.getNamespace() + "/" + file.getPath();
        JsonElement json = DataFiles.read(path);
        if (json == null) throw new IllegalStateException("Unable to find GeckoLib " + kind + " file " + file + " (" + path + ")");
        return json.getAsJsonObject();
    }

    /** The animations of one file: each name with its length in ticks. */
    public record Animations(Identifier file, Map<String, Float> lengths) {
        /** The length in ticks of the named animation; fails when the file has no such animation. */
        public float length(String name) {
            Float length = lengths.get(name);
            if (length == null) throw new IllegalStateException("Unable to find animation " + name + " in " + file);
            return length;
        }
    }
}
