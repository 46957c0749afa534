/*
 * Cuts the damage dealt by any living attacker that carries the DISARMED effect. The effect itself
 * only sets its category and colour. The static hurt handler does the work on the server and skips
 * while LevelingBridge reports an alteration tick. It reads the reduction percent from the whip
 * definition on every hit.
 */
package com.calnotia.aylelrpgspells.effect;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Disarmed: applied by the Adventurer Whip. While an attacker carries this effect, the damage
 * it deals is cut in {@link LivingHurtEvent} by the whip's configured reduction percent.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class DisarmedMobEffect extends MobEffect {

    public DisarmedMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x8A5523);
    }

    /**
     * LOW priority makes this run after normal-priority hurt handlers, so it scales whatever
     * amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        if (attacker.m_9236_().m_5776_()
                || !attacker.m_21023_(ModMobEffects.DISARMED.get())
                || LevelingBridge.isAlterationTickInProgress()) {
            return;
        }
        double percent = AdventurerWhipSpellDefinition.INSTANCE.getDisarmDamageReductionPercent();
        if (percent <= 0) {
            return;
        }
        // With percent 30, 10 damage becomes 10 × 0.7 = 7. With percent 150, the factor clamps to
        // 0, so the hit deals 0.
        event.setAmount((float) (event.getAmount() * Math.max(0, 1.0 - percent / 100.0)));
    }
}
