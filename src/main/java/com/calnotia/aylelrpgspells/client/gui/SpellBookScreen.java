/*
 * Shows a two-page book window scaled to fit the screen, and passes page content and mouse input
 * to SpellGrimoireRenderer.INSTANCE. m_7856_ computes one scale and offset, gives them to the
 * renderer, then places the close button in screen coordinates. The render pass draws the book in
 * fixed 442x490 layout units under a pose translate-and-scale, so layout and button placement must
 * agree on drawX, drawY and scale. Mouse presses, drags and releases go to the renderer first and
 * reach the base screen only when it returns false.
 */
package com.calnotia.aylelrpgspells.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SpellBookScreen extends Screen {

    /**
     * Layout units before scaling: left page spans 0..220, the spine 220..232 and the right page
     * 232..442.
     */
    private static final int LEFT_W  = 220;
    private static final int RIGHT_W = 210;
    private static final int SPINE_W =  12;
    private static final int WIN_W   = LEFT_W + SPINE_W + RIGHT_W; // 442
    private static final int WIN_H   = 490;

    // ── Colors ─────────────────────────────────────────────────────────────────
    private static final int C_PAGE_L      = -660265;
    private static final int C_PAGE_R      = -857904;
    private static final int C_SPINE       = -9750006;
    private static final int C_BORDER      = -7640812;
    private static final int C_ORNAMENT    = -6260688;
    private static final int C_BTN_BG      = -2836358;
    private static final int C_BTN_HOVER   = -1520502;
    private static final int C_BTN_DISABLED= -5597072;
    private static final int C_BTN_BORDER  = -7640812;
    private static final int C_BTN_TEXT    = -12969472;
    private static final int C_BTN_TEXT_DIS= -7638960;

    /**
     * Written in m_7856_ and read by bx, by, bw and m_88315_; scale starts at 1 and is capped at 1
     * there.
     */
    private float scale  = 1f;
    private float drawX  = 0f;
    private float drawY  = 0f;
    /**
     * Book origin in layout units, kept at 0 because the pose translation by drawX, drawY already
     * supplies the on-screen offset.
     */
    private int   winX;
    private int   winY;
    private int   lx;   // left panel x
    private int   rx;   // right panel x

    public SpellBookScreen() {
        super(Component.m_237115_("spell.aylelrpgspells.grimoire.screen_title"));
    }

    @Override
    protected void m_7856_() {
        // For extents 400x300: scaleW = 380/442 ≈ 0.86 and scaleH = 285/490 ≈ 0.58, so scale ≈
        // 0.58. For 1000x800 both exceed 1 and scale stays 1, so the book is never enlarged.
        float scaleW = (float) f_96543_  * 0.95f / WIN_W;
        float scaleH = (float) f_96544_ * 0.95f / WIN_H;
        scale = Math.min(1f, Math.min(scaleW, scaleH));

        // Centers the scaled window: 400x300 at scale 0.58 gives drawX ≈ (400 - 257)/2 ≈ 71.5 and
        // drawY = (300 - 285)/2 = 7.5.
        drawX = ((float) f_96543_  - WIN_W * scale) / 2f;
        drawY = ((float) f_96544_ - WIN_H * scale) / 2f;

        winX = 0;
        winY = 0;
        // Content origins sit 10 units inside each page: lx = 10 and rx = 220 + 12 + 10 = 242.
        lx   = winX + 10;
        rx   = winX + LEFT_W + SPINE_W + 10;

        // The transform is handed over before onOpened so the renderer holds current values. Its
        // mouse handlers receive raw screen coordinates.
        SpellGrimoireRenderer.INSTANCE.setTransform(drawX, drawY, scale);
        SpellGrimoireRenderer.INSTANCE.onOpened();

        // Must come after drawX, drawY and scale are set, because button positions are derived
        // from them.
        rebuildButtons();
    }

    // ── Button scale helpers ───────────────────────────────────────────────────
    private int bx(int lx) { return (int) (drawX + lx * scale); }
    private int by(int ly) { return (int) (drawY + ly * scale); }
    /**
     * Keeps sizes at least 4 pixels: bw(14) at scale 0.25 gives 3, raised to 4.
     */
    private int bw(int ls) { return Math.max(4, (int) (ls * scale)); }

    private static class GrimoireButton extends AbstractButton {
        @FunctionalInterface interface OnPress { void onPress(GrimoireButton btn); }
        private final OnPress onPress;
        GrimoireButton(int x, int y, int w, int h, Component label, OnPress onPress) {
            super(x, y, w, h, label);
            this.onPress = onPress;
        }
        @Override public void m_5691_() { onPress.onPress(this); }
        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            // A disabled state takes precedence over hover; text and border colors switch only on
            // the enabled state.
            int bg     = !m_142518_() ? C_BTN_DISABLED : m_274382_() ? C_BTN_HOVER : C_BTN_BG;
            int tc     = m_142518_() ? C_BTN_TEXT : C_BTN_TEXT_DIS;
            int border = m_142518_() ? C_BTN_BORDER : -6651808;
            g.m_280509_(x, y, x + w, y + h, bg);
            g.m_280509_(x,         y,         x + w,     y + 1,     border);
            g.m_280509_(x,         y + h - 1, x + w,     y + h,     border);
            g.m_280509_(x,         y,         x + 1,     y + h,     border);
            g.m_280509_(x + w - 1, y,         x + w,     y + h,     border);
            Font font = Minecraft.m_91087_().f_91062_;
            String label = m_6035_().getString();
            // Shrink the label to fit inside the button
            float s = Math.min(1f, Math.min((float)(w - 6) / Math.max(1, font.m_92895_(label)), (h - 2) / 8f));
            // Label scale s is the smallest of 1, the width fit and the height fit. For w 55, h 7
            // and a label 60 wide: (7-2)/8 = 0.625 and 49/60 ≈ 0.82, so s = 0.625. The text is
            // then drawn centered on the translated button midpoint.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280056_(font, label, -font.m_92895_(label) / 2, -4, tc, false);
            g.m_280168_().m_85849_();
        }
        @Override protected void m_168797_(NarrationElementOutput out) { m_168802_(out); }
    }

    private void rebuildButtons() {
        m_169413_();
        // Occupies layout x 282..392 and y 468..482, the lower area of the right page. Height also
        // goes through bw, so it too is at least 4 pixels.
        m_142416_(new GrimoireButton(bx(282), by(468), bw(110), bw(14),
                Component.m_237115_("spell.aylelrpgspells.grimoire.close"),
                btn -> m_7379_()));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the push so it stays unscaled. Each push needs its
        // matching pop before super draws widgets.
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(drawX, drawY, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        drawBookThickness(g);
        drawBook(g);
        // Page content gets the inset origins lx and rx with the full page widths, in the same
        // scaled layout space as the book.
        SpellGrimoireRenderer.INSTANCE.renderLeft(g, lx, winY, LEFT_W, WIN_H);
        SpellGrimoireRenderer.INSTANCE.renderRight(g, rx, winY, RIGHT_W, WIN_H);
        g.m_280168_().m_85849_();
        // super.render draws the Close button after the pop so it stays at proper screen scale
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Drawn before the pages, so each layer stays visible only along the edges it is offset past.
     */
    private void drawBookThickness(GuiGraphics g) {
        // Shadow layers behind the left page (offset 1,2,3,4 px to the left and below)
        g.m_280509_(winX - 1, winY + 1, winX + LEFT_W - 1, winY + WIN_H + 1, -2442600);
        g.m_280509_(winX - 2, winY + 2, winX + LEFT_W - 2, winY + WIN_H + 2, -3101052);
        g.m_280509_(winX - 3, winY + 3, winX + LEFT_W - 3, winY + WIN_H + 3, -7644646);
        g.m_280509_(winX - 4, winY + 4, winX + LEFT_W - 4, winY + WIN_H + 4, -12772859);
        // Shadow layers behind the right page (offset 1,2,3,4 px to the right and below)
        g.m_280509_(winX + LEFT_W + SPINE_W + 1, winY + 1, winX + WIN_W + 1, winY + WIN_H + 1, -2442600);
        g.m_280509_(winX + LEFT_W + SPINE_W + 2, winY + 2, winX + WIN_W + 2, winY + WIN_H + 2, -3101052);
        g.m_280509_(winX + LEFT_W + SPINE_W + 3, winY + 3, winX + WIN_W + 3, winY + WIN_H + 3, -7644646);
        g.m_280509_(winX + LEFT_W + SPINE_W + 4, winY + 4, winX + WIN_W + 4, winY + WIN_H + 4, -12772859);
    }

    private void drawBook(GuiGraphics g) {
        // Page backgrounds
        g.m_280509_(winX,                   winY, winX + LEFT_W,        winY + WIN_H, C_PAGE_L);
        g.m_280509_(winX + LEFT_W + SPINE_W, winY, winX + WIN_W,        winY + WIN_H, C_PAGE_R);

        // Spine
        g.m_280509_(winX + LEFT_W, winY, winX + LEFT_W + SPINE_W, winY + WIN_H, C_SPINE);

        // Full page borders (including spine side)
        drawBorder(g, winX,                   winY, LEFT_W,  WIN_H);
        drawBorder(g, winX + LEFT_W + SPINE_W, winY, RIGHT_W, WIN_H);

        // Corner ornaments
        drawCorners(g, winX,                   winY, LEFT_W,  WIN_H);
        drawCorners(g, winX + LEFT_W + SPINE_W, winY, RIGHT_W, WIN_H);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A true result from the renderer consumes the event, so the close button never sees
        // clicks the renderer handles.
        if (SpellGrimoireRenderer.INSTANCE.mouseClicked(mouseX, mouseY, button)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (SpellGrimoireRenderer.INSTANCE.mouseDragged(mouseX, mouseY, button)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (SpellGrimoireRenderer.INSTANCE.mouseReleased(mouseX, mouseY, button)) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    // ── Drawing helpers ───────────────────────────────────────────────────────

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        // Each border is four strips one unit thick lying inside the rectangle, so the page fill
        // under them is covered, not extended.
        g.m_280509_(x,         y,         x + w,     y + 1,     C_BORDER);
        g.m_280509_(x,         y + h - 1, x + w,     y + h,     C_BORDER);
        g.m_280509_(x,         y,         x + 1,     y + h,     C_BORDER);
        g.m_280509_(x + w - 1, y,         x + w,     y + h,     C_BORDER);
    }

    private void drawCorners(GuiGraphics g, int x, int y, int w, int h) {
        // Each corner gets an L of two 6-unit strips, inset 3 units. For the left page (x 0, w
        // 220), the top-right horizontal strip spans x 211..217 and the vertical one spans x
        // 216..217, y 3..9.
        int s = 6;
        int c = C_ORNAMENT;
        // Top-left
        g.m_280509_(x + 3,         y + 3,         x + 3 + s, y + 4,      c);
        g.m_280509_(x + 3,         y + 3,         x + 4,     y + 3 + s,  c);
        // Top-right
        g.m_280509_(x + w - 3 - s, y + 3,         x + w - 3, y + 4,      c);
        g.m_280509_(x + w - 4,     y + 3,         x + w - 3, y + 3 + s,  c);
        // Bottom-left
        g.m_280509_(x + 3,         y + h - 4,     x + 3 + s, y + h - 3,  c);
        g.m_280509_(x + 3,         y + h - s - 3, x + 4,     y + h - 3,  c);
        // Bottom-right
        g.m_280509_(x + w - 3 - s, y + h - 4,     x + w - 3, y + h - 3,  c);
        g.m_280509_(x + w - 4,     y + h - s - 3, x + w - 3, y + h - 3,  c);
    }

    @Override
    public boolean m_7043_() { return false; }
}
