/*
 * Runs the server side of three water spells. The geyser flings a target, and optionally nearby
 * creatures, upward with a computed velocity and limits the fall damage of launched players. The
 * spout fires one or two jets that arrive after a travel delay, damage what lies along their path,
 * and may lock the target in a spinning ball. The shield absorbs damage, releases a pushing wave
 * when it ends, and can be queued to cast itself on a hard hit. All of it shares static maps and
 * lists driven by one serverTick counter that onServerTick advances, runs and prunes.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.RollingSnowballEntity;
import com.calnotia.aylelrpgspells.network.ElementalSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.WaterGeyserSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterShieldSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterSpoutSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Water mage: Geyser, Spout and Shield. Every visual effect goes out as an
 * {@link ElementalSpellEffectPacket}; delayed steps run on a server-tick task list.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class WaterMageSpellManager {

    /** Shield source tag for {@link LevelingBridge#applyShield}. */
    public static final String SHIELD_SOURCE = "aylelrpgspells:water_shield";

    /* ----------------------------- geyser ----------------------------- */

    public static void warnGeyser(ServerPlayer player, LivingEntity target, int castTicks) {
        // Only the warning effect and rumble are sent; nothing is damaged here. The last packet
        // value is the cast time in seconds, floored at one tick: castTicks 30 sends 1.5, and 0
        // sends 0.05.
        ServerLevel level = player.m_284548_();
        double gy = ElementalSpellManager.groundAt(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
        broadcast(level, target.m_20182_(),
                new ElementalSpellEffectPacket((byte) 20,
                        new int[] { target.m_19879_() }, target.m_20185_(), gy, target.m_20189_(),
                        Math.max(1, castTicks) / 20f));
        play(level, target.m_20182_(), ModSounds.WATER_GEYSER_RUMBLE.get(), 1.0f);
    }

    public static void castGeyser(ServerPlayer player, WaterGeyserSpellDefinition spell, int l,
            LivingEntity target) {
        ServerLevel level = player.m_284548_();
        // The milestone replaces the launch height rather than adding to it.
        double height = spell.hasMilestone("water_geyser_higher", l)
                ? spell.getLaunchBlocksMilestone() : spell.getLaunchBlocks();
        // Remous: swirlers within the radius around the primary target.
        List<LivingEntity> swirl = new ArrayList<>();
        if (spell.hasMilestone("water_geyser_remous", l)) {
            double r = spell.getRemousRadius();
            // The box search is a broad pass; the squared-distance test below then keeps only
            // entities within r*r + 1.0, so r = 3 admits up to a squared distance of 10.
            for (LivingEntity e : level.m_45976_(LivingEntity.class,
                    target.m_20191_().m_82377_(r, 1.0, r))) {
                if (e == target || e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)
                        || e.m_20280_(target) > r * r + 1.0) continue;
                swirl.add(e);
            }
        }
        // The packet carries the target plus at most 15 swirlers, but every entity in swirl is
        // still struck and launched below.
        int[] ids = new int[1 + Math.min(15, swirl.size())];
        ids[0] = target.m_19879_();
        for (int i = 1; i < ids.length; i++) ids[i] = swirl.get(i - 1).m_19879_();
        double gy = ElementalSpellManager.groundAt(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
        broadcast(level, target.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 21, ids, target.m_20185_(), gy, target.m_20189_(),
                (float) height));
        play(level, target.m_20182_(), ModSounds.WATER_GEYSER_ERUPT.get(), 1.2f);

        // The primary target is hit and launched at once; the swirlers follow two ticks later.
        double cap = spell.getPlayerFallCapPercent();
        // strike's boolean gates the launch, and liveness is checked again after it because the
        // hit itself can kill. Bosses take the damage but are never moved.
        if (ElementalSpellManager.strike(player, spell, l, target, 1.0)
                && target.m_6084_() && !ElementalSpellManager.isBoss(target)) {
            launch(target, height, cap);
        }
        double factor = spell.getRemousDamagePercent() / 100.0;
        double swirlHeight = spell.getRemousLaunchBlocks();
        for (LivingEntity e : swirl) {
            // The caster and the swirler are checked again inside the task because either can
            // change during the two-tick wait. A swirl launch height of zero or less means damage
            // only.
            later(2, () -> {
                if (e.m_6084_() && !player.m_213877_()
                        && ElementalSpellManager.strike(player, spell, l, e, factor)
                        && e.m_6084_() && !ElementalSpellManager.isBoss(e) && swirlHeight > 0.0) {
                    launch(e, swirlHeight, cap);
                }
            });
        }
    }

    /**
     * Launches the entity so that its simulated rise reaches [blocks], and arms the fall-damage
     * cap when it is a player.
     */
    public static void launch(LivingEntity target, double blocks, double capPercent) {
        // launch overwrites the vertical velocity outright, so any current fall or jump speed is
        // discarded, and it resets the fall distance so the height already fallen does not add to
        // later fall damage.
        Vec3 v = target.m_20184_();
        // Keep only a fifth of the horizontal velocity.
        target.m_20334_(v.f_82479_ * 0.2, launchVelocity(blocks), v.f_82481_ * 0.2);
        target.f_19864_ = true;
        target.f_19812_ = true;
        target.f_19789_ = 0.0f;

        if (target instanceof Player) {
            // Only players get a record, and a new launch replaces the old one. The record stays
            // for 200 ticks, or until the first damage that passes the source test in
            // onLivingHurt.
            LAUNCHED.put(target.m_20148_(), new Launched(serverTick + 200L, capPercent));
        }
    }

    /**
     * The initial vertical velocity whose simulated rise (vy := (vy - 0.08) * 0.98 per tick)
     * reaches [blocks], found by bisection.
     */
    private static double launchVelocity(double blocks) {
        // Bisection over [0, 4] for 24 rounds narrows the range to about 2.4e-7. Traced through
        // the loop, v = 1.0 rises about 5.92 blocks and v = 0.5 about 1.71, so a 3-block request
        // settles between them.
        double lo = 0.0;
        double hi = 4.0;
        for (int it = 0; it < 24; it++) {
            double v = (lo + hi) * 0.5;
            double y = 0.0;
            double vy = v;
            while (vy > 0.0) {
                y += vy;
                vy = (vy - 0.08) * 0.98;
            }
            if (y < blocks) lo = v; else hi = v;
        }
        // hi always rises at least blocks whenever any speed up to 4 can, so the launch never
        // falls short. A request above the rise at 4 returns 4, and blocks of 0 or less shrink hi
        // toward 0.
        return hi;
    }

    /**
     * until is an absolute serverTick value; capPercent is a percentage of the victim's m_21233_()
     * value.
     */
    private record Launched(long until, double capPercent) {}

    /** Recently launched players (UUID → deadline in ticks + fall-damage cap). */
    private static final Map<UUID, Launched> LAUNCHED = new HashMap<>();

    /** Caps the next fall damage of a launched player to the stored percentage of max health. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The handler runs at the lowest priority, so it sees the amount left by other handlers.
        if (LAUNCHED.isEmpty()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !(victim instanceof Player)) return;
        // Only damage whose source carries the checked damage-type tag uses up the record; other
        // hits leave it in place.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268549_)) return;

        // The record is removed even when the damage is already under the cap, so one launch
        // limits exactly one such hit.
        Launched launched = LAUNCHED.remove(victim.m_20148_());
        if (launched == null) return;
        // With m_21233_() at 20 and capPercent 25 the cap is 5, so 12 incoming damage becomes 5
        // and 3 stays 3.
        float cap = (float) (victim.m_21233_() * launched.capPercent / 100.0);
        if (event.getAmount() > cap) event.setAmount(Math.max(0.0f, cap));
    }

    /* ------------------------------ spout ----------------------------- */

    /** Fires the jet at the target, plus a second jet from the other side with the twin milestone. */
    public static void castSpout(ServerPlayer player, WaterSpoutSpellDefinition spell, int l,
            LivingEntity target) {
        SpellCastManager.broadcastGesture(player, "cast_gust");
        // The first jet comes from the caster's right and is the only one that can create a ball.
        jet(player, spell, l, target, 1, 1.0, true);
        if (spell.hasMilestone("water_spout_twin", l)) {
            double factor = spell.getSecondJetPercent() / 100.0;
            // The twin jet leaves five ticks later from the left side and is scaled by the
            // second-jet percent: 60 gives a factor of 0.6.
            later(5, () -> {
                if (player.m_6084_() && target.m_6084_()) {
                    jet(player, spell, l, target, -1, factor, false);
                }
            });
        }
    }

    /** Plays the charge sound at the caster. */
    public static void chargeSpout(ServerPlayer player) {
        play(player.m_284548_(), player.m_20182_(), ModSounds.WATER_SPOUT_CHARGE.get(), 0.9f);
    }

    private static void jet(ServerPlayer player, WaterSpoutSpellDefinition spell, int l,
            LivingEntity target, int side, double factor, boolean withBall) {
        ServerLevel level = player.m_284548_();
        // The multiplier turns yaw in degrees into radians. (rx, rz) is the facing vector (fx, fz)
        // turned a quarter turn, and side picks the direction of the turn.
        float yaw = player.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -fz * side, rz = fx * side; // right (+1) or left (-1) of the caster
        Vec3 origin = player.m_20182_().m_82520_(rx * 1.15 - fx * 0.2, 1.35, rz * 1.15 - fz * 0.2);
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        double dist = origin.m_82554_(aim);
        // The flight time in ticks is the distance over the jet speed, rounded up and kept between
        // 3 and 16. A distance of 10 at speed 2 gives 5 ticks; a distance of 1 still gives 3.
        int travel = Mth.m_14045_((int) Math.ceil(dist / spell.getJetSpeed()), 3, 16);
        broadcast(level, origin, new ElementalSpellEffectPacket(
                (byte) 22,
                new int[] { player.m_19879_(), target.m_19879_() },
                origin.f_82479_, origin.f_82480_, origin.f_82481_, travel / 20f,
                player.m_217043_().m_188503_(60)));
        play(level, origin, ModSounds.WATER_SPOUT_JET.get(), side > 0 ? 1.0f : 0.8f);

        // The hit is resolved only when the flight time has passed, so the caster, the target's
        // liveness and the target's level are all checked again at that point.
        later(travel, () -> {
            if (player.m_213877_() || !target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != level) {
                return;
            }
            // The end point is taken from where the target is now, not where it was aimed, so the
            // pierce segment follows a moving target.
            Vec3 end = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
            // The pierce factor is the jet factor times the pierce percent. The twin jet at 0.6
            // with a 50 percent pierce hits bystanders at 0.3.
            pierce(player, spell, l, target, origin, end, factor * spell.getPierceDamagePercent() / 100.0);
            if (!ElementalSpellManager.strike(player, spell, l, target, factor) || !target.m_6084_()) {
                return;
            }
            // A ball is skipped for the twin jet, for bosses, for a target already in a ball, and
            // for a target held by a rolling snowball, so one target never ends up in two holds.
            if (!withBall || ElementalSpellManager.isBoss(target)
                    || inBall(target) || RollingSnowballEntity.isHeld(target)) {
                return;
            }
            boolean whirl = spell.hasMilestone("water_spout_whirlpool", l);
            int ticks = whirl ? spell.getBallTicksMilestone() : spell.getBallTicks();
            double pull = whirl ? spell.getWhirlpoolRadius() : 0.0;
            Vec3 center = target.m_20182_().m_82520_(0, 0.6, 0);
            // The ball's deadline, the packet's seconds value and the burst sound all use the same
            // ticks, so the visuals and the release line up.
            BALLS.add(new Ball(player, target, center, serverTick + ticks, pull));
            broadcast(level, center, new ElementalSpellEffectPacket(
                    (byte) 23, new int[] { target.m_19879_() },
                    center.f_82479_, center.f_82480_, center.f_82481_, ticks / 20f, (float) pull));
            later(ticks, () -> play(level, center, ModSounds.WATER_SPOUT_BURST.get(), 1.0f));
        });
    }

    /** Damages the other affected entities lying along the jet segment.
     *  The main target is struck separately by the caller. */
    private static void pierce(ServerPlayer player, WaterSpoutSpellDefinition spell, int l,
            LivingEntity target, Vec3 from, Vec3 to, double factor) {
        // A factor of zero or less turns piercing off. Segments shorter than 0.5 are skipped,
        // which also avoids dividing by a near-zero length.
        if (factor <= 0.0) return;
        double width = spell.getJetWidth();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        if (len < 0.5) return;
        Vec3 n = d.m_82490_(1.0 / len);
        // The box is a coarse pass padded by width + 0.5; the exact test projects each entity's
        // mid-height point onto the segment.
        AABB box = new AABB(from, to).m_82400_(width + 0.5);
        for (LivingEntity e : player.m_284548_().m_45976_(LivingEntity.class, box)) {
            if (e == player || e == target || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            Vec3 rel = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(from);
            double along = rel.m_82526_(n);
            // Entities whose projection falls behind the origin or past the target are excluded,
            // even when they are close to the line.
            if (along < 0.0 || along > len) continue;
            // The allowed perpendicular distance grows with the entity's size: width 0.5 and an
            // entity width of 0.6 allow 0.8.
            if (rel.m_82546_(n.m_82490_(along)).m_82553_() > width + e.m_20205_() * 0.5) continue;
            ElementalSpellManager.strike(player, spell, l, e, factor);
        }
    }

    /* ------------------------- tick-driven effects -------------------- */

    private record Task(long at, Runnable action) {}
    /**
     * Pending delayed actions, run in list order once their tick is reached. None of this static
     * state is synchronized; every access shown here comes from event handlers and the cast
     * methods they call.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Tasks created while TASKS is being iterated go here, because adding to TASKS during that
     * loop would break its iterator.
     */
    private static final List<Task> ADDED = new ArrayList<>();
    private static boolean ticking;
    /**
     * Advances once per server tick, after the END-phase check, even when nothing is pending, so
     * every stored deadline is measured against it.
     */
    private static long serverTick;

    private static void later(int ticks, Runnable action) {
        // The delay is at least one tick, so an action never runs during the call that schedules
        // it. A task added while the list is running waits at least until the next tick.
        Task task = new Task(serverTick + Math.max(1, ticks), action);
        if (ticking) ADDED.add(task);
        else TASKS.add(task);
    }

    /** A target held spinning in a water ball until the deadline, optionally pulling nearby mobs in. */
    private record Ball(ServerPlayer owner, LivingEntity target, Vec3 center, long until,
            double pull) {}

    private static final List<Ball> BALLS = new ArrayList<>();

    private static boolean inBall(LivingEntity e) {
        for (Ball b : BALLS) if (b.target == e) return true;
        return false;
    }

    /** Whether the entity is currently held in a water ball. */
    public static boolean isHeldByWaterSpout(LivingEntity e) {
        // The emptiness check skips the scan in the common case where no ball exists.
        return !BALLS.isEmpty() && inBall(e);
    }

    /** Holds each ball's target in place and, with a whirlpool radius, drags nearby mobs inward. */
    private static void tickBalls() {
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            LivingEntity t = b.target;
            // A ball ends at its deadline, or when the target dies or is removed, the owner is
            // removed, or the two are in different levels.
            if (serverTick >= b.until || !t.m_6084_() || t.m_213877_() || b.owner.m_213877_()
                    || t.m_9236_() != b.owner.m_9236_()) {
                it.remove();
                continue;
            }
            t.m_20256_(Vec3.f_82478_);
            t.f_19789_ = 0.0f;
            // 0.0025 is 0.05 squared, so the target is moved back only after drifting more than
            // 0.05 from the center.
            if (t.m_20182_().m_82557_(b.center) > 0.0025) {
                t.m_6021_(b.center.f_82479_, b.center.f_82480_, b.center.f_82481_);
            }
            // Spinning on the spot: yaw the target around.
            float yaw = t.m_146908_() + 30.0f;
            t.m_146922_(yaw);
            t.m_5618_(yaw);
            t.m_5616_(yaw);
            t.f_19864_ = true;
            if (b.pull <= 0.0) continue;
            ServerLevel level = b.owner.m_284548_();
            for (LivingEntity e : level.m_45976_(LivingEntity.class,
                    new AABB(b.center, b.center).m_82400_(b.pull))) {
                if (e == t || e == b.owner || !e.m_6084_() || ElementalSpellManager.isBoss(e)
                        || !SpellCastManager.canAffect(b.owner, e)) continue;
                Vec3 to = b.center.m_82546_(e.m_20182_());
                double dist = to.m_82553_();
                // The 0.6 inner limit stops pulling entities that are already at the center and
                // keeps the zero vector from being normalized.
                if (dist > b.pull || dist < 0.6) continue;
                Vec3 pull = new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_().m_82490_(0.22);
                // The pull is 0.22 horizontally toward the center. The vertical speed is kept, but
                // never below 0.02.
                e.m_20334_(pull.f_82479_, Math.max(e.m_20184_().f_82480_, 0.02), pull.f_82481_);
                e.f_19864_ = true;
                e.f_19812_ = true;
            }
        }
    }

    /* ------------------------------ shield ---------------------------- */

    private static final class ShieldState {
        /**
         * The fields are fixed at cast time, so the wave uses the spell and level from when the
         * shield was cast.
         */
        final ServerPlayer player;
        final WaterShieldSpellDefinition spell;
        final int level;
        final long until;

        ShieldState(ServerPlayer player, WaterShieldSpellDefinition spell, int level, long until) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.until = until;
        }
    }

    private static final Map<UUID, ShieldState> SHIELDS = new HashMap<>();
    /**
     * Players waiting for an automatic shield cast. The contains check in onPlayerDamaged keeps
     * entries unique, and the list is drained at the next tick.
     */
    private static final List<ServerPlayer> AUTO = new ArrayList<>();

    public static void castShield(ServerPlayer player, WaterShieldSpellDefinition spell, int l) {
        // The shield amount is a percent of maximum mana: 200 mana at 15 percent gives 30.
        double amount = LevelingBridge.getMaxMana(player) * spell.getShieldManaPercent(l) / 100.0;
        int ticks = spell.getShieldTicks();
        float placed = LevelingBridge.applyShield(player, player, SHIELD_SOURCE, amount, ticks);
        // When the bridge places no shield, no state, packet or sound is created, so no wave will
        // follow.
        if (placed <= 0f) return;
        SpellCastManager.broadcastGesture(player, "cast_self_veil");
        // Keyed by UUID, so casting again replaces the old state and its deadline.
        SHIELDS.put(player.m_20148_(), new ShieldState(player, spell, l, serverTick + ticks));
        broadcast(player.m_284548_(), player.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 24, new int[] { player.m_19879_() },
                player.m_20185_(), player.m_20186_(), player.m_20189_(), ticks / 20f));
        play(player.m_284548_(), player.m_20182_(), ModSounds.WATER_SHIELD_FORM.get(), 1.0f);
    }

    private static void tickShields() {
        Iterator<Map.Entry<UUID, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            ShieldState s = it.next().getValue();
            ServerPlayer p = s.player;
            if (p.m_213877_() || !p.m_6084_()) {
                it.remove();
                // Dead or removed: no wave, just the off packet for cosmetic cleanup.
                broadcast(p.m_284548_(), p.m_20182_(), new ElementalSpellEffectPacket(
                        (byte) 26, new int[] { p.m_19879_() },
                        p.m_20185_(), p.m_20186_(), p.m_20189_(), 0f));
                continue;
            }
            float left = LevelingBridge.getShieldAmountFromSource(p, p, SHIELD_SOURCE);
            // The shield ends when the remaining amount is exactly zero or the deadline has
            // passed. A non-negative amount gets five extra ticks: with until at 1000 it ends at
            // 1005, and with a negative value it ends at 1000.
            boolean gone = left == 0.0f || serverTick >= s.until + (left < 0 ? 0 : 5);
            if (!gone) continue;
            it.remove();
            // The entry is removed before the wave, so each shield fires its wave only once.
            burst(s);
        }
    }

    /**
     * Shield wave: hits and pushes the hostiles in the radius once; with the ressac milestone
     * they are also slowed.
     */
    private static void burst(ShieldState s) {
        ServerPlayer p = s.player;
        ServerLevel level = p.m_284548_();
        double radius = s.spell.getWaveRadius();
        broadcast(level, p.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 26, new int[] { p.m_19879_() },
                p.m_20185_(), p.m_20186_(), p.m_20189_(), (float) radius));
        play(level, p.m_20182_(), ModSounds.WATER_SHIELD_WAVE.get(), 1.1f);
        boolean ressac = s.spell.hasMilestone("water_shield_ressac", s.level);
        double push = s.spell.getWavePushStrength();
        Vec3 c = p.m_20182_();
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                p.m_20191_().m_82377_(radius, 1.5, radius))) {
            if (e == p || !e.m_6084_() || !SpellCastManager.canAffect(p, e) || !isHostileTo(e, p)) {
                continue;
            }
            Vec3 rel = e.m_20182_().m_82546_(c);
            double flat = Math.sqrt(rel.f_82479_ * rel.f_82479_ + rel.f_82481_ * rel.f_82481_);
            if (flat > radius + e.m_20205_() * 0.5) continue;
            // Only entities that the strike reports as hit and that survive are pushed. Bosses
            // take the damage but are not moved.
            if (!ElementalSpellManager.strike(p, s.spell, s.level, e, 1.0)
                    || !e.m_6084_() || ElementalSpellManager.isBoss(e)) {
                continue;
            }
            // An entity within 0.05 of the caster has no usable outward direction, so the caster's
            // m_20154_() vector, flattened, is used instead.
            Vec3 dir = flat < 0.05 ? new Vec3(p.m_20154_().f_82479_, 0, p.m_20154_().f_82481_).m_82541_()
                    : new Vec3(rel.f_82479_ / flat, 0, rel.f_82481_ / flat);
            // The push speed is set outright, not added, with a fixed upward 0.35.
            e.m_20334_(dir.f_82479_ * push, 0.35, dir.f_82481_ * push);
            e.f_19864_ = true;
            e.f_19812_ = true;
            if (ressac) {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, s.spell.getRessacSlowTicks(),
                        s.spell.getRessacSlowAmplifier(), false, true, true), p);
            }
        }
    }

    /** Hostile enough for a wave push: enemies, players, or mobs targeting the caster. */
    private static boolean isHostileTo(LivingEntity e, ServerPlayer p) {
        if (e instanceof Enemy || e instanceof Player) return true;
        // A mob counts only when its m_5448_() is this caster; mobs targeting someone else are
        // left alone.
        return e instanceof Mob mob && mob.m_5448_() == p;
    }

    /**
     * While shielded, shows an impact ripple on the caster. Otherwise, when a hit leaves the player
     * alive but below the auto-trigger threshold, queues the shield for an automatic cast.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;
        // While a shield is active, the hit only produces a ripple and can never queue an
        // automatic cast.
        if (!SHIELDS.isEmpty() && SHIELDS.containsKey(player.m_20148_())) {
            // Ripple towards the attacker, or in front of the player without one.
            Entity from = event.getSource().m_7639_();
            // Without an attacker entity the ripple is placed one unit along the player's
            // m_20154_() vector. Either way it is raised by 1.0.
            Vec3 at = from != null ? from.m_20182_() : player.m_20182_().m_82549_(player.m_20154_());
            broadcast(player.m_284548_(), player.m_20182_(), new ElementalSpellEffectPacket(
                    (byte) 25, new int[] { player.m_19879_() },
                    at.f_82479_, at.f_82480_ + 1.0, at.f_82481_));
            return;
        }
        // after is the health that would remain. Zero-damage hits and hits that would kill are
        // ignored.
        float after = player.m_21223_() - event.getAmount();
        if (event.getAmount() <= 0.0f || after <= 0.0f) return;
        // With m_21233_() at 20 and a 30 percent trigger, the threshold is 6: a hit leaving 4
        // queues a cast, and one leaving 8 does not.
        if (after >= player.m_21233_() * WaterShieldSpellDefinition.INSTANCE.getAutoTriggerPercent()
                / 100.0) return;
        if (!AUTO.contains(player)) AUTO.add(player);
    }

    /* ------------------------------ tick ------------------------------ */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        serverTick++;
        // serverTick has already advanced, so deadlines keep counting while everything is idle.
        if (TASKS.isEmpty() && BALLS.isEmpty() && SHIELDS.isEmpty() && AUTO.isEmpty()
                && LAUNCHED.isEmpty()) {
            return;
        }

        if (!AUTO.isEmpty()) {
            // The queue is copied and cleared before casting, so anything added to AUTO during a
            // cast waits for the next tick. Each player is checked again because state may have
            // changed since the damage.
            ServerPlayer[] batch = AUTO.toArray(new ServerPlayer[0]);
            AUTO.clear();
            for (ServerPlayer p : batch) {
                if (p.m_6084_() && !p.m_213877_() && !SHIELDS.containsKey(p.m_20148_())) {
                    SpellCastManager.autoCast(p, WaterShieldSpellDefinition.INSTANCE);
                }
            }
        }

        if (!TASKS.isEmpty()) {
            ticking = true;
            try {
                Iterator<Task> it = TASKS.iterator();
                while (it.hasNext()) {
                    Task task = it.next();
                    // Tasks that are not yet due stay in the list, in order. Due tasks are removed
                    // before they run, so one that throws will not run again.
                    if (task.at > serverTick) continue;
                    it.remove();
                    task.action.run();
                }
            } finally {
                // The finally block lowers the flag and merges newly added tasks even when an
                // action throws; the exception still propagates after that.
                ticking = false;
                if (!ADDED.isEmpty()) {
                    TASKS.addAll(ADDED);
                    ADDED.clear();
                }
            }
        }

        if (!BALLS.isEmpty()) {
            tickBalls();
        }
        if (!SHIELDS.isEmpty()) {
            tickShields();
        }
        if (!LAUNCHED.isEmpty()) {
            // Records last through the tick equal to until and are dropped on the next one.
            LAUNCHED.values().removeIf(l -> l.until() < serverTick);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (LAUNCHED.isEmpty()) return;
        // Only players ever have records, but every death is checked, which is harmless.
        LAUNCHED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        SHIELDS.remove(id);
        LAUNCHED.remove(id);
        AUTO.removeIf(p -> p.m_20148_().equals(id));
        // Balls are dropped when the leaving player is either the owner or the target. Queued
        // tasks are not touched here.
        BALLS.removeIf(b -> b.owner.m_20148_().equals(id) || b.target.m_20148_().equals(id));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all the static state so a later server in the same process starts empty.
        // serverTick is not reset, which is harmless because nothing is left that holds an old
        // deadline.
        TASKS.clear();
        ADDED.clear();
        BALLS.clear();
        SHIELDS.clear();
        AUTO.clear();
        LAUNCHED.clear();
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume) {
        // Volume varies by caller, the pitch is always 1.0, and the category is always PLAYERS.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS,
                volume, 1.0f);
    }

    private static void broadcast(ServerLevel level, Vec3 at, ElementalSpellEffectPacket packet) {
        // Packets reach clients within 64 blocks of the point, in the level identified by
        // m_46472_().
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, 64.0, level.m_46472_())), packet);
    }

    private WaterMageSpellManager() {
    }
}
