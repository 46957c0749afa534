/*
 * Implements a ground-placed rune trap that runs its logic on the server and has two modes kept in
 * synced entity data. place() finds a ground point under the caster's aim, trims the caster's
 * entry in the static ACTIVE_SEALS deque to the cap, and spawns a seal. Each tick, a seal checks
 * its owner and lifetime, waits out the arm delay, and scans its zone every other tick. The first
 * matching entity makes explode() call strike() on everyone in a flat circle. strike() deals
 * damage, then may apply imprisonment, spawn a bind entity that follows the target while the
 * effect lasts, and add silence. onRemovedFromWorld takes seals back out of ACTIVE_SEALS. Nothing
 * is written to NBT.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.builtin.RunicTrapSpellDefinition;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Runic Trap: a rune inscribed in the ground under the caster's crosshair.
 * Two modes share one entity type:
 *
 * <ul>
 *   <li><b>SEAL</b> — an armed hazard. Once armed, a hostile entering its
 *       trigger zone sets it off: everyone the caster may affect within the
 *       splash radius is damaged (through {@link LevelingBridge#dealSpellDamage}
 *       when the leveling mod is loaded), then imprisoned and, with the
 *       milestone, silenced.</li>
 *   <li><b>BIND</b> — spawned on an imprisoned target; follows it for the
 *       imprisonment's duration.</li>
 * </ul>
 *
 * <p>Seals are only sent to their owner and the owner's allies. A seal expires
 * after its lifetime or when its owner is gone, and the oldest seal is removed
 * when a new one would exceed the active-seal cap.</p>
 */
public class RunicTrapEntity extends Entity {

    /**
     * Values stored in DATA_MODE. Any value other than MODE_BIND is ticked and tracked as a seal.
     */
    public static final byte MODE_SEAL = 0;
    public static final byte MODE_BIND = 1;

    /** Ticks of tighten animation at the bind's spawn. */
    public static final int BIND_TIGHTEN_TICKS = 6;

    /**
     * Defaults to MODE_SEAL in m_8097_; only bind() sets MODE_BIND.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.m_135353_(RunicTrapEntity.class, EntityDataSerializers.f_135027_);
    /** The bound target's id; -1 for seals. */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.m_135353_(RunicTrapEntity.class, EntityDataSerializers.f_135028_);
    /** The imprisonment's total duration, ticks — the bind's lifetime. */
    private static final EntityDataAccessor<Integer> DATA_DURATION =
            SynchedEntityData.m_135353_(RunicTrapEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Active seal-mode traps per caster, oldest first. Pruned on each placement
     * and when a seal leaves the world.
     */
    private static final Map<UUID, ArrayDeque<RunicTrapEntity>> ACTIVE_SEALS = new HashMap<>();

    /** The caster — null for bind entities. */
    private ServerPlayer owner;
    /** Kept for onRemovedFromWorld bookkeeping. */
    private UUID ownerId;
    /**
     * Clamped to at least 1 by place(). Binds keep this default because they never strike.
     */
    private int spellLevel = 1;
    /** The bound target for MODE_BIND entities. */
    private LivingEntity boundTarget;
    /** Seal lifetime in ticks, set from the spell on placement. */
    private int lifetimeTicks = 1200;

    public RunicTrapEntity(EntityType<? extends RunicTrapEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    // -------------------------------------------------------------------------
    // Spawning
    // -------------------------------------------------------------------------

    /**
     * Places a seal under the caster's crosshair (or at their feet if the
     * crosshair finds no ground), enforcing the active-seal cap.
     */
    public static void place(ServerPlayer player, RunicTrapSpellDefinition spell, int spellLevel) {
        Level level = player.m_9236_();

        // Ground is searched in order: under the crosshair within projectile range, then straight
        // down from 0.5 above the caster's feet, and finally the feet themselves.
        Vec3 pos = groundUnderCrosshair(player, spell.getProjectileRange(spellLevel));
        if (pos == null) {
            // The 0.5 lift lets the downward trace start above the block the caster stands on, so
            // it can hit that block's top face.
            pos = groundUnder(level, player.m_20182_().m_82520_(0.0, 0.5, 0.0), player);
        }
        if (pos == null) {
            pos = player.m_20182_();
        }

        // The key is the caster's UUID, so the cap follows the player across entity instances.
        ArrayDeque<RunicTrapEntity> mine = ACTIVE_SEALS.computeIfAbsent(
                player.m_20148_(), k -> new ArrayDeque<>());
        // Entries matching m_213877_ are pruned before the cap check, so they never take up slots.
        mine.removeIf(Entity::m_213877_);
        // Removes oldest-first until there is room for the new seal. For example, with a cap of 3
        // and 3 live seals, the front seal is discarded, leaving 2, and the new one brings the
        // count back to 3.
        while (mine.size() >= spell.getMaxActiveTraps()) {
            RunicTrapEntity oldest = mine.pollFirst();
            if (oldest != null) {
                oldest.m_146870_();
            }
        }

        RunicTrapEntity seal = new RunicTrapEntity(ModEntities.RUNIC_TRAP.get(), level);
        // Sit just above the ground.
        seal.m_6034_(pos.f_82479_, pos.f_82480_ + 0.01, pos.f_82481_);
        // Face the way the caster faces.
        seal.m_146922_(player.m_146908_());
        seal.owner = player;
        seal.ownerId = player.m_20148_();
        // Levels below 1 are raised to 1 before the lifetime and all later damage and durations
        // are looked up.
        seal.spellLevel = Math.max(1, spellLevel);
        seal.lifetimeTicks = spell.getTrapLifetimeTicks(seal.spellLevel);
        // Appended at the back, so the front of the deque is always the oldest seal and is removed
        // first when over the cap.
        ACTIVE_SEALS.computeIfAbsent(seal.ownerId, k -> new ArrayDeque<>()).addLast(seal);
        level.m_7967_(seal);
    }

    /**
     * Raycasts the crosshair to a ground point. Hitting the top of a block
     * returns the hit point; hitting any other face steps 0.3 blocks out from
     * it and drops to the ground below that spot, so a seal cast at a wall
     * lands on the floor in front of it. Returns null on a miss.
     */
    public static Vec3 groundUnderCrosshair(ServerPlayer player, double range) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_146892_();
        // The ray ends `range` blocks along the look vector from the eye.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(range));
        // Traces against block collision shapes and ignores fluids, so aiming at water finds the
        // floor beneath it.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return null;
        }
        // Only a hit on a block's top face is used directly. A wall hit, such as the east face at
        // x = 5.0, is pushed out to x = 5.3 and then traced down.
        if (hit.m_82434_() == Direction.UP) {
            return hit.m_82450_();
        }
        // Step 0.3 blocks out from the hit face.
        Vec3 front = hit.m_82450_().m_82520_(
                hit.m_82434_().m_122429_() * 0.3,
                hit.m_82434_().m_122430_() * 0.3,
                hit.m_82434_().m_122431_() * 0.3);
        // Null when there's no ground within reach below.
        return groundUnder(level, front, player);
    }

    /**
     * Traces 4 blocks down from {@code from}; returns the hit point if it is
     * the top of a block, otherwise null.
     */
    static Vec3 groundUnder(Level level, Vec3 from, Entity context) {
        // The downward trace stops at most 4 blocks below `from`, so deeper drops count as no
        // ground.
        BlockHitResult down = level.m_45547_(new ClipContext(from, from.m_82520_(0.0, -4.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        // Any hit that is not on a top face is rejected as well as a miss, so callers get either a
        // top-face point or null.
        if (down.m_6662_() == HitResult.Type.MISS || down.m_82434_() != Direction.UP) {
            return null;
        }
        return down.m_82450_();
    }

    /**
     * Spawns a bind entity on the struck target for the given imprison duration.
     */
    private static void bind(ServerLevel level, LivingEntity target, int durationTicks) {
        RunicTrapEntity chain = new RunicTrapEntity(ModEntities.RUNIC_TRAP.get(), level);
        // All three synced values are set before the entity is added to the level, so the bind
        // never exists with seal defaults.
        chain.f_19804_.m_135381_(DATA_MODE, MODE_BIND);
        chain.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        chain.f_19804_.m_135381_(DATA_DURATION, durationTicks);
        chain.boundTarget = target;
        chain.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // The bind has no owner or ownerId, so it is never registered in ACTIVE_SEALS.
        level.m_7967_(chain);
    }

    @Override
    protected void m_8097_() {
        // Every trap starts as a seal with no target (−1) and zero duration. bind() overwrites all
        // three.
        this.f_19804_.m_135372_(DATA_MODE, MODE_SEAL);
        this.f_19804_.m_135372_(DATA_TARGET_ID, -1);
        this.f_19804_.m_135372_(DATA_DURATION, 0);
    }

    public byte getMode() {
        return this.f_19804_.m_135370_(DATA_MODE);
    }

    public int getBoundTargetId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ID);
    }

    public int getBindDuration() {
        return this.f_19804_.m_135370_(DATA_DURATION);
    }

    /** Seals are only sent to their owner and the owner's allies; binds to everyone. */
    @Override
    public boolean m_6459_(ServerPlayer player) {
        if (getMode() == MODE_BIND) {
            return true;
        }
        // A seal with no ownerId, such as one that was never created by place(), is sent to no
        // one.
        if (ownerId == null) {
            return false;
        }
        // The owner always sees their own seal. Any other player sees it only if LevelingBridge
        // counts them as allied with the owner.
        return ownerId.equals(player.m_20148_()) || LevelingBridge.areAllies(owner, player);
    }

    // -------------------------------------------------------------------------
    // Ticking
    // -------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When m_5776_ reports true, the trap runs only the base tick; all mode logic below
        // happens otherwise.
        if (m_9236_().m_5776_()) {
            return;
        }
        if (getMode() == MODE_BIND) {
            tickBind();
        } else {
            tickSeal();
        }
    }

    private void tickSeal() {
        RunicTrapSpellDefinition spell = RunicTrapSpellDefinition.INSTANCE;
        // The lifetime is checked against f_19797_, so it counts from the seal's spawn. An absent
        // owner ends the seal at once, even before it arms.
        if (!ownerPresent() || this.f_19797_ >= lifetimeTicks) {
            m_146870_();
            return;
        }
        // Before the arm delay passes, the seal neither scans nor triggers.
        if (this.f_19797_ < spell.getArmDelayTicks()) {
            return;
        }
        // Scans every other tick — a zone scan needn't run at tick rate.
        if ((this.f_19797_ & 1) != 0) {
            return;
        }
        double r = spell.getTriggerRadius();
        // The zone is a box r wide on each side horizontally, 0.5 below and 2.0 above the seal, so
        // its corners reach r × √2 from the centre.
        AABB zone = new AABB(m_20185_() - r, m_20186_() - 0.5, m_20189_() - r,
                m_20185_() + r, m_20186_() + 2.0, m_20189_() + r);
        // A single matching entity is enough. explode() hits everyone in range, not just the one
        // that triggered it.
        if (!m_9236_().m_6443_(LivingEntity.class, zone, this::triggers).isEmpty()) {
            explode(spell);
        }
    }

    private void tickBind() {
        LivingEntity target = boundTarget;
        // A bind ends when its target is gone, dead or in another level, when
        // its duration is up, or when the imprisonment ends early.
        if (target == null || target.m_213877_() || !target.m_6084_()
                || target.m_9236_() != m_9236_()
                || this.f_19797_ >= getBindDuration()
                || !target.m_21023_(ModMobEffects.IMPRISONED.get())) {
            m_146870_();
            return;
        }
        // The bind snaps to the target's position each tick instead of moving on its own.
        m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }

    /**
     * Whether an entity sets off the seal: a living, non-spectator entity the
     * owner may affect that is either a player other than the owner, not in
     * creative and attackable by the owner, or a hostile mob no player owns.
     */
    private boolean triggers(LivingEntity entity) {
        // owner is never null here, because tickSeal only scans after ownerPresent() has passed.
        if (!entity.m_6084_() || entity.m_5833_() || !SpellCastManager.canAffect(owner, entity)) {
            return false;
        }
        if (entity instanceof Player player) {
            // A player triggers the seal only if all three checks hold, and the owner never
            // triggers their own seal.
            return player != owner && !player.m_7500_() && owner.m_7099_(player);
        }
        // Hostile mobs only (the Enemy marker or the MONSTER category),
        // skipping any mob a player owns.
        boolean hostile = (entity instanceof Enemy) || entity.m_6095_().m_20674_() == MobCategory.MONSTER;
        // Non-player mobs count as hostile through either the Enemy marker or the MONSTER
        // category, and a mob owned by a player never triggers the seal.
        return hostile && !SpellProgressionManager.isOwnedByAPlayer(entity);
    }

    private void explode(RunicTrapSpellDefinition spell) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double radius = spell.getSplashRadius();
        double radiusSq = radius * radius;
        // The box runs from 1 below to `radius` above the seal, so vertical reach is limited here,
        // while the loop below trims the horizontal extent to a circle.
        AABB zone = new AABB(m_20185_() - radius, m_20186_() - 1.0, m_20189_() - radius,
                m_20185_() + radius, m_20186_() + radius, m_20189_() + radius);

        for (LivingEntity target : level.m_45976_(LivingEntity.class, zone)) {
            if (!target.m_6084_() || target.m_5833_()
                    || !SpellCastManager.canAffect(owner, target)) {
                continue;
            }
            double dx = target.m_20185_() - m_20185_();
            double dz = target.m_20189_() - m_20189_();
            // Only horizontal distance is compared with the squared radius. For example, with
            // radius 3, a target at dx 2 and dz 2.5 gives 4 + 6.25 = 10.25 > 9 and is skipped.
            if (dx * dx + dz * dz > radiusSq) {
                continue;
            }
            // Every affected entity in the circle is struck, including any ally that
            // SpellCastManager.canAffect allows.
            strike(level, spell, target);
        }

        // The impact packet goes to players within 64 blocks of the seal in this level, whether or
        // not anything was hit.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                m_20185_(), m_20186_(), m_20189_(), 64.0, level.m_46472_())),
                new SpellImpactPacket("runic_trap", m_20185_(), m_20186_(), m_20189_()));
        // A seal fires only once and is discarded after exploding.
        m_146870_();
    }

    private void strike(ServerLevel level, RunicTrapSpellDefinition spell, LivingEntity target) {
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(spellLevel), spell.getRatioPercent(spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            // Without the leveling mod: a damage source from the seal,
            // credited to the owner.
            hit = target.m_6469_(m_269291_().m_269104_(this, owner),
                    (float) spell.getStandaloneDamage(spellLevel));
        }
        // If the damage did not land, the target gets no progression credit, imprisonment or
        // silence.
        if (!hit) {
            return;
        }
        // Progression is credited for each target hit, so one explosion can credit the owner
        // several times.
        SpellProgressionManager.onSpellHit(owner, spell, target);
        // Targets killed by the hit, and targets LevelingBridge counts as bosses, get damage only
        // and no imprisonment or silence.
        if (!target.m_6084_() || LevelingBridge.isBoss(target)) {
            return;
        }

        int imprison = spell.getImprisonDurationTicks(spellLevel);
        if (imprison > 0) {
            // Interrupt any item use before the imprisonment lands.
            target.m_8127_();
            boolean applied = target.m_147207_(new MobEffectInstance(ModMobEffects.IMPRISONED.get(),
                    imprison, 0, false, true, true), owner);
            // The effect is read back from the target, so the bind's lifetime comes from the
            // instance actually present there.
            MobEffectInstance effect = target.m_21124_(ModMobEffects.IMPRISONED.get());
            // Spawn the bind only if the effect actually took.
            if (applied && effect != null) {
                // tickBind also ends the bind as soon as IMPRISONED is gone, so the bind never
                // outlasts the effect.
                bind(level, target, effect.m_19557_());
            }
        }
        int silence = spell.getSilenceDurationTicks(spellLevel);
        // Silence needs both a positive duration and the "silence" milestone at this level.
        if (silence > 0 && spell.hasMilestone("silence", spellLevel)) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.SILENCED.get(),
                    silence, 0, false, true, true), owner);
        }
    }

    private boolean ownerPresent() {
        // All five conditions must hold. An owner who is dead, removed, matching m_5833_, or in
        // another level makes tickSeal discard the seal.
        return owner != null && owner.m_6084_() && !owner.m_213877_()
                && !owner.m_5833_() && owner.m_9236_() == m_9236_();
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Binds have no ownerId and return here. When m_5776_ reports true, ACTIVE_SEALS is left
        // untouched.
        if (m_9236_().m_5776_() || ownerId == null) {
            return;
        }
        ArrayDeque<RunicTrapEntity> deque = ACTIVE_SEALS.get(ownerId);
        if (deque == null) {
            return;
        }
        // Removes this seal wherever it sits in the deque, whether it expired, exploded or was
        // pushed out by the cap.
        deque.remove(this);
        // Empty deques are dropped so the map holds entries only for casters with live seals.
        if (deque.isEmpty()) {
            ACTIVE_SEALS.remove(ownerId);
        }
    }

    // -------------------------------------------------------------------------
    // Persistence / syncing — nothing is saved; a reloaded seal has no owner
    // and a reloaded bind has no target, so either removes itself.
    // -------------------------------------------------------------------------

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public AABB m_6921_() {
        // Returns this entity's bounding box grown by 1.5 on each horizontal side and 2.5 on each
        // vertical side.
        return m_20191_().m_82377_(1.5, 2.5, 1.5);
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        // The limit is 64 times m_20150_(), compared in squared form. With a factor of 1,
        // distanceSq must be below 4096.
        double max = 64.0 * m_20150_();
        return distanceSq < max * max;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
