/*
 * Runs four Bard spells on the server by keeping per-cast state objects in three static lists
 * (volleys, tunnels, waves) that onServerTick advances and prunes at the END phase of each server
 * tick; the rampart spell acts at once and keeps no state. Each start method first removes the
 * caster's earlier entry of the same kind, so a player has at most one volley, one tunnel and one
 * barrage of waves. Visuals reach players within 64 blocks as BardSpellEffectPacket sends, while
 * damage, shields, charm and movement are applied here. Tunnels end only when their time runs out,
 * never through the lifecycle handlers.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.StaccatoNoteProjectile;
import com.calnotia.aylelrpgspells.network.BardSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.MusicalTunnelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RampartBalladSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.StaccatoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SymphonicWaveSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server runtime for the Bard's core spells:
 *
 * <ul>
 *   <li><b>Staccato</b> — a timed volley of note entities from the
 *       right-hand position.</li>
 *   <li><b>Musical Tunnel</b> — a replicated
 *       {@link BardSpellEffectPacket#tunnel tunnel effect} at both ends for
 *       the full duration; allowed entities in the entry zone are carried to
 *       the exit, and back while the spell lasts.</li>
 *   <li><b>Rampart Ballad</b> — a one-shot {@link BardSpellEffectPacket#ballad
 *       wave effect} plus a shield on the Bard and every ally in range.</li>
 *   <li><b>Symphonic Wave</b> — consecutive sweeping waves shooting straight
 *       ahead of the Bard: targets inside a wave's column take the spell's
 *       damage (and may be charmed unless they are bosses), and each ally
 *       found gains a shield once per cast.</li>
 * </ul>
 *
 * All four ride {@link TickEvent.ServerTickEvent}; volleys and waves stop on
 * death, logout or dimension change.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class BardSpellManager {

    // ---------------------------------------------------------------------
    //  Staccato volleys
    // ---------------------------------------------------------------------

    private static final class Volley {
        /**
         * The caster; each tick reads it for the stop checks and the aim, and a recast finds the
         * old volley by identity with this reference.
         */
        final ServerPlayer player;
        final StaccatoSpellDefinition spell;
        final int level;
        /**
         * Total notes, at least 1; the volley ends once fired reaches it.
         */
        final int notes;
        /**
         * Ticks between notes, at least 1 because tickVolley takes age modulo this value.
         */
        final int interval;
        /**
         * fired counts notes already shot, including the immediate first one; age counts ticks
         * since the cast.
         */
        int fired;
        int age;

        Volley(ServerPlayer player, StaccatoSpellDefinition spell, int level,
               int notes, int interval) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.notes = notes;
            this.interval = interval;
        }
    }

    /**
     * Active volleys of all players, advanced and pruned by onServerTick; at most one per player
     * because startStaccato removes the old one first.
     */
    private static final List<Volley> VOLLEYS = new ArrayList<>();

    /**
     * Starts a note volley. The first note is fired immediately, so a
     * single-note volley behaves exactly like a plain shot.
     */
    public static void startStaccato(ServerPlayer player, StaccatoSpellDefinition spell,
                                     int level, int notes, int interval) {
        // A recast restarts the player's own volley.
        VOLLEYS.removeIf(v -> v.player == player);
        // Clamping notes and interval to 1 keeps a zero request from producing an empty volley or
        // a modulo by zero in tickVolley.
        Volley volley = new Volley(player, spell, level, Math.max(1, notes),
                Math.max(1, interval));
        fireNote(volley);
        // Only volleys with notes left are stored; a one-note volley is finished after the call
        // above and never reaches the tick loop.
        if (volley.fired < volley.notes) {
            VOLLEYS.add(volley);
        }
    }

    /** Returns {@code true} while the volley still has notes left. */
    private static boolean tickVolley(Volley v) {
        ServerPlayer player = v.player;
        // Any failing check returns false, which makes onServerTick drop the volley with its
        // remaining notes unfired.
        if (!player.m_6084_() || player.m_213877_() || SpellCastManager.cannotCast(player)) {
            return false;
        }
        v.age++;
        // With notes 3 and interval 4: note one at the cast, note two at age 4, note three at age
        // 8, after which fired equals notes and the volley ends.
        if (v.age % v.interval == 0) {
            fireNote(v);
        }
        return v.fired < v.notes;
    }

    /**
     * Builds one note for the caster at the volley's level, aims it from the right hand with the
     * spell's range and speed, then spawns it and plays the note sound.
     */
    private static void fireNote(Volley v) {
        ServerPlayer player = v.player;
        StaccatoNoteProjectile note = new StaccatoNoteProjectile(
                player.m_9236_(), player, v.level);
        double range = v.spell.getProjectileRange(v.level);
        Vec3 start = SpellProjectileLauncher.shootLockedFromRightHand(
                player, note, range, v.spell.getProjectileSpeed());
        // One block of slack past the nominal range.
        note.setRange(start, range + 1.0);
        player.m_9236_().m_7967_(note);
        // The sound gets the count before this note is added, so the first note passes 0, the
        // second 1, and so on.
        v.spell.playNoteSound(player, v.fired);
        v.fired++;
    }

    // ---------------------------------------------------------------------
    //  Musical Tunnel
    // ---------------------------------------------------------------------

    private static final class Tunnel {
        /**
         * Owner UUID, used by openTunnel to find a recast and by canRide to tell the owner apart.
         */
        final UUID ownerId;
        final ServerPlayer owner;
        /**
         * The owner's level at cast time; every zone query, sound and packet of this tunnel stays
         * in it.
         */
        final ServerLevel level;
        final MusicalTunnelSpellDefinition spell;
        final int spellLevel;
        final MusicalTunnelPathFinder.Path path;
        /**
         * Absolute game time of the last tick the tunnel runs; tickTunnel drops it only once the
         * time is past this value.
         */
        final long endTick;
        /**
         * Passenger rule read once at cast: "caster" and "allies" narrow it, any other value lets
         * every entity that passes the other canRide checks ride.
         */
        final String passengers;
        /**
         * Read at cast from the exit_shield milestone for the cast level.
         */
        final boolean exitShield;
        /**
         * Entity ids that already got the exit shield from this tunnel, so each rider is shielded
         * at most once per cast.
         */
        final Set<Integer> shielded = new HashSet<>();
        /** Entity id → side it arrived on ({@code 0} entry, {@code 1} exit). */
        final Map<Integer, Integer> arrived = new HashMap<>();

        Tunnel(ServerPlayer owner, MusicalTunnelSpellDefinition spell, int spellLevel,
               MusicalTunnelPathFinder.Path path, int openTicks) {
            this.ownerId = owner.m_20148_();
            this.owner = owner;
            this.level = owner.m_284548_();
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.path = path;
            this.endTick = level.m_46467_() + openTicks;
            this.passengers = spell.getPassengers();
            this.exitShield = spell.hasMilestone("exit_shield", spellLevel);
        }
    }

    /**
     * Open tunnels, ticked by onServerTick; only expiry or a recast by the same owner removes one.
     */
    private static final List<Tunnel> TUNNELS = new ArrayList<>();

    /** Opens the tunnel: both side effects for the full duration, then the travel. */
    public static void openTunnel(ServerPlayer owner, MusicalTunnelSpellDefinition spell,
                                  int spellLevel, MusicalTunnelPathFinder.Path path, int openTicks) {
        TUNNELS.removeIf(t -> t.ownerId.equals(owner.m_20148_())); // recast replaces
        Tunnel tunnel = new Tunnel(owner, spell, spellLevel, path, openTicks);
        TUNNELS.add(tunnel);

        Vec3 in = path.entranceCenter();
        Vec3 out = path.exitRingCenter();
        BardSpellEffectPacket packet = BardSpellEffectPacket.tunnel(
                in, path.entranceFace(), out, path.direction(), openTicks);
        // Players within 64 blocks of the entrance get the effect; when the ends are more than 48
        // blocks apart, the same packet is also sent around the exit.
        sendNear(tunnel.level, in, packet);
        if (in.m_82557_(out) > 48 * 48) {
            sendNear(tunnel.level, out, packet);
        }
        // The open sound plays at both ends whatever the distance between them.
        tunnel.level.m_6263_(null, in.f_82479_, in.f_82480_, in.f_82481_, ModSounds.MUSICAL_TUNNEL_OPEN.get(),
                SoundSource.PLAYERS, 0.8f, 1.0f);
        tunnel.level.m_6263_(null, out.f_82479_, out.f_82480_, out.f_82481_, ModSounds.MUSICAL_TUNNEL_OPEN.get(),
                SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /** Returns {@code false} once the spell expired and the manager should drop it. */
    private static boolean tickTunnel(Tunnel t) {
        // Opened at game time 1000 with openTicks 200: endTick is 1200, the tunnel still runs at
        // 1200 and is dropped at 1201.
        if (t.level.m_46467_() > t.endTick) {
            return false;
        }
        Vec3 back = t.path.entranceFeet(); // null disables the return trip
        // Both zones are queried before anyone is moved, so a rider carried this tick is not seen
        // in the other zone until the next tick.
        List<LivingEntity> in = t.level.m_6443_(LivingEntity.class,
                t.path.entranceZone(), e -> canRide(t, e));
        List<LivingEntity> out = back == null ? List.of() : t.level.m_6443_(
                LivingEntity.class, t.path.exitZone(), e -> canRide(t, e));

        // Arrivals are remembered until they leave the zone they landed in,
        // so a freshly carried passenger is not sent straight back.
        if (!t.arrived.isEmpty()) {
            // A mob entering the entry zone is carried and marked 1; next tick it stands in the
            // exit zone still marked 1, so it stays put; once it walks out of that zone the mark
            // is cleared, and stepping back in carries it to the entrance.
            t.arrived.entrySet().removeIf(e ->
                    !(e.getValue() == 0 ? contains(in, e.getKey()) : contains(out, e.getKey())));
        }

        for (LivingEntity rider : in) {
            // Skips entities just brought to the entrance; everything else in the entry zone goes
            // to the exit and is marked as arrived on side 1.
            if (Integer.valueOf(0).equals(t.arrived.get(rider.m_19879_()))) {
                continue;
            }
            carry(t, rider, t.path.exitFeet());
            t.arrived.put(rider.m_19879_(), 1);
        }
        for (LivingEntity rider : out) {
            if (Integer.valueOf(1).equals(t.arrived.get(rider.m_19879_()))) {
                continue;
            }
            carry(t, rider, back); // null is unreachable here: out is empty then
            t.arrived.put(rider.m_19879_(), 0);
        }
        return true;
    }

    /**
     * Linear search by entity id over one zone's query result.
     */
    private static boolean contains(List<LivingEntity> list, int id) {
        for (LivingEntity e : list) {
            if (e.m_19879_() == id) {
                return true;
            }
        }
        return false;
    }

    /** {@code passengers} whitelist; boss mobs are never moved. */
    private static boolean canRide(Tunnel t, LivingEntity e) {
        // Entities failing these checks, or flagged as bosses by LevelingBridge, are never carried
        // whatever the passenger rule says.
        if (!e.m_6084_() || e.m_5833_() || e instanceof ArmorStand || e.m_20159_()) {
            return false;
        }
        if (LevelingBridge.isBoss(e)) {
            return false;
        }
        boolean isOwner = e.m_20148_().equals(t.ownerId);
        return switch (t.passengers) {
            case "caster" -> isOwner;
            // Under "allies", any entity for which SpellCastManager.canAffect is false counts as
            // an ally, besides the owner.
            case "allies" ->
                    isOwner || !SpellCastManager.canAffect(t.owner, e);
            default -> true;
        };
    }

    /**
     * Moves one rider to the target feet position; players take a call that also gets the level
     * and their own rotation values, other entities one that takes only the position.
     */
    private static void carry(Tunnel t, LivingEntity rider, Vec3 to) {
        Vec3 from = rider.m_20182_();
        rider.m_8127_();
        if (rider instanceof ServerPlayer player) {
            player.m_8999_(t.level, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            rider.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        rider.m_20256_(Vec3.f_82478_);
        rider.f_19789_ = 0f; // the arrival does not count as a fall
        rider.f_19864_ = true;
        // Burst + chime at both ends (mid-body level).
        BardSpellEffectPacket packet = BardSpellEffectPacket.pass(
                from.m_82520_(0, rider.m_20206_() * 0.5, 0),
                to.m_82520_(0, rider.m_20206_() * 0.5, 0));
        // Same rule as openTunnel: one send near the departure point, plus one near the arrival
        // when the two are over 48 blocks apart.
        sendNear(t.level, from, packet);
        if (from.m_82557_(to) > 48 * 48) {
            sendNear(t.level, to, packet);
        }
        // The arrival chime plays at pitch 1.2 against 1.0 at the departure point.
        t.level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, ModSounds.MUSICAL_TUNNEL_TRAVEL.get(),
                SoundSource.PLAYERS, 0.8f, 1.0f);
        t.level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, ModSounds.MUSICAL_TUNNEL_TRAVEL.get(),
                SoundSource.PLAYERS, 0.8f, 1.2f);

        // Exit shield: only the bard and allies, once per rider per cast.
        if (t.exitShield && t.owner.m_6084_() && !t.owner.m_213877_()
                && (rider == t.owner || !SpellCastManager.canAffect(t.owner, rider))
                && t.shielded.add(rider.m_19879_())) {
            // Reached only when every check above holds; the shielded add comes last, so a rider
            // is recorded only then, and on a later trip add returns false.
            t.spell.giveExitShield(t.owner, rider, t.spellLevel);
        }
    }

    // ---------------------------------------------------------------------
    //  Rampart Ballad
    // ---------------------------------------------------------------------

    /** One-shot spell: wave effect + shield on every ally within {@code radius}. */
    public static void castRampartBallad(ServerPlayer bard, RampartBalladSpellDefinition spell,
                                         int level, double radius) {
        // The center is the bard's position at the moment of the cast, and the effect packet
        // carries the radius for the client.
        ServerLevel world = bard.m_284548_();
        Vec3 center = bard.m_20182_();
        sendNear(world, center, BardSpellEffectPacket.ballad(center, (float) radius));
        // The bard is shielded first and skipped in the loop, so it never gets two shields.
        spell.shield(bard, bard, level);
        // The box query is widened by radius, then squared distances trim it to a sphere: with
        // radius 6, r2 is 36, and an entity 5 blocks off on both X and Z (50) is left out.
        double r2 = radius * radius;
        for (LivingEntity ally : world.m_45976_(LivingEntity.class,
                bard.m_20191_().m_82400_(radius))) {
            if (ally == bard || !ally.m_6084_() || ally.m_5833_() || ally instanceof ArmorStand) {
                continue;
            }
            // canAffect true marks an entity the bard could hit, so such entities get no shield.
            if (ally.m_20238_(center) > r2 || SpellCastManager.canAffect(bard, ally)) {
                continue; // outside the sphere, or an enemy
            }
            spell.shield(bard, ally, level);
        }
    }

    // ---------------------------------------------------------------------
    //  Symphonic Wave
    // ---------------------------------------------------------------------

    private static final class Wave {
        final ServerPlayer owner;
        final SymphonicWaveSpellDefinition spell;
        final int level;
        /**
         * Charm length in ticks; 0 or less turns charm off.
         */
        final int charmTicks;
        /**
         * Position of this wave in its barrage, passed to the wave sound.
         */
        final int index;
        /**
         * Origin taken at cast; every wave of a cast starts from the same point and does not
         * follow the caster.
         */
        final double ox;
        final double oy;
        final double oz;
        /**
         * Horizontal unit direction from the caster's yaw at cast time.
         */
        final double dirX;
        final double dirZ;
        /**
         * length, halfWidth and speed arrive already clamped by startSymphonicWave.
         */
        final double length;
        final double halfWidth;
        final double speed;
        /**
         * Entity ids this wave has already handled, hit or shielded; each wave keeps its own set,
         * so every wave can strike the same enemy once.
         */
        final Set<Integer> touched = new HashSet<>();
        /**
         * shielded and charmed are one set per cast shared by all its waves, so an ally is
         * shielded and an enemy charmed at most once per cast.
         */
        final Set<Integer> shielded;
        final Set<Integer> charmed;
        /**
         * Ticks since the wave started moving; negative while it is still delayed.
         */
        int age;

        Wave(ServerPlayer owner, SymphonicWaveSpellDefinition spell, int level, int index,
             int delayTicks, double ox, double oy, double oz, double dirX, double dirZ,
             double length, double halfWidth, double speed, int charmTicks,
             Set<Integer> shielded, Set<Integer> charmed) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.index = index;
            this.age = -delayTicks; // later waves start after a delay
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.length = length;
            this.halfWidth = halfWidth;
            this.speed = speed;
            this.charmTicks = charmTicks;
            this.shielded = shielded;
            this.charmed = charmed;
            this.touched.add(owner.m_19879_()); // the column does not hit its own caster
        }
    }

    /**
     * Waves of all casts; a barrage of n waves adds n entries at once.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    public static void startSymphonicWave(ServerPlayer owner, SymphonicWaveSpellDefinition spell,
                                          int level, double length, double width, double speed,
                                          int waves, int interval, int charmTicks) {
        WAVES.removeIf(w -> w.owner == owner); // recast replaces the player's barrage
        // Yaw in degrees turned to radians; the direction is (-sin, cos), so yaw 0 points toward
        // +Z and yaw 90 toward -X.
        float yaw = owner.m_146908_() * (float) (Math.PI / 180);
        double dirX = -Mth.m_14031_(yaw);
        double dirZ = Mth.m_14089_(yaw);
        // Clamps: length at least 1, half width at least 0.5, speed at least 0.2 blocks per tick,
        // so a wave with speed 0.2 over length 1 ends by age 5.
        double len = Math.max(1.0, length);
        double half = Math.max(0.5, width * 0.5);
        double spd = Math.max(0.2, speed);

        // One shield and charm allowance shared by every wave of this cast.
        Set<Integer> shielded = new HashSet<>();
        Set<Integer> charmed = new HashSet<>();
        // The caster goes into the shared shield set up front, so no wave ever shields it.
        shielded.add(owner.m_19879_());
        for (int i = 0; i < waves; i++) {
            // Wave i starts at age -(i * interval): with 3 waves and interval 5 the first moves on
            // the next tick, the second 5 ticks later and the third 10 ticks later.
            WAVES.add(new Wave(owner, spell, level, i, i * interval,
                    owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    dirX, dirZ, len, half, spd, charmTicks, shielded, charmed));
        }
        // One packet describes the whole barrage, so clients draw every wave from this single send
        // near the caster.
        sendNear(owner.m_284548_(), owner.m_20182_(),
                BardSpellEffectPacket.wave(owner.m_20182_(),
                        (float) dirX, (float) dirZ,
                        (float) len, (float) half, (float) spd, waves, interval));
    }

    /** Returns {@code false} once the wave passed its full length or its owner is gone. */
    private static boolean tickWave(Wave w) {
        ServerPlayer owner = w.owner;
        // Checked before the delay, so queued waves are dropped as well when the owner fails these
        // checks.
        if (owner.m_213877_() || !owner.m_6084_()) {
            return false;
        }
        w.age++;
        if (w.age <= 0) {
            return true; // still waiting for this wave's turn
        }
        // Each wave's sound plays once, on its first moving tick.
        if (w.age == 1) {
            w.spell.playWaveSound(owner, w.index);
        }
        ServerLevel level = owner.m_284548_();
        // With speed 0.5 and length 10, front is 0.5 at age 1 and reaches 10 at age 20, the last
        // tick the wave scans.
        double front = Math.min(w.length, w.age * w.speed); // the leading edge
        double reach = front + 1.0;
        // Coarse query box from the origin to one block past the front, two below and three above
        // the origin height, widened sideways by halfWidth plus 1; the column test below does the
        // exact check.
        AABB zone = new AABB(w.ox, w.oy - 2.0, w.oz,
                w.ox + w.dirX * reach, w.oy + 3.0, w.oz + w.dirZ * reach)
                .m_82377_(w.halfWidth + 1.0, 0.0, w.halfWidth + 1.0);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, zone)) {
            if (w.touched.contains(target.m_19879_()) || !target.m_6084_()
                    || target.m_5833_() || target instanceof ArmorStand) {
                continue;
            }
            // Inside the column: forward of the origin, within run + width.
            double rx = target.m_20185_() - w.ox;
            double rz = target.m_20189_() - w.oz;
            // along is the distance ahead of the origin on the direction, across the sideways
            // distance from the center line; with direction (0, 1) a target at rx 1, rz 3 gives
            // along 3 and across 1.
            double along = rx * w.dirX + rz * w.dirZ;
            double across = Math.abs(-rx * w.dirZ + rz * w.dirX);
            // Half the target's width is added as slack, so a body overlapping the column edge
            // still counts.
            double half = target.m_20205_() * 0.5;
            if (along < -half || along > front + half
                    || across > w.halfWidth + half
                    || Math.abs(target.m_20186_() - w.oy) > 2.5) {
                continue;
            }
            if (!owner.m_142582_(target)) {
                continue; // no hits behind walls
            }
            // Marked before the friend-or-foe branch, so a creative player skipped below is not
            // checked again by this wave.
            w.touched.add(target.m_19879_());
            if (SpellCastManager.canAffect(owner, target)) {
                // Creative players are neither struck nor charmed.
                if (target instanceof Player p && p.m_7500_()) {
                    continue;
                }
                // Charm needs a landed hit, a positive charm length, a non-boss target that still
                // passes the m_6084_ check, and a first entry in the cast's charm set.
                if (strike(owner, w.spell, w.level, target)
                        && w.charmTicks > 0 && target.m_6084_()
                        && !LevelingBridge.isBoss(target) && w.charmed.add(target.m_19879_())) {
                    LevelingBridge.applyCharm(owner, target, w.charmTicks);
                }
            } else if (w.shielded.add(target.m_19879_())) {
                w.spell.shield(owner, target, w.level);
            }
        }
        // A wave ends the tick its leading edge reaches the full length.
        return front < w.length;
    }

    /** Deals the spell's damage, through the leveling mod when it is loaded. */
    private static boolean strike(ServerPlayer owner, ISpellDefinition spell, int level,
                                  LivingEntity target) {
        // Holds the result reported by whichever damage path ran; only a landed hit counts for
        // spell progression and lets tickWave charm.
        boolean hit;
        // With the leveling mod, damage is built from base damage, ratio percent, the physical
        // flag and the element id; without it, the flat standalone damage is applied with a damage
        // source made from the owner.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(level), spell.getRatioPercent(level),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(owner.m_269291_().m_269104_(owner, owner),
                    (float) spell.getStandaloneDamage(level));
        }
        if (hit) {
            SpellProgressionManager.onSpellHit(owner, spell, target);
        }
        return hit;
    }

    // ---------------------------------------------------------------------
    //  Shared machinery
    // ---------------------------------------------------------------------

    private static void sendNear(ServerLevel level, Vec3 at, BardSpellEffectPacket packet) {
        // Reaches every player within 64 blocks of the point, in the given level's dimension.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        at.f_82479_, at.f_82480_, at.f_82481_, 64.0, level.m_46472_())),
                packet);
    }

    /**
     * Lets the tick and lifecycle handlers return early when nothing is running.
     */
    private static boolean isIdle() {
        return VOLLEYS.isEmpty() && TUNNELS.isEmpty() && WAVES.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || isIdle()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Each list is pruned by its own tick method, where false removes the entry; volleys tick
        // before tunnels, tunnels before waves.
        if (!VOLLEYS.isEmpty()) {
            VOLLEYS.removeIf(v -> !tickVolley(v));
        }
        if (!TUNNELS.isEmpty()) {
            TUNNELS.removeIf(t -> !tickTunnel(t));
        }
        if (!WAVES.isEmpty()) {
            // Ticks a copy, since a kill can run stopActive and change WAVES mid-loop.
            List<Wave> ended = new ArrayList<>();
            for (Wave w : new ArrayList<>(WAVES)) {
                if (WAVES.contains(w) && !tickWave(w)) {
                    ended.add(w);
                }
            }
            WAVES.removeAll(ended);
        }
    }

    // ---------------------------------------------------------------------
    //  Lifecycle cleanup
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The event fires for any living entity; only server players matter here.
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        stopActive(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Drop the player's stored tunnel data.
        MusicalTunnelSpellDefinition.forget(player.m_20148_());
        // forget has already run, so stored tunnel data is dropped on every logout, even when no
        // spell is active.
        if (isIdle()) {
            return;
        }
        stopActive(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        stopActive(player);
    }

    /**
     * Volleys and waves are matched by player reference, not by UUID.
     */
    private static void stopActive(ServerPlayer player) {
        VOLLEYS.removeIf(v -> v.player == player);
        // An open tunnel is not stopped here: it expires on its own.
        WAVES.removeIf(w -> w.owner == player);
    }

    /**
     * Holds only static state and handlers; the private constructor blocks instances.
     */
    private BardSpellManager() {
    }
}
