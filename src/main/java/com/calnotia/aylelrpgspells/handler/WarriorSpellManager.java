/*
 * Runs the server-side logic of the warrior melee spells: whirlwind spins, travelling shockwave
 * lines, delayed execute and unleashed strikes, the rage bar, and the leap with its landing slam.
 * Each start or queue method records per-cast state in a static map or list. onServerTick then
 * advances every entry once per tick and drops it when its tick method returns false. Every hit
 * goes through canStrike and then strike, which deal damage through LevelingBridge when it is
 * loaded and as a plain player attack otherwise. Death, logout and dimension change call stopAll
 * to discard a player's state. isIdle lets every handler return early while nothing is tracked.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.ShockwaveGroundPacket;
import com.calnotia.aylelrpgspells.network.WarriorRagePacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorUnleashedSpellDefinition;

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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class WarriorSpellManager {

    /**
     * Warrior weapon stance, derived from the melee weapons the caster holds.
     */
    public enum Stance {
        ONE_HAND("one"),
        DUAL("dual"),
        TWO_HANDED("two");

        /**
         * Appended after an underscore by gesture, so the same base id yields one gesture id per
         * stance.
         */
        private final String suffix;

        Stance(String suffix) {
            this.suffix = suffix;
        }

        /**
         * The gesture id for {@code base}: base + "_" + the stance's suffix.
         */
        public String gesture(String base) {
            // Example: Stance.DUAL.gesture("slash") returns "slash_dual", and TWO_HANDED gives
            // "slash_two".
            return base + "_" + suffix;
        }
    }

    /** Leveling-mod weapon types that count as melee weapons for the warrior spells. */
    private static final Set<String> MELEE_TYPES = Set.of(
            "EPEE_1_MAIN", "DAGUE", "HACHE_1_MAIN", "MASSE_1_MAIN", "FAUX_1_MAIN",
            "EPEE_2_MAINS", "HACHE_2_MAINS", "MASSE_2_MAINS", "FAUX_2_MAINS",
            "LANCE", "TRIDENT");

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WarriorSpellManager() {
    }

    // ==================================================================
    // Melee-weapon gating + stances
    // ==================================================================

    /**
     * The warrior stance derived from what the caster holds: a two-handed main-hand
     * weapon = TWO_HANDED; a one-handed main-hand weapon plus a one-handed melee weapon
     * in the off-hand = DUAL; otherwise ONE_HAND.
     *
     * @return the stance, or null when no melee weapon is held in the main hand
     */
    public static Stance stanceOf(LivingEntity caster) {
        // The main hand is checked first: a melee weapon held only in the off-hand still yields
        // null and counts as unarmed.
        ItemStack main = caster.m_21205_();
        if (!isMeleeWeapon(main)) {
            return null;
        }
        // A two-handed main-hand weapon decides the stance before the off-hand is read, so a
        // trident main hand with a sword off-hand is TWO_HANDED.
        if (isTwoHanded(main)) {
            return Stance.TWO_HANDED;
        }
        ItemStack off = caster.m_21206_();
        // The off-hand weapon must be melee and one-handed: a sword main hand with a trident
        // off-hand is ONE_HAND, because a trident counts as two-handed.
        return (isMeleeWeapon(off) && !isTwoHanded(off)) ? Stance.DUAL : Stance.ONE_HAND;
    }

    /** True when the stack is a Leveling-mod melee weapon type, or else a sword/axe/trident. */
    public static boolean isMeleeWeapon(ItemStack stack) {
        // Null and empty stacks are rejected before the Leveling bridge is asked for a type.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        String type = LevelingBridge.getWeaponTypeName(stack);
        // When the bridge reports a type, that type alone decides. A typed item outside
        // MELEE_TYPES is rejected even if it is a SwordItem. The vanilla class check runs only
        // when the bridge returns null.
        if (type != null) {
            return MELEE_TYPES.contains(type);
        }
        Item item = stack.m_41720_();
        return item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem;
    }

    private static boolean isTwoHanded(ItemStack stack) {
        String type = LevelingBridge.getWeaponTypeName(stack);
        if (type != null) {
            // Every "_2_MAINS" type plus LANCE and TRIDENT is two-handed. DAGUE and the "_1_MAIN"
            // types are one-handed.
            return type.endsWith("_2_MAINS") || "LANCE".equals(type) || "TRIDENT".equals(type);
        }
        // Without a bridge type, only a trident is two-handed, so vanilla swords and axes always
        // give ONE_HAND or DUAL.
        return stack.m_41720_() instanceof TridentItem;
    }

    /** Chat message for a warrior spell cast without a melee weapon. */
    public static Component needsWeaponMessage(ISpellDefinition spell) {
        // The spell's translated name is passed as the message argument, so one key serves every
        // warrior spell.
        return Component.m_237110_("message.aylelrpgspells.cast.needs_melee_weapon",
                Component.m_237115_(spell.getNameKey()));
    }

    // ==================================================================
    // Shared strike application
    // ==================================================================

    /** True when the entity is a living warrior-spell target (not self, not a spectator, ...). */
    private static boolean canStrike(ServerPlayer owner, LivingEntity target) {
        // These local exclusions run before the shared affect check: the caster itself, dead or
        // spectating entities and armor stands never qualify, so no warrior spell can hit its own
        // caster.
        if (target == owner || !target.m_6084_() || target.m_5833_() || target instanceof ArmorStand) {
            return false;
        }
        if (target instanceof Player player && player.m_7500_()) {
            return false;
        }
        // SpellCastManager.canAffect decides every case the local checks above leave open.
        return SpellCastManager.canAffect(owner, target);
    }

    /**
     * Applies one warrior-spell strike through the Leveling bridge when it is loaded; in
     * standalone mode a plain player attack is dealt instead. A hit is reported to the
     * progression layer and, with a positive bleed percent, also applies a bleed.
     *
     * @return true when the target was hit
     */
    private static boolean strike(ServerPlayer owner, ISpellDefinition spell, int level, LivingEntity target,
                                  double factor, double bleedPercent) {
        // Each path applies factor uniformly. With the bridge, base 10 and ratio 40% at factor 0.5
        // become 5 and 20%. Standalone, only getStandaloneDamage is scaled.
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(level) * factor, spell.getRatioPercent(level) * factor,
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(owner.m_269291_().m_269075_(owner),
                    (float) (spell.getStandaloneDamage(level) * factor));
        }
        // Progression and bleed react only to a landed hit. A strike the bridge or the damage call
        // rejects returns false and leaves no trace.
        if (hit) {
            SpellProgressionManager.onSpellHit(owner, spell, target);
            // Bleed needs both a positive percent and the bridge. Its duration always comes from
            // the unleashed spell definition, whichever spell delivered the strike.
            if (bleedPercent > 0 && LevelingBridge.isLoaded()) {
                LevelingBridge.applyBleed(owner, target,
                        LevelingBridge.computePowerBasedAlterationDamage(owner, target, bleedPercent, true),
                        WarriorUnleashedSpellDefinition.INSTANCE.getBleedDurationTicks());
            }
        }
        return hit;
    }

    /** Stuns the target with the stun status effect, honoring the per-spell boss toggle. */
    private static void stun(ServerPlayer owner, LivingEntity target, int ticks, boolean affectBosses) {
        // A zero or negative duration means no stun. leapSlam passes 0 when the stun milestone is
        // missing, so this guard is what switches the stun off.
        if (ticks <= 0 || !target.m_6084_()) {
            return;
        }
        // Bosses are skipped unless the caller opts in. The shockwave uplift always passes false,
        // while the leap reads a config toggle.
        if (!affectBosses && LevelingBridge.isBoss(target)) {
            return;
        }
        // Amplifier 0, with the owner passed as the effect's source entity.
        target.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), ticks, 0, false, true, true), owner);
    }

    // ==================================================================
    // Whirlwind
    // ==================================================================

    /** Modifier id of the movement-speed slow the whirlwind lays on the caster. */
    private static final UUID WHIRLWIND_SLOW_UUID = UUID.fromString("9e4c2a17-3b6d-4f80-a1c5-7d2e8b9f0a36");

    /** Ticks before the spin starts; each spin then lasts SPIN_PERIOD ticks. */
    public static final int SPIN_START = 4;
    /**
     * With SPIN_START 4, SPIN_PERIOD 10 and SPIN_HIT_OFFSET 5, hits land at ages 9, 19, 29 and so
     * on, one per spin.
     */
    public static final int SPIN_PERIOD = 10;
    /** Tick within each spin period on which damage and the hit sound fire. */
    public static final int SPIN_HIT_OFFSET = 5;

    /**
     * One whirlwind per player, keyed by UUID. Starting again overwrites the entry instead of
     * adding a second one.
     */
    private static final Map<UUID, Whirlwind> WHIRLWINDS = new HashMap<>();

    private static final class Whirlwind {
        final ServerPlayer player;
        final ISpellDefinition spell;
        final int level;
        final int spins;
        final double radius;
        final double bleedPercent;
        /**
         * Pre-incremented in tickWhirlwind, so the first tick sees age 1.
         */
        int age;

        Whirlwind(ServerPlayer player, ISpellDefinition spell, int level, int spins, double radius,
                  double bleedPercent) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.spins = spins;
            this.radius = radius;
            this.bleedPercent = bleedPercent;
        }
    }

    /** Starts a whirlwind of {@code spins} spins; slows the caster for its duration. */
    public static void startWhirlwind(ServerPlayer player, ISpellDefinition spell, int level, int spins,
                                      double radius, double slowPercent, double bleedPercent) {
        // Spins are clamped to at least 1, so a zero or negative count still gives one hit and a
        // finite duration.
        WHIRLWINDS.put(player.m_20148_(), new Whirlwind(player, spell, level, Math.max(1, spins), radius,
                bleedPercent));
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            // Any earlier slow with the same id is removed first, so the add never meets a
            // modifier of the same id, and a slowPercent of 0 leaves the caster unslowed.
            speed.m_22120_(WHIRLWIND_SLOW_UUID);
            if (slowPercent > 0) {
                // MULTIPLY_TOTAL with -percent/100: a 40% slow multiplies speed by 0.6. The 100
                // cap stops the multiplier below -1, so 100% or more freezes movement and never
                // reverses it.
                speed.m_22118_(new AttributeModifier(WHIRLWIND_SLOW_UUID,
                        "aylelrpgspells_whirlwind_slow", -Math.min(100.0, slowPercent) / 100.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    public static boolean isWhirlwinding(Player player) {
        // The isEmpty test is a cheap early out for the common case with no active whirlwinds.
        return !WHIRLWINDS.isEmpty() && WHIRLWINDS.containsKey(player.m_20148_());
    }

    private static boolean tickWhirlwind(Whirlwind w) {
        ServerPlayer player = w.player;
        // The spin aborts if the caster dies, is removed or no longer holds a melee main-hand
        // weapon. The false return makes onServerTick call endWhirlwind, so the slow is lifted and
        // the cooldown still starts.
        if (!player.m_6084_() || player.m_213877_() || stanceOf(player) == null) {
            return false;
        }
        int t = ++w.age;
        int sinceStart = t - SPIN_START;
        // Example with spins 2: sinceStart 5 (age 9) and 15 (age 19) strike. The spins bound keeps
        // any later offset tick from striking.
        if (sinceStart >= 0 && sinceStart % SPIN_PERIOD == SPIN_HIT_OFFSET
                && sinceStart / SPIN_PERIOD < w.spins) {
            whirlwindHit(w);
        }
        // Continuous wind: a trail of spiral streaks around the caster, every 2 ticks.
        if (sinceStart >= 0 && (t & 1) == 0) {
            whirlwindWind(w, t);
        }
        // The whirlwind lives while sinceStart < spins * 10. With 2 spins it returns false at age
        // 24, and that tick's removal ends it.
        return sinceStart < w.spins * SPIN_PERIOD;
    }

    /** One spin's hit: every strikable target in radius and line of sight. */
    private static void whirlwindHit(Whirlwind w) {
        ServerPlayer owner = w.player;
        ServerLevel level = owner.m_284548_();
        // The box is widened by the radius on x and z and by 1.5 on y. It is only a prefilter: the
        // circle test below trims its corners.
        AABB zone = owner.m_20191_().m_82377_(w.radius, 1.5, w.radius);
        boolean any = false;
        for (LivingEntity target : level.m_45976_(LivingEntity.class, zone)) {
            if (!canStrike(owner, target)) {
                continue;
            }
            double dx = target.m_20185_() - owner.m_20185_();
            double dz = target.m_20189_() - owner.m_20189_();
            // Half the target's width is added, so a mob whose edge is inside the circle counts.
            // Radius 3 and width 1.4 give a reach of 3.7.
            double reach = w.radius + target.m_20205_() * 0.5;
            // Distances are compared squared to avoid a square root. Line of sight stops hits
            // through walls.
            if (dx * dx + dz * dz > reach * reach || !owner.m_142582_(target)) {
                continue;
            }
            if (strike(owner, w.spell, w.level, target, 1.0, w.bleedPercent)) {
                any = true;
                level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 1, 0, 0, 0, 0);
            }
        }
        // The spin sound plays even when nothing is hit. Pitch cycles with the spin count: age 9
        // gives 9/10 % 4 = 0, pitch 0.85; age 19 gives 0.90; four spins in, the cycle wraps back
        // to 0.85.
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_() + 1, owner.m_20189_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.9F, 0.85F + 0.05F * (w.age / SPIN_PERIOD % 4));
        if (any) {
            // The second, higher sound plays only if at least one strike landed this spin.
            level.m_6263_(null, owner.m_20185_(), owner.m_20186_() + 1, owner.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7F, 1.2F);
        }
    }

    /** Continuous wind: a few spiral motes sweeping around the caster. */
    private static void whirlwindWind(Whirlwind w, int t) {
        ServerPlayer owner = w.player;
        // The angle grows with the age, and this runs every other tick, so the three streaks
        // visibly rotate around the caster.
        double base = t * 0.62831855F;
        for (int k = 0; k < 3; k++) {
            // three streaks 120 degrees apart
            double a = base + k * 2.094395160675049;
            // Each streak sits wider and higher than the one before: k=0 is at radius 1.3 and
            // height +0.35, k=2 at radius 1.8 and height +1.35.
            double r = 1.3 + 0.25 * k;
            double x = owner.m_20185_() + Math.cos(a) * r;
            double z = owner.m_20189_() + Math.sin(a) * r;
            // With a count of 0 the offset triple acts as a direction: the tangent (-sin a, cos a)
            // scaled by 0.18, so the motes fly along the circle.
            owner.m_284548_().m_8767_(ParticleTypes.f_123796_, x,
                    owner.m_20186_() + 0.35 + 0.5 * k, z, 0, -Math.sin(a), 0.02, Math.cos(a), 0.18);
        }
    }

    private static void endWhirlwind(Whirlwind w) {
        // Shared by normal expiry, abort and stopAll: the slow modifier is removed and the
        // cooldown started exactly once per ended whirlwind.
        AttributeInstance speed = w.player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(WHIRLWIND_SLOW_UUID);
        }
        SpellCastManager.startCooldown(w.player, w.spell);
    }

    // ==================================================================
    // Shockwave - a travelling line in front of the caster
    // ==================================================================

    /** Travelling shockwave lines: spawned by the caster, advanced once per tick. */
    private static final List<Shockwave> SHOCKWAVES = new ArrayList<>();

    private static final class Shockwave {
        final ServerPlayer owner;
        final ISpellDefinition spell;
        final int level;
        final double ox;
        final double oy;
        final double oz;
        final double dirX;
        final double dirZ;
        final double length;
        final double halfWidth;
        final double speed;
        final double bleedPercent;
        final boolean uplift;
        /**
         * Entity ids already struck by this wave. The search zone grows every tick, and this set
         * keeps each target to one strike per wave.
         */
        final Set<Integer> hit = new HashSet<>();
        double lastFront;
        int age;

        Shockwave(ServerPlayer owner, ISpellDefinition spell, int level, double ox, double oy, double oz,
                  double dirX, double dirZ, double length, double halfWidth, double speed, boolean uplift,
                  double bleedPercent) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.length = length;
            this.halfWidth = halfWidth;
            this.speed = speed;
            this.uplift = uplift;
            this.bleedPercent = bleedPercent;
        }
    }

    /** Spawns a shockwave travelling along the caster's facing at cast and syncs it to trackers. */
    public static void startShockwave(ServerPlayer owner, ISpellDefinition spell, int level, double length,
                                      double width, double speed, boolean uplift, double bleedPercent) {
        // Yaw in degrees is converted to radians. (-sin, cos) is the horizontal facing: yaw 0
        // points along +Z and yaw 90 along -X.
        float yaw = owner.m_146908_() * 0.017453292F;
        double dirX = -Mth.m_14031_(yaw);
        double dirZ = Mth.m_14089_(yaw);
        // The origin sits 0.6 blocks ahead of the caster at foot height. Length is at least 1,
        // halfWidth is half the width with a minimum of 0.5 (width 3 gives 1.5), and speed is at
        // least 0.2 blocks per tick.
        Shockwave wave = new Shockwave(owner, spell, level,
                owner.m_20185_() + dirX * 0.6, owner.m_20186_(), owner.m_20189_() + dirZ * 0.6, dirX, dirZ,
                Math.max(1.0, length), Math.max(0.5, width * 0.5), Math.max(0.2, speed), uplift,
                bleedPercent);
        SHOCKWAVES.add(wave);
        // The line's full geometry is sent once, at spawn, to trackers and the caster. The server
        // sends nothing further for this wave.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new ShockwaveGroundPacket(wave.ox, wave.oy, wave.oz, (float) wave.dirX,
                        (float) wave.dirZ, (float) wave.length, (float) wave.halfWidth,
                        (float) wave.speed));
        owner.m_284548_().m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.5F, 0.75F);
    }

    /** Advances one shockwave; false once the line has travelled its full length. */
    private static boolean tickShockwave(Shockwave wave) {
        ServerPlayer owner = wave.owner;
        if (owner.m_213877_() || !owner.m_6084_()) {
            return false;
        }
        ServerLevel level = owner.m_284548_();
        // The front moves speed blocks per tick up to the full length: length 8 at speed 0.5 takes
        // 16 ticks.
        double front = Math.min(wave.length, ++wave.age * wave.speed);
        wave.lastFront = front;
        double reach = front + 1.0;
        // An axis-aligned box from the origin to one block past the front, from 2 below to 3 above
        // the origin, widened on x and z by halfWidth + 1. It is generous for diagonal directions,
        // and the projection test below does the exact check.
        AABB zone = new AABB(wave.ox, wave.oy - 2.0, wave.oz,
                wave.ox + wave.dirX * reach, wave.oy + 3.0, wave.oz + wave.dirZ * reach)
                .m_82377_(wave.halfWidth + 1.0, 0.0, wave.halfWidth + 1.0);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, zone)) {
            if (wave.hit.contains(target.m_19879_()) || !canStrike(owner, target)) {
                continue;
            }
            double rx = target.m_20185_() - wave.ox;
            double rz = target.m_20189_() - wave.oz;
            // The target is projected onto the line: along is the distance forward, across the
            // sideways distance. For direction (0,1) and offset (1,4), along is 4 and across is 1.
            double along = rx * wave.dirX + rz * wave.dirZ;
            double across = Math.abs(-rx * wave.dirZ + rz * wave.dirX);
            double half = target.m_20205_() * 0.5;
            // A target counts when its half-width overlaps the segment from 0 to front and the
            // band of halfWidth, it stands within 2.5 blocks of the origin height, and it is in
            // the owner's line of sight.
            if (along < -half || along > front + half || across > wave.halfWidth + half
                    || Math.abs(target.m_20186_() - wave.oy) > 2.5 || !owner.m_142582_(target)) {
                continue;
            }
            // The id is recorded before the strike, so a target whose strike fails is not tried
            // again by this wave.
            wave.hit.add(target.m_19879_());
            // Uplift needs a landed strike, uplift enabled, a target that survived, and a non-boss
            // target.
            if (strike(owner, wave.spell, wave.level, target, 1.0, wave.bleedPercent)
                    && wave.uplift && target.m_6084_() && !LevelingBridge.isBoss(target)) {
                // The config value is clamped at zero. Upward motion is raised to at least this
                // strength and never lowered, so a target already rising faster keeps its speed.
                double strength = Math.max(0.0, JsonConfigManager.getSpellDouble(
                        wave.spell.getId(), "uplift_strength", 0.65));
                Vec3 motion = target.m_20184_();
                target.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, strength), motion.f_82481_);
                target.f_19864_ = true;
                // The uplift stun never affects bosses, though bosses are already excluded from
                // uplift above.
                stun(owner, target, wave.spell.getStunDurationTicks(), false);
            }
        }
        // The final tick, where front equals length, still scans for targets before the wave is
        // dropped.
        return front < wave.length;
    }

    // ==================================================================
    // Delayed strikes: execute and unleashed
    // ==================================================================

    /** Strikes landing a few ticks after the cast (execute/unleashed). */
    private static final List<PendingStrike> STRIKES = new ArrayList<>();

    /**
     * Decremented before it is tested, so a delay of 3 fires on the third tick after queueing.
     */
    public static final int EXECUTE_DELAY = 3;

    private static final class PendingStrike {
        final ServerPlayer owner;
        final ISpellDefinition spell;
        final int level;
        final LivingEntity target;
        final double killRefund;
        final double bleedPercent;
        final boolean givesRage;
        /**
         * Ticks left before the strike fires.
         */
        int delay;

        PendingStrike(ServerPlayer owner, ISpellDefinition spell, int level, LivingEntity target,
                      double killRefund, double bleedPercent, boolean givesRage, int delay) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.target = target;
            this.killRefund = killRefund;
            this.bleedPercent = bleedPercent;
            this.givesRage = givesRage;
            this.delay = delay;
        }
    }

    /** Queues an execute strike: on a kill the owner gets {@code killRefund} endurance back via the bridge. */
    public static void queueExecute(ServerPlayer owner, ISpellDefinition spell, int level,
                                    LivingEntity target, double killRefund, double bleedPercent) {
        // Execute strikes never give rage. Only the refund differs from an unleashed strike.
        STRIKES.add(new PendingStrike(owner, spell, level, target, killRefund, bleedPercent, false, EXECUTE_DELAY));
    }

    /**
     * Queues an unleashed strike; a strike without bleed builds rage when it lands.
     */
    public static void queueUnleashed(ServerPlayer owner, ISpellDefinition spell, int level,
                                      LivingEntity target, double bleedPercent) {
        // Only a strike without bleed builds rage, so a strike that carries a bleed never refills
        // the bar.
        STRIKES.add(new PendingStrike(owner, spell, level, target, 0.0, bleedPercent,
                bleedPercent <= 0, EXECUTE_DELAY));
    }

    private static boolean tickStrike(PendingStrike s) {
        // For delay 3: tick one leaves 2, tick two leaves 1, and tick three reaches 0 and falls
        // through to fire.
        if (--s.delay > 0) {
            return true;
        }
        ServerPlayer owner = s.owner;
        LivingEntity target = s.target;
        // Every path below returns false, so a strike is one-shot: it lands or is discarded, and
        // is never retried.
        if (owner.m_213877_() || !owner.m_6084_() || !canStrike(owner, target)) {
            return false;
        }
        // A target more than 8 blocks away (squared distance over 64) when the strike fires is
        // dropped with no effect.
        if (owner.m_20280_(target) > 8.0 * 8.0) {
            return false;
        }
        ServerLevel level = owner.m_284548_();
        if (strike(owner, s.spell, s.level, target, 1.0, s.bleedPercent)) {
            if (s.givesRage) {
                gainRage(owner);
            }
            double y = target.m_20186_() + target.m_20206_() * 0.6;
            level.m_8767_(new DustParticleOptions(new Vector3f(0.75F, 0.05F, 0.05F), 1.4F),
                    target.m_20185_(), y, target.m_20189_(), 14, 0.3, 0.35, 0.3, 0);
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), y, target.m_20189_(),
                    8, 0.25, 0.3, 0.25, 0.3);
            level.m_6263_(null, target.m_20185_(), y, target.m_20189_(), SoundEvents.f_12313_,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            // The refund is paid only when the strike itself killed: alive is checked after the
            // damage, and only for a positive killRefund.
            if (s.killRefund > 0 && !target.m_6084_()) {
                LevelingBridge.restoreEndurance(owner, s.killRefund);
            }
        }
        return false;
    }

    // ==================================================================
    // Rage: unleashed strikes fill a bar, consumeRage spends it
    // ==================================================================

    private static final class Rage {
        /**
         * Current rage charges, from 0 up to getRageToFill for the player's unleashed level.
         */
        int charges;
        long lastGain;
        /**
         * Game time of the next one-charge loss. Every gain pushes it back by getRageDecayTicks.
         */
        long nextLossAt;
    }

    /**
     * Rage per player UUID. An entry exists only while the bar holds charges or has just gained
     * one.
     */
    private static final Map<UUID, Rage> RAGES = new HashMap<>();

    private static int unleashedLevel(ServerPlayer player) {
        // Reads the player's learned level of "warrior_unleashed" and returns 0 when the
        // capability is absent.
        return player.getCapability(PlayerSpellCapability.SPELL_DATA)
                .map(data -> data.getLevel("warrior_unleashed"))
                .orElse(0);
    }

    private static void gainRage(ServerPlayer player) {
        int level = unleashedLevel(player);
        // Without the unleashed spell no rage is built, even from strikes that are otherwise
        // eligible.
        if (level <= 0) {
            return;
        }
        int full = WarriorUnleashedSpellDefinition.INSTANCE.getRageToFill(level);
        Rage rage = RAGES.computeIfAbsent(player.m_20148_(), id -> new Rage());
        // The decay timer is refreshed before the full-bar check, so hitting with a full bar keeps
        // it from draining.
        rage.lastGain = player.m_9236_().m_46467_();
        rage.nextLossAt = rage.lastGain + WarriorUnleashedSpellDefinition.INSTANCE.getRageDecayTicks();
        // At full, no charge is added and no packet is sent.
        if (rage.charges >= full) {
            return;
        }
        rage.charges++;
        // The full flag is sent along with the count, so the client is told when the bar reaches
        // full.
        syncRage(player, rage.charges, rage.charges >= full);
    }

    /**
     * Consumes a full rage bar; a bar that is not full is kept.
     *
     * @return the unleashed bleed percentage when the bar was full, or 0
     */
    public static double consumeRage(ServerPlayer player) {
        // The bar is all-or-nothing: rageToFill 5 with 4 charges returns 0 and keeps the 4
        // charges.
        if (RAGES.isEmpty()) {
            return 0;
        }
        Rage rage = RAGES.get(player.m_20148_());
        if (rage == null) {
            return 0;
        }
        int level = unleashedLevel(player);
        WarriorUnleashedSpellDefinition unleashed = WarriorUnleashedSpellDefinition.INSTANCE;
        if (level <= 0 || rage.charges < unleashed.getRageToFill(level)) {
            return 0;
        }
        double cap = unleashed.getBleedPercent(level);
        // A spent bar removes the whole entry, and trackers are told it is empty.
        RAGES.remove(player.m_20148_());
        syncRage(player, 0, false);
        return cap;
    }

    private static void syncRage(ServerPlayer player, int charges, boolean full) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
                .with(() -> player), new WarriorRagePacket(player.m_20148_(), charges, full));
    }

    private static void decayRages(MinecraftServer server) {
        WarriorUnleashedSpellDefinition unleashed = WarriorUnleashedSpellDefinition.INSTANCE;
        Iterator<Map.Entry<UUID, Rage>> it = RAGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Rage> entry = it.next();
            // An offline player's entry is dropped silently, with no packet.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            Rage rage = entry.getValue();
            long now = player.m_9236_().m_46467_();
            // Time is read from the player's own level, the same clock gainRage wrote.
            if (now < rage.nextLossAt) {
                continue;
            }
            // The first loss comes getRageDecayTicks after the last gain, and later losses every
            // getRageDecayStepTicks. Because this runs only every 20 server ticks, a loss can come
            // up to 19 ticks late.
            rage.charges--;
            if (rage.charges <= 0) {
                it.remove();
                syncRage(player, 0, false);
            } else {
                rage.nextLossAt = now + unleashed.getRageDecayStepTicks();
                // Level is clamped to at least 1 so the full threshold stays defined after the
                // unleashed level drops to 0.
                int full = unleashed.getRageToFill(Math.max(1, unleashedLevel(player)));
                syncRage(player, rage.charges, rage.charges >= full);
            }
        }
    }

    /** Resends a tracked warrior's rage bar when someone starts tracking them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The packet goes only to the new watcher, so players who already track the warrior get no
        // duplicate.
        if (RAGES.isEmpty() || !(event.getTarget() instanceof ServerPlayer warrior)
                || !(event.getEntity() instanceof ServerPlayer watcher)) {
            return;
        }
        Rage rage = RAGES.get(warrior.m_20148_());
        if (rage == null) {
            return;
        }
        int full = WarriorUnleashedSpellDefinition.INSTANCE.getRageToFill(
                Math.max(1, unleashedLevel(warrior)));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> watcher),
                new WarriorRagePacket(warrior.m_20148_(), rage.charges, rage.charges >= full));
    }

    // ==================================================================
    // Leap: crouch windup, steered flight, landing slam
    // ==================================================================

    /** Crouch windup ticks before the launch. */
    public static final int LEAP_CROUCH = 5;
    /** Airborne ticks the launch and the air steer plan the landing for. */
    public static final int LEAP_FLIGHT = 12;
    /** Extra ticks after the planned flight before the leap force-ends. */
    private static final int LEAP_TIMEOUT = 10;
    /** Stop this far from the target's hitbox (the slam reaches the rest). */
    private static final double LEAP_STOP_SHORT = 1.2;
    /** A target more than this far above or below the landing point is out of the slam's reach. */
    private static final double LEAP_LOCK_HEIGHT = 3.0;

    private static final class Leap {
        final ServerPlayer player;
        final ISpellDefinition spell;
        final int level;
        final LivingEntity target;
        final double bleedPercent;
        /**
         * The target's last known position. It is kept after the target dies or unloads, so the
         * launch still has a point to aim at.
         */
        Vec3 lastTargetPos;
        int age;

        Leap(ServerPlayer player, ISpellDefinition spell, int level, LivingEntity target, double bleedPercent) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.target = target;
            this.bleedPercent = bleedPercent;
            this.lastTargetPos = target.m_20182_();
        }
    }

    /**
     * One leap per player UUID. A new startLeap overwrites the old one with no slam.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();

    /** Fall-damage grace, until the stored game time, for leaps that ended in mid-air. */
    private static final Map<UUID, Long> FALL_SAFE = new HashMap<>();
    /**
     * The grace lasts 200 game ticks. pruneFallSafe drops it sooner if the player touches ground
     * or water.
     */
    private static final int LEAP_FALL_SAFE_TICKS = 200;

    /** Milestone id of the leap's landing wave. */
    public static final String LEAP_LANDING_WAVE = "landing_wave";

    /** Id of the shockwave's uplift upgrade. */
    public static final String SHOCKWAVE_UPLIFT = "uplift";

    /**
     * True while the leap target is alive, loaded and in the leaper's level.
     */
    private static boolean isLocked(Leap leap) {
        LivingEntity target = leap.target;
        // The level is compared by identity, so a target that changed dimension counts as
        // unlocked.
        return target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == leap.player.m_9236_();
    }

    /**
     * Re-aims the flight so the leaper ends LEAP_STOP_SHORT blocks short of the target
     * after {@code remaining} ticks (horizontal drag 0.91 per tick). vy is recomputed
     * only while at least two ticks remain; otherwise the current vy is kept.
     */
    private static void steer(ServerPlayer player, Vec3 targetPos, int remaining) {
        // With drag 0.91 per tick, speed v covers v*(1-0.91^n)/0.09 blocks in n ticks. For n = 12
        // the sum is about 7.53, so 6 blocks to travel needs v of about 0.80.
        Vec3 from = player.m_20182_();
        double dx = targetPos.f_82479_ - from.f_82479_;
        double dz = targetPos.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Travel is clamped at zero, so a target closer than LEAP_STOP_SHORT gives no horizontal
        // speed instead of a backward one.
        double travel = Math.max(0.0, dist - LEAP_STOP_SHORT);
        // Guards against dividing by zero when the target is directly above or below.
        double nx = dist > 1.0E-4 ? dx / dist : 0.0;
        double nz = dist > 1.0E-4 ? dz / dist : 0.0;
        double speed = travel / ((1.0 - Math.pow(0.91, remaining)) / 0.09);
        // With one tick left the bisection would plan a single step, so the current vertical speed
        // is kept instead.
        double vy = remaining >= 2 ? verticalLaunch(targetPos.f_82480_ - from.f_82480_, remaining)
                : player.m_20184_().f_82480_;
        player.m_20334_(nx * speed, vy, nz * speed);
        player.f_19864_ = true;
    }

    /**
     * On landing, moves the leaper beside a locked target that is out of hit reach but
     * within lock_snap_max_blocks of it; when that spot is blocked, onto the target's
     * own position.
     */
    private static void snapOntoTarget(Leap leap) {
        if (!isLocked(leap)) {
            return;
        }
        ServerPlayer player = leap.player;
        LivingEntity target = leap.target;
        ISpellDefinition spell = leap.spell;
        String id = spell.getId();
        // Both config values are clamped: the hit radius to at least 1 and the snap range to at
        // least 0.
        double hitRadius = Math.max(1.0, JsonConfigManager.getSpellDouble(id, "hit_radius_blocks", 3.0));
        double maxSnap = Math.max(0.0, JsonConfigManager.getSpellDouble(id, "lock_snap_max_blocks", 8.0));
        Vec3 land = player.m_20182_();
        Vec3 at = target.m_20182_();
        // Example with hitRadius 3, maxSnap 8 and target width 0.6: landing 5 blocks away is out
        // of reach (5 > 3.3) but within 11, so the leaper snaps. Landing 12 blocks away leaves
        // them in place.
        double horizontal = Math.sqrt(horizontalDistSq(at, land));
        // Already within the slam's reach: no snap needed.
        boolean inReach = horizontal <= hitRadius + target.m_20205_() * 0.5
                && Math.abs(at.f_82480_ - land.f_82480_) <= LEAP_LOCK_HEIGHT;
        if (inReach || horizontal > maxSnap + hitRadius) {
            return;
        }
        // Spot on the leaper's side of the target, LEAP_STOP_SHORT past its hitbox.
        double dx = land.f_82479_ - at.f_82479_;
        double dz = land.f_82481_ - at.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        double back = LEAP_STOP_SHORT + target.m_20205_() * 0.5;
        double x = d > 1.0E-4 ? at.f_82479_ + dx / d * back : at.f_82479_;
        double z = d > 1.0E-4 ? at.f_82481_ + dz / d * back : at.f_82481_;
        // The player's box is shifted to the candidate spot at the target's height. If the spot is
        // blocked, the target's own position is used instead.
        AABB box = player.m_20191_().m_82386_(x - land.f_82479_, at.f_82480_ - land.f_82480_, z - land.f_82481_);
        if (!player.m_9236_().m_45756_(player, box)) {
            x = at.f_82479_;
            z = at.f_82481_;
        }
        // Teleporting and then zeroing motion makes the following slam happen at rest at the
        // snapped spot.
        player.m_6021_(x, at.f_82480_, z);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /** Launch impulse: a lob that lands LEAP_STOP_SHORT short of the target after LEAP_FLIGHT ticks. */
    private static void launch(ServerPlayer player, Vec3 targetPos) {
        Vec3 from = player.m_20182_();
        double dx = targetPos.f_82479_ - from.f_82479_;
        double dz = targetPos.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double travel = Math.max(0.0, dist - LEAP_STOP_SHORT);
        double nx = dist > 1.0E-4 ? dx / dist : 0.0;
        double nz = dist > 1.0E-4 ? dz / dist : 0.0;
        // Same drag sum as steer, fixed to LEAP_FLIGHT ticks: about 7.53 for 12 ticks.
        double horizontalSum = (1.0 - Math.pow(0.91, LEAP_FLIGHT)) / 0.09;
        double speed = travel / horizontalSum;
        // Vertical speed is solved for the height difference, so a target on a ledge gets a higher
        // lob.
        double vy = verticalLaunch(targetPos.f_82480_ - from.f_82480_, LEAP_FLIGHT);
        player.m_20334_(nx * speed, vy, nz * speed);
        player.f_19864_ = true;
        player.f_19812_ = true;
        // Takeoff particles and sound play at the launch point, not at the landing.
        player.m_284548_().m_8767_(ParticleTypes.f_123759_, from.f_82479_, from.f_82480_ + 0.1, from.f_82481_,
                8, 0.3, 0.05, 0.3, 0.02);
        player.m_284548_().m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_12314_,
                SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /**
     * Bisects the launch vy that rises exactly {@code dy} blocks after {@code ticks}
     * ticks under vanilla gravity and drag: per tick vy becomes (vy - 0.08) * 0.98.
     */
    private static double verticalLaunch(double dy, int ticks) {
        // The search range is -1 to 3. Forty halvings narrow it to about 4/2^40, which is
        // effectively exact. A dy beyond what 3 can reach converges to 3, and one below the reach
        // of -1 converges to -1.
        double lo = -1.0;
        double hi = 3.0;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5;
            double y = 0.0;
            double v = mid;
            for (int k = 0; k < ticks; k++) {
                // Position advances by the current speed before gravity and drag apply, matching
                // the per-tick order in the doc above.
                y += v;
                v = (v - 0.08) * 0.98;
            }
            // Final height rises monotonically with the starting speed, so too low means the
            // answer lies above mid.
            if (y < dy) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) * 0.5;
    }

    /** The landing impact: strike on the leap target and the optional landing wave. */
    private static void leapSlam(Leap leap) {
        ServerPlayer owner = leap.player;
        ServerLevel level = owner.m_284548_();
        ISpellDefinition spell = leap.spell;
        String id = spell.getId();
        // Slam settings are read from the spell config on every landing, so config changes apply
        // to the next landing.
        double hitRadius = Math.max(1.0, JsonConfigManager.getSpellDouble(id, "hit_radius_blocks", 3.0));
        boolean stunBosses = JsonConfigManager.getSpellBoolean(id, "stun_affects_bosses", false);
        // A duration of 0 without the stun milestone makes stun a no-op.
        int stunTicks = spell.hasMilestone("stun", leap.level) ? spell.getStunDurationTicks() : 0;
        Vec3 land = owner.m_20182_();

        // Leap target: struck when still within the slam's reach.
        LivingEntity target = leap.target;
        // The conditions short-circuit: strike runs only for a target that qualifies, is within 3
        // blocks vertically and is inside hitRadius plus half its width, and the stun follows only
        // a landed strike.
        if (canStrike(owner, target)
                && Math.abs(target.m_20186_() - land.f_82480_) <= LEAP_LOCK_HEIGHT
                && horizontalDistSq(target.m_20182_(), land)
                <= sq(hitRadius + target.m_20205_() * 0.5)
                && strike(owner, spell, leap.level, target, 1.0, leap.bleedPercent)) {
            stun(owner, target, stunTicks, stunBosses);
        }

        // Landing wave milestone: a ring strike around the landing point.
        if (spell.hasMilestone("landing_wave", leap.level)) {
            // The radius is at least 0.5. The damage percent becomes a factor: 100 gives 1.0, 50
            // gives 0.5.
            double radius = Math.max(0.5, JsonConfigManager.getSpellDouble(id, "landing_wave_radius_blocks", 2.0));
            double factor = Math.max(0.0, JsonConfigManager.getSpellDouble(id, "landing_wave_damage_percent", 100.0))
                    / 100.0;
            // The box is centered on the owner and only 1 block tall each way. The circular test
            // below trims it.
            for (LivingEntity other : level.m_45976_(LivingEntity.class,
                    owner.m_20191_().m_82377_(radius, 1.0, radius))) {
                // The leap target is excluded even if its own strike missed, so it is never hit
                // twice by one slam. Ring hits never stun.
                if (other != target && canStrike(owner, other)
                        && horizontalDistSq(other.m_20182_(), land) <= sq(radius + other.m_20205_() * 0.5)) {
                    strike(owner, spell, leap.level, other, factor, leap.bleedPercent);
                }
            }
            groundRing(level, land, radius);
            level.m_8767_(ParticleTypes.f_123813_, land.f_82479_, land.f_82480_ + 0.3, land.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // Landing impact effects.
        groundBurst(level, land.f_82479_, land.f_82480_, land.f_82481_, 14);
        // Impact particles and two sounds play on every landing, whether or not anything was hit.
        level.m_8767_(ParticleTypes.f_123797_, land.f_82479_, land.f_82480_ + 0.6, land.f_82481_,
                12, 0.6, 0.2, 0.6, 0.25);
        level.m_6263_(null, land.f_82479_, land.f_82480_, land.f_82481_, SoundEvents.f_12600_, SoundSource.PLAYERS,
                0.6F, 0.7F);
        level.m_6263_(null, land.f_82479_, land.f_82480_, land.f_82481_, SoundEvents.f_11908_, SoundSource.PLAYERS,
                1.0F, 0.8F);
    }

    /**
     * Starts a leap at {@code target}; advanced every server tick by {@link #tickLeap}.
     */
    public static void startLeap(ServerPlayer player, ISpellDefinition spell, int level,
                                 LivingEntity target, double bleedPercent) {
        // Only registers the state. The crouch, launch and slam all run from tickLeap on later
        // ticks.
        LEAPS.put(player.m_20148_(), new Leap(player, spell, level, target, bleedPercent));
    }

    /**
     * Ticks one leap: the crouch windup, the launch on tick LEAP_CROUCH, the air steer
     * toward the target until the planned landing, then the snap and slam once the
     * leaper is grounded (or in water) or the leap timed out.
     *
     * @return false when the leap ended or was aborted
     */
    private static boolean tickLeap(Leap leap) {
        ServerPlayer player = leap.player;
        if (!player.m_6084_() || player.m_213877_()) {
            return false;
        }
        int t = ++leap.age;
        player.f_19789_ = 0.0F;
        // The aim point follows the target only while it is alive and loaded. Otherwise the last
        // position is kept, and steering stops because isLocked fails.
        if (leap.target.m_6084_() && !leap.target.m_213877_()) {
            leap.lastTargetPos = leap.target.m_20182_();
        }
        // Ages 1 to 4 are the crouch, and the launch fires exactly at age 5.
        if (t == LEAP_CROUCH) {
            launch(player, leap.lastTargetPos);
        } else {
            // Air steer toward the locked target for the rest of the planned flight.
            int afterFlight = LEAP_CROUCH + LEAP_FLIGHT - t;
            if (t > LEAP_CROUCH && afterFlight >= 1 && isLocked(leap)) {
                steer(player, leap.lastTargetPos, afterFlight);
            }
        }
        // Landing is not checked before age 8, so the launch tick, when the player may still count
        // as grounded, cannot end the leap at once.
        if (t < LEAP_CROUCH + 3) {
            return true;
        }
        boolean landed = player.m_20096_() || player.m_20069_();
        // The leap ends when the player lands or touches water, or by force at age 27 (5 + 12 +
        // 10).
        if (landed || t >= LEAP_CROUCH + LEAP_FLIGHT + LEAP_TIMEOUT) {
            snapOntoTarget(leap);
            leapSlam(leap);
            // A leap forced to end in mid-air grants FALL_SAFE, so the fall that follows does no
            // damage.
            if (!player.m_20096_() && !player.m_20069_()) {
                FALL_SAFE.put(player.m_20148_(), player.m_284548_().m_46467_() + LEAP_FALL_SAFE_TICKS);
            }
            return false;
        }
        return true;
    }

    /** Block particles of the first visible block at or up to two blocks below the point. */
    private static void groundBurst(ServerLevel level, double x, double y, double z, int count) {
        // The search starts 0.2 below the point and steps down, testing at most three blocks.
        BlockPos pos = BlockPos.m_274561_(x, y - 0.2, z);
        for (int i = 0; i < 3; i++) {
            BlockState state = level.m_8055_(pos);
            // Air and blocks with an invisible render shape are skipped. If none of the three
            // blocks qualifies, no particles are spawned.
            if (!state.m_60795_() && state.m_60799_() != RenderShape.INVISIBLE) {
                // Particles spawn just above the top face of the block that was found.
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), x, pos.m_123342_() + 1.05, z,
                        count, 0.35, 0.05, 0.35, 0.15);
                return;
            }
            pos = pos.m_7495_();
        }
    }

    /** Twelve small ground bursts on a circle of {@code radius} around the center. */
    private static void groundRing(ServerLevel level, Vec3 center, double radius) {
        // Twelve bursts of 4 particles each, evenly spaced around the ring.
        for (int i = 0; i < 12; i++) {
            // 30 degree steps
            double a = i * 0.5235987901687622;
            groundBurst(level, center.f_82479_ + Math.cos(a) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(a) * radius, 4);
        }
    }

    private static double horizontalDistSq(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    private static double sq(double v) {
        return v * v;
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    /** True while onServerTick advances the tracked states, so a death there is handled after. */
    private static boolean tickingStates;
    /** Players who died while the states were being advanced, stopped once the loops finish. */
    private static final List<ServerPlayer> DEFERRED_STOPS = new ArrayList<>();

    private static boolean isIdle() {
        // True only when every tracked collection is empty. All handlers return early then, so an
        // idle server pays almost nothing.
        return WHIRLWINDS.isEmpty() && LEAPS.isEmpty() && SHOCKWAVES.isEmpty()
                && STRIKES.isEmpty() && RAGES.isEmpty() && FALL_SAFE.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so state advances once per server tick.
        if (event.phase != TickEvent.Phase.END || isIdle()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        tickingStates = true;
        if (!WHIRLWINDS.isEmpty()) {
            // An explicit iterator removes the whirlwind before endWhirlwind runs on the same
            // object.
            java.util.Iterator<Whirlwind> it = WHIRLWINDS.values().iterator();
            while (it.hasNext()) {
                Whirlwind w = it.next();
                if (!tickWhirlwind(w)) {
                    it.remove();
                    endWhirlwind(w);
                }
            }
        }
        if (!LEAPS.isEmpty()) {
            LEAPS.values().removeIf(leap -> !tickLeap(leap));
        }
        if (!SHOCKWAVES.isEmpty()) {
            SHOCKWAVES.removeIf(wave -> !tickShockwave(wave));
        }
        if (!STRIKES.isEmpty()) {
            STRIKES.removeIf(strike -> !tickStrike(strike));
        }
        tickingStates = false;
        if (!DEFERRED_STOPS.isEmpty()) {
            DEFERRED_STOPS.forEach(WarriorSpellManager::stopAll);
            DEFERRED_STOPS.clear();
        }
        // Rage decays in 20-tick steps, which bounds how often the map is walked.
        if (!RAGES.isEmpty() && server.m_129921_() % 20 == 0) {
            decayRages(server);
        }
        // Fall grace entries are pruned every 10 ticks. They are also consumed by the first fall
        // event.
        if (!FALL_SAFE.isEmpty() && server.m_129921_() % 10 == 0) {
            pruneFallSafe(server);
        }
    }

    private static void pruneFallSafe(MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, Long>> it = FALL_SAFE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // An entry ends when the player is offline, on the ground, in water, or past the
            // stored game time.
            if (player == null || player.m_20096_() || player.m_20069_()
                    || player.m_284548_().m_46467_() > entry.getValue()) {
                it.remove();
            }
        }
    }

    /** Leap landings (and their grace window) take no fall damage. */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if ((LEAPS.isEmpty() && FALL_SAFE.isEmpty())
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // An active leap cancels fall damage without consuming anything. A FALL_SAFE entry is
        // removed by the first fall it cancels.
        if (LEAPS.containsKey(player.m_20148_()) || FALL_SAFE.remove(player.m_20148_()) != null) {
            event.setDistance(0.0F);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a dying player's own state is cleared. A leap whose target dies keeps running
        // toward the last known position.
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (tickingStates) {
            DEFERRED_STOPS.add(player);
            return;
        }
        stopAll(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        stopAll(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change aborts everything, since the tracked state refers to the player's old
        // level.
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        stopAll(player);
    }

    /** Aborts every warrior cast state of the player; an aborted whirlwind still starts its cooldown. */
    private static void stopAll(ServerPlayer player) {
        UUID id = player.m_20148_();
        // The whirlwind is ended through endWhirlwind, so the slow is removed and the cooldown
        // starts even on death or logout.
        Whirlwind w = WHIRLWINDS.remove(id);
        if (w != null) {
            endWhirlwind(w);
        }
        // An aborted leap is dropped with no slam, and its fall grace is cleared as well.
        LEAPS.remove(id);
        FALL_SAFE.remove(id);
        // Shockwaves and pending strikes hold no per-player key, so they are matched by owner
        // UUID.
        SHOCKWAVES.removeIf(wave -> wave.owner.m_20148_().equals(id));
        STRIKES.removeIf(strike -> strike.owner.m_20148_().equals(id));
        // A rage packet is sent only when a bar existed, so watchers see it emptied.
        if (RAGES.remove(id) != null) {
            syncRage(player, 0, false);
        }
    }
}
