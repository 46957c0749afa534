// Stand-in for brigadier: com.mojang.brigadier.tree.CommandNode, only the members this mod calls.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

/** One node of the command tree: a literal word (type null) or a named argument, with its children. */
public class CommandNode<S> {
    private final String name;
    @Nullable private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    @Nullable private Command<S> command;
    @Nullable private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, @Nullable ArgumentType<?> type, Predicate<S> requirement,
                       @Nullable Command<S> command, @Nullable SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    @Nullable public ArgumentType<?> getType() { return type; }
    @Nullable public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child; a child of the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> child : node.getChildren()) old.addChild(child);
    }
}
