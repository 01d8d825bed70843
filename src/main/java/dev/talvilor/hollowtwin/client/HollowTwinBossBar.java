/*
 * Replaces the vanilla drawing of the Hollow Twin's boss bar on the client, using the overlay
 * event. The bar is recognised by its translation key; vanilla drawing is then cancelled and the
 * frame, centred fill, crack overlay, viewer faces, title and item row are drawn in its place. The
 * phase comes from the nearest loaded Twin within 96 blocks of the player, with bar progress used
 * when no Twin is loaded. The event's increment is then raised so that later bars move below the
 * item row.
 */
package dev.talvilor.hollowtwin.client;

import dev.talvilor.TalviLor;
import dev.talvilor.hollowtwin.HollowTwinEntity;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.jspecify.annotations.Nullable;

/**
 * Custom boss bar for the Hollow Twin: its own frame and fill, a cracked look
 * once the second phase begins, the viewer's face at both ends, a title with
 * the viewer's name, and the Twin's remaining totem or golden apples shown
 * below the bar.
 *
 * <p>The Twin is found by looking for the nearest one around the player.</p>
 */
final class HollowTwinBossBar {

    private static final Identifier BACKGROUND =
            TalviLor.id("boss_bar/hollow_twin_background");
    private static final Identifier PROGRESS =
            TalviLor.id("boss_bar/hollow_twin_progress");
    private static final Identifier PROGRESS_CRACKED =
            TalviLor.id("boss_bar/hollow_twin_progress_cracked");
    private static final Identifier CRACKS =
            TalviLor.id("boss_bar/hollow_twin_cracks");

    /**
     * The frame is 10 pixels wider and 8 taller than the bar, so the bar sits 5 pixels in from
     * each side and 4 down from the top.
     */
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;
    private static final int FRAME_WIDTH = 192;
    private static final int FRAME_HEIGHT = 13;
    private static final int FACE = 9;
    private static final int ICON = 8;

    private HollowTwinBossBar() {}

    static void draw(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // Only the Twin's bar, recognised by its translation key.
        if (!(boss.getName().getContents() instanceof TranslatableContents c)
                || !"boss.forsaken_bosses.hollow_twin".equals(c.getKey())) return;

        // Cancelling only suppresses the vanilla bar; the increment set at the end still decides
        // where the next bar goes.
        event.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        HollowTwinEntity twin = nearestTwin();
        // When no Twin entity is loaded nearby, the bar counts as cracked once progress falls
        // below 0.6.
        boolean cracked = twin != null ? twin.getPhase() >= 2 : boss.getProgress() < 0.6f;

        int x = event.getX(), y = event.getY();
        // This is x − 5, so the frame is centred on the event's bar position.
        int left = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
        int barX = x;
        // This is y + 4, which centres the 5-pixel bar inside the 13-pixel frame.
        int barY = y + (FRAME_HEIGHT - BAR_HEIGHT) / 2;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, y, FRAME_WIDTH, FRAME_HEIGHT);
        // Progress maps to a whole number of pixels from 0 to 182; for example, 0.5 gives 91.
        int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
        if (width > 0) {
            // The fill shrinks towards the centre of the bar.
            int u = (BAR_WIDTH - width) / 2;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    cracked ? PROGRESS_CRACKED : PROGRESS,
                    BAR_WIDTH, BAR_HEIGHT, u, 0, barX + u, barY, width, BAR_HEIGHT);
        }
        if (cracked) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CRACKS,
                    left, y, FRAME_WIDTH, FRAME_HEIGHT);
        }

        Component title = boss.getName();
        if (mc.player != null) {
            // The viewer's face at both ends of the frame, the right one tinted.
            PlayerFaceExtractor.extractRenderState(
                    graphics, mc.player.getSkin(), left - FACE - 2, y + 2, FACE);
            PlayerFaceExtractor.extractRenderState(
                    graphics, mc.player.getSkin(), left + FRAME_WIDTH + 2, y + 2, FACE,
                    cracked ? 0xFFB49CF0 : 0xFFB8D8FF);
            // Everyone who sees it reads their own name.
            title = Component.translatable("boss.forsaken_bosses.hollow_twin.title",
                    mc.player.getName());
        }
        Font font = mc.font;
        // The title is centred on the screen width rather than on `x`, and is drawn 9 pixels above
        // the frame.
        graphics.text(font, title, (graphics.guiWidth() / 2) - font.width(title) / 2,
                y - 9, cracked ? 0xFFD8C8FF : 0xFFE4F0FF);

        // Under the bar: a totem in the first phase, then one golden apple for
        // each apple the Twin has left.
        int extra = 8;
        if (twin != null && twin.isAlive()) {
            // The first phase always shows a single totem. After that, the count is the Twin's
            // apples, and if it is zero no row is drawn and `extra` stays at 8.
            int count = cracked ? twin.getApples() : 1;
            if (count > 0) {
                ItemStack icon = new ItemStack(cracked
                        ? Items.GOLDEN_APPLE : Items.TOTEM_OF_UNDYING);
                // Icons are spaced ICON/4 = 2 pixels apart; for example, 3 apples make 3×8 + 2×2 =
                // 28 pixels, centred on the screen.
                int rowWidth = count * ICON + (count - 1) * (ICON / 4);
                int ix = (graphics.guiWidth() / 2) - rowWidth / 2;
                int iy = y + FRAME_HEIGHT + 1;
                for (int i = 0; i < count; i++) {
                    graphics.pose().pushMatrix();
                    // Items draw at 16 pixels; halve them down to `ICON`.
                    graphics.pose().translate(ix + i * (ICON + ICON / 4), iy);
                    // Translation comes before scaling, so the offset stays in GUI pixels while
                    // only the 16-pixel item is halved.
                    graphics.pose().scale(0.5f, 0.5f);
                    graphics.fakeItem(icon, 0, 0);
                    graphics.pose().popMatrix();
                }
                // With a row drawn, later bars move down by 18 instead of 8.
                extra += ICON + 2;
            }
        }
        // Push the following boss bars down by the extra height used here.
        event.setIncrement(event.getIncrement() + extra);
    }


    /**
     * Returns null without a level or player, or when no Twin is inside the player's bounding box
     * grown by 96 blocks. Otherwise it returns the Twin with the smallest squared distance.
     */
    private static @Nullable HollowTwinEntity nearestTwin() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        return mc.level.getEntitiesOfClass(HollowTwinEntity.class,
                        mc.player.getBoundingBox().inflate(96.0)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)))
                .orElse(null);
    }
}
