/*
 * Draws an inventory layout, either a chest grid of size slots or the player's main grid, hotbar
 * and offhand, and lets clicks mark items in the food slots the server listed. slotPos is the
 * single layout function: drawing, hit-testing through slotAt and the label placement all derive
 * positions from it, and shownSlots decides which slots are visited. Each accepted click sends the
 * slot to the server at once and updates poisoned and dosesLeft locally; no reply is awaited. The
 * same pickable test guards both the hover highlight and the click, so only slots that would
 * accept a click light up.
 */
package com.calnotia.aylelrpgspells.client.gui;

import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.PoisonFoodChoicePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Shows an inventory's food slots to poison: clicking a food's slot marks one item of its stack, up to
 * the doses left. Each click sends a {@link PoisonFoodChoicePacket} straight away; the screen closes
 * once no doses remain.
 */
public class PoisonFoodChoiceScreen extends Screen {

    private static final int C_PAGE = 0xFFF5ECD7;
    private static final int C_BORDER = 0xFF8B6914;
    private static final int C_SHADOW = 0xFF3D1A05;
    private static final int C_SLOT = 0xFFD9C7A0;
    private static final int C_SLOT_EDGE = 0xFF9C8458;
    private static final int C_HOVER = 0xFF9BD17A;
    private static final int C_POISONED = 0x8836A82E;
    private static final int C_TEXT = 0xFF3A1A00;
    private static final int C_TEXT_SOFT = 0xFF8B7050;
    private static final int C_GREEN = 0xFF2E6B1F;

    private static final int SLOT = 18;
    private static final int PAD = 10;
    private static final int OFFHAND = 40;

    /**
     * Picks between the chest layout and the player layout with its extra offhand column and
     * separate hotbar row.
     */
    private final boolean playerInventory;
    private final int size;
    /**
     * Slot index to stack for the food the server offered; if entries repeat a slot, the later
     * entry wins.
     */
    private final Map<Integer, ItemStack> food = new HashMap<>();
    /**
     * Clicks made per slot; a slot can be picked until this reaches its stack's m_41613_ value.
     */
    private final Map<Integer, Integer> poisoned = new HashMap<>();
    private int dosesLeft;

    private PoisonFoodChoiceScreen(boolean playerInventory, int size, int doses, List<PoisonFoodChoicePacket.Entry> entries) {
        super(Component.m_237115_(playerInventory
                ? "screen.aylelrpgspells.poisoning.title_player"
                : "screen.aylelrpgspells.poisoning.title_chest"));
        this.playerInventory = playerInventory;
        this.size = size;
        this.dosesLeft = doses;
        for (PoisonFoodChoicePacket.Entry e : entries) {
            food.put(e.slot(), e.stack());
        }
    }

    /** Client entry point. */
    public static void open(boolean playerInventory, int size, int doses, List<PoisonFoodChoicePacket.Entry> entries) {
        Minecraft.m_91087_().m_91152_(new PoisonFoodChoiceScreen(playerInventory, size, doses, entries));
    }

    private int chestRows() {
        // Rounds up to whole rows of nine: 27 slots give 3, 10 give 2, and 0 still gives 1.
        return Math.max(1, (size + 8) / 9);
    }

    private int gridLeftOffset() {
        // The player layout reserves SLOT + 8 = 26 pixels on the left for the offhand slot.
        return playerInventory ? SLOT + 8 : 0;
    }

    private int winW() {
        // A chest window is 20 + 162 = 182 pixels wide; the player window is 20 + 26 + 162 = 208.
        return PAD * 2 + gridLeftOffset() + 9 * SLOT;
    }

    private int winH() {
        // Player layout: three main rows, a 16-pixel gap for the hotbar label, then the hotbar, 88
        // pixels; a 3-row chest is 54.
        int grid = playerInventory ? 3 * SLOT + 16 + SLOT : chestRows() * SLOT;
        // The 30 pixels below the grid hold the two footer lines placed at h - 24.
        return 22 + grid + 30;
    }

    private int winX() {
        return (this.f_96543_ - winW()) / 2;
    }

    private int winY() {
        return (this.f_96544_ - winH()) / 2;
    }

    /** Screen position of an inventory slot, or null when it is not drawn in this window. */
    private int[] slotPos(int slot) {
        int left = winX() + PAD + gridLeftOffset();
        int top = winY() + 22;
        if (!playerInventory) {
            if (slot < 0 || slot >= size) {
                return null;
            }
            return new int[]{left + slot % 9 * SLOT, top + slot / 9 * SLOT};
        }
        // Player slots 9 to 35 fill the three main rows: slot 20 gives idx 11, column 2, row 1.
        if (slot >= 9 && slot <= 35) {
            int idx = slot - 9;
            return new int[]{left + idx % 9 * SLOT, top + idx / 9 * SLOT};
        }
        int hotbarTop = top + 3 * SLOT + 16;
        if (slot >= 0 && slot <= 8) {
            return new int[]{left + slot * SLOT, hotbarTop};
        }
        if (slot == OFFHAND) {
            // The offhand sits in the reserved left column, level with the hotbar.
            return new int[]{winX() + PAD, hotbarTop};
        }
        // Any other player slot, such as armour, is never drawn.
        return null;
    }

    private int[] shownSlots() {
        if (!playerInventory) {
            int[] all = new int[size];
            for (int i = 0; i < size; i++) {
                all[i] = i;
            }
            return all;
        }
        // Player slots 0 to 35 plus the offhand, 37 entries in all.
        int[] all = new int[37];
        for (int i = 0; i < 36; i++) {
            all[i] = i;
        }
        all[36] = OFFHAND;
        return all;
    }

    private Integer slotAt(double mouseX, double mouseY) {
        // Linear scan; slots never overlap, so the first hit is the only one.
        for (int slot : shownSlots()) {
            int[] p = slotPos(slot);
            if (p != null && mouseX >= p[0] && mouseX < p[0] + SLOT && mouseY >= p[1] && mouseY < p[1] + SLOT) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = winX(), y = winY(), w = winW(), h = winH();
        g.m_280509_(x + 3, y + 3, x + w + 3, y + h + 3, C_SHADOW);
        g.m_280509_(x, y, x + w, y + h, C_PAGE);
        g.m_280509_(x, y, x + w, y + 1, C_BORDER);
        g.m_280509_(x, y + h - 1, x + w, y + h, C_BORDER);
        g.m_280509_(x, y, x + 1, y + h, C_BORDER);
        g.m_280509_(x + w - 1, y, x + w, y + h, C_BORDER);

        g.m_280653_(this.f_96547_, this.f_96539_, x + w / 2, y + 8, C_TEXT);

        if (playerInventory) {
            // Labels sit 10 pixels above their slots, inside the 16-pixel gap for the hotbar and
            // in the title band's margin for the offhand.
            int[] hotbar = slotPos(0);
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.aylelrpgspells.poisoning.hotbar"),
                    hotbar[0], hotbar[1] - 10, C_TEXT_SOFT, false);
            int[] off = slotPos(OFFHAND);
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.aylelrpgspells.poisoning.offhand"),
                    off[0], off[1] - 10, C_TEXT_SOFT, false);
        }

        Integer hoveredSlot = slotAt(mouseX, mouseY);
        for (int slot : shownSlots()) {
            int[] p = slotPos(slot);
            if (p == null) {
                continue;
            }
            ItemStack stack = food.get(slot);
            // Same test as the click handler: food present, doses left, and fewer marks than items
            // in the stack.
            boolean canPick = stack != null && dosesLeft > 0 && poisoned.getOrDefault(slot, 0) < stack.m_41613_();
            g.m_280509_(p[0], p[1], p[0] + SLOT, p[1] + SLOT, C_SLOT_EDGE);
            g.m_280509_(p[0] + 1, p[1] + 1, p[0] + SLOT - 1, p[1] + SLOT - 1,
                    hoveredSlot != null && hoveredSlot == slot && canPick ? C_HOVER : C_SLOT);
            if (stack != null) {
                g.m_280480_(stack, p[0] + 1, p[1] + 1);
                g.m_280370_(this.f_96547_, stack, p[0] + 1, p[1] + 1);
                // Tinted as soon as one item is marked, even if more could still be marked.
                if (poisoned.containsKey(slot)) {
                    g.m_280509_(p[0] + 1, p[1] + 1, p[0] + SLOT - 1, p[1] + SLOT - 1, C_POISONED);
                }
            }
        }

        int footerY = y + h - 24;
        g.m_280653_(this.f_96547_,
                Component.m_237110_("screen.aylelrpgspells.poisoning.doses", dosesLeft),
                x + w / 2, footerY, C_GREEN);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.aylelrpgspells.poisoning.hint"),
                x + w / 2, footerY + 11, C_TEXT_SOFT);
        // The tooltip is drawn after the widgets so it stays on top; it shows for any food slot,
        // pickable or not.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hoveredSlot != null && food.containsKey(hoveredSlot)) {
            g.m_280153_(this.f_96547_, food.get(hoveredSlot), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left and right clicks both mark one item.
        if (button == 0 || button == 1) {
            Integer slot = slotAt(mouseX, mouseY);
            ItemStack stack = slot == null ? null : food.get(slot);
            if (stack != null && dosesLeft > 0 && poisoned.getOrDefault(slot, 0) < stack.m_41613_()) {
                // The packet goes out before the local counts change, one per click, so the server
                // sees each dose separately.
                ModNetwork.CHANNEL.sendToServer(PoisonFoodChoicePacket.choose(slot));
                poisoned.merge(slot, 1, Integer::sum);
                // With 2 doses, two clicks on a 3-item stack leave poisoned at 2 for that slot and
                // dosesLeft at 0, which closes the screen.
                if (--dosesLeft <= 0) {
                    this.m_7379_();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** ESC does not close this screen. */
    @Override
    public boolean m_7043_() {
        // Returning false leaves spending the last dose as the way this screen closes itself.
        return false;
    }
}
