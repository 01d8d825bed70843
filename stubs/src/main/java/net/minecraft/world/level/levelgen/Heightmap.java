/*
 * Stand-in for Minecraft's heightmaps (net.minecraft.world.level.levelgen.Heightmap): which blocks
 * count as the top of a column. Level.getHeight reads the level's blocks with these rules.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {

    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE,
        /** Blocks with a collision shape. */
        OCEAN_FLOOR,
        /** Blocks with a collision shape, and fluids. */
        MOTION_BLOCKING,
        /** As MOTION_BLOCKING, leaves left out. */
        MOTION_BLOCKING_NO_LEAVES;

        /** True when the state at pos tops a column for this heightmap. */
        public boolean counts(BlockState state, Level level, BlockPos pos) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case OCEAN_FLOOR -> !state.getCollisionShape(level, pos).isEmpty();
                case MOTION_BLOCKING -> blocksMotion(state, level, pos);
                case MOTION_BLOCKING_NO_LEAVES -> blocksMotion(state, level, pos) && !state.is(BlockTags.LEAVES);
            };
        }

        private static boolean blocksMotion(BlockState state, Level level, BlockPos pos) {
            return !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty();
        }
    }
}
