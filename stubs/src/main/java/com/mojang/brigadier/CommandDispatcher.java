// Stand-in for brigadier: com.mojang.brigadier.CommandDispatcher, only the members this mod calls.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * The command tree. execute splits the input at spaces and walks the tree word by word: a literal child that the
 * source may use and that equals the word wins, else the first usable argument child whose type parses the word.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        String[] words = line.split(" +");
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int at = 0;
        for (String word : words) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) next = child;
            }
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child.getType() == null || !child.canUse(source)) continue;
                try {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    if (argumentError == null) argumentError = e;
                }
            }
            if (next == null) {
                String here = line.substring(0, at + word.length()) + "<--[HERE]";
                throw new CommandSyntaxException((argumentError != null ? argumentError.getMessage() : "Unknown or incomplete command") + ": " + here);
            }
            node = next;
            at += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line + "<--[HERE]");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
