// Stand-in for Minecraft: net.minecraft.commands.arguments.EntityArgument, only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
