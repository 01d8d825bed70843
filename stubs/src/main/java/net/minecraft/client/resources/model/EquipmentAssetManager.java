/*
 * Stand-in for Minecraft's equipment asset store (net.minecraft.client.resources.model.EquipmentAssetManager).
 * Not imported by the mod by name: the cape layer is given it. The stand-in has no assets, so it
 * holds nothing.
 */
package net.minecraft.client.resources.model;

public class EquipmentAssetManager {
}
