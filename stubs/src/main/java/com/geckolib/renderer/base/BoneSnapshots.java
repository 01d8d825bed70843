/*
 * Stand-in for GeckoLib's bone snapshot set (com.geckolib.renderer.base.BoneSnapshots): a model's
 * bones for one frame, by name.
 */
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BoneSnapshots {
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    /** One fresh snapshot per bone name. */
    public BoneSnapshots(Iterable<String> boneNames) {
        for (String name : boneNames) {
            snapshots.put(name, new BoneSnapshot());
        }
    }

    /** Runs the action on the named bone; does nothing when the model has no such bone. */
    public void ifPresent(String boneName, Consumer<BoneSnapshot> action) {
        BoneSnapshot snapshot = snapshots.get(boneName);
        if (snapshot != null) {
            action.accept(snapshot);
        }
    }

    /** Runs the action on every bone, in the model's order. */
    public void forEach(BiConsumer<String, BoneSnapshot> action) {
        snapshots.forEach(action);
    }
}
