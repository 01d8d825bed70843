/*
 * Stand-in for Minecraft's maths helpers (net.minecraft.util.Mth): plain float/double maths,
 * angles in degrees unless a name says otherwise.
 */
package net.minecraft.util;

import java.util.UUID;

public final class Mth {

    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2.0F;
    public static final float TWO_PI = PI * 2.0F;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    private Mth() {
    }

    public static float sin(double radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(double radians) {
        return (float) Math.cos(radians);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static double square(double value) {
        return value * value;
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /** a + (b - a) * delta. */
    public static float lerp(float delta, float a, float b) {
        return a + (b - a) * delta;
    }

    public static double lerp(double delta, double a, double b) {
        return a + (b - a) * delta;
    }

    /** The whole number a fraction delta of the way from a to b, rounded down. */
    public static int lerpDiscrete(float delta, int a, int b) {
        return a + floor(delta * (b - a));
    }

    /** The angle wrapped into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Moves current toward target by at most step. */
    public static float approach(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? Math.min(current + step, target) : Math.max(current - step, target);
    }

    /** Turns the angle current toward target the short way round, by at most step degrees. */
    public static float approachDegrees(float current, float target, float step) {
        float difference = wrapDegrees(target - current);
        return approach(current, current + difference, step);
    }

    /** The angle kept within max degrees of the base angle, either way round (a head within its turn of the body). */
    public static float degreesWithin(float angle, float base, float max) {
        return base + clamp(wrapDegrees(angle - base), -max, max);
    }

    /** Interpolates between two angles the short way round. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    /** A whole number in [min, max], both included. */
    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : min + random.nextInt(max - min + 1);
    }

    /** A number in [min, max). */
    public static float nextFloat(RandomSource random, float min, float max) {
        return min >= max ? min : min + random.nextFloat() * (max - min);
    }

    /** A random (version 4) UUID drawn from the given source. */
    public static UUID createInsecureUUID(RandomSource random) {
        long most = random.nextLong() & ~0xF000L | 0x4000L;
        long least = random.nextLong() & ~(3L << 62) | (2L << 62);
        return new UUID(most, least);
    }
}
