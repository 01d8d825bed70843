/*
 * Stand-in for Minecraft's swing component (net.minecraft.world.item.component.SwingAnimation):
 * how an arm swing with an item looks and how many ticks it lasts.
 */
package net.minecraft.world.item.component;

public record SwingAnimation(Type type, int duration) {

    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type {
        NONE, WHACK, STAB
    }
}
