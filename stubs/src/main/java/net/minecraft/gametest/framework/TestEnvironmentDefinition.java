/*
 * Stand-in for Minecraft's GameTest environment (net.minecraft.gametest.framework.TestEnvironmentDefinition):
 * what a batch of tests needs set up around it. AllOf is an environment made of several.
 */
package net.minecraft.gametest.framework;

import java.util.List;

public interface TestEnvironmentDefinition<S> {

    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<Object> {
    }
}
