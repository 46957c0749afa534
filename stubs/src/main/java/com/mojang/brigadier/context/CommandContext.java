// Stand-in for brigadier: com.mojang.brigadier.context.CommandContext, only the members this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
