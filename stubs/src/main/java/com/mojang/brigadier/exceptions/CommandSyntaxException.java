// Stand-in for brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException, only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
