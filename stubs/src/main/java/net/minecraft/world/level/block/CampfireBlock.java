/*
 * Stand-in for Minecraft's campfire (net.minecraft.world.level.block.CampfireBlock): a block whose
 * states say whether it burns.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {

    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, true));
    }
}
