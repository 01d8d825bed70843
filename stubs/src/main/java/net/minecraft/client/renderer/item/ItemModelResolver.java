/*
 * Stand-in for Minecraft's item model lookup (net.minecraft.client.renderer.item.ItemModelResolver).
 * Not imported by the mod by name: renderers hand it on. The stand-in draws no items, so it holds
 * nothing.
 */
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
