/*
 * Stand-in for NeoForge's multipart hitbox (net.neoforged.neoforge.entity.PartEntity), reduced to what the mod calls.
 */
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
}
