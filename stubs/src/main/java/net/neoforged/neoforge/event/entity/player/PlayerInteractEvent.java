/*
 * Stand-in for NeoForge's interaction events
 * (net.neoforged.neoforge.event.entity.player.PlayerInteractEvent): RightClickBlock is posted on
 * the game bus when a player right-clicks a block, before the click takes effect.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {

    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {

        public RightClickBlock(Player player, BlockPos pos) {
            super(player, pos);
        }
    }
}
