/*
 * Client-side setup for the worm: register attaches its entity renderers on the mod bus and two
 * listeners on the game bus. One listener runs after every client tick and turns smart culling off
 * while the local player is drilling with the auger, then turns it back on afterwards. The other
 * replaces the vanilla boss bar for this boss's event with framed custom sprites and a tinted
 * name.
 */
package dev.talvilor.undermaw.client;

import dev.talvilor.TalviLor;
import dev.talvilor.undermaw.Undermaw;
import dev.talvilor.undermaw.WyrmfangAugerItem;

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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class UndermawClient {
	private static final Identifier BAR_BACKGROUND = TalviLor.id("boss_bar/undermaw_background");

	private static final Identifier BAR_PROGRESS = TalviLor.id("boss_bar/undermaw_progress");

	private static final Identifier BAR_PROGRESS_SHED = TalviLor.id("boss_bar/undermaw_progress_shed");

	private static final int BAR_WIDTH = 182;

	private static final int BAR_HEIGHT = 5;

	/**
	 * The frame is 14 pixels wider and 10 taller than the bar, so the bar sits inset inside it.
	 */
	private static final int FRAME_WIDTH = 196;

	private static final int FRAME_HEIGHT = 15;

	private UndermawClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
			e.registerEntityRenderer(Undermaw.UNDERMAW.get(), UndermawRenderer::new);
			// The float is the item scale and the boolean is full-bright lighting, which only the
			// gullet bomb uses.
			e.registerEntityRenderer(Undermaw.SPIT.get(), c -> new ThrownItemRenderer<>(c, 2.2f, false));
			e.registerEntityRenderer(Undermaw.GULLET_BOMB.get(), c -> new ThrownItemRenderer<>(c, 2.0f, true));
			// The rite entity draws nothing.
			e.registerEntityRenderer(Undermaw.RITE.get(), NoopRenderer::new);
		});
		NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, UndermawClient::drawBossBar);
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, UndermawClient::augerView);
	}

	/**
	 * Set while smart culling has been switched off for drilling, so it is switched back on only
	 * when this code turned it off.
	 */
	private static boolean cullingOff;

	/**
	 * The flag makes the toggle edge-triggered: if smart culling was already off when drilling
	 * began, it is left off when drilling stops.
	 */
	private static void augerView(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		boolean drilling = mc.player != null && WyrmfangAugerItem.isDrilling(mc.player);
		if (drilling && mc.smartCull) {
			mc.smartCull = false;
			cullingOff = true;
		} else if (!drilling && cullingOff) {
			mc.smartCull = true;
			cullingOff = false;
		}
	}

	private static void drawBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		// Bars are matched by the translation key of their name, so any boss event carrying that
		// key is redrawn here and every other bar falls through to vanilla drawing.
		if (!(boss.getName().getContents() instanceof TranslatableContents contents
				&& "boss.forsaken_bosses.undermaw".equals(contents.getKey()))) {
			return;
		}
		// Cancelling stops vanilla from drawing its own bar over this one.
		event.setCanceled(true);
		GuiGraphicsExtractor graphics = event.getGuiGraphics();
		int x = event.getX();
		int y = event.getY();
		// With these sizes, (196 - 182) / 2 = 7 starts the frame 7 pixels left of the bar, and (15
		// - 5) / 2 = 5 puts the bar 5 pixels down inside it.
		int frameX = x - (FRAME_WIDTH - BAR_WIDTH) / 2;
		int barY = y + (FRAME_HEIGHT - BAR_HEIGHT) / 2;
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, frameX, y, FRAME_WIDTH, FRAME_HEIGHT);
		// Any progress above zero yields at least one pixel; 0.5 gives floor(0.5 * 181) + 1 = 91.
		int width = Mth.lerpDiscrete(boss.getProgress(), 0, BAR_WIDTH);
		// At or below half health the bar switches to the shed sprite.
		boolean shed = boss.getProgress() <= 0.5F;
		if (width > 0) {
			// This overload crops the 182 by 5 sprite to the filled width instead of stretching
			// it.
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, shed
					? BAR_PROGRESS_SHED : BAR_PROGRESS, BAR_WIDTH, BAR_HEIGHT, 0, 0, x, barY, width, BAR_HEIGHT);
		}
		Font font = Minecraft.getInstance().font;
		Component name = boss.getName();
		// The name is centred on the screen and placed one font line above the frame, in an opaque
		// colour.
		graphics.text(font, name, graphics.guiWidth() / 2 - font.width(name) / 2, y - 9, 0xFFE8D2A8);
		// Adds the 10 pixels that the frame is taller than the bar, so the next bar moves down
		// past the frame.
		event.setIncrement(event.getIncrement() + FRAME_HEIGHT - BAR_HEIGHT);
	}
}
