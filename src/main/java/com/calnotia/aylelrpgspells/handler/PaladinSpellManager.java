/*
 * Runs paladin spells on the server. Ally and enemy tests and crosshair targeting decide who a
 * spell touches, and cast methods apply heals, strikes and buffs at once. Longer effects (hammer
 * flight, spear fall, pulsing zones) are queued as Running objects and advanced once per server
 * tick. Visuals reach clients as PaladinSpellEffectPacket, with a byte kind, sent to players near
 * a point. Static state is shared: the RUNNING/ADDED queues, CAST_ALLIES (filled by rememberAlly
 * at preview, consumed by castAlly) and AVATARS (expiry times, ended by tick, death or logout),
 * all cleared when the server stops.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.PaladinSpellEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.CelestialAvatarSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ConsecrationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.JudgmentHammerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MichaelSpearSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SacredLightSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class PaladinSpellManager {

    private PaladinSpellManager() {
    }

    // --- Delayed effects ---

    private interface Running {
        /**
         * Called once per server tick, at the END phase; returning false drops the effect from
         * RUNNING.
         */
        boolean tick(MinecraftServer server);
    }

    /**
     * Effects currently advancing; onServerTick removes each one whose tick returns false.
     */
    private static final List<Running> RUNNING = new ArrayList<>();
    /**
     * Buffer for effects started while RUNNING is being iterated by removeIf; adding to RUNNING
     * directly at that moment would modify the list mid-iteration.
     */
    private static final List<Running> ADDED = new ArrayList<>();
    /**
     * True only inside onServerTick's removeIf, so start knows which list to use.
     */
    private static boolean ticking;

    /**
     * An effect started from another effect's tick (SpearDrop starting its Zone) goes to ADDED and
     * first ticks on the next server tick; otherwise it joins RUNNING at once.
     */
    private static void start(Running running) {
        if (ticking) ADDED.add(running);
        else RUNNING.add(running);
    }

    // --- Allegiance and area selection ---

    public static boolean isAlly(LivingEntity caster, LivingEntity entity) {
        // Null entities, entities failing these two state checks, and armor stands are never
        // allies.
        if (entity == null || !entity.m_6084_() || entity.m_5833_() || entity instanceof ArmorStand) {
            return false;
        }
        // The caster is its own ally; any other entity is an ally exactly when
        // SpellCastManager.canAffect says the caster may not affect it.
        return entity == caster || !SpellCastManager.canAffect(caster, entity);
    }

    public static boolean isEnemy(LivingEntity caster, LivingEntity entity) {
        // The caster is never its own enemy, and the same state checks and armor-stand rule apply
        // as in isAlly.
        if (entity == null || entity == caster || !entity.m_6084_() || entity.m_5833_()
                || entity instanceof ArmorStand) {
            return false;
        }
        if (!SpellCastManager.canAffect(caster, entity)) {
            return false;
        }
        // Between two players both checks must pass, so a player can be neither ally nor enemy:
        // canAffect allows the target, but m_7500_ or m_7099_ rules it out.
        if (entity instanceof Player target && caster instanceof Player player) {
            return !target.m_7500_() && player.m_7099_(target);
        }
        return true;
    }

    /**
     * Caster UUID to the entity id of the ally locked by rememberAlly; at most one entry per
     * caster, overwritten or cleared on every preview.
     */
    private static final Map<UUID, Integer> CAST_ALLIES = new HashMap<>();

    /**
     * Builds a segment from the eye along the look vector, range blocks long, then looks for a
     * living ally other than the player along it; returns null when none is found.
     */
    public static LivingEntity findAllyUnderCrosshair(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // Block colliders stop the ray but fluids do not, so an ally behind a wall cannot be
        // picked.
        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit the segment is cut short at the hit point.
        if (wall.m_6662_() != HitResult.Type.MISS) {
            end = wall.m_82450_();
        }
        // Search box is the player's box stretched to cover the whole segment, then grown by 1 on
        // every side.
        AABB box = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, box,
                e -> e instanceof LivingEntity living && living != player && isAlly(player, living),
                eye.m_82557_(end));
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    /**
     * Called at preview; clearing the entry when nothing is aimed at keeps a lock from an earlier
     * preview from surviving into this cast.
     */
    public static void rememberAlly(ServerPlayer player, double range) {
        LivingEntity ally = findAllyUnderCrosshair(player, range);
        if (ally != null) {
            CAST_ALLIES.put(player.m_20148_(), ally.m_19879_());
        } else {
            CAST_ALLIES.remove(player.m_20148_());
        }
    }

    /**
     * The ally locked at preview, released once; falls back to the ally under
     * the crosshair, then to the caster.
     */
    public static LivingEntity castAlly(ServerPlayer player, double range) {
        // remove makes the lock single-use, so a second cast without a new preview falls back to
        // the crosshair.
        Integer id = CAST_ALLIES.remove(player.m_20148_());
        // The stored id is looked up again in the player's level, and the ally test is repeated
        // because the entity may have changed since the preview.
        if (id != null && player.m_9236_().m_6815_(id) instanceof LivingEntity living
                && isAlly(player, living)
                // Small margin for movement between preview and cast.
                && living.m_20280_(player) <= range * range * 1.44D) {
            return living;
        }
        LivingEntity ally = findAllyUnderCrosshair(player, range);
        // Never returns null: with no locked or aimed ally, the spell falls back to the caster.
        return ally != null ? ally : player;
    }

    // --- Cylinders around a point ---

    public static int[] healAlliesInRadius(LivingEntity owner, ServerLevel level, Vec3 center,
                                           double radius, double base, double ratio, boolean canCrit) {
        // Selects a vertical cylinder: zone gives a coarse box, and horizontalSq against r² trims
        // it to the circle.
        double r2 = radius * radius;
        List<Integer> healed = new ArrayList<>();
        for (LivingEntity e : level.m_45976_(LivingEntity.class, zone(center, radius))) {
            // Non-allies, entities outside the circle, and allies whose m_21223_ is already at
            // least m_21233_ are skipped.
            if (!isAlly(owner, e) || horizontalSq(e, center) > r2
                    || e.m_21223_() >= e.m_21233_()) {
                continue;
            }
            LevelingBridge.healWithMagicPower(owner, e, base, ratio, canCrit);
            // Every qualifying ally is healed, but only the first 16 ids are reported for the
            // packet.
            if (healed.size() < 16) healed.add(e.m_19879_());
        }
        // Copied into an int array because the packet constructor takes int[].
        int[] ids = new int[healed.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = healed.get(i);
        return ids;
    }

    /**
     * Same cylinder as healAlliesInRadius; every enemy inside is struck through
     * ElementalSpellManager.strike with the given factor, with no cap on count.
     */
    public static void strikeEnemiesInRadius(LivingEntity owner, ServerLevel level, Vec3 center,
                                             double radius, ISpellDefinition spell, int spellLevel,
                                             double factor) {
        double r2 = radius * radius;
        for (LivingEntity e : level.m_45976_(LivingEntity.class, zone(center, radius))) {
            if (isEnemy(owner, e) && horizontalSq(e, center) <= r2) {
                ElementalSpellManager.strike(owner, spell, spellLevel, e, factor);
            }
        }
    }

    /**
     * Box 2r wide horizontally and from 1.5 below to 3 above the centre: centre y 64 gives 62.5 to
     * 67. The exact circle is left to horizontalSq.
     */
    private static AABB zone(Vec3 c, double r) {
        return new AABB(c.f_82479_ - r, c.f_82480_ - 1.5D, c.f_82481_ - r,
                c.f_82479_ + r, c.f_82480_ + 3.0D, c.f_82481_ + r);
    }

    /**
     * Squared horizontal distance, so height is ignored and callers compare against r² without a
     * square root: dx 3, dz 4 gives 25, just inside radius 5.
     */
    private static double horizontalSq(Entity e, Vec3 c) {
        double dx = e.m_20185_() - c.f_82479_;
        double dz = e.m_20189_() - c.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Heals first, then, on a server level only, sends packet kind 1 with the target's id and
     * position to players within 64 blocks and plays the heal sound there.
     */
    public static void sacredLightHeal(LivingEntity healer, LivingEntity target,
                                       double base, double ratio, boolean canCrit) {
        LevelingBridge.healWithMagicPower(healer, target, base, ratio, canCrit);
        if (target.m_9236_() instanceof ServerLevel server) {
            send(server, target.m_20182_(), 64.0D, new PaladinSpellEffectPacket(
                    (byte) 1, new int[]{target.m_19879_()},
                    target.m_20185_(), target.m_20186_(), target.m_20189_()));
            server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.PALADIN_SACRED_LIGHT_HEAL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    // --- Judgment Hammer ---

    private static final class HammerFlight implements Running {
        final ServerPlayer owner;
        final JudgmentHammerSpellDefinition spell;
        final int level;
        final int delay;
        final double speed;
        final LivingEntity first;
        final LivingEntity second;
        /**
         * Current hammer position, moved each tick and starting at the caster's hand.
         */
        Vec3 pos;
        /**
         * 1 means flying to first, 2 flying to second, 3 returning to the hand.
         */
        int stage = 1;
        /**
         * Ticks since the throw; the flight is abandoned past 200 whatever its stage.
         */
        int age;

        HammerFlight(ServerPlayer owner, JudgmentHammerSpellDefinition spell, int level,
                     LivingEntity first, LivingEntity second) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.first = first;
            this.second = second;
            this.delay = spell.getThrowDelayTicks();
            this.speed = spell.getSpeed();
            this.pos = PaladinSpellManager.hand(owner);
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // The owner check runs before anything else, so a removed or failing owner ends the
            // flight at once, even mid-return.
            if (owner.m_213877_() || !owner.m_6084_() || ++age > 200) return false;
            if (age <= delay) {
                // The hammer stays in hand until the throw delay ends.
                pos = PaladinSpellManager.hand(owner);
                return true;
            }
            // A target that is gone, fails the check, or is in another level sends the hammer
            // straight back (stage 3) without hitting.
            LivingEntity aim = stage == 1 ? first : stage == 2 ? second : null;
            if (aim != null && (aim.m_213877_() || !aim.m_6084_() || aim.m_9236_() != owner.m_9236_())) {
                stage = 3;
                aim = null;
            }
            // In stage 3 the destination is recomputed from the hand every tick, so the hammer
            // follows a moving caster.
            Vec3 to = aim != null ? aim.m_20191_().m_82399_() : PaladinSpellManager.hand(owner);
            Vec3 d = to.m_82546_(pos);
            double dist = d.m_82553_();
            // Moves exactly speed units toward the destination: dist 10 and speed 2 scale d by
            // 0.2, giving a 2-unit step.
            if (dist > speed) {
                pos = pos.m_82549_(d.m_82490_(speed / dist));
                return true;
            }
            // Within one step it snaps onto the destination; arriving back at the hand ends the
            // effect.
            pos = to;
            if (stage == 3) return false;
            // The first hit uses full damage; the rebound uses the percent as a factor, so 60
            // becomes 0.6.
            hit(aim, stage == 1 ? 1.0D : spell.getReboundPercent() / 100.0D);
            // After the first hit the hammer goes on to second if one was chosen, otherwise home;
            // after the second it always goes home.
            stage = stage == 1 && second != null ? 2 : 3;
            return true;
        }

        private void hit(LivingEntity target, double factor) {
            // The slow needs a hit reported by strike, a target still passing the check, and the
            // milestone; its length is scaled by LevelingBridge from getSlowTicks.
            boolean hit = ElementalSpellManager.strike(owner, spell, level, target, factor);
            if (hit && target.m_6084_() && spell.hasMilestone("judgment_hammer_slow", level)) {
                int ticks = LevelingBridge.scaleAlterationDuration(target, owner, spell.getSlowTicks());
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        ticks, spell.getSlowAmplifier()), owner);
            }
            // The impact sound plays whether or not strike reported a hit.
            owner.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.PALADIN_JUDGMENT_HAMMER_HIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** Approximate position of the caster's hand. */
    private static Vec3 hand(Player player) {
        // Offsets 0.38 horizontally along (-cos yaw, -sin yaw) and 1.55 up from the position; yaw
        // 0 puts the point 0.38 toward negative x.
        double yaw = Math.toRadians(player.f_20883_);
        return player.m_20182_().m_82520_(-Math.cos(yaw) * 0.38D, 1.55D, -Math.sin(yaw) * 0.38D);
    }

    /**
     * Picks an optional rebound target, queues the flight, and sends packet kind 0 with caster,
     * target and (if any) rebound ids plus speed and throw delay, so clients can draw the same
     * path.
     */
    public static void throwJudgmentHammer(ServerPlayer player, JudgmentHammerSpellDefinition spell,
                                           int level, LivingEntity target) {
        LivingEntity second = null;
        if (spell.hasMilestone("judgment_hammer_rebound", level)) {
            double range = spell.getReboundRange();
            // Starting best at range² limits the choice to enemies nearer than range to the first
            // target, dropping those only in the box corners; the nearest one wins.
            double best = range * range;
            for (LivingEntity e : player.m_284548_().m_45976_(LivingEntity.class,
                    target.m_20191_().m_82400_(range))) {
                // The first target is never chosen as its own rebound.
                if (e == target || !isEnemy(player, e)) continue;
                double d = e.m_20280_(target);
                if (d < best) {
                    best = d;
                    second = e;
                }
            }
        }
        start(new HammerFlight(player, spell, level, target, second));
        int[] ids = second != null
                ? new int[]{player.m_19879_(), target.m_19879_(), second.m_19879_()}
                : new int[]{player.m_19879_(), target.m_19879_()};
        send(player.m_284548_(), player.m_20182_(), 64.0D, new PaladinSpellEffectPacket(
                (byte) 0, ids,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                (float) spell.getSpeed(), spell.getThrowDelayTicks()));
    }

    // --- Sacred Light ---

    public static void castSacredLight(ServerPlayer player, SacredLightSpellDefinition spell,
                                       int level, LivingEntity target) {
        // Low-health bonus example: threshold 30 and bonus 50 give factor 1.5 for a target below
        // 30% of m_21233_. Both the base and the ratio are scaled.
        double factor = 1.0D;
        if (spell.hasMilestone("sacred_light_low_health", level)
                && target.m_21223_() < target.m_21233_() * spell.getLowHealthThreshold() / 100.0D) {
            factor += spell.getLowHealthBonus() / 100.0D;
        }
        // The cleanse runs before the heal.
        if (spell.hasMilestone("sacred_light_cleanse", level)) {
            LevelingBridge.removeOneHarmfulEffect(target);
        }
        sacredLightHeal(player, target, spell.getHealBase(level) * factor,
                spell.getHealRatioPercent(level) * factor, spell.canHealCrit());
    }

    // --- Zones: blessed ground and the Consecration ---

    private static final class Zone implements Running {
        /**
         * Pulsing cylinder used both by Consecration and by the healing ground left after
         * Michael's Spear.
         */
        final ServerPlayer owner;
        final ServerLevel level;
        final ISpellDefinition damageSpell;
        final int spellLevel;
        final int interval;
        final int duration;
        final Vec3 center;
        final double radius;
        final double healBase;
        final double healRatio;
        final boolean canCrit;
        int age;

        Zone(ServerPlayer owner, ISpellDefinition damageSpell, int spellLevel, Vec3 center,
             double radius, double healBase, double healRatio, boolean canCrit,
             int interval, int duration) {
            this.owner = owner;
            // The level is fixed at creation, so the zone never follows the owner elsewhere.
            this.level = owner.m_284548_();
            this.damageSpell = damageSpell;
            this.spellLevel = spellLevel;
            this.center = center;
            this.radius = radius;
            this.healBase = healBase;
            this.healRatio = healRatio;
            this.canCrit = canCrit;
            this.interval = interval;
            this.duration = duration;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // Ends when the owner is removed or is no longer in the zone's level.
            if (owner.m_213877_() || owner.m_9236_() != level) return false;
            // Pulses on ages that are multiples of interval, counting from the first tick:
            // interval 20 pulses at 20, 40, … Interval must be non-zero, or the modulo throws.
            if (++age % interval == 0) {
                // A null damageSpell makes a healing-only zone.
                if (damageSpell != null) {
                    PaladinSpellManager.strikeEnemiesInRadius(owner, level, center, radius,
                            damageSpell, spellLevel, 1.0D);
                }
                int[] healed = PaladinSpellManager.healAlliesInRadius(owner, level, center, radius,
                        healBase, healRatio, canCrit);
                // Packet kind 6 is sent only when at least one ally was healed.
                if (healed.length > 0) {
                    PaladinSpellManager.send(level, center, 64.0D, new PaladinSpellEffectPacket(
                            (byte) 6, healed,
                            center.f_82479_, center.f_82480_, center.f_82481_));
                }
            }
            // Duration 100 with interval 20 gives five pulses, the last at age 100, which also
            // ends the zone.
            return age < duration;
        }
    }

    public static void castConsecration(ServerPlayer player, ConsecrationSpellDefinition spell,
                                        int level) {
        ServerLevel world = player.m_284548_();
        // Centred on the caster's x and z, at the ground height groundAt finds below.
        Vec3 center = new Vec3(player.m_20185_(),
                ElementalSpellManager.groundAt(world, player.m_20185_(), player.m_20186_(), player.m_20189_()),
                player.m_20189_());
        double radius = spell.getRadius(level);
        int duration = spell.getDurationTicks(level);
        start(new Zone(player, spell, level, center, radius, spell.getHealBase(level),
                spell.getHealRatioPercent(level), spell.canHealCrit(),
                spell.getPulseInterval(), duration));
        // Packet kind 2 carries radius and duration in seconds (ticks / 20).
        send(world, center, 64.0D, new PaladinSpellEffectPacket(
                (byte) 2, null,
                center.f_82479_, center.f_82480_, center.f_82481_, (float) radius, duration / 20.0F));
        world.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.PALADIN_CONSECRATION.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    // --- Celestial Avatar ---

    /** Player → game time of expiry. */
    private static final Map<UUID, Long> AVATARS = new HashMap<>();

    public static void castCelestialAvatar(ServerPlayer player, CelestialAvatarSpellDefinition spell,
                                           int level) {
        // All bonuses share one source key, so endAvatar can remove them by that key.
        int duration = spell.getDurationTicks(level);
        String source = "aylelrpgspells:celestial_avatar";
        Map<String, Double> bonus = new HashMap<>();
        bonus.put("physical_damage", spell.getPhysicalBonus());
        bonus.put("magic_damage", spell.getMagicBonus());
        // This stat bonus has no duration of its own and stays until endAvatar removes it; the
        // damage-taken reduction and healing bonus receive the duration.
        LevelingBridge.setDerivedStatPercentBonus(player, source, bonus);
        LevelingBridge.grantDamageTakenReduction(player, source, duration, spell.getDamageReduction());
        if (spell.hasMilestone("celestial_avatar_healing", level)) {
            LevelingBridge.grantHealingReceivedBonus(player, source, duration, spell.getHealingBonus());
        }
        LevelingBridge.showAngelWings(player, 1, duration);
        // Expiry is the current game time plus the duration; a recast overwrites the earlier
        // expiry.
        AVATARS.put(player.m_20148_(), player.m_9236_().m_46467_() + duration);
        send(player.m_284548_(), player.m_20182_(), 64.0D, new PaladinSpellEffectPacket(
                (byte) 3, new int[]{player.m_19879_()},
                player.m_20185_(), player.m_20186_(), player.m_20189_(), duration / 20.0F));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.PALADIN_CELESTIAL_AVATAR.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    /**
     * Checks presence only, so an entry past its expiry still counts until tickAvatars ends it.
     */
    public static boolean hasAvatar(UUID playerId) {
        return AVATARS.containsKey(playerId);
    }

    private static void endAvatar(ServerPlayer player) {
        // The early return makes repeated calls (death, then logout) undo the buff only once.
        if (AVATARS.remove(player.m_20148_()) == null) return;
        String source = "aylelrpgspells:celestial_avatar";
        LevelingBridge.removeStatBonus(player, source);
        LevelingBridge.clearDamageTakenReduction(player, source);
        // Zero duration hides the wings shown at cast.
        LevelingBridge.showAngelWings(player, 1, 0);
    }

    // --- Michael's Spear ---

    public static void announceMichaelSpear(ServerPlayer player, MichaelSpearSpellDefinition spell,
                                            int level, LivingEntity target) {
        // Warning visual, kind 4, sent to players within 96 blocks of the target, with the cast
        // time in seconds.
        send(player.m_284548_(), target.m_20182_(), 96.0D, new PaladinSpellEffectPacket(
                (byte) 4, new int[]{target.m_19879_()},
                target.m_20185_(), target.m_20186_(), target.m_20189_(), spell.getCastTimeTicks() / 20.0F));
    }

    /**
     * Waits fall ticks, then strikes and heals at the impact point, leaves a healing zone and
     * ends.
     */
    private static final class SpearDrop implements Running {
        final ServerPlayer owner;
        final MichaelSpearSpellDefinition spell;
        final int level;
        final int fall;
        final Vec3 impact;
        int age;

        SpearDrop(ServerPlayer owner, MichaelSpearSpellDefinition spell, int level, Vec3 impact) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.impact = impact;
            this.fall = spell.getFallTicks();
        }

        @Override
        public boolean tick(MinecraftServer server) {
            if (owner.m_213877_()) return false;
            // Fall 20 means impact happens on the 20th tick.
            if (++age < fall) return true;
            ServerLevel world = owner.m_284548_();
            double radius = spell.getRadius(level);
            PaladinSpellManager.strikeEnemiesInRadius(owner, world, impact, radius, spell,
                    level, 1.0D);
            int[] healed = PaladinSpellManager.healAlliesInRadius(owner, world, impact, radius,
                    spell.getHealBase(level), spell.getHealRatioPercent(level), spell.canHealCrit());
            if (healed.length > 0) {
                PaladinSpellManager.send(world, impact, 64.0D, new PaladinSpellEffectPacket(
                        (byte) 6, healed,
                        impact.f_82479_, impact.f_82480_, impact.f_82481_));
            }
            // Started inside a tick, so this Zone goes to ADDED and begins on the next server
            // tick; its null damage spell makes it healing only.
            PaladinSpellManager.start(new Zone(owner, null, level, impact, radius,
                    spell.getZoneHealBase(), spell.getZoneHealRatio(), spell.canHealCrit(),
                    spell.getZonePulseInterval(), spell.getZoneDurationTicks(level)));
            return false;
        }
    }

    public static void castMichaelSpear(ServerPlayer player, MichaelSpearSpellDefinition spell,
                                        int level, LivingEntity target) {
        ServerLevel world = player.m_284548_();
        // The impact point is fixed at cast on the ground under the target; later movement of the
        // target does not move it.
        Vec3 impact = new Vec3(target.m_20185_(),
                ElementalSpellManager.groundAt(world, target.m_20185_(), target.m_20186_(), target.m_20189_()),
                target.m_20189_());
        start(new SpearDrop(player, spell, level, impact));
        // Kind 5 reaches players within the spell's far view distance and carries the radius, zone
        // duration and fall time in seconds.
        send(world, impact, spell.getFarViewDistance(), new PaladinSpellEffectPacket(
                (byte) 5, null,
                impact.f_82479_, impact.f_82480_, impact.f_82481_, (float) spell.getRadius(level),
                spell.getZoneDurationTicks(level) / 20.0F, spell.getFallTicks() / 20.0F));
        // Louder cue, heard from farther away.
        world.m_6263_(null, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_,
                ModSounds.PALADIN_MICHAEL_SPEAR.get(), SoundSource.PLAYERS, 3.0F, 1.0F);
    }

    // --- Networking ---

    public static void send(ServerLevel level, Vec3 at, double distance, PaladinSpellEffectPacket packet) {
        // Delivers only to players within distance of the point and in the level's dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, distance, level.m_46472_())), packet);
    }

    // --- Ticking and cleanup ---

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Does nothing outside the END phase, or when no effect or avatar is active.
        if (event.phase != TickEvent.Phase.END || (RUNNING.isEmpty() && AVATARS.isEmpty())) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        if (!RUNNING.isEmpty()) {
            // The finally block resets the flag and moves ADDED into RUNNING even if an effect
            // throws, so later starts are not stranded in ADDED.
            ticking = true;
            try {
                RUNNING.removeIf(running -> !running.tick(server));
            } finally {
                ticking = false;
                if (!ADDED.isEmpty()) {
                    RUNNING.addAll(ADDED);
                    ADDED.clear();
                }
            }
        }
        // Avatars are checked every tick, even when no Running effect exists.
        if (!AVATARS.isEmpty()) tickAvatars(server);
    }

    private static void tickAvatars(MinecraftServer server) {
        // Game time is read from server.m_129783_().
        long now = server.m_129783_().m_46467_();
        List<ServerPlayer> ending = null;
        // Ending players are collected first and ended after the loop, because endAvatar removes
        // from AVATARS, and doing that mid-loop outside the iterator would break the iteration.
        Iterator<Map.Entry<UUID, Long>> it = AVATARS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                // Gone from the server: nothing to restore.
                it.remove();
                continue;
            }
            // An avatar ends at its expiry time or when the player fails the m_6084_ check.
            if (now >= entry.getValue() || !player.m_6084_()) {
                if (ending == null) ending = new ArrayList<>(1);
                ending.add(player);
            }
        }
        if (ending != null) {
            for (ServerPlayer player : ending) {
                endAvatar(player);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A dying player loses the avatar and its bonuses immediately instead of waiting for the
        // next tick.
        if (!AVATARS.isEmpty() && event.getEntity() instanceof ServerPlayer player) {
            endAvatar(player);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The preview is released on the cast packet; a logout in between must
        // not leave a dead entry.
        CAST_ALLIES.remove(event.getEntity().m_20148_());
        // Logout ends the avatar while the player is still available to undo its bonuses.
        if (event.getEntity() instanceof ServerPlayer player) {
            endAvatar(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all static state so nothing carries over into a later server started in the same
        // process.
        RUNNING.clear();
        ADDED.clear();
        AVATARS.clear();
        CAST_ALLIES.clear();
    }
}
