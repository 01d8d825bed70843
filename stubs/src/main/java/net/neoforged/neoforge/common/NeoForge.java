/*
 * Stand-in for NeoForge's game event bus (net.neoforged.neoforge.common.NeoForge): the one bus
 * for game events (joins, damage, ticks, tooltips, commands). It is the real event bus library.
 */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
