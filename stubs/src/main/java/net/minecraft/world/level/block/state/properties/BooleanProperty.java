/*
 * Stand-in for Minecraft's true/false block-state property
 * (net.minecraft.world.level.block.state.properties.BooleanProperty).
 */
package net.minecraft.world.level.block.state.properties;

public final class BooleanProperty extends Property<Boolean> {

    private BooleanProperty(String name) {
        super(name);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Boolean getValue(String text) {
        // Other text gives null here, unlike Minecraft, which returns an empty Optional.
        return switch (text) {
            case "true" -> true;
            case "false" -> false;
            default -> null;
        };
    }
}
