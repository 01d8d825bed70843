/*
 * Stand-in for Minecraft's option value (net.minecraft.client.OptionInstance): holds one setting.
 */
package net.minecraft.client;

public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
