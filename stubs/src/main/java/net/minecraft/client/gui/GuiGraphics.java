// Stand-in for Minecraft (client): net.minecraft.client.gui.GuiGraphics, only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records what is drawn, in screen coordinates (the pose's translation and scale applied), in
 * {@link #drawn}, so the host can print a screen or the HUD.
 */
public class GuiGraphics {
    /** kind is fill, text, blit, item or tooltip; x2/y2 are the far corner, text the string, texture or item. */
    public record Drawn(String kind, int x, int y, int x2, int y2, int color, String text) {
        @Override
        public String toString() {
            return switch (kind) {
                case "fill" -> String.format("fill (%d,%d)-(%d,%d) #%08X", x, y, x2, y2, color);
                case "text" -> String.format("text (%d,%d) #%08X \"%s\"", x, y, color, text);
                default -> String.format("%s (%d,%d)-(%d,%d) %s", kind, x, y, x2, y2, text);
            };
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x2, y2, 0));
        drawn.add(new Drawn(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color, text));
    }

    /** guiWidth */
    public int m_280182_() {
        return minecraft.getWindow().m_85445_();
    }

    /** guiHeight */
    public int m_280206_() {
        return minecraft.getWindow().m_85446_();
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    /** flush */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void flush() {
        m_280262_();
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", x1, y1, x2, y2, color, null);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    /** drawString(Font, String, x, y, color, shadow): returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000; // an alpha near 0 means opaque, as in the game
        int w = font.m_92895_(text);
        record("text", x, y, x + w, y + font.f_92710_, color, text);
        return x + w + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    /** drawString(Font, Component, ...) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString(Font, FormattedCharSequence, ...) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** drawCenteredString(Font, String, ...) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(Font, Component, ...) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        record("blit", x, y, x + width, y + height, -1, String.valueOf(texture));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) record("item", x, y, x + 16, y + 16, -1, stack.m_41786_().getString());
    }

    /** renderItemDecorations: the stack count when it is not 1 */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_() || stack.m_41613_() == 1) return;
        String count = String.valueOf(stack.m_41613_());
        m_280056_(font, count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFF, true);
    }

    /** renderTooltip(Font, ItemStack, x, y) */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        String name = stack.m_41786_().getString();
        record("tooltip", x + 12, y - 12, x + 12 + font.m_92895_(name), y - 12 + font.f_92710_, -1, name);
    }
}
