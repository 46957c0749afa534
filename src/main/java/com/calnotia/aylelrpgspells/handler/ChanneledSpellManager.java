package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gère les sorts canalisés (cf. {@link SpellCastManager} pour les sorts
 * one-shot). Tant qu'un canal est actif :
 *
 * <ul>
 *   <li>toutes les {@code channelTickIntervalTicks}, le serveur cherche une
 *       cible visée à portée et frappe avec les paramètres du sort ;</li>
 *   <li>chaque frappe CONSOMME le coût (mana via ALR ou faim standalone) :
 *       à court de ressource, le canal S'ARRÊTE seul et le cooldown
 *       commence alors (aucun coût réservé pour toute la durée) ;</li>
 *   <li>la canalisation s'arrête aussi si le lanceur est privé de jeu
 *       (mort, spectateur), à la durée max, ou après
 *       {@code channelNoTargetGraceTicks} sans cible — ce qui laisse
 *       le temps de repositionner le curseur.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ChanneledSpellManager {

    public enum StopCause {
        /** Le joueur a relâché la touche. */
        RELEASED,
        /** Réserve (mana/faim) épuisée. */
        DEPLETED,
        /** Durée max atteinte. */
        DURATION,
        /** Aucune cible pendant le délai de grâce. */
        NO_TARGET,
        /** Mort, déconnexion, changement de dimension, incapacité de
         * lancer... */
        INTERRUPTED
    }

    private static final class ChannelState {
        final ISpellDefinition spell;
        final int spellLevel;
        /** gameTime auquel le canal s'arrête de lui-même ({@code Long.MAX_VALUE} illimité). */
        final long endGameTime;
        final int intervalTicks;
        final int graceTicks;
        /** gameTime de la prochaine frappe. */
        long nextStrikeGameTime;
        /** gameTime de la dernière tick avec cible valide (init à l'activation). */
        long lastTargetGameTime;
        /** gameTime du prochain drain de faim standalone. */
        long nextHungerGameTime;
        /** Cible VERROUILLÉE (dirige le canal tant qu'elle est éligible et
         * dans l'angle de lock) ; null = libre de suivre n'importe quel
         * ennemi dans le viseur. */
        LivingEntity locked;

        ChannelState(ISpellDefinition spell, int spellLevel, long now, long endGameTime) {
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.endGameTime = endGameTime;
            this.intervalTicks = spell.getChannelTickIntervalTicks();
            this.graceTicks = spell.getChannelNoTargetGraceTicks();
            this.nextStrikeGameTime = now;
            this.lastTargetGameTime = now;
            this.nextHungerGameTime = now;
        }
    }

    private static final Map<UUID, ChannelState> CHANNELING = new HashMap<>();

    /** Cible de la frappe en cours : permet d'annuler son knockback natif. */
    private static LivingEntity strikeTarget = null;

    private ChanneledSpellManager() {}

    public static boolean isChanneling(UUID playerId) {
        return !CHANNELING.isEmpty() && CHANNELING.containsKey(playerId);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cycle de vie
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Démarre la canalisation. Aucun coût n'est réservé à l'avance : chaque
     * frappe paie le sien.
     */
    public static void start(ServerPlayer player, ISpellDefinition spell, int spellLevel) {
        // Nouvelle canalisation : annule une éventuelle précédente
        stop(player, StopCause.INTERRUPTED);

        long now = player.m_9236_().m_46467_();
        int maxTicks = spell.getMaxDurationTicks(spellLevel);
        long end = maxTicks > 0 ? now + maxTicks : Long.MAX_VALUE;
        CHANNELING.put(player.m_20148_(), new ChannelState(spell, spellLevel, now, end));

        SpellCastManager.applySlow(player);
        SpellCastManager.broadcastState(player, spell.getId(), Math.max(0, maxTicks),
                (byte) 3);
    }

    /** Arrête proprement la canalisation (s'il y en a une) et lance le cooldown. */
    public static void stop(ServerPlayer player, StopCause cause) {
        if (CHANNELING.isEmpty()) {
            return;
        }
        ChannelState state = CHANNELING.remove(player.m_20148_());
        if (state == null) {
            return;
        }
        SpellCastManager.removeSlow(player);
        SpellCastManager.broadcastState(player, state.spell.getId(), 0,
                (byte) 4);
        SpellCastManager.startCooldown(player, state.spell);
        if (cause == StopCause.DEPLETED) {
            SpellCastManager.sendNotEnoughResource(player, state.spell);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Coût par frappe (réservoir = mana/faim COURANTS au moment de la frappe)
    // ─────────────────────────────────────────────────────────────────────────

    public static boolean canPayTick(ServerPlayer player, ISpellDefinition spell) {
        if (LevelingBridge.isLoaded()) {
            return LevelingBridge.hasManaExact(player, manaCostPerStrike(player, spell));
        }
        return player.m_36324_().m_38702_() >= Math.max(0, spell.getHungerDrainAmount());
    }

    private static double manaCostPerStrike(ServerPlayer player, ISpellDefinition spell) {
        return LevelingBridge.getMaxMana(player)
                * spell.getChannelManaPercentPerTick() / 100.0;
    }

    /**
     * Paie le coût de la frappe. Retourne false si la réserve est épuisée
     * (la frappe n'a pas lieu et le canal s'arrête).
     */
    private static boolean pay(ServerPlayer player, ChannelState state, long now) {
        ISpellDefinition spell = state.spell;
        if (LevelingBridge.isLoaded()) {
            double cost = manaCostPerStrike(player, spell);
            if (cost <= 0.0) {
                return true;
            }
            if (!LevelingBridge.hasManaExact(player, cost)) {
                return false;
            }
            return LevelingBridge.consumeManaExact(player, cost);
        }
        // Standalone : le drain de faim s'applique selon son intervalle.
        int hunger = spell.getHungerDrainAmount();
        int interval = spell.getHungerDrainIntervalTicks();
        if (hunger > 0 && interval > 0 && now >= state.nextHungerGameTime) {
            int food = player.m_36324_().m_38702_();
            if (food < hunger) {
                return false;
            }
            player.m_36324_().m_38705_(food - hunger);
            state.nextHungerGameTime = now + interval;
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Boucle de tick
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (CHANNELING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        List<UUID> ids = new ArrayList<>(CHANNELING.keySet());
        for (UUID id : ids) {
            ChannelState state = CHANNELING.get(id);
            if (state == null) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                CHANNELING.remove(id);
                continue;
            }
            long now = player.m_9236_().m_46467_();
            if (now < state.nextStrikeGameTime) {
                continue;
            }
            state.nextStrikeGameTime = now + state.intervalTicks;

            StopCause cause = runStrike(player, state, now);
            if (cause != null) {
                stop(player, cause);
            }
        }
    }

    /** Une frappe. Retourne une cause d'arrêt, ou null pour continuer. */
    private static StopCause runStrike(ServerPlayer player, ChannelState state, long now) {
        if (!player.m_6084_() || player.m_5833_()) {
            return StopCause.INTERRUPTED;
        }
        if (SpellCastManager.cannotCast(player)) {
            return StopCause.INTERRUPTED;
        }
        if (now >= state.endGameTime) {
            return StopCause.DURATION;
        }
        double range = state.spell.getProjectileRange(state.spellLevel);

        // Cible verrouillée si toujours valide ; sinon, nouvelle cible dans
        // le viseur, qui devient le verrou
        LivingEntity target = keepLock(player, state, range);
        if (target == null) {
            target = findTarget(player, range);
            state.locked = target;
        }
        if (target == null) {
            return now - state.lastTargetGameTime >= state.graceTicks
                    ? StopCause.NO_TARGET : null;
        }
        state.lastTargetGameTime = now;

        if (!pay(player, state, now)) {
            return StopCause.DEPLETED;
        }
        strike(player, state, target);
        return null;
    }

    /**
     * Conserve le verrou courant tant qu'il reste vivant, affectable, dans
     * l'angle de lock et à portée ; sinon le libère et retourne null.
     */
    private static LivingEntity keepLock(ServerPlayer player, ChannelState state,
                                         double range) {
        LivingEntity lock = state.locked;
        if (lock == null) {
            return null;
        }
        double lockAngle = state.spell.getChannelLockAngleDegrees();
        if (lockAngle <= 0.0 || !lock.m_6084_() || lock.m_213877_()
                || lock.m_9236_() != player.m_9236_()
                || !SpellCastManager.canAffect(player, lock)
                || !isWithinLock(player.m_9236_(), player, player.m_146892_(),
                        player.m_20252_(1.0F), lock, range, lockAngle)) {
            state.locked = null;
            return null;
        }
        return lock;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Application d'une frappe
    // ─────────────────────────────────────────────────────────────────────────

    private static void strike(ServerPlayer player, ChannelState state,
                               LivingEntity target) {
        ISpellDefinition spell = state.spell;
        int level = state.spellLevel;

        // Le knockback natif de la frappe est annulé (cf. onKnockBack).
        strikeTarget = target;
        boolean hit;
        try {
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(player, target, null,
                    spell.getBaseDamage(level), spell.getRatioPercent(level),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(player.m_269291_().m_269104_(player, player),
                    (float) spell.getStandaloneDamage(level));
        }
        } finally {
            strikeTarget = null;
        }
        if (!hit) {
            return;
        }

        // Milestone « knockback » : recul appliqué ici, la cible est
        // repoussée à l'opposé du lanceur.
        if (spell.hasMilestone("knockback", level)
                && target.m_6084_()) {
            double strength = spell.getKnockbackStrength();
            if (strength > 0.0) {
                target.m_147240_(strength,
                        player.m_20185_() - target.m_20185_(),
                        player.m_20189_() - target.m_20189_());
                target.f_19864_ = true;
            }
        }
        SpellProgressionManager.onSpellHit(player, spell, target);
    }

    /**
     * Vrai si la cible est à portée (rayon d'enveloppe inclus), dans le cône
     * de demi-angle {@code angleDegrees} autour du regard, et sans bloc
     * entre l'œil et son centre.
     */
    public static boolean isWithinLock(Level level, Entity viewer, Vec3 eye,
                                       Vec3 look, Entity target, double range,
                                       double angleDegrees) {
        Vec3 aim = target.m_20191_().m_82399_();
        Vec3 toTarget = aim.m_82546_(eye);
        double toTargetLength = toTarget.m_82553_();
        // Rayon d'enveloppe inclus, plus une marge de 0,3.
        if (toTargetLength > range + target.m_20205_() / 2.0 + 0.3) {
            return false;
        }
        if (toTargetLength > 1.0e-3
                && toTarget.m_82526_(look) / toTargetLength < Math.cos(Math.toRadians(angleDegrees))) {
            return false;
        }
        return level.m_45547_(new ClipContext(eye, aim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Entité vivante affectable la plus proche dans le viseur, à portée :
     * rayon depuis l'œil arrêté au premier bloc, enveloppe des entités
     * gonflée de 0,3.
     */
    private static LivingEntity findTarget(ServerPlayer player, double range) {
        if (range <= 0.0) {
            return null;
        }
        Level level = player.m_9236_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(range));

        BlockHitResult wall = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 stop = wall.m_6662_() == HitResult.Type.MISS ? end : wall.m_82450_();
        double bestDist = eye.m_82557_(stop);
        LivingEntity best = null;

        AABB area = player.m_20191_().m_82369_(stop.m_82546_(eye)).m_82400_(1.0);
        for (Entity entity : level.m_6249_(player, area,
                e -> e instanceof LivingEntity living && living.m_6084_()
                        && !(e instanceof ArmorStand) && !e.m_5833_()
                        && e.m_6087_() && SpellCastManager.canAffect(player, e))) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.3).m_82371_(eye, stop);
            if (hit.isEmpty()) {
                continue;
            }
            double dist = eye.m_82557_(hit.get());
            if (dist < bestDist) {
                bestDist = dist;
                best = (LivingEntity) entity;
            }
        }
        return best;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Anti-knockback pendant la rafale (durée de la frappe)
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (strikeTarget != null && event.getEntity() == strikeTarget) {
            event.setCanceled(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Interruptions : mort, déconnexion, changement de dimension
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (CHANNELING.isEmpty()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }
}
