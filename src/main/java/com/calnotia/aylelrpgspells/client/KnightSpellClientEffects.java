/*
 * Keeps per-entity spell gesture state and short-lived world effects on the client, fed by
 * receive() with packet fields and read back from Forge client events. Gestures are stamped in
 * game ticks in GESTURES, DRAWN_UNTIL and SHEATHE_START, and view() turns them into one shared
 * View that the hand and body rendering consult. Effects live in FX with lifetimes in seconds.
 * They are placed when spawned, or moved to their entity each frame if not anchored, and drawn
 * after particles through the FrostMeshes helpers. The client tick expires all of it and logging
 * out clears it; held stacks hidden for a body render come back in the Post event or on the next
 * tick.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client half of the Knight's spells: hand gestures driven by server packets, hiding the
 * held items while a gesture poses the arms, and the world-space flash effects.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class KnightSpellClientEffects {

    // Gesture kinds as exposed through View.kind.
    public static final int FLAIL = 1;
    /**
     * Kinds FLAIL, LANCE, DRAW, CHARGE, DASH, CROSS and SENTENCE are stored in Gesture.kind; DRAWN
     * and SHEATHE are only produced by view() from the DRAWN_UNTIL and SHEATHE_START maps.
     */
    public static final int LANCE = 2;
    public static final int DRAW = 3;
    public static final int DRAWN = 4;
    public static final int SHEATHE = 5;
    /** Lance charge-up: held until the end packet (or the watchdog) clears it. */
    public static final int CHARGE = 6;
    /** Blade dash; flags carry the dash distance. */
    public static final int DASH = 7;
    /** Cross form; flags 1 = echo variant, hold = the gesture is held. */
    public static final int CROSS = 8;
    /** Flawless Sentence; target is the locked entity. */
    public static final int SENTENCE = 9;

    /**
     * Gesture lengths in game ticks (20 per second). lengthOf maps each kind to one of these, and
     * view() stops showing a gesture once its elapsed ticks pass that length.
     */
    public static final int FLAIL_TICKS = 33;
    public static final int LANCE_TICKS = 37;
    public static final int DRAW_TICKS = 36;
    public static final int DRAW_HOLD_TICKS = 28;
    public static final int SHEATHE_TICKS = 11;
    public static final int DASH_TICKS = 25;
    public static final int SENTENCE_TICKS = 108;
    /** Upper bound for how long the held charge gesture is shown. */
    public static final int CHARGE_MAX_TICKS = 400;

    // FX palette: white-blue, blue, warm, dust, steel
    private static final float WB_R = 0.75F, WB_G = 0.85F, WB_B = 1.0F;
    private static final float BL_R = 0.3F, BL_G = 0.5F, BL_B = 1.0F;
    private static final float WA_R = 1.0F, WA_G = 0.92F, WA_B = 0.78F;
    private static final float DU_R = 0.62F, DU_G = 0.58F, DU_B = 0.5F;
    private static final float ST_R = 0.86F, ST_G = 0.9F, ST_B = 0.97F;

    /** Cross form: height of the X centre above the anchor, and its distance ahead. */
    private static final float X_UP = 1.5F;
    private static final float X_AHEAD = 2.15F;
    /** Cross form: half-arm span of one X stroke. */
    private static final float X_HALF = 1.25F;

    /**
     * Mutable result of view(); one instance is reused for every call, so callers must read it
     * before the next call rather than keep it.
     */
    public static final class View {
        public int kind;
        public float ticks;
        public int target;
        public boolean hold;
        public int flags;
    }

    /**
     * startTick is in game ticks. What target holds depends on kind: the packet strength for FLAIL
     * and LANCE, the full charge ticks for CHARGE, the locked entity id for SENTENCE, and -1
     * otherwise.
     */
    private record Gesture(int kind, long startTick, int target, boolean hold, int flags) {
    }

    /**
     * At most one gesture per entity id; start() replaces any earlier one.
     */
    private static final Map<Integer, Gesture> GESTURES = new HashMap<>();
    /**
     * Absolute game tick up to which the entity is shown holding a drawn blade.
     */
    private static final Map<Integer, Long> DRAWN_UNTIL = new HashMap<>();
    /**
     * Game tick at which a sheathe began; view() plays it for SHEATHE_TICKS from there.
     */
    private static final Map<Integer, Long> SHEATHE_START = new HashMap<>();
    private static final View VIEW = new View();

    // World-space flash effects. Times are in seconds of game time.
    private static final class Fx {
        /**
         * Effect kind; it matches the receive() case that spawned it and selects the draw method
         * in onRenderLevel.
         */
        final byte kind;
        /**
         * t0 and t1 are start and end in seconds of game time, as given by now().
         */
        final float t0;
        final float t1;
        final int entity;
        final int style;
        final int strength;
        /**
         * Fixed per effect, so FrostMeshes.rand(seed, ...) yields the same random layout on every
         * frame.
         */
        final long seed;
        float x;
        float y;
        float z;
        float groundY;
        boolean anchored;  // stays where it was spawned instead of following the entity
        float yaw;         // facing, rad
        float f0;          // flight: length; charge: full seconds; impact: width
        float f1;          // flight: speed; impact: length
        int other;         // sentence effects: the casting knight

        Fx(byte kind, float t0, float t1, int entity, int style, int strength, long seed) {
            this.kind = kind;
            this.t0 = t0;
            this.t1 = t1;
            this.entity = entity;
            this.style = style;
            this.strength = strength;
            this.seed = seed;
        }

    }

    /**
     * Render-thread list of live effects; onClientTick removes the ones whose t1 has passed.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Running count mixed into effect seeds so repeated effects on one entity get different
     * layouts.
     */
    private static int counter;

    private KnightSpellClientEffects() {
    }

    /**
     * Game time in ticks, or 0 when no level is loaded.
     */
    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    /**
     * Seconds of game time with the partial tick added: tick 400 with partial 0.5 gives (400 +
     * 0.5) / 20 = 20.025s. Ticks count from base, moved only while FX is empty, so the float keeps
     * its precision.
     */
    private static long base;

    private static float now(float partialTick) {
        if (FX.isEmpty()) base = gameTime();
        return ((gameTime() - base) + partialTick) / 20.0F;
    }

    /**
     * Entry point for server packets. kind selects a gesture, an effect or both, and the meaning
     * of strength and flags changes per case as noted below. Unknown kinds are ignored. Effects
     * take the byte kind as their Fx kind, so onRenderLevel uses the same numbering.
     */
    public static void receive(byte kind, int entityId, int strength, int flags) {
        long now = gameTime();
        switch (kind) {
            case 0 -> start(entityId, new Gesture(FLAIL, now, strength, false, 0));
            case 1 -> start(entityId, new Gesture(LANCE, now, strength, false, 0));
            case 2 -> start(entityId, new Gesture(DRAW, now, -1, (flags & 1) != 0, 0));
            // hit flash: low nibble of flags = style, the rest = strength
            case 3 -> addFx(kind, entityId, flags & 0xF, flags >> 4, hitLife(flags & 0xF));
            // Strength is clamped to 1..40 and only stored; the launch lasts a fixed 3s unless a
            // landing (case 5) removes it first.
            case 4 -> addFx(kind, entityId, 0, Math.max(1, Math.min(40, strength)), 3.0F);
            case 5 -> {
                // landing ends the launch effect
                FX.removeIf(f -> f.kind == 4 && f.entity == entityId);
                addFx(kind, entityId, 0, 0, 0.55F);
            }
            case 6 -> {
                // Stores an absolute end tick: strength 200 at tick 1000 keeps the blade drawn
                // until tick 1200. Strength is clamped to 1..1200, and any sheathe in progress is
                // cancelled.
                DRAWN_UNTIL.put(entityId, now + Math.max(1, Math.min(1200, strength)));
                SHEATHE_START.remove(entityId);
            }
            case 7 -> {
                // only a drawn blade can be sheathed
                if (DRAWN_UNTIL.remove(entityId) != null) {
                    SHEATHE_START.put(entityId, now);
                }
            }
            case 8 -> {
                // Lifetime is strength ticks turned into seconds and clamped to 0.2..30: strength
                // 100 gives 5s.
                addFx(kind, entityId, 0, 0, Math.max(0.2F, Math.min(30F, strength / 20F)));
                metalFlakes(entityId);
            }
            case 9 -> addFx(kind, entityId, 0, 0, 0.3F);
            case 10 -> startCharge(entityId, strength, now);
            case 11 -> endCharge(entityId);
            case 12 -> {
                // The dash distance is clamped to 0..512 and kept in Gesture.flags for the hand
                // renderer.
                start(entityId, new Gesture(DASH, now, -1, false, Math.max(0, Math.min(512, strength))));
                Fx beam = addFx(kind, entityId, 0, 0, 0.9F);
                // Yaw is captured once here, so the streaks keep the dash direction even if the
                // entity turns.
                if (beam != null) beam.yaw = yawOf(entityId);
            }
            case 13 -> addFx(kind, entityId, 0, 0, 0.6F);
            case 14 -> addFx(kind, entityId, 0, 0, 0.6F);
            case 15 -> {
                // flags bit 0 = echo variant, bit 1 = held gesture
                boolean echo = (flags & 1) != 0;
                boolean hold = (flags & 2) != 0;
                start(entityId, new Gesture(CROSS, now, -1, hold, echo ? 1 : 0));
                // The echo variant lasts 2.3s against 1.8s, long enough for the extra flash that
                // drawCrossForm adds at 1.96–2.25s.
                Fx sweep = addFx(kind, entityId, echo ? 1 : 0, 0, echo ? 2.3F : 1.8F);
                if (sweep != null) {
                    // Anchored so the X stays where it was cast instead of following the knight.
                    sweep.anchored = true;
                    sweep.yaw = yawOf(entityId);
                }
            }
            case 16 -> {
                // strength = flight length in 1/16 blocks, flags >> 4 = speed x100, bit 0 = style
                float length = Math.max(0F, Math.min(40F, strength / 16F));
                float speed = Math.max(0.2F, Math.min(3F, (flags >> 4) / 100F));
                float flightLife = length / speed / 20F + 0.35F;
                Fx flight = addFx(kind, entityId, flags & 1, 0, flightLife);
                if (flight != null) {
                    flight.anchored = true;
                    flight.yaw = yawOf(entityId);
                    flight.f0 = length;
                    flight.f1 = speed;
                }
            }
            case 17 -> {
                // entity = caster, strength = locked target
                start(entityId, new Gesture(SENTENCE, now, strength, false, flags));
                // The lock marker is placed on the target but tagged with the caster in other, so
                // cases 18 and 19 can find it by caster.
                Fx lock = addFx(kind, strength, 0, 0, 3.5F);
                if (lock != null) lock.other = entityId;
                // The ground wind-up sits on the caster and carries the same caster tag.
                Fx floor = addFx((byte) 19, entityId, 0, 0, 3.8000002F);
                if (floor != null) floor.other = entityId;
            }
            case 18 -> sentenceImpact(entityId, strength, flags);
            case 19 -> {
                // sentence ended early: drop the gesture and its effects, cut the rising sound
                Gesture gesture = GESTURES.get(entityId);
                // Only a SENTENCE gesture is removed, so a move that has already replaced it keeps
                // playing.
                if (gesture != null && gesture.kind == SENTENCE) GESTURES.remove(entityId);
                FX.removeIf(f -> f.other == entityId && (f.kind == 17 || f.kind == 19));
                Minecraft.m_91087_().m_91106_()
                        .m_120386_(ModSounds.KNIGHT_SENTENCE_RISE.getId(), SoundSource.PLAYERS);
            }
            case 20 -> addFx(kind, entityId, 0, 0, Math.max(0.2F, Math.min(30F, strength / 20F)));
            default -> { }
        }
    }

    /**
     * Returns the entity's yaw in radians, or 0 when the level or the entity is missing.
     */
    private static float yawOf(int entityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(entityId);
        return entity == null ? 0F : (float) Math.toRadians(entity.m_146908_());
    }

    /** Lance charge-up: held gesture, gather aura and the entity-bound charge sound. */
    private static void startCharge(int caster, int fullTicks, long now) {
        // The charge length is clamped to 1..200 ticks. It becomes the gesture's target and,
        // divided by 20, the aura's f0 in seconds: 60 ticks gives 3.0s.
        int full = Math.max(1, Math.min(200, fullTicks));
        start(caster, new Gesture(CHARGE, now, full, false, 0));
        // one gather aura per knight
        FX.removeIf(f -> f.kind == 10 && f.entity == caster);
        // A fixed 20s life; endCharge, a new startCharge or expiry removes the aura.
        Fx aura = addFx((byte) 10, caster, 0, 0, 20F);
        if (aura != null) aura.f0 = full / 20F;

        ClientLevel soundLevel = Minecraft.m_91087_().f_91073_;
        Entity knight = soundLevel == null ? null : soundLevel.m_6815_(caster);
        // Without the entity no sound is started, though the gesture and aura above are already in
        // place.
        if (knight == null) return;
        // Any earlier instance for this caster is stopped first, so CHARGE_SOUNDS tracks at most
        // one looping sound per knight.
        stopChargeSound(caster);
        EntityBoundSoundInstance sound = new EntityBoundSoundInstance(
                ModSounds.KNIGHT_LANCE_CHARGE.get(), SoundSource.PLAYERS, 0.9F, 1.0F,
                knight, soundLevel.f_46441_.m_188505_());
        CHARGE_SOUNDS.put(caster, sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    /** Ends a charge-up and stops its sound. */
    private static void endCharge(int caster) {
        // The gesture is cleared only if it is still the charge; a move that interrupted it is
        // left alone.
        Gesture gesture = GESTURES.get(caster);
        if (gesture != null && gesture.kind == CHARGE) {
            GESTURES.remove(caster);
        }
        FX.removeIf(f -> f.kind == 10 && f.entity == caster);
        stopChargeSound(caster);
    }

    /**
     * Removes and stops the tracked instance. A caster without one is a no-op, so repeated calls
     * are harmless.
     */
    private static void stopChargeSound(int caster) {
        EntityBoundSoundInstance sound = CHARGE_SOUNDS.remove(caster);
        if (sound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
    }

    /** Sentence impact: placed on the target if it is known, else at the lock, else four
     *  blocks ahead of the knight. */
    private static void sentenceImpact(int caster, int target, int flags) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // take over this cast's lock marker and clear its lock/ground effects
        Fx lock = null;
        for (Fx f : FX) {
            if (f.kind == 17 && f.other == caster) lock = f;
        }
        FX.removeIf(f -> f.other == caster && (f.kind == 17 || f.kind == 19));

        Entity knight = level.m_6815_(caster);
        // A negative target id means the packet named no target.
        Entity victim = target >= 0 ? level.m_6815_(target) : null;
        float x;
        float y;
        float z;
        if (victim != null) {
            x = (float) victim.m_20185_();
            y = (float) victim.m_20186_();
            z = (float) victim.m_20189_();
        } else if (lock != null) {
            x = lock.x;
            y = lock.y;
            z = lock.z;
        } else if (knight != null) {
            // Forward in this file is (-sin yaw, cos yaw); at yaw 0 the point lands 4 blocks
            // toward +z.
            float yaw = (float) Math.toRadians(knight.m_146908_());
            x = (float) knight.m_20185_() - Mth.m_14031_(yaw) * 4F;
            y = (float) knight.m_20186_();
            z = (float) knight.m_20189_() + Mth.m_14089_(yaw) * 4F;
        } else return;

        float now = now(0F);
        // Built directly rather than through addFx, because the position is chosen here and need
        // not be an entity's.
        Fx impact = new Fx((byte) 18, now, now + 1.4F,
                caster, 0, 0, caster * 131L + counter++ * 0x9E3779B97F4A7C15L);
        impact.x = x;
        impact.y = y;
        impact.z = z;
        impact.groundY = y;
        impact.anchored = true;
        // atan2(-dx, dz) inverts the forward vector (-sin yaw, cos yaw), so the ground rectangle's
        // length axis points from the knight toward the impact; with no knight it uses yaw 0.
        impact.yaw = knight == null ? 0F
                : (float) Math.atan2(-(x - knight.m_20185_()), z - knight.m_20189_());
        // Width and length each come from an 8-bit field of flags in quarter blocks, with a 0.5
        // floor: bits 4..11 = 12 give width 3, and bits 12..19 = 0 give length 0.5.
        impact.f0 = Math.max(0.5F, ((flags >> 4) & 0xFF) / 4F); // width
        impact.f1 = Math.max(0.5F, ((flags >> 12) & 0xFF) / 4F); // length
        FX.add(impact);
    }

    private static void start(int caster, Gesture gesture) {
        // put replaces any current gesture, so a new move cuts off the old one at once.
        Gesture previous = GESTURES.put(caster, gesture);
        // A different move interrupting a charge cuts its sound too.
        if (previous != null && previous.kind == CHARGE && gesture.kind != CHARGE) {
            stopChargeSound(caster);
        }
        SHEATHE_START.remove(caster);
        // Any new gesture cancels a pending sheathe. The drawn state survives only a held DRAW,
        // which view() shows as DRAWN once the draw animation ends.
        if (gesture.kind != DRAW || !gesture.hold) {
            DRAWN_UNTIL.remove(caster); // only a held draw keeps the blade drawn
        }
        KnightWeaponLayer.forget(caster);
    }

    private static int lengthOf(Gesture gesture) {
        // Lengths in ticks. view() shows a gesture while its elapsed ticks are at most this, and
        // onClientTick drops it 5 ticks later. Example: a held echo CROSS (flags 1, hold) runs 65
        // ticks, a plain unheld one 59. Unknown kinds give 0.
        return switch (gesture.kind) {
            case FLAIL -> FLAIL_TICKS;
            case LANCE -> LANCE_TICKS;
            case DRAW -> gesture.hold ? DRAW_HOLD_TICKS : DRAW_TICKS;
            case DASH -> DASH_TICKS;
            case CROSS -> gesture.flags == 1 // the echo variant runs longer
                    ? (gesture.hold ? 65 : 74) : (gesture.hold ? 50 : 59);
            case SENTENCE -> SENTENCE_TICKS;
            case CHARGE -> CHARGE_MAX_TICKS;
            default -> 0;
        };
    }

    /** Lifetime in seconds of a hit flash of the given style. */
    private static float hitLife(int hitKind) {
        // Style 0 lasts 0.8s; every other style lasts 0.45s.
        return hitKind == 0 ? 0.8F : 0.45F;
    }

    /**
     * Returns null and adds nothing when there is no level or the client does not know the entity,
     * so callers null-check before setting extra fields. The position is copied once here; groundY
     * keeps this spawn height even after follow() moves y.
     */
    private static Fx addFx(byte kind, int entity, int style, int strength, float lifeSeconds) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        Entity target = level.m_6815_(entity);
        if (target == null) return null;
        float now = now(0F);
        // The seed mixes the entity id with the running counter, so two effects on the same entity
        // get different layouts.
        Fx fx = new Fx(kind, now, now + lifeSeconds, entity, style, strength,
                entity * 31L + counter++ * 0x9E3779B97F4A7C15L);
        fx.x = (float) target.m_20185_();
        fx.y = (float) target.m_20186_();
        fx.z = (float) target.m_20189_();
        fx.groundY = fx.y;
        FX.add(fx);
        return fx;
    }

    /** A ring of particles bursting outward from the entity's chest. */
    private static void metalFlakes(int entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity knight = level == null ? null : level.m_6815_(entity);
        if (knight == null) return;
        // Ten particles start on a 0.3-block circle at 60% of the entity's height and fly outward
        // at 0.25 with 0.2 upward.
        for (int i = 0; i < 10; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            level.m_7106_(ParticleTypes.f_123797_, knight.m_20185_() + Math.cos(a) * 0.3,
                    knight.m_20186_() + knight.m_20206_() * 0.6, knight.m_20189_() + Math.sin(a) * 0.3,
                    Math.cos(a) * 0.25, 0.2, Math.sin(a) * 0.25);
        }
    }

    /** Gesture currently driving this player's hands, if any. The returned view is shared. */
    public static View view(Player player, float partialTick) {
        // Fast path while no entity has any gesture state.
        if (GESTURES.isEmpty() && DRAWN_UNTIL.isEmpty() && SHEATHE_START.isEmpty()) return null;
        int id = player.m_19879_();
        // The player's level time in ticks, on the same scale as the startTick stamps from
        // gameTime().
        long now = player.m_9236_().m_46467_();
        Gesture gesture = GESTURES.get(id);
        if (gesture != null) {
            // Example: a gesture started at tick 100, seen at tick 120 with partial 0.5, is 20.5
            // ticks old. A FLAIL (33) still shows; past 33 ticks the checks below take over.
            float ticks = now - gesture.startTick + partialTick;
            if (ticks <= lengthOf(gesture)) {
                VIEW.kind = gesture.kind;
                VIEW.ticks = ticks;
                VIEW.target = gesture.target;
                VIEW.hold = gesture.hold;
                VIEW.flags = gesture.flags;
                return VIEW;
            }
        }
        // Priority: a live gesture beats a sheathe, which beats simply holding a drawn blade.
        Long sheatheAt = SHEATHE_START.get(id);
        if (sheatheAt != null && now - sheatheAt + partialTick <= SHEATHE_TICKS) {
            VIEW.kind = SHEATHE;
            VIEW.ticks = now - sheatheAt + partialTick;
            VIEW.target = -1;
            VIEW.hold = false;
            VIEW.flags = 0;
            return VIEW;
        }
        Long drawnUntil = DRAWN_UNTIL.get(id);
        // Inclusive of the end tick. Once it has passed the player gets no pose, and onClientTick
        // drops the entry 40 ticks later.
        if (drawnUntil != null && now <= drawnUntil) {
            VIEW.kind = DRAWN; // blade drawn, no move playing: just hold it
            VIEW.ticks = 0;
            VIEW.target = -1;
            VIEW.hold = true;
            VIEW.flags = 0;
            return VIEW;
        }
        return null;
    }

    /**
     * Runs at the END phase of each client tick. Hidden stacks are restored before the empty
     * check, so they come back even when nothing else is pending.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        restoreHidden(); // put back any items a render pass left hidden
        if (GESTURES.isEmpty() && DRAWN_UNTIL.isEmpty() && SHEATHE_START.isEmpty() && FX.isEmpty()) return;
        long now = gameTime();
        var iterator = GESTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Five ticks of grace past the shown length. A CHARGE with no end packet is only
            // dropped here after its 400-tick cap, and its sound is stopped with it.
            if (now - entry.getValue().startTick > lengthOf(entry.getValue()) + 5) {
                if (entry.getValue().kind == CHARGE) {
                    stopChargeSound(entry.getKey()); // watchdog: the end packet never came
                }
                iterator.remove();
            }
        }
        // Drawn entries stay 40 ticks past their end tick; sheathe entries stay 2 ticks past the
        // 11-tick animation.
        DRAWN_UNTIL.values().removeIf(until -> now > until + 40);
        SHEATHE_START.values().removeIf(start -> now - start > SHEATHE_TICKS + 2);
        float nowSeconds = now(0F);
        // Effects expire only by their end time in seconds; an entity that leaves does not end
        // them early.
        FX.removeIf(f -> nowSeconds > f.t1);
    }

    /** Leaving the server: give back hidden items and drop all state. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stacks are restored before the maps are cleared, while the level can still be used to
        // find the players.
        restoreHidden();
        GESTURES.clear();
        DRAWN_UNTIL.clear();
        SHEATHE_START.clear();
        FX.clear();
        CHARGE_SOUNDS.clear();
    }

    // While a gesture poses a player's arms, their held stacks are taken out of the
    // inventory for the body render so the vanilla item layer draws nothing; they are put
    // back in the Post event, or by the tick sweep if that never comes.
    private static final Map<Integer, ItemStack[]> HIDDEN = new HashMap<>();

    // The charge-up's looping sound, one instance per casting knight.
    private static final Map<Integer, EntityBoundSoundInstance> CHARGE_SOUNDS = new HashMap<>();

    /**
     * LOWEST priority lets every other Pre handler run before the held stacks are taken out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Only players with an active gesture view have their stacks hidden; all others render as
        // usual.
        if (view(player, event.getPartialTick()) == null) return;
        int id = player.m_19879_();
        // Already hidden with no Post since: the slots now hold empty stacks, and saving again
        // would overwrite the real ones.
        if (HIDDEN.containsKey(id)) return;
        Inventory inventory = player.m_150109_();
        int slot = inventory.f_35977_;
        // The selected slot index is range-checked against the list it indexes before any access.
        if (slot < 0 || slot >= inventory.f_35974_.size()) return;
        ItemStack mainHand = inventory.f_35974_.get(slot);
        ItemStack offHand = inventory.f_35976_.get(0);
        if (mainHand.m_41619_() && offHand.m_41619_()) return; // nothing to hide
        // HIDDEN holds the real stacks until restore(); index 0 is the selected-slot stack and
        // index 1 the offhand.
        HIDDEN.put(id, new ItemStack[]{mainHand, offHand});
        inventory.f_35974_.set(slot, ItemStack.f_41583_);
        inventory.f_35976_.set(0, ItemStack.f_41583_);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        if (HIDDEN.isEmpty()) return;
        restore(event.getEntity());
    }

    private static void restore(Player player) {
        // Removing the entry first makes a second restore for the same player a no-op.
        ItemStack[] box = HIDDEN.remove(player.m_19879_());
        if (box == null) return;
        Inventory inventory = player.m_150109_();
        // Only fill slots that are still empty, so anything placed there meanwhile wins.
        int slot = inventory.f_35977_;
        // A slot that is no longer empty keeps its new stack, and the saved one is not put back
        // there.
        if (slot >= 0 && slot < inventory.f_35974_.size() && inventory.f_35974_.get(slot).m_41619_()) {
            inventory.f_35974_.set(slot, box[0]);
        }
        if (inventory.f_35976_.get(0).m_41619_()) {
            inventory.f_35976_.set(0, box[1]);
        }
    }

    /** Restores every player whose items are still hidden; entries for players no longer
     *  in the level are dropped. */
    private static void restoreHidden() {
        if (HIDDEN.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level no player can be looked up, so the saved stacks are dropped.
        if (level == null) {
            HIDDEN.clear();
            return;
        }
        // Iterates over a copy of the keys because restore() and the else branch both remove
        // entries from HIDDEN.
        for (Integer id : new ArrayList<>(HIDDEN.keySet())) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof Player player) {
                restore(player);
            } else {
                HIDDEN.remove(id); // unloaded or not a player: nothing left to restore
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Fast path: with no gesture state anywhere, the vanilla hands render untouched.
        if (GESTURES.isEmpty() && DRAWN_UNTIL.isEmpty() && SHEATHE_START.isEmpty()) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        View view = view(player, event.getPartialTick());
        if (view == null) return;
        // While a gesture plays the vanilla first-person hands are hidden; only the held
        // drawn blade is drawn here, in the main hand.
        event.setCanceled(true);
        // Off-hand events and every view other than DRAWN end here, with the vanilla hand already
        // cancelled.
        if (view.kind != DRAWN || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // True when the player's main arm is the right one; passed on as mainArm.
        boolean mainArm = player.m_5737_() == HumanoidArm.RIGHT;
        KnightWeaponLayer.renderFirstPersonSword(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), event.getSwingProgress(), event.getEquipProgress(), mainArm);
    }

    /**
     * Per-frame state shared by the draw helpers: the level, the camera-relative pose, the
     * buffers, the camera rotation for billboards, the camera position (ex, ey, ez) passed to
     * beams, and the partial tick.
     */
    private record Ctx(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
                       Quaternionf cam, float ex, float ey, float ez, float partial) {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Effects draw once per frame at AFTER_PARTICLES; other stages and an empty FX list return
        // before the pose is touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (FX.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float partial = event.getPartialTick();
        // Effect clock in seconds including the partial tick, so animations move smoothly between
        // ticks.
        float now = now(partial);

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // World coordinates → camera-relative
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // The camera position is kept as floats; effect coordinates are floats as well.
        Ctx ctx = new Ctx(level, pose, buffers, event.getCamera().m_253121_(),
                (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_, partial);

        for (Fx fx : FX) {
            // Anchored effects keep their spawn position; the others jump to their entity before
            // their progress is worked out.
            if (!fx.anchored) follow(ctx, fx);
            // Normalized age, 0 at spawn and 1 at t1; the 0.05s floor keeps a zero lifetime from
            // dividing by zero. Example: spawned at 10.0s with t1 at 10.6s, s is 0.5 at 10.3s. k
            // clamps it to 0..1, and helpers that need real seconds get now instead.
            float s = (now - fx.t0) / Math.max(0.05F, fx.t1 - fx.t0);
            float k = Mth.m_14036_(s, 0F, 1F);
            switch (fx.kind) {
                case 3 -> drawHit(ctx, fx, k, now);
                case 4 -> drawLaunch(ctx, fx, now);
                case 5 -> drawLand(ctx, fx, k);
                case 8 -> drawArmorBreak(ctx, fx, k);
                case 9 -> drawBladeHit(ctx, fx, k);
                case 10 -> drawCharge(ctx, fx, now);
                case 12 -> drawDash(ctx, fx, k);
                // Kind 13 reuses the landing visuals with progress starting at 0.4, so its ring
                // starts partly spread and its alpha starts at 0.6.
                case 13 -> drawLand(ctx, fx, 0.4F + 0.6F * k);
                case 14 -> drawWallSlam(ctx, fx, k);
                case 15 -> drawCrossForm(ctx, fx, now);
                case 16 -> drawCrossFlight(ctx, fx, now);
                case 17 -> drawSentenceLock(ctx, fx, now);
                case 18 -> drawSentenceImpact(ctx, fx, now);
                case 19 -> drawSentenceGround(ctx, fx, now);
                case 20 -> drawSlowed(ctx, fx, k, now);
                default -> { }
            }
        }
        pose.m_85849_();
        buffers.m_109911_();
    }

    /** Moves an unanchored effect to its entity's interpolated position. */
    private static void follow(Ctx ctx, Fx fx) {
        Entity entity = ctx.level.m_6815_(fx.entity);
        // If the entity is gone, the effect stays at its last position until it expires.
        if (entity == null) return;
        Vec3 at = entity.m_20318_(ctx.partial);
        fx.x = (float) at.f_82479_;
        fx.y = (float) at.f_82480_;
        fx.z = (float) at.f_82481_;
    }

    private static float height(Ctx ctx, Fx fx) {
        Entity entity = ctx.level.m_6815_(fx.entity);
        // 1.6 blocks is used once the entity is no longer known.
        return entity == null ? 1.6F : entity.m_20206_();
    }

    /** Hit flash by style: 0 = warm burst with ground rings (strength bit 1 adds a circle of
     *  stars overhead); 1 = blue burst, pillars on the strongest hit; 3, 4, 5 = blue bursts
     *  of different sizes; anything else = a slanted slash across the body. */
    private static void drawHit(Ctx ctx, Fx fx, float k, float now) {
        float h = height(ctx, fx);
        if (fx.style == 0) {
            // The burst runs on its own clock over the first 56% of the life: for style 0 (0.8s)
            // it ends after about 0.45s, while the overhead stars use k over the full life.
            float s = Mth.m_14036_(k / 0.56F, 0F, 1F);
            // Burst centre at 85% of the entity's height, capped at 1.75 blocks above the feet.
            float cy = fx.y + Math.min(h * 0.85F, 1.75F);
            if (s < 1F) {
                glow(ctx, fx.x, cy, fx.z, 1.3F * (1F - s * 0.5F), WA_R, WA_G, WA_B, 0.7F * (1F - s));
                star(ctx, fx.x, cy, fx.z, 1.4F * (1F - s * 0.3F), 0.2F, WA_R, WA_G, WA_B, 0.85F * (1F - s));
                streaks(ctx, fx, fx.x, cy, fx.z, 18, 1.5F, WA_R, WA_G, WA_B, 1F - s);
                // Rings stay at groundY, the height where the hit spawned, even while the flash
                // follows the entity.
                ring(ctx, fx.x, fx.groundY + 0.05F, fx.z, 0.3F + easeOut(s) * 1.9F,
                        WA_R, WA_G, WA_B, 0.8F * (1F - s));
                ring(ctx, fx.x, fx.groundY + 0.06F, fx.z, 0.2F + easeOut(s) * 1.2F,
                        BL_R, BL_G, BL_B, 0.6F * (1F - s));
            }
            if ((fx.strength & 2) != 0) {
                for (int i = 0; i < 5; i++) {
                    // Five stars spaced 2π/5 apart circle at radius 0.45 just above the head,
                    // turning at 10 rad per second.
                    float a = now * 10F + i * 6.2831855F / 5F;
                    star(ctx, fx.x + Mth.m_14089_(a) * 0.45F, fx.y + h + 0.15F, fx.z + Mth.m_14031_(a) * 0.45F,
                            0.35F, a, 1F, 0.95F, 0.55F, 1F - k * 0.5F);
                }
            }
        } else if (fx.style == 1) {
            // Strength 2 or more counts as the strongest hit. Strength also becomes the star's
            // angle and adds 6 streaks per point: strength 2 gives 22 streaks.
            boolean mega = fx.strength >= 2;
            float scale = mega ? 1.6F : 1F;
            float cy = fx.y + h * 0.65F;
            star(ctx, fx.x, cy, fx.z, 1F * scale * (1F - k * 0.4F), fx.strength,
                    WB_R, WB_G, WB_B, 0.85F * (1F - k));
            glow(ctx, fx.x, cy, fx.z, 0.9F * scale, BL_R, BL_G, BL_B, 0.5F * (1F - k));
            streaks(ctx, fx, fx.x, cy, fx.z, 10 + 6 * fx.strength, 1.1F * scale,
                    WB_R, WB_G, WB_B, 1F - k);
            if (mega) {
                ring(ctx, fx.x, fx.groundY + 0.05F, fx.z, 0.4F + easeOut(k) * 1.8F,
                        BL_R, BL_G, BL_B, 1F - k);
                // rising pillars scattered under the impact
                for (int i = 0; i < 6; i++) {
                    // Pillar offsets come from the seed, so each flash keeps the same layout on
                    // every frame.
                    float px = fx.x + (FrostMeshes.rand(fx.seed, i, 0) - 0.5F) * 0.8F;
                    float pz = fx.z + (FrostMeshes.rand(fx.seed, i, 1) - 0.5F) * 0.6F;
                    beamGlow(ctx, px, fx.groundY + 0.3F + k * 0.8F, pz,
                            px, fx.groundY + 1.4F + k * 2.2F, pz, 0.12F,
                            WB_R, WB_G, WB_B, 1F - k);
                }
            }
        } else if (fx.style == 3) {
            float cy = fx.y + h * 0.6F;
            star(ctx, fx.x, cy, fx.z, 1.8F * (1F - k * 0.4F), 0.3F, WB_R, WB_G, WB_B, 1F - k);
            glow(ctx, fx.x, cy, fx.z, 1F, BL_R, BL_G, BL_B, 0.5F * (1F - k));
            streaks(ctx, fx, fx.x, cy, fx.z, 14, 1.4F, WB_R, WB_G, WB_B, 1F - k);
        } else if (fx.style == 4) {
            // Strength 1 shrinks style 4 to 70%, while in style 5 below it enlarges the burst by
            // 40%.
            float scale = fx.strength == 1 ? 0.7F : 1F;
            float cy = fx.y + h * 0.62F;
            star(ctx, fx.x, cy, fx.z, 1.9F * scale * (1F - k * 0.4F), QUARTER_PI,
                    WB_R, WB_G, WB_B, 1F - k);
            star(ctx, fx.x, cy, fx.z, 1F * scale * (1F - k * 0.4F), 0F, BL_R, BL_G, BL_B, 1F - k);
            streaks(ctx, fx, fx.x, cy, fx.z, 12, 1.4F * scale, WB_R, WB_G, WB_B, 1F - k);
        } else if (fx.style == 5) {
            float cy = fx.y + h * 0.65F;
            float scale = fx.strength == 1 ? 1.4F : 1F;
            star(ctx, fx.x, cy, fx.z, 1.9F * scale * (1F - k * 0.4F), 0.3F,
                    WB_R, WB_G, WB_B, 1F - k);
            streaks(ctx, fx, fx.x, cy, fx.z, 12, 1.2F * scale, WB_R, WB_G, WB_B, 1F - k);
        } else { // slanted slash across the body
            float cy = fx.y + h * 0.62F;
            Entity entity = ctx.level.m_6815_(fx.entity);
            float yaw = entity == null ? 0F : (float) Math.toRadians(entity.m_146908_());
            // The slash axis is the entity's current right-left direction (cos, sin of yaw), read
            // each frame. It spans 0.9 blocks across and drops 0.7 blocks from one end to the
            // other.
            float ax = Mth.m_14089_(yaw) * 0.45F;
            float az = Mth.m_14031_(yaw) * 0.45F;
            beamGlow(ctx, fx.x + ax, cy + 0.35F, fx.z + az, fx.x - ax, cy - 0.35F, fx.z - az,
                    0.22F, WB_R, WB_G, WB_B, 1F - k);
            beamGlow(ctx, fx.x + ax, cy + 0.35F, fx.z + az, fx.x - ax, cy - 0.35F, fx.z - az,
                    0.6F, BL_R, BL_G, BL_B, 0.5F * (1F - k));
            star(ctx, fx.x, cy, fx.z, 1.5F * (1F - k * 0.4F), 0.4F, WB_R, WB_G, WB_B, 1F - k);
            streaks(ctx, fx, fx.x, cy, fx.z, 12, 1.2F, WB_R, WB_G, WB_B, 1F - k);
        }
    }

    /** Launch: a fading beam from the ground up to the entity and three glows circling it. */
    private static void drawLaunch(Ctx ctx, Fx fx, float now) {
        // Uses real age rather than k, since the beam's 0.9s is shorter than the 3s life.
        float age = now - fx.t0;
        float h = height(ctx, fx);
        if (age < 0.9F) {
            float fade = age / 0.9F;
            // The launch follows its entity, so y rises while groundY keeps the spawn height, and
            // the beam stretches from the ground up to the airborne entity.
            beamGlow(ctx, fx.x, fx.groundY + 0.05F, fx.z, fx.x, fx.y + 0.2F, fx.z,
                    0.5F * (1F - fade), BL_R, BL_G, BL_B, 1F - fade);
            beamGlow(ctx, fx.x, fx.groundY + 0.05F, fx.z, fx.x, fx.y + 0.2F, fx.z,
                    0.15F * (1F - fade), WB_R, WB_G, WB_B, 1F - fade);
        }
        for (int i = 0; i < 3; i++) {
            // Three glows orbit at radius 0.7 and 14 rad per second, 2.1 rad apart and stacked 0.3
            // blocks apart from half height.
            float a = now * 14F + i * 2.1F;
            glow(ctx, fx.x + Mth.m_14089_(a) * 0.7F, fx.y + h * 0.5F + i * 0.3F,
                    fx.z + Mth.m_14031_(a) * 0.7F, 0.35F, WB_R, WB_G, WB_B, 0.7F);
        }
    }

    /** Landing: a dusty ring spreading over the ground and a warm glow. */
    private static void drawLand(Ctx ctx, Fx fx, float k) {
        // Uses y rather than groundY; since the landing follows its entity, the ring moves with
        // it.
        ring(ctx, fx.x, fx.y + 0.05F, fx.z, 0.5F + easeOut(k) * 2.4F, 0.9F, 0.8F, 0.6F, 1F - k);
        glow(ctx, fx.x, fx.y + 0.4F, fx.z, 2.2F * (1F - k), 1F, 0.9F, 0.75F, 0.6F * (1F - k));
    }

    /** Armor break: four jagged cracks spreading over the front of the body. */
    private static void drawArmorBreak(Ctx ctx, Fx fx, float k) {
        float h = height(ctx, fx);
        Entity entity = ctx.level.m_6815_(fx.entity);
        // A LivingEntity supplies a different yaw field than other entities, both converted from
        // degrees.
        float yaw = entity == null ? 0F
                : (float) Math.toRadians(entity instanceof LivingEntity living
                        ? (double) living.f_20883_ : entity.m_146908_());
        // Forward (-sin, cos) pushes the crack origin 0.32 blocks out in front of the body at 62%
        // of height. The lateral axis (cos, sin) and the vertical span the plane the cracks lie
        // in.
        float fwx = -Mth.m_14031_(yaw);
        float fwz = Mth.m_14089_(yaw);
        float lx = Mth.m_14089_(yaw);
        float lz = Mth.m_14031_(yaw);
        float bx = fx.x + fwx * 0.32F;
        float by = fx.y + h * 0.62F;
        float bz = fx.z + fwz * 0.32F;
        // Alpha falls from 0.8 to 0.3 over the life rather than to zero.
        float a = 0.8F - 0.5F * k;
        for (int i = 0; i < 4; i++) {
            float angle = FrostMeshes.rand(fx.seed, i, 0) * 6.2831855F;
            float px = bx, py = by, pz = bz;
            // Each crack takes four 0.12-block steps along its seeded angle; each point is
            // jittered sideways by up to ±0.03.
            for (int s = 1; s < 5; s++) {
                float jitter = (FrostMeshes.rand(fx.seed, i, s) - 0.5F) * 0.06F;
                float qx = bx + lx * (Mth.m_14089_(angle) * 0.12F * s + jitter);
                float qy = by + Mth.m_14031_(angle) * 0.12F * s;
                float qz = bz + lz * (Mth.m_14089_(angle) * 0.12F * s + jitter);
                beamGlow(ctx, px, py, pz, qx, qy, qz, 0.05F, 0.85F, 0.88F, 0.95F, a);
                px = qx; py = qy; pz = qz;
            }
        }
    }

    /** Small blade hit: a shrinking blue star and a few streaks. */
    private static void drawBladeHit(Ctx ctx, Fx fx, float k) {
        float h = height(ctx, fx);
        float cy = fx.y + h * 0.65F;
        // The star's rotation comes from the seed, so different blade hits sit at different
        // angles.
        star(ctx, fx.x, cy, fx.z, 0.9F * (1F - k), fx.seed % 7L, BL_R, BL_G, BL_B, 1F - k);
        streaks(ctx, fx, fx.x, cy, fx.z, 7, 0.7F, WB_R, WB_G, WB_B, 1F - k);
    }

    private static void drawCharge(Ctx ctx, Fx fx, float now) {
        // Uses real elapsed seconds, because the aura's 20s life is not the charge length; f0
        // holds the full charge time in seconds.
        float held = now - fx.t0;
        float full = Math.max(0.05F, fx.f0);
        // k reaches 1 once the charge is full and then holds: with f0 = 2.5s, k is 0.5 after
        // 1.25s.
        float k = Mth.m_14036_(held / full, 0F, 1F);
        float gy = fx.y + 0.04F;
        // ring under the feet that grows and brightens as the charge fills
        float holdR = 0.7F + 0.35F * k + 0.05F * Mth.m_14031_(now * 9F);
        // The radius grows from 0.7 to 1.05 with a 0.05 wobble, and the alpha rises from 0.25 to
        // 0.75.
        ring(ctx, fx.x, gy, fx.z, holdR, BL_R, BL_G, BL_B, 0.25F + 0.5F * k);
        // a pulse ring each full second of charging
        for (int step = 1; step <= Mth.m_14167_(full); step++) {
            // Each pulse lasts 0.4s after a whole second. For full = 2.5s the loop covers steps
            // 1..3; at held 1.2s step 1 is at since 0.5 and the other steps fall outside 0..1.
            float since = (held - step) / 0.4F;
            if (since > 0F && since < 1F) {
                ring(ctx, fx.x, gy + 0.01F, fx.z, 0.6F + easeOut(since) * 1.6F,
                        WB_R, WB_G, WB_B, 1F - since);
            }
        }
    }

    /** Dash: streaks trailing behind the dash direction, fading fast. */
    private static void drawDash(Ctx ctx, Fx fx, float k) {
        float fade = 1F - k;
        // Streaks are placed in the frame of the yaw captured at spawn: right (cos, sin) and
        // forward (-sin, cos). The negative z values below put them behind the entity.
        float rx = Mth.m_14089_(fx.yaw);
        float rz = Mth.m_14031_(fx.yaw);
        float fx0 = -Mth.m_14031_(fx.yaw);
        float fz0 = Mth.m_14089_(fx.yaw);
        for (int i = 0; i < 12; i++) {
            float y = fx.y + 0.3F + 1.6F * FrostMeshes.rand(fx.seed, i, 0);
            float x = (FrostMeshes.rand(fx.seed, i, 1) - 0.5F) * 1.6F;      // lateral
            float len = 1.2F + 2.0F * FrostMeshes.rand(fx.seed, i, 2);      // streak length
            float z0 = -0.3F - 0.8F * FrostMeshes.rand(fx.seed, i, 3);      // start, behind
            float z1 = z0 - len;                                            // end, further behind
            // Even streaks are white-blue and odd ones blue.
            float r = i % 2 == 0 ? WB_R : BL_R, g = i % 2 == 0 ? WB_G : BL_G, b = i % 2 == 0 ? WB_B : BL_B;
            beamGlow(ctx, fx.x + rx * x + fx0 * z0, y, fx.z + rz * x + fz0 * z0,
                    fx.x + rx * x + fx0 * z1, y, fx.z + rz * x + fz0 * z1,
                    0.06F, r, g, b, 0.7F * fade);
        }
    }

    /** Wall slam: a large burst at mid-height and a ring on the ground. */
    private static void drawWallSlam(Ctx ctx, Fx fx, float k) {
        // Centred at half the entity's height; the ground ring uses y, so it moves with the
        // entity.
        float cy = fx.y + height(ctx, fx) * 0.5F;
        star(ctx, fx.x, cy, fx.z, 2.8F * (1F - k * 0.3F), 0.2F, WB_R, WB_G, WB_B, 1F - k);
        glow(ctx, fx.x, cy, fx.z, 2.0F * (1F - k), BL_R, BL_G, BL_B, 0.6F * (1F - k));
        streaks(ctx, fx, fx.x, cy, fx.z, 22, 2.2F, WB_R, WB_G, WB_B, 1F - k);
        ring(ctx, fx.x, fx.y + 0.05F, fx.z, 0.4F + easeOut(k) * 2.4F, 0.9F, 0.85F, 0.7F, 1F - k);
    }

    /** Cross form: the two strokes of an X draw in one after the other ahead of the knight,
     *  then a bright pulse at its centre and a ring at the feet. Style 1 adds a second
     *  flash later on. */
    private static void drawCrossForm(Ctx ctx, Fx fx, float now) {
        // Timeline in seconds after spawn: the first stroke draws over 0.62–0.78, the second over
        // 1.08–1.24, the centre flash over 1.32–1.48, and the strokes vanish at 1.48. The feet
        // ring runs 1.24–1.74 and the echo flash 1.96–2.25, inside the 1.8s and 2.3s lives.
        float t = now - fx.t0;
        if (t >= 0.62F && t < 1.48F) {
            // The first stroke runs from lower right to upper left; the second below runs from
            // upper right to lower left.
            xStroke(ctx, fx, X_AHEAD, X_HALF, -X_HALF, -X_HALF, X_HALF, 1F, 1F,
                    easeOut(seg(t, 0.62F, 0.78F)), 0F);
            if (t >= 1.08F) {
                xStroke(ctx, fx, X_AHEAD, X_HALF, X_HALF, -X_HALF, -X_HALF, 1F, 1F,
                        easeOut(seg(t, 1.08F, 1.24F)), 0F);
            }
            float lock = seg(t, 1.32F, 1.48F);
            if (lock > 0F) {
                // The X centre lies X_AHEAD along forward (-sin, cos) and X_UP above the anchor,
                // the same point xStroke uses.
                float cx = fx.x - Mth.m_14031_(fx.yaw) * X_AHEAD;
                float cz = fx.z + Mth.m_14089_(fx.yaw) * X_AHEAD;
                glow(ctx, cx, fx.y + X_UP, cz, 2.6F * lock, WB_R, WB_G, WB_B, 0.8F * lock);
                star(ctx, cx, fx.y + X_UP, cz, 1.4F + 1.4F * lock, QUARTER_PI, WB_R, WB_G, WB_B, lock);
            }
        }
        float kr = seg(t, 1.24F, 1.74F);
        if (kr > 0F && kr < 1F) {
            // The ring sits 0.65 blocks ahead of the feet and spreads to a 2.6 radius.
            ring(ctx, fx.x - Mth.m_14031_(fx.yaw) * 0.65F, fx.y + 0.04F,
                    fx.z + Mth.m_14089_(fx.yaw) * 0.65F, 0.4F + easeOut(kr) * 2.2F,
                    BL_R, BL_G, BL_B, 1F - kr);
        }
        if (fx.style == 1) {
            // Only the echo style gets this late flash, which fits inside its longer life.
            float fly = seg(t, 1.96F, 2.25F);
            if (fly > 0F && fly < 1F) {
                float cx = fx.x - Mth.m_14031_(fx.yaw) * X_AHEAD;
                float cz = fx.z + Mth.m_14089_(fx.yaw) * X_AHEAD;
                star(ctx, cx, fx.y + X_UP, cz, 1.8F * (1F - fly), QUARTER_PI,
                        WB_R, WB_G, WB_B, 1F - fly);
            }
        }
    }

    /** Flying X: travels straight ahead along the knight's facing with a trail of fainter
     *  copies, then lingers briefly past the end of its flight. */
    private static void drawCrossFlight(Ctx ctx, Fx fx, float now) {
        float length = fx.f0;
        float speed = fx.f1;
        if (length <= 0.01F) return;
        float t = now - fx.t0;
        // Flight time in seconds from the same formula receive() uses, which adds 0.35s for the
        // linger: length 10 at speed 0.5 flies for 1.0s.
        float dur = length / speed / 20F;
        float ws = fx.style == 1 ? 0.65F : 1F;
        if (t <= dur) {
            float s = t / dur;
            // Over the flight the X turns 0.35 rad in its plane and fades to 75%.
            float rot = 0.35F * s;
            float fade = 1F - 0.25F * s;
            float reach = X_AHEAD + length * s;
            // three fading copies trailing behind the flying X
            for (int i = 3; i >= 1; --i) {
                // Copies trail 0.42, 0.84 and 1.26 blocks behind with alpha 0.54, 0.36 and 0.18
                // times fade; none is drawn behind X_AHEAD, the starting point.
                float d = reach - i * 0.42F;
                if (d >= X_AHEAD) drawX(ctx, fx, d, ws, fade * 0.18F * (4 - i), rot);
            }
            drawX(ctx, fx, reach, ws, fade, rot);
        } else {
            // Lingers 0.35s past the end, drifting 0.6 blocks further, growing 20% and fading from
            // 0.75.
            float linger = (now - fx.t0 - dur) / 0.35F;
            if (linger < 1F) {
                drawX(ctx, fx, X_AHEAD + length + linger * 0.6F, ws * (1F + 0.2F * linger),
                        0.75F * (1F - linger), 0.35F);
            }
        }
    }

    /** One X: two crossing strokes plus a glow at the centre. */
    private static void drawX(Ctx ctx, Fx fx, float ahead, float scale, float fade, float rot) {
        if (fade <= 0F) return;
        float half = X_HALF * scale;
        // Width scales with size: scale 1 gives 1.0, and the echo style's 0.65 gives 0.86.
        float width = 0.6F + 0.4F * scale; // smaller X, thinner strokes
        xStroke(ctx, fx, ahead, half, -half, -half, half, fade, width, 1F, rot);
        xStroke(ctx, fx, ahead, half, half, -half, -half, fade, width, 1F, rot);
        glow(ctx, fx.x - Mth.m_14031_(fx.yaw) * ahead, fx.y + X_UP, fx.z + Mth.m_14089_(fx.yaw) * ahead,
                1.1F * width, WB_R, WB_G, WB_B, 0.45F * fade);
    }

    /**
     * One stroke from (ax, ay) to (bx, by) in the plane facing the knight: x to the knight's
     * right, y above the X centre, placed {@code ahead} blocks forward and rotated in that
     * plane by {@code rotPhase} radians. Drawn as eight segments tapering at both ends;
     * {@code upto} (0..1) shows only the leading part of the stroke.
     */
    private static void xStroke(Ctx ctx, Fx fx, float ahead,
                                float ax, float ay, float bx, float by, float fade, float ws,
                                float upto, float rotPhase) {
        // Nothing is drawn when faded out or when no part of the stroke is revealed yet.
        if (fade <= 0F || upto <= 0F) return;
        float sin = Mth.m_14031_(fx.yaw);
        float cos = Mth.m_14089_(fx.yaw);
        float rxd = cos; float rzd = sin;            // knight's right
        float fxd = -sin; float fzd = cos;           // knight's forward
        float cr = Mth.m_14089_(rotPhase);
        float sr = Mth.m_14031_(rotPhase);
        int n = 8;
        float px = 0F, py = 0F, pz = 0F;
        for (int i = 0; i <= n; i++) {
            // u runs from 0 to upto, so a partial stroke still uses eight segments, each shorter.
            float u = (i / (float) n) * upto;
            float lx = ax + (bx - ax) * u;
            float ly = ay + (by - ay) * u;
            // Rotates the stroke point in the X's plane by rotPhase before it is placed in the
            // world.
            float ox = lx * cr - ly * sr, oy = lx * sr + ly * cr;
            // World position: ox along the knight's right, ahead along forward, and X_UP + oy
            // above the anchor.
            float x = fx.x + rxd * ox + fxd * ahead;
            float y = fx.y + X_UP + oy;
            float z = fx.z + rzd * ox + fzd * ahead;
            if (i > 0) {
                // Taper weight at each segment's midpoint: middle runs from 0.1325 to 0.8675, and
                // sin(π·middle)^0.6 peaks mid-stroke. For i = 1 it is sin(0.416)^0.6 ≈ 0.58 of
                // full brightness.
                float middle = 0.08F + 0.84F * (i - 0.5F) / n;
                float s = fade * (float) Math.pow(Mth.m_14031_((float) Math.PI * middle), 0.6);
                // A wide blue beam under a narrow steel core.
                beamGlow(ctx, px, py, pz, x, y, z, 0.34F * ws, BL_R, BL_G, BL_B, 0.9F * s);
                beamGlow(ctx, px, py, pz, x, y, z, 0.13F * ws, ST_R, ST_G, ST_B, s);
            }
            px = x; py = y; pz = z;
        }
    }

    /** Sentence lock: a ring under the target and a spinning star above its head. */
    private static void drawSentenceLock(Ctx ctx, Fx fx, float now) {
        float t = now - fx.t0;
        // Fades in from 0.1s over 0.3s through FrostMeshes.smooth; nothing is drawn before the
        // result turns positive.
        float snap = FrostMeshes.smooth((t - 0.1F) / 0.30F);
        if (snap <= 0F) return;
        float h = height(ctx, fx);
        // The ring follows the target (the marker is unanchored), with a 0.85 radius wobbling
        // ±0.05.
        ring(ctx, fx.x, fx.y + 0.05F, fx.z, 0.85F + 0.05F * Mth.m_14031_(now * 6F),
                BL_R, BL_G, BL_B, 0.70F * snap);
        // Star 0.9 blocks above the head, bobbing 0.08, turning 2 rad per second.
        star(ctx, fx.x, fx.y + h + 0.9F + 0.08F * Mth.m_14031_(now * 5F), fx.z, 0.75F,
                now * 2F, WB_R, WB_G, WB_B, 0.90F * snap);
    }

    /** Sentence wind-up on the ground around the knight: jagged cracks grow out, a ring
     *  pulses and dust motes spiral inward, all fading out after about 3.4s. */
    private static void drawSentenceGround(Ctx ctx, Fx fx, float now) {
        float t = now - fx.t0;
        // Nothing shows for the first 0.9s. Growth then runs over 2s, and from 3.38s everything
        // fades over 0.4s, ending near the 3.8s life.
        if (t < 0.9F) return;
        float grow = FrostMeshes.smooth((t - 0.9F) / 2.0F);
        float fade = 1F - Mth.m_14036_((t - 3.38F) / 0.4F, 0F, 1F);
        float a = grow * fade;
        if (a <= 0F) return;
        float gy = fx.y + 0.03F;
        for (int i = 0; i < 9; i++) {
            float base = FrostMeshes.rand(fx.seed, i, 0) * 6.2831855F;
            // Crack length is 0.6..2.2 blocks from the seed, scaled by growth.
            float len = (0.6F + 1.6F * FrostMeshes.rand(fx.seed, i, 1)) * grow;
            float px = fx.x, pz = fx.z;
            // jagged crack: kinked segments around the seeded angle
            for (int seg = 1; seg <= 4; seg++) {
                float s = seg / 4F;
                // Each segment bends up to ±0.25 rad off the crack's base angle, seeded so the
                // kinks hold still.
                float ang = base + (FrostMeshes.rand(fx.seed, i, 10 + seg) - 0.5F) * 0.5F;
                float x = fx.x + Mth.m_14089_(ang) * len * s;
                float z = fx.z + Mth.m_14031_(ang) * len * s;
                beamGlow(ctx, px, gy, pz, x, gy, z, 0.07F, BL_R, BL_G, BL_B, 0.8F * a);
                px = x; pz = z;
            }
        }
        ring(ctx, fx.x, gy + 0.01F, fx.z, 0.7F + 0.5F * grow + 0.08F * Mth.m_14031_(now * 8F),
                BL_R, BL_G, BL_B, 0.6F * a);
        // dust motes spiralling in toward the centre
        if (t < 3.38F) {
            for (int i = 0; i < 30; i++) {
                // Each mote's phase cycles 0..1 at 0.35..0.6 per second from a seeded start; at
                // phase 0.5 it is at radius 2.5 and 0.205 blocks up.
                float ph = ((t * (0.35F + 0.25F * FrostMeshes.rand(fx.seed, i, 20))
                        + FrostMeshes.rand(fx.seed, i, 21)) % 1F);
                // The radius shrinks from 4.6 to 0.4 as the phase rises, while the angle winds by
                // 5 rad, giving the inward spiral.
                float rr = 4.2F * (1F - ph) + 0.4F;
                float ang = FrostMeshes.rand(fx.seed, i, 22) * 6.2831855F + ph * 5F;
                float x = fx.x + Mth.m_14089_(ang) * rr;
                float z = fx.z + Mth.m_14031_(ang) * rr;
                float y = fx.y + 0.08F + 0.25F * ph;
                // sin(π·phase) fades each mote in and out across its cycle.
                glow(ctx, x, y, z, 0.22F, DU_R, DU_G, DU_B, 0.45F * a * Mth.m_14031_((float) Math.PI * ph));
            }
        }
    }

    /** Sentence impact: a flash with shockwave rings (0.7s), a burst of rays, stacked rings
     *  and a rising column (0.9s), and a glowing rectangle on the ground sized by f0/f1
     *  and turned toward the knight (1.2s). */
    private static void drawSentenceImpact(Ctx ctx, Fx fx, float now) {
        float t = now - fx.t0;
        float px = fx.x, py = fx.y, pz = fx.z;
        // Three overlapping phases in seconds: the flash and shockwave end at 0.7, the rays,
        // stacked rings and column at 0.9, and the ground rectangle at 1.2, inside the 1.4s life.
        float c = t / 0.7F;
        if (c < 1F) {
            float a = 1F - c;
            float baseY = py + 0.6F;
            glow(ctx, px, baseY, pz, 7F * a * a, WB_R, WB_G, WB_B, a * a);
            star(ctx, px, baseY, pz, 6.5F * (1F - c * 0.5F), QUARTER_PI, WB_R, WB_G, WB_B, a);
            streaks(ctx, fx, px, baseY, pz, 28, 5F, WB_R, WB_G, WB_B, a);
            ring(ctx, px, py + 0.05F, pz, 0.5F + easeOut(c) * 5.5F, WB_R, WB_G, WB_B, a);
            ring(ctx, px, py + 0.06F, pz, 0.2F + easeOut(c) * 5.5F, BL_R, BL_G, BL_B, a);
        }
        float b = t / 0.9F;
        if (b < 1F) {
            float burst = easeOut(b);
            float a = 1F - b;
            float cy = py + 0.1F;
            for (int i = 0; i < 18; i++) {
                // Rays go in seeded directions with elevation 0.35..1.35 rad and reach 3..7 blocks
                // when fully burst.
                float ang0 = FrostMeshes.rand(fx.seed, i, 30) * 6.2831855F;
                float ele = 0.35F + 1.0F * FrostMeshes.rand(fx.seed, i, 31);
                float dx = Mth.m_14089_(ang0) * Mth.m_14089_(ele), dy = Mth.m_14031_(ele),
                        dz = Mth.m_14031_(ang0) * Mth.m_14089_(ele);
                float reach = (3F + 4F * FrostMeshes.rand(fx.seed, i, 32)) * burst;
                float tx = px + dx * reach, ty = cy + dy * reach, tz = pz + dz * reach;
                boolean blade = (i & 1) == 1;
                // Each ray starts at 35% of its reach, leaving a gap around the centre; odd rays
                // are white-blue, even ones blue.
                beamGlow(ctx, px + dx * reach * 0.35F, cy + dy * reach * 0.35F, pz + dz * reach * 0.35F,
                        tx, ty, tz, 0.16F, blade ? WB_R : BL_R, blade ? WB_G : BL_G, blade ? WB_B : BL_B, a);
            }
            // three stacked rings rising and widening
            ring(ctx, px, py + 0.4F * (0.4F + burst), pz, 1.0F * (0.6F + 4.2F * burst), WB_R, WB_G, WB_B, 0.8F * a);
            // The three rings climb to 1.4, 2.0 and 3.6 times their height factor as the burst
            // completes, each smaller than the one below.
            ring(ctx, px, py + 1.4F * (0.4F + burst), pz, 0.85F * (0.6F + 4.2F * burst), WB_R, WB_G, WB_B, 0.8F * a);
            ring(ctx, px, py + 2.6F * (0.4F + burst), pz, 0.6F * (0.6F + 4.2F * burst), WB_R, WB_G, WB_B, 0.8F * a);
            // rising column of light
            beamGlow(ctx, px, cy, pz, px, cy + 7.5F * burst, pz, 1.6F, BL_R, BL_G, BL_B, 0.4F * a);
            beamGlow(ctx, px, cy, pz, px, cy + 7.5F * burst, pz, 0.6F, WB_R, WB_G, WB_B, 0.9F * a);
        }
        float land = t / 1.2F;
        if (land < 1F) {
            float a = 1F - land;
            // f0 and f1 hold the full width and length from sentenceImpact.
            float hw = fx.f0 * 0.5F, hl = fx.f1 * 0.5F;
            float gy = py + 0.04F;
            // a is forward (-sin, cos) along the length, and s is right (cos, sin) across the
            // width.
            float ax = -Mth.m_14031_(fx.yaw), az = Mth.m_14089_(fx.yaw);
            float sx = Mth.m_14089_(fx.yaw), sz = Mth.m_14031_(fx.yaw);
            // rectangle outline, collecting its corners for the fill quad
            for (int k = 0; k < 4; k++) {
                // Corners run (-1,-1), (1,-1), (1,1), (-1,1) in (width, length) signs, so
                // consecutive corners trace the outline and the same order fills the quad.
                float s0 = k == 0 || k == 3 ? -1F : 1F, l0 = k < 2 ? -1F : 1F;
                int kn = (k + 1) % 4;
                float s1 = kn == 0 || kn == 3 ? -1F : 1F, l1 = kn < 2 ? -1F : 1F;
                // QUAD_XYZ is shared scratch space, overwritten here each frame before the fill
                // quad reads it.
                QUAD_XYZ[k * 3] = px + sx * hw * s0 + ax * hl * l0;
                QUAD_XYZ[k * 3 + 1] = gy;
                QUAD_XYZ[k * 3 + 2] = pz + sz * hw * s0 + az * hl * l0;
                beamGlow(ctx, px + sx * hw * s0 + ax * hl * l0, gy, pz + sz * hw * s0 + az * hl * l0,
                        px + sx * hw * s1 + ax * hl * l1, gy, pz + sz * hw * s1 + az * hl * l1,
                        0.14F, BL_R, BL_G, BL_B, a);
            }
            // The fill is blue with its strength scaled down to 35% of the outline's fade.
            float qa = 0.35F * a;
            FrostMeshes.quad(FrostMeshes.light(ctx.buffers, FrostMeshes.WHITE), ctx.pose.m_85850_(),
                    QUAD_XYZ, QUAD_UV, 0.30F * qa, 0.50F * qa, 1.00F * qa, 1F, 0xF000F0);
        }
    }

    /** Slowed: a ring at the feet and small glows drifting upward, fading in and out. */
    private static void drawSlowed(Ctx ctx, Fx fx, float k, float now) {
        // Fades out over the last 0.5s of the life and in over the first 0.3s. On a 2s life
        // starting at 0, alpha is 0.5 at 0.15s, full from 0.3s to 1.5s, and 0.5 at 1.75s.
        float fade = 1F - Mth.m_14036_((now - (fx.t1 - 0.5F)) / 0.5F, 0F, 1F);
        float in = Mth.m_14036_((now - fx.t0) / 0.3F, 0F, 1F);
        float a = fade * in;
        if (a <= 0F) return;
        ring(ctx, fx.x, fx.y + 0.06F, fx.z, 0.55F + 0.05F * Mth.m_14031_(now * 7F),
                BL_R, BL_G, BL_B, 0.7F * a);
        for (int i = 0; i < 6; i++) {
            // Each glow climbs 0.8 blocks per second from 0.1 above the feet and wraps back at
            // phase 1, dimming as it rises.
            float ph = (now * 0.8F + FrostMeshes.rand(fx.seed, i, 40)) % 1F;
            float ang = FrostMeshes.rand(fx.seed, i, 41) * 6.2831855F + now;
            glow(ctx, fx.x + Mth.m_14089_(ang) * 0.35F, fx.y + 0.1F + ph, fx.z + Mth.m_14031_(ang) * 0.35F,
                    0.16F, WB_R, WB_G, WB_B, 0.6F * (1F - ph) * a);
        }
    }

    /**
     * Four corners of x, y, z, filled by drawSentenceImpact.
     */
    private static final float[] QUAD_XYZ = new float[12];
    /**
     * Texture coordinates for the four corners, in the same order.
     */
    private static final float[] QUAD_UV = {0, 0, 1, 0, 1, 1, 0, 1};

    /**
     * Maps t into 0..1 between a and b and clamps it: seg(1.16, 1.08, 1.24) = 0.5. a and b must
     * differ.
     */
    private static float seg(float t, float a, float b) {
        return Mth.m_14036_((t - a) / (b - a), 0F, 1F);
    }

    /** Camera-facing soft glow sprite. */
    private static void glow(Ctx ctx, float x, float y, float z, float size, float r, float g, float b, float a) {
        // Alpha is folded into the colour channels instead of being passed on, so a fading sprite
        // darkens; alpha of zero or less skips the draw.
        if (a <= 0F) return;
        FrostMeshes.billboard(FrostMeshes.light(ctx.buffers, FrostMeshes.GLOW), ctx.pose, ctx.cam,
                x, y, z, size, 0F, r * a, g * a, b * a);
    }

    /** 4-point star, optionally rotated in place. */
    private static void star(Ctx ctx, float x, float y, float z, float size, float angle, float r, float g, float b, float a) {
        // Zero size is skipped as well as zero alpha.
        if (a <= 0F || size <= 0F) return;
        FrostMeshes.billboard(FrostMeshes.light(ctx.buffers, FrostMeshes.STAR), ctx.pose, ctx.cam,
                x, y, z, size, angle, r * a, g * a, b * a);
    }

    /** A ribbon of light stretched between two points. */
    private static void beamGlow(Ctx ctx, float x0, float y0, float z0, float x1, float y1, float z1,
                                  float width, float r, float g, float b, float a) {
        if (a <= 0F || width <= 0F) return;
        // The camera position from Ctx is passed along with the two endpoints and the width.
        FrostMeshes.beam(FrostMeshes.light(ctx.buffers, FrostMeshes.STREAK), ctx.pose.m_85850_(),
                x0, y0, z0, x1, y1, z1, ctx.ex, ctx.ey, ctx.ez, width, r * a, g * a, b * a);
    }

    /** Flat ring lying on the ground. */
    private static void ring(Ctx ctx, float x, float y, float z, float radius, float r, float g, float b, float a) {
        if (a <= 0F || radius <= 0F) return;
        FrostMeshes.flat(FrostMeshes.light(ctx.buffers, FrostMeshes.RING), ctx.pose.m_85850_(),
                x, y, z, radius, 0F, r * a, g * a, b * a);
    }

    /** Streaks flying outward from a point in seeded directions. */
    private static void streaks(Ctx ctx, Fx fx, float x, float y, float z, int count,
                                 float length, float r, float g, float b, float a) {
        if (a <= 0F) return;
        // Streaks start 0.15 from the centre and move outward as alpha falls. Example: length 1.5
        // at a = 0.5 puts the near end at 0.15 + 0.5·1.5·0.4 = 0.45.
        float travel = 1F - a; // streaks move outward while they fade
        for (int i = 0; i < count; i++) {
            float nx = FrostMeshes.rand(fx.seed, i, 3) * 6.2831855F;
            // Elevation is within ±1.1 rad, so streaks spread over most of a sphere rather than a
            // flat disc.
            float ang = (FrostMeshes.rand(fx.seed, i, 4) - 0.5F) * 2.2F;
            float dx = Mth.m_14089_(nx) * Mth.m_14089_(ang);
            float dy = Mth.m_14031_(ang);
            float dz = Mth.m_14031_(nx) * Mth.m_14089_(ang);
            float near = 0.15F + travel * length * 0.4F;
            // The far end is 35–75% of length beyond the near end, scaled by alpha, so streaks
            // shorten as they fade.
            float far = near + length * (0.35F + 0.4F * FrostMeshes.rand(fx.seed, i, 5)) * a;
            beamGlow(ctx, x + dx * near, y + dy * near, z + dz * near,
                    x + dx * far, y + dy * far, z + dz * far,
                    0.07F, r, g, b, a);
        }
    }

    /**
     * Used to turn stars by 45°.
     */
    private static final float QUARTER_PI = 0.7853982F;

    /**
     * Quadratic ease-out on a clamped input: t = 0.5 gives 1 - 0.25 = 0.75.
     */
    private static float easeOut(float t) {
        float c = Mth.m_14036_(t, 0F, 1F);
        return 1F - (1F - c) * (1F - c);
    }
}
