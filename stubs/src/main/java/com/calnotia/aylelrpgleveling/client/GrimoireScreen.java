// Stand-in for the aylelrpgleveling mod's class grimoire screen (host hook): shows one tab that another mod registered
// through CalnotiaRPGAPI.registerGrimoireTab, a left and a right page side by side, and hands it the mouse.
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.api.IGrimoirePage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Pages 220 and 210 wide, 490 high, with a 12 wide spine, scaled to fit and centred. */
public final class GrimoireScreen extends Screen {
    private static final int LEFT_W = 220, RIGHT_W = 210, SPINE_W = 12, WIN_W = LEFT_W + SPINE_W + RIGHT_W, WIN_H = 490;

    private final IGrimoirePage tab;
    private float scale = 1f, drawX, drawY;

    public GrimoireScreen(IGrimoirePage tab) {
        super(tab.getTabTitle());
        this.tab = tab;
    }

    @Override
    protected void m_7856_() {
        scale = Math.min(1f, Math.min(f_96543_ * 0.95f / WIN_W, f_96544_ * 0.95f / WIN_H));
        drawX = (f_96543_ - WIN_W * scale) / 2f;
        drawY = (f_96544_ - WIN_H * scale) / 2f;
        tab.setScreenTransform(drawX, drawY, scale);
        tab.onTabOpened();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(drawX, drawY, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        tab.renderLeft(g, 0, 10, 0, LEFT_W, WIN_H);
        tab.renderRight(g, 0, LEFT_W + SPINE_W + 10, 0, RIGHT_W, WIN_H);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return tab.mouseClicked(mouseX, mouseY, button, 0);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return tab.mouseDragged(mouseX, mouseY, button, dragX, dragY, 0);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return tab.mouseReleased(mouseX, mouseY, button, 0);
    }
}
