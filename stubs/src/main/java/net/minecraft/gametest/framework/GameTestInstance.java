/*
 * Stand-in for Minecraft's GameTest (net.minecraft.gametest.framework.GameTestInstance): a
 * registered test and its settings.
 */
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

public abstract class GameTestInstance {

    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }
}
