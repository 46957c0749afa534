/*
 * Stops any living attacker that has the STUN effect from attacking, and sets its walking speed to
 * zero. The constructor attaches the speed modifier, which the game applies while the effect is
 * active. The static attack handler runs only on the server and outside LevelingBridge alteration
 * ticks. It cancels the attack event before any damage happens.
 */
package com.calnotia.aylelrpgspells.effect;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stun: while it lasts, the victim can't move (a MULTIPLY_TOTAL -1 movement speed modifier)
 * and can't attack: any {@link LivingAttackEvent} caused by a stunned attacker is cancelled.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class StunMobEffect extends MobEffect {

    private static final String SPEED_MODIFIER_UUID = "6c1a7f2e-58b4-4d0e-9a3b-2f7d5e8c1b94";

    public StunMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xF3C969);
        // MULTIPLY_TOTAL with -1 multiplies the final speed by 1 + (-1) = 0. The fixed UUID keeps
        // the same modifier identifiable each time it is added or removed.
        this.m_19472_(Attributes.f_22279_, SPEED_MODIFIER_UUID, -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        if (attacker.m_9236_().m_5776_()
                || !attacker.m_21023_(ModMobEffects.STUN.get())
                || LevelingBridge.isAlterationTickInProgress()) {
            return;
        }
        event.setCanceled(true);
    }
}
