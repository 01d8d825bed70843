/*
 * Stand-in for Minecraft's GameTest environment (net.minecraft.gametest.framework.TestEnvironmentDefinition):
 * what a batch of tests needs set up around it, set up before a test and torn down after it.
 * AllOf is an environment made of several; with none it sets up nothing.
 */
package net.minecraft.gametest.framework;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<S> {

    void setup(ServerLevel level);

    void teardown(ServerLevel level);

    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<Object> {

        @Override
        public void setup(ServerLevel level) {
            definitions.forEach(d -> d.setup(level));
        }

        @Override
        public void teardown(ServerLevel level) {
            definitions.reversed().forEach(d -> d.teardown(level));
        }
    }
}
