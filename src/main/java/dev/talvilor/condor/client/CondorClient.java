/*
 * Client-side setup for the condor. Renderers and particle providers are registered on the mod
 * bus, and a listener on the game bus replaces vanilla drawing of the condor's boss bar. That bar
 * is found by its translation key. It is drawn as a frame, a progress fill, a torn overlay from
 * phase 2, the name, and a feather row that reads the wing-hit counter from the nearest loaded
 * condor. The extra height is reported back through the event so the next boss bar moves down.
 */
package dev.talvilor.condor.client;

import dev.talvilor.TalviLor;
import dev.talvilor.condor.Condor;
import dev.talvilor.condor.CondorEntity;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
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
 * Client only: the condor's renderers, its particles, and its own boss bar.
 */
public final class CondorClient {
    private static final Identifier BACKGROUND = TalviLor.id("boss_bar/carrion_condor_background");
    private static final Identifier PROGRESS = TalviLor.id("boss_bar/carrion_condor_progress");
    private static final Identifier RAGGED = TalviLor.id("boss_bar/carrion_condor_ragged");
    private static final Identifier FEATHER = TalviLor.id("boss_bar/carrion_condor_feather");
    private static final Identifier PLUCKED = TalviLor.id("boss_bar/carrion_condor_plucked");

    /** Sizes of the bar, frame and feather sprites, in pixels. */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;
    private static final int ICON = 9;
    private static final int GAP = 3;

    private CondorClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            e.registerEntityRenderer(Condor.CONDOR.get(), CondorRenderer::new);
            e.registerEntityRenderer(Condor.FLEDGLING.get(), FledglingRenderer::new);
            // The dropped bone is drawn as its item at three times normal size.
            e.registerEntityRenderer(Condor.DROPPED_BONE.get(),
                    ctx -> new ThrownItemRenderer<>(ctx, 3.0F, false));
            // The rite entity has no visuals of its own.
            e.registerEntityRenderer(Condor.RITE.get(), NoopRenderer::new);
        });
        modBus.addListener(RegisterParticleProvidersEvent.class, e -> {
            e.registerSpriteSet(Condor.FEATHER.get(), CondorParticles.Feather::provider);
            e.registerSpriteSet(Condor.DAZE.get(), CondorParticles.Daze::provider);
            e.registerSpriteSet(Condor.SHADOW.get(), CondorParticles.Shadow::provider);
        });
        // The GUI overlay event fires on the game bus, not on the mod bus the other listeners use.
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, CondorClient::drawBossBar);
    }

    /**
     * Framed background, name above, and a row of feathers under the bar counting the wing hits
     * it takes to crash.
     */
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // Any bar whose name is not this translation key, including plain-text names, is left to
        // vanilla drawing.
        if (!(boss.getName().getContents() instanceof TranslatableContents contents)
                || !"boss.forsaken_bosses.carrion_condor".equals(contents.getKey())) {
            return;
        }
        // Cancelling stops vanilla from drawing this bar as well; from here on this method draws
        // all of it.
        event.setCanceled(true);
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY();

        // The frame is wider than the bar; centre it on the bar.
        int frameX = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
        // Progress 0.5 gives a 91-pixel fill, and nothing is drawn at zero. The fill is cut from
        // the left of the sprite and sits (13 - 5) / 2 = 4 pixels below the frame top.
        int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
        if (width > 0) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PROGRESS, BAR_WIDTH, BAR_HEIGHT,
                    0, 0, x, y + (FRAME_HEIGHT - BAR_HEIGHT) / 2, width, BAR_HEIGHT);
        }
        // Past the phase threshold, overdraw the frame with the torn-frame sprite.
        CondorEntity condor = nearestCondor();
        // When a condor is loaded nearby, its phase decides. When none is, the bar falls back to
        // progress at or below one half.
        if (condor != null ? condor.getPhase() >= 2 : boss.getProgress() <= 0.5f) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, RAGGED, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
        }

        Font font = Minecraft.getInstance().font;
        Component name = boss.getName();
        // Centred on the screen rather than on x, nine pixels above the frame.
        graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFF0E2D0);

        // One feather per wing hit it takes to crash; the ones already taken are drawn plucked.
        int extra = 8;
        if (condor != null && condor.isAlive()) {
            int total = condor.wingHitsToCrash();
            int plucked = condor.getWingHits();
            // Six feathers give 6 × 9 + 5 × 3 = 69 pixels, and the row is centred on the screen.
            int rowWidth = total * ICON + (total - 1) * GAP;
            int ix = graphics.guiWidth() / 2 - rowWidth / 2;
            int iy = y + FRAME_HEIGHT + 1;
            for (int i = 0; i < total; i++) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, i < plucked ? PLUCKED : FEATHER,
                        ix + i * (ICON + GAP), iy, ICON, ICON);
            }
            extra += ICON + 2;
        }
        event.setIncrement(event.getIncrement() + extra);
    }

    /** The condor nearest to the player within 128 blocks, or null. */
    private static @Nullable CondorEntity nearestCondor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        // The search box reaches 128 blocks along each axis, so it is a cube rather than a sphere.
        return mc.level.getEntitiesOfClass(CondorEntity.class, mc.player.getBoundingBox().inflate(128))
                .stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)))
                .orElse(null);
    }
}
