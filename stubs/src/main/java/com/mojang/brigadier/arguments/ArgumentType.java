// Stand-in for brigadier: com.mojang.brigadier.arguments.ArgumentType, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one space-separated word of a command into a value (the library reads from a StringReader). */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
