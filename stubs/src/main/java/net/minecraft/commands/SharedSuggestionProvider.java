// Stand-in for Minecraft: net.minecraft.commands.SharedSuggestionProvider, only the members this mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
