/*
 * Stand-in for GeckoLib's loaded model (com.geckolib.cache.model.BakedGeoModel): the bones of a
 * geometry file as a tree of parts. It is drawn through the submit collector like any model, so
 * its parts are the bones, posed for each pass from the pass's bone snapshots. The stand-in
 * keeps no cubes.
 */
package com.geckolib.cache.model;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class BakedGeoModel extends Model<GeoRenderState> {
    private final Identifier file;
    private final Map<String, ModelPart> bones = new LinkedHashMap<>();

    /** bones maps each bone's name to its parent's name, null for a top bone. */
    public BakedGeoModel(Identifier file, Map<String, @Nullable String> bones) {
        super(new ModelPart());
        this.file = file;
        for (String name : bones.keySet()) {
            part(name, bones);
        }
    }

    private ModelPart part(String name, Map<String, @Nullable String> parents) {
        ModelPart part = bones.get(name);
        if (part != null) return part;
        if (!parents.containsKey(name)) throw new IllegalStateException("Bone " + name + " of " + file + " does not exist");
        String parent = parents.get(name);
        part = (parent == null ? root : part(parent, parents)).getChild(name);
        bones.put(name, part);
        return part;
    }

    /** The geometry file the model was read from. */
    public Identifier file() {
        return file;
    }

    public List<String> boneNames() {
        return new ArrayList<>(bones.keySet());
    }

    /**
     * Poses the bones from the snapshots: offset, rotation and scale; a skipped bone keeps its
     * children but draws nothing of its own, and skipped children are hidden with everything
     * under them.
     */
    public void pose(BoneSnapshots snapshots) {
        root.resetPose();
        snapshots.forEach((name, snapshot) -> {
            ModelPart part = bones.get(name);
            if (part == null) return;
            part.x = snapshot.getPosX();
            part.y = snapshot.getPosY();
            part.z = snapshot.getPosZ();
            part.xRot = snapshot.getRotX();
            part.yRot = snapshot.getRotY();
            part.zRot = snapshot.getRotZ();
            part.xScale = snapshot.getScaleX();
            part.yScale = snapshot.getScaleY();
            part.zScale = snapshot.getScaleZ();
            part.skipDraw = snapshot.isSkipRender();
        });
        snapshots.forEach((name, snapshot) -> {
            ModelPart part = bones.get(name);
            if (part != null && snapshot.isSkipChildrenRender()) {
                part.children().values().forEach(child -> child.visible = false);
            }
        });
    }
}
