// Stand-in for brigadier: com.mojang.brigadier.arguments.StringArgumentType, only the members this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
