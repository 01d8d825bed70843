/*
 * Stand-in for Minecraft's random source (net.minecraft.util.RandomSource): random numbers from a
 * java.util.Random.
 */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    /** A source with a random seed. */
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    /** A whole number in [0, bound). */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    /** A number in [0, 1). */
    float nextFloat();

    /** A number in [0, 1). */
    double nextDouble();

    double nextGaussian();

    /** The source behind create(): it hands each call to its Random. */
    record JavaRandom(Random random) implements RandomSource {

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
