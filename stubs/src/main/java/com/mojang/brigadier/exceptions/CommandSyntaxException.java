/*
 * Stand-in for Brigadier's command error (com.mojang.brigadier.exceptions.CommandSyntaxException):
 * a command that cannot be parsed or run, with the reason as its message.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
