/*
 * Stand-in for GeckoLib's typed render-data key (com.geckolib.constant.dataticket.DataTicket), reduced to what the mod calls.
 */
package com.geckolib.constant.dataticket;

public final class DataTicket<D> {
}
