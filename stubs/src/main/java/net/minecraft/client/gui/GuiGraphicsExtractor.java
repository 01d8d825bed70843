/*
 * Stand-in for Minecraft's GUI drawing context (net.minecraft.client.gui.GuiGraphicsExtractor): there
 * is no screen, so every draw call is kept, in order, as a plain record with a copy of the current
 * 2D pose. Coordinates are GUI pixels.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Everything drawn so far, in order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** The whole sprite, stretched to width x height at (x, y). */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, width, height, 0, 0, x, y, width, height);
    }

    /**
     * The region (u, v, width, height) of the sprite, taken as spriteWidth x spriteHeight pixels,
     * drawn unscaled at (x, y).
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight,
            int u, int v, int x, int y, int width, int height) {
        drawn.add(new Sprite(pipeline, sprite, spriteWidth, spriteHeight, u, v, x, y, width, height, new Matrix3x2f(pose)));
    }

    /** A whole texture, stretched to width x height at (x, y) and tinted by an ARGB colour. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, int width, int height, int color) {
        drawn.add(new Texture(pipeline, texture, x, y, width, height, color, new Matrix3x2f(pose)));
    }

    /** Text with its top left at (x, y), in an ARGB colour. */
    public void text(Font font, Component text, int x, int y, int color) {
        drawn.add(new Text(text, x, y, color, new Matrix3x2f(pose)));
    }

    /** An item's icon, 16 x 16, with its top left at (x, y). */
    public void fakeItem(ItemStack stack, int x, int y) {
        drawn.add(new Item(stack, x, y, new Matrix3x2f(pose)));
    }

    public sealed interface Drawn permits Sprite, Texture, Text, Item {
        Matrix3x2f pose();
    }

    public record Sprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight,
            int u, int v, int x, int y, int width, int height, Matrix3x2f pose) implements Drawn {
    }

    public record Texture(RenderPipeline pipeline, Identifier texture, int x, int y, int width, int height, int color,
            Matrix3x2f pose) implements Drawn {
    }

    public record Text(Component text, int x, int y, int color, Matrix3x2f pose) implements Drawn {
    }

    public record Item(ItemStack stack, int x, int y, Matrix3x2f pose) implements Drawn {
    }
}
