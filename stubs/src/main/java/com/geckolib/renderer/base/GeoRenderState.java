/*
 * Stand-in for GeckoLib's render-state extension (com.geckolib.renderer.base.GeoRenderState): data
 * that renderers attach to a render state under DataTickets and read back later in the same frame.
 */
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import org.jspecify.annotations.Nullable;

public interface GeoRenderState {
    <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data);

    /** The value stored under the ticket, or the default when nothing is stored. */
    <D> @Nullable D getOrDefaultGeckolibData(DataTicket<D> ticket, @Nullable D defaultValue);
}
