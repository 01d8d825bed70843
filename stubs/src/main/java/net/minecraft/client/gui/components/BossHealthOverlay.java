/*
 * Stand-in for Minecraft's boss bar overlay (net.minecraft.client.gui.components.BossHealthOverlay):
 * the boss bars the server shows this client, by id, in the order they came. Drawing puts the
 * first bar's top left at the centred 182-wide slot 12 pixels from the top. For each bar it posts
 * CustomizeGuiOverlayEvent.BossEventProgress; unless a listener cancels, it draws the plain bar
 * (its colour's background and, cropped to the progress, its colour's fill, each with the notches
 * of its style on top) and the name centred above it. The next bar goes as far down as the
 * event's increment says (the bar, a gap and a line of text); bars stop at a third of the screen.
 */
package net.minecraft.client.gui.components;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int TOP = 12;
    /** White text. */
    private static final int NAME_COLOR = 0xFFFFFFFF;

    private final Font font;
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Font font) {
        this.font = font;
    }

    public Map<UUID, LerpingBossEvent> events() {
        return Collections.unmodifiableMap(events);
    }

    /** Shows a bar, or replaces the one with its id. */
    public void add(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void reset() {
        events.clear();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int x = graphics.guiWidth() / 2 - BAR_WIDTH / 2;
        int y = TOP;
        for (LerpingBossEvent event : events.values()) {
            CustomizeGuiOverlayEvent.BossEventProgress progress = NeoForge.EVENT_BUS.post(
                    new CustomizeGuiOverlayEvent.BossEventProgress(graphics, event, x, y, 10 + font.lineHeight));
            if (!progress.isCanceled()) {
                drawBar(graphics, x, y, event);
                graphics.text(font, event.getName(), graphics.guiWidth() / 2 - font.width(event.getName()) / 2, y - 9, NAME_COLOR);
            }
            y += progress.getIncrement();
            if (y >= graphics.guiHeight() / 3) break;
        }
    }

    private static void drawBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
        String color = event.getColor().name().toLowerCase(Locale.ROOT);
        String style = event.getOverlay().name().toLowerCase(Locale.ROOT);
        boolean notched = event.getOverlay() != BossEvent.BossBarOverlay.PROGRESS;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(color + "_background"), x, y, BAR_WIDTH, BAR_HEIGHT);
        if (notched) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(style + "_background"), x, y, BAR_WIDTH, BAR_HEIGHT);
        int width = Mth.lerpDiscrete(event.getProgress(), 0, BAR_WIDTH);
        if (width > 0) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(color + "_progress"), BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y, width, BAR_HEIGHT);
            if (notched) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(style + "_progress"), BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y, width, BAR_HEIGHT);
            }
        }
    }

    private static Identifier sprite(String name) {
        return Identifier.withDefaultNamespace("boss_bar/" + name);
    }
}
