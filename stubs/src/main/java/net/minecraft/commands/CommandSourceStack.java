// Stand-in for Minecraft: net.minecraft.commands.CommandSourceStack, only the members this mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
