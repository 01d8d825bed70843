/*
 * Stand-in for Minecraft's synced entity data (net.minecraft.network.syncher.SynchedEntityData), reduced to what the mod calls.
 */
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
