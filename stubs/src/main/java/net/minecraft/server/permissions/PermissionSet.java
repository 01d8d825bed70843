/*
 * Stand-in for Minecraft's permission set (net.minecraft.server.permissions.PermissionSet): which
 * command permission levels (0 everyone, 2 game masters, 4 owners) a command source holds.
 */
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {

    PermissionSet ALL_PERMISSIONS = level -> true;
    PermissionSet NO_PERMISSIONS = level -> level <= 0;

    boolean hasPermission(int level);
}
