/*
 * Stand-in for NeoForge's multipart hitbox (net.neoforged.neoforge.entity.PartEntity), reduced to what the mod calls.
 * A part is an entity of its own, of its parent's type and in its parent's level; the parent
 * lists its parts through Entity.getParts().
 */
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
