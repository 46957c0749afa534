// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws a notoriety level and the progress bar toward the next level. */
public final class NpcNotorietyGaugeRenderer {
    private NpcNotorietyGaugeRenderer() {
    }

    public static void render(GuiGraphics g, Font font, int x, int y, int width, CalnotiaRPGAPI.NpcNotoriety notoriety) {
        g.m_280056_(font, "Notoriety " + notoriety.level() + " (" + notoriety.points() + ")", x, y, 0xFFE0C080, false);
        int barY = y + font.f_92710_ + 4;
        g.m_280509_(x, barY, x + width, barY + 6, 0xFF202020);
        int filled = (int) (width * notoriety.progress());
        if (filled > 0) g.m_280509_(x, barY, x + filled, barY + 6, 0xFFE0C080);
    }
}
