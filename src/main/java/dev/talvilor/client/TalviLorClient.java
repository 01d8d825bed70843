/*
 * Client-only setup that runs when the mod loads on the client. It hands the same mod event bus to
 * each boss module's client class so that each one can add its own client listeners. It then
 * registers a factory for this mod's config screen. The classes share no state; the only order is
 * the order of the calls shown.
 */
package dev.talvilor.client;

import dev.talvilor.bellwether.client.BellwetherClient;
import dev.talvilor.condor.client.CondorClient;
import dev.talvilor.dunesovereign.client.DuneSovereignClient;
import dev.talvilor.frostlord.client.FrostLordClient;
import dev.talvilor.hollowtwin.client.HollowTwinClient;
import dev.talvilor.kraken.client.KrakenClient;
import dev.talvilor.palehunger.client.PaleHungerClient;
import dev.talvilor.sporewarden.client.SporeWardenClient;
import dev.talvilor.stiltmother.client.StiltmotherClient;
import dev.talvilor.undermaw.client.UndermawClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only entry point: delegates client wiring to the boss modules and registers the config screen. */
@Mod(value = "forsaken_bosses", dist = Dist.CLIENT)
public final class TalviLorClient {

    /**
     * NeoForge builds this once on the client and passes in the mod event bus and this mod's
     * container. Each module gets the same bus and registers on it, so adding a boss means adding
     * one more call here.
     */
    public TalviLorClient(IEventBus modBus, ModContainer container) {
        BellwetherClient.register(modBus);
        StiltmotherClient.register(modBus);
        HollowTwinClient.register(modBus);
        CondorClient.register(modBus);
        KrakenClient.register(modBus);
        FrostLordClient.register(modBus);
        UndermawClient.register(modBus);
        PaleHungerClient.register(modBus);
        SporeWardenClient.register(modBus);
        DuneSovereignClient.register(modBus);

        // Use NeoForge's built-in configuration screen for this mod's config entries.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
