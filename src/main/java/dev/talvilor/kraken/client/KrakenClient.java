/*
 * Hooks the kraken's client-side visuals into NeoForge's event buses and draws its custom boss
 * bar. register must run during mod setup, before these events fire. It adds two mod-bus listeners
 * that give each entity type its renderer and each particle type its sprite-set provider, and one
 * listener on NeoForge.EVENT_BUS that replaces the vanilla boss bar. drawBossBar takes over only
 * the kraken's bar and draws every layer itself. nearestKraken supplies the live phase and limb
 * counts from the closest loaded kraken entity. No mutable state is shared; only constant sprite
 * ids and pixel sizes.
 */
package dev.talvilor.kraken.client;

import dev.talvilor.TalviLor;
import dev.talvilor.kraken.Kraken;
import dev.talvilor.kraken.KrakenEntity;

import java.util.Comparator;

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

import org.jspecify.annotations.Nullable;

/**
 * Registers the client-side pieces of The Fathom Kraken: its renderers, its
 * particle providers, and its custom boss bar.
 */
public final class KrakenClient {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private KrakenClient() {}

    /**
     * The renderer and particle listeners go on the mod bus passed in, but the overlay listener
     * goes on the global game bus, NeoForge.EVENT_BUS, not modBus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Kraken.KRAKEN.get(), KrakenRenderer::new);
            e.registerEntityRenderer(Kraken.TENTACLE.get(), TentacleRenderer::new);
            // These entities draw nothing themselves.
            e.registerEntityRenderer(Kraken.INK_CLOUD.get(), NoopRenderer::new);
            e.registerEntityRenderer(Kraken.AIR_POCKET.get(), NoopRenderer::new);
            e.registerEntityRenderer(Kraken.WATER_BOLT.get(), NoopRenderer::new);
            e.registerEntityRenderer(Kraken.RITE.get(), NoopRenderer::new);
        });
        // Each provider method receives the sprite set once and returns a ParticleProvider that
        // builds a new particle per spawn.
        modBus.addListener((RegisterParticleProvidersEvent e) -> {
            e.registerSpriteSet(Kraken.INK.get(), KrakenParticles.Ink::provider);
            e.registerSpriteSet(Kraken.AIR_BUBBLE.get(), KrakenParticles.AirBubble::provider);
            e.registerSpriteSet(Kraken.GLIMMER.get(), KrakenParticles.Glimmer::provider);
        });

        // The kraken's own boss bar, with a row of limb icons beneath it.
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, KrakenClient::drawBossBar);
    }

    /**
     * Sprite ids resolved through TalviLor.id; background and glow are drawn at frame size,
     * while progress is cropped to the health fraction.
     */
    private static final Identifier BACKGROUND =
            TalviLor.id("boss_bar/fathom_kraken_background");
    private static final Identifier PROGRESS =
            TalviLor.id("boss_bar/fathom_kraken_progress");
    private static final Identifier GLOW =
            TalviLor.id("boss_bar/fathom_kraken_glow");
    private static final Identifier LIMB =
            TalviLor.id("boss_bar/fathom_kraken_limb");
    private static final Identifier CUT =
            TalviLor.id("boss_bar/fathom_kraken_cut");

    /**
     * The frame is 10 pixels wider and 8 taller than the fill, which is why frameX shifts left by
     * 5 and the fill sits at y + 4.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;

    // Limb icon size and the spacing between icons.
    private static final int ICON = 9;
    private static final int GAP = 3;

    /**
     * Runs for every boss bar; it returns early for all but the kraken's. For the kraken's bar it
     * draws frame, fill, glow, name and limb icons, then reserves vertical space for them.
     */
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // Only this boss gets the new bar; everything else draws as vanilla.
        if (!(boss.getName().getContents() instanceof TranslatableContents contents)
                || !"boss.forsaken_bosses.fathom_kraken".equals(contents.getKey())) {
            return;
        }
        // Cancelling suppresses the vanilla bar and its name, so everything visible for this bar
        // has to be drawn below.
        event.setCanceled(true);

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY();
        int frameX = x - 5;

        // Frame, then a fill whose width follows the health, then the
        // phase-two glow on top.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);

        // Maps progress 0..1 onto a width of 0..182 pixels; zero progress gives zero width, which
        // the check below skips.
        int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
        if (width > 0) {
            // This blitSprite form takes the sprite's full 182x5 size and a 0,0 offset, so it
            // draws only the leftmost width columns: the fill is cut off, not squeezed.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y + 4, width, BAR_HEIGHT);
        }

        KrakenEntity kraken = nearestKraken();
        // Use the entity's phase when it is loaded; otherwise fall back to the
        // fill level.
        boolean enraged = kraken != null ? kraken.getPhase() >= 2 : boss.getProgress() <= 0.5F;
        if (enraged) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, GLOW, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
        }

        // The vanilla bar was cancelled, so the name is drawn here.
        Font font = Minecraft.getInstance().font;
        Component name = boss.getName();
        // Centred on the screen width, 9 pixels above the bar, in an opaque ARGB colour.
        graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFD8F0F0);

        // Every kraken bar reserves 8 pixels; with the icon row it reserves 8 + 9 + 2 = 19.
        int extra = 8;
        if (kraken != null && kraken.isAlive()) {
            int total = kraken.severToStagger();
            // Clamped so that more severed limbs than icons never pushes cut past the row length.
            int cut = Math.min(total, kraken.severedCount());
            // For example, total 4 gives 4*9 + 3*3 = 45 pixels, centred by subtracting half of it.
            // With total 0 the width is -3 and the loop draws nothing, but the extra row space is
            // still reserved.
            int rowWidth = total * ICON + (total - 1) * GAP;
            int ix = graphics.guiWidth() / 2 - rowWidth / 2;
            int iy = y + FRAME_HEIGHT + 1;
            for (int i = 0; i < total; i++) {
                // The first `cut` icons show severed limbs.
                Identifier sprite = i < cut ? CUT : LIMB;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, ix + i * (ICON + GAP), iy, ICON, ICON);
            }
            extra += ICON + 2;
        }
        // Claim the row(s) ourselves so the rest of the stack does not collide.
        event.setIncrement(event.getIncrement() + extra);
    }

    /**
     * Searches a box grown by 128 blocks around the player and returns the closest kraken by
     * squared distance. It returns null when there is no level, no player or no kraken in range.
     * The choice is by distance, not by the boss event, so with several krakens nearby the closest
     * one supplies the phase and icons.
     */
    private static @Nullable KrakenEntity nearestKraken() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        return mc.level.getEntitiesOfClass(KrakenEntity.class, mc.player.getBoundingBox().inflate(128)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)))
                .orElse(null);
    }
}
