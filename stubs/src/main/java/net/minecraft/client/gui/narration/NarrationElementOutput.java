// Stand-in for Minecraft (client): net.minecraft.client.gui.narration.NarrationElementOutput, only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
