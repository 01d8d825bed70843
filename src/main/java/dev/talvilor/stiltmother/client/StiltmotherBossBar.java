/*
 * Replaces the vanilla boss bar for the Stiltmother boss event with a custom frame, progress fill
 * and centred name, and adds a row of eight leg icons beneath it. draw sees every boss bar the
 * overlay event offers, returns early for other bars and cancels vanilla drawing for its own. The
 * icon states come from the broken-leg mask of the closest Stiltmother near the player, not from
 * the boss event. The extra height is added to the increment so the next bar moves down.
 */
package dev.talvilor.stiltmother.client;

import dev.talvilor.TalviLor;
import dev.talvilor.stiltmother.LegRig;
import dev.talvilor.stiltmother.StiltmotherEntity;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.jspecify.annotations.Nullable;

/**
 * Custom boss bar for the Stiltmother, with a row of leg icons below it showing which legs are broken.
 */
final class StiltmotherBossBar {

	private static final Identifier BACKGROUND = TalviLor.id("boss_bar/stiltmother_background");

	private static final Identifier PROGRESS = TalviLor.id("boss_bar/stiltmother_progress");
	private static final Identifier LEG = TalviLor.id("boss_bar/stiltmother_leg");
	private static final Identifier LEG_BROKEN = TalviLor.id("boss_bar/stiltmother_leg_broken");

	private static final int BAR_WIDTH = 182;
	private static final int BAR_HEIGHT = 5;
	// background-frame sprite size
	private static final int FRAME_WIDTH = 192;
	private static final int FRAME_HEIGHT = 13;
	private static final int ICON = 9;
	private static final int ICON_GAP = 2;
	// extra space between the fourth and fifth icon so the 4+4 split reads at a glance
	private static final int MIDDLE_GAP = 8;

	// leg index shown in each icon slot, left to right
	private static final int[] ORDER = {3, 2, 1, 0, 4, 5, 6, 7};

	private StiltmotherBossBar() {
	}

	static void draw(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		// Bars are matched by translation key; other bars return without cancelling, so vanilla
		// still draws them.
		if (!(boss.getName().getContents() instanceof TranslatableContents contents)
				|| !"boss.forsaken_bosses.stiltmother".equals(contents.getKey())) {
			return;
		}
		event.setCanceled(true);

		GuiGraphicsExtractor graphics = event.getGuiGraphics();
		int x = event.getX();
		int y = event.getY();

		// dark frame, progress fill, then the (centered) name above it
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, x - 5, y, FRAME_WIDTH, FRAME_HEIGHT);
		// The 192-wide frame starts 5 pixels left of the bar, leaving a 5-pixel border on each
		// side. At progress 0.5 the fill is 91 of 182 pixels, and the sprite is cropped to that
		// width rather than stretched.
		int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
		if (width > 0) {
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y + 4, width, BAR_HEIGHT);
		}
		Font font = Minecraft.getInstance().font;
		Component name = boss.getName();
		graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFE0D6CC);

		// This is the base spacing to the next bar; the icon row adds ICON + 2 = 11 more, 19 in
		// total.
		int extra = 8;
		StiltmotherEntity spider = nearestStiltmother();
		if (spider != null) {
			int mask = spider.getBrokenLegMask();
			// The row is 8 icons of 9 pixels plus six 2-pixel gaps and one 8-pixel middle gap: 72
			// + 12 + 8 = 92 pixels, centred on the screen.
			int rowWidth = LegRig.LEGS * ICON + 6 * ICON_GAP + MIDDLE_GAP;
			int ix = graphics.guiWidth() / 2 - rowWidth / 2;
			int iy = y + FRAME_HEIGHT + 2;
			for (int slot = 0; slot < LegRig.LEGS; slot++) {
				int leg = ORDER[slot];
				// Bit n marks leg n broken, so mask 0b1001 (legs 0 and 3) shows slots 3 and 0 as
				// broken.
				boolean broken = (mask & (1 << leg)) != 0;
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, broken ? LEG_BROKEN : LEG, ix, iy, ICON, ICON);
				// The wider gap after slot 3 splits the row into legs 3 to 0 on the left and 4 to
				// 7 on the right.
				ix += ICON + (slot == 3 ? MIDDLE_GAP : ICON_GAP);
			}
			extra += ICON + 2;
		}

		event.setIncrement(event.getIncrement() + extra);
	}

	// nearest Stiltmother within 96 blocks of the player
	private static @Nullable StiltmotherEntity nearestStiltmother() {
		Minecraft mc = Minecraft.getInstance();
		// With no level or player there are no icons, and only the base spacing is added.
		if (mc.level == null || mc.player == null) {
			return null;
		}
		// The search box is the player's bounding box grown 96 blocks along each axis. The closest
		// entity by squared distance wins, and an empty result gives null.
		return mc.level.getEntitiesOfClass(StiltmotherEntity.class, mc.player.getBoundingBox().inflate(96.0)).stream()
				.min(Comparator.comparingDouble(e -> e.distanceToSqr(mc.player)))
				.orElse(null);
	}
}
