/*
 * Stand-in for Minecraft's equipment drawer (net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer).
 * Not imported by the mod by name: the armour layer is given it. The stand-in has no equipment
 * textures, so it holds nothing.
 */
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
