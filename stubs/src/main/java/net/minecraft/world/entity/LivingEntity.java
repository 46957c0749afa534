// Stand-in for Minecraft: net.minecraft.world.entity.LivingEntity, only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Health from the max-health attribute, damage with Forge's attack/hurt/damage/death events, invulnerability
 * ticks, absorption, mob effects that tick down, knockback, falls and jumps, equipment by slot, and a
 * simple travel step (gravity, friction) on the flat world.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    protected boolean f_20899_;
    public int f_20919_;

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private boolean dead;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTimestamp;
    private int swingTime = -1;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        if (supplier == null) supplier = m_21183_().m_22265_();
        for (Map.Entry<Attribute, Double> e : supplier.values().entrySet()) {
            attributes.put(e.getKey(), new AttributeInstance(e.getKey(), e.getValue()));
        }
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22268_(Attributes.f_22276_, Attributes.f_22276_.m_22082_())
                .m_22268_(Attributes.f_22278_, Attributes.f_22278_.m_22082_())
                .m_22268_(Attributes.f_22279_, Attributes.f_22279_.m_22082_());
    }

    // ---- attributes and health ----

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22135_() : attribute.m_22082_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        if (health > 0.0F) m_21153_(health + amount);
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    public boolean m_6162_() {
        return false;
    }

    /** No beds, ladders or elytra exist in the flat world. */
    public boolean m_5803_() {
        return false;
    }

    public boolean m_6147_() {
        return false;
    }

    public boolean m_21255_() {
        return false;
    }

    public boolean m_6040_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    // ---- damage and death ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        // No shield blocking is checked here, unlike Minecraft, where a raised shield can stop the
        // hit.
        boolean freshHit = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            freshHit = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.lastHurtMob = this;
            living.lastHurtMobTimestamp = living.f_19797_;
        }
        if (attacker instanceof Player player) m_6598_(player);
        if (freshHit) {
            f_19812_ = true;
            Entity direct = source.m_7640_();
            if (direct != null && direct != this) {
                double dx = direct.m_20185_() - m_20185_();
                double dz = direct.m_20189_() - m_20189_();
                if (dx * dx + dz * dz < 1.0E-8) dx = (m_217043_().m_188500_() - m_217043_().m_188500_()) * 0.01;
                m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Hurt event, absorption, damage event, then the health change (logged). */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        // Armor, enchantments and the Resistance effect reduce nothing before absorption here,
        // unlike Minecraft, whose damage step applies those reductions first.
        float afterAbsorption = Math.max(amount - absorptionAmount, 0.0F);
        m_7911_(absorptionAmount - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorption = damage.getAmount();
        if (afterAbsorption == 0.0F) return;
        float before = health;
        m_21153_(health - afterAbsorption);
        Entity attacker = source.m_7639_();
        host.Log.line("damage", String.format(Locale.ROOT, "%s took %.1f %s%s, health %.1f/%.1f", m_7755_().getString(), Math.min(afterAbsorption, before),
                source.m_19385_(), attacker != null && attacker != this ? " from " + attacker.m_7755_().getString() : "",
                health, m_21233_()));
    }

    /** Death event (cancelling keeps it alive), then it is marked dead and removed 20 ticks later. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        // Only this flag and the log line follow: no loot or experience drops and no kill credit
        // for the killer, unlike Minecraft's death handling.
        dead = true;
        Entity killer = source.m_7639_();
        host.Log.line("death", m_7755_().getString() + " died (" + source.m_19385_() + ")"
                + (killer != null && killer != this ? " killed by " + killer.m_7755_().getString() : ""));
    }

    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().genericKill(), Float.MAX_VALUE);
    }

    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public void m_6598_(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTimestamp = f_19797_;
    }

    @Nullable

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    @Nullable

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) return;
        f_19864_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    @Override
    protected void landedAfterFall(float distance) {
        m_142535_(distance, 1.0F, m_269291_().fall());
    }

    /** Fall event; then 1 damage per block beyond 3 (times the multiplier). */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump Boost does not shorten the fall in this stub, unlike Minecraft, which subtracts it
        // from the distance first; e.g. distance 5.5 with multiplier 1 gives ceil(2.5) = 3 damage.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    // ---- effects ----

    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old == null ? null : new MobEffectInstance(old), instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            instance.m_19544_().addAttributeModifiers(this, instance.m_19564_());
            logEffect("+", instance);
            return true;
        }
        int oldAmplifier = old.m_19564_();
        if (old.m_19558_(instance)) {
            refreshModifiers(old, oldAmplifier);
            logEffect("~", old);
            return true;
        }
        return false;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance current = activeEffects.get(effect);
        MobEffectEvent.Remove event = current != null ? new MobEffectEvent.Remove(this, current) : new MobEffectEvent.Remove(this, effect);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.removeAttributeModifiers(this, removed.m_19564_());
        logEffect("-", removed);
        return true;
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** Server side: each effect does its tick work and counts down; those that run out fire Expired and go. */
    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            int amplifier = instance.m_19564_();
            if (!instance.m_19552_(this, () -> refreshModifiers(instance, amplifier)) && activeEffects.get(effect) == instance) {
                MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
                activeEffects.remove(effect);
                effect.removeAttributeModifiers(this, instance.m_19564_());
                logEffect("-", instance);
            }
        }
    }

    private void refreshModifiers(MobEffectInstance instance, int oldAmplifier) {
        instance.m_19544_().removeAttributeModifiers(this, oldAmplifier);
        instance.m_19544_().addAttributeModifiers(this, instance.m_19564_());
    }

    private void logEffect(String change, MobEffectInstance instance) {
        if (!m_9236_().m_5776_()) host.Log.line("effect", m_7755_().getString() + " " + change + instance);
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Starts using the held item: food takes 32 ticks, then it is eaten (see m_8095_). */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || !useItem.m_41619_()) return;
        useItem = stack;
        useItemHand = hand;
        // The duration is fixed, 32 for any food and 72000 otherwise, instead of the item's own
        // use duration, and no Start or Tick use events are posted, unlike Forge.
        useItemRemaining = stack.m_41614_() ? 32 : 72000;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** Finishes using the item (food is eaten) and posts LivingEntityUseItemEvent.Finish, whose result goes back in the hand. */
    protected void m_8095_() {
        ItemStack used = useItem.m_41777_();
        ItemStack result = useItem.m_41614_() ? m_5584_(m_9236_(), useItem) : useItem;
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, used, 0, result);
        MinecraftForge.EVENT_BUS.post(event);
        host.Log.line("item", m_7755_().getString() + " finished using " + used);
        m_21008_(useItemHand, event.getResultStack());
        m_5810_();
    }

    /** Eats one of the stack (creative players keep it). */
    public ItemStack m_5584_(Level level, ItemStack stack) {
        // Only the count drops here: no nutrition, food effects or eating sound, unlike Minecraft.
        if (!(this instanceof Player player && player.m_7500_())) stack.m_41774_(1);
        return stack;
    }

    public HumanoidArm getMainArm() {
        return m_5737_();
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    /** Starts the arm swing (only an animation: it lasts 6 ticks). */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        swingTime = 0;
    }

    // ---- looks and rotation ----

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        // No 128-block distance limit is checked before the ray clip, unlike Minecraft, which
        // reports no line of sight beyond it.
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return m_6431_(pose, dimensions);
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    // ---- sounds (nothing is played) ----

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        // Null where Minecraft returns its generic hurt and death sounds.
        return null;
    }

    @Nullable
    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        // Fixed pitch, where Minecraft varies it randomly and raises it for babies.
        return 1.0F;
    }

    protected boolean m_6125_() {
        return true;
    }

    public boolean m_6149_() {
        return true;
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_19802_ > 0) f_19802_--;
        if (swingTime >= 0 && ++swingTime >= 6) swingTime = -1;
        if (dead || m_21224_()) {
            m_6153_();
            return;
        }
        if (health > m_21233_()) m_21153_(m_21233_());
        if (!m_9236_().m_5776_()) {
            m_21217_();
            if (!useItem.m_41619_()) {
                if (m_21120_(useItemHand) != useItem) m_5810_();
                else if (--useItemRemaining <= 0) m_8095_();
            }
        }
        m_8107_();
    }

    /** Jumps when asked, runs the server-side AI, then travels. */
    protected void m_8107_() {
        // Jumps on every tick the flag is set while grounded or in water, without the 10-tick
        // delay Minecraft keeps between jumps.
        if (f_20899_ && (m_20096_() || m_20069_())) m_6135_();
        if (!m_9236_().m_5776_()) m_6140_();
        m_6138_();
        travel();
    }

    protected void m_6140_() {
    }

    /** Entities do not push each other in this world. */
    protected void m_6138_() {
    }

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    protected void m_6135_() {
        Vec3 motion = m_20184_();
        // Fixed upward speed with no Jump Boost bonus or sprint push, unlike Minecraft's jump.
        m_20334_(motion.f_82479_, 0.42, motion.f_82481_);
        f_19864_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** Moves by the motion, then applies gravity (slow falling: 0.01, no fall distance) and air/ground friction. */
    protected void travel() {
        Vec3 motion = m_20184_();
        if (Math.abs(motion.f_82479_) < 0.003) motion = new Vec3(0.0, motion.f_82480_, motion.f_82481_);
        if (Math.abs(motion.f_82480_) < 0.003) motion = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
        if (Math.abs(motion.f_82481_) < 0.003) motion = new Vec3(motion.f_82479_, motion.f_82480_, 0.0);
        double gravity = 0.08;
        if (motion.f_82480_ <= 0.0 && m_21023_(MobEffects.f_19591_)) {
            gravity = 0.01;
            f_19789_ = 0.0F;
        }
        // Only the current motion moves the entity: steering input and the movement-speed
        // attribute add nothing, unlike Minecraft's travel.
        m_20256_(motion);
        move(motion);
        Vec3 after = m_20184_();
        double friction = m_20096_() ? 0.546 : 0.91;
        double y = m_20068_() ? after.f_82480_ * 0.98 : (after.f_82480_ - gravity) * 0.98;
        m_20334_(after.f_82479_ * friction, y, after.f_82481_ * friction);
    }
}
