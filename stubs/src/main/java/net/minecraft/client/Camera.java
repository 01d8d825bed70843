/*
 * Stand-in for Minecraft's client camera (net.minecraft.client.Camera), reduced to what the mod calls.
 */
package net.minecraft.client;

public class Camera {
}
