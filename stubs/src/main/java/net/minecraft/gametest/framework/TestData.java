/*
 * Stand-in for Minecraft's GameTest settings (net.minecraft.gametest.framework.TestData): the
 * environment, dimension, structure, time limit and running options of one test.
 */
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

public record TestData<E>(E environment, ResourceKey<Level> dimension, Identifier structure, int maxTicks,
        int setupTicks, boolean required, Rotation rotation, boolean manualOnly, int maxAttempts,
        int requiredSuccesses, boolean skyAccess, int padding) {

    /** In the overworld, run once, needing one success, without sky access or padding. */
    public TestData(E environment, Identifier structure, int maxTicks, int setupTicks, boolean required, Rotation rotation) {
        this(environment, Level.OVERWORLD, structure, maxTicks, setupTicks, required, rotation, false, 1, 1, false, 0);
    }
}
