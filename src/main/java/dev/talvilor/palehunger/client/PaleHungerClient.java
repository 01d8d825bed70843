/*
 * Registers the boss's entity renderers on the mod bus and replaces the vanilla boss bar for the
 * Pale Hunger only, through a listener on the game event bus. The bar hook returns early for every
 * other boss, so those keep the vanilla drawing. For this boss it cancels the vanilla bar and
 * draws a frame sprite, a progress sprite clipped to the remaining health, and the boss name. It
 * then widens the gap before the next bar.
 */
package dev.talvilor.palehunger.client;

import dev.talvilor.TalviLor;
import dev.talvilor.palehunger.PaleHunger;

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
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client presentation: the entity renderers plus a boss-bar override that replaces
 * the vanilla bar for the Pale Hunger with a framed bar and its name drawn above.
 */
public final class PaleHungerClient {
	private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/pale_hunger_background");
	private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/pale_hunger_progress");

	/**
	 * The progress area is 182 by 5 and sits inside a 192 by 13 frame, which leaves 5 pixels of
	 * frame at each side and 4 above and below.
	 */
	private static final int BAR_WIDTH = 182;
	private static final int BAR_HEIGHT = 5;
	private static final int FRAME_WIDTH = 192;
	private static final int FRAME_HEIGHT = 13;

	private PaleHungerClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
			event.registerEntityRenderer(PaleHunger.PALE_HUNGER.get(), PaleHungerRenderer::new);
			// The rite entity gets a renderer that draws nothing.
			event.registerEntityRenderer(PaleHunger.RITE.get(), NoopRenderer::new);
		});

		NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, PaleHungerClient::drawBossBar);
	}

	private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		// The Pale Hunger's bar is recognised by the translation key of its name.
		if (!(boss.getName().getContents() instanceof TranslatableContents contents)
				|| !"boss.forsaken_bosses.pale_hunger".equals(contents.getKey())) {
			return;
		}

		event.setCanceled(true);

		GuiGraphicsExtractor graphics = event.getGuiGraphics();
		int x = event.getX();
		int y = event.getY();

		// Centres the wider frame on the vanilla bar position: frameX is x - 5 and barY is y + 4,
		// so the 182-wide bar lies inside the frame.
		int frameX = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
		int barY = y + (FRAME_HEIGHT - BAR_HEIGHT) / 2;

		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);

		// lerpDiscrete maps progress 0..1 onto 0..182 pixels, so half health gives 91; a width of
		// zero skips the progress draw entirely.
		int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
		if (width > 0) {
			// Draws the left part of the progress sprite, as wide as the remaining health.
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_PROGRESS,
				BAR_WIDTH, BAR_HEIGHT, 0, 0, x, barY, width, BAR_HEIGHT);
		}

		Font font = Minecraft.getInstance().font;
		Component name = boss.getName();
		// The name is centred on the whole screen width rather than on x, and drawn 9 pixels above
		// the frame.
		graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFE4E0D4);

		// Adds FRAME_HEIGHT - 5 = 8 to the spacing so the next boss bar starts below the taller
		// frame instead of overlapping it.
		event.setIncrement(event.getIncrement() + FRAME_HEIGHT - 5);
	}
}
