/*
 * Runs the server side of the knight spells. The start methods announce a cast to nearby clients
 * and record the work in static collections, and onServerTick advances that work. Flail, lance,
 * draw slash and cross beats become Pending orders keyed to an absolute game tick, which resolve
 * handles once they are due; orders that carry a sound only play it. Lance charges, dashes, cross
 * flights and sentences are live objects, ticked every server tick until their tick method returns
 * false. All state is static and keyed by player or entity, stopAll clears a player's share, and
 * every hit goes through strike, whose striking flag lets onLivingHurt ignore these strikes.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.network.KnightSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightCrossSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightDrawSlashSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightFlailSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceChargeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightSentenceSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side timing of the knight spells: delayed hits of flail, lance and
 * draw slash, the lance charge and dash, the cross cuts and flights, the
 * sentence impact, the drawn blade mark and the fall handling of launched
 * targets.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class KnightSpellManager {

    /** Ticks after the cast at which the flail hits. */
    public static final int FLAIL_HIT_TICK = 17;

    /** Ticks after the cast at which the three lance waves hit. */
    public static final int[] LANCE_HIT_TICKS = { 7, 14, 22 };

    /** Ticks after the cast at which the draw slash hits. */
    public static final int DRAW_HIT_TICK = 13;

    /**
     * Gesture ids passed to SpellCastManager.broadcastGesture. The cross picks one of its four by
     * the echo and hold milestones, and the draw slash picks one of its two by the drawn_blade
     * milestone.
     */
    public static final String GESTURE_FLAIL = "cast_knight_flail";
    public static final String GESTURE_LANCE = "cast_knight_lance";
    public static final String GESTURE_DRAW = "cast_knight_draw";
    public static final String GESTURE_DRAW_HOLD = "cast_knight_draw_hold";
    public static final String GESTURE_SHEATHE = "cast_knight_sheathe";
    /** Played while the lance dash is running. */
    public static final String GESTURE_LANCE_DASH = "cast_knight_lance_dash";
    public static final String GESTURE_CROSS = "cast_knight_cross";
    public static final String GESTURE_CROSS_HOLD = "cast_knight_cross_hold";
    public static final String GESTURE_CROSS_ECHO = "cast_knight_cross_echo";
    public static final String GESTURE_CROSS_ECHO_HOLD = "cast_knight_cross_echo_hold";
    public static final String GESTURE_SENTENCE = "cast_knight_sentence";

    public static final int CHARGE_TIER_TICKS = 20;

    /** Ticks after the cast of the cross beats. */
    public static final int CROSS_CUT_TICK = 23;
    /**
     * The main flight leaves at this tick, and its launch sound is scheduled one tick earlier, at
     * 29.
     */
    public static final int CROSS_LAUNCH_TICK = 30;

    /**
     * The echo flight leaves at this tick, with its sound three ticks earlier, at 37. It exists
     * only with the second_cross milestone.
     */
    public static final int CROSS_ECHO_TICK = 40;

    public static final int CROSS_TICKS = 59;
    /**
     * The hold values 50 and 65 are the same numbers startCross writes out as the consecrated
     * blade tick, without and with the echo.
     */
    public static final int CROSS_HOLD_TICKS = 50;
    public static final int CROSS_ECHO_TICKS = 74;
    public static final int CROSS_ECHO_HOLD_TICKS = 65;
    /**
     * The final and strike sounds of the sentence are scheduled 11 and 7 ticks before this tick,
     * at 57 and 61. The impact itself comes from tickSentence, not from PENDING.
     */
    public static final int SENTENCE_IMPACT_TICK = 68;
    /** Distance ahead of the knight where a cross flight starts. */
    public static final double CROSS_START_AHEAD = 2.15;
    /** Height above the knight's feet at which the cross flies. */
    public static final double CROSS_HEIGHT = 1.5;

    /** Distance ahead of the dash path at which an impaled target is carried. */
    private static final double IMPALE_REACH = 1.6;

    /** How far the spear reaches ahead of the knight. */
    private static final double SPEAR_REACH = 1.5;

    /**
     * Fixed id of the charge slow modifier, so startLanceCharge can see whether it is already
     * applied and endChargeHold can remove it by id.
     */
    private static final UUID CHARGE_SLOW_UUID = UUID
            .fromString("8d2e4b71-3f5a-4c90-b6e1-27a9c4d05f3e");

    /** A timed effect order. */
    private static final class Pending {
        /**
         * Casting player. The tick looks the player up by this id and drops the order silently if
         * the player is offline or fails the state check.
         */
        final UUID player;
        final ISpellDefinition spell;
        final int level;
        /**
         * Entity id of the locked target, or -1 for orders whose targets are found when they
         * resolve.
         */
        final int targetId;
        /** Wave or beat index within the spell. */
        final int index;
        /**
         * Absolute game tick at which the order is due. The order resolves on the first server
         * tick whose time is not below it.
         */
        final long at;
        /** Non-null = just a sound; no server-side effect of its own. */
        final SoundEvent sound;

        Pending(UUID player, ISpellDefinition spell, int level, int targetId, int index, long at, SoundEvent sound) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.targetId = targetId;
            this.index = index;
            this.at = at;
            this.sound = sound;
        }
    }

    /** A lance charge being held. */
    private static final class LanceCharge {
        final ServerPlayer player;
        final KnightLanceChargeSpellDefinition spell;
        final int level;
        /**
         * Game tick at which holding began. Now minus start is the held time used for the
         * auto-release check and for chargeOf.
         */
        final long start;

        LanceCharge(ServerPlayer player, KnightLanceChargeSpellDefinition spell, int level,
                long start) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.start = start;
        }
    }

    /** The active straight dash, its velocity set every tick. */
    private static final class Dash {
        final ServerPlayer player;
        final KnightLanceChargeSpellDefinition spell;
        final int level;
        /**
         * Cap on entities struck over the whole dash, read once from getTargets(level). sweepDash
         * stops as soon as hit reaches it.
         */
        final int maxTargets;
        /**
         * Damage multiplier taken from the charge. It is passed to every strike of the dash, and
         * it is multiplied by the wall bonus for an impaled target.
         */
        final double factor;
        /** Unit horizontal direction. */
        final double dirX, dirZ;
        /** Where the dash started. */
        final double originX, originZ;
        /**
         * Distance the dash will cover. This is the free distance found by freeDistance, not the
         * wanted one.
         */
        final double planned;
        final double speed;
        /**
         * True when walls cut the dash more than 0.3 short. finishDash then gives an impaled
         * target the wall hit.
         */
        final boolean blocked;
        final long start;
        /** Ticks of pushing; the dash ends 3 ticks after them. */
        final int pushTicks;
        /**
         * Entity ids already struck, so the per-tick sweeps never strike one entity twice.
         */
        final Set<Integer> hit = new HashSet<>();
        /** Previous tick position — the spear sweeps the path between it and the current position. */
        double lastX, lastZ;
        /** The impaled target carried along by the dash. */
        LivingEntity impaled;

        Dash(ServerPlayer player, KnightLanceChargeSpellDefinition spell, int level,
                double factor, double dirX, double dirZ, double planned, boolean blocked, long start) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.factor = factor;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.planned = planned;
            this.blocked = blocked;
            this.start = start;
            this.maxTargets = spell.getTargets(level);
            this.speed = spell.getDashSpeed();
            // Number of ticks needed to cover planned at speed per tick. The epsilon keeps an
            // exact multiple from rounding up: planned 6.0 at speed 1.5 gives 4, while 6.25 gives
            // 5, with 0.25 left for the last push.
            this.pushTicks = (int) Math.ceil(planned / speed - 1.0E-6);
            this.originX = player.m_20185_();
            this.originZ = player.m_20189_();
            // last starts at the origin, so the first sweep measures from the start point.
            this.lastX = originX;
            this.lastZ = originZ;
        }
    }

    /** A cross cut flying straight ahead. */
    private static final class CrossFlight {
        final ServerPlayer owner;
        final KnightCrossSpellDefinition spell;
        final int level;
        /** Start point, direction, path length and size of the flight. */
        final double x0, y0, z0, dirX, dirZ, length, speed, halfWidth, factor;
        /**
         * Ids this flight has struck or must skip. For the main flight this is the front cut's
         * set, so targets of the cut are not struck a second time.
         */
        final Set<Integer> hit;
        /**
         * Distance flown so far, from 0 up to length. Each tick sweeps the stretch between its old
         * and new value.
         */
        double travelled;

        CrossFlight(ServerPlayer owner, KnightCrossSpellDefinition spell, int level,
                Vec3 start, double dirX, double dirZ, double length, double halfWidth, double factor, Set<Integer> hit) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.x0 = start.f_82479_;
            this.y0 = start.f_82480_;
            this.z0 = start.f_82481_;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.length = length;
            this.speed = spell.getSpeed();
            this.halfWidth = halfWidth;
            this.factor = factor;
            this.hit = hit;
        }
    }

    private static final class Sentence {
        final ServerPlayer player;
        final KnightSentenceSpellDefinition spell;
        final int level;
        final int targetId;
        /**
         * Absolute game tick of the impact. tickSentence follows the target until then.
         */
        final long impactAt;
        /** Last known position of the target. */
        double lastX;
        double lastY;
        double lastZ;

        Sentence(ServerPlayer player, KnightSentenceSpellDefinition spell, int level,
                LivingEntity target, long impactAt) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.targetId = target.m_19879_();
            this.impactAt = impactAt;
            // The position is taken at cast time, so the impact has a point even if the target is
            // gone from the first tick on.
            this.lastX = target.m_20185_();
            this.lastY = target.m_20186_();
            this.lastZ = target.m_20189_();
        }
    }

    /**
     * Timed orders of all players, in insertion order. onServerTick takes out and resolves every
     * due entry; stopAll and cancelSentence remove a player's entries early.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Players with the drawn blade mark -> tick the mark ends. */
    private static final Map<UUID, Long> DRAWN = new HashMap<>();

    /**
     * Launched targets -> tick the launch mark expires and the fall damage cap
     * for players in percent of max health.
     */
    private record Launched(long until, double capPercent) {
    }

    /**
     * Keyed by the launched entity's UUID. An entry lasts 200 ticks from the launch, unless a
     * landing (for non-players), a matching hurt (for players), a death or stopAll removes it
     * first.
     */
    private static final Map<UUID, Launched> LAUNCHED = new HashMap<>();

    /**
     * At most one held charge per player. Release or auto-release moves it into DASHES through
     * beginDash.
     */
    private static final Map<UUID, LanceCharge> CHARGES = new HashMap<>();

    /**
     * At most one dash per player. It is removed when tickDash returns false or when stopAll runs.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();

    /**
     * A list rather than a map, because one player can have the main flight and the echo flight in
     * the air at once.
     */
    private static final List<CrossFlight> FLIGHTS = new ArrayList<>();

    /**
     * At most one sentence per player. A new cast replaces the entry, and the tick's remove(key,
     * value) then leaves the new one alone.
     */
    private static final Map<UUID, Sentence> SENTENCES = new HashMap<>();

    /** Entities hit by the front cut per player; the following flight skips them. */
    private static final Map<UUID, Set<Integer>> CROSS_FRONT = new HashMap<>();

    /**
     * Set while this class deals knight damage, so its own strikes don't trigger
     * the drawn blade hit effect.
     */
    private static boolean striking;

    private KnightSpellManager() {
    }

    // -----------------------------------------------------------------------------------

    /** Plays the flail cast and schedules the impact on the target. */
    public static void startFlail(ServerPlayer player, KnightFlailSpellDefinition spell,
            int level, LivingEntity target) {
        // Only the target's entity id is stored. resolveFlail looks the target up again when the
        // hit lands and checks its range at that point.
        long now = player.m_9236_().m_46467_();

        SpellCastManager.broadcastGesture(player, GESTURE_FLAIL);
        sendAround(player, new KnightSpellEffectPacket((byte) 0,
                player.m_19879_(), target.m_19879_(), 0));
        playAt(player, ModSounds.KNIGHT_FLAIL_SWING.get(), 1.0F, 1.0F);
        PENDING.add(new Pending(player.m_20148_(), spell, level, target.m_19879_(), 0, now + FLAIL_HIT_TICK, null));
    }

    public static void startLance(ServerPlayer player, KnightLanceSpellDefinition spell,
            int level, LivingEntity target) {
        long now = player.m_9236_().m_46467_();
        UUID id = player.m_20148_();

        SpellCastManager.broadcastGesture(player, GESTURE_LANCE);
        sendAround(player, new KnightSpellEffectPacket((byte) 1,
                player.m_19879_(), target.m_19879_(), 0));
        playAt(player, ModSounds.KNIGHT_LANCE_APPEAR.get(), 0.8F, 1.0F);
        for (int i = 0; i < LANCE_HIT_TICKS.length; i++) {
            // Each wave is preceded by its swing sound; the last one by the rise sound, a tick earlier.
            boolean last = (i == LANCE_HIT_TICKS.length - 1);
            // With hit ticks 7, 14 and 22, the sound orders fall at 5, 12 and 19 after the cast
            // and the hits at 7, 14 and 22. Sound and hit of a wave share the wave index, but the
            // sound order never reaches resolveLance.
            PENDING.add(new Pending(id, spell, level, target.m_19879_(), i, now + LANCE_HIT_TICKS[i] - (last ? 3 : 2),
                    last ? ModSounds.KNIGHT_LANCE_RISE.get()
                            : ModSounds.KNIGHT_LANCE_SWING.get()));
            PENDING.add(new Pending(id, spell, level, target.m_19879_(), i, now + LANCE_HIT_TICKS[i], null));
        }
    }

    public static void startDrawSlash(ServerPlayer player,
            KnightDrawSlashSpellDefinition spell, int level) {
        long now = player.m_9236_().m_46467_();
        // The milestone only picks the gesture and the packet's last value here. The drawn blade
        // mark itself is granted when the hit resolves.
        boolean hold = spell.hasMilestone("drawn_blade", level);

        SpellCastManager.broadcastGesture(player, hold ? GESTURE_DRAW_HOLD : GESTURE_DRAW);
        sendAround(player, new KnightSpellEffectPacket((byte) 2,
                player.m_19879_(), 0, hold ? 1 : 0));
        playAt(player, ModSounds.KNIGHT_DRAW.get(), 1.0F, 1.0F);
        // targetId -1, because resolveDraw collects its targets in a cone when it runs.
        PENDING.add(new Pending(player.m_20148_(), spell, level, -1, 0, now + DRAW_HIT_TICK, null));
    }

    /** Whether the player currently has the drawn blade mark. */
    public static boolean hasDrawnBlade(Player player) {
        // The answer depends only on whether the key is present. A mark whose end tick has just
        // passed still counts until the server tick removes it.
        return !DRAWN.isEmpty() && DRAWN.containsKey(player.m_20148_());
    }

    /** Whether a charge, dash or sentence is running. */
    public static boolean isBusy(ServerPlayer player) {
        // Fast path: with all three maps empty, no player can be busy.
        if (CHARGES.isEmpty() && DASHES.isEmpty() && SENTENCES.isEmpty())
            return false;
        UUID id = player.m_20148_();
        return CHARGES.containsKey(id) || DASHES.containsKey(id) || SENTENCES.containsKey(id);
    }

    /** Removes the drawn blade mark without the sheathe effects. */
    private static void dropDrawnBlade(ServerPlayer player) {
        // Only the map entry goes. Unlike endDrawnBlade, there is no sheathe gesture, sound or
        // packet.
        if (!DRAWN.isEmpty())
            DRAWN.remove(player.m_20148_());
    }

    /** Charge or dash running. */
    public static boolean isLanceChargeActive(ServerPlayer player) {
        if (CHARGES.isEmpty() && DASHES.isEmpty())
            return false;
        UUID id = player.m_20148_();
        return CHARGES.containsKey(id) || DASHES.containsKey(id);
    }

    /** Starts holding the lance charge; the player is slowed while holding. */
    public static void startLanceCharge(ServerPlayer player,
            KnightLanceChargeSpellDefinition spell, int level) {
        // A second start for the same player replaces the map entry. The tick's identity check
        // then ignores the old charge.
        dropDrawnBlade(player);
        CHARGES.put(player.m_20148_(), new LanceCharge(player, spell, level, player.m_9236_().m_46467_()));
        var speed = player.m_21051_(Attributes.f_22279_);
        // The slow is added only if the attribute exists, the modifier is not already on it and
        // the percent is positive. The percent is capped at 100 and applied as a total multiplier,
        // so 40 gives -0.4 and leaves 60 percent of the speed.
        if (speed != null && speed.m_22111_(CHARGE_SLOW_UUID) == null
                && spell.getChargeSlowPercent() > 0) {
            speed.m_22118_(new AttributeModifier(
                    CHARGE_SLOW_UUID, "aylelrpgspells_lance_charge_slow",
                    -Math.min(100.0, spell.getChargeSlowPercent()) / 100.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        SpellCastManager.broadcastHoldState(player, spell.getId(), spell.getFullChargeTicks(), true);
        sendAround(player, new KnightSpellEffectPacket((byte) 10,
                player.m_19879_(), spell.getFullChargeTicks(), 0));
    }

    /** Releasing the charge starts the dash. */
    public static void releaseLanceCharge(ServerPlayer player) {
        if (CHARGES.isEmpty())
            return;
        LanceCharge charge = CHARGES.remove(player.m_20148_());
        // Nothing happens if this player holds no charge, for example after auto-release or a
        // cancel.
        if (charge == null)
            return;
        beginDash(charge);
    }

    /** Removes the charge slow and ends the hold state. */
    private static void endChargeHold(LanceCharge c) {
        var speed = c.player.m_21051_(Attributes.f_22279_);
        // Removing by the fixed UUID is done whether or not the modifier was ever added.
        if (speed != null)
            speed.m_22120_(CHARGE_SLOW_UUID);
        SpellCastManager.broadcastHoldState(c.player, c.spell.getId(), 0, false);
    }

    /** Cancels the charge without a dash; the spell still goes on cooldown. */
    private static void cancelCharge(LanceCharge c) {
        endChargeHold(c);
        sendAround(c.player, new KnightSpellEffectPacket((byte) 11,
                c.player.m_19879_(), 0, 1));
        // A cancelled charge still costs the cooldown, the same as a finished dash.
        SpellCastManager.startCooldown(c.player, c.spell);
    }

    /** Returns false once the charge ended; releases on its own after the auto-release time. */
    private static boolean tickCharge(LanceCharge c, long now) {
        // Removal, failing the state check, or SpellCastManager.cannotCast cancels the charge
        // without a dash.
        if (c.player.m_213877_() || !c.player.m_6084_() || SpellCastManager.cannotCast(c.player)) {
            cancelCharge(c);
            return false;
        }
        long held = now - c.start;
        int full = c.spell.getFullChargeTicks();
        // Auto-release is checked before the sounds, so the release tick plays no tier or full
        // sound. With full 60 and auto-release 100, tier sounds play at 20 and 40, the full sound
        // at 60, and the dash starts at 100.
        if (held >= c.spell.getAutoReleaseTicks()) {
            beginDash(c);
            return false;
        }
        if (held == full) {
            playAt(c.player, ModSounds.KNIGHT_CHARGE_FULL.get(), 0.9F, 1.0F);
        } else if (held > 0 && held < full && held % 20 == 0) {
            playAt(c.player, ModSounds.KNIGHT_CHARGE_TIER.get(), 0.8F, 1.0F);
        }
        return true;
    }

    /** The dash distance follows the charge and is shortened by walls. */
    private static void beginDash(LanceCharge c) {
        ServerPlayer player = c.player;
        endChargeHold(c);
        sendAround(player, new KnightSpellEffectPacket((byte) 11,
                player.m_19879_(), 0, 0));

        long now = player.m_9236_().m_46467_();
        // The spell definition turns the held time into a charge value. From that value come the
        // wanted distance here and the damage factor below.
        double charge = c.spell.chargeOf(now - c.start);
        double wanted = c.spell.distanceAt(charge);
        double yaw = Math.toRadians(player.m_146908_());
        // Horizontal unit vector from the yaw in degrees: yaw 0 gives (0, 1), and yaw 90 gives
        // (-1, 0).
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        double free = freeDistance(player, dx, dz, wanted);
        // Example: with wanted 8.0, free 7.5 is not blocked, but free 7.0 is, since 7.0 is below
        // 7.7.
        boolean blocked = free < wanted - 0.3;

        Dash dash = new Dash(player, c.spell, c.level, c.spell.damageFactorAt(charge), dx, dz, free, blocked, now);
        DASHES.put(player.m_20148_(), dash);
        SpellCastManager.broadcastGesture(player, GESTURE_LANCE_DASH);
        // The distance goes out in sixteenths of a block, so 7.25 is sent as 116.
        sendAround(player, new KnightSpellEffectPacket((byte) 12,
                player.m_19879_(), (int) Math.round(free * 16.0), 0));
        playAt(player, ModSounds.KNIGHT_LANCE_DASH.get(), 1.0F, 1.0F);
        // The first push is given at once and never exceeds the free distance, so a dash blocked
        // within one speed step moves only as far as is free.
        push(dash, Math.min(dash.speed, free));
    }

    /** How far the player can move straight ahead in 0.25 steps, also counting a step up of 0.6. */
    private static double freeDistance(ServerPlayer player, double dx, double dz,
            double wanted) {
        AABB box = player.m_20191_();
        double step = 0.25, d = 0;
        // Steps go from 0.25 up to wanted, and the epsilon lets a wanted that is an exact multiple
        // of 0.25 include its last step. A step is accepted if the moved box passes the level
        // check at its own height or 0.6 higher. The first step failing both checks ends the scan:
        // with wanted 5.0 and a block at 3.25, the result is 3.0. A first step that fails gives 0.
        while (d + step <= wanted + 1.0E-6) {
            AABB next = box.m_82386_(dx * (d + step), 0, dz * (d + step));
            if (!player.m_9236_().m_45756_(player, next)
                    && !player.m_9236_().m_45756_(player, next.m_82386_(0, 0.6, 0)))
                break;
            d += step;
        }
        return d;
    }

    private static void push(Dash d, double speed) {
        ServerPlayer p = d.player;
        // Sets rather than adds the velocity: the given speed along the dash direction and a fixed
        // -0.08 vertical part. Each push therefore overrides whatever motion the player had.
        p.m_20334_(d.dirX * speed, -0.08, d.dirZ * speed);
        p.f_19812_ = true;
        p.f_19864_ = true;
        p.f_19789_ = 0;
    }

    /** Returns false once the dash ended. */
    private static boolean tickDash(Dash d, long now) {
        ServerPlayer p = d.player;
        if (p.m_213877_() || !p.m_6084_())
            return false;
        // The sweep covers the path actually moved since the last tick, so a dash slowed by
        // terrain only strikes what it passed.
        double x = p.m_20185_(), z = p.m_20189_();
        sweepDash(d, d.lastX, d.lastZ, x, z);
        d.lastX = x;
        d.lastZ = z;
        int elapsed = (int) (now - d.start);
        // The carry point is where the dash will be after this tick's push. For speed 1.5, elapsed
        // 2 and planned 6 it is 4.5, and the target goes 6.1 from the origin.
        carryImpaled(d, Math.min(d.planned, (elapsed + 1) * d.speed));
        if (elapsed < d.pushTicks) {
            // The push is the full speed or the remainder of planned. For planned 6.25 at speed
            // 1.5, it is 1.5 at elapsed 0 to 3 and 0.25 at elapsed 4.
            push(d, Math.min(d.speed, d.planned - elapsed * d.speed));
            return true;
        }
        if (elapsed == d.pushTicks) {
            // Pushing is over: slow down to a crawl.
            p.m_20334_(d.dirX * 0.1, -0.08, d.dirZ * 0.1);
            p.f_19864_ = true;
        }
        p.f_19789_ = 0;
        // The dash lingers three ticks after the last push, still sweeping and carrying. At
        // elapsed pushTicks + 3 it finishes.
        if (elapsed < d.pushTicks + 3)
            return true;
        finishDash(d, d.blocked);
        return false;
    }

    /**
     * Hits targets along the path covered since the last tick. The first target
     * hit can be impaled and is then carried along.
     */
    private static void sweepDash(Dash d, double ax, double az, double bx, double bz) {
        // Once the cap is reached, no further sweeps or strikes happen for the rest of the dash.
        if (d.hit.size() >= d.maxTargets)
            return;
        ServerPlayer owner = d.player;
        // len is the forward progress since the last tick, clamped at zero for backward motion,
        // plus 1.5 of reach. A tick that moved 1.5 forward tests up to 3.0 ahead of the last
        // position.
        double len = Math.max(0, (bx - ax) * d.dirX + (bz - az) * d.dirZ) + 1.5;
        double half = d.spell.getHitHalfWidth();
        double ex = ax + d.dirX * len, ez = az + d.dirZ * len;
        // A coarse box over the path and reach, from 0.5 below to 2.5 above the knight and widened
        // by the half width plus one. The exact test follows per entity.
        AABB box = new AABB(
                Math.min(ax, ex), owner.m_20186_() - 0.5, Math.min(az, ez),
                Math.max(ax, ex), owner.m_20186_() + 2.5, Math.max(az, ez))
                .m_82377_(half + 1.0, 0, half + 1.0);
        List<LivingEntity> found = owner.m_284548_().m_6443_(LivingEntity.class, box,
                e -> !d.hit.contains(e.m_19879_()) && canStrike(owner, e));
        if (found.isEmpty())
            return;
        // Nearest along the path first.
        found.sort((e1, e2) -> Double.compare(along(e1, ax, az, d), along(e2, ax, az, d)));
        for (LivingEntity target : found) {
            if (d.hit.size() >= d.maxTargets)
                break;
            double rx = target.m_20185_() - ax, rz = target.m_20189_() - az;
            double a = rx * d.dirX + rz * d.dirZ;
            double across = Math.abs(rx * d.dirZ - rz * d.dirX);
            // Exact test in the dash frame: along must run from 0.6 behind the last position up to
            // len, and across must be within the hit half width plus half the target's width.
            if (a < -0.6 || a > len || across > half + target.m_20205_() * 0.5)
                continue;
            // The id is added before the strike, so an entity that takes no damage still uses up a
            // target slot.
            d.hit.add(target.m_19879_());
            boolean first = d.hit.size() == 1;
            boolean hit = strike(owner, d.spell, d.level, target, d.factor);
            // Impaling needs the first struck target, a successful hit, a target that still passes
            // the state check, a non-boss target and the impale milestone.
            boolean impale = first && hit && target.m_6084_()
                    && !LevelingBridge.isBoss(target)
                    && d.spell.hasMilestone("impale", d.level);
            if (impale)
                d.impaled = target;
            playAt(target, impale ? ModSounds.KNIGHT_LANCE_IMPALE.get()
                    : ModSounds.KNIGHT_LANCE_HIT.get(), 1.0F, 1.0F);
            owner.m_284548_().m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 12,
                    0.25, 0.25, 0.25, 0.3);
            // Effect value 3, with bit 4 set on an impale: 19 when impaled, otherwise 3.
            sendAround(target, new KnightSpellEffectPacket((byte) 3,
                    target.m_19879_(), owner.m_19879_(),
                    3 | (impale ? 1 : 0) << 4));
        }
    }

    /**
     * Projection of the entity's offset onto the dash direction. It is the sort key for
     * nearest-first.
     */
    private static double along(LivingEntity e, double ax, double az, Dash d) {
        return (e.m_20185_() - ax) * d.dirX + (e.m_20189_() - az) * d.dirZ;
    }

    /** Keeps the impaled target in front of the knight while the dash runs. */
    private static void carryImpaled(Dash d, double travelled) {
        LivingEntity t = d.impaled;
        if (t == null)
            return;
        if (!t.m_6084_() || t.m_213877_()) {
            d.impaled = null;
            return;
        }
        ServerPlayer p = d.player;
        // The target is kept IMPALE_REACH ahead of the carry point, measured from the dash origin
        // rather than from the knight's live position.
        double reach = travelled + IMPALE_REACH;
        double x = d.originX + d.dirX * reach, z = d.originZ + d.dirZ * reach;
        double y = p.m_20186_();
        // The target's own box is moved to the new spot and checked against the level. On failure
        // the target stays put this tick but remains impaled.
        AABB box = t.m_20191_().m_82386_(x - t.m_20185_(), y - t.m_20186_(), z - t.m_20189_());
        if (!p.m_9236_().m_45756_(t, box))
            return; // no room there: leave the target where it is
        t.m_6021_(x, y, z);
        // Motion is zeroed so the target does not drift between carries.
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0;
    }

    /** Ends the dash: wall impact of an impaled target if the dash hit a wall, otherwise the brake sound. */
    private static void finishDash(Dash d, boolean wall) {
        ServerPlayer p = d.player;
        p.m_20334_(d.dirX * 0.1, -0.08, d.dirZ * 0.1);
        p.f_19864_ = true;
        p.f_19789_ = 0;
        LivingEntity t = d.impaled;
        // The reference is cleared before the wall hit, so nothing carries the target after the
        // dash.
        d.impaled = null;
        // The wall hit scales the dash factor by the wall bonus: factor 1.2 with bonus 1.5 strikes
        // at 1.8. A bonus of zero or less falls back to the brake sound.
        if (wall && t != null && t.m_6084_() && canStrike(p, t)
                && d.spell.getImpaleWallBonus() > 0) {
            strike(p, d.spell, d.level, t, d.factor * d.spell.getImpaleWallBonus());
            playAt(t, ModSounds.KNIGHT_LANCE_WALL.get(), 1.0F, 1.0F);
            groundBurst(p.m_284548_(), t.m_20182_(), 30);
            p.m_284548_().m_8767_(ParticleTypes.f_123813_,
                    t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.5, t.m_20189_(), 1, 0, 0, 0, 0);
            sendAround(t, new KnightSpellEffectPacket((byte) 14,
                    t.m_19879_(), p.m_19879_(), 0));
        } else {
            playAt(p, ModSounds.KNIGHT_LANCE_BRAKE.get(), 0.9F, 1.0F);
        }
        // The knight's ground burst and the end packet are sent whether or not there was a wall
        // hit.
        groundBurst(p.m_284548_(), p.m_20182_(), 14);
        sendAround(p, new KnightSpellEffectPacket((byte) 13,
                p.m_19879_(), 0, 0));
        // The cooldown starts only here at the end of the dash, not at release.
        SpellCastManager.startCooldown(p, d.spell);
    }

    // ----- Cross ------------------------------------------------------------------

    /**
     * Schedules the cross sounds, the front cut, the flight, the second flight
     * with the echo milestone and the consecrated blade with the hold milestone.
     */
    public static void startCross(ServerPlayer player,
            KnightCrossSpellDefinition spell, int level) {
        long now = player.m_9236_().m_46467_();
        UUID id = player.m_20148_();
        boolean echo = spell.hasMilestone("second_cross", level);
        boolean hold = spell.hasMilestone("consecrated_blade", level);
        dropDrawnBlade(player);
        SpellCastManager.broadcastGesture(player, echo
                ? (hold ? GESTURE_CROSS_ECHO_HOLD : GESTURE_CROSS_ECHO)
                : (hold ? GESTURE_CROSS_HOLD : GESTURE_CROSS));
        sendAround(player, new KnightSpellEffectPacket((byte) 15,
                player.m_19879_(), 0, (echo ? 1 : 0) | (hold ? 2 : 0)));
        // Timeline after the cast: draw sound 11, spin 14, cut sound 20, front cut 23, launch
        // sound 29, flight 30. With echo, the echo sound is at 37 and the small flight at 40. With
        // hold, the blade comes at 50, or 65 with echo. Index picks the beat in resolveCross;
        // sound orders carry index 0 but never reach it.
        PENDING.add(new Pending(id, spell, level, -1, 0, now + 11, ModSounds.KNIGHT_CROSS_DRAW.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + 14, ModSounds.KNIGHT_CROSS_SPIN.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + 20, ModSounds.KNIGHT_CROSS_CUT.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + CROSS_LAUNCH_TICK - 1,
                ModSounds.KNIGHT_CROSS_LAUNCH.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + CROSS_CUT_TICK, null));
        PENDING.add(new Pending(id, spell, level, -1, 1, now + CROSS_LAUNCH_TICK, null));
        if (echo) {
            PENDING.add(new Pending(id, spell, level, -1, 0, now + CROSS_ECHO_TICK - 3,
                    ModSounds.KNIGHT_CROSS_ECHO.get()));
            PENDING.add(new Pending(id, spell, level, -1, 2, now + CROSS_ECHO_TICK, null));
        }
        if (hold) {
            PENDING.add(new Pending(id, spell, level, -1, 3, now + (echo ? 65 : 50), null));
        }
    }

    /** Resolves a cross beat by its index. */
    private static void resolveCross(ServerPlayer owner,
            KnightCrossSpellDefinition spell, Pending p) {
        switch (p.index) {
            // Beat 0 must run before beat 1. The front cut stores its hit set in CROSS_FRONT, and
            // the main flight takes it over.
            case 0 -> crossFrontCut(owner, spell, p.level);
            case 1 -> launchCross(owner, spell, p.level, false);
            case 2 -> launchCross(owner, spell, p.level, true);
            case 3 -> {
                int ticks = spell.getConsecratedTicks();
                LevelingBridge.applyDrawnBlade(
                        owner, spell.getConsecratedPercent(), ticks);
                // The consecrated blade reuses the drawn blade mark, so the same tick expiry,
                // sheathe and hurt effects apply.
                DRAWN.put(owner.m_20148_(), owner.m_9236_().m_46467_() + ticks);
                playAt(owner, ModSounds.KNIGHT_BLADE_SING.get(), 0.8F, 1.0F);
                sendAround(owner, new KnightSpellEffectPacket((byte) 6,
                        owner.m_19879_(), ticks, 0));
            }
            default -> {
            }
        }
    }

    /** Front cut: hits everything visible in front of the knight. */
    private static void crossFrontCut(ServerPlayer owner,
            KnightCrossSpellDefinition spell, int level) {
        double yaw = Math.toRadians(owner.m_146908_());
        // Same yaw-to-direction math as the dash, so the cut faces the knight's yaw and ignores
        // pitch.
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        double half = spell.getWidth() * 0.5;
        Set<Integer> hitIds = new HashSet<>();
        // A 3.5 block inflation covers the full 3.0 reach plus entity widths, and the exact test
        // below trims it.
        AABB box = owner.m_20191_().m_82377_(3.5, 1.0, 3.5);
        for (LivingEntity e : owner.m_284548_().m_6443_(LivingEntity.class, box,
                e -> canStrike(owner, e))) {
            double rx = e.m_20185_() - owner.m_20185_(), rz = e.m_20189_() - owner.m_20189_();
            double a = rx * dx + rz * dz;
            double across = Math.abs(rx * dz - rz * dx);
            double r = e.m_20205_() * 0.5;
            // An entity is kept when its centre is 0.3 to 3.0 ahead and within the half width
            // across, each bound widened by half its width. Width 0.6 gives 0.0 to 3.3 ahead.
            if (a < 0.3 - r || a > 3.0 + r || across > half + r)
                continue;
            if (!owner.m_142582_(e))
                continue;
            strike(owner, spell, level, e, 1.0);
            hitIds.add(e.m_19879_());
            crossHitEffects(owner, e, 0);
        }
        // Replaces any earlier set for this player. An empty set is stored too, so the main flight
        // always finds an entry after a cut.
        CROSS_FRONT.put(owner.m_20148_(), hitIds);
    }

    /**
     * Launches a cross flight from in front of the knight. The small one is the
     * echo with its own scale and damage factor.
     */
    private static void launchCross(ServerPlayer owner,
            KnightCrossSpellDefinition spell, int level, boolean small) {
        double yaw = Math.toRadians(owner.m_146908_());
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        // The flight starts CROSS_START_AHEAD in front of the knight at CROSS_HEIGHT, and stays at
        // that height for its whole path.
        Vec3 start = new Vec3(owner.m_20185_() + dx * CROSS_START_AHEAD, owner.m_20186_() + CROSS_HEIGHT,
                owner.m_20189_() + dz * CROSS_START_AHEAD);
        // No flight if a wall stands between the knight and the start point;
        // otherwise the flight ends at the first wall.
        Vec3 from = new Vec3(owner.m_20185_(), owner.m_20186_() + CROSS_HEIGHT, owner.m_20189_());
        double range = spell.getRange();
        Vec3 end = start.m_82520_(dx * range, 0, dz * range);
        HitResult wallNear = owner.m_9236_().m_45547_(new ClipContext(
                from, start, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        // A block between the knight's chest height and the start point cancels this flight
        // entirely.
        if (wallNear.m_6662_() != HitResult.Type.MISS)
            return;
        HitResult wall = owner.m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        // With no wall, the flight covers the full range. Otherwise it stops at the distance from
        // the start to the hit point, never below zero.
        double length = wall.m_6662_() == HitResult.Type.MISS ? range
                : Math.max(0, wall.m_82450_().m_82554_(start));

        double scale = small ? spell.getSecondCrossScale() : 1.0;
        // The main flight takes the front cut's set out of CROSS_FRONT. The echo starts with an
        // empty set, so it can strike targets of the cut and the first flight again. A missing
        // entry also yields an empty set.
        Set<Integer> skip = small ? new HashSet<>() : CROSS_FRONT.remove(owner.m_20148_());
        if (skip == null)
            skip = new HashSet<>();
        FLIGHTS.add(new CrossFlight(owner, spell, level, start, dx, dz, length,
                spell.getWidth() * 0.5 * scale, small ? spell.getSecondCrossFactor() : 1.0, skip));
        // Length goes out in sixteenths, and the low bit marks the echo. Speed in hundredths sits
        // from bit 4 up, so speed 0.8 on the echo gives 1 | 80 << 4 = 1281.
        sendAround(owner, new KnightSpellEffectPacket((byte) 16,
                owner.m_19879_(), (int) Math.round(length * 16.0),
                (small ? 1 : 0) | ((int) Math.round(spell.getSpeed() * 100.0)) << 4));
    }

    /** Hits entities in the stretch flown this tick. Returns false once the full length was flown. */
    private static boolean tickFlight(CrossFlight f) {
        // If the owner is removed or fails the state check, the flight ends without further hits.
        if (f.owner.m_213877_() || !f.owner.m_6084_())
            return false;
        double from = f.travelled;
        // Advance by one speed step, capped at length, so the last stretch can be shorter than a
        // full step.
        f.travelled = Math.min(f.length, f.travelled + f.speed);
        double ax = f.x0 + f.dirX * from, az = f.z0 + f.dirZ * from;
        double bx = f.x0 + f.dirX * f.travelled, bz = f.z0 + f.dirZ * f.travelled;
        double h = f.halfWidth;
        AABB box = new AABB(
                Math.min(ax, bx), f.y0 - h, Math.min(az, bz),
                Math.max(ax, bx), f.y0 + h, Math.max(az, bz)).m_82377_(h + 1.0, 0, h + 1.0);
        ServerLevel level = f.owner.m_284548_();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                e -> !f.hit.contains(e.m_19879_()) && canStrike(f.owner, e))) {
            double rx = e.m_20185_() - f.x0, rz = e.m_20189_() - f.z0;
            double a = rx * f.dirX + rz * f.dirZ;
            double across = Math.abs(rx * f.dirZ - rz * f.dirX);
            double r = e.m_20205_() * 0.5;
            // The along window covers this tick's stretch, widened by half the entity's width plus
            // 0.4 on both ends, so entities on the seam between two ticks are not missed.
            if (a < from - r - 0.4 || a > f.travelled + r + 0.4 || across > h + r)
                continue;
            // The entity's vertical span must overlap the band of halfWidth around the flight
            // height.
            if (e.m_20186_() > f.y0 + h || e.m_20186_() + e.m_20206_() < f.y0 - h)
                continue;
            f.hit.add(e.m_19879_());
            strike(f.owner, f.spell, f.level, e, f.factor);
            crossHitEffects(f.owner, e, f.factor < 1.0 ? 1 : 0);
        }
        // The flight ends on the tick it reaches length, after sweeping that last stretch. Length
        // 10 at speed 1.5 takes 7 ticks, and length 0 ends after one check.
        return f.travelled < f.length;
    }

    /** Sound, particle and hit packet of a cross hit. */
    private static void crossHitEffects(ServerPlayer owner, LivingEntity target,
            int small) {
        // small is 1 only for flights with a factor below 1, which gives the quieter sound and bit
        // 4 in the packet value.
        playAt(target, ModSounds.KNIGHT_CROSS_HIT.get(),
                small == 1 ? 0.7F : 0.9F, 1.0F);
        owner.m_284548_().m_8767_(ParticleTypes.f_123766_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 1, 0, 0, 0, 0);
        sendAround(target, new KnightSpellEffectPacket((byte) 3,
                target.m_19879_(), owner.m_19879_(),
                4 | (small << 4)));
    }

    // ----- Sentence ---------------------------------------------------------------

    /** Locks the target and schedules the impact; the knight is slowed until then. */
    public static void startSentence(ServerPlayer player,
            KnightSentenceSpellDefinition spell, int level, LivingEntity target) {
        long now = player.m_9236_().m_46467_();
        UUID id = player.m_20148_();
        dropDrawnBlade(player);
        boolean wide = spell.hasMilestone("wide_wave", level);
        boolean slow = spell.hasMilestone("crushing_weight", level);
        // A new sentence replaces this player's entry. The knight stays slowed until tickSentence
        // removes the slow at impact, or until a cancel or stopAll does.
        SENTENCES.put(id, new Sentence(player, spell, level, target, now + SENTENCE_IMPACT_TICK));
        SpellCastManager.applySlow(player);
        SpellCastManager.broadcastGesture(player, GESTURE_SENTENCE);
        sendAround(player, new KnightSpellEffectPacket((byte) 17,
                player.m_19879_(), target.m_19879_(), zoneFlags(spell, level, wide, slow)));
        playAt(player, ModSounds.KNIGHT_SENTENCE_LOCK.get(), 0.9F, 1.0F);
        // Sound orders at 6, 18, 57 and 61 after the cast. cancelSentence removes them if the
        // sentence is cut short.
        PENDING.add(new Pending(id, spell, level, -1, 0, now + 6, ModSounds.KNIGHT_SENTENCE_DRAW.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + 18, ModSounds.KNIGHT_SENTENCE_RISE.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + SENTENCE_IMPACT_TICK - 11,
                ModSounds.KNIGHT_SENTENCE_FINAL.get()));
        PENDING.add(new Pending(id, spell, level, -1, 0, now + SENTENCE_IMPACT_TICK - 7,
                ModSounds.KNIGHT_SENTENCE_STRIKE.get()));
    }

    private static int zoneFlags(KnightSentenceSpellDefinition spell, int level, boolean wide, boolean slow) {
        // Zone width and length in quarter blocks, 8 bits each.
        int w = (int) Math.min(255, Math.round(spell.getZoneWidth(level) * 4));
        int l = (int) Math.min(255, Math.round(spell.getZoneLength(level) * 4));
        return (wide ? 1 : 0) | (slow ? 2 : 0) | (w << 4) | (l << 12);
    }

    /** Follows the target until the impact; cancels when the knight can no longer cast. */
    private static boolean tickSentence(Sentence s, long now) {
        ServerPlayer p = s.player;
        // A removed knight, or one failing the state check, ends the sentence without the cancel
        // packet; stopAll from the death or logout events does the clean-up.
        if (p.m_213877_() || !p.m_6084_())
            return false;
        if (SpellCastManager.cannotCast(p)) {
            cancelSentence(s);
            return false;
        }
        // The last position is refreshed only while the target can be found and passes the state
        // check, so the impact lands where the target was last seen.
        if (p.m_9236_().m_6815_(s.targetId) instanceof LivingEntity target && target.m_6084_()) {
            s.lastX = target.m_20185_();
            s.lastY = target.m_20186_();
            s.lastZ = target.m_20189_();
        }
        if (now < s.impactAt)
            return true;
        // The slow is lifted just before the impact is resolved.
        SpellCastManager.removeSlow(p);
        impactSentence(s);
        return false;
    }

    private static void cancelSentence(Sentence s) {
        ServerPlayer p = s.player;
        UUID id = p.m_20148_();
        // The scheduled sounds are matched by player and by spell identity, so this player's other
        // spells keep their orders.
        SpellCastManager.removeSlow(p);
        // Drop the sentence's scheduled sounds.
        if (!PENDING.isEmpty())
            PENDING.removeIf(x -> x.player.equals(id) && x.spell == s.spell);
        SpellCastManager.broadcastState(p, s.spell.getId(), 0, (byte) 2);
        sendAround(p, new KnightSpellEffectPacket((byte) 19,
                p.m_19879_(), 0, 0));
    }

    private static void impactSentence(Sentence s) {
        ServerPlayer owner = s.player;
        KnightSentenceSpellDefinition spell = s.spell;
        ServerLevel level = owner.m_284548_();
        // The main target must still be found, pass the state check and pass canStrike. If not,
        // only the splash zone is struck.
        LivingEntity main = level.m_6815_(s.targetId) instanceof LivingEntity t
                && t.m_6084_() && canStrike(owner, t) ? t : null;
        double cx = s.lastX, cy = s.lastY, cz = s.lastZ;
        // The zone's long axis runs from the knight to the impact point. A point closer than 0.001
        // falls back to the facing yaw.
        double dx = cx - owner.m_20185_(), dz = cz - owner.m_20189_();
        double dl = Math.sqrt(dx * dx + dz * dz);
        if (dl < 0.001) {
            // Impact point right at the knight: use the facing direction.
            double yaw = Math.toRadians(owner.m_146908_());
            dx = -Math.sin(yaw);
            dz = Math.cos(yaw);
            dl = 1;
        }
        dx /= dl;
        dz /= dl;
        double halfW = spell.getZoneWidth(s.level) * 0.5;
        double halfL = spell.getZoneLength(s.level) * 0.5;
        boolean slow = spell.hasMilestone("crushing_weight", s.level);
        // The query box reaches the larger half extent plus one in both horizontal axes, from 2
        // below to 3.5 above the point, so a rotated rectangle still fits inside it.
        double reach = Math.max(halfW, halfL) + 1.0;
        AABB box = new AABB(
                cx - reach, cy - 2.0, cz - reach, cx + reach, cy + 3.5, cz + reach);
        if (main != null)
            sentenceHit(owner, spell, s.level, main, 1.0, slow, true);
        for (LivingEntity other : level.m_6443_(LivingEntity.class, box,
                x -> x != main && canStrike(owner, x))) {
            double rx = other.m_20185_() - cx, rz = other.m_20189_() - cz;
            double r = other.m_20205_() * 0.5;
            // Rectangle test in the zone frame. With width 4 and length 8, halfW is 2 and halfL is
            // 4, and an entity of width 0.6 counts up to 4.3 along and 2.3 across.
            if (Math.abs(rx * dx + rz * dz) > halfL + r || Math.abs(rx * dz - rz * dx) > halfW + r)
                continue;
            // The main target is excluded from this query, so it takes only the full hit and never
            // the splash factor as well.
            sentenceHit(owner, spell, s.level, other, spell.getSplashFactor(), slow, false);
        }
        playAtPos(level, cx, cy + 0.5, cz, ModSounds.KNIGHT_SENTENCE_IMPACT.get(), 1.2F, 1.0F);
        groundBurst(level, new Vec3(cx, cy, cz), 60);
        level.m_8767_(ParticleTypes.f_123812_,
                cx, cy + 0.3, cz, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123813_, cx, cy + 0.5, cz, 6,
                halfW * 0.5, 0.3, halfL * 0.5, 0);
        sendAround(owner, new KnightSpellEffectPacket((byte) 18,
                owner.m_19879_(), main != null ? main.m_19879_() : -1,
                zoneFlags(spell, s.level, spell.hasMilestone("wide_wave", s.level), slow)));
    }

    private static void sentenceHit(ServerPlayer owner,
            KnightSentenceSpellDefinition spell, int level, LivingEntity target, double factor, boolean slow, boolean main) {
        boolean hit = strike(owner, spell, level, target, factor);
        // Effect value 5, with bit 4 set for the main target: 21 or 5.
        int flags = 5 | (main ? 1 : 0) << 4;
        sendAround(target, new KnightSpellEffectPacket((byte) 3,
                target.m_19879_(), owner.m_19879_(), flags));
        // The pin is applied only after a successful hit, with the crushing_weight milestone, on a
        // target still passing the state check that is not a boss.
        if (!hit || !slow || !target.m_6084_() || LevelingBridge.isBoss(target)) return;
        int ticks = spell.getSlowTicks();
        // The amplifier is the slow percent capped at 99, minus one, and not below zero: 30
        // becomes 29, and both 0 and 1 become 0.
        target.m_147207_(new MobEffectInstance(
                ModMobEffects.PINNED.get(), ticks,
                Math.max(0, Math.min(99, spell.getSlowPercent()) - 1), false, false, true), owner);
        sendAround(target, new KnightSpellEffectPacket((byte) 20, target.m_19879_(), ticks, 0));
    }

    // ----- Damage -----------------------------------------------------------------

    private static boolean canStrike(ServerPlayer owner, LivingEntity target) {
        // Rejects null, the owner, armor stands, entities failing the state checks, and players
        // for whom m_7500_ is true. SpellCastManager.canAffect decides the rest.
        if (target == null || target == owner || !target.m_6084_() || target.m_5833_()
                || target instanceof ArmorStand) return false;
        if (target instanceof Player pl && pl.m_7500_())
            return false;
        return SpellCastManager.canAffect(owner, target);
    }

    /**
     * Deals the spell damage through LevelingBridge when it is loaded, otherwise
     * as plain player attack damage. factor scales the damage.
     */
    private static boolean strike(ServerPlayer owner, ISpellDefinition spell,
            int level, LivingEntity target) {
        // Full-strength strike, used by the flail, the lance waves and the draw slash.
        return strike(owner, spell, level, target, 1.0);
    }

    private static boolean strike(ServerPlayer owner, ISpellDefinition spell,
            int level, LivingEntity target, double factor) {
        // The flag is set around the damage call and reset in finally, so it is cleared even if
        // damage throws. onLivingHurt runs inside that call and sees it set.
        striking = true;
        boolean hit;
        try {
            // With LevelingBridge, both the base damage and the ratio percent are scaled by
            // factor. Without it, only the standalone damage is scaled.
            if (LevelingBridge.isLoaded()) {
                hit = LevelingBridge.dealSpellDamage(owner, target, null,
                        spell.getBaseDamage(level) * factor, spell.getRatioPercent(level) * factor,
                        spell.isPhysical(), spell.getElement().getId());
            } else {
                target.f_19802_ = 0;
                hit = target.m_6469_(owner.m_269291_().m_269075_(owner), (float) (spell.getStandaloneDamage(level) * factor));
            }
        } finally {
            striking = false;
        }
        // Progression counts only hits that landed.
        if (hit)
            SpellProgressionManager.onSpellHit(owner, spell, target);
        return hit;
    }

    private static void resolve(ServerPlayer owner, Pending p) {
        // Sound orders play at the owner's position and end here, whatever their spell or index.
        if (p.sound != null) {
            playAt(owner, p.sound, 0.9F, 1.0F);
            return;
        }
        ISpellDefinition spell = p.spell;
        // Dispatch is by instance identity. Orders of any other spell, such as the sentence's,
        // only ever resolve through the sound branch above.
        if (spell == KnightFlailSpellDefinition.INSTANCE) {
            resolveFlail(owner, KnightFlailSpellDefinition.INSTANCE, p);
        } else if (spell == KnightLanceSpellDefinition.INSTANCE) {
            resolveLance(owner, KnightLanceSpellDefinition.INSTANCE, p);
        } else if (spell == KnightDrawSlashSpellDefinition.INSTANCE) {
            resolveDraw(owner, KnightDrawSlashSpellDefinition.INSTANCE, p);
        } else if (spell == KnightCrossSpellDefinition.INSTANCE) {
            resolveCross(owner, KnightCrossSpellDefinition.INSTANCE, p);
        }
    }

    /** The scheduled target, if it can still be struck and is within range plus margin. */
    private static LivingEntity lockedTarget(ServerPlayer owner, int targetId,
            double range) {
        // The default margin of 1.5 lets a target that stepped slightly away still be hit.
        return lockedTarget(owner, targetId, range, 1.5);
    }

    private static LivingEntity lockedTarget(ServerPlayer owner, int targetId,
            double range, double margin) {
        if (!(owner.m_9236_().m_6815_(targetId) instanceof LivingEntity target) || !canStrike(owner, target))
            return null;
        double reach = range + margin;
        // Compared squared: range 4 with margin 1.5 allows a squared distance up to 30.25.
        return owner.m_20280_(target) <= reach * reach ? target : null;
    }

    // ----- Flail ----------------------------------------------------------------

    private static void resolveFlail(ServerPlayer owner,
            KnightFlailSpellDefinition spell, Pending p) {
        // A target that is gone, fails canStrike or is out of reach drops the whole hit with its
        // effects and packet.
        LivingEntity target = lockedTarget(owner, p.targetId, spell.getRange());
        if (target == null)
            return;
        ServerLevel level = owner.m_284548_();

        boolean hit = strike(owner, spell, p.level, target);
        // Bit 0x20 (32) is set only when a stun was actually applied.
        int flags = 0;
        playAt(target, ModSounds.KNIGHT_FLAIL_IMPACT.get(), 1.0F, 1.0F);
        groundBurst(level, target.m_20182_(), 26);
        level.m_8767_(ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.8, target.m_20189_(), 12, 0.3, 0.2, 0.3, 0.25);
        // Stun and armor break need a successful hit and a target still passing the state check.
        // The effect packet below is sent either way.
        if (hit && target.m_6084_()) {
            if (spell.hasMilestone("stun", p.level)
                    && !LevelingBridge.isBoss(target)) {
                int ticks = spell.getStunDurationTicks();
                if (ticks > 0) {
                    target.m_147207_(new MobEffectInstance(
                            ModMobEffects.STUN.get(), ticks, 0, false, true, true),
                            owner);
                    flags |= 0x20;
                    playAt(target, ModSounds.KNIGHT_STUN.get(), 0.8F, 1.0F);
                }
            }
            if (spell.hasMilestone("armor_break", p.level)
                    && LevelingBridge.applyArmorBreak(owner, target,
                            spell.getArmorBreakPercent(), spell.getArmorBreakTicks())) {
                playAt(target, ModSounds.KNIGHT_ARMOR_BREAK.get(), 0.9F, 1.0F);
                sendAround(target, new KnightSpellEffectPacket((byte) 8,
                        target.m_19879_(), spell.getArmorBreakTicks(), 0));
            }
        }
        sendAround(target, new KnightSpellEffectPacket((byte) 3,
                target.m_19879_(), owner.m_19879_(), flags));
    }

    // ----- Lance ----------------------------------------------------------------

    private static void resolveLance(ServerPlayer owner,
            KnightLanceSpellDefinition spell, Pending p) {
        // The lance allows a wider margin of 3.0 than the flail's 1.5.
        LivingEntity target = lockedTarget(owner, p.targetId, spell.getRange(), 3.0);
        if (target == null)
            return;
        ServerLevel level = owner.m_284548_();
        boolean last = p.index == LANCE_HIT_TICKS.length - 1;

        // The earlier waves must not knock the target away.
        Vec3 before = target.m_20184_();
        // The motion read just before the strike is written back after it for the first two waves,
        // which undoes any knockback from those hits.
        boolean hit = strike(owner, spell, p.level, target);
        if (!last && target.m_6084_()) {
            target.m_20256_(before);
            target.f_19864_ = true;
        }
        if (!last)
            playAt(target, ModSounds.KNIGHT_LANCE_HIT.get(), 0.9F, 1.0F);
        level.m_8767_(ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                last ? 14 : 7, 0.25, 0.25, 0.25, 0.3);
        // Effect value 1 with the wave index from bit 4: 1, 17 and 33.
        sendAround(target, new KnightSpellEffectPacket((byte) 3,
                target.m_19879_(), owner.m_19879_(),
                1 | (p.index << 4)));

        // Last wave: lift the target, or launch it on a successful launch roll.
        if (!last || !hit || !target.m_6084_() || LevelingBridge.isBoss(target))
            return;
        // The roll times 100 is compared with getLaunchChance, so the chance reads as a percent.
        // The roll happens only with the launch milestone.
        boolean launch = spell.hasMilestone("launch", p.level)
                && owner.m_217043_().m_188500_() * 100 < spell.getLaunchChance();
        // A launch always lifts as well. Lift alone gives the lower lift height and no launch
        // mark.
        boolean lift = launch || spell.hasMilestone("lift", p.level);
        if (!lift)
            return;
        double blocks = launch ? spell.getLaunchBlocks() : spell.getLiftBlocks();
        // Keep 30% of the horizontal motion.
        Vec3 motion = target.m_20184_();
        // Vertical speed is replaced by the computed launch velocity.
        target.m_20334_(motion.f_82479_ * 0.3, launchVelocity(blocks), motion.f_82481_ * 0.3);
        target.f_19812_ = true;
        target.f_19864_ = true;
        target.f_19789_ = 0;
        if (launch) {
            // The mark lasts 200 ticks and carries the fall cap percent that onLivingHurt applies
            // to players.
            LAUNCHED.put(target.m_20148_(), new Launched(level.m_46467_() + 200L, spell.getPlayerFallCapPercent()));
            playAt(target, ModSounds.KNIGHT_LANCE_LAUNCH.get(), 1.0F, 1.0F);
            sendAround(target, new KnightSpellEffectPacket((byte) 4,
                    target.m_19879_(), (int) Math.round(blocks), 0));
        }
    }

    // ----- Draw Slash -----------------------------------------------------------

    private static void resolveDraw(ServerPlayer owner,
            KnightDrawSlashSpellDefinition spell, Pending p) {
        ServerLevel level = owner.m_284548_();
        double range = spell.getRange();
        // Half the arc in radians. Arc 120 gives 60 degrees and a cosine limit of 0.5.
        double halfArc = Math.toRadians(spell.getArcDegrees() / 2.0);
        Vec3 look = owner.m_20154_();
        double lx = look.f_82479_, lz = look.f_82481_;
        double ll = Math.sqrt(lx * lx + lz * lz);
        if (ll < 0.0001) { // looking straight up or down: use the yaw
            double yaw = Math.toRadians(owner.m_146908_());
            lx = -Math.sin(yaw);
            lz = Math.cos(yaw);
            ll = 1;
        }
        lx /= ll;
        lz /= ll;
        double cosLimit = Math.cos(halfArc);

        List<LivingEntity> found = new ArrayList<>();
        AABB box = owner.m_20191_().m_82377_(range + 1.0, 1.5, range + 1.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> canStrike(owner, e))) {
            double dx = e.m_20185_() - owner.m_20185_(), dz = e.m_20189_() - owner.m_20189_();
            // Distance to the entity's near edge, so wide entities are reached a little further
            // out.
            double dist = Math.sqrt(dx * dx + dz * dz) - e.m_20205_() * 0.5;
            if (dist > range) continue;
            double len = Math.sqrt(dx * dx + dz * dz);
            // Entities closer than 0.3 to the knight's centre skip the angle test. Others must
            // have the cosine of their angle to the look direction at or above the limit.
            if (len > 0.3 && (dx * lx + dz * lz) / len < cosLimit) continue;
            if (!owner.m_142582_(e)) continue; // no hits through walls
            found.add(e);
        }

        // Nearest first by squared distance, so the target cap keeps the closest entities.
        found.sort((a, b) -> Double.compare(a.m_20280_(owner), b.m_20280_(owner)));
        int max = spell.getTargets(p.level);
        boolean any = false;
        for (int i = 0; i < found.size() && i < max; i++) {
            LivingEntity target = found.get(i);
            strike(owner, spell, p.level, target);
            // any is set for every attempted strike, so the hit sound plays even if no damage
            // landed.
            any = true;
            level.m_8767_(ParticleTypes.f_123766_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 1, 0, 0, 0, 0);
            sendAround(target, new KnightSpellEffectPacket((byte) 3,
                    target.m_19879_(), owner.m_19879_(),
                    2));
        }
        if (any)
            playAt(owner, ModSounds.KNIGHT_DRAW_HIT.get(), 1.0F, 1.0F);
        if (spell.hasMilestone("drawn_blade", p.level)) {
            int ticks = spell.getDrawnBladeTicks();
            LevelingBridge.applyDrawnBlade(
                    owner, spell.getDrawnBladePercent(), ticks);
            // The mark's end tick is now plus its duration. It replaces any earlier end tick, so a
            // recast extends the mark.
            DRAWN.put(owner.m_20148_(), level.m_46467_() + ticks);
            playAt(owner, ModSounds.KNIGHT_BLADE_SING.get(), 0.8F, 1.0F);
            sendAround(owner, new KnightSpellEffectPacket((byte) 6,
                    owner.m_19879_(), ticks, 0));
        }
    }

    /**
     * The upward velocity that lifts an entity by that many blocks under 0.08
     * gravity and 0.98 drag, found by binary search.
     */
    private static double launchVelocity(double blocks) {
        // 24 halvings of the range 0 to 4 narrow the velocity to about 2.4e-7. Heights beyond what
        // 4 reaches give 4.
        double lo = 0, hi = 4;
        for (int it = 0; it < 24; it++) {
            double v = (lo + hi) * 0.5, y = 0;
            // The simulated climb adds each tick's speed, then subtracts 0.08 and keeps 98
            // percent, until the speed is no longer positive.
            for (double vy = v; vy > 0; vy = (vy - 0.08) * 0.98)
                y += vy;
            if (y < blocks)
                lo = v;
            else
                hi = v;
        }
        // hi is the side whose climb reached the height, so the result lifts at least that far,
        // within the search precision.
        return hi;
    }

    // ----- Drawn blade ----------------------------------------------------------

    private static void endDrawnBlade(ServerPlayer player) {
        // Unlike dropDrawnBlade, this plays the sheathe gesture, sound and packet.
        DRAWN.remove(player.m_20148_());
        SpellCastManager.broadcastGesture(player, GESTURE_SHEATHE);
        playAt(player, ModSounds.KNIGHT_SHEATHE.get(), 0.9F, 1.0F);
        sendAround(player, new KnightSpellEffectPacket((byte) 7,
                player.m_19879_(), 0, 0));
    }

    // ----- Helpers ---------------------------------------------------------------

    private static void sendAround(Entity entity, KnightSpellEffectPacket packet) {
        // Sends the packet to everyone tracking the entity and, for a player, to the entity
        // itself.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    private static void playAt(Entity entity, SoundEvent sound, float volume, float pitch) {
        // The sound plays at 60 percent of the entity's height.
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.6, entity.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void playAtPos(ServerLevel level, double x, double y, double z,
            SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** Block particles of the block below the position; nothing over air. */
    private static void groundBurst(ServerLevel level, Vec3 pos, int count) {
        // The block 0.2 below the position is the one whose particles are used.
        BlockPos below = BlockPos.m_274561_(
                pos.f_82479_, pos.f_82480_ - 0.2, pos.f_82481_);
        BlockState state = level.m_8055_(below);
        if (state.m_60795_()) return;
        level.m_8767_(new BlockParticleOption(
                ParticleTypes.f_123794_, state),
                pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_, count, 0.6, 0.1, 0.6, 0.15);
    }

    // ----- Events ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        // Fast path when no state of any kind is active.
        if (PENDING.isEmpty() && DRAWN.isEmpty() && LAUNCHED.isEmpty() && CHARGES.isEmpty() && DASHES.isEmpty() && FLIGHTS.isEmpty() && SENTENCES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();

        // Charges run before dashes, so a dash begun by auto-release gets its first tickDash in
        // the same tick.
        if (!CHARGES.isEmpty()) {
            // Each loop copies the values first, so the tick methods can add to or remove from the
            // maps while the loop runs.
            List<LanceCharge> all = new ArrayList<>(CHARGES.values());
            for (LanceCharge c : all)
                // Skip charges replaced in the meantime; only remove our own entry.
                if (CHARGES.get(c.player.m_20148_()) == c && !tickCharge(c, c.player.m_9236_().m_46467_()))
                    CHARGES.remove(c.player.m_20148_(), c);
        }
        if (!DASHES.isEmpty()) {
            List<Dash> all = new ArrayList<>(DASHES.values());
            // Dashes, charges and sentences each use their own player's level time, not the shared
            // now.
            for (Dash d : all)
                if (!tickDash(d, d.player.m_9236_().m_46467_()))
                    DASHES.remove(d.player.m_20148_(), d);
        }
        if (!FLIGHTS.isEmpty()) {
            List<CrossFlight> all = new ArrayList<>(FLIGHTS);
            for (CrossFlight f : all)
                if (!tickFlight(f))
                    FLIGHTS.remove(f);
        }
        if (!SENTENCES.isEmpty()) {
            List<Sentence> all = new ArrayList<>(SENTENCES.values());
            for (Sentence s : all)
                if (!tickSentence(s, s.player.m_9236_().m_46467_()))
                    SENTENCES.remove(s.player.m_20148_(), s);
        }

        if (!PENDING.isEmpty()) {
            List<Pending> due = null;
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // Orders whose tick has come are collected and taken out first, and resolved after
                // the loop, so the list is not changed while it is iterated.
                if (p.at > now) continue;
                it.remove();
                if (due == null) due = new ArrayList<>(4);
                due.add(p);
            }
            if (due != null) for (Pending p : due) {
                ServerPlayer owner = server.m_6846_().m_11259_(p.player);
                // An order whose owner is offline or fails the state check is discarded, because
                // it has already left PENDING.
                if (owner != null && owner.m_6084_()) resolve(owner, p);
            }
        }

        if (!DRAWN.isEmpty()) {
            List<UUID> ended = null;
            for (Map.Entry<UUID, Long> e : DRAWN.entrySet()) {
                // Marks with an end tick up to now are gathered first and removed after the loop,
                // which avoids changing the map while iterating it.
                if (e.getValue() > now) continue;
                if (ended == null) ended = new ArrayList<>(2);
                ended.add(e.getKey());
            }
            if (ended != null) for (UUID id : ended) {
                DRAWN.remove(id);
                ServerPlayer player = server.m_6846_().m_11259_(id);
                // The sheathe effects play only for an online player who passes the state check;
                // otherwise the mark just disappears.
                if (player != null && player.m_6084_()) endDrawnBlade(player);
            }
        }

        // Launch marks expire once their until tick is below now.
        if (!LAUNCHED.isEmpty()) LAUNCHED.values().removeIf(l -> l.until() < now);
    }

    /** Landing effects of launched entities; mobs lose the launch mark on landing. */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (LAUNCHED.isEmpty()) return;
        LivingEntity entity = event.getEntity();
        // Only entities carrying a launch mark are handled here.
        if (entity.m_9236_().m_5776_() || !LAUNCHED.containsKey(entity.m_20148_())) return;
        if (event.getDistance() < 2.0f) return; // short falls keep the mark
        playAt(entity, ModSounds.KNIGHT_FALL_LAND.get(), 1.0F, 1.0F);
        // The ground burst is sent only when the level is a ServerLevel.
        if (entity.m_9236_() instanceof ServerLevel sl)
            groundBurst(sl, entity.m_20182_(), 34);
        sendAround(entity, new KnightSpellEffectPacket((byte) 5,
                entity.m_19879_(), 0, 0));
        if (!(entity instanceof Player))
            LAUNCHED.remove(entity.m_20148_()); // players keep it for the fall damage cap
    }

    /** Caps the fall damage of launched players and plays the drawn blade hit effect. */
    @SubscribeEvent(
            priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Registered at the lowest priority, so the cap applies to the amount left after other
        // handlers have changed it.
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!LAUNCHED.isEmpty() && victim instanceof Player
                && event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
            // The mark is used up by the first damage matching the tag, even when the amount is
            // already below the cap.
            Launched launched = LAUNCHED.remove(victim.m_20148_());
            if (launched != null) {
                // Example: max health 20 with a cap of 25 percent limits the damage to 5.
                float cap = (float) (victim.m_21233_() * launched.capPercent() / 100.0);
                if (event.getAmount() > cap) event.setAmount(Math.max(0, cap));
            }
            return;
        }
        // Direct hits of a knight with the drawn blade mark, except this class's own strikes.
        if (striking || DRAWN.isEmpty()) return;
        // The damage source's entity must be a server player other than the victim, and that
        // player must carry the drawn blade mark.
        if (!(event.getSource().m_7640_() instanceof ServerPlayer knight) || knight == victim) return;
        if (!DRAWN.containsKey(knight.m_20148_())) return;
        playAt(victim, ModSounds.KNIGHT_BLADE_HIT.get(), 0.6F, 1.0F);
        sendAround(victim, new KnightSpellEffectPacket((byte) 9,
                victim.m_19879_(), knight.m_19879_(), 0));
    }

    /** Sends the remaining drawn blade time to a player that starts tracking the knight. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (DRAWN.isEmpty() || !(event.getTarget() instanceof ServerPlayer knight)) return;
        Long end = DRAWN.get(knight.m_20148_());
        if (end == null || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        // The time left is never below 1, so a mark ending this very tick still reaches the viewer
        // as a short one.
        int left = (int) Math.max(1, end - knight.m_9236_().m_46467_());
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new KnightSpellEffectPacket((byte) 6,
                        knight.m_19879_(), left, 0));
    }

    /** Clears everything of a dead player; other entities lose their launch mark. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A dead player loses every state, while any other entity only loses its launch mark.
        if (event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        } else if (!LAUNCHED.isEmpty()) {
            LAUNCHED.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out clears every state of the player, the same as death.
        if (event.getEntity() instanceof ServerPlayer player) stopAll(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension also clears all state, so no charge, dash or flight keeps running
        // across levels.
        if (event.getEntity() instanceof ServerPlayer player) stopAll(player);
    }

    private static void stopAll(ServerPlayer player) {
        // Clears every state of the player. A held charge is cancelled with its cooldown, a
        // running dash sends its end packet and still starts the cooldown, and a sentence lifts
        // its slow and sends the cancel packet.
        UUID id = player.m_20148_();
        if (!PENDING.isEmpty()) PENDING.removeIf(p -> p.player.equals(id));
        LanceCharge charge = CHARGES.remove(id);
        if (charge != null) cancelCharge(charge);
        Dash dash = DASHES.remove(id);
        if (dash != null) {
            sendAround(player, new KnightSpellEffectPacket((byte) 13,
                    player.m_19879_(), 0, 0));
            SpellCastManager.startCooldown(player, dash.spell);
        }
        if (!FLIGHTS.isEmpty()) FLIGHTS.removeIf(f -> f.owner.m_20148_().equals(id));
        Sentence sentence = SENTENCES.remove(id);
        if (sentence != null) {
            SpellCastManager.removeSlow(player);
            sendAround(player, new KnightSpellEffectPacket((byte) 19,
                    player.m_19879_(), 0, 0));
        }
        CROSS_FRONT.remove(id);
        // The sheathe packet is sent only if a mark existed, without the sheathe gesture or sound.
        if (DRAWN.remove(id) != null)
            sendAround(player, new KnightSpellEffectPacket((byte) 7,
                    player.m_19879_(), 0, 0));
        if (!LAUNCHED.isEmpty()) LAUNCHED.remove(id);
    }
}
