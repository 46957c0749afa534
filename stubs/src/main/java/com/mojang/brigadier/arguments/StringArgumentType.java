// Stand-in for brigadier: com.mojang.brigadier.arguments.StringArgumentType, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single word made of 0-9, A-Z, a-z, _, -, . and +. */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(String word) throws CommandSyntaxException {
        for (char c : word.toCharArray()) {
            boolean ok = c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
            // Brigadier instead ends the word at this character and fails on the leftover text;
            // this message is the stub's own.
            if (!ok) throw new CommandSyntaxException("Invalid character '" + c + "' in word '" + word + "'");
        }
        return word;
    }
}
