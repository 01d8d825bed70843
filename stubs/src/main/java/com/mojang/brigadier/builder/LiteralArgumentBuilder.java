/*
 * Stand-in for Brigadier's literal builder (com.mojang.brigadier.builder.LiteralArgumentBuilder):
 * a command tree node matching one fixed word.
 */
package com.mojang.brigadier.builder;

import java.util.Map;

/**
 * Serves as its own tree node, unlike Brigadier's builder, which makes a LiteralCommandNode
 * through build().
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean accept(String word, Map<String, Object> arguments) {
        return literal.equals(word);
    }
}
