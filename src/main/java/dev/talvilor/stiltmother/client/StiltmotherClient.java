/*
 * Hooks the client into two buses. Renderers for the four Stiltmother entity types are registered
 * through the mod bus passed to register, while boss bar drawing listens on the NeoForge game bus,
 * where overlay events fire.
 */
package dev.talvilor.stiltmother.client;

import dev.talvilor.stiltmother.Stiltmother;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring: entity renderers and the custom boss bar.
 */
public final class StiltmotherClient {

	private StiltmotherClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
			event.registerEntityRenderer(Stiltmother.STILTMOTHER.get(), StiltmotherRenderer::new);
			// Web shots and rituals get NoopRenderer, so nothing is drawn for them.
			event.registerEntityRenderer(Stiltmother.WEB_SHOT.get(), NoopRenderer::new);
			event.registerEntityRenderer(Stiltmother.RITUAL.get(), NoopRenderer::new);
			event.registerEntityRenderer(Stiltmother.SILK_LINE.get(), SilkLineRenderer::new);
		});
		NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, StiltmotherBossBar::draw);
	}
}
