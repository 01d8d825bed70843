/*
 * Stand-in for Minecraft's model (net.minecraft.client.model.Model): a tree of parts posed from a
 * render state S. The stand-in has no geometry, only the parts' poses.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Poses the parts for the state; here every part goes back to its rest pose first. */
    public void setupAnim(S state) {
        root.resetPose();
    }
}
