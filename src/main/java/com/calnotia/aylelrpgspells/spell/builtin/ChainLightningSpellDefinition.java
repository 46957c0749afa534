/*
 * Defines the chain lightning spell as a single shared instance. It passes fixed base values to
 * the elemental superclass, adds the bounce settings to the config defaults and reads them back
 * clamped. The cast itself is handed to ElementalSpellManager.castChainLightning, together with
 * this definition and the spell level. The bounce count switches from bounces to bounces_milestone
 * once the chain_more_bounces milestone applies. chain_no_loss is declared and described here, but
 * no method in this class reads it.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Chaine de foudre (Mage, element FOUDRE) : l'eclair frappe la cible puis rebondit sur les mobs
 * proches, {@code bounces} rebonds maximum dans un rayon de {@code bounce_range_blocks}, en perdant
 * {@code bounce_damage_loss_percent} % de degats a chaque rebond.
 *
 * <p>Palier niv 10 ({@code chain_more_bounces}) : plus de rebonds. Niv 20
 * ({@code chain_no_loss}) : les rebonds ne perdent plus de degats.</p>
 */
public class ChainLightningSpellDefinition extends MageElementalSpellDefinition {

    /**
     * The constructor is private, so every config read and cast goes through this one instance.
     */
    public static final ChainLightningSpellDefinition INSTANCE = new ChainLightningSpellDefinition();

    public static final String ID = "chain_lightning";

    public static final String MILESTONE_MORE_BOUNCES = "chain_more_bounces";
    public static final String MILESTONE_NO_LOSS = "chain_no_loss";

    private ChainLightningSpellDefinition() {
        super(ID, SpellElementType.FOUDRE, 20,   3,   240,    20,    10.35, 103.5, 5.2,   20.0, "cast_chain_lightning", true);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.CHAIN_LIGHTNING_BOOK.get();
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Only these four keys are added on top of the superclass defaults, and the getters below
        // read them back with the same fallback values.
        entry.addProperty("bounces", 2);                       // rebonds de base (niv 1-9)
        entry.addProperty("bounces_milestone", 4);             // rebonds (niv 10+)
        entry.addProperty("bounce_range_blocks", 6.0);         // rayon de recherche du prochain mob
        entry.addProperty("bounce_damage_loss_percent", 20.0); // % de dégâts perdus par rebond
    }

    /** Nombre de rebonds au niveau donne (le palier le remplace une fois atteint). */
    public int getBounces(int spellLevel) {
        if (hasMilestone(MILESTONE_MORE_BOUNCES, spellLevel)) {
            // The milestone count replaces the base count rather than adding to it. Both are
            // clamped to 0..14, so a configured 20 yields 14 and a negative value yields 0
            // bounces.
            return Math.max(0, Math.min(14, whole("bounces_milestone", 4)));
        }
        return Math.max(0, Math.min(14, whole("bounces", 2)));
    }

    /** Rayon (blocs) dans lequel un nouveau mob peut etre accroche. */
    public double getBounceRange() {
        // Clamped to 1..16 blocks, so a configured 0.5 reads as 1.0 and 30 reads as 16.
        return Math.max(1.0, Math.min(16.0, num("bounce_range_blocks", 6.0)));
    }

    /** Fraction (en %) des dégâts perdus à chaque rebond. */
    public double getBounceLossPercent() {
        // Clamped to 0..100, so a configured -5 reads as 0 and 150 reads as 100.
        return Math.max(0.0, Math.min(100.0, num("bounce_damage_loss_percent", 20.0)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // Level keys are written as strings because JSON object keys are strings.
        m.addProperty("10", MILESTONE_MORE_BOUNCES);
        m.addProperty("20", MILESTONE_NO_LOSS);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_MORE_BOUNCES.equals(effectId)) {
            // Clamped to 0..14 like getBounces, so a config of 20 shows 14 here.
            return milestone("more_bounces", Math.max(0, Math.min(14, whole("bounces_milestone", 4))));
        }
        if (MILESTONE_NO_LOSS.equals(effectId)) {
            return milestone("no_loss");
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Fills the description in this order: the clamped bounce count for the level, then the
        // formatted loss percentage.
        return new Object[]{getBounces(spellLevel), fmt(getBounceLossPercent())};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        ElementalSpellManager.castChainLightning(player, this, spellLevel, target);
    }

    @Override
    public SoundEvent getCastSound() {
        return SoundEvents.f_11737_;
    }

    @Override public float getCastSoundVolume() { return 1.0f; }
    @Override public float getCastSoundPitch() { return 1.7f; }
}
