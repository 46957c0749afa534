/*
 * Defines the Mage's lightning spell of the FOUDRE element, as one shared instance. It adds three
 * values for stun and second-ball behaviour to the elemental config; its getters clamp them for
 * use in the milestone text. The description shows the level-dependent projectile range from the
 * parent class. Casting passes the player, this definition, the level and the target to
 * ElementalSpellManager.castLightning.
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
 * Lightning — Mage elemental spell of the FOUDRE element.
 */
public class LightningSpellDefinition extends MageElementalSpellDefinition {

    /**
     * The only instance, because the constructor is private.
     */
    public static final LightningSpellDefinition INSTANCE = new LightningSpellDefinition();

    public static final String ID = "lightning";

    /**
     * Effect IDs used as values in getDefaultMilestones and compared in getMilestoneDescription;
     * the two places must stay in step.
     */
    public static final String MILESTONE_STUN = "lightning_stun";
    public static final String MILESTONE_SECOND_BALL = "lightning_second_ball";

    private LightningSpellDefinition() {
        super(ID, SpellElementType.FOUDRE, 10, 2, 160, 20, 13.25, 145.0, 6.6, 24.0,
                "cast_lightning", true);
    }

    @Override public Item getSpellItem() { return ModItems.LIGHTNING_BOOK.get(); }

    // --- Config -------------------------------------------------------------

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys must match those the getters below read, and the getters repeat these defaults
        // as fallbacks.
        entry.addProperty("stun_chance_percent", 15.0);
        entry.addProperty("stun_ticks", 10);
        entry.addProperty("second_ball_damage_percent", 60.0);
    }

    /**
     * Each getter has only a lower bound: the stun chance is not capped at 100, and stun duration
     * is at least 1 tick.
     */
    public double getStunChancePercent() { return Math.max(0.0, num("stun_chance_percent", 15.0)); }
    public int getStunTicks() { return Math.max(1, whole("stun_ticks", 10)); }
    public double getSecondBallPercent() { return Math.max(0.0, num("second_ball_damage_percent", 60.0)); }

    // --- Milestones ----------------------------------------------------------

    @Override
    public JsonObject getDefaultMilestones() {
        // The stun unlocks at level 10 and the second ball at level 20.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_STUN);
        m.addProperty("20", MILESTONE_SECOND_BALL);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_STUN.equals(effectId)) {
            // Stun ticks are divided by 20 to show seconds, so the default 10 ticks shows as 0.5.
            return milestone("stun", fmt(getStunChancePercent()), fmt(getStunTicks() / 20.0));
        }
        if (MILESTONE_SECOND_BALL.equals(effectId)) {
            return milestone("second_ball", fmt(getSecondBallPercent()));
        }
        // Any other effect ID goes to the parent definition.
        return super.getMilestoneDescription(effectId);
    }

    // --- Description --------------------------------------------------------

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Unlike most arguments, this one changes with the level, because getProjectileRange takes
        // spellLevel.
        return new Object[]{ fmt(getProjectileRange(spellLevel)) };
    }

    // --- Execution ------------------------------------------------------------

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The target chosen by the casting code is passed on unchanged; the actual strike happens
        // in ElementalSpellManager.
        ElementalSpellManager.castLightning(player, this, spellLevel, target);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11737_; }
    @Override public float getCastSoundVolume() { return 1.0F; }
    @Override public float getCastSoundPitch() { return 2.0F; }
}
