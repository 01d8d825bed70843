/*
 * Stand-in for Minecraft's function-backed GameTest
 * (net.minecraft.gametest.framework.FunctionGameTestInstance): a test whose body is the function
 * registered under its key in the TEST_FUNCTION registry.
 */
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {

    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
            TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    /** Runs the registered function; a test whose function is not registered fails. */
    @Override
    public void run(GameTestHelper helper) {
        Consumer<GameTestHelper> body = RegistryAccess.GAME.lookupOrThrow(Registries.TEST_FUNCTION)
                .getValue(function.identifier());
        if (body == null) {
            helper.fail("No test function " + function.identifier());
        }
        body.accept(helper);
    }
}
