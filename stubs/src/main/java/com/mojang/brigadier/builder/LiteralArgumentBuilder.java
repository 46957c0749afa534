// Stand-in for brigadier: com.mojang.brigadier.builder.LiteralArgumentBuilder, only the members this mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** Builds a node matched by an exact word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(literal, null, requirement, command, null);
        for (CommandNode<S> child : arguments) node.addChild(child);
        return node;
    }
}
