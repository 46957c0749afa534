// Stand-in for brigadier: com.mojang.brigadier.arguments.IntegerArgumentType, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within [minimum, maximum]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, int.class); }

    @Override public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            // A word like 1-2 gets Expected integer here, while brigadier reads every digit, dot
            // and minus and reports Invalid integer.
            throw new CommandSyntaxException(word.matches("-?[0-9.]+") ? "Invalid integer '" + word + "'" : "Expected integer");
        }
        if (value < minimum) throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + value);
        return value;
    }
}
