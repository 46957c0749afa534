/*
 * Holds a player's spell bar as an ordered list of slots, each holding a spell id or null for an
 * empty slot. The slot count starts at a configured value and changes one slot at a time, limited
 * by a configured maximum and a floor of one. equipSpell keeps any spell id in at most one slot.
 * save writes a version marker, the count and one string per slot, using an empty string for an
 * empty slot, and load reads this back, clamping the count to the current limits.
 */
package com.calnotia.aylelrpgspells.data;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class EquippedSpellsData {

    private static final String KEY_BAR_VERSION = "barVersion";
    private static final int BAR_VERSION = 2;

    private final List<String> equippedSlots = new ArrayList<>();

    public EquippedSpellsData() {
        // The starting count is read from the config each time a bar is constructed.
        for (int i = 0; i < getStartingSlots(); i++) {
            equippedSlots.add(null);
        }
    }

    public static int getStartingSlots() {
        // The config value is truncated and clamped to the range 1..max: with starting_slots 10
        // and max_slots 7 this gives 7, 2.9 gives 2, and 0 gives 1.
        return Math.max(1, Math.min(getMaxSlots(),
                (int) JsonConfigManager.getSystemDouble("spell_bar", "starting_slots", 1)));
    }

    public static int getMaxSlots() {
        return Math.max(1, (int) JsonConfigManager.getSystemDouble("spell_bar", "max_slots", 7));
    }

    public int getSlotCount() {
        return equippedSlots.size();
    }

    public String getSpellInSlot(int slot) {
        if (slot < 0 || slot >= equippedSlots.size())
            return null;
        return equippedSlots.get(slot);
    }

    public int getSlotOf(String spellId) {
        if (spellId == null)
            return -1;
        return equippedSlots.indexOf(spellId);
    }

    public void equipSpell(int slot, String spellId) {
        if (slot < 0 || slot >= equippedSlots.size())
            return;
        // Equipping a spell that already sits elsewhere first clears its old slot. Moving a spell
        // from slot 2 to slot 0 therefore leaves slot 2 empty. A null id finds no slot, so the
        // call just empties the target slot.
        int existing = getSlotOf(spellId);
        if (existing != -1) {
            equippedSlots.set(existing, null);
        }
        equippedSlots.set(slot, spellId);
    }

    public void unequipSlot(int slot) {
        if (slot < 0 || slot >= equippedSlots.size())
            return;
        equippedSlots.set(slot, null);
    }

    public boolean addSlot() {
        // Compared against the current maximum: if the config maximum drops below the bar size, no
        // slot is added, but existing slots are not trimmed here.
        if (equippedSlots.size() >= getMaxSlots())
            return false;
        equippedSlots.add(null);
        return true;
    }

    public void removeLastSlot() {
        // The bar never shrinks below one slot.
        if (equippedSlots.size() > 1) {
            equippedSlots.remove(equippedSlots.size() - 1);
        }
    }

    /**
     * Synced slots are taken as given, with no clamp to the maximum. Empty strings become null,
     * and an empty array still yields one empty slot.
     */
    public void setFromSync(String[] slots) {
        equippedSlots.clear();
        for (String s : slots) {
            equippedSlots.add(s == null || s.isEmpty() ? null : s);
        }
        if (equippedSlots.isEmpty()) {
            equippedSlots.add(null);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(KEY_BAR_VERSION, BAR_VERSION);
        tag.m_128405_("slotCount", equippedSlots.size());
        for (int i = 0; i < equippedSlots.size(); i++) {
            String spell = equippedSlots.get(i);
            tag.m_128359_("slot_" + i, spell != null ? spell : "");
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        equippedSlots.clear();
        int count;
        // Tags without the version marker ignore any stored count and use the configured starting
        // count instead.
        if (tag.m_128441_(KEY_BAR_VERSION)) {
            count = tag.m_128451_("slotCount");
        } else {
            count = getStartingSlots();
        }
        // Clamped to 1..max: a saved count of 9 with max_slots 7 reads only slots 0 to 6, and the
        // rest are dropped.
        count = Math.max(1, Math.min(count, getMaxSlots()));
        for (int i = 0; i < count; i++) {
            String val = tag.m_128461_("slot_" + i);
            equippedSlots.add(val.isEmpty() ? null : val);
        }
    }
}
