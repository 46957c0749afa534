/*
 * A thrown whip projectile whose server side runs a small state machine. While flying it can latch
 * onto loose items, a living target or a block. Once hooked, it pulls the items or the target
 * toward the owner, or pulls the owner toward the block anchor. With the grab milestone, an entity
 * hook becomes a carried bundle that the owner throws on release. Only the state byte and target
 * id are synced to clients; movement, damage and timing all run on the server. Every branch ends
 * in the retract state, and a static UUID-to-tick map shared by all whips stops a just-thrown
 * creature from being grabbed again.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Apart from the two synced values and clientStateTick, these fields are read and written by the
 * server branches. The exception is flight, which both sides capture on their first flying update.
 */
public class AdventurerWhipEntity extends ThrowableProjectile {
    /**
     * State codes stored in DATA_STATE. Any code other than the three cases handled in
     * serverHookedTick, STATE_RETRACT included, falls into the retract branch that removes the
     * whip.
     */
    public static final byte STATE_FLYING = 0;
    public static final byte STATE_HOOKED_ENTITY = 1;
    public static final byte STATE_HOOKED_BLOCK = 2;
    public static final byte STATE_RETRACT = 3;
    public static final byte STATE_BUNDLE = 4;
    /**
     * Persistent-data key set on a target only when startBundle changed its gravity flag, so
     * restoreGravity undoes only that change.
     */
    private static final String GRAVITY_MARKER = "aylelrpgspells_whip_no_gravity";
    /**
     * Upper bound on how long trackThrow watches a thrown target for a landing; after that the
     * target gets no landing damage.
     */
    private static final int THROW_TRACK_TICKS = 60;
    /**
     * Squared leash once the carried target has arrived: 64 means 8 blocks.
     */
    private static final double BUNDLE_BREAK_DISTANCE_SQ = 64.0;
    /**
     * Squared distance (12.25) below which the carried target counts as having reached the owner.
     */
    private static final double BUNDLE_ARRIVED_DISTANCE_SQ = 3.5 * 3.5;
    /**
     * Extra ticks past the lift duration that a target may take to arrive before the bundle
     * breaks.
     */
    private static final int BUNDLE_ARRIVE_GRACE_TICKS = 20;
    /**
     * Squared leash (1024, that is 32 blocks) that applies while the target is still travelling to
     * the owner.
     */
    private static final double BUNDLE_TRAVEL_BREAK_DISTANCE_SQ = 32.0 * 32.0;
    /**
     * Entity UUID mapped to the game tick until which that entity cannot be grabbed. Entries are
     * pruned only when the map grows past 256 or when an expired entry is looked up.
     */
    private static final Map<UUID, Long> PROTECTED_UNTIL = new HashMap<>();
    public static final int COIL_TICKS = 3;
    /**
     * Ticks a retracting whip lingers before it removes itself.
     */
    public static final int RETRACT_TICKS = 5;
    /**
     * Ticks a hook on a target that may not be pulled is held before the whip retracts.
     */
    private static final int BOSS_HOLD_TICKS = 8;
    /**
     * Number of consecutive ticks without at least 0.05 of progress after which stalled returns
     * true.
     */
    private static final int STALL_TICKS = 6;
    /**
     * Inflation added to each item's box so that a near miss still catches the item.
     */
    private static final double ITEM_CATCH_MARGIN = 0.35;
    /**
     * Distance from the owner's feet point below which a pulled item is stopped.
     */
    private static final double ITEM_ARRIVED_DISTANCE = 0.9;

    /**
     * Synced state byte. On clients, every change restarts getClientStateAge through the
     * data-change override.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(AdventurerWhipEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Synced network id of the hooked entity or of the lead item; -1 when there is none.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.m_135353_(AdventurerWhipEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The casting constructor raises this to at least 1; the type-only constructor leaves the
     * default.
     */
    private int spellLevel = 1;

    /**
     * Cast origin and squared range. The flying branch counts a miss once the whip is farther from
     * this point than the range.
     */
    private double originX, originY, originZ, rangeSq;
    /**
     * False when no range was set or the range was not positive, which turns off the range check.
     */
    private boolean originSet;

    /**
     * Server ticks since the last setState.
     */
    private int stateAge;

    /**
     * Living target while hooked or bundled; null for item and block hooks.
     */
    private LivingEntity hooked;
    /**
     * False for a boss that the spell may not pull. The hook then only rides the target for
     * BOSS_HOLD_TICKS.
     */
    private boolean pullHooked;
    /**
     * Every item caught together. A non-null value sends tickHookedEntity down the item branch.
     */
    private List<ItemEntity> hookedItems;
    private BlockPos anchorBlock;
    private Direction anchorFace;
    /**
     * Hit point pushed 0.35 out along the hit face; used as the climb destination.
     */
    private Vec3 anchor;

    /**
     * Closest distance seen so far, plus the count of ticks without improvement. setState resets
     * both; see stalled.
     */
    private double bestDistance = Double.MAX_VALUE;
    private int stallTicks;
    /**
     * Client tick count at the last received state change.
     */
    private int clientStateTick;
    /**
     * Motion captured on the first flying update and reapplied after each parent update, so the
     * whip keeps its launch velocity for as long as it flies.
     */
    private Vec3 flight;

    /**
     * Long.MIN_VALUE means no press tick was given. In that case no release tick can be below it,
     * so grabbing is never enabled.
     */
    private long pressTick = Long.MIN_VALUE;
    /**
     * True when the hit qualified for a grab. startBundle clears it, so the grab is tried at most
     * once per hook.
     */
    private boolean grabbing;
    /**
     * Player whose hold state was broadcast. endHold clears it, so the release broadcast is sent
     * only once.
     */
    private ServerPlayer holder;
    /**
     * Game time at which the carry began, and the duration of the WHIP_BOUND effect actually
     * applied. Their ratio gives the hold fraction used for the throw.
     */
    private long holdStartTick;
    private int holdTicks;
    /**
     * Target position when the carry began; this is the start of the lift curve.
     */
    private Vec3 liftFrom;
    /**
     * After release, the target follows a curve starting at swingFrom over getGrabSwingTicks
     * ticks, with swingAge counting the ticks.
     */
    private boolean swinging;
    /**
     * Latches true once the target comes within BUNDLE_ARRIVED_DISTANCE_SQ, which switches the
     * leash to the shorter 8-block length.
     */
    private boolean bundleArrived;
    private int swingAge;
    private Vec3 swingFrom;
    /**
     * Hold-dependent damage ratio fixed at release and used when the thrown target lands.
     */
    private double throwRatio;
    /**
     * Target still in flight after a throw. While set, the retract branch keeps the whip alive to
     * check for its landing.
     */
    private LivingEntity thrown;
    private int thrownAge;

    /**
     * Sets no owner and leaves spellLevel at its default of 1.
     */
    public AdventurerWhipEntity(EntityType<? extends AdventurerWhipEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The shooter becomes the owner; a spell level below 1 is raised to 1.
     */
    public AdventurerWhipEntity(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.ADVENTURER_WHIP.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
    }

    /**
     * Must be called before an entity hit, otherwise grabbing can never be enabled.
     */
    public void setPressTick(long tick) {
        this.pressTick = tick;
    }

    /**
     * Squaring here lets the flying check compare squared distances. For example, range 20 gives
     * rangeSq 400. A range of 0 or less turns the check off.
     */
    public void setRange(Vec3 origin, double range) {
        originX = origin.f_82479_;
        originY = origin.f_82480_;
        originZ = origin.f_82481_;
        rangeSq = range * range;
        originSet = range > 0;
    }

    /**
     * Registers the synced defaults: flying state, and target id -1.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_STATE, STATE_FLYING);
        this.f_19804_.m_135372_(DATA_TARGET_ID, -1);
    }

    public byte getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    public int getTargetId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ID);
    }

    /**
     * For example, tickCount 50, a state change seen at 47 and partialTick 0.25 give 3.25.
     */
    public float getClientStateAge(float partialTick) {
        return this.f_19797_ - clientStateTick + partialTick;
    }

    /**
     * Records the tick whenever the state value arrives, so getClientStateAge restarts from zero
     * on each state change.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_STATE.equals(key)) {
            clientStateTick = this.f_19797_;
        }
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    public boolean m_6090_() {
        return true;
    }

    /**
     * Accepts an entity as a candidate only while flying, only if the parent accepts it, and only
     * if SpellCastManager.canAffect allows it for the owner. tryHookItem reuses this same filter.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        return getState() == STATE_FLYING
                && super.m_5603_(entity)
                && SpellCastManager.canAffect(this.m_19749_(), entity);
    }

    /**
     * Ignores hit results once the whip has left the flying state.
     */
    @Override
    protected void m_6532_(HitResult result) {
        if (getState() != STATE_FLYING) {
            return;
        }
        super.m_6532_(result);
    }

    /**
     * Server-only. Part entities are resolved to their parent before the checks. Damage goes
     * through the leveling bridge when it is loaded and is dealt directly otherwise. The whip then
     * retracts or hooks the target.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        ServerPlayer owner = ownerPlayer();
        if (owner == null) {
            this.m_146870_();
            return;
        }

        Entity hitEntity = result.m_82443_();
        if (hitEntity instanceof PartEntity<?> part) {
            hitEntity = part.getParent();
        }
        // Hitting the owner, a non-living entity or a dead entity counts as a miss with a partial
        // cooldown.
        if (hitEntity == owner || !(hitEntity instanceof LivingEntity target) || !target.m_6084_()) {
            missed(owner);
            return;
        }

        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        // A false damage result is also treated as a miss.
        boolean hit = LevelingBridge.isLoaded()
                ? LevelingBridge.dealSpellDamage(owner, target, this, spell.getBaseDamage(spellLevel),
                        spell.getRatioPercent(spellLevel), spell.isPhysical(), spell.getElement().getId())
                : target.m_6469_(this.m_269291_().m_269390_(this, owner),
                        (float) spell.getStandaloneDamage(spellLevel));
        if (!hit) {
            missed(owner);
            return;
        }
        SpellProgressionManager.onSpellHit(owner, spell, target);

        // Disarm is applied only if the target survived the hit, the milestone is reached and the
        // configured duration is positive.
        if (target.m_6084_() && spell.hasMilestone("disarm", spellLevel) && spell.getDisarmDurationTicks() > 0) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.DISARMED.get(),
                    spell.getDisarmDurationTicks(), 0, false, true, true), owner);
        }
        // A target killed by the hit ends the throw with a retract, and no miss cooldown is
        // started.
        if (!target.m_6084_()) {
            retract();
            return;
        }

        this.hooked = target;
        // Bosses are pulled only when the spell allows it.
        this.pullHooked = spell.pullsBosses() || !LevelingBridge.isBoss(target);
        // A grab needs the milestone, a non-boss target, no active throw protection, and no button
        // release since pressTick.
        this.grabbing = spell.hasMilestone("grab", spellLevel)
                && !LevelingBridge.isBoss(target)
                && !isProtected(target)
                && SpellCastManager.getLastReleaseTick(owner.m_20148_()) < pressTick;
        if (pullHooked) {
            target.m_8127_();
        }
        // Motion is cleared and the whip is placed at the target's mid-height before the state
        // change, so clients see it at the target.
        this.m_20256_(Vec3.f_82478_);
        followTarget(target);
        this.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        setState(STATE_HOOKED_ENTITY);
        sendImpact(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    /**
     * Server-only. A blacklisted block state counts as a miss; otherwise the whip anchors to the
     * block and later ticks pull the owner toward the anchor.
     */
    @Override
    protected void m_8060_(BlockHitResult result) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        ServerPlayer owner = ownerPlayer();
        if (owner == null) {
            this.m_146870_();
            return;
        }

        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        BlockPos pos = result.m_82425_();
        if (spell.isBlacklisted(this.m_9236_().m_8055_(pos))) {
            missed(owner);
            return;
        }

        this.anchorBlock = pos.m_7949_();
        this.anchorFace = result.m_82434_();
        // For example, a hit at x 10.0 on a face stepping +1 in x gives an anchor x of 10.35.
        this.anchor = result.m_82450_().m_82520_(
                anchorFace.m_122429_() * 0.35,
                anchorFace.m_122430_() * 0.35,
                anchorFace.m_122431_() * 0.35);
        owner.m_8127_();
        this.m_20256_(Vec3.f_82478_);
        // The whip sits at the block's centre, but the climb is steered by anchor, not by this
        // position.
        this.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        setState(STATE_HOOKED_BLOCK);
        SpellProgressionManager.onSpellBlockLatch(owner, spell, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        sendImpact(result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_);
    }

    /**
     * Starts only a fraction of the full cooldown; for example, a miss percent of 40 passes 0.4.
     */
    private void missed(ServerPlayer owner) {
        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        SpellCastManager.startPartialCooldown(owner, spell, spell.getMissCooldownPercent() / 100.0);
        retract();
    }

    /**
     * Drops the entity and item hooks so later ticks stop moving them. thrown is kept so the
     * landing can still be tracked.
     */
    private void retract() {
        this.m_20256_(Vec3.f_82478_);
        this.hooked = null;
        this.hookedItems = null;
        setState(STATE_RETRACT);
    }

    /**
     * Every state change restarts stateAge and the stall tracking.
     */
    private void setState(byte state) {
        this.f_19804_.m_135381_(DATA_STATE, state);
        this.stateAge = 0;
        this.bestDistance = Double.MAX_VALUE;
        this.stallTicks = 0;
    }

    /**
     * Sends the impact to players within 64 blocks of the point in this dimension.
     */
    private void sendImpact(double x, double y, double z) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, 64.0, this.m_9236_().m_46472_())),
                new SpellImpactPacket("adventurer_whip", x, y, z));
    }

    /**
     * Non-flying states skip the parent update entirely: the server runs the hooked logic and
     * clients do nothing more.
     */
    @Override
    public void m_8119_() {
        if (getState() != STATE_FLYING) {
            if (!this.m_9236_().m_5776_()) {
                serverHookedTick();
            }
            return;
        }
        if (flight == null) {
            flight = this.m_20184_();
        }

        // Checked before the parent update so that an item in the path is caught before a block or
        // entity hit can be registered this tick.
        if (!this.m_9236_().m_5776_() && tryHookItem()) {
            return;
        }

        super.m_8119_();
        // Restores the captured velocity only while still flying; a hit during the parent update
        // has already set motion to zero.
        if (getState() == STATE_FLYING && !this.m_213877_() && flight.m_82556_() > 1.0e-6) {
            this.m_20256_(flight);
        }
        if (this.m_9236_().m_5776_() || getState() != STATE_FLYING || this.m_213877_()) {
            return;
        }
        ServerPlayer owner = ownerPlayer();
        if (owner == null) {
            this.m_146870_();
            return;
        }
        // && binds tighter than ||, so being out of range (when a range is set) and exceeding the
        // lifetime are separate miss causes.
        if (originSet && this.m_20275_(originX, originY, originZ) > rangeSq
                || this.f_19797_ > AdventurerWhipSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            missed(owner);
        }
    }

    /**
     * Runs the branch for the current state. A missing or invalid owner removes the whip in every
     * state.
     */
    private void serverHookedTick() {
        stateAge++;
        ServerPlayer owner = ownerPlayer();
        if (owner == null) {
            this.m_146870_();
            return;
        }
        switch (getState()) {
            case STATE_HOOKED_ENTITY -> tickHookedEntity(owner);
            case STATE_HOOKED_BLOCK -> tickHookedBlock(owner);
            case STATE_BUNDLE -> tickBundle(owner);
            default -> {
                if (thrown != null) {
                    trackThrow(owner);
                }
                // The whip lingers RETRACT_TICKS ticks, but stays while a thrown target is still
                // tracked. trackThrow clears thrown after at most THROW_TRACK_TICKS.
                if (stateAge >= RETRACT_TICKS && thrown == null) {
                    this.m_146870_();
                }
            }
        }
    }

    /**
     * Sweeps the whip's box along this tick's motion, inflated by 0.85, and picks the item whose
     * margin-inflated box is entered nearest to the current position. The item is hooked only if
     * no block collider lies in between and no acceptable creature is closer along the path.
     */
    private boolean tryHookItem() {
        Vec3 motion = flight != null ? flight : this.m_20184_();
        if (motion.m_82556_() < 1.0e-6) {
            return false;
        }
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(motion);
        AABB sweep = this.m_20191_().m_82369_(motion).m_82400_(0.85);
        List<ItemEntity> items =
                this.m_9236_().m_6443_(ItemEntity.class, sweep, Entity::m_6084_);
        if (items.isEmpty()) {
            return false;
        }

        ItemEntity best = null;
        Vec3 bestHit = null;
        double bestSq = Double.MAX_VALUE;
        for (ItemEntity item : items) {
            AABB box = item.m_20191_().m_82400_(ITEM_CATCH_MARGIN);
            Vec3 hit;
            // A start position inside a box counts as a hit at distance zero.
            if (box.m_82390_(from)) {
                hit = from;
            } else {
                Optional<Vec3> clip = box.m_82371_(from, to);
                if (clip.isEmpty()) {
                    continue;
                }
                hit = clip.get();
            }
            double distanceSq = from.m_82557_(hit);
            if (distanceSq < bestSq) {
                bestSq = distanceSq;
                best = item;
                bestHit = hit;
            }
        }
        if (best == null) {
            return false;
        }

        // A block in the way cancels the catch and leaves the tick to the parent update.
        if (this.m_9236_().m_45547_(new ClipContext(
                from, bestHit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this))
                .m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        // A creature the whip could hit that is closer than the item takes priority.
        EntityHitResult creature = ProjectileUtil
                .m_37304_(this.m_9236_(), this, from, to, sweep, this::m_5603_);
        if (creature != null && from.m_82557_(creature.m_82450_()) < bestSq) {
            return false;
        }
        // Without a valid owner, the normal flow runs and its owner check removes the whip.
        ServerPlayer owner = ownerPlayer();
        if (owner == null) {
            return false;
        }

        hookItems(best);
        return true;
    }

    /**
     * Collects every live item within getItemGatherRadius of the first item's box. The first item
     * stays at index 0 and leads for as long as it is alive; a radius of 0 or less catches only
     * that item.
     */
    private void hookItems(ItemEntity first) {
        double radius = AdventurerWhipSpellDefinition.INSTANCE.getItemGatherRadius();
        List<ItemEntity> caught = new ArrayList<>();
        caught.add(first);
        if (radius > 0) {
            for (ItemEntity other : this.m_9236_().m_6443_(
                    ItemEntity.class, first.m_20191_().m_82400_(radius),
                    Entity::m_6084_)) {
                if (other != first) {
                    caught.add(other);
                }
            }
        }
        for (ItemEntity item : caught) {
            item.m_32061_();
        }

        this.hookedItems = caught;
        this.hooked = null;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(first.m_20185_(), first.m_20186_() + first.m_20206_() * 0.5, first.m_20189_());
        // Points the synced target at the first item.
        this.f_19804_.m_135381_(DATA_TARGET_ID, first.m_19879_());
        setState(STATE_HOOKED_ENTITY);
        sendImpact(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    /**
     * The whip follows the first live item in this level and retracts when none is left. After
     * three ticks, each item is pulled toward a point 0.3 above the owner's feet, and items within
     * 0.9 of it are stopped.
     */
    private void tickHookedItems(ServerPlayer owner) {
        ItemEntity lead = null;
        for (ItemEntity item : hookedItems) {
            if (item.m_6084_() && !item.m_213877_() && item.m_9236_() == this.m_9236_()) {
                lead = item;
                break;
            }
        }
        if (lead == null) {
            retract();
            return;
        }
        this.m_6034_(lead.m_20185_(), lead.m_20186_() + lead.m_20206_() * 0.5, lead.m_20189_());
        if (getTargetId() != lead.m_19879_()) {
            this.f_19804_.m_135381_(DATA_TARGET_ID, lead.m_19879_());
        }
        // The first three ticks of any hook leave the targets in place.
        if (stateAge < 3) {
            return;
        }

        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        Vec3 feet = owner.m_20182_().m_82520_(0, 0.3, 0);
        boolean travelling = false;
        double farthest = 0.0;
        for (ItemEntity item : hookedItems) {
            if (!item.m_6084_() || item.m_213877_() || item.m_9236_() != this.m_9236_()) {
                continue;
            }
            Vec3 delta = feet.m_82546_(item.m_20182_());
            double distance = delta.m_82553_();
            if (distance < ITEM_ARRIVED_DISTANCE) {
                item.m_20256_(Vec3.f_82478_);
                item.f_19812_ = true;
                continue;
            }
            travelling = true;
            farthest = Math.max(farthest, distance);
            // Speed grows with distance up to the pull speed. For example, at 2 blocks it is
            // 0.45*2+0.1 = 1.0 unless getPullSpeed is lower.
            double speed = Math.min(spell.getPullSpeed(), distance * 0.45 + 0.1);
            Vec3 velocity = delta.m_82490_(speed / distance);
            // Adds a small upward lift, larger on the ground, then clamps vertical speed to
            // -0.6..0.8.
            double vy = velocity.f_82480_ + (item.m_20096_() ? 0.12 : 0.04);
            item.m_20334_(velocity.f_82479_, Math.max(-0.6, Math.min(0.8, vy)), velocity.f_82481_);
            item.f_19812_ = true;
        }
        // Ends once nothing is travelling, after 3 + 2*pullMax ticks, or when the farthest item
        // stops closing in. Short-circuiting means stalled is first called at stateAge 6, so stall
        // tracking starts there.
        if (!travelling || stateAge > 3 + spell.getPullMaxTicks() * 2
                || stateAge > STALL_TICKS - 1 && stalled(farthest)) {
            retract();
        }
    }

    /**
     * The item branch takes priority. Otherwise a lost target, or one that has died, left this
     * level or been removed, ends the hook.
     */
    private void tickHookedEntity(ServerPlayer owner) {
        if (hookedItems != null) {
            tickHookedItems(owner);
            return;
        }
        LivingEntity target = this.hooked;
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            retract();
            return;
        }
        followTarget(target);
        // A target that may not be pulled only has the whip ride it for BOSS_HOLD_TICKS before it
        // retracts.
        if (!pullHooked) {
            if (stateAge >= BOSS_HOLD_TICKS) {
                retract();
            }
            return;
        }
        if (stateAge < 3) {
            return;
        }
        // The grab is tried once after the first three ticks. If the bound effect does not stick,
        // the normal pull continues.
        if (grabbing && startBundle(owner, target)) {
            return;
        }

        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        // The destination is a stop distance in front of the owner along the horizontal look
        // direction. When looking straight up or down, the direction from owner to target is used
        // instead; if both are degenerate, the destination is the owner's own position.
        Vec3 look = owner.m_20154_();
        Vec3 front = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (front.m_82556_() < 1.0e-4) {
            front = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1, 0, 1);
        }
        front = front.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : front.m_82541_();
        // Half of both widths is added so the pull stops short of the two bodies overlapping.
        double stop = spell.getPullStopDistance() + (target.m_20205_() + owner.m_20205_()) * 0.5;
        Vec3 feet = owner.m_20182_().m_82549_(front.m_82490_(stop));
        Vec3 delta = feet.m_82546_(target.m_20182_());
        double distance = delta.m_82553_();

        // When the pull finishes, the target keeps 30% of its horizontal motion and all of its
        // vertical motion.
        if (stateAge > 3 + spell.getPullMaxTicks() || distance < 0.5 || stalled(distance)) {
            target.m_20256_(target.m_20184_().m_82542_(0.3, 1, 0.3));
            target.f_19864_ = true;
            retract();
            return;
        }

        // For example, at distance 4 the speed is min(pullSpeed, 1.9), and it is aimed along
        // delta.
        double speed = Math.min(spell.getPullSpeed(), distance * 0.45 + 0.1);
        Vec3 velocity = delta.m_82490_(speed / distance);
        double vy = velocity.f_82480_ + (target.m_20096_() ? 0.18 : 0.06);
        target.m_20334_(velocity.f_82479_, Math.max(-0.6, Math.min(0.8, vy)), velocity.f_82481_);
        target.f_19864_ = true;
        target.f_19789_ = 0.0f;
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Retracts when the anchor is missing or the anchor block's collision shape is empty. The
     * destination depends on the hit face: the top face uses the anchor itself, the bottom face
     * hangs the owner's height plus 0.1 below it, and side faces use 1.1 below it.
     */
    private void tickHookedBlock(ServerPlayer owner) {
        if (this.anchor == null || this.m_9236_().m_8055_(anchorBlock)
                .m_60812_(this.m_9236_(), anchorBlock).m_83281_()) {
            retract();
            return;
        }
        if (stateAge < 3) {
            return;
        }

        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        Vec3 feet = switch (anchorFace) {
            case UP -> anchor;
            case DOWN -> anchor.m_82492_(0, owner.m_20206_() + 0.1, 0);
            default -> anchor.m_82492_(0, 1.1, 0);
        };
        Vec3 delta = feet.m_82546_(owner.m_20182_());
        double distance = delta.m_82553_();

        // The climb ends after 3 + climbMax ticks, within 0.8 of the destination, or on a stall.
        if (stateAge > 3 + spell.getClimbMaxTicks() || distance < 0.8 || stalled(distance)) {
            finishClimb(owner, spell, distance);
            return;
        }

        // For example, at distance 6 the speed is min(climbSpeed, 3.2). A 0.08 upward bias is
        // added and vertical speed is clamped to -0.6..1.0.
        double speed = Math.min(spell.getClimbSpeed(), distance * 0.5 + 0.2);
        Vec3 velocity = delta.m_82490_(speed / distance);
        owner.m_20334_(velocity.f_82479_, Math.max(-0.6, Math.min(1.0, velocity.f_82480_ + 0.08)), velocity.f_82481_);
        owner.f_19864_ = true;
        owner.f_19789_ = 0.0f;
    }

    private void finishClimb(ServerPlayer owner, AdventurerWhipSpellDefinition spell, double distance) {
        owner.f_19789_ = 0.0f;
        // A side anchor with two free blocks above it is a ledge: hop the owner onto it.
        // Otherwise the owner's horizontal motion is damped.
        boolean side = anchorFace.m_122434_().m_122479_();
        BlockPos above = anchorBlock.m_7494_();
        // Only an anchor closer than 2.0 qualifies as a ledge.
        boolean ledge = side && distance < 2.0
                && this.m_9236_().m_8055_(above).m_60812_(this.m_9236_(), above).m_83281_()
                && this.m_9236_().m_8055_(above.m_7494_()).m_60812_(this.m_9236_(), above.m_7494_()).m_83281_();
        if (ledge) {
            // The hop moves 0.22 against the face direction, that is, into the wall above the
            // block.
            double into = 0.22;
            owner.m_20334_(-anchorFace.m_122429_() * into, spell.getClimbHopStrength(),
                    -anchorFace.m_122431_() * into);
        } else {
            owner.m_20256_(owner.m_20184_().m_82542_(0.2, 0, 0.2));
        }
        owner.f_19864_ = true;
        retract();
    }

    /**
     * Progress counts only when the distance falls more than 0.05 below the best so far. For
     * example, with a best of 5.00, a reading of 4.97 is a stall tick. Six stall ticks in a row
     * return true. The first call always records progress because the best starts at MAX_VALUE.
     */
    private boolean stalled(double distance) {
        if (distance < bestDistance - 0.05) {
            bestDistance = distance;
            stallTicks = 0;
            return false;
        }
        return ++stallTicks >= STALL_TICKS;
    }

    /**
     * Keeps the whip at the target's mid-height.
     */
    private void followTarget(LivingEntity target) {
        this.m_6034_(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_());
    }

    /**
     * Applies WHIP_BOUND and reads it back. If the target does not end up with a positive
     * duration, returns false and the caller pulls normally. holdTicks comes from the applied
     * effect, not from the spell value.
     */
    private boolean startBundle(ServerPlayer owner, LivingEntity target) {
        this.grabbing = false;
        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        target.m_147207_(new MobEffectInstance(ModMobEffects.WHIP_BOUND.get(),
                spell.getGrabHoldTicks(), 0, false, true, true), owner);
        MobEffectInstance bound = target.m_21124_(ModMobEffects.WHIP_BOUND.get());
        if (bound == null || bound.m_19557_() <= 0) {
            return false;
        }

        this.holder = owner;
        this.holdTicks = bound.m_19557_();
        this.holdStartTick = this.m_9236_().m_46467_();
        this.liftFrom = target.m_20182_();
        this.swinging = false;
        this.bundleArrived = false;
        // Dismount the target and let it float while it is carried.
        target.m_8127_();
        // The gravity flag is changed only when it is not already set, and the marker records this
        // change.
        if (!target.m_20068_()) {
            target.m_20242_(true);
            target.getPersistentData().m_128379_(GRAVITY_MARKER, true);
        }
        setState(STATE_BUNDLE);
        SpellCastManager.broadcastHoldState(owner, "adventurer_whip", this.holdTicks, true);
        this.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(), SoundEvents.f_12087_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    /**
     * A null target gives distance 0 but is then caught by lost. Before arrival the leash is 32
     * blocks plus a time limit of lift + grace ticks; after arrival it is 8 blocks.
     */
    private void tickBundle(ServerPlayer owner) {
        LivingEntity target = this.hooked;
        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        double distanceSq = target == null ? 0.0 : target.m_20280_(owner);
        if (!bundleArrived && distanceSq < BUNDLE_ARRIVED_DISTANCE_SQ) {
            bundleArrived = true;
        }
        boolean lost = target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_();
        boolean tooFar = bundleArrived ? distanceSq > BUNDLE_BREAK_DISTANCE_SQ
                : distanceSq > BUNDLE_TRAVEL_BREAK_DISTANCE_SQ || stateAge > spell.getGrabLiftTicks() + BUNDLE_ARRIVE_GRACE_TICKS;
        if (lost || tooFar) {
            endHold();
            retract();
            return;
        }
        followTarget(target);

        long now = this.m_9236_().m_46467_();
        // After release, the eased fraction k moves the target along a curve from swingFrom, over
        // the head slightly behind it, to 1.2 in front of the owner and 1.6 up. The throw happens
        // when k reaches 1.
        if (swinging) {
            swingAge++;
            double k = Math.min(1.0, (double) swingAge / spell.getGrabSwingTicks());
            Vec3 high = overHead(owner, -0.2);
            steer(target, bezier(swingFrom, high, frontPoint(owner), smooth(k)));
            if (k >= 1.0) {
                throwTarget(owner, target, spell);
            }
            return;
        }

        // A release at or after holdStartTick starts the swing. For example, a release 30 ticks
        // into a 60-tick hold passes a fraction of 0.5; Math.max guards against dividing by zero.
        if (SpellCastManager.getLastReleaseTick(owner.m_20148_()) >= holdStartTick) {
            this.throwRatio = spell.getGrabThrowRatioPercent(spellLevel,
                    (double) (now - holdStartTick) / Math.max(1, holdTicks));
            this.swinging = true;
            this.swingAge = 0;
            this.swingFrom = target.m_20182_();
            SpellCastManager.broadcastHoldState(owner, "adventurer_whip", 0, false);
            return;
        }
        // If the effect is gone or the hold has run out without a release, the carry ends without
        // a throw.
        if (!target.m_21023_(ModMobEffects.WHIP_BOUND.get()) || now - holdStartTick >= holdTicks) {
            endHold();
            retract();
            return;
        }

        // During the lift ticks the target arcs from liftFrom over the head to the carry point
        // behind the shoulder (0.25 right, 0.8 up, 0.95 back), then stays at that point.
        int lift = spell.getGrabLiftTicks();
        Vec3 hold;
        if (stateAge < lift) {
            double k = smooth((double) stateAge / lift);
            hold = bezier(liftFrom, overHead(owner, 0.3), bundlePoint(owner), k);
        } else {
            hold = bundlePoint(owner);
        }
        steer(target, hold);
    }

    /**
     * The direction uses the owner's two rotation angles, with getGrabThrowLiftDegrees subtracted
     * from the first. Setting thrown before retract lets the retract branch keep tracking the
     * landing.
     */
    private void throwTarget(ServerPlayer owner, LivingEntity target, AdventurerWhipSpellDefinition spell) {
        endHold();
        Vec3 direction = Vec3.m_82498_(
                (float) (owner.m_146909_() - spell.getGrabThrowLiftDegrees()), owner.m_146908_());
        target.m_20256_(direction.m_82490_(spell.getGrabThrowSpeed()));
        target.f_19864_ = true;
        target.f_19789_ = 0.0f;
        target.m_6703_(owner);
        target.m_6598_(owner);
        protect(target, spell.getGrabProtectionTicks());
        this.m_9236_().m_6263_(null, owner.m_20185_(), owner.m_20188_(), owner.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 0.7f);
        this.thrown = target;
        this.thrownAge = 0;
        retract();
    }

    /**
     * Returns silently without damage if the target becomes invalid or the tracking window
     * expires. The landing damage is dealt once, because thrown is cleared first.
     */
    private void trackThrow(ServerPlayer owner) {
        LivingEntity target = this.thrown;
        thrownAge++;
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_()
                || thrownAge > THROW_TRACK_TICKS) {
            this.thrown = null;
            return;
        }
        // Give the launch a tick before checking for a landing.
        if (thrownAge < 2) {
            return;
        }
        // Any one of these five checks on the target counts as a landing.
        boolean impact = target.m_20096_() || target.f_19862_ || target.f_19863_
                || target.m_20069_() || target.m_20077_();
        if (!impact) {
            return;
        }

        this.thrown = null;
        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        boolean hit;
        // On the bridge path, base damage is 0 and the whole hit comes from the ratio fixed at
        // release.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, this, 0, throwRatio,
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(this.m_269291_().m_269390_(this, owner),
                    (float) spell.getGrabThrowStandaloneDamage());
        }
        if (hit) {
            SpellProgressionManager.onSpellHit(owner, spell, target);
        }
        sendImpact(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_());
    }

    /**
     * Removes the bound effect and restores gravity only if this whip changed it. The release
     * broadcast goes out once, and is skipped when the player's m_9232_ check is true.
     */
    private void endHold() {
        LivingEntity target = this.hooked;
        if (target != null) {
            target.m_21195_(ModMobEffects.WHIP_BOUND.get());
            restoreGravity(target);
        }
        ServerPlayer player = this.holder;
        this.holder = null;
        if (player != null && !player.m_9232_()) {
            SpellCastManager.broadcastHoldState(player, "adventurer_whip", 0, false);
        }
    }

    /**
     * Server-side cleanup so that a whip removed mid-carry does not leave its target bound or
     * without gravity.
     */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (this.m_9236_().m_5776_()) {
            return;
        }
        if (holder != null || getState() == STATE_BUNDLE) {
            endHold();
        }
    }

    /**
     * Beyond 2.5 blocks the target moves at a fixed 1.5 per tick; closer in, it covers 60% of the
     * remaining gap. For example, a gap of 4 gives 1.5, and a gap of 2 gives 1.2.
     */
    private static void steer(LivingEntity target, Vec3 point) {
        Vec3 delta = point.m_82546_(target.m_20182_());
        double length = delta.m_82553_();
        Vec3 velocity = length > 2.5 ? delta.m_82490_(1.5 / length) : delta.m_82490_(0.6);
        target.m_20256_(velocity);
        target.f_19864_ = true;
        target.f_19789_ = 0.0f;
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    private static Vec3 bundlePoint(ServerPlayer owner) {
        return local(owner, 0.25, 0.8, -0.95);
    }

    private static Vec3 frontPoint(ServerPlayer owner) {
        return local(owner, 0.0, 1.6, 1.2);
    }

    private static Vec3 overHead(ServerPlayer owner, double forward) {
        return local(owner, 0.1, owner.m_20206_() + 1.5, forward);
    }

    /**
     * Converts right, up and forward offsets in the owner's yaw frame to a world point; pitch is
     * ignored. Forward is (-sin yaw, cos yaw) and right is (-cos yaw, -sin yaw), so yaw 0 gives
     * forward +z and right -x.
     */
    private static Vec3 local(ServerPlayer owner, double right, double up, double forward) {
        double yaw = Math.toRadians(owner.m_146908_());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        return owner.m_20182_().m_82520_(rx * right + fx * forward, up, rz * right + fz * forward);
    }

    /**
     * Quadratic curve through the control point's pull. For example, k 0.5 gives 0.25*start +
     * 0.5*control + 0.25*end.
     */
    private static Vec3 bezier(Vec3 start, Vec3 control, Vec3 end, double k) {
        double u = 1.0 - k;
        return start.m_82490_(u * u).m_82549_(control.m_82490_(2 * u * k)).m_82549_(end.m_82490_(k * k));
    }

    /**
     * Clamps to 0..1, then eases. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smooth(double x) {
        double c = Math.max(0.0, Math.min(1.0, x));
        return c * c * (3.0 - 2.0 * c);
    }

    /**
     * Expired entries are removed lazily on lookup.
     */
    private boolean isProtected(LivingEntity target) {
        Long until = PROTECTED_UNTIL.get(target.m_20148_());
        if (until == null) {
            return false;
        }
        if (until > this.m_9236_().m_46467_()) {
            return true;
        }
        PROTECTED_UNTIL.remove(target.m_20148_());
        return false;
    }

    /**
     * Expired entries are swept only when the map holds more than 256; a new throw overwrites any
     * earlier entry for the same entity.
     */
    private void protect(LivingEntity target, int ticks) {
        if (ticks <= 0) {
            return;
        }
        long now = this.m_9236_().m_46467_();
        if (PROTECTED_UNTIL.size() > 256) {
            PROTECTED_UNTIL.values().removeIf(until -> until <= now);
        }
        PROTECTED_UNTIL.put(target.m_20148_(), now + ticks);
    }

    private static void restoreGravity(LivingEntity target) {
        if (!target.getPersistentData().m_128471_(GRAVITY_MARKER)) {
            return;
        }
        target.getPersistentData().m_128473_(GRAVITY_MARKER);
        target.m_20242_(false);
    }

    /**
     * Lets other code undo the gravity change on a player; does nothing unless the marker is
     * present.
     */
    public static void restoreGravityIfMarked(ServerPlayer player) {
        restoreGravity(player);
    }

    /**
     * Returns null unless the owner is a living, non-removed ServerPlayer in this level that fails
     * the m_5833_ check. Callers treat null as a reason to remove the whip.
     */
    private ServerPlayer ownerPlayer() {
        Entity owner = m_19749_();
        if (owner instanceof ServerPlayer player && player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && player.m_9236_() == this.m_9236_()) {
            return player;
        }
        return null;
    }
}
