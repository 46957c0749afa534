/*
 * Shows a centred, scrollable, name-filtered list of the entries handed to open and sends the
 * clicked entry's uuid to the server. refilter rebuilds shown from all whenever the search text
 * changes, and both the drawing code and the click handler index shown from scroll, so the rows
 * drawn are exactly the rows that can be clicked. Faces are built lazily while drawing and kept in
 * faces for the screen's lifetime. Window position is recomputed from f_96543_ and f_96544_ on
 * every call rather than stored.
 */
package com.calnotia.aylelrpgspells.client.gui;

import com.calnotia.aylelrpgspells.network.DisguiseChoicePacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Searchable list of disguise targets. Players are shown with their head (built via
 * {@link PlayerFaceRenderer} from the entry's skin textures property) and name;
 * choosing one sends a {@link DisguiseChoicePacket} back carrying that uuid.
 */
public class DisguiseChoiceScreen extends Screen {

    private static final int C_PAGE = 0xFFF5ECD7;
    private static final int C_BORDER = 0xFF8B6914;
    private static final int C_SHADOW = 0xFF3D1A05;
    private static final int C_ROW_HOVER = 0xFFE8CC8A;
    private static final int C_TEXT = 0xFF3A1A00;
    private static final int C_TEXT_SOFT = 0xFF8B7050;
    private static final int C_ONLINE = 0xFF2E6B1F;

    private static final int WIN_W = 220;
    private static final int ROW_H = 20;
    private static final int ROWS = 8;

    /**
     * Immutable snapshot of the entries given to open; it is never filtered in place, so clearing
     * the search brings every entry back.
     */
    private final List<DisguiseChoicePacket.Entry> all;
    /**
     * Entries of all whose name contains the current query, in their original order; rebuilt only
     * by refilter.
     */
    private final List<DisguiseChoicePacket.Entry> shown = new ArrayList<>();
    /**
     * Keyed by uuid, so the first skin seen for a uuid is kept even if a later entry with the same
     * uuid carries another.
     */
    private final Map<UUID, ResourceLocation> faces = new HashMap<>();

    private EditBox search;
    /**
     * Index in shown of the top drawn row; the wheel handler keeps it between 0 and shown.size() -
     * ROWS, and refilter resets it.
     */
    private int scroll;

    private DisguiseChoiceScreen(List<DisguiseChoicePacket.Entry> entries) {
        super(Component.m_237115_("screen.aylelrpgspells.disguise.title"));
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach this screen.
        this.all = List.copyOf(entries);
    }

    /** Client entry point. */
    public static void open(List<DisguiseChoicePacket.Entry> entries) {
        Minecraft.m_91087_().m_91152_(new DisguiseChoiceScreen(entries));
    }

    private int winX() {
        return (this.f_96543_ - WIN_W) / 2;
    }

    private int winH() {
        // Title band, search band, eight rows and a footer: 22 + 22 + 8 * 20 + 16 = 220 pixels.
        return 22 + 22 + ROWS * ROW_H + 16;
    }

    private int winY() {
        return (this.f_96544_ - winH()) / 2;
    }

    private int listY() {
        // The search box spans winY() + 22 to winY() + 38, so rows start 6 pixels below it and end
        // at listY() + 160, leaving the footer for the range counter.
        return winY() + 44;
    }

    @Override
    protected void m_7856_() {
        this.search = new EditBox(this.f_96547_, winX() + 10, winY() + 22, WIN_W - 20, 16,
                Component.m_237115_("screen.aylelrpgspells.disguise.search"));
        this.search.m_257771_(Component.m_237115_("screen.aylelrpgspells.disguise.search")
                .m_130938_(s -> s.m_178520_(C_TEXT_SOFT)));
        // Every edit refilters, which also scrolls back to the top.
        this.search.m_94151_(q -> refilter());
        m_142416_(this.search);
        m_264313_(this.search);
        // Fills shown before the first frame; with an empty box every entry matches.
        refilter();
    }

    private void refilter() {
        // Treats a missing search box as an empty query, which keeps all entries.
        String q = this.search == null ? "" : this.search.m_94155_().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (DisguiseChoicePacket.Entry e : all) {
            if (q.isEmpty() || e.name().toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(e);
            }
        }
        // Without this reset, a shorter list could leave scroll past its end and draw no rows.
        scroll = 0;
    }

    /** The player's head, built from their skin textures property (cached). */
    private ResourceLocation faceOf(DisguiseChoicePacket.Entry e) {
        return faces.computeIfAbsent(e.id(), id -> {
            GameProfile profile = new GameProfile(id, e.name());
            // An empty skin leaves the profile without a textures property.
            if (!e.skin().isEmpty()) {
                profile.getProperties().put("textures", new Property("textures", e.skin()));
            }
            return Minecraft.m_91087_().m_91109_().m_240306_(profile);
        });
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = winX(), y = winY(), h = winH();
        // Shadow offset 3 pixels down and right, then the page, then four one-pixel border strips
        // over its edges.
        g.m_280509_(x + 3, y + 3, x + WIN_W + 3, y + h + 3, C_SHADOW);
        g.m_280509_(x, y, x + WIN_W, y + h, C_PAGE);
        g.m_280509_(x, y, x + WIN_W, y + 1, C_BORDER);
        g.m_280509_(x, y + h - 1, x + WIN_W, y + h, C_BORDER);
        g.m_280509_(x, y, x + 1, y + h, C_BORDER);
        g.m_280509_(x + WIN_W - 1, y, x + WIN_W, y + h, C_BORDER);

        g.m_280653_(this.f_96547_, this.f_96539_, x + WIN_W / 2, y + 8, C_TEXT);

        int listTop = listY();
        if (shown.isEmpty()) {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.aylelrpgspells.disguise.empty"),
                    x + WIN_W / 2, listTop + 10, C_TEXT_SOFT);
        }
        // Draws at most ROWS entries starting at scroll, stopping early when shown runs out.
        for (int i = 0; i < ROWS && (scroll + i) < shown.size(); i++) {
            DisguiseChoicePacket.Entry e = shown.get(scroll + i);
            int ry = listTop + i * ROW_H;
            // Same bounds the click handler tests, so a highlighted row is the one a click picks.
            boolean hover = mouseX >= x + 6 && mouseX < x + WIN_W - 6 && mouseY >= ry && mouseY < ry + ROW_H;
            if (hover) {
                g.m_280509_(x + 6, ry, x + WIN_W - 6, ry + ROW_H, C_ROW_HOVER);
            }
            PlayerFaceRenderer.m_280354_(g, faceOf(e), x + 10, ry + 2, 16);
            g.m_280056_(this.f_96547_, e.name(), x + 32, ry + (ROW_H - 8) / 2, C_TEXT, false);
            if (e.online()) {
                Component tag = Component.m_237115_("screen.aylelrpgspells.disguise.online");
                // Right-aligned: the tag's width is subtracted so it ends 12 pixels inside the
                // right edge.
                g.m_280614_(this.f_96547_, tag, x + WIN_W - 12 - this.f_96547_.m_92852_(tag),
                        ry + (ROW_H - 8) / 2, C_ONLINE, false);
            }
        }
        if (shown.size() > ROWS) {
            // With 11 matches and scroll 3 this reads "4–11 / 11"; it appears only when not
            // everything fits.
            String count = (scroll + 1) + "–" + Math.min(shown.size(), scroll + ROWS) + " / " + shown.size();
            g.m_280137_(this.f_96547_, count, x + WIN_W / 2, listTop + ROWS * ROW_H + 1, C_TEXT_SOFT);
        }
        // Called last so the search box draws over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = winX();
            int listTop = listY();
            if (mouseX >= x + 6 && mouseX < x + WIN_W - 6 && mouseY >= listTop && mouseY < listTop + ROWS * ROW_H) {
                // Row from the offset into the list: with scroll 3 and mouseY = listTop + 45, idx
                // = 3 + 2 = 5.
                int idx = scroll + (int) ((mouseY - listTop) / ROW_H);
                // Rows below the end of a short list fall through to the default handling.
                if (idx >= 0 && idx < shown.size()) {
                    ModNetwork.CHANNEL.sendToServer(DisguiseChoicePacket.choose(shown.get(idx).id()));
                    this.m_7379_();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, shown.size() - ROWS);
        // signum moves one row per wheel event whatever its size; a positive delta moves toward
        // the top. With 11 entries scroll stays within 0 to 3.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    /** ESC does not close this screen. */
    @Override
    public boolean m_7043_() {
        // Returning false means this screen closes itself only through the m_7379_ call after a
        // choice.
        return false;
    }
}
