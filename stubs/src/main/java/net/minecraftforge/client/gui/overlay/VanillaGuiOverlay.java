// Stand-in for Forge: net.minecraftforge.client.gui.overlay.VanillaGuiOverlay, only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.type = new NamedGuiOverlay(new ResourceLocation("minecraft", id));
    }

    /** The overlay the host names in RenderGuiOverlayEvent for this vanilla layer. */
    public NamedGuiOverlay type() {
        return type;
    }
}
