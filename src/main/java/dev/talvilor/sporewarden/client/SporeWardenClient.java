/*
 * Wires the Spore Warden's client side on two event buses. The mod bus receives the entity
 * renderer registrations, including a no-op renderer for the rite entity. The game bus receives
 * every boss-bar progress event. drawBossBar ignores every bar except the one whose translatable
 * name key matches the Spore Warden. For that bar it cancels the default drawing, blits a framed
 * sprite bar, draws the name, and widens the vertical increment so the bars below make room for
 * the taller frame.
 */
package dev.talvilor.sporewarden.client;

import dev.talvilor.TalviLor;
import dev.talvilor.sporewarden.SporeWarden;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side hookup for the Spore Warden: renderers plus a custom boss bar. The client cancels the vanilla draw
 * when the boss's name matches and paints a themed one in its place. */
public final class SporeWardenClient {

    /**
     * The sprites are resolved through the GUI sprite atlas by these ids, one for the frame and
     * one for the fill.
     */
    private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/spore_warden_background");
    private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/spore_warden_progress");
    /**
     * The fill keeps the default bar's 182x5 size, so progress maps onto the same width the
     * event's x assumes.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    /**
     * The frame overhangs the fill by 5 px on each side and 4 px top and bottom.
     */
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;

    private SporeWardenClient() {}

    /**
     * Must be given the mod event bus, because renderer registration is a mod-bus event, while the
     * overlay hook goes on the global game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            e.registerEntityRenderer(SporeWarden.SPORE_WARDEN.get(), SporeWardenRenderer::new);
            // The rite gets a renderer that draws nothing, so the entity stays invisible but still
            // has the renderer the client requires.
            e.registerEntityRenderer(SporeWarden.RITE.get(), NoopRenderer::new);
            e.registerEntityRenderer(SporeWarden.SPORE_ORB.get(),
                    c -> new SporePropRenderer.Prop<>(c, "spore_orb"));
            e.registerEntityRenderer(SporeWarden.ROOT_SNARE.get(),
                    c -> new SporePropRenderer.Prop<>(c, "root_snare"));
            e.registerEntityRenderer(SporeWarden.SPORE_SHROOM.get(), SporePropRenderer.Shroom::new);
        });
        // This listener fires for every boss bar on screen, not only this mod's, so drawBossBar
        // filters by name first.
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, SporeWardenClient::drawBossBar);
    }

    /**
     * A bar whose name is literal text or another translation key returns early, and the default
     * drawing then goes ahead untouched.
     */
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        if (!(boss.getName().getContents() instanceof TranslatableContents contents)
                || !"boss.forsaken_bosses.spore_warden".equals(contents.getKey())) {
            return;
        }
        // Cancelling stops the default bar from being drawn underneath the custom one.
        event.setCanceled(true);
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY();
        // The frame is wider than the bar and overhangs it equally on both sides.
        int frameX = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
        int barY = y + (FRAME_HEIGHT - BAR_HEIGHT) / 2;   // center the 5px fill inside the 13px frame
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
        // The progress value is scaled onto the 182 px fill width, and zero progress gives a width
        // of 0.
        int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
        // Skipped at width 0, so an empty bar shows only the frame.
        if (width > 0) {
            // The sprite is treated as a full 182x5 image and only its left width pixels are
            // drawn, so the fill is cropped rather than squashed.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, barY, width, BAR_HEIGHT);
        }
        Font font = Minecraft.getInstance().font;
        Component name = boss.getName();
        // The name is centred on the whole GUI width, not on x, and sits 9 px above the frame's
        // top edge.
        graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFE8F4C8);
        // Consume the full frame height so the overlay stack spaces the next boss bar past the frame, not the drawn bar.
        event.setIncrement(event.getIncrement() + FRAME_HEIGHT - BAR_HEIGHT);
    }
}
