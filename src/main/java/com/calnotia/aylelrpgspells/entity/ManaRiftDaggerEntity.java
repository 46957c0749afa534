/*
 * A thrown dagger whose movement and sealing run on the server, while clients only read its synced
 * fields and its own trail value. launch fills it from the caster, aim, range and lifetime, then
 * adds it to the level. Each server tick looks up the caster by UUID and removes the dagger
 * through ThiefSpellManager.onRiftDaggerGone if the caster is gone or the lifetime is over. While
 * FLYING, fly sweeps one step, pierces and seals foes, and then switches to STUCK or HOVER. The
 * server-side sealed list is the source of truth, and syncSeals copies its ids into DATA_SEALS for
 * the renderer.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadGlideSpellDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runic Dagger: a thrown rune-dagger that flies point-first, pierces foes for a bounded range,
 * seals the targets it cuts through, and sticks into a wall or hovers at the end of its range
 * until its lifetime runs out or the caster is lost.
 *
 * <p>The owner is a UUID resolved live; foe/ally rules go through {@link ThiefSpellManager#isFoe}.</p>
 */
public class ManaRiftDaggerEntity extends Entity {

    /**
     * Only FLYING moves. STUCK and HOVER both hold position until removal and differ only in
     * landingPoint.
     */
    public static final byte FLYING = 0, STUCK = 1, HOVER = 2;

    /**
     * Starts as FLYING in m_8097_ and is changed only in fly, on the server.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.m_135353_(ManaRiftDaggerEntity.class, EntityDataSerializers.f_135027_);
    /** Aim yaw/pitch in degrees, set at launch. */
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.m_135353_(ManaRiftDaggerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PITCH = SynchedEntityData.m_135353_(ManaRiftDaggerEntity.class, EntityDataSerializers.f_135029_);
    /** Sealed LivingEntity ids, mirrored to clients for seal FX. */
    private static final EntityDataAccessor<CompoundTag> DATA_SEALS = SynchedEntityData.m_135353_(ManaRiftDaggerEntity.class, EntityDataSerializers.f_135042_);
    /** Caster entity id — clients check the caster's invisibility through it. */
    private static final EntityDataAccessor<Integer> DATA_OWNER = SynchedEntityData.m_135353_(ManaRiftDaggerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Set only in launch, so a dagger made any other way has a null owner and is removed on its
     * first server tick.
     */
    private UUID ownerId;
    private int spellLevel;
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * Distance covered so far. fly uses it to clip the last step to range and to decide when to
     * hover.
     */
    private double travelled;
    /**
     * These defaults are replaced by launch.
     */
    private double range = 24.0;
    private int lifeTicks = 300;
    /** Sealed targets, capped by the spell's seal limit. */
    private final List<LivingEntity> sealed = new ArrayList<>();
    /**
     * Entity ids already checked this flight, so each one is tested once. Non-foes stay in the set
     * and are never rechecked.
     */
    private final Set<Integer> pierced = new HashSet<>();
    /** Client-only eased trail length, purely visual. */
    public float clientTrail;

    public ManaRiftDaggerEntity(EntityType<? extends ManaRiftDaggerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static ManaRiftDaggerEntity launch(ServerPlayer owner, int spellLevel, Vec3 start, Vec3 aim,
                                              double range, int lifeTicks) {
        ManaRiftDaggerEntity dagger = new ManaRiftDaggerEntity(ModEntities.MANA_RIFT_DAGGER.get(), owner.m_9236_());
        dagger.ownerId = owner.m_20148_();
        dagger.spellLevel = spellLevel;
        // An aim with squared length under 1e-6 has no usable direction, so the caster's m_20154_
        // is used instead. Any other aim is normalised.
        dagger.dir = aim.m_82556_() < 1.0e-6 ? owner.m_20154_() : aim.m_82541_();
        dagger.range = range;
        dagger.lifeTicks = lifeTicks;
        dagger.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Yaw comes from z and x, and pitch from the clamped y, both in degrees, so aimDir can
        // rebuild the same vector. For example, dir (0,0,1) gives yaw 90 and pitch 0, and aimDir
        // returns (0,0,1). The clamp keeps asin defined when rounding pushes y just past 1.
        dagger.f_19804_.m_135381_(DATA_YAW, (float) (Mth.m_14136_(dagger.dir.f_82481_, dagger.dir.f_82479_) * 57.2957763671875));
        dagger.f_19804_.m_135381_(DATA_PITCH, (float) (Math.asin(Mth.m_14008_(dagger.dir.f_82480_, -1.0, 1.0)) * 57.2957763671875));
        dagger.f_19804_.m_135381_(DATA_OWNER, owner.m_19879_());
        owner.m_9236_().m_7967_(dagger);
        return dagger;
    }

    public byte getState() { return f_19804_.m_135370_(DATA_STATE); }
    public float getAimYaw() { return f_19804_.m_135370_(DATA_YAW); }
    public float getAimPitch() { return f_19804_.m_135370_(DATA_PITCH); }
    public int getOwnerEntityId() { return f_19804_.m_135370_(DATA_OWNER); }
    public UUID getOwnerId() { return ownerId; }
    public int getSpellLevel() { return spellLevel; }

    public int[] getSealIds() {
        // Reads the array that syncSeals writes under "ids". Until the first seal, the tag is the
        // empty one set up in m_8097_.
        return f_19804_.m_135370_(DATA_SEALS).m_128465_("ids");
    }

    /** Live sealed survivors (dead/removed ones or ones in another level drop out). */
    public List<LivingEntity> liveSeals() {
        // Builds a new list and leaves sealed untouched. Unlike the 10-tick prune in m_8119_, it
        // also drops targets that are in another level.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : sealed) {
            if (e.m_6084_() && !e.m_213877_() && e.m_9236_() == this.m_9236_()) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Counts the raw list, so entries that died since the last prune are included and the count
     * can exceed liveSeals().size().
     */
    public int sealCount() { return sealed.size(); }

    /** Unit vector of the synced aim yaw/pitch. */
    public Vec3 aimDir() {
        // Converts the synced degrees back to radians, the inverse of launch, so this works on
        // clients that never saw dir.
        double yaw = getAimYaw() * 0.017453292F;
        double pitch = getAimPitch() * 0.017453292F;
        return new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only grow clientTrail, by 1.8 per tick up to 24, so it caps after 14 ticks (25.2
        // is clamped to 24). No server logic runs here.
        if (this.m_9236_().m_5776_()) {
            if (getState() == FLYING) {
                clientTrail = Math.min(24.0f, clientTrail + 1.8f);
            }
            return;
        }
        // The caster is looked up again every tick by UUID. The result is null when there is no
        // server or the caster is not found.
        ServerPlayer owner = ownerId == null || this.m_9236_().m_7654_() == null
                ? null : this.m_9236_().m_7654_().m_6846_().m_11259_(ownerId);
        // Runs before the lifetime check. The manager may receive a null owner here.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()) {
            ThiefSpellManager.onRiftDaggerGone(this, owner);
            this.m_146870_();
            return;
        }
        // The test is strictly greater, so with lifeTicks 300 the dagger still ticks on tick 300.
        if (f_19797_ > lifeTicks) {
            // Lifetime over: notify the manager and vanish.
            ThiefSpellManager.onRiftDaggerGone(this, owner);
            this.m_146870_();
            return;
        }
        // STUCK and HOVER daggers skip movement but keep pruning seals and counting toward their
        // lifetime.
        if (getState() == FLYING) {
            fly(owner);
        }
        // Every 10 ticks, dead or removed targets are pruned, and the client copy is resent only
        // when the list actually changed.
        if (f_19797_ % 10 == 0) {
            if (sealed.removeIf(e -> !e.m_6084_() || e.m_213877_())) syncSeals();
        }
    }

    private void fly(ServerPlayer owner) {
        ThreadGlideSpellDefinition spell = ThreadGlideSpellDefinition.INSTANCE;
        // The step is clipped to the remaining range so the dagger stops exactly at range. For
        // example, speed 2, range 24 and travelled 23 give a step of 1.
        double step = Math.min(spell.getRuneDaggerSpeed(), range - travelled);
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(dir.m_82490_(step));
        BlockHitResult block = this.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean hitWall = block.m_6662_() != HitResult.Type.MISS;
        // Backing off 0.12 along dir leaves the tip just in front of the hit face.
        if (hitWall) to = block.m_82450_().m_82546_(dir.m_82490_(0.12)); // imbed in the wall
        // Pierce: every foe whose hitbox sits on the swept segment gets marked.
        AABB sweep = new AABB(from, to).m_82400_(0.45);
        for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, sweep)) {
            // Because add comes first, isFoe runs only for ids not yet seen.
            if (pierced.add(e.m_19879_()) && ThiefSpellManager.isFoe(owner, e)) {
                // Near the sweep but off the segment: forget it so a later step can still hit it.
                if (e.m_20191_().m_82400_(0.3).m_82371_(from, to).isEmpty()
                        && !e.m_20191_().m_82400_(0.3).m_82390_(from)) {
                    pierced.remove(e.m_19879_());
                    continue;
                }
                // The pierce effect applies to every foe hit. Sealing stops once getMaxSeals is
                // reached, and each new seal resyncs immediately.
                spell.onRunePierce(owner, e, this, spellLevel);
                if (sealed.size() < spell.getMaxSeals(spellLevel) && e.m_6084_()) {
                    sealed.add(e);
                    syncSeals();
                }
            }
        }
        // Adds the actual distance moved, which is shorter than step when a wall was hit.
        travelled += from.m_82554_(to);
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // A wall hit takes priority over range. The 1e-3 tolerance lets the clipped final step
        // count as reaching range despite rounding.
        if (hitWall) {
            f_19804_.m_135381_(DATA_STATE, STUCK);
            spell.playStickSound(this);
        } else if (travelled >= range - 1.0e-3) {
            // Out of range mid-air: hangs in place for the remaining lifetime.
            f_19804_.m_135381_(DATA_STATE, HOVER);
        }
    }

    private void syncSeals() {
        // Builds a new tag of ids in sealing order on each call. The renderer uses each index as
        // the seed for that seal's mark.
        CompoundTag tag = new CompoundTag();
        int[] ids = new int[sealed.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = sealed.get(i).m_19879_();
        tag.m_128385_("ids", ids);
        f_19804_.m_135381_(DATA_SEALS, tag);
    }

    /** Landing spot: pulled back out of the wall along the aim when stuck, and 1.2 below the dagger. */
    public Vec3 landingPoint() {
        // Example: a dagger stuck at (10,64,0) aiming (1,0,0) lands at (9.1,62.8,0).
        Vec3 back = getState() == STUCK ? aimDir().m_82490_(-0.9) : Vec3.f_82478_;
        return m_20182_().m_82549_(back).m_82492_(0.0, 1.2, 0.0);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_STATE, FLYING);
        f_19804_.m_135372_(DATA_YAW, 0f);
        f_19804_.m_135372_(DATA_PITCH, 0f);
        f_19804_.m_135372_(DATA_SEALS, new CompoundTag());
        // The owner id is -1 until launch sets the caster's real id.
        f_19804_.m_135372_(DATA_OWNER, -1);
    }

    /**
     * 96 squared, the same cutoff the renderer uses.
     */
    @Override public boolean m_6783_(double d) { return d < 96.0 * 96.0; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return (Packet<ClientGamePacketListener>) new ClientboundAddEntityPacket(this);
    }
}
