/*
 * Stand-in for NeoForge's GameTest registration event
 * (net.neoforged.neoforge.event.RegisterGameTestsEvent): posted on the mod bus; mods declare test
 * environments and tests, which go into the TEST_ENVIRONMENT and TEST_INSTANCE registries.
 */
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {

    /** Registers an environment made of all the given definitions (none: a plain environment). */
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?>... definitions) {
        TestEnvironmentDefinition<?> environment = new TestEnvironmentDefinition.AllOf(List.of(definitions));
        return RegistryAccess.GAME.<TestEnvironmentDefinition<?>>lookupOrThrow(Registries.TEST_ENVIRONMENT)
                .register(id, environment);
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        RegistryAccess.GAME.<GameTestInstance>lookupOrThrow(Registries.TEST_INSTANCE).register(id, test);
    }
}
