/*
 * Stand-in for Minecraft's model part (net.minecraft.client.model.geom.ModelPart): a pose (offset in
 * model units, rotation in radians) and named children. There is no geometry: a child asked for by
 * a name it does not have yet is added as an empty part.
 */
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    /** Back to the rest pose (no offset, no rotation), children included. */
    public void resetPose() {
        x = y = z = 0.0F;
        xRot = yRot = zRot = 0.0F;
        children.values().forEach(ModelPart::resetPose);
    }
}
