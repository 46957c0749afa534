// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.client;

import java.util.Map;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Draws an NPC's registered notoriety page: title, gauge, earning lines, rarity points, milestones. */
public class NpcNotorietyPagePanel {
    private final String npcType;
    private final Component title;
    private NpcNotorietyPageSpec spec;

    public NpcNotorietyPagePanel(String npcType, Component title) {
        this.npcType = npcType;
        this.title = title;
    }

    /** Builds the page content for the local player from the registered page. */
    public void open() {
        CalnotiaRPGAPI.NotorietyPage page = CalnotiaRPGAPI.getNpcNotorietyPage(npcType);
        spec = page == null ? null : page.spec().apply(Minecraft.m_91087_().f_91074_);
    }

    public void render(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY) {
        int line = font.f_92710_ + 2;
        g.m_280614_(font, title, x, y, 0xFFFFFFFF, false);
        NpcNotorietyGaugeRenderer.render(g, font, x, y + line, width, CalnotiaRPGAPI.getClientNpcNotoriety(npcType));
        if (spec == null) return;
        int row = y + line * 4;
        for (NpcNotorietyPageSpec.Line l : spec.earnLines()) {
            if (row + line > y + height) return;
            g.m_280614_(font, Component.m_237115_(l.translationKey()), x, row, 0xFFD0D0D0, false);
            row += line;
        }
        for (Map.Entry<String, Long> e : spec.rarityPoints().entrySet()) {
            if (row + line > y + height) return;
            g.m_280056_(font, e.getKey() + ": " + e.getValue(), x, row, 0xFFB0B0B0, false);
            row += line;
        }
        if (row + line <= y + height) {
            g.m_280056_(font, "Milestones: " + java.util.Arrays.toString(spec.greetingMilestones()), x, row, 0xFFB0B0B0, false);
        }
    }

    /** The stand-in page has no buttons, so no click is taken. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        return false;
    }
}
