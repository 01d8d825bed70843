/*
 * Stand-in for NeoForge's join event (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent):
 * posted on the game bus when an entity is added to a level; cancelling keeps it out.
 */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {

    private final Level level;
    private final boolean loadedFromDisk;

    /** A freshly spawned entity. */
    public EntityJoinLevelEvent(Entity entity, Level level) {
        this(entity, level, false);
    }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Level getLevel() {
        return level;
    }

    /** True when the entity comes from saved data rather than being freshly spawned. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
