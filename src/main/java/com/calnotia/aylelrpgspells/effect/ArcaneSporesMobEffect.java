/*
 * Harmful slowing effect whose strength is read from ArcaneCoprinSpellDefinition.INSTANCE instead
 * of the fixed -0.40 given in the constructor. m_7048_ picks the normal or boss percentage by
 * amplifier and turns it into a negative fraction.
 */
package com.calnotia.aylelrpgspells.effect;

import com.calnotia.aylelrpgspells.spell.builtin.ArcaneCoprinSpellDefinition;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Slows the target's movement; the slow percentage comes from the Arcane Coprin spell settings. */
public class ArcaneSporesMobEffect extends MobEffect {

    private static final String SPEED_MODIFIER_UUID = "a6f3d2c1-7b84-4e59-9c0d-3e8b5f1a2d47";

    /** Amplifier at/above which the slow uses boss-slow-percent instead of slow-percent. */
    public static final int BOSS_AMPLIFIER = 1;

    public ArcaneSporesMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x9B5DE5); // soft purple
        this.m_19472_(
                Attributes.f_22279_,
                SPEED_MODIFIER_UUID,
                -0.40D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        ArcaneCoprinSpellDefinition spell = ArcaneCoprinSpellDefinition.INSTANCE;
        // Amplifier 0 uses getSlowPercent, and 1 or more uses getBossSlowPercent. The percent is
        // clamped to 0..100 and divided by -100, so 35 gives -0.35, 150 gives -1.0, and a negative
        // percent gives zero.
        double percent = amplifier >= BOSS_AMPLIFIER ? spell.getBossSlowPercent() : spell.getSlowPercent();
        return -Math.max(0.0, Math.min(100.0, percent)) / 100.0;
    }
}
