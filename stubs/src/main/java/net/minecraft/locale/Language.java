/*
 * Stand-in for Minecraft's translation table (net.minecraft.locale.Language), reduced to what the mod calls.
 */
package net.minecraft.locale;

public class Language {
}
