/*
 * Implements a thrown spell trap that has two modes in one entity class. plant picks a landing
 * spot, trims the owner's deque of planted instances down to the spell's cap and spawns a
 * mushroom; the client redraws its flight from a synced velocity and landing tick. On the server a
 * mushroom goes through landing, arming and a trigger scan every other tick. The first valid
 * target replaces it with a burst instance, which inflates, runs explode once, sends spore waves
 * every few ticks and deals damage to its victims once per second. Two static maps are shared by
 * every instance: ACTIVE holds each owner's planted mushrooms, and SPORED records which burst owns
 * each spored target's damage; onRemovedFromWorld undoes both, and the client only draws particles
 * by mode and age.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneCoprinSpellDefinition;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Arcane Coprin mushroom. Thrown onto the ground, it lies dormant until a hostile mob or a
 * harmable player comes close, then detonates into a second, burst-mode instance that damages
 * nearby targets and leaves an Arcane Spores cloud.
 *
 * <p>Each owner may only have a limited number of planted mushrooms; planting beyond the cap
 * removes the oldest ones.
 */
public class ArcaneCoprinEntity extends Entity implements GeoEntity {
    /**
     * One GeckoLib cache per instance, handed out by getAnimatableInstanceCache; no controllers
     * are registered against it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The planted mushroom. */
    public static final byte MODE_MUSHROOM = 0;
    /** The detonated cloud. */
    public static final byte MODE_BURST = 1;

    public static final int GROW_TICKS = 6;

    /** Interval in ticks between spore waves of the burst cloud. */
    private static final int CLOUD_SCAN_TICKS = 5;

    /**
     * Synced so client-side particle code can tell the two modes apart; burst writes it before
     * adding the new entity to the level, so the cloud never starts in mushroom mode.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.m_135353_(ArcaneCoprinEntity.class, EntityDataSerializers.f_135027_);
    /** The throw's velocity, used to reconstruct the flight arc (gravity 0.06/tick²); zero for a
     *  burst instance. */
    private static final EntityDataAccessor<Vector3f> DATA_FLIGHT_VELOCITY =
            SynchedEntityData.m_135353_(ArcaneCoprinEntity.class, EntityDataSerializers.f_268676_);
    /** The flight duration in ticks, i.e. the (fractional) tick at which the mushroom lands. */
    private static final EntityDataAccessor<Float> DATA_FLIGHT_TICKS =
            SynchedEntityData.m_135353_(ArcaneCoprinEntity.class, EntityDataSerializers.f_135029_);

    /** Each owner's planted mushrooms, oldest first, used to enforce the cap. */
    private static final Map<UUID, ArrayDeque<ArcaneCoprinEntity>> ACTIVE = new HashMap<>();

    /** Which burst entity currently deals the Arcane Spores tick damage for each spored target. */
    private static final Map<UUID, ArcaneCoprinEntity> SPORED = new HashMap<>();

    /**
     * Held only on the server, set by plant or copied by burst; nothing saves it, so after a
     * reload it is null and the owner checks remove the instance. The UUID is kept beside it so
     * cleanup and the broadcast filter work by identity.
     */
    private ServerPlayer owner;
    private UUID ownerId;
    /**
     * Defaults to 1; plant clamps the passed level to at least 1 and burst copies it, and it
     * selects the per-level damage and spore duration.
     */
    private int spellLevel = 1;

    /** The cloud's spore tick damage, locked at detonation. */
    private double sporeTickDamage;

    /** Spored victims, mapped to the tick their next spore damage is due. */
    private final Map<LivingEntity, Integer> victims = new HashMap<>();

    /** Marks a transient instance used only to display the mushroom in a player's hand. Not synced;
     *  unused server-side. */
    private boolean heldDisplay;

    /**
     * plant sets the position straight to the landing spot and getFlightOffset only draws the
     * flight, so the entity itself is never meant to travel.
     */
    public ArcaneCoprinEntity(EntityType<? extends ArcaneCoprinEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Plants a mushroom on the ground under the crosshair (within range, else under the player,
     *  else at the player's feet), thrown along an arc from the right hand. Over the owner's cap
     *  the oldest planted mushrooms are removed first. */
    public static void plant(ServerPlayer owner, ArcaneCoprinSpellDefinition spell, int spellLevel) {
        Level level = owner.m_9236_();

        // Landing spot fallback chain: ground under the crosshair within the spell's range, then
        // ground below a point half a block above the player, then the player's own position when
        // both lookups return null.
        Vec3 target = RunicTrapEntity.groundUnderCrosshair(owner, spell.getProjectileRange(spellLevel));
        if (target == null) {
            target = RunicTrapEntity.groundUnder(level, owner.m_20182_().m_82520_(0.0, 0.5, 0.0), owner);
        }
        if (target == null) {
            target = owner.m_20182_();
        }

        ArrayDeque<ArcaneCoprinEntity> active = ACTIVE.computeIfAbsent(owner.m_20148_(), k -> new ArrayDeque<>());
        // Drops entries already flagged as removed before counting, so mushrooms that burst or
        // expired do not use up the cap.
        active.removeIf(Entity::m_213877_);
        int cap = spell.getMaxActiveMushrooms(spellLevel);
        // Evicts oldest first until there is room for one more; for example with a cap of 3 and
        // three live mushrooms, one is polled and removed, leaving two before the new one is
        // appended.
        while (active.size() >= cap) {
            ArcaneCoprinEntity old = active.pollFirst();
            if (old != null) {
                old.m_146870_();
            }
        }

        ArcaneCoprinEntity coprin = new ArcaneCoprinEntity(ModEntities.ARCANE_COPRIN.get(), level);
        // The entity sits at the landing spot from the start; the arc values below are only data
        // for the client to draw the throw backwards from there.
        coprin.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        // Arc from the right hand to the landing spot; its height depends on the horizontal distance.
        Vec3 origin = SpellProjectileLauncher.rightHandPoint(owner);
        // Horizontal distance from the hand to the target only, ignoring height; it is the input
        // for the spell's arc height.
        double horizontal = Math.sqrt(Math.pow(target.f_82479_ - origin.f_82479_, 2)
                + Math.pow(target.f_82481_ - origin.f_82481_, 2));
        // The four values are read here as velocity x, y, z and the flight time in ticks, the two
        // synced values that getFlightOffset and getLandingTick rely on.
        double[] arc = SpellProjectileLauncher.arcFlight(origin, target,
                spell.getThrowArcHeight(horizontal));
        coprin.f_19804_.m_135381_(DATA_FLIGHT_VELOCITY, new Vector3f((float) arc[0], (float) arc[1], (float) arc[2]));
        coprin.f_19804_.m_135381_(DATA_FLIGHT_TICKS, (float) arc[3]);
        // Random yaw in the range 0 to 360 degrees; burst copies it to the cloud.
        coprin.m_146922_(level.f_46441_.m_188501_() * 360.0f);
        coprin.owner = owner;
        coprin.ownerId = owner.m_20148_();
        coprin.spellLevel = Math.max(1, spellLevel);
        // Appended last so the deque stays ordered oldest first, matching the pollFirst eviction
        // above.
        active.addLast(coprin);
        ACTIVE.put(owner.m_20148_(), active);
        level.m_7967_(coprin);
    }

    @Override
    protected void m_8097_() {
        // These defaults cover any instance not built by plant: a burst or held display keeps zero
        // flight velocity and zero flight ticks, so its landing tick is 0 and it is never drawn
        // airborne.
        this.f_19804_.m_135372_(DATA_MODE, MODE_MUSHROOM);
        this.f_19804_.m_135372_(DATA_FLIGHT_VELOCITY, new Vector3f());
        this.f_19804_.m_135372_(DATA_FLIGHT_TICKS, 0.0f);
    }

    public byte getMode() {
        return (byte) this.f_19804_.m_135370_(DATA_MODE);
    }

    /** The tick this mushroom lands. */
    public int getLandingTick() {
        // Rounded up so a fractional flight time lands on the following whole tick; for example
        // 12.4 flight ticks gives landing tick 13.
        return (int) Math.ceil(this.f_19804_.m_135370_(DATA_FLIGHT_TICKS));
    }

    /** Ticks since landing, fractional — negative while airborne. */
    public float getPlantedAge(float partialTick) {
        // Example: flight time 12.4, tickCount 15 and partial 0.5 give 3.1; throughout the flight
        // the result is negative.
        return this.f_19797_ + partialTick - this.f_19804_.m_135370_(DATA_FLIGHT_TICKS);
    }

    /** The offset from the landing spot along the flight arc at the given partial tick; null once
     *  landed or for a held display. */
    @org.jetbrains.annotations.Nullable
    public Vec3 getFlightOffset(float partialTick) {
        float flightTicks = this.f_19804_.m_135370_(DATA_FLIGHT_TICKS);
        float effectiveTick = this.f_19797_ + partialTick;
        // Held displays never show the arc, and at or past the flight time the mushroom is already
        // on the ground.
        if (this.heldDisplay || effectiveTick >= flightTicks) return null;
        Vector3f vel = this.f_19804_.m_135370_(DATA_FLIGHT_VELOCITY);
        // t counts back from landing and is negative in flight. The offset is the position at
        // effectiveTick minus the position at flightTicks under constant gravity, vy(s−T) −
        // 0.5g(s²−T²), so it shrinks to zero at touchdown. Example: vy 0.5, T 10, s 4 gives −3 +
        // 2.52 = −0.48.
        double t = effectiveTick - flightTicks;
        double g = 0.06;
        double dy = vel.y() * t - 0.5 * g * ((double) effectiveTick * effectiveTick - (double) flightTicks * flightTicks);
        return new Vec3(vel.x() * t, dy, vel.z() * t);
    }

    public boolean isHeldDisplay() {
        return this.heldDisplay;
    }

    /** A transient stand-in for displaying the mushroom in a hand, never added to the world. */
    public static ArcaneCoprinEntity createHeldDisplay(Level level) {
        ArcaneCoprinEntity display = new ArcaneCoprinEntity(ModEntities.ARCANE_COPRIN.get(), level);
        // Only this flag differs from a fresh entity; with zero flight data and getFlightOffset
        // returning null it is always drawn as landed.
        display.heldDisplay = true;
        return display;
    }

    /** The burst cloud is sent to every player; a planted mushroom only to its owner and allies. */
    @Override
    public boolean m_6459_(ServerPlayer player) {
        if (getMode() == MODE_BURST) return true;
        // Without an owner id, for example after a reload, a planted mushroom is sent to no
        // player.
        if (this.ownerId == null) return false;
        // The owner match is by UUID; the ally test goes through LevelingBridge with the live
        // player reference.
        return this.ownerId.equals(player.m_20148_()) || LevelingBridge.areAllies(this.owner, player);
    }

    @Override
    public void m_8119_() {
        // The inherited tick runs first on both sides; the client only draws particles and never
        // runs trap or damage logic.
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            clientParticles();
            return;
        }
        if (getMode() == MODE_BURST) {
            tickBurst();
        } else {
            tickMushroom();
        }
    }

    /** Detonation check / despawn. Once armed, checks for triggering entities every other tick. */
    private void tickMushroom() {
        // Landing, arming and lifetime are all measured from the landing tick, not from spawn.
        ArcaneCoprinSpellDefinition spell = ArcaneCoprinSpellDefinition.INSTANCE;
        int landing = getLandingTick();
        // Removed as soon as the owner is gone or the lifetime after landing has passed; this runs
        // before the landing sound, so the sound is never played through an absent owner.
        if (!ownerPresent() || this.f_19797_ >= landing + spell.getMushroomLifetimeTicks()) {
            this.m_146870_();
            return;
        }
        // Landing sound for the owner.
        if (this.f_19797_ == landing) {
            this.owner.m_6330_(SoundEvents.f_12132_, SoundSource.PLAYERS, 0.8f, 1.1f);
        }
        // No scan runs before arming or on odd ticks; scans only happen on even tickCount values,
        // so an arm delay that ends on an odd tick waits one more tick.
        if (this.f_19797_ < landing + spell.getArmDelayTicks() || (this.f_19797_ & 1) != 0) {
            return;
        }
        // The trigger zone is a square box of half-width r, from half a block below to 1.5 above;
        // unlike targetsInRadius there is no circular distance check, so the corners count.
        double r = spell.getTriggerRadius();
        AABB zone = new AABB(this.m_20185_() - r, this.m_20186_() - 0.5, this.m_20189_() - r,
                this.m_20185_() + r, this.m_20186_() + 1.5, this.m_20189_() + r);
        // Any single entity passing triggers is enough to burst the mushroom; the list is not used
        // further.
        if (!this.m_9236_().m_6443_(LivingEntity.class, zone, this::triggers).isEmpty()) {
            burst();
        }
    }

    /** Whether an entity detonates the mushroom: players other than the owner that the owner may
     *  harm (not in creative), or hostile mobs not owned by a player. */
    private boolean triggers(LivingEntity e) {
        // Dead entities, spectators and anything canAffect rejects for this owner never trigger.
        if (!e.m_6084_() || e.m_5833_() || !SpellCastManager.canAffect(this.owner, e)) return false;
        if (e instanceof Player player) {
            // Players trigger only if they are not the owner, not in creative, and the owner is
            // allowed to harm them.
            return player != this.owner && !player.m_7500_() && this.owner.m_7099_(player);
        }
        // A mob counts as hostile either by implementing Enemy or through its type's MONSTER
        // category.
        boolean hostileMob = e instanceof Enemy || e.m_6095_().m_20674_() == MobCategory.MONSTER;
        // Mobs owned by a player never set it off.
        return hostileMob && !SpellProgressionManager.isOwnedByAPlayer(e);
    }

    /** Replaces this mushroom with a Burst instance that inflates, then sprays its cloud. */
    private void burst() {
        // The burst is a new entity, not a mode switch on this one; it is never added to ACTIVE,
        // so it does not count toward the planting cap.
        ArcaneCoprinEntity b = new ArcaneCoprinEntity(ModEntities.ARCANE_COPRIN.get(), this.m_9236_());
        // Flight data keeps its zero default, so the burst has landing tick 0.
        b.f_19804_.m_135381_(DATA_MODE, MODE_BURST);
        b.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        b.m_146922_(this.m_146908_());
        b.owner = this.owner;
        b.ownerId = this.ownerId;
        b.spellLevel = this.spellLevel;
        this.m_9236_().m_7967_(b);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                SoundEvents.f_12291_, SoundSource.PLAYERS, 1.2f, 0.8f);
        // Removing the mushroom runs onRemovedFromWorld, which takes it out of the owner's ACTIVE
        // deque.
        this.m_146870_();
    }

    /** The detonated cloud: inflate, explode, spray spore waves, tick spore damage, then despawn. */
    private void tickBurst() {
        // Damage and packets need a ServerLevel; tick only calls this on the server side.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        ArcaneCoprinSpellDefinition spell = ArcaneCoprinSpellDefinition.INSTANCE;
        // Shifted down by one so that age, not tickCount, is measured against the inflate and
        // cloud windows; clientParticles applies the same shift.
        int age = this.f_19797_ - 1;
        int inflate = spell.getInflateTicks();
        // Timeline example with inflate 10 and a 60-tick cloud: ages 0 to 9 inflate, 10 explodes,
        // waves run at 10, 15 and so on up to 65, and the cloud ends at 70.
        int cloudEnd = inflate + spell.getCloudDurationTicks();
        if (age < inflate) {
            // Inflating; removed if the owner is gone.
            if (!ownerPresent()) this.m_146870_();
            return;
        }
        if (age == inflate) explode(server, spell);
        // Re-apply spores across the cloud periodically, not just on the burst frame.
        if (age < cloudEnd && (age - inflate) % CLOUD_SCAN_TICKS == 0) sporeCloud(server, spell);
        // Runs every tick after inflation, even after the cloud has ended, so victims keep taking
        // damage while the effect lasts.
        tickSpores(spell);
        // After the cloud ends, live on only while victims remain, up to a time limit.
        if (age >= cloudEnd && (this.victims.isEmpty()
                || age > cloudEnd + spell.getSporesDurationTicks(this.spellLevel) + 200)) {
            this.m_146870_();
        }
    }

    /** The detonation hit: damages every valid target in the splash radius and spores the survivors,
     *  then notifies nearby clients of the impact. */
    private void explode(ServerLevel server, ArcaneCoprinSpellDefinition spell) {
        // Tick damage is fixed once, here: with LevelingBridge loaded it is a percentage of the
        // owner's magic attack, for example 80 attack at 25 percent gives 20 per tick; otherwise
        // it is a flat standalone value. Later waves and ticks reuse it.
        this.sporeTickDamage = LevelingBridge.isLoaded()
                ? LevelingBridge.getMagicAttack(this.owner) * spell.getSporesMagicPercent() / 100.0
                : spell.getSporesStandaloneDamage();
        for (LivingEntity t : targetsInRadius(server, spell.getSplashRadius())) {
            boolean damaged = LevelingBridge.isLoaded()
                    ? LevelingBridge.dealSpellDamage(this.owner, t, this,
                            spell.getBaseDamage(this.spellLevel), spell.getRatioPercent(this.spellLevel),
                            spell.isPhysical(), spell.getElement().getId())
                    : t.m_6469_(this.m_269291_().m_269104_(this, this.owner),
                            (float) spell.getStandaloneDamage(this.spellLevel));
            // When the damage call reports false, the target gets neither progression credit nor
            // spores.
            if (!damaged) continue;
            if (this.owner != null) {
                SpellProgressionManager.onSpellHit(this.owner, spell, t);
            }
            // Only survivors get spores.
            if (t.m_6084_()) applySpores(spell, t);
        }
        // Every client within 64 blocks in this dimension receives the impact packet, keyed by the
        // spell id string.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() ->
                        new PacketDistributor.TargetPoint(
                                this.m_20185_(), this.m_20186_(), this.m_20189_(), 64,
                                server.m_46472_())),
                new SpellImpactPacket("arcane_coprin",
                        this.m_20185_(), this.m_20186_(), this.m_20189_()));
    }

    /** A later cloud wave — same reach as the detonation, no fresh hit. */
    private void sporeCloud(ServerLevel server, ArcaneCoprinSpellDefinition spell) {
        // Waves only apply or refresh spores; they never repeat the detonation damage.
        for (LivingEntity t : targetsInRadius(server, spell.getSplashRadius())) applySpores(spell, t);
    }

    /** Living targets within a horizontal radius (and a short vertical band) of the mushroom,
     *  filtered by affectability. */
    private List<LivingEntity> targetsInRadius(ServerLevel server, double radius) {
        // The box is a coarse prefilter and the final test is a horizontal circle. Example with
        // radius 3: an entity at dx 2, dz 2 (8 ≤ 9) is in; one at dx 2.5, dz 2 (10.25) is out even
        // though it is inside the box.
        double r2 = radius * radius;
        // The vertical band runs from one block below to three above, with no distance weighting.
        AABB zone = new AABB(this.m_20185_() - radius, this.m_20186_() - 1.0, this.m_20189_() - radius,
                this.m_20185_() + radius, this.m_20186_() + 3.0, this.m_20189_() + radius);
        return server.m_6443_(LivingEntity.class, zone, t -> {
            // The owner is always excluded here, whatever canAffect says.
            if (!t.m_6084_() || t.m_5833_() || t == this.owner) return false;
            if (!SpellCastManager.canAffect(this.owner, t)) return false;
            // If the owner reference is null, non-creative players skip the harm check and are
            // kept if canAffect allows them.
            if (t instanceof Player pl && (pl.m_7500_() || this.owner != null
                    && !this.owner.m_7099_(pl))) {
                // Creative players and players the owner may not harm are spared.
                return false;
            }
            double dx = t.m_20185_() - this.m_20185_();
            double dz = t.m_20189_() - this.m_20189_();
            return dx * dx + dz * dz <= r2;
        });
    }

    /** Applies (or refreshes) Arcane Spores on a target and takes over its spore tick damage from
     *  any previous burst entity. */
    private void applySpores(ArcaneCoprinSpellDefinition spell, LivingEntity t) {
        // A non-positive duration means no spores at all, so the target is neither claimed nor
        // tracked.
        int tickTime = spell.getSporesDurationTicks(this.spellLevel);
        if (tickTime <= 0) return;
        // Bosses get amplifier 1, every other target 0.
        int amp = LevelingBridge.isBoss(t) ? 1 : 0;
        // If the effect could not be added, the target is still claimed as long as it already
        // carries Arcane Spores, for example from an earlier wave; only a target with no spores at
        // all is skipped.
        if (!t.m_147207_(new MobEffectInstance((MobEffect) ModMobEffects.ARCANE_SPORES.get(), tickTime, amp, false,
                true, true), this.owner)
                && !t.m_21023_((MobEffect) ModMobEffects.ARCANE_SPORES.get())) {
            return;
        }
        // Last applier wins.
        ArcaneCoprinEntity previous = SPORED.put(t.m_20148_(), this);
        if (previous != null && previous != this) previous.victims.remove(t);
        // The first spore tick lands a second after admission.
        this.victims.putIfAbsent(t, this.f_19797_ + 20);
    }

    /** Deals spore tick damage once per second to each victim still carrying spores claimed by
     *  this entity; releases victims that died, left, lost the effect or were claimed elsewhere. */
    private void tickSpores(ArcaneCoprinSpellDefinition spell) {
        if (this.victims.isEmpty()) return;
        // With the owner absent, damage is still dealt, but with no attacker entity.
        LivingEntity src = ownerPresent() ? this.owner : null;
        Iterator<Map.Entry<LivingEntity, Integer>> it = this.victims.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Integer> entry = it.next();
            LivingEntity t = entry.getKey();
            // A victim is dropped if it is removed, dead, in another level or no longer has the
            // effect, or if SPORED now points at another burst.
            boolean stale = t.m_213877_() || !t.m_6084_() || t.m_9236_() != this.m_9236_()
                    || !t.m_21023_((MobEffect) ModMobEffects.ARCANE_SPORES.get())
                    || SPORED.get(t.m_20148_()) != this;
            if (stale) {
                it.remove();
                // The two-argument remove only clears the entry if it still maps to this entity,
                // leaving another burst's claim intact.
                SPORED.remove(t.m_20148_(), this);
                continue;
            }
            // Due ticks are in this entity's tickCount; after each hit the next is due 20 ticks
            // later, once per second.
            if (this.f_19797_ < entry.getValue()) continue;
            entry.setValue(this.f_19797_ + 20);
            // Zero or negative damage still advances the schedule, so the victim stays tracked
            // without being hurt.
            if (this.sporeTickDamage <= 0) continue;
            if (LevelingBridge.isLoaded()) {
                LevelingBridge.dealAlterationTickDamage(src, t, this.sporeTickDamage);
            } else {
                // Reset invulnerability frames so the tick is not swallowed.
                t.f_19802_ = 0;
                t.m_6469_(this.m_269291_().m_269104_(this, src), (float) this.sporeTickDamage);
            }
        }
    }

    private boolean ownerPresent() {
        // The owner counts as present only while alive, not removed, not spectating and in the
        // same level as this entity.
        return this.owner != null && this.owner.m_6084_() && !this.owner.m_213877_()
                && !this.owner.m_5833_() && this.owner.m_9236_() == this.m_9236_();
    }

    /** Server-side cleanup: releases this entity's spore claims and removes it from its owner's
     *  planted list. */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Both static maps are only written on the server, so the client has nothing to clean.
        if (this.m_9236_().m_5776_()) return;
        // Conditional removes release only the claims this burst still holds.
        for (LivingEntity t : this.victims.keySet()) SPORED.remove(t.m_20148_(), this);
        this.victims.clear();
        if (this.ownerId == null) return;
        ArrayDeque<ArcaneCoprinEntity> active = ACTIVE.get(this.ownerId);
        if (active == null) return;
        // A burst finds nothing here, since bursts are never put in ACTIVE; for a mushroom this
        // keeps the deque free of removed entities.
        active.remove(this);
        // Empty deques are dropped so the map does not keep one entry per past owner.
        if (active.isEmpty()) ACTIVE.remove(this.ownerId);
    }

    // ======================================================================
    // Client particles — mode-dependent.
    // ======================================================================

    private void clientParticles() {
        // Client side only, driven purely by the synced mode and flight data plus tickCount; owner
        // fields are not known here.
        ArcaneCoprinSpellDefinition spell = ArcaneCoprinSpellDefinition.INSTANCE;
        if (getMode() == MODE_MUSHROOM) {
            int landing = getLandingTick();
            if (this.f_19797_ < landing) {
                // Spores shed along the flight arc.
                Vec3 off = getFlightOffset(0.0f);
                if (off != null && this.f_19796_.m_188503_(2) == 0) {
                    this.m_9236_().m_7106_(ArcaneCoprinSpellDefinition.SPORE_PURPLE,
                            this.m_20185_() + off.f_82479_, this.m_20186_() + off.f_82480_ + 0.3,
                            this.m_20189_() + off.f_82481_, 0, 0, 0);
                }
            } else if (this.f_19797_ == landing) {
                // Landing pop.
                for (int i = 0; i < 10; i++) {
                    // Ten specks in a ring of radius 0.3 moving outward; every third index, i = 0,
                    // 3, 6 and 9, is white and the rest are purple.
                    double a = this.f_19796_.m_188500_() * Math.PI * 2;
                    this.m_9236_().m_7106_(i % 3 == 0 ? ArcaneCoprinSpellDefinition.SPORE_WHITE : ArcaneCoprinSpellDefinition.SPORE_PURPLE,
                            this.m_20185_() + Math.cos(a) * 0.3, this.m_20186_() + 0.15, this.m_20189_() + Math.sin(a) * 0.3,
                            Math.cos(a) * 0.05, 0.04, Math.sin(a) * 0.05);
                }
            } else if (this.f_19797_ == landing + spell.getArmDelayTicks()) {
                // Arming — a faint purple puff.
                for (int i = 0; i < 8; i++) {
                    // Eight specks in a 0.6-wide square, 0.4 to 1.2 above the base, drifting
                    // upward.
                    this.m_9236_().m_7106_(ArcaneCoprinSpellDefinition.SPORE_PURPLE,
                            this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.6,
                            this.m_20186_() + 0.4 + this.f_19796_.m_188500_() * 0.8,
                            this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.6, 0, 0.02, 0);
                }
            } else if (this.f_19797_ % 25 == 0) {
                // Dormant: an occasional lone speck.
                this.m_9236_().m_7106_(ArcaneCoprinSpellDefinition.SPORE_WHITE,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.4, this.m_20186_() + 1.1,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.4, 0, 0.01, 0);
            }
            // Mushroom mode never reaches the burst particles below.
            return;
        }

        // Burst: particles filling the cloud for the cloud window, thinning as it dies out.
        int age = this.f_19797_ - 1 - spell.getInflateTicks();
        int cloud = spell.getCloudDurationTicks();
        // Same timeline as tickBurst: nothing is drawn during inflation or after the cloud ends.
        if (age < 0 || age >= cloud) return;
        // The last 20 ticks of the cloud thin out to 3 specks; with a 60-tick cloud, ages 41 to 59
        // use 3 and earlier ages 7.
        int count = age > cloud - 20 ? 3 : 7;
        double r = spell.getSplashRadius();
        for (int i = 0; i < count; i++) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            // The square root of a uniform value spreads specks evenly over the disc's area
            // instead of bunching them at the centre.
            double dist = Math.sqrt(this.f_19796_.m_188500_()) * r;
            double px = this.m_20185_() + Math.cos(a) * dist;
            double pz = this.m_20189_() + Math.sin(a) * dist;
            double py = this.m_20186_() + 0.1 + this.f_19796_.m_188500_() * 2.2;
            // Indices 0, 3 and 6 of seven use the deep colour, giving three deep and four purple
            // specks per tick.
            this.m_9236_().m_7106_(i % 3 == 0 ? ArcaneCoprinSpellDefinition.SPORE_DEEP : ArcaneCoprinSpellDefinition.SPORE_PURPLE,
                    px, py, pz, 0.0, 0.015, 0.0);
        }
        // About half the ticks add one white speck and one in six adds a vanilla particle, both
        // placed in the same disc.
        if (this.f_19796_.m_188503_(2) == 0) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(this.f_19796_.m_188500_()) * r;
            this.m_9236_().m_7106_(ArcaneCoprinSpellDefinition.SPORE_WHITE,
                    this.m_20185_() + Math.cos(a) * dist, this.m_20186_() + 0.3 + this.f_19796_.m_188500_() * 2.0,
                    this.m_20189_() + Math.sin(a) * dist, 0.0, 0.01, 0.0);
        }
        if (this.f_19796_.m_188503_(6) == 0) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(this.f_19796_.m_188500_()) * r;
            this.m_9236_().m_7106_(ParticleTypes.f_123810_,
                    this.m_20185_() + Math.cos(a) * dist, this.m_20186_() + 0.5 + this.f_19796_.m_188500_() * 1.8,
                    this.m_20189_() + Math.sin(a) * dist, 0.0, 0.01, 0.0);
        }
    }

    // ======================================================================
    // GeckoLib — neither mode drives a model animation.
    // ======================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * A burst has landing tick 0, so it always gets the one-block margin.
     */
    @Override
    public AABB m_6921_() {
        // Widened during the flight so the whole arc stays in view.
        return this.f_19797_ < getLandingTick() ? this.m_20191_().m_82377_(8.0, 5.0, 8.0) : this.m_20191_().m_82377_(1.0, 1.0, 1.0);
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        // The render distance is 64 blocks scaled by the view scale and compared squared: with
        // scale 1, a distance of 63 blocks (3969) renders and 64 (4096) does not.
        double r = 64.0 * this.m_20150_();
        return distanceSq < r * r;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Nothing is read or written, so a reloaded instance comes back in mushroom mode with no
     * owner, and tickMushroom removes it on its first server tick.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the plain spawn packet; the mode and flight values reach the client through the
        // synced data.
        return new ClientboundAddEntityPacket(this);
    }
}
