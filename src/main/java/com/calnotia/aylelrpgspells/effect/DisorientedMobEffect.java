/*
 * Mob effect plus event handlers that keep a disoriented mob from fighting. The tick method clears
 * the mob's target, anger memory and aggression, and sends pathfinding mobs to random nearby
 * spots. onChangeTarget cancels any attempt to set a non-null target, so together they leave the
 * mob untargeted. ClientNoSprint limits forward input for an affected player on the client. Both
 * handlers find the effect through ModMobEffects.DISORIENTED, so that registry entry must exist.
 */
package com.calnotia.aylelrpgspells.effect;

import net.minecraft.client.player.Input;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Disorient crowd control: it does NOT deny movement but scrambles a mob's decisions - the mob
 * drops its target every tick, its anger memory is erased, it stops being aggressive, and it
 * stumbles to a random nearby spot once per second. Acquiring a new target is blocked via
 * LivingChangeTargetEvent. Affected players on the client can't sprint.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class DisorientedMobEffect extends MobEffect {

    /** Ticks between stumble-wander bursts (1s). */
    private static final int WANDER_TICKS = 20;

    public DisorientedMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xB00020);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Only Mob instances are changed here; players and other living entities get nothing from
        // this method.
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity instanceof Mob mob)) return;

        // Drop the current target every tick (pairs with the change-target gate so nothing can re-add one).
        if (mob.m_5448_() != null) mob.m_6710_(null);
        // Erase anger memory so "provoked" mobs read as disoriented too.
        mob.m_6274_().m_21936_(MemoryModuleType.f_26372_); // ANGRY_AT
        mob.m_21561_(false); // clear aggressive state

        // Stumble: on each wander cadence, send the mob to a fresh random nearby spot.
        if (mob instanceof PathfinderMob pf && pf.f_19797_ % WANDER_TICKS == 0) {
            Vec3 dest = DefaultRandomPos.m_148403_(pf, 8, 3);
            if (dest != null) {
                pf.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 1.0);
            }
        }
    }

    // ---- Target-change gate ----

    /** Block a disoriented mob from acquiring a new target. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Letting a null target through keeps untargeting, including the null target set each tick
        // in the method above, from being cancelled. Any non-null target is cancelled for an
        // entity with the effect, whatever its type.
        if (event.getNewTarget() == null) return; // allow being untargeted
        if (event.getEntity().m_21023_(ModMobEffects.DISORIENTED.get())) {
            event.setCanceled(true);
        }
    }

    // ---- Client: no sprinting while disoriented ----

    /**
     * Client-only handlers, kept in a nested class so the client event type is only
     * subscribed on the client dist.
     */
    @Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
    public static final class ClientNoSprint {
        private ClientNoSprint() {}

        @SubscribeEvent
        public static void onMovementInput(MovementInputUpdateEvent event) {
            Player player = event.getEntity();
            if (!player.m_21023_(ModMobEffects.DISORIENTED.get())) return;

            Input input = event.getInput();
            // clamp forward input below the sprint threshold
            if (input.f_108567_ > 0.79F) input.f_108567_ = 0.79F;
            if (player.m_20142_()) player.m_6858_(false);
        }
    }
}
