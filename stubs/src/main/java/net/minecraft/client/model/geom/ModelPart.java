/*
 * Stand-in for Minecraft's model part (net.minecraft.client.model.geom.ModelPart): a pose (offset in
 * model units, rotation in radians, scale), whether it is drawn (visible hides it with its
 * children, skipDraw only its own geometry) and named children. There is no geometry: a child
 * asked for by a name it does not have yet is added as an empty part.
 */
package net.minecraft.client.model.geom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;

    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    /** The children by name, in the order they were added. */
    public Map<String, ModelPart> children() {
        return Collections.unmodifiableMap(children);
    }

    /** Back to the rest pose (no offset or rotation, unit scale, drawn), children included. */
    public void resetPose() {
        x = y = z = 0.0F;
        xRot = yRot = zRot = 0.0F;
        xScale = yScale = zScale = 1.0F;
        visible = true;
        skipDraw = false;
        children.values().forEach(ModelPart::resetPose);
    }
}
