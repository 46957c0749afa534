/*
 * Bind effect for the adventurer whip. A movement modifier zeroes the bound entity's speed, and
 * static handlers on the Forge event bus cancel its attacks and remove the vertical part of its
 * jumps. Each handler checks for ModMobEffects.WHIP_BOUND on every event, so it acts only while
 * that effect is applied. Login and logout both pass server players to
 * AdventurerWhipEntity.restoreGravityIfMarked.
 */
package com.calnotia.aylelrpgspells.effect;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.AdventurerWhipEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer whip bind: the bound entity's movement speed is zeroed, its attacks are cancelled and
 * its jumps lose their vertical push. Players have any whip-marked gravity restored on login and logout.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class WhipBoundMobEffect extends MobEffect {

    private static final String SPEED_MODIFIER_UUID = "2f8c6b1d-94e3-4a7f-b5d0-6c1e8a3f7b29";

    public WhipBoundMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B5A2B);
        // MULTIPLY_TOTAL multiplies by 1 plus the amount, so -1.0 gives a factor of 0 and a speed
        // of 0.1 becomes 0.
        this.m_19472_(
                Attributes.f_22279_,
                SPEED_MODIFIER_UUID,
                -1.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /** Cancel every attack whose source entity is bound. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only attacks with a living source entity are checked; attacks from other sources are
        // never cancelled here.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        if (attacker.m_9236_().m_5776_()) return;
        if (!attacker.m_21023_(ModMobEffects.WHIP_BOUND.get())) return;
        // Attacks raised during a leveling alteration tick are let through.
        if (LevelingBridge.isAlterationTickInProgress()) return;
        event.setCanceled(true);
    }

    /** Bound entities can't jump: drop the vertical motion of the jump. */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_21023_(ModMobEffects.WHIP_BOUND.get())) return;
        // Velocity is multiplied by (1, 0, 1), so (0.2, 0.42, -0.1) becomes (0.2, 0, -0.1) and
        // horizontal motion is kept. Unlike onLivingAttack, this handler runs without a side
        // check.
        entity.m_20256_(entity.m_20184_().m_82542_(1.0, 0.0, 1.0));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer instances are passed on; other player types are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            AdventurerWhipEntity.restoreGravityIfMarked(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AdventurerWhipEntity.restoreGravityIfMarked(player);
        }
    }
}
