/*
 * Works out where spell projectiles spawn and which way they fly, and which entity a locked spell
 * should aim at. Launch entry points pick a start (a right-hand offset from the eye, or a caller's
 * point) and wall-clamp it with a block raycast from the eye. launch then aims straight at a
 * target from findLockTarget or at the crosshair point from findAimPoint. A lock is resolved from
 * an ally lock, then the enemy lock held through LevelingBridge, then a soft target scored by
 * closeness to the crosshair ray. Failed lock checks are stored per player with the tick, and a
 * Forge handler cancels block impacts of Homing projectiles while the owner keeps a live enemy
 * lock.
 */
package com.calnotia.aylelrpgspells.spell;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns spell projectiles from the player's right hand (or a given start
 * point) toward what the player is aiming at, and resolves lock-on targets.
 *
 * <p>Physical projectiles are spawned and launched; {@link #rightHandPoint}
 * gives the same hand origin for effects that are not projectiles.</p>
 *
 * <p>When locking is enabled, a spell aims at the player's explicit lock or,
 * without one, at the entity nearest the crosshair. A projectile implementing
 * {@link Homing} is told the target and can steer at it via {@link #steer}.</p>
 */
public final class SpellProjectileLauncher {

    /**
     * Hand offset in blocks from the eye: to the right, down, and forward along the look vector.
     * rightHandStart and rightHandPoint share these values so projectiles and effects start from
     * the same spot.
     */
    private static final double HAND_OFFSET_SIDE = 0.35;
    private static final double HAND_OFFSET_DOWN = 0.3;
    private static final double HAND_OFFSET_FORWARD = 0.4;

    /** Sentinel meaning "this projectile is not locked on". */
    public static final int NO_LOCK = -1;

    private SpellProjectileLauncher() {
        // Utility class
    }

    /**
     * Implemented by projectiles that can fly toward and impact only a specific
     * locked entity.
     */
    public interface Homing {
        /** Locks the projectile straight at {@code target}. */
        void lockOn(net.minecraft.world.entity.LivingEntity target);
    }

    /** Records the reason a lock check failed and the game tick it failed on. */
    private record Failure(long tick, String key) {
    }

    /**
     * One entry per player UUID, and a newer failure overwrites an older one. Only
     * consumeLockFailure removes entries, so a failure that is never consumed stays until that
     * player fails again.
     */
    private static final java.util.Map<java.util.UUID, Failure> LOCK_FAILURE = new java.util.HashMap<>();

    /**
     * Lets homing projectiles pass through blocks while their owning player
     * holds a live enemy lock.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "aylelrpgspells")
    public static final class LockedProjectileWallPass {
        private LockedProjectileWallPass() {
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onProjectileImpact(net.minecraftforge.event.entity.ProjectileImpactEvent event) {
            // Only block hits are handled; entity hits return here and the impact goes ahead
            // unchanged.
            if (event.getRayTraceResult().m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
            net.minecraft.world.entity.projectile.Projectile projectile = event.getProjectile();
            // Only Homing projectiles may pass through blocks.
            if (!(projectile instanceof Homing) || projectile.m_9236_().m_5776_()) {
                return;
            }
            // The owner must be a server player; otherwise the block impact proceeds normally.
            if (!(projectile.m_19749_() instanceof ServerPlayer player)) return;
            net.minecraft.world.entity.LivingEntity target =
                    com.calnotia.aylelrpgspells.compat.LevelingBridge.getLockedEnemyTarget(player);
            // The lock is read from the owner at impact time, not from the projectile. A
            // projectile keeps phasing through blocks only while the player still holds a live
            // enemy lock, and dropping the lock makes the next block hit count.
            if (target == null || !target.m_6084_()) return;
            // Cancelling the impact lets the projectile keep flying through the block; an event
            // that cannot be cancelled is left alone.
            if (event.isCancelable()) event.setCanceled(true);
        }
    }

    /**
     * Spawns {@code projectile} from the player's right hand, aimed at the lock
     * target if there is one, otherwise where the player is looking.
     * Returns the spawn point so callers can line up a beam or effect with it.
     */
    public static Vec3 shootLockedFromRightHand(ServerPlayer player, Projectile projectile,
                                                double maxDistance, float speed) {
        // Locked and enemy-only (lock true, includeAllies false), from the wall-clamped right-hand
        // point.
        return launch(player, projectile, rightHandStart(player, projectile), maxDistance, speed, true, false);
    }

    /**
     * Locked launch from an arbitrary {@code start}, moved back to the eye line
     * if a block sits between. Returns the spawn position.
     */
    public static Vec3 shootLockedFrom(ServerPlayer player, Projectile projectile,
                                       Vec3 start, double maxDistance, float speed) {
        // The caller's start goes through checkedStart, so the returned spawn may be the eye line
        // instead of start.
        return launch(player, projectile, checkedStart(player, projectile, start), maxDistance, speed, true, false);
    }

    /** Hand-launch variant that can home to a locked ally instead of an enemy. */
    public static Vec3 shootLockedFromRightHandIncludingAllies(ServerPlayer player, Projectile projectile,
                                                               double maxDistance, float speed) {
        // Same as the hand launch, except findLockTarget first tries the player's ally lock.
        return launch(player, projectile, rightHandStart(player, projectile), maxDistance, speed, true, true);
    }

    /**
     * Returns the entity a locked-on spell should aim at: the explicit enemy lock
     * if it passes the range/facing/sight checks ({@code null} if it fails them),
     * otherwise the entity nearest the crosshair within {@code maxDistance}, or
     * {@code null} if there is none.
     */
    public static net.minecraft.world.entity.LivingEntity findLockTarget(ServerPlayer player, double maxDistance) {
        return findLockTarget(player, maxDistance, false);
    }

    /**
     * Preference order: a checked ally lock (only with includeAllies), then the enemy lock, then a
     * soft target. An ally lock that fails its checks falls through to the next step. An enemy
     * lock that fails returns null with no fallback, so the spell never swaps to another entity
     * while the player holds an explicit lock.
     */
    public static net.minecraft.world.entity.LivingEntity findLockTarget(ServerPlayer player, double maxDistance,
                                                                         boolean includeAllies) {
        // A zero or negative range can reach nothing, so there is no lock and no failure is
        // recorded.
        if (maxDistance <= 0) return null;
        if (includeAllies) {
            net.minecraft.world.entity.LivingEntity lockedAlly =
                    com.calnotia.aylelrpgspells.compat.LevelingBridge.getLockedAllyTarget(player);
            // A lock on the player itself is ignored. Allies skip the facing check (requireFacing
            // false), so an ally behind the player can still be targeted if it is in range and
            // visible.
            if (lockedAlly != null && lockedAlly != player) {
                net.minecraft.world.entity.LivingEntity target = checkLocked(player, lockedAlly, maxDistance, false);
                if (target != null) return target;
            }
        }
        net.minecraft.world.entity.LivingEntity locked =
                com.calnotia.aylelrpgspells.compat.LevelingBridge.getLockedEnemyTarget(player);
        // An enemy lock that the cast manager says the player cannot affect counts as no lock, and
        // the soft target is used instead.
        if (locked != null && com.calnotia.aylelrpgspells.handler.SpellCastManager.canAffect(player, locked)) {
            return checkLocked(player, locked, maxDistance, true);
        }
        // Nothing explicitly locked: fall back to the entity directly in the
        // player's view (within cone + line of sight).
        return softTarget(player, maxDistance, includeAllies);
    }

    /**
     * Checks an explicit lock in a fixed order: range, then facing, then sight. The first failing
     * check sets the message key, so a target that is both too far and behind reports only too
     * far. On failure the key is stored with the current tick for consumeLockFailure.
     */
    private static net.minecraft.world.entity.LivingEntity checkLocked(ServerPlayer player,
                                                                net.minecraft.world.entity.LivingEntity target,
                                                                double maxDistance,
                                                                boolean requireFacing) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.AABB box = target.m_20191_();
        // Per-axis gap from the eye to the nearest face of the target box, zero when the eye lies
        // inside that slab. Example: box x 2..3 with eye x 0 gives max(2, max(0, -3)) = 2, while
        // eye x 2.5 gives 0. Range is measured to the box surface, so large mobs lock from farther
        // away.
        double dx = Math.max(box.f_82288_ - eye.f_82479_, Math.max(0, eye.f_82479_ - box.f_82291_));
        double dy = Math.max(box.f_82289_ - eye.f_82480_, Math.max(0, eye.f_82480_ - box.f_82292_));
        double dz = Math.max(box.f_82290_ - eye.f_82481_, Math.max(0, eye.f_82481_ - box.f_82293_));
        String failure = null;
        // Squared comparison avoids a square root. With maxDistance 10, a gap of (6, 0, 8) gives
        // 100, which is not greater than 100, so it passes.
        if (dx * dx + dy * dy + dz * dz > maxDistance * maxDistance) {
            failure = "message.aylelrpgspells.cast.target_too_far";
        } else if (requireFacing && !isFacing(player, target)) {
            failure = "message.aylelrpgspells.cast.target_wrong_facing";
        } else if (!com.calnotia.aylelrpgspells.compat.LevelingBridge.canSeeForTargeting(player, target)) {
            failure = "message.aylelrpgspells.cast.target_not_visible";
        }
        if (failure != null) {
            LOCK_FAILURE.put(player.m_20148_(), new Failure(player.m_9236_().m_46467_(), failure));
            return null;
        }
        return target;
    }

    /**
     * Removes the player's entry whether or not it is returned, so each failure yields a message
     * at most once. An entry from an earlier tick is dropped and returns null, so a caller must
     * ask in the same tick the lock check ran.
     */
    public static net.minecraft.network.chat.Component consumeLockFailure(ServerPlayer player) {
        // Shortcut that skips the UUID lookup when no player has a pending failure.
        if (LOCK_FAILURE.isEmpty()) return null;
        Failure failure = LOCK_FAILURE.remove(player.m_20148_());
        if (failure == null || failure.tick() != player.m_9236_().m_46467_()) return null;
        return net.minecraft.network.chat.Component.m_237115_(failure.key());
    }

    /**
     * Horizontal-only test: compares the XZ direction to the target's box center against the
     * player's yaw, ignoring pitch and height.
     */
    private static boolean isFacing(ServerPlayer player, net.minecraft.world.entity.LivingEntity target) {
        double limit = getFacingHalfAngleDegrees();
        // A configured half-angle of 180 counts every direction as facing.
        if (limit >= 180.0) return true;
        net.minecraft.world.phys.Vec3 center = target.m_20191_().m_82399_();
        double tx = center.f_82479_ - player.m_20185_();
        double tz = center.f_82481_ - player.m_20189_();
        double length = Math.sqrt(tx * tx + tz * tz);
        // Near touching distance (both half-widths plus 0.25) the target counts as faced, which
        // also avoids dividing by a near-zero length. Example: two entities 0.6 wide pass at any
        // length up to 0.85.
        if (length <= target.m_20205_() / 2.0 + player.m_20205_() / 2.0 + 0.25) return true;
        // Minecraft yaw 0 faces south; forward is (-sin, cos), not the unit-circle cosine/sine pair.
        float yaw = player.m_146908_() * (float) (Math.PI / 180.0);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Cosine of the angle between forward and the target direction, because (fx, fz) has unit
        // length.
        double alignment = (tx * fx + tz * fz) / length;
        // With limit 90, cos is about 0, so targets in front or exactly sideways pass, and the
        // 1e-6 slack keeps the exact edge from failing on rounding. With limit 45, alignment must
        // be at least about 0.707.
        return alignment >= Math.cos(Math.toRadians(limit)) - 1.0e-6;
    }

    /**
     * Clamped to 10..180 degrees, with a default of 90.
     */
    public static double getFacingHalfAngleDegrees() {
        return Math.max(10.0, Math.min(180.0,
                JsonConfigManager.getSystemDouble("target_facing_half_angle_degrees", 90.0)));
    }

    /** Picks the living entity closest to the crosshair within range, the soft
     *  view cone and line of sight from the eyes. */
    private static net.minecraft.world.entity.LivingEntity softTarget(ServerPlayer player, double maxDistance, boolean includeAllies) {
        // Lower score wins. An exact ray hit scores 0. A ray that hits only the inflated box
        // scores the center's distance from the ray. Anything else scores 10 plus a cone penalty,
        // so ray hits normally rank ahead of cone-only candidates.
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 look = player.m_20252_(1.0F); // unit
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(look.m_82490_(maxDistance));
        double leniency = getLockTolerance(); // center-hit block allowance
        double cos = Math.cos(Math.toRadians(getSoftConeDegrees()));
        double meleeCos = Math.cos(Math.toRadians(getSoftConeMeleeDegrees()));
        net.minecraft.world.entity.LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Coarse search: the player's box grown by range plus one block; the check further down
        // trims this per candidate.
        net.minecraft.world.phys.AABB search = player.m_20191_().m_82400_(maxDistance + 1.0);
        for (net.minecraft.world.entity.Entity ent : level.m_6249_(player,
                search, e -> !e.m_5833_() && e.m_6087_())) {
            net.minecraft.world.entity.Entity hitbox = ent;
            // A part entity is judged by its parent for liveness, type and affect checks, but the
            // part's own box is used for aiming and scoring.
            if (ent instanceof net.minecraftforge.entity.PartEntity<?> part) hitbox = part.getParent();
            if (!(hitbox instanceof net.minecraft.world.entity.LivingEntity living)
                    || !living.m_6084_() || hitbox instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || hitbox == player
                    || (!includeAllies && !com.calnotia.aylelrpgspells.handler.SpellCastManager.canAffect(player, hitbox))) continue;
            double score;
            net.minecraft.world.phys.AABB box = ent.m_20191_();
            net.minecraft.world.phys.Vec3 aimPoint = box.m_82399_();
            net.minecraft.world.phys.Vec3 toEntity = aimPoint.m_82546_(eye);
            double distance = toEntity.m_82553_();
            // Distance is taken to the box center, so a box-dependent allowance is added to the
            // range before a candidate is dropped.
            if (distance > maxDistance + box.m_82362_()) continue;
            java.util.Optional<net.minecraft.world.phys.Vec3> looseHit =
                    box.m_82400_(leniency).m_82371_(eye, end);
            // The ray enters the inflated box: an exact box hit scores 0, and a near miss scores
            // by how far the center sits from the ray.
            if (looseHit.isPresent()) {
                score = box.m_82371_(eye, end).isPresent()
                        ? 0.0 : distanceToLine(aimPoint, eye, look);
            } else {
                // Cosine between look and the direction to the center. Example: a 20° cone gives
                // cos ≈ 0.940; a target 10 blocks off at 15° has facing ≈ 0.966, passes, and
                // scores 10 + 0.034 × 100 ≈ 13.4. Within 6 blocks the wider melee cone applies.
                double facing = toEntity.m_82526_(look) / Math.max(1.0e-6, distance);
                double requiredFacing = distance <= 6.0 ? meleeCos : cos;
                if (facing < requiredFacing) continue;
                score = 10.0 + (1.0 - facing) * 100.0;
            }
            // Ties go to the nearer entity, e.g. two exact ray hits that both score 0.
            if (score > bestScore) continue;
            if (score == bestScore && best != null
                    && distance >= eye.m_82554_(best.m_20191_().m_82399_())) continue;
            // Sight costs up to two raycasts, so it is checked last and only for candidates that
            // would win.
            if (!canSeeFromEyes(player, eye, living)) continue;
            best = living;
            bestScore = score;
        }
        return best;
    }

    /**
     * Visible if a block-collider ray from the eye reaches either the target's eye point or its
     * box center. Fluids are ignored, so a target under water still counts as seen.
     */
    private static boolean canSeeFromEyes(ServerPlayer player,
            net.minecraft.world.phys.Vec3 eye, net.minecraft.world.entity.LivingEntity target) {
        net.minecraft.world.level.Level level = player.m_9236_();
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye,
                target.m_146892_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player)).m_6662_()
                        == net.minecraft.world.phys.HitResult.Type.MISS
                || level.m_45547_(new net.minecraft.world.level.ClipContext(eye,
                target.m_20191_().m_82399_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player)).m_6662_()
                        == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Clamped to 0..60 degrees, default 20. At 0 only exact alignment passes the cone.
     */
    public static double getSoftConeDegrees() {
        return Math.max(0.0, Math.min(60.0,
                JsonConfigManager.getSystemDouble("target_soft_cone_degrees", 20.0)));
    }

    /** Close-range soft-lock cone (forgiving, for melee/point-blank). */
    public static double getSoftConeMeleeDegrees() {
        // Clamped to 0..80 degrees, default 40; applied to candidates within 6 blocks of the eye.
        return Math.max(0.0, Math.min(80.0,
                JsonConfigManager.getSystemDouble("target_soft_cone_melee_degrees", 40.0)));
    }

    /**
     * Blocks added around candidate boxes before the ray test, clamped to 0..4, default 1.
     */
    public static double getLockTolerance() {
        return Math.max(0.0, Math.min(4.0, JsonConfigManager.getSystemDouble("target_lock_tolerance_blocks", 1.0)));
    }

    /** Resolves a projectile's lock to a live entity (world lookup by id), or
     *  {@code null} if it has no lock or the target is gone. */
    public static net.minecraft.world.entity.LivingEntity lockedTarget(
            net.minecraft.world.entity.projectile.Projectile projectile, int targetId) {
        // Any negative id, NO_LOCK included, means unlocked, and no world lookup is made.
        if (targetId < 0) return null;
        net.minecraft.world.entity.Entity entity = projectile.m_9236_().m_6815_(targetId);
        // The entity must still be living and pass both state checks; otherwise the result is
        // null, so a projectile whose target is gone loses its lock.
        return (entity instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_()
                && !living.m_213877_()) ? living : null;
    }

    /** Steering result: the current speed redirected at the target's center,
     *  or {@code null} when there is no target, no speed or no direction. */
    public static Vec3 steer(net.minecraft.world.entity.projectile.Projectile projectile,
                             net.minecraft.world.entity.LivingEntity target,
                             Vec3 current) {
        // Keeps the speed of current and changes only its direction, so steering is instant rather
        // than a gradual turn. Example: (0.3, 0, 0.4) has speed 0.5; with the target straight up
        // it becomes (0, 0.5, 0).
        if (target == null || current == null) return null;
        double speed = current.m_82553_();
        if (speed < 1.0e-6) return null;
        // Aims from the projectile's vertical middle to the target box center, the same offset
        // launch uses.
        Vec3 from = projectile.m_20182_().m_82520_(0.0, projectile.m_20206_() / 2.0, 0.0);
        Vec3 toward = target.m_20191_().m_82399_().m_82546_(from);
        // With the projectile at the target center there is no direction to normalise, so the
        // result is null.
        if (toward.m_82556_() < 1.0e-6) return null;
        return toward.m_82541_().m_82490_(speed);
    }

    /** Impact filter for a homing projectile: anything passes when unlocked, and
     *  once locked a projectile hits only the locked target (or one of its parts). */
    public static boolean canHitLocked(net.minecraft.world.entity.LivingEntity locked,
                                       net.minecraft.world.entity.Entity candidate) {
        if (locked == null) return true;
        net.minecraft.world.entity.Entity entity = candidate;
        // A part counts as its parent, so hitting any piece of a locked multipart entity is
        // allowed.
        if (entity instanceof net.minecraftforge.entity.PartEntity<?> part) {
            entity = part.getParent();
        }
        return entity == locked;
    }

    /**
     * Spawns a physical {@code projectile} from the player's right hand, aimed
     * where the player is looking with {@code speed}. Returns the spawn position.
     */
    public static Vec3 shootFromRightHand(ServerPlayer player, Projectile projectile,
                                           double range, float speed) {
        // Free aim (lock false), so findLockTarget never runs and no failure is recorded, even for
        // a Homing projectile.
        return launch(player, projectile, rightHandStart(player, projectile), range, speed, false, false);
    }

    /**
     * Launches a physical projectile from an arbitrary {@code start} position
     * instead of the hand, still aimed where the player is looking. The spawn is
     * wall-clamped like the hand start. Returns the (possibly clamped) spawn position.
     */
    public static Vec3 shootFrom(ServerPlayer player, Projectile projectile,
                                 Vec3 start, double range, float speed) {
        // Free aim from a caller's start, which is wall-clamped by checkedStart.
        return launch(player, projectile, checkedStart(player, projectile, start), range, speed, false, false);
    }

    /** Right-hand spawn origin for a projectile, moved back to the eye line if a wall sits between. */
    private static Vec3 rightHandStart(ServerPlayer player, Projectile projectile) {
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 look = player.m_20252_(1.0F);
        // Built from pitch 0 and yaw + 90, so it is horizontal and the side offset stays level
        // however the player pitches.
        net.minecraft.world.phys.Vec3 right = net.minecraft.world.phys.Vec3.m_82498_(0.0F, player.m_146908_() + 90.0F);
        net.minecraft.world.phys.Vec3 hand = eye.m_82549_(right.m_82490_(HAND_OFFSET_SIDE)).m_82520_(0.0, -HAND_OFFSET_DOWN, 0.0)
                .m_82549_(look.m_82490_(HAND_OFFSET_FORWARD));

        // Wall-clamp the spawn (eye-line fallback) so it can't start inside a wall
        // and burst on frame 1.
        Vec3 start = hand.m_82492_(0.0, projectile.m_20206_() / 2.0, 0.0);
        // Start is first lowered by half the projectile height so its middle sits at the hand
        // point. Any block between the eye and that start sends the spawn back to the eye, so a
        // player pressed against a wall fires from the eye line.
        net.minecraft.world.phys.HitResult wall = level.m_45547_(new net.minecraft.world.level.ClipContext(
                eye, start, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // Unlike checkedStart, this fallback is the eye itself, with no half-height drop.
        if (wall.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) start = eye;
        return start;
    }

    /** Wall-clamps an arbitrary projectile spawn (eye-line fallback) so the
     *  projectile does not start behind a block. */
    private static Vec3 checkedStart(ServerPlayer player, Projectile projectile, Vec3 start) {
        Vec3 eye = player.m_146892_();
        // The raycast tests the projectile's middle (start raised by half its height), so start is
        // treated as the projectile's base. On a hit, the eye lowered by half the height centers
        // the projectile on the eye line.
        Vec3 spawn = start.m_82520_(0.0, projectile.m_20206_() / 2.0, 0.0);
        net.minecraft.world.phys.HitResult wall = player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, spawn, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (wall.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            return eye.m_82492_(0.0, projectile.m_20206_() / 2.0, 0.0);
        }
        return start;
    }

    /**
     * Shared launch: picks the aim (the lock target, else the crosshair aim
     * point), positions + aims the projectile at {@code start}, and returns the
     * spawn. {@code lock} enables a homing projectile's targeting lock.
     */
    private static Vec3 launch(ServerPlayer player, Projectile projectile,
                               Vec3 start,
                               double range, float speed, boolean lock, boolean includeAllies) {
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.phys.Vec3 look = player.m_20252_(1.0F);
        // The lock search runs only when requested and the projectile is Homing; a non-Homing
        // projectile sent through a locked entry point gets free aim.
        net.minecraft.world.entity.LivingEntity locked =
                lock && projectile instanceof Homing ? findLockTarget(player, range, includeAllies) : null;

        Vec3 direction;
        if (locked != null) {
            // Locked: fly straight at the held target and lock the projectile to it.
            ((Homing) projectile).lockOn(locked);
            // Aims from the projectile's middle to the target's box center, so it flies into the
            // center rather than at the box bottom.
            Vec3 targetFrom = start.m_82520_(0.0, projectile.m_20206_() / 2.0, 0.0);
            direction = locked.m_20191_().m_82399_().m_82546_(targetFrom);
        } else {
            // Free aim: toward the point the crosshair ray reaches, so the
            // projectile goes where you point.
            Vec3 aim = findAimPoint(player, level, player.m_146892_(), look, range);
            // Direction runs from start to the point hit by the eye ray, so the hand offset
            // converges on the crosshair point instead of flying parallel to the look.
            direction = aim.m_82546_(start);
        }
        // A near-zero direction (squared length below 1e-4, e.g. an aim point right at the start)
        // falls back to the look vector.
        if (direction.m_82556_() < 1.0e-4) direction = look;

        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0F);
        return start;
    }

    /** The point just in front of the player's right hand, or the eye position
     *  when a block sits between the eye and the hand. */
    public static Vec3 rightHandPoint(ServerPlayer player) {
        // Same hand offset as rightHandStart but without the half-height drop, with the eye as the
        // fallback, for effects that are not projectiles.
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 look = player.m_20252_(1.0F);
        net.minecraft.world.phys.Vec3 right = net.minecraft.world.phys.Vec3.m_82498_(
                0.0F,
                player.m_146908_() + 90.0F);
        net.minecraft.world.phys.Vec3 hand = eye.m_82549_(right.m_82490_(HAND_OFFSET_SIDE))
                .m_82520_(0.0, -HAND_OFFSET_DOWN, 0.0)
                .m_82549_(look.m_82490_(HAND_OFFSET_FORWARD));
        return player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye,
                hand,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player)).m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS ? eye : hand;
    }

    /** The point a physical projectile flies toward when not locked: where the
     *  player's crosshair ray meets an affectable entity or a block, else its end. */
    public static Vec3 aimPoint(ServerPlayer player, double range) {
        // Uses the same eye, look and findAimPoint as free-aimed launches, so effects line up with
        // where projectiles go.
        return findAimPoint(player, player.m_9236_(), player.m_146892_(), player.m_20252_(1.0F), range);
    }

    /**
     * Per-tick vertical speed loss assumed by arcFlight; the arc lands on target only if the
     * moving object loses the same amount each tick.
     */
    public static final double ARC_GRAVITY = 0.06;

    /** Per-tick launch velocity (x, y, z) plus flight time in ticks for an arc
     *  whose apex clears the higher endpoint by {@code apexBlocks}. */
    public static double[] arcFlight(Vec3 from, Vec3 to, double apexBlocks) {
        // The apex is at least 0.1 above the higher endpoint, so the square roots never see a
        // negative height and vy is positive.
        double apexY = Math.max(from.f_82480_, to.f_82480_) + Math.max(0.1, apexBlocks);
        double g = ARC_GRAVITY;
        // Launch speed needed to rise h blocks under constant g: sqrt(2 g h).
        double vy = Math.sqrt(2.0 * g * (apexY - from.f_82480_));
        // rise is the downward speed on reaching the target height, so (vy + rise) / g is the time
        // up plus the time down. Example: y 0 to y 0 with apex 3 gives vy = sqrt(0.36) = 0.6, rise
        // 0.6, time 20 ticks, and horizontal speed = gap / 20.
        double rise = Math.sqrt(Math.max(0.0, vy * vy - 2.0 * g * (to.f_82480_ - from.f_82480_)));
        // At least one tick, which also keeps the horizontal division finite.
        double time = Math.max(1.0, (vy + rise) / g);
        return new double[] {(to.f_82479_ - from.f_82479_) / time, vy, (to.f_82481_ - from.f_82481_) / time, time};
    }

    /** Walks the player's crosshair ray and returns the intersection with the nearest
     *  affectable entity (boxes slightly inflated for leniency), else the end of the
     *  block raycast, or the end of the look ray if no block is hit. */
    private static Vec3 findAimPoint(ServerPlayer player, net.minecraft.world.level.Level level,
                                     net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 look,
                                     double range) {
        // The ray is at least one block long even for tiny ranges.
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(look.m_82490_(Math.max(1.0, range)));
        net.minecraft.world.phys.HitResult block = level.m_45547_(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        net.minecraft.world.phys.Vec3 aim = block.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                ? end : block.m_82450_();

        // An entity must be closer than the block hit to win, so walls hide entities behind them.
        double nearestSq = eye.m_82557_(aim);
        net.minecraft.world.phys.Vec3 entityHit = null;
        // The player's box stretched along the ray and grown by one block, covering every entity
        // the ray could touch.
        net.minecraft.world.phys.AABB sweep = player.m_20191_()
                .m_82369_(aim.m_82546_(eye)).m_82400_(1.0);
        for (net.minecraft.world.entity.Entity ent : level.m_6249_(player, sweep,
                e -> !e.m_5833_() && e.m_6087_()
                        && com.calnotia.aylelrpgspells.handler.SpellCastManager.canAffect(player, e))) {
            net.minecraft.world.phys.AABB bb = ent.m_20191_();
            java.util.Optional<net.minecraft.world.phys.Vec3> looseHit =
                    bb.m_82400_(0.3).m_82371_(eye, aim);
            if (looseHit.isEmpty()) continue;
            // Snap the landing point to the exact geometric ray intersection when
            // it hits the entity.
            net.minecraft.world.phys.Vec3 strict = bb.m_82371_(eye, aim).orElse(looseHit.get());
            double d = eye.m_82557_(strict);
            if (d < nearestSq) {
                nearestSq = d;
                entityHit = strict;
            }
        }
        return entityHit != null ? entityHit : aim;
    }

    /** Shortest distance from a point to a ray defined by origin + unit direction. */
    private static double distanceToLine(net.minecraft.world.phys.Vec3 point,
                                         net.minecraft.world.phys.Vec3 origin,
                                         net.minecraft.world.phys.Vec3 dir) {
        net.minecraft.world.phys.Vec3 to = point.m_82546_(origin);
        // The projection is clamped at zero, so points behind the origin measure to the origin
        // itself. Example: along +x, point (3, 4, 0) gives 4, while (-3, 4, 0) gives 5.
        double along = Math.max(0.0, to.m_82526_(dir));
        return to.m_82546_(dir.m_82490_(along)).m_82553_();
    }
}
