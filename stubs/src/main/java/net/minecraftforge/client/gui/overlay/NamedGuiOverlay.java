// Stand-in for Forge: net.minecraftforge.client.gui.overlay.NamedGuiOverlay, only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A HUD layer by id (the stand-in draws nothing itself). */
public record NamedGuiOverlay(ResourceLocation id) {
}
