/*
 * Stand-in for Minecraft's GameTest (net.minecraft.gametest.framework.GameTestInstance): a
 * registered test and its settings; run starts the test's body on its helper.
 */
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

public abstract class GameTestInstance {

    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    /** Starts the test on its first tick. */
    public abstract void run(GameTestHelper helper);
}
