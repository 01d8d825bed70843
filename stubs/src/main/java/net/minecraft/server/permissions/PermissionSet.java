/*
 * Stand-in for Minecraft's permission set (net.minecraft.server.permissions.PermissionSet), reduced to what the mod calls.
 */
package net.minecraft.server.permissions;

public interface PermissionSet {
}
