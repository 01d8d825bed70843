/*
 * Client-side setup for Dune Sovereign. It registers renderers for each of its entity types and
 * replaces its boss bar with a custom one. register must be called with the mod event bus during
 * startup. It adds the renderer listener there and puts the overlay listener on the NeoForge game
 * bus. On each boss-bar draw, drawBossBar finds the nearest Sovereign entity through
 * nearestSovereign. It uses that entity's phase to pick the progress sprite and its obelisk mask
 * and grounded flag for the icon row. It then reports the extra height it used, so later bars are
 * moved down.
 */
package dev.talvilor.dunesovereign.client;

import dev.talvilor.TalviLor;
import dev.talvilor.dunesovereign.DuneSovereign;
import dev.talvilor.dunesovereign.DuneSovereignEntity;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** Client-only wiring for Dune Sovereign: entity renderers and its bespoke boss bar. */
public final class DuneSovereignClient {
    /** Boss bar sprites (182×5 core track). */
    private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/dune_sovereign_background");
    /**
     * Two progress sprites: the solar one is used once the nearby Sovereign reaches phase 2.
     */
    private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/dune_sovereign_progress");
    private static final Identifier BAR_PROGRESS_SOLAR = TalviLor.id("boss_bar/dune_sovereign_progress_solar");
    private static final Identifier OBELISK = TalviLor.id("boss_bar/dune_sovereign_obelisk");
    private static final Identifier OBELISK_BROKEN = TalviLor.id("boss_bar/dune_sovereign_obelisk_broken");
    /**
     * The core track is 182 by 5, which sets both the fill width and the source size of the
     * cropped progress sprite.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    /** The frame is 10px wider than the core track, 5px on each side. */
    private static final int FRAME_WIDTH = BAR_WIDTH + 10;
    /**
     * 13 is the 5px track plus 4px of frame above and 4px below it.
     */
    private static final int FRAME_HEIGHT = 13;
    /**
     * Obelisk icons are 9px squares with 4px between them.
     */
    private static final int ICON = 9;
    private static final int ICON_GAP = 4;

    private DuneSovereignClient() {}

    /**
     * Renderer registration goes on the mod bus, but the overlay event fires on the game bus, so
     * each listener is added to its own bus.
     */
    @SuppressWarnings("null")
    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            e.registerEntityRenderer(DuneSovereign.DUNE_SOVEREIGN.get(), DuneSovereignRenderer::new);
            // Both of these entity types draw nothing.
            e.registerEntityRenderer(DuneSovereign.RITE.get(), NoopRenderer::new);
            e.registerEntityRenderer(DuneSovereign.GLASS_RAIN_ZONE.get(), NoopRenderer::new);
            e.registerEntityRenderer(DuneSovereign.SANDSTORM_FUNNEL.get(), DunePropRenderer.Funnel::new);
            e.registerEntityRenderer(DuneSovereign.GLASS_SHARD.get(), DunePropRenderer.Shard::new);
        });
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, DuneSovereignClient::drawBossBar);
    }

    /**
     * Draws Sovereign's bespoke bar — frame, progress, centred name, and the status row of
     * broken obelisks — replacing the vanilla one entirely. Other boss bars are untouched.
     */
    private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // A bar is recognised only by its translatable name key, so bars with any other name, or
        // with literal text, are left to vanilla drawing.
        var boss = event.getBossEvent();
        if (boss.getName().getContents() instanceof TranslatableContents key
                && "boss.forsaken_bosses.dune_sovereign".equals(key.getKey())) {
            // Cancelling stops the vanilla bar from drawing. This handler then draws everything
            // itself.
            event.setCanceled(true);
            var graphics = event.getGuiGraphics();
            int x = event.getX();
            int y = event.getY();
            // Starting 5px left of the vanilla x centres the 192-wide frame over the 182-wide
            // track.
            int frameX = x - 5; // core track centred in a wider frame
            int barY = y + 4;   // 4px frame top, 4px frame bottom

            // If no Sovereign is loaded nearby, the bar uses the phase-1 sprite and skips the
            // obelisk row, but the name and frame still draw.
            var sovereign = nearestSovereign();
            boolean solar = sovereign != null && sovereign.getPhase() >= 2;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
            // Maps progress 0..1 onto 0..182 pixels, so a progress of 0.5 fills 91 pixels.
            int filled = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
            // An empty bar draws no progress sprite at all.
            if (filled > 0) {
                // Crop the progress sprite to the filled width.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, solar ? BAR_PROGRESS_SOLAR : BAR_PROGRESS,
                        BAR_WIDTH, BAR_HEIGHT, 0, 0, x, barY, filled, BAR_HEIGHT);
            }

            var font = Minecraft.getInstance().font;
            var name = boss.getName();
            // The name is centred on the whole screen width and sits 9px above the frame, in an
            // opaque gold ARGB colour.
            graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFFCE29A);

            // Live status: one icon per obelisk, shown broken once destroyed or while grounded.
            int extra = 8;
            if (sovereign != null) {
                // Bit i of the mask marks obelisk i as broken. For example, mask 5 (binary 0101)
                // breaks obelisks 0 and 2.
                int broken = sovereign.getBrokenObeliskMask();
                // Four 9px icons plus three 4px gaps give a 48px row. Subtracting half of it
                // centres the row, and each icon moves 13px right.
                int row = 4 * ICON + 3 * ICON_GAP;
                int ox = graphics.guiWidth() / 2 - row / 2;
                int oy = y + FRAME_HEIGHT + 2;
                for (int i = 0; i < DuneSovereignEntity.OBELISKS; i++) {
                    // While the Sovereign is grounded, every icon shows as broken, whatever the
                    // mask says.
                    boolean down = (broken & (1 << i)) != 0 || sovereign.isGrounded();
                    graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                            down ? OBELISK_BROKEN : OBELISK, ox, oy, ICON, ICON);
                    ox += ICON + ICON_GAP;
                }
                extra += ICON + 2;
            }

            // Reserve extra room below for the taller bar and the icon row.
            event.setIncrement(event.getIncrement() + extra);
        }
    }

    /** The nearest Sovereign within 96 blocks of the player, if any. */
    private static @Nullable DuneSovereignEntity nearestSovereign() {
        // Returns null before a level and player exist. The search box reaches 96 blocks along
        // each axis from the player's box, and the entity with the smallest squared distance wins.
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        return mc.level.getEntitiesOfClass(DuneSovereignEntity.class, mc.player.getBoundingBox().inflate(96.0))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player))).orElse(null);
    }
}
