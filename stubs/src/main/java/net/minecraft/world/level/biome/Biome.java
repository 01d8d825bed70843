/*
 * Stand-in for Minecraft's biome (net.minecraft.world.level.biome.Biome): the climate of a place,
 * here its temperature.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {

    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    /** Snow falls where the temperature is below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return temperature < 0.15f;
    }
}
