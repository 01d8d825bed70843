/*
 * Stand-in for Minecraft's baked model layers (net.minecraft.client.model.geom.EntityModelSet): each
 * bake gives a fresh part tree for the layer (empty, as the stand-in has no geometry).
 */
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
