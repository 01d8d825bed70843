/*
 * Hooks the bellwether's client visuals into NeoForge. The register method adds mod-bus listeners
 * that bind the boss and its two helper entities to renderers, and bind the three particle types
 * to sprite-set providers. It also adds a game-bus listener that redraws the boss bar. That
 * listener matches the boss by its translation key, then draws a wider framed bar centred over the
 * vanilla bar slot, with a fill scaled by progress, a title and a crack overlay. Finally it
 * enlarges the vertical increment so later bars sit below the taller frame.
 */
package dev.talvilor.bellwether.client;

import dev.talvilor.TalviLor;
import dev.talvilor.bellwether.Bellwether;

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
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side wiring: entity + particle renderers, and the boss-bar restyle.
 */
public final class BellwetherClient {

    /**
     * Sprite ids for the custom bar: the background and cracks span the whole frame, while the
     * progress sprite is cropped to the current fill width.
     */
    private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/bellwether_background");
    private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/bellwether_progress");
    private static final Identifier BAR_CRACKS = TalviLor.id("boss_bar/bellwether_cracks");
    /**
     * Inner fill size in GUI pixels; the frame is 10 wider and 8 taller, so it overhangs the fill
     * by 5 on each side and by 4 above and below.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;

    private BellwetherClient() {
    }

    /**
     * Takes the mod event bus for the renderer and particle listeners; the overlay listener goes
     * on the global NeoForge bus instead.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            e.registerEntityRenderer(Bellwether.BELLWETHER.get(), BellwetherRenderer::new);
            // The soul moth and ritual entities draw nothing themselves; NoopRenderer gives them a
            // renderer without a model.
            e.registerEntityRenderer(Bellwether.SOUL_MOTH.get(), NoopRenderer::new);
            e.registerEntityRenderer(Bellwether.RITUAL.get(), NoopRenderer::new);
        });
        modBus.addListener(RegisterParticleProvidersEvent.class, e -> {
            e.registerSpriteSet(Bellwether.SOUL_MOTH_PARTICLE.get(), BellwetherParticles.SoulMoth::provider);
            e.registerSpriteSet(Bellwether.BONE_SPLINTER.get(), BellwetherParticles.BoneSplinter::provider);
            e.registerSpriteSet(Bellwether.TOLL_RING.get(), BellwetherParticles.TollRing::provider);
        });
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, BellwetherClient::drawBossBar);
    }

    /**
     * Replaces the vanilla bar for the bellwether with its own frame, progress fill and, at half
     * health or below, a cracks overlay, then cancels the vanilla bar.
     */
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // Only a bar whose name is a translatable component with exactly this key is restyled; a
        // literal or differently keyed name returns early and leaves the vanilla bar and its
        // spacing untouched.
        if (!(boss.getName().getContents() instanceof TranslatableContents name)
                || !"boss.forsaken_bosses.bellwether".equals(name.getKey())) {
            return;
        }
        // Cancelling stops the vanilla drawing for this entry, which is why this method draws the
        // title itself further down.
        event.setCanceled(true);
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY();
        // x is the left edge of the 182-wide vanilla bar slot, so x0 = x - 5 centres the 192-wide
        // frame on it, with the frame top at the slot's y.
        int x0 = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
        int y0 = y;
        // innerY = y + 4 centres the 5-tall fill inside the 13-tall frame.
        int innerY = y0 + (FRAME_HEIGHT - BAR_HEIGHT) / 2;
        float progress = boss.getProgress();

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, x0, y0, FRAME_WIDTH, FRAME_HEIGHT);
        // lerpDiscrete maps progress 0..1 onto 0..182 pixels; for example 0.5 gives floor(0.5 *
        // 181) + 1 = 91, and zero progress gives 0, so the fill blit is skipped.
        int innerWidth = Mth.lerpDiscrete(progress, 0, BAR_WIDTH);
        if (innerWidth > 0) {
            // This overload treats the progress sprite as 182x5 and copies only its left
            // innerWidth columns from u = 0, so the fill is cropped rather than stretched.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, innerY, innerWidth, BAR_HEIGHT);
        }
        // At half health or below the cracks cover the whole frame; they disappear again if
        // progress rises above 0.5.
        if (progress <= 0.5F) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_CRACKS, x0, y0, FRAME_WIDTH, FRAME_HEIGHT);
        }

        Font font = Minecraft.getInstance().font;
        Component title = boss.getName();
        // The title is centred on the screen width rather than on x, drawn 9 pixels above the
        // frame top, in an opaque warm colour (alpha FF).
        graphics.text(font, title, graphics.guiWidth() / 2 - font.width(title) / 2, y - 9, 0xFFE8DCC0);

        // Advance vanilla's offset by our frame height (minus the default bar) so stacked bars clear ours.
        event.setIncrement(event.getIncrement() + FRAME_HEIGHT - BAR_HEIGHT);
    }
}
