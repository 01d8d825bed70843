/*
 * Stand-in for Minecraft's wall-climbing navigation (net.minecraft.world.entity.ai.navigation.WallClimberNavigation):
 * the navigation of mobs that climb walls; without path search it is the plain navigation.
 */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WallClimberNavigation extends PathNavigation {

    public WallClimberNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
