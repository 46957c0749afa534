// Stand-in for Minecraft (client): net.minecraft.client.gui.narration.NarrationElementOutput, only the members this mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /** add */
    void m_169146_(NarratedElementType type, Component text);
}
