// Stand-in for Minecraft: net.minecraft.commands.arguments.GameProfileArgument, only the members this mod calls.
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
