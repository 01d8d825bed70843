/*
 * Stand-in for Minecraft's model base (net.minecraft.client.model.Model), reduced to what the mod calls.
 */
package net.minecraft.client.model;

public abstract class Model<S> {
}
