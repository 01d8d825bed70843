/*
 * Stand-in for Minecraft's GameTest failure (net.minecraft.gametest.framework.GameTestAssertException):
 * thrown to fail a test, with its message and the test tick it happened at.
 */
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

public class GameTestAssertException extends RuntimeException {

    public GameTestAssertException(Component description, int tick) {
        super(description.getString() + " (tick " + tick + ")");
    }
}
