/*
 * Casts six elemental spells on the server side. Each one sends effect packets at once and queues
 * its damage, knock-ups, walls and sounds on a tick scheduler. Every cast entry point calls
 * strike, which sends damage through LevelingBridge or deals plain damage, and it also records
 * spell progression. The end-of-tick handler drains due tasks first, then checks entities thrown
 * by Gust for wall impacts, then sweeps active Gust funnels for projectiles to turn back. Aimed
 * targets are stored by rememberTarget at cast start and read back by castTarget at release; all
 * static state is cleared when the server stops.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.EarthWallEntity;
import com.calnotia.aylelrpgspells.network.ElementalSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.ChainLightningSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.EarthRiftSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.EarthSpikeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ElementalConvergenceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.GustSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LightningSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

// Server-side runtime for the elemental spells: Lightning, Chain Lightning, Earth Spike, Earth
// Rift, Gust and Elemental Convergence, each with its own milestones. Damage goes through
// LevelingBridge when it is loaded, plain damage otherwise. A small per-tick scheduler delays the
// strikes of each spell so they line up with the casting animation, and aimed targets are
// remembered between cast start and release.
//
// Bosses are never knocked up, thrown or stunned. Friendly-fire safety comes from
// SpellCastManager.canAffect.
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ElementalSpellManager {

    // --- server-tick scheduler -------------------------------------------------------------

    private record Task(long at, Runnable action) {}

    /**
     * Pending tasks, in no particular order; onServerTick scans the whole list each tick and runs
     * and removes every task whose due tick has been reached.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Holding area for tasks queued while TASKS is being iterated; adding straight to TASKS then
     * would break its iterator. onServerTick moves these into TASKS once the run phase ends.
     */
    private static final List<Task> ADDED = new ArrayList<>();
    /**
     * True only while onServerTick is running due tasks; later reads it to choose between TASKS
     * and ADDED.
     */
    private static boolean ticking;
    /**
     * A tick counter owned by this class, raised once per server tick at the END phase. All
     * scheduler deadlines, Pushed and Funnel use it, while held cast targets use the level's game
     * time instead.
     */
    private static long serverTick;

    /**
     * Runs {@code action} {@code ticks} server ticks from now (server thread only). Tasks queued
     * during the task-run phase land after it, keeping the iteration stable.
     */
    private static void later(int ticks, Runnable action) {
        // The delay is clamped to at least one tick, so later(0, …) still runs on the next tick
        // and never in the current run. For example, queued at serverTick 100 with ticks 9, the
        // task runs when the counter reaches 109.
        Task task = new Task(serverTick + Math.max(1, ticks), action);
        // A task added during the run phase has a due tick of at least serverTick + 1, so it could
        // not fire in this pass anyway; deferring it only protects the iteration.
        if (ticking) {
            ADDED.add(task);
        } else {
            TASKS.add(task);
        }
    }

    // --- remembered cast targets -----------------------------------------------------------

    /** A target remembered for one player's cast, valid until {@code until} (a few ticks slack). */
    private record HeldTarget(int id, long until) {}

    /**
     * Keyed by player UUID and holding an entity id rather than a reference. The entry is
     * overwritten on each rememberTarget call and removed by castTarget, on logout, on expiry and
     * when the server stops.
     */
    private static final Map<UUID, HeldTarget> CAST_TARGETS = new HashMap<>();

    // Earth Rift timing: first crack delay (ticks), first crack distance and spacing (blocks).
    private static final int RIFT_SLAM = 6;
    /**
     * First crack sits 0.9 blocks ahead of the player and later cracks follow every 0.75 blocks.
     * With a length of 6 that gives floor(5.1 / 0.75) + 1 = 7 cracks, the last one 5.4 blocks out.
     */
    private static final double RIFT_FIRST = 0.9;
    private static final double RIFT_STEP = 0.75;

    /**
     * Called at cast start: finds the player's current aim target and remembers it, so the cast
     * that follows hits the same target. Returns the target found (or null).
     */
    public static LivingEntity rememberTarget(ServerPlayer player, double range, int castTicks) {
        // A miss clears any older entry below, so a stale target from an earlier cast is never
        // carried into this one.
        LivingEntity target = SpellProjectileLauncher.findLockTarget(player, range);
        if (target != null) {
            // Valid until the current game time plus the cast length plus 10 ticks of slack. A
            // 20-tick cast started at game time 1000 keeps its target through time 1030.
            CAST_TARGETS.put(player.m_20148_(), new HeldTarget(target.m_19879_(),
                    player.m_9236_().m_46467_() + Math.max(0, castTicks) + 10));
        } else {
            CAST_TARGETS.remove(player.m_20148_());
        }
        return target;
    }

    /**
     * The live target remembered for the player's in-flight cast, if still valid (alive, within a
     * small range slack of the spell's range, affectable). Non-consuming.
     */
    public static LivingEntity heldTarget(ServerPlayer player, double range) {
        // Fast path for the common case where nobody is mid-cast.
        if (CAST_TARGETS.isEmpty()) {
            return null;
        }
        HeldTarget held = CAST_TARGETS.get(player.m_20148_());
        if (held == null) {
            return null;
        }
        // An expired entry is dropped here, so this is the one case where the lookup alters the
        // map.
        if (player.m_9236_().m_46467_() > held.until()) {
            CAST_TARGETS.remove(player.m_20148_());
            return null;
        }
        // The entity is looked up again by id and must still be alive and affectable. The
        // squared-distance test allows 1.2 times the range, since 1.44 is 1.2 squared: with range
        // 20 the target may drift out to 24 blocks.
        if (!(player.m_9236_().m_6815_(held.id()) instanceof LivingEntity living)
                || !living.m_6084_() || living.m_213877_()
                || living.m_20280_(player) > range * range * 1.44
                || !SpellCastManager.canAffect(player, living)) {
            return null;
        }
        return living;
    }

    /**
     * Consumes the remembered target for {@code player}'s cast at this moment: the live remembered
     * target if still valid, otherwise a fresh aim search.
     */
    public static LivingEntity castTarget(ServerPlayer player, double range) {
        // Read before removing, so the entry is used at most once whether or not it is still
        // valid.
        LivingEntity held = heldTarget(player, range);
        // Removed unconditionally, so a later cast without a fresh rememberTarget falls back to a
        // new aim search.
        CAST_TARGETS.remove(player.m_20148_());
        return held != null ? held : SpellProjectileLauncher.findLockTarget(player, range);
    }

    // ==========================================================================================
    //  LIGHTNING
    // ==========================================================================================

    /** Fires the Lightning ball(s) at the locked target. */
    public static void castLightning(ServerPlayer player, LightningSpellDefinition spell, int level,
                                     LivingEntity target) {
        ServerLevel world = player.m_284548_();
        // The first ball.
        lightningBall(player, spell, level, target, 1.0F, 1.0, true);
        // Second, smaller ball 19 ticks later at a percentage of the damage, without stun.
        if (spell.hasMilestone("lightning_second_ball", level)) {
            // Percent to multiplier, for example 50 percent gives 0.5 of the first ball's damage.
            double factor = spell.getSecondBallPercent() / 100.0;
            // The second ball follows the same path as the first: packet at tick 19, then its
            // strike 9 ticks later at tick 28. It is drawn at size 0.75, which also lowers its
            // sound volume to 0.7.
            later(19, () -> lightningBall(player, spell, level, target, 0.75F, factor, false));
        }
    }

    private static void lightningBall(ServerPlayer player, LightningSpellDefinition spell, int level,
                                      LivingEntity target, float size, double factor, boolean canStun) {
        // The target may have died, been removed or changed dimension during the 19-tick wait, so
        // the second ball checks again before sending anything.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != player.m_9236_()) {
            return;
        }
        // Packet type 1 draws the travelling ball on clients within 64 blocks of the target; the
        // ball's size goes in the trailing float.
        send(player.m_284548_(), target.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 1, new int[] {target.m_19879_()},
                target.m_20185_(), target.m_20186_(), target.m_20189_(), size));
        // The ball travels, then strikes 9 ticks later.
        later(9, () -> {
            // The target is checked again after the 9-tick travel; the caster must also still be
            // present.
            if (!target.m_6084_() || target.m_213877_() || player.m_213877_()) {
                return;
            }
            target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0,
                    target.m_20189_(), ModSounds.MAGE_LIGHTNING.get(), SoundSource.PLAYERS,
                    size < 1.0F ? 0.7F : 1.0F, 1.0F);
            // The stun roll only happens if the damage actually landed.
            if (!strike(player, spell, level, target, factor)) {
                return;
            }
            // A chance to stun a non-boss; only the first ball may stun.
            if (canStun && target.m_6084_() && spell.hasMilestone("lightning_stun", level)
                    && !isBoss(target)
                    && player.m_217043_().m_188500_() * 100.0 < spell.getStunChancePercent()) {
                // The stun roll takes the player's random value times 100 and compares it with the
                // stun percent, so a 25 percent chance passes when the scaled roll is below 25.
                // The stun is applied with the player as its source.
                target.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(),
                        spell.getStunTicks(), 0, false, true, true), player);
            }
        });
    }

    // ==========================================================================================
    //  CHAIN LIGHTNING
    // ==========================================================================================

    /** Strikes the first target, then bounces to the nearest untouched foe within range. */
    public static void castChainLightning(ServerPlayer player, ChainLightningSpellDefinition spell,
                                          int level, LivingEntity first) {
        // The first target plus one entry per bounce. With 3 bounces the chain holds up to 4
        // entities, and it can end early when nothing qualifies.
        int count = 1 + spell.getBounces(level);
        double reach = spell.getBounceRange();
        // Plan the whole chain up front so the client can draw every hop at once.
        List<LivingEntity> chain = new ArrayList<>(count);
        chain.add(first);
        LivingEntity current = first;
        while (chain.size() < count) {
            LivingEntity next = null;
            // Starting the best distance at reach squared keeps only foes within a true sphere of
            // reach. The search box alone would also admit its corners.
            double best = reach * reach;
            // Each hop searches around the previous link, not the first target, so the chain can
            // wander well beyond the caster's range.
            for (LivingEntity e : player.m_284548_().m_45976_(LivingEntity.class,
                    current.m_20191_().m_82400_(reach))) {
                // Entities already in the chain are skipped, so no foe is struck twice by one
                // cast.
                if (chain.contains(e) || e == player || !e.m_6084_()
                        || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                double d = e.m_20280_(current);
                if (d < best) {
                    best = d;
                    next = e;
                }
            }
            // No eligible foe near the current link ends the chain early with fewer hits than
            // planned.
            if (next == null) {
                break;
            }
            chain.add(next);
            current = next;
        }
        // One packet with the whole chain, caster first; the hits below follow it.
        int[] ids = new int[chain.size() + 1];
        // The caster's id comes first so clients can draw the arc from the player, followed by
        // every link in hit order (packet type 3).
        ids[0] = player.m_19879_();
        for (int i = 0; i < chain.size(); i++) {
            ids[i + 1] = chain.get(i).m_19879_();
        }
        send(player.m_284548_(), first.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 3, ids,
                first.m_20185_(), first.m_20186_(), first.m_20189_()));
        boolean noLoss = spell.hasMilestone("chain_no_loss", level);
        // Damage kept per hop. With a 20 percent loss, keep is 0.8, so hops 0, 1 and 2 deal 1.0,
        // 0.8 and 0.64 of the full damage unless chain_no_loss holds every hop at 1.0.
        double keep = 1.0 - spell.getBounceLossPercent() / 100.0;
        for (int i = 0; i < chain.size(); i++) {
            LivingEntity target = chain.get(i);
            // The factor depends on the hop index, not on the distance travelled.
            double factor = noLoss ? 1.0 : Math.pow(keep, i);
            Runnable hit = () -> {
                if (!target.m_6084_() || target.m_213877_() || player.m_213877_()) {
                    return;
                }
                // Only the first link plays the cast sound, so a long chain does not stack sounds.
                if (target == chain.get(0)) {
                    target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), ModSounds.MAGE_CHAIN_LIGHTNING.get(),
                            SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                strike(player, spell, level, target, factor);
            };
            // The first target is hit at once, while the packet is still fresh.
            if (i == 0) {
                hit.run();
            } else {
                // Later hops are spaced about 2.2 ticks apart after rounding: hops 1, 2 and 3 land
                // at ticks 2, 4 and 7.
                later(Math.round(i * 2.2F), hit);
            }
        }
    }

    // ==========================================================================================
    //  EARTH SPIKE
    // ==========================================================================================

    /** Telegraphs the upcoming spike at the locked target for the cast time. */
    public static void warnEarthSpike(ServerPlayer player, LivingEntity target, int castTicks) {
        // Packet type 4 carries the warning duration in seconds, and castTicks is clamped to at
        // least one tick. For example, 30 ticks gives 1.5 and 0 gives 0.05.
        send(player.m_284548_(), target.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 4, new int[] {target.m_19879_()},
                target.m_20185_(), target.m_20186_(), target.m_20189_(), Math.max(1, castTicks) / 20.0F));
    }

    /** The spike erupts under the locked target; with Shards, nearby foes are hit as well. */
    public static void castEarthSpike(ServerPlayer player, EarthSpikeSpellDefinition spell, int level,
                                      LivingEntity target) {
        ServerLevel world = player.m_284548_();
        // The higher milestone changes both the drawn scale (1.2 instead of 1.0) and the launch
        // speed used below.
        boolean high = spell.hasMilestone("earth_spike_higher", level);
        // Shard targets are chosen now: affectable foes within the shard radius of the target.
        List<LivingEntity> shards = new ArrayList<>();
        if (spell.hasMilestone("earth_spike_shards", level)) {
            double r = spell.getShardRadius();
            // The search box grows by the shard radius sideways but only one block vertically, so
            // foes well above or below the target are missed.
            for (LivingEntity e : world.m_45976_(LivingEntity.class,
                    target.m_20191_().m_82377_(r, 1.0, r))) {
                if (e == target || e == player || !e.m_6084_()
                        || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                // A squared-distance check with one extra unit of slack on top of r squared. With
                // r = 3 this accepts squared distances up to 10.
                if (e.m_20280_(target) <= r * r + 1.0) {
                    shards.add(e);
                }
            }
        }
        // The eruption packet carries up to 15 shard targets after the main one.
        int[] ids = new int[1 + Math.min(15, shards.size())];
        // The main target's id is always first. Only the first 15 shards are listed for drawing,
        // but every shard found is still struck below.
        ids[0] = target.m_19879_();
        for (int i = 1; i < ids.length; i++) {
            ids[i] = shards.get(i - 1).m_19879_();
        }
        send(world, target.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 5, ids, target.m_20185_(),
                target.m_20186_(), target.m_20189_(), high ? 1.2F : 1.0F));
        world.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.MAGE_EARTH_SPIKE.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        // The main spike hits now and knocks non-bosses up.
        if (strike(player, spell, level, target, 1.0) && target.m_6084_() && !isBoss(target)) {
            // The knock-up happens only when the strike landed, the target survived it and it is
            // not a boss.
            launch(target, high ? spell.getLaunchSpeedMilestone() : spell.getLaunchSpeed());
        }
        // Shards hit 2 ticks later at reduced strength, no knock-up.
        double shardFactor = spell.getShardDamagePercent() / 100.0;
        // One delayed task per shard, and each checks again that its entity is still alive when
        // the shards land.
        for (LivingEntity e : shards) {
            later(2, () -> {
                if (e.m_6084_()) {
                    strike(player, spell, level, e, shardFactor);
                }
            });
        }
    }

    // ==========================================================================================
    //  EARTH RIFT
    // ==========================================================================================

    /**
     * Splits the ground along the player's facing. With the Wall milestone, a wall segment rises at
     * every crack for the wall's lifetime.
     */
    public static void castEarthRift(ServerPlayer player, EarthRiftSpellDefinition spell, int level) {
        SpellCastManager.broadcastGesture(player, "cast_earth_rift");
        ServerLevel world = player.m_284548_();
        // Converts yaw in degrees to a horizontal unit direction of (-sin, cos). A yaw of 0 points
        // along +Z and a yaw of 90 points along -X.
        float yaw = player.m_146908_() * ((float) Math.PI / 180F);
        double dx = -Mth.m_14031_(yaw);
        double dz = Mth.m_14089_(yaw);
        double length = spell.getLength(level);
        boolean wall = spell.hasMilestone("earth_rift_wall", level);
        // Without the wall milestone, the cracks are drawn for 12 ticks, sent as 0.6 seconds.
        int life = wall ? spell.getWallTicks() : 12;           // crack / wall lifetime in ticks

        Vec3 origin = player.m_20182_();
        // A seed drawn from the player's random source goes in the packet so the client can shape
        // the crack pattern; the server never uses it for gameplay.
        long seed = player.m_217043_().m_188503_(60);
        // The number of cracks that fit in the length, see RIFT_FIRST. A length shorter than 0.9
        // still yields one crack at 0.9, since floor of a small negative fraction is -1.
        int steps = (int) Math.floor((length - RIFT_FIRST) / RIFT_STEP) + 1;
        // One packet paints the whole path.
        send(world, origin, new ElementalSpellEffectPacket(
                (byte) 6, null,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, (float) dx, (float) dz, (float) length,
                life / 20.0F, seed));
        // The cracks burst one after another along the path, starting RIFT_SLAM ticks in; each foe
        // is hit at most once and non-bosses are knocked up.
        Set<LivingEntity> hit = new HashSet<>();
        // The set of foes already hit is shared by every crack's task, so a foe standing in two
        // overlapping crack boxes is hit by the first one only.
        for (int i = 0; i < steps; i++) {
            int step = i;
            // Distance of this crack from the start point along the facing direction.
            double along = RIFT_FIRST + i * RIFT_STEP;
            // Cracks start RIFT_SLAM ticks in, then step about 0.9 ticks apart after rounding.
            // Crack 0 lands at tick 6 and crack 6 at 6 + round(5.4) = 11.
            int delay = RIFT_SLAM + Math.round(i * 0.9F);
            later(delay, () -> {
                if (player.m_213877_()) {
                    return;
                }
                double x = origin.f_82479_ + dx * along;
                double z = origin.f_82481_ + dz * along;
                // The ground is sampled when the crack fires, starting from the player's original
                // height, so the rift follows gentle slopes but not drops steeper than groundAt
                // searches.
                double y = groundAt(world, x, origin.f_82480_, z);
                if (step == 0) {
                    world.m_6263_(null, x, y, z, ModSounds.MAGE_EARTH_RIFT.get(),
                            SoundSource.PLAYERS, 1.2F, 1.0F);
                }
                // The hit box is 1.8 blocks square around the crack, from half a block below the
                // ground to two blocks above it.
                for (LivingEntity e : world.m_45976_(LivingEntity.class, new AABB(
                        x - 0.9, y - 0.5, z - 0.9, x + 0.9, y + 2.0, z + 0.9))) {
                    // canAffect is checked before the foe is added to the hit set, so protected
                    // entities never fill the set.
                    if (e == player || hit.contains(e) || !e.m_6084_()
                            || !SpellCastManager.canAffect(player, e)) {
                        continue;
                    }
                    // Marked before the strike, so a failed strike still counts as this foe's one
                    // chance for the cast.
                    hit.add(e);
                    if (strike(player, spell, level, e, 1.0) && e.m_6084_() && !isBoss(e)) {
                        launch(e, spell.getKnockUpSpeed());
                    }
                }
                if (wall) {
                    // With the wall milestone a wall entity rises at every crack, even where no
                    // foe stood, and lasts the full wall lifetime.
                    world.m_7967_(EarthWallEntity.create(world, x, y, z, life));
                }
            });
        }
    }

    // ==========================================================================================
    //  GUST (wind cone + in-flight reflection + choc into walls)
    // ==========================================================================================

    /** A target thrown by the wind that takes choc damage if it hits a wall before the deadline. */
    private static final class Pushed {
        /**
         * Owner, spell and level are kept so the wall-impact strike can reuse strike with the
         * caster's own scaling. until is a serverTick deadline.
         */
        final ServerPlayer owner; final GustSpellDefinition spell; final int level; final long until;
        Pushed(ServerPlayer owner, GustSpellDefinition spell, int level, long until) {
            this.owner = owner; this.spell = spell; this.level = level; this.until = until;
        }
    }
    /**
     * A weak map keyed by the thrown entity, so an entry never keeps a removed entity in memory.
     * tickPushed also treats a cleared key as expired.
     */
    private static final Map<LivingEntity, Pushed> PUSHED = new WeakHashMap<>();

    /** An active Gust funnel for the reflection sweep. */
    private static final class Funnel {
        final ServerPlayer owner;
        /**
         * The cone's apex point, unit axis, length, and its radius at the start (r0) and at the
         * far end (r1).
         */
        final Vec3 origin, dir; final double length; final double r0, r1; final long until;
        /**
         * Each projectile is turned back at most once by a given funnel, even though the funnel is
         * swept every tick.
         */
        final Set<Entity> reflected = new HashSet<>();
        Funnel(ServerPlayer owner, Vec3 origin, Vec3 dir, double length, double r0, double r1, long until) {
            this.owner = owner; this.origin = origin; this.dir = dir; this.length = length;
            this.r0 = r0; this.r1 = r1; this.until = until;
        }
    }
    /**
     * Only touched on the server thread, by the scheduled add task and by tickFunnels.
     */
    private static final List<Funnel> FUNNELS = new ArrayList<>();

    // Gust timeline in ticks after the cast: sound and reflection start, the hit, reflection end.
    private static final int GUST_START = 8;
    /**
     * The strike lands one tick after the sound, once the reflection window has already opened.
     */
    private static final int GUST_HIT = GUST_START + 1;
    /**
     * Reflection stays active for 13 ticks after it starts, from tick 8 to tick 21 after the cast.
     */
    private static final int GUST_END = GUST_START + 13;

    /** Launches the forward wind cone and schedules every effect of the gust. */
    public static void castGust(ServerPlayer player, GustSpellDefinition spell, int level) {
        SpellCastManager.broadcastGesture(player, "cast_gust");
        ServerLevel world = player.m_284548_();
        Vec3 dir = player.m_20154_().m_82541_();
        // A metre and a quarter up and nudged forward of the torso, so the cone starts clear of
        // the player.
        Vec3 origin = player.m_20182_().m_82520_(0.0, 1.25, 0.0).m_82520_(dir.f_82479_ * 0.55, 0.0, dir.f_82481_ * 0.55);
        // The cone widens linearly from 0.3 at its apex to the spell's end radius at full length.
        double length = spell.getLength(), r0 = 0.3, r1 = spell.getEndRadius();

        // One packet paints the whole cone.
        send(world, origin, new ElementalSpellEffectPacket((byte) 9,
                null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, (float) length));
        // Both the sound and the funnel are deferred so they start when the gesture releases, not
        // at cast time.
        later(GUST_START, () -> world.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                ModSounds.MAGE_GUST.get(), SoundSource.PLAYERS, 1.0F, 1.0F));

        boolean choc = spell.hasMilestone("gust_choc", level);
        if (spell.hasMilestone("gust_reflect", level)) {
            // The funnel is created inside the task, so serverTick there is already cast + 8 and
            // until lands at cast + 21.
            later(GUST_START, () -> FUNNELS.add(new Funnel(player, origin, dir, length, r0, r1,
                    serverTick + (GUST_END - GUST_START))));
        }

        // Release: strike everything inside the cone and throw non-bosses forward.
        later(GUST_HIT, () -> {
            if (player.m_213877_()) {
                return;
            }
            // A coarse box around the cone's axis, padded by r1 + 0.5; the exact cone test
            // follows.
            AABB box = new AABB(origin, origin.m_82549_(dir.m_82490_(length))).m_82400_(r1 + 0.5);
            for (LivingEntity e : world.m_45976_(LivingEntity.class, box)) {
                if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                // Measured from the entity's mid-height, so tall and short mobs are judged by
                // their centre.
                Vec3 rel = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(origin);
                double along = rel.m_82526_(dir);
                // Slightly behind the apex (down to -0.3) still counts, to catch foes pressed
                // against the caster.
                if (along < -0.3 || along > length) {
                    continue;
                }
                double radial = rel.m_82546_(dir.m_82490_(along)).m_82553_();
                // The allowed radius at that depth plus half of the entity's m_20205_(). With r1 =
                // 2.5 and length 8, a foe 4 blocks in is allowed 0.3 + 2.2 × 0.5 = 1.4 plus that
                // half.
                double rallowed = r0 + (r1 - r0) * Math.max(0.0, along) / length + e.m_20205_() * 0.5;
                if (radial > rallowed) {
                    continue;
                }
                if (!strike(player, spell, level, e, 1.0) || !e.m_6084_() || isBoss(e)) {
                    continue;
                }
                // Thrown forward horizontally, harder the closer it stood to the player.
                double rest = Math.max(0.0, length + 0.6 - along);
                // The push is flattened to the horizontal and normalised before scaling, so aiming
                // up or down does not weaken the throw.
                Vec3 push = new Vec3(dir.f_82479_, 0.0, dir.f_82481_).m_82541_().m_82490_(Math.min(2.4, rest / 2.2));
                e.m_20334_(push.f_82479_, 0.25, push.f_82481_);
                e.f_19864_ = true;
                e.f_19812_ = true;
                // Only entities that were actually struck and thrown are tracked for a wall
                // impact, for 15 ticks.
                if (choc) {
                    // Checked each tick below for a wall collision, up to the deadline.
                    PUSHED.put(e, new Pushed(player, spell, level, serverTick + 15));
                }
            }
        });
    }

    /**
     * Walks every thrown entity once per tick and removes each entry either when it expires or
     * when its wall impact fires, so each throw can deal choc damage at most once.
     */
    private static void tickPushed(MinecraftServer server) {
        Iterator<Map.Entry<LivingEntity, Pushed>> it = PUSHED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Pushed> entry = it.next();
            LivingEntity e = entry.getKey();
            Pushed p = entry.getValue();
            // The entry is dropped when the key was cleared, the entity died, the 15-tick window
            // passed or the caster is gone.
            if (e == null || !e.m_6084_() || serverTick > p.until || p.owner.m_213877_()) {
                it.remove();
                continue;
            }
            // When f_19862_ is not set, the entity has not hit a wall this tick and stays tracked.
            if (!e.f_19862_) {
                continue;
            }
            // Removed before striking so the impact cannot fire twice.
            it.remove();
            ServerLevel world = (ServerLevel) e.m_9236_();
            world.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    ModSounds.MAGE_GUST_WALL.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
            // Hit a wall: choc damage, then a short stun (bosses exempt from the stun only — the
            // damage lands regardless).
            strike(p.owner, p.spell, p.level, e, p.spell.getChocDamagePercent() / 100.0);
            // The stun length is read even for bosses because the packet below always carries it
            // in seconds.
            int stun = p.spell.getChocStunTicks();
            // Only the stun is skipped for bosses and dead targets; the choc damage above has
            // already been dealt.
            if (e.m_6084_() && !isBoss(e)) {
                e.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), stun, 0, false, true, true), p.owner);
            }
            // Packet type 10 marks the impact at the entity's mid-height, for example 40 stun
            // ticks sent as 2.0 seconds.
            send(world, e.m_20182_(), new ElementalSpellEffectPacket(
                    (byte) 10, new int[] {e.m_19879_()},
                    e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), stun / 20.0F));
        }
    }

    /**
     * Sweeps every live funnel each tick and turns back foreign projectiles inside its cone toward
     * whoever shot them.
     */
    private static void tickFunnels() {
        Iterator<Funnel> it = FUNNELS.iterator();
        while (it.hasNext()) {
            Funnel f = it.next();
            // A funnel ends at its deadline or when its owner is removed.
            if (serverTick > f.until || f.owner.m_213877_()) {
                it.remove();
                continue;
            }
            ServerLevel world = f.owner.m_284548_();
            // Same coarse box as the Gust hit; the cone test below uses the projectile's own
            // position without any height offset.
            AABB box = new AABB(f.origin, f.origin.m_82549_(f.dir.m_82490_(f.length))).m_82400_(f.r1 + 0.5);
            for (Projectile proj : world.m_45976_(Projectile.class, box)) {
                // The set is checked first so a projectile already turned back is not tested again
                // each tick.
                if (f.reflected.contains(proj) || !isReflectable(proj)) {
                    continue;
                }
                Entity shooter = proj.m_19749_();
                // Projectiles with no shooter are still reflected; only shots whose shooter the
                // owner may not affect are left alone.
                if (shooter == f.owner || (shooter != null && !SpellCastManager.canAffect(f.owner, shooter))) {
                    continue; // don't reflect the owner's + owner-allied shots
                }
                Vec3 rel = proj.m_20182_().m_82546_(f.origin);
                double along = rel.m_82526_(f.dir);
                // Unlike the hit cone there is no slack behind the apex here.
                if (along < 0.0 || along > f.length) {
                    continue;
                }
                double radial = rel.m_82546_(f.dir.m_82490_(along)).m_82553_();
                // The radius at depth along, with no allowance for projectile size.
                double radius = f.r0 + (f.r1 - f.r0) * along / f.length;
                if (radial > radius) {
                    continue;
                }
                // Recorded before changing motion, so this funnel never handles the same
                // projectile again.
                f.reflected.add(proj);
                // Returns at least 0.75 blocks per tick and otherwise 25 percent faster than it
                // came: a 2.0 shot comes back at 2.5.
                double speed = Math.max(0.6, proj.m_20184_().m_82553_()) * 1.25;
                // Aimed at the shooter's position raised by 60 percent of its m_20206_(); with no
                // shooter, the projectile simply reverses its own motion.
                Vec3 back = shooter != null
                        ? shooter.m_20182_().m_82520_(0.0, shooter.m_20206_() * 0.6, 0.0).m_82546_(proj.m_20182_()).m_82541_()
                        : proj.m_20184_().m_82490_(-1.0).m_82541_();
                proj.m_20256_(back.m_82490_(speed));
                // For this projectile kind, the three f_3681x_ fields are set to a tenth of the
                // return direction on each axis.
                if (proj instanceof AbstractHurtingProjectile ahp) {
                    ahp.f_36813_ = back.f_82479_ * 0.1;
                    ahp.f_36814_ = back.f_82480_ * 0.1;
                    ahp.f_36815_ = back.f_82481_ * 0.1;
                }
                proj.m_5602_(f.owner); // the player now owns the reflected projectile
                proj.f_19812_ = true;
                proj.f_19864_ = true;
                send(world, proj.m_20182_(), new ElementalSpellEffectPacket(
                        (byte) 11, null,
                        proj.m_20185_(), proj.m_20186_(), proj.m_20189_()));
                world.m_6263_(null, proj.m_20185_(), proj.m_20186_(), proj.m_20189_(),
                        SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6F, 1.5F);
            }
        }
    }

    /** Projectiles the wind may throw back — anything foreign, not this mod's or the leveling mod's. */
    private static boolean isReflectable(Projectile proj) {
        // Registry key of the projectile's entity type; its namespace decides reflectability.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(proj.m_6095_());
        // A projectile with no registry key is never reflected.
        if (key == null) {
            return false;
        }
        String ns = key.m_135827_();
        // Projectiles from either of the two named namespaces are never turned back.
        return !(ns.equals("aylelrpgspells") || ns.equals("aylelrpgleveling"));
    }

    // ==========================================================================================
    //  ELEMENTAL CONVERGENCE (Arcane charges)
    // ==========================================================================================

    /** Cast start: shows the charging effect with the current Arcane charges. */
    public static void startConvergence(ServerPlayer player, int castTicks) {
        // Reads the charge count without consuming it; the count is only sent for display in
        // packet type 12.
        int stacks = LevelingBridge.getArcaneCharges(player);
        send(player.m_284548_(), player.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 12, new int[] {player.m_19879_()},
                player.m_20185_(), player.m_20186_(), player.m_20189_(), Math.max(1, castTicks) / 20.0F, stacks));
    }

    /** Release: consume every charge, strike the aimed foe with the scaled beam. */
    public static void castConvergence(ServerPlayer player, ElementalConvergenceSpellDefinition spell,
                                       int level, LivingEntity target) {
        ServerLevel world = player.m_284548_();
        // Charges are consumed at release, so the beam and Liberation both use this count even if
        // more are gained mid-flight.
        int stacks = LevelingBridge.consumeArcaneCharges(player);
        // Each charge adds its percent to a base of 1. With 4 charges at 25 percent the factor is
        // 2.0.
        double factor = 1.0 + stacks * spell.getPercentPerCharge() / 100.0;
        // Beam to the target now; the strike lands 11 ticks later. With Pierce the beam reaches
        // the spell's full range and everything along it takes the hit.
        Vec3 eye = player.m_146892_();
        // The beam aims at 60 percent of the target's m_20206_().
        Vec3 end = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
        boolean pierce = spell.hasMilestone("convergence_pierce", level);
        if (pierce) {
            // Under Pierce the end point is pushed out along the same line to the spell's full
            // range from the eye, even past the target.
            end = eye.m_82549_(end.m_82546_(eye).m_82541_().m_82490_(spell.getRange()));
        }
        send(world, eye, new ElementalSpellEffectPacket(
                (byte) 13, new int[] {player.m_19879_()},
                end.f_82479_, end.f_82480_, end.f_82481_, stacks));
        // Two layered tones of the arcane signature at the caster.
        world.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                ModSounds.ARCANE_SIGNATURE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        world.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                ModSounds.ARCANE_SIGNATURE.get(), SoundSource.PLAYERS, 0.55F, 1.2F);
        // An effectively final copy so the delayed lambdas can capture the end point.
        Vec3 beamEnd = end;
        // The strike lands 11 ticks after release and uses the factor computed here.
        later(11, () -> {
            if (player.m_213877_()) {
                return;
            }
            // The impact sound lands with the strike itself.
            world.m_6263_(null, beamEnd.f_82479_, beamEnd.f_82480_, beamEnd.f_82481_,
                    ModSounds.ARCANE_IMPACT.get(), SoundSource.PLAYERS, 1.1F, 0.9F);
            // Without Pierce only the aimed target is hit, provided it is still alive and present.
            if (!pierce) {
                if (target.m_6084_() && !target.m_213877_()) {
                    strike(player, spell, level, target, factor);
                }
                return;
            }
            // Pierce: hit every foe on the beam's line, out to its full length.
            Vec3 from = player.m_146892_();
            // A padded box around the beam; each entity is then measured against the line itself.
            AABB box = new AABB(from, beamEnd).m_82400_(1.0);
            Vec3 d = beamEnd.m_82546_(from);
            double len = d.m_82553_();
            // The divisor is clamped so a zero-length beam does not divide by zero.
            Vec3 n = d.m_82490_(1.0 / Math.max(1.0E-4, len));
            for (LivingEntity e : world.m_45976_(LivingEntity.class, box)) {
                if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                Vec3 rel = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(from);
                double along = rel.m_82526_(n);
                if (along < 0.0 || along > len) {
                    continue;
                }
                double side = rel.m_82546_(n.m_82490_(along)).m_82553_();
                // Within 0.6 of the line plus half the entity's m_20205_() counts as on the beam.
                if (side <= 0.6 + e.m_20205_() * 0.5) {
                    strike(player, spell, level, e, factor);
                }
            }
        });
        // Liberation: with enough charges, a band along the ground from the caster toward the beam's
        // end damages everything in it once a second for the given number of seconds.
        if (spell.hasMilestone("convergence_liberation", level)
                && stacks >= spell.getLiberationMinCharges()) {
            // The band is anchored at the caster's feet at release time and flattened to that
            // height, so it stays put if the caster moves.
            Vec3 from = player.m_20182_();
            Vec3 to = new Vec3(beamEnd.f_82479_, from.f_82480_, beamEnd.f_82481_);
            int seconds = spell.getLiberationSeconds();
            double width = spell.getLiberationWidth();
            double ratio = spell.getLiberationRatioPercent();
            send(world, from, new ElementalSpellEffectPacket(
                    (byte) 51, new int[0],
                    from.f_82479_, from.f_82480_, from.f_82481_,
                    (float) (to.f_82479_ - from.f_82479_), (float) (to.f_82480_ - from.f_82480_),
                    (float) (to.f_82481_ - from.f_82481_), seconds));
            // One task per second, each 20 ticks after the previous one, starting 20 ticks after
            // the beam strike. With 3 seconds they fire at ticks 31, 51 and 71.
            for (int k = 1; k <= seconds; k++) {
                later(11 + 20 * k, () -> {
                    if (player.m_213877_()) {
                        return;
                    }
                    // Horizontal direction and length of the band.
                    Vec3 d = to.m_82546_(from);
                    // The horizontal length of the band, clamped above zero for the division
                    // below.
                    double len = Math.max(1.0E-4, d.m_165924_());
                    Vec3 n = new Vec3(d.f_82479_ / len, 0.0, d.f_82481_ / len);
                    AABB box = new AABB(from, to).m_82377_(width + 0.5, 2.0, width + 0.5);
                    for (LivingEntity e : world.m_45976_(LivingEntity.class, box)) {
                        if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                            continue;
                        }
                        Vec3 rel = e.m_20182_().m_82546_(from);
                        double along = rel.f_82479_ * n.f_82479_ + rel.f_82481_ * n.f_82481_;
                        if (along < 0.0 || along > len) {
                            continue;                                  // behind the start or beyond the end
                        }
                        // Sideways distance from the band's centre line, taken from the 2D cross
                        // product with the unit direction.
                        double side = Math.abs(rel.f_82479_ * n.f_82481_ - rel.f_82481_ * n.f_82479_);
                        if (side > width + e.m_20205_() * 0.5 || Math.abs(rel.f_82480_) > 2.5) {
                            continue;                                  // outside the band or off-height
                        }
                        // Liberation passes the ratio alone with a base of 0, instead of going
                        // through strike, so its scaling differs from the beam's.
                        if (LevelingBridge.isLoaded()) {
                            if (LevelingBridge.dealSpellDamage(player, e,
                                    null, 0.0, ratio, false, spell.getElement().getId())) {
                                SpellProgressionManager.onSpellHit(player, spell, e);
                            }
                        } else {
                            // Without the leveling bridge, the ratio scales the spell's standalone
                            // damage, divided by 150.
                            e.m_6469_(player.m_269291_().m_269104_(player, player),
                                    (float) (spell.getStandaloneDamage(level) * ratio / 150.0));
                        }
                    }
                });
            }
        }
    }

    // ==========================================================================================
    //  shared helpers
    // ==========================================================================================

    /** Deals one spell application to {@code target}, scaled by {@code damageFactor}. */
    public static boolean strike(LivingEntity owner, ISpellDefinition spell, int level,
                                 LivingEntity target, double damageFactor) {
        // Returns whether damage actually landed; callers use it to decide on knock-ups, stuns and
        // further hits.
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            // The factor scales both the base damage and the ratio percent, so a 0.5 shard halves
            // both terms.
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(level) * damageFactor, spell.getRatioPercent(level) * damageFactor,
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            // The plain-damage path uses a damage source built from the owner for both of its
            // arguments.
            hit = target.m_6469_(owner.m_269291_().m_269104_(owner, owner),
                    (float) (spell.getStandaloneDamage(level) * damageFactor));
        }
        // Progression is recorded only for successful hits by players; other owners just deal
        // damage.
        if (hit && owner instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
        return hit;
    }

    /** Throws a living target upward (no knock-ups onto bosses — caller checks). */
    public static void launch(LivingEntity e, double vy) {
        // Current velocity, of which only a fifth of the horizontal part is kept.
        Vec3 v = e.m_20184_();
        e.m_20334_(v.f_82479_ * 0.2, vy, v.f_82481_ * 0.2);
        e.f_19864_ = true;
        e.f_19812_ = true;
        e.f_19789_ = 0.0F; // reset fall distance
    }

    /** Whole-body spin done server-side: 36 degrees of yaw per tick for {@code ticks} ticks. */
    public static void spin(LivingEntity e, int ticks) {
        // Queues one task per tick, so ten ticks turn the entity a full 360 degrees.
        for (int k = 1; k <= ticks; k++) {
            later(k, () -> {
                if (!e.m_6084_()) {
                    return;
                }
                // Each step adds to the yaw read at that moment, so other rotation changes in the
                // meantime are kept.
                float yaw = e.m_146908_() + 36.0F;
                e.m_146922_(yaw);
                e.m_5618_(yaw);
                e.m_5616_(yaw);
            });
        }
    }

    /** Boss check: via LevelingBridge when loaded, otherwise the Forge bosses tag. */
    public static boolean isBoss(LivingEntity entity) {
        // Non-boss rules throughout this class depend on this single check.
        return LevelingBridge.isLoaded()
                ? LevelingBridge.isBoss(entity)
                : entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /** Surface Y near {@code y} at (x, z): the top of the first collision shape walking down. */
    public static double groundAt(ServerLevel level, double x, double y, double z) {
        // Starts one and a half blocks above y so a surface a little higher than the start is
        // still found.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(x), Mth.m_14107_(y + 1.5), Mth.m_14107_(z));
        // Checks at most five blocks going down. From y = 64.2 that is blocks 65 down to 61.
        for (int i = 0; i < 5; i++) {
            VoxelShape shape =
                    level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_()) {
                // Block Y plus the shape's top. A bottom slab at block 64 gives 64.5.
                return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            }
            pos.m_122184_(0, -1, 0);
        }
        // If nothing solid is found within five blocks, the input height is returned unchanged.
        return y;
    }

    /**
     * Sends the packet to every player within 64 blocks of the given point in the same dimension.
     */
    private static void send(ServerLevel level, Vec3 at, ElementalSpellEffectPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, 64.0, level.m_46472_())), packet);
    }

    // --- events ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only, so serverTick advances exactly once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The counter advances even when there is no work, so deadlines keep matching real ticks.
        serverTick++;
        // Skips all work when no tasks, thrown entities or funnels are pending.
        if (TASKS.isEmpty() && PUSHED.isEmpty() && FUNNELS.isEmpty()) {
            return;
        }
        // While this flag is set, tasks queued from inside a running task go to ADDED.
        ticking = true;
        try {
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.at > serverTick) {
                    continue;
                }
                // Removed before running, so a task that throws is never retried.
                it.remove();
                task.action.run();
            }
        } finally {
            // The finally block resets the flag and merges ADDED even if a task throws, so the
            // scheduler cannot stay stuck in deferring mode.
            ticking = false;
            if (!ADDED.isEmpty()) {
                TASKS.addAll(ADDED);
                ADDED.clear();
            }
        }
        // The thrown-entity check runs after the tasks, so an entity thrown this tick is first
        // checked on the same tick.
        if (!PUSHED.isEmpty()) {
            tickPushed(event.getServer());
        }
        if (!FUNNELS.isEmpty()) {
            tickFunnels();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops a pending aim target when the player leaves. Queued tasks that reference the
        // player stop by themselves through their own removal checks.
        CAST_TARGETS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static lists and maps would otherwise outlive the server in the same JVM and carry
        // stale entities into the next world.
        TASKS.clear();
        ADDED.clear();
        PUSHED.clear();
        FUNNELS.clear();
        CAST_TARGETS.clear();
    }

    /**
     * Only static members; the private constructor prevents creating instances.
     */
    private ElementalSpellManager() {
    }
}
