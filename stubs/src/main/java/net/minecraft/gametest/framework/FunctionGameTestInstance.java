/*
 * Stand-in for Minecraft's function-backed GameTest
 * (net.minecraft.gametest.framework.FunctionGameTestInstance): a test whose body is the function
 * registered under its key in the TEST_FUNCTION registry.
 */
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {

    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
            TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }
}
