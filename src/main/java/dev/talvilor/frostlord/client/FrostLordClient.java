/*
 * Wires up the Frost Lord's client-side drawing. register installs the entity renderers on the mod
 * bus and a game-bus listener that draws the boss bar. Only bars named by the Frost Lord
 * translation key get the custom frame; every other boss bar stays vanilla. The custom bar is
 * wider than the vanilla one, so the frame is centred on the vanilla position and the gap to the
 * next bar is widened by the extra height.
 */
package dev.talvilor.frostlord.client;

import dev.talvilor.TalviLor;
import dev.talvilor.frostlord.FrostLord;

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

public final class FrostLordClient {
    private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/frost_lord_background");
    private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/frost_lord_progress");
    /**
     * The progress fill keeps the vanilla size of 182 by 5, so the vanilla x from the event lines
     * up with it.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    /**
     * The ice frame is 10 wider and 8 taller than the fill, which leaves a 5 px border at each
     * side and a 4 px border above and below.
     */
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;

    private FrostLordClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            event.registerEntityRenderer(FrostLord.FROST_LORD.get(), FrostLordRenderer::new);
            // All three ice entities share one generic renderer and differ only in the model id
            // passed in.
            event.registerEntityRenderer(FrostLord.SPIKE.get(), context -> new IceRenderer<>(context, "frost_spike"));
            event.registerEntityRenderer(FrostLord.ICICLE.get(), context -> new IceRenderer<>(context, "frost_icicle"));
            event.registerEntityRenderer(FrostLord.TOMB.get(), context -> new IceRenderer<>(context, "frost_tomb"));
            // The rite entity gets a no-op renderer, so it is never drawn.
            event.registerEntityRenderer(FrostLord.RITE.get(), NoopRenderer::new);
        });
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, FrostLordClient::drawBossBar);
    }

    // The default boss bar draws a 182-wide bar of vanilla sprites
    // Cancels the vanilla bar and renders a 192-wide ice-framed one instead
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // The bar is matched by its translation key, not by entity, so a literal or differently
        // keyed name is left to vanilla.
        if (!(boss.getName().getContents() instanceof TranslatableContents contents)
                || !"boss.forsaken_bosses.frost_lord".equals(contents.getKey())) {
            return;
        }
        // Cancelling stops the vanilla bar from also drawing under the custom one.
        event.setCanceled(true);
        GuiGraphicsExtractor graphics = event.getGuiGraphics();

        int x = event.getX();
        int y = event.getY();
        // The frame is shifted left by half the extra width, (192 - 182) / 2 = 5, so the fill
        // stays at the vanilla x.
        int frameX = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
        // The fill is pushed down by (13 - 5) / 2 = 4, so it sits centred in the taller frame.
        int barY = y + (FRAME_HEIGHT - BAR_HEIGHT) / 2;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
        // The progress is scaled onto the 182 px width, so progress 0.5 gives 91 px.
        int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
        // At zero width the fill draw is skipped, which leaves just the empty frame.
        if (width > 0) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, barY, width, BAR_HEIGHT);
        }

        Font font = Minecraft.getInstance().font;
        Component name = boss.getName();
        // The name is centred on the whole screen and drawn 9 px above the frame in an opaque pale
        // blue.
        graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFD8F0FF);
        // Adding 13 - 5 = 8 to the increment moves later boss bars down, so they clear the taller
        // frame.
        event.setIncrement(event.getIncrement() + FRAME_HEIGHT - BAR_HEIGHT);
    }
}
