/*
 * Defines the arcane transfer spell as one shared instance: it supplies its book item, its config
 * defaults, clamped getters for distance and trap values, and two milestones unlocked at levels 10
 * and 20. Casting is handed entirely to ArcaneSpellManager.castTransfer, which receives this
 * definition and the spell level and can read the getters here for distance and trap settings.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcaneSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class ArcaneTransferSpellDefinition extends MageElementalSpellDefinition {
    public static final ArcaneTransferSpellDefinition INSTANCE = new ArcaneTransferSpellDefinition();
    public static final String ID = "arcane_transfer";
    public static final String MILESTONE_DOUBLE = "arcane_transfer_double";
    public static final String MILESTONE_TRAP = "arcane_transfer_trap";

    private ArcaneTransferSpellDefinition() {
        super(ID, SpellElementType.ARCANE, 20, 3, 300, 0, 0.0D, 0.0D, 0.0D, 0.0D,
                "cast_channel", false);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.ARCANE_TRANSFER_BOOK.get();
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("distance_blocks", 8.0D);
        entry.addProperty("trap_radius_blocks", 2.5D);
        entry.addProperty("trap_slow_percent", 30.0D);
        entry.addProperty("trap_slow_ticks", 40);
    }

    /**
     * Each getter clamps the configured value into a fixed range, so a distance of 25 becomes 20
     * and a distance of 1 becomes 2. Trap slow ticks only get a lower bound of 1.
     */
    public double getDistance() { return Math.max(2.0D, Math.min(20.0D, num("distance_blocks", 8.0D))); }
    public double getTrapRadius() { return Math.max(0.5D, Math.min(8.0D, num("trap_radius_blocks", 2.5D))); }
    public double getTrapSlowPercent() { return Math.max(0.0D, Math.min(90.0D, num("trap_slow_percent", 30.0D))); }
    public int getTrapSlowTicks() { return Math.max(1, whole("trap_slow_ticks", 40)); }

    @Override
    public int getMaxCharges(int spellLevel) { return hasMilestone(MILESTONE_DOUBLE, spellLevel) ? 2 : 1; }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_DOUBLE);
        milestones.addProperty("20", MILESTONE_TRAP);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_DOUBLE.equals(effectId)) return milestone("double");
        // The trap text shows ticks as seconds, so the default 40 ticks reads as 2. Radius and
        // percent are shown as clamped by their getters.
        if (MILESTONE_TRAP.equals(effectId)) return milestone("trap", fmt(getTrapRadius()), fmt(getTrapSlowPercent()), fmt(getTrapSlowTicks() / 20.0D));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The description shows only the clamped distance, formatted the same way as the milestone
        // numbers.
        return new Object[] { fmt(getDistance()) };
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        ArcaneSpellManager.castTransfer(player, this, spellLevel);
    }
}
