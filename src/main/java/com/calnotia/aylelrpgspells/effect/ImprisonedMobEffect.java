package com.calnotia.aylelrpgspells.effect;

import com.calnotia.aylelrpgspells.entity.WaterBubbleProjectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Imprisoned: a timed lockdown. A MULTIPLY_TOTAL -1 movement speed modifier stops walking,
 * and jumps are cancelled by zeroing the motion in the jump event. On logout the prisoner is
 * released from the water bubble; on login any gravity change left by it is restored.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class ImprisonedMobEffect extends MobEffect {

    private static final String SPEED_MODIFIER_UUID = "64e9ae74-415a-480c-8126-167a936ff810";

    public ImprisonedMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x3FB4F0);
        this.m_19472_(Attributes.f_22279_, SPEED_MODIFIER_UUID, -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_21023_(ModMobEffects.IMPRISONED.get())) return;
        entity.m_20256_(entity.m_20184_().m_82542_(0, 0, 0));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            WaterBubbleProjectile.releasePrisonerNow(sp);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            WaterBubbleProjectile.restoreGravityIfMarked(sp);
        }
    }

}
