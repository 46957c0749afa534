// Stand-in for brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException, only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command that cannot be parsed or run; the message tells why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
