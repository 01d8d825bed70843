/*
 * Stand-in for Minecraft's interaction outcome (net.minecraft.world.InteractionResult): what using
 * an item or block came to. Each outcome is one named constant.
 */
package net.minecraft.world;

public interface InteractionResult {

    InteractionResult SUCCESS = new Outcome("success");
    /** Succeeded, with the effects happening on the server side. */
    InteractionResult SUCCESS_SERVER = new Outcome("success_server");
    InteractionResult CONSUME = new Outcome("consume");
    InteractionResult FAIL = new Outcome("fail");
    /** Nothing happened; the use passes on to whatever comes next. */
    InteractionResult PASS = new Outcome("pass");

    record Outcome(String name) implements InteractionResult {
    }
}
