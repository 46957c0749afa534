/*
 * Tracks the server-side state behind the thief spells and drives it from Forge events. Dagger
 * entities report in through register and onDaggerRemoved. The query methods hasDaggers,
 * countSettled, countActive and anchored read the per-owner dagger lists that Steel Web and the
 * cooldown logic build on. Thread Glide rifts, Steel Webs, queued counter-strikes, delayed
 * actions, pending shadows and speed timers sit in static maps and lists that onServerTick
 * advances at the end of each server tick, and the whole pass is skipped when isIdle finds them
 * all empty. The damage, attack, fall and death hooks read the same tables, and stopAll clears a
 * player from every one of them on death, logout or dimension change.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.ManaRiftDaggerEntity;
import com.calnotia.aylelrpgspells.entity.ManaRiftEntity;
import com.calnotia.aylelrpgspells.entity.ThiefDaggerEntity;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DaggerTorrentSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PickpocketSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SteelWebSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadGlideSpellDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * State and lifecycle for the thief spells.
 *
 * <p>The daggers are real entities ({@link ThiefDaggerEntity}); this class owns the state around
 * them — which daggers belong to whom, mana rift glides, steel webs, pending counter-strikes,
 * dagger torrent fury, shadow and speed — plus the cleanup paths (death, logout, dimension change,
 * recall). Everything is keyed by player UUID.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ThiefSpellManager {

    /** Cap on daggers per player; registering one beyond it recalls the oldest. */
    public static final int MAX_DAGGERS_PER_THIEF = 24;

    /**
     * Owner UUID → that owner's daggers in registration order, so index 0 is the oldest.
     * onDaggerRemoved drops entries and deletes the key once a list is empty.
     */
    private static final Map<UUID, List<ThiefDaggerEntity>> DAGGERS = new HashMap<>();

    /**
     * Appends a newly spawned dagger to its owner's list. Past MAX_DAGGERS_PER_THIEF the oldest
     * entry is only told to recall; it is not taken out here. So with 24 daggers out, a 25th
     * registration recalls list.get(0), and the list holds 25 entries until onDaggerRemoved drops
     * that dagger.
     */
    public static void register(ServerPlayer p, ThiefDaggerEntity d) {
        List<ThiefDaggerEntity> list = DAGGERS.computeIfAbsent(p.m_20148_(), u -> new ArrayList<>());
        list.add(d);

        if (list.size() > MAX_DAGGERS_PER_THIEF) {
            list.get(0).recall();
        }
    }

    public static boolean hasDaggers(UUID id, String spellId) {
        // Steel Web and Thread Glide count as still in play while their WEBS or RIFTS entry
        // exists, whatever daggers are out.
        if ("steel_web".equals(spellId)) return WEBS.containsKey(id);
        if ("thread_glide".equals(spellId)) return RIFTS.containsKey(id);

        List<ThiefDaggerEntity> list = DAGGERS.get(id);
        if (list == null) return false;

        for (ThiefDaggerEntity d : list) {
            // Any dagger of that spell that m_213877_ does not flag counts, including one
            // returning in state 2, so endIfDone waits until the last one has left.
            if (!d.m_213877_() && spellId.equals(d.getSpellId())) return true;
        }

        return false;
    }

    /**
     * Recalls this player's daggers of one spell, each carrying rangeBonus. The sound plays
     * whenever the owner has a list, even if no dagger of that spell is in it.
     */
    public static void recall(ServerPlayer p, String spellId, double rangeBonus) {
        List<ThiefDaggerEntity> list = DAGGERS.get(p.m_20148_());
        if (list == null) return;

        p.m_9236_().m_6263_(
                null,
                p.m_20185_(),
                p.m_20188_(),
                p.m_20189_(),
                ModSounds.THIEF_DAGGER_RECALL.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.0F
        );

        // State 2: already returning.
        for (ThiefDaggerEntity d : new ArrayList<>(list)) {
            // Daggers already in state 2 keep the bonus they were first recalled with. The loop
            // walks a copy because a recall can end with the dagger leaving the live list.
            if (spellId.equals(d.getSpellId()) && d.getState() != 2) {
                d.setReturnBonus(rangeBonus);
                d.recall();
            }
        }
    }

    /**
     * Recall with a neutral return factor of 1.0.
     */
    public static void recallEverything(ServerPlayer p) {
        recallEverything(p, 1.0);
    }

    /**
     * A strung web takes priority. snapWeb strikes foes and then calls recallAll itself, with the
     * taut bonus times returnBonus, so the plain recallAll below runs only when there was no web.
     */
    public static void recallEverything(ServerPlayer player, double returnBonus) {
        // Removing the entry before snapping means onServerTick never ticks this web again, and
        // snapWeb's own WEBS.remove then finds nothing.
        Web web = WEBS.remove(player.m_20148_());
        if (web != null) {
            snapWeb(web, player.m_9236_().m_46467_(), returnBonus);
            return;
        }

        recallAll(player, returnBonus);
    }

    /**
     * Counts this owner's daggers of the given spell that are in state 1 or 3 and not flagged by
     * m_213877_. Any other state is left out, and an owner with no list gives 0.
     */
    public static int countSettled(UUID ownerId, String spellId) {
        List<ThiefDaggerEntity> list = DAGGERS.get(ownerId);
        if (list == null) return 0;

        int count = 0;

        for (ThiefDaggerEntity d : list) {
            int state = d.getState();

            if (
                    !d.m_213877_()
                            && (
                            state == 1
                                    || state == 3
                            )
                            && spellId.equals(d.getSpellId())
            ) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts daggers of the spell that are still present and not returning (state 2), whatever
     * other state they are in. Gives 0 for an owner with no list.
     */
    public static int countActive(UUID ownerId, String spellId) {
        List<ThiefDaggerEntity> list = DAGGERS.get(ownerId);
        if (list == null) return 0;

        int count = 0;

        for (ThiefDaggerEntity d : list) {
            if (
                    !d.m_213877_()
                            && d.getState() != 2
                            && spellId.equals(d.getSpellId())
            ) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns a fresh list that callers may edit; rebuildWeb filters it in place. It holds this
     * owner's anchored daggers across all spells, and is empty, never null, when there are none.
     */
    public static List<ThiefDaggerEntity> anchored(UUID ownerId) {
        List<ThiefDaggerEntity> list = DAGGERS.get(ownerId);
        List<ThiefDaggerEntity> out = new ArrayList<>();
        if (list == null) return out;

        for (ThiefDaggerEntity d : list) {
            if (d.m_213877_() || !d.isAnchored()) continue;
            // A state-1 dagger qualifies only while it has a host. Daggers in other states pass on
            // isAnchored alone.
            if (d.getState() == 1 && d.getHost() == null) continue;

            out.add(d);
        }

        return out;
    }

    /**
     * Recalls every dagger of every spell for this player, each carrying rangeBonus. Unlike
     * recall, it returns before the sound when the list is missing or empty.
     */
    public static void recallAll(ServerPlayer p, double rangeBonus) {
        List<ThiefDaggerEntity> list = DAGGERS.get(p.m_20148_());
        if (list == null || list.isEmpty()) return;

        // One recall sound for the whole volley rather than one per dagger.
        p.m_9236_().m_6263_(
                null,
                p.m_20185_(),
                p.m_20188_(),
                p.m_20189_(),
                ModSounds.THIEF_DAGGER_RECALL.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.1F
        );

        // Snapshot: a dagger removed synchronously while recalling would mutate the live list.
        for (ThiefDaggerEntity d : new ArrayList<>(list)) {
            // Daggers already returning keep the bonus they were recalled with.
            if (d.getState() == 2) continue;

            d.setReturnBonus(rangeBonus);
            d.recall();
        }
    }

    /**
     * Called as a dagger leaves. Unlinks it from its owner's list and drops the map key once the
     * list is empty. If the owner can be found online, endIfDone may then start that spell's
     * cooldown.
     */
    public static void onDaggerRemoved(ThiefDaggerEntity d) {
        UUID ownerId = d.getOwnerId();
        if (ownerId == null) return;

        List<ThiefDaggerEntity> list = DAGGERS.get(ownerId);
        if (list != null) {
            list.remove(d);

            if (list.isEmpty()) {
                DAGGERS.remove(ownerId);
            }
        }

        // When m_7654_ yields null there is no player list to find the owner in, so only the
        // bookkeeping above runs.
        if (d.m_9236_().m_7654_() == null) return;

        ServerPlayer owner = d.m_9236_().m_7654_().m_6846_().m_11259_(ownerId);
        if (owner != null) {
            endIfDone(owner, d.getSpellId());
        }
    }

    /**
     * Starts a spell's full cooldown once hasDaggers says nothing of it remains, but only while
     * the player's capability marks the effect active. Unknown spell ids, and players without the
     * capability, get nothing.
     */
    public static void endIfDone(ServerPlayer owner, String spellId) {
        if (hasDaggers(owner.m_20148_(), spellId)) return;

        ISpellDefinition definition = SpellRegistry.get(spellId);
        if (definition == null) return;

        owner.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(data -> {
            if (data.isEffectActive(spellId)) {
                SpellCastManager.startCooldown(owner, definition);
            }
        });
    }

    /**
     * Player UUID → their current glide. startRift replaces any earlier entry, and onServerTick or
     * finishRift removes it when the glide ends.
     */
    private static final Map<UUID, Rift> RIFTS = new HashMap<>();

    /** How long after a glide ends a player still in the air stays safe from fall damage. */
    private static final int RIFT_FALL_PROTECT_TICKS = 200;

    /** UUID → the tick their post-glide fall protection ends. */
    private static final Map<UUID, Long> FALL_SAFE = new HashMap<>();

    /**
     * Seal struck by a glide bond → the thief whose Thread Glide cooldown resets if that seal dies
     * before the watch runs out.
     */
    private static final Map<LivingEntity, RiftKillWatch> RIFT_KILL_WATCH = new IdentityHashMap<>();

    /**
     * UUID → tick the dodge milestone's bonus ends. Kept only to know when to take that bonus off,
     * and to let a later glide refresh the window.
     */
    private static final Map<UUID, Long> RIFT_DODGE_UNTIL = new HashMap<>();

    /** One player's mana rift glide: the dagger's flight, then the chain of bonds. */
    private static final class Rift {
        final ServerPlayer player;
        final ManaRiftDaggerEntity dagger;
        final int level;

        /**
         * False while the dagger is still in flight. Once true, isGliding reports the player as
         * gliding, attacks on them are cancelled, their fall damage is negated, and
         * onRiftDaggerGone ignores the dagger.
         */
        boolean chaining;
        /**
         * Set by onDeath when a watched seal dies mid-chain; finishRift then starts the cooldown
         * at zero length.
         */
        boolean resetPending;
        /**
         * Empty until startRiftChain fills it with the dagger's live seals. index walks it one
         * entry at a time, and seals holds the count that sizes the cooldown.
         */
        List<LivingEntity> queue = List.of();
        int index;
        int seals;
        /**
         * Absolute level time at which the next bond may happen. Each successful bond pushes it
         * one bond interval ahead.
         */
        long nextTick;
        /**
         * Captured when the chain starts. finishRift falls back to the dagger's current
         * landingPoint only if this is null.
         */
        Vec3 landing;

        /**
         * The spell level is read from the dagger once, so every bond and milestone uses the level
         * the glide was cast at.
         */
        Rift(ServerPlayer player, ManaRiftDaggerEntity dagger) {
            this.player = player;
            this.dagger = dagger;
            this.level = dagger.getSpellLevel();
        }
    }

    /**
     * untilTick is absolute level time; a death at or before it counts.
     */
    private record RiftKillWatch(UUID playerId, long untilTick) {}

    /** Starts tracking a glide; a different rift dagger from an earlier glide is discarded. */
    public static void startRift(ServerPlayer player, ManaRiftDaggerEntity dagger) {
        // The new entry goes in before the old dagger is discarded. If that dagger's departure
        // reaches onRiftDaggerGone, the map already points at the new rift, so nothing is ended.
        // Registering the same dagger again keeps it but resets the chain state.
        Rift previous = RIFTS.put(player.m_20148_(), new Rift(player, dagger));
        if (previous != null && previous.dagger != dagger && !previous.dagger.m_213877_()) {
            previous.dagger.m_146870_();
        }
    }

    /**
     * True only during the bond chain, not while the dagger is flying.
     */
    public static boolean isGliding(UUID playerId) {
        Rift rift = RIFTS.get(playerId);
        return rift != null && rift.chaining;
    }

    /** Begins the bond chain through the rift dagger's live seals. */
    public static void startRiftChain(ServerPlayer player) {
        // No rift, or a chain already running, does nothing, so a second trigger cannot restart
        // the queue.
        Rift rift = RIFTS.get(player.m_20148_());
        if (rift == null || rift.chaining) return;

        rift.chaining = true;
        rift.queue = rift.dagger.liveSeals();
        rift.seals = rift.dagger.sealCount();
        rift.landing = rift.dagger.landingPoint();
        // nextTick is set to now, so the next onServerTick pass performs the first bond at once.
        rift.nextTick = player.m_9236_().m_46467_();

        // Fall distance built up during the flight is cleared before the chain starts.
        player.f_19789_ = 0.0F;
    }

    /**
     * The rift dagger went away before its chain started: the glide ends with the full cooldown.
     * Ignored for a dagger that was already replaced by a newer one or whose chain is running.
     */
    public static void onRiftDaggerGone(ManaRiftDaggerEntity dagger, ServerPlayer owner) {
        // The rift is looked up by the dagger's own recorded owner, because the passed owner may
        // be null. The entry is removed either way, but the full cooldown starts only when an
        // owner player was given.
        UUID playerId = dagger.getOwnerId();
        if (playerId == null) return;

        Rift rift = RIFTS.get(playerId);
        if (rift == null || rift.dagger != dagger || rift.chaining) return;

        RIFTS.remove(playerId);

        if (owner != null) {
            endRiftEffect(owner, 1.0);
        }
    }

    /** @return false once the rift is over and {@link #onServerTick} should drop it. */
    private static boolean tickRift(Rift rift, long gameTime) {
        ServerPlayer player = rift.player;
        // A dead or removed player ends the rift with no landing, no milestones and no cooldown;
        // onServerTick just drops it.
        if (!player.m_6084_() || player.m_213877_()) {
            return false;
        }

        if (!rift.chaining) {
            // Still in flight: the rift lives as long as its dagger.
            return !rift.dagger.m_213877_();
        }

        if (gameTime < rift.nextTick) {
            return true;
        }

        // Keep the fall distance at zero between bonds.
        player.f_19789_ = 0.0F;

        // Seals that fail to bond are skipped in the same tick, so one tick can use up several bad
        // seals but performs at most one bond. Example: with a queue of 3 whose first seal is
        // dead, index goes 0 → 1, the second seal bonds, index ends at 2, and the third waits one
        // interval.
        while (rift.index < rift.queue.size()) {
            LivingEntity seal = rift.queue.get(rift.index++);

            if (bond(rift, seal, gameTime)) {
                rift.nextTick = gameTime + ThreadGlideSpellDefinition.INSTANCE.getBondIntervalTicks();
                return true;
            }
        }

        // Queue exhausted. finishRift removes the RIFTS entry itself, so onServerTick's identity
        // check finds nothing left to drop.
        finishRift(rift, gameTime);
        return false;
    }

    /**
     * Teleport the player behind a seal and strike it.
     *
     * @return false if the seal is gone or elsewhere, or no safe spot was found near it.
     */
    private static boolean bond(Rift rift, LivingEntity seal, long gameTime) {
        ServerPlayer player = rift.player;

        // The pattern binding supplies the ServerLevel used for particles, the rift and the
        // spawned dagger. A seal in another level is skipped, as a failed bond.
        if (!seal.m_6084_() || seal.m_213877_() || seal.m_9236_() != player.m_9236_()
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // Stand just behind the seal, relative to the way it is facing, then face it on the level.
        Vec3 facing = Vec3.m_82498_(0.0F, seal.m_146908_());
        // The step back from the seal's centre is half its width plus 0.7; for a seal 1.3 wide
        // that is 0.65 + 0.7 = 1.35 blocks. The same figure is the radius safeSpot searches on if
        // that point is blocked.
        Vec3 standAt = seal.m_20182_().m_82546_(facing.m_82490_(seal.m_20205_() * 0.5 + 0.7));
        Vec3 stand = safeSpot(player, level, standAt, seal.m_20182_(), seal.m_20205_() * 0.5 + 0.7);
        if (stand == null) return false;

        Vec3 look = seal.m_20182_().m_82546_(stand);
        Vec3 levelled = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the stand point lies on the seal's own column, the horizontal look would be near
        // zero, so the seal's facing is used instead of normalising it.
        if (levelled.m_82556_() < 1.0E-6) levelled = facing;
        else levelled = levelled.m_82541_();

        // Particles mark the departure point, so this must run before teleport moves the player.
        departBurst(level, player.m_20182_());

        // A rift at the arrival spot, open for one bond interval.
        ManaRiftEntity.open(level, stand.m_82546_(levelled.m_82490_(0.35)).m_82520_(0.0, 1.15, 0.0), levelled,
                ThreadGlideSpellDefinition.INSTANCE.getBondIntervalTicks(), false);

        teleport(player, level, stand, levelled);

        // Strike the seal, and if it survives plant a dagger in it from the player's eyes.
        ThreadGlideSpellDefinition spell = ThreadGlideSpellDefinition.INSTANCE;
        // A dagger is spawned, added to the level, registered to the owner and planted only if
        // bondStrike reports success and the seal is still alive. Registration puts it in DAGGERS,
        // so it counts toward the 24-dagger cap like any other.
        if (spell.bondStrike(player, seal, rift.level) && seal.m_6084_()) {
            ThiefDaggerEntity dagger = new ThiefDaggerEntity(level, player, spell, rift.level);
            Vec3 from = player.m_146892_();
            dagger.setRange(from, spell.getThreadBreakDistance());
            level.m_7967_(dagger);
            register(player, dagger);
            dagger.plantInto(seal, from);
        }

        // A seal that dies within the reset window resets the cooldown.
        if (spell.hasResetMilestone(rift.level) && seal.m_6084_()) {
            // The watch is keyed by the seal entity itself, so a later bond on the same seal
            // replaces it with a fresh window.
            RIFT_KILL_WATCH.put(seal, new RiftKillWatch(player.m_20148_(),
                    gameTime + spell.getKillResetWindowTicks()));
        }

        return true;
    }

    /** Arrive at the landing point, apply the milestones and start the cooldown. */
    private static void finishRift(Rift rift, long gameTime) {
        ServerPlayer player = rift.player;
        // Removed first, so isGliding is already false for the landing teleport and the milestone
        // work.
        RIFTS.remove(player.m_20148_());

        ThreadGlideSpellDefinition spell = ThreadGlideSpellDefinition.INSTANCE;

        // The landing happens only when the player is in a server level and the dagger is either
        // gone or in that same level. Otherwise the player stays where the last bond left them.
        if (player.m_9236_() instanceof ServerLevel level && (rift.dagger.m_213877_() || rift.dagger.m_9236_() == level)) {
            Vec3 dest = rift.landing != null ? rift.landing : rift.dagger.landingPoint();

            // Passing the landing point as both ideal and centre makes the search bearing start at
            // +X, with radius 1.0.
            Vec3 drop = safeSpot(player, level, dest, dest, 1.0);
            if (drop != null) {
                Vec3 look = player.m_20154_();
                Vec3 levelled = new Vec3(look.f_82479_, 0.0, look.f_82481_);
                // A player looking straight up or down has no horizontal look, so +Z is used.
                if (levelled.m_82556_() < 1.0E-6) levelled = new Vec3(0.0, 0.0, 1.0);
                levelled = levelled.m_82541_();

                departBurst(level, player.m_20182_());
                // This rift stays open 8 ticks and passes true where bond passes false.
                ManaRiftEntity.open(level, drop.m_82546_(levelled.m_82490_(0.35)).m_82520_(0.0, 1.15, 0.0), levelled, 8, true);
                teleport(player, level, drop, levelled);
            }
        }

        // The rift dagger is discarded whether or not the landing happened.
        if (!rift.dagger.m_213877_()) {
            rift.dagger.m_146870_();
        }

        player.f_19789_ = 0.0F;
        // Still airborne after the chain: fall damage stays negated for up to
        // RIFT_FALL_PROTECT_TICKS. The protection ends sooner if onServerTick sees the player land
        // or enter water, or when onLivingFall uses it up.
        if (!player.m_20096_()) {
            FALL_SAFE.put(player.m_20148_(), gameTime + RIFT_FALL_PROTECT_TICKS);
        }

        // ---- The milestones ----

        if (spell.hasDodgeMilestone(rift.level)) {
            double bonus = spell.getDodgeBonusPercent();
            long until = gameTime + spell.getDodgeDurationTicks();
            // Storing until lets a later glide overwrite the window, and the scheduled removal
            // below compares against its own captured value.
            RIFT_DODGE_UNTIL.put(player.m_20148_(), until);
            LevelingBridge.setDerivedStatPercentBonus(player, "aylelrpgspells:mana_rift_dodge",
                    Map.of("physical_dodge", bonus, "magic_dodge", bonus));

            // Remove the bonus only if no later glide has refreshed the window since.
            schedule(player, spell.getDodgeDurationTicks(), () -> {
                Long now = RIFT_DODGE_UNTIL.get(player.m_20148_());
                // Example: glide A sets until to 1000, then glide B at 950 sets 1150. A's task at
                // 1000 sees 1150 ≠ 1000 and leaves the bonus, and B's task at 1150 removes it.
                if (now != null && now == until) {
                    RIFT_DODGE_UNTIL.remove(player.m_20148_());
                    LevelingBridge.removeStatBonus(player, "aylelrpgspells:mana_rift_dodge");
                }
            });
        }

        // Cooldown scales with the seals bonded; a seal killed during the chain resets it.
        double multiplier = rift.resetPending
                ? 0.0
                : (double) spell.cooldownTicksFor(rift.seals) / Math.max(1, spell.getCooldownTicks());

        // Example: if cooldownTicksFor(2) is 300 and getCooldownTicks is 600, the multiplier is
        // 0.5, so the cooldown starts at half length. Math.max keeps a zero full cooldown from
        // dividing by zero, and resetPending forces 0.
        endRiftEffect(player, multiplier);
    }

    /** Starts Thread Glide's cooldown at the given fraction of its full length. */
    private static void endRiftEffect(ServerPlayer player, double multiplier) {
        // 1.0 means the full cooldown and 0.0 the reset that seal kills earn.
        SpellCastManager.startPartialCooldown(player, ThreadGlideSpellDefinition.INSTANCE, multiplier);
    }

    private static void teleport(ServerPlayer player, ServerLevel level, Vec3 at, Vec3 direction) {
        // Mth's atan2 takes (y, x) and returns radians; convert to degrees for the yaw.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;

        // Yaw example: direction (0,0,1) gives atan2(1,0) = 90°, minus 90, so yaw 0; direction
        // (1,0,0) gives 0 − 90 = −90. Pitch is kept as it was.
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, player.m_146909_());
        // Velocity and fall distance are cleared so the jump across the world carries no momentum
        // or fall damage.
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;

        // The arrival sound plays one block above the feet position.
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /**
     * One shared dust option, reused by every departure burst.
     */
    private static final DustParticleOptions RIFT_DUST =
            new DustParticleOptions(new Vector3f(0.43F, 0.86F, 1.0F), 1.0F);

    /** Particles where the player leaves from. */
    private static void departBurst(ServerLevel level, Vec3 at) {
        level.m_8767_(RIFT_DUST, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 18, 0.3, 0.5, 0.3, 0.08);
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 10, 0.3, 0.5, 0.3, 0.3);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 6, 0.2, 0.4, 0.2, 0.05);
    }

    /**
     * The first loaded spot the player fits at: the ideal point, then points on a circle of
     * {@code radius} around {@code around}, alternating in eighth-turn steps either side of the
     * ideal's bearing — each also tried one block higher — and last two blocks above
     * {@code around}. Null if none fits.
     */
    private static Vec3 safeSpot(ServerPlayer player, ServerLevel level, Vec3 ideal, Vec3 around, double radius) {
        // Candidates are all built first and checked afterwards in order. The ideal point and its
        // +1 copy come first, then 8 circle points each with a +1 copy, then the last resort, for
        // 19 tries in all.
        EntityDimensions dims = player.m_6972_(player.m_20089_());
        List<Vec3> tries = new ArrayList<>();
        tries.add(ideal);
        tries.add(ideal.m_82520_(0.0, 1.0, 0.0));

        // Bearing of ideal as seen from around, in radians. When the two points are equal,
        // atan2(0,0) is 0, so the circle starts at +X.
        double start = Math.atan2(ideal.f_82481_ - around.f_82481_, ideal.f_82479_ - around.f_82479_);
        for (int i = 1; i <= 8; i++) {
            // (i + 1) / 2 is integer division, giving offsets of 1,1,2,2,3,3,4,4 eighth-turns with
            // alternating sign. So i=1 is −45°, i=2 is +45°, i=3 is −90°, and so on out to ±180°
            // at i=7 and i=8. Circle points keep ideal's height, not around's.
            double angle = start + (Math.PI / 4.0) * ((i + 1) / 2) * (i % 2 == 0 ? 1 : -1);
            Vec3 point = new Vec3(around.f_82479_ + Math.cos(angle) * radius, ideal.f_82480_,
                    around.f_82481_ + Math.sin(angle) * radius);
            tries.add(point);
            tries.add(point.m_82520_(0.0, 1.0, 0.0));
        }
        // Last resort: two blocks above the centre, such as on top of the seal or above the
        // landing point.
        tries.add(around.m_82520_(0.0, 2.0, 0.0));

        for (Vec3 point : tries) {
            if (level.m_46749_(BlockPos.m_274446_(point)) && level.m_45756_(player, dims.m_20393_(point))) {
                return point;
            }
        }
        return null;
    }

    // ---- Steel Web ------------------------------------------------------------------------

    /** UUID → the web they have strung. At most one per player. */
    private static final Map<UUID, Web> WEBS = new HashMap<>();

    /**
     * One strung web. endTick fixes its lifetime at cast; edges, members and bounds are replaced
     * on every rebuild, while crossed lasts for the whole web.
     */
    private static final class Web {
        final ServerPlayer player;
        final SteelWebSpellDefinition spell;
        final int level;
        final long startTick;
        final long endTick;
        /** Strung edges — built in {@link #rebuildWeb}. */
        final List<Edge> edges = new ArrayList<>();
        /**
         * The daggers in the web, kept beside the edges so daggers that drop out on a rebuild can
         * have their links cleared.
         */
        final List<ThiefDaggerEntity> members = new ArrayList<>();
        /** Entity id → keys of the edges it has already crossed. */
        final Map<Integer, Set<Long>> crossed = new HashMap<>();
        /**
         * Union of the member daggers' boxes grown by 1.5, or null when there are none. Foes are
         * searched only inside it.
         */
        AABB bounds;

        Web(ServerPlayer player, SteelWebSpellDefinition spell, int level, long startTick, long endTick) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.startTick = startTick;
            this.endTick = endTick;
        }
    }

    /**
     * key packs the smaller entity id into the high 32 bits and the larger into the low 32, so
     * both orderings of a pair share one key.
     */
    private record Edge(ThiefDaggerEntity a, ThiefDaggerEntity b, long key) {}

    public static boolean hasWeb(UUID player) {
        return WEBS.containsKey(player);
    }

    /** @return false when the threads could not bind a single pair of daggers. */
    public static boolean startWeb(ServerPlayer player, SteelWebSpellDefinition spell, int level) {
        // The web lasts from now until now plus the spell's duration, and that end is never pushed
        // back later.
        long now = player.m_9236_().m_46467_();
        Web web = new Web(player, spell, level, now, now + spell.getWebDurationTicks());

        rebuildWeb(web);
        // With no edge the web is never stored. rebuildWeb already flagged the anchored daggers as
        // members, so clearWebLinks unflags them before reporting failure.
        if (web.edges.isEmpty()) {
            clearWebLinks(web);
            return false;
        }

        WEBS.put(player.m_20148_(), web);

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_12522_, SoundSource.PLAYERS, 1.0F, 1.4F);
        return true;
    }

    /**
     * Recomputes the threads from scratch. Each anchored dagger in the owner's level links to up
     * to getLinksPerDagger of its nearest peers within getMaxThreadLength, and the new edges,
     * members, link ids and bounds replace the old ones.
     */
    private static void rebuildWeb(Web web) {
        List<ThiefDaggerEntity> daggers = anchored(web.player.m_20148_());

        // Only daggers in the owner's level.
        daggers.removeIf(d -> d.m_9236_() != web.player.m_9236_());

        // Compared against squared distances to avoid square roots; a thread length of 8 gives 64.
        double maxSq = web.spell.getMaxThreadLength() * web.spell.getMaxThreadLength();
        int linksPerDagger = web.spell.getLinksPerDagger();

        Map<Long, Edge> edges = new LinkedHashMap<>();
        // Identity maps, since daggers are tracked as entity references.
        Map<ThiefDaggerEntity, int[]> links = new IdentityHashMap<>();
        Map<ThiefDaggerEntity, Integer> linkCount = new IdentityHashMap<>();

        int n = daggers.size();
        // A small buffer, nearest first, reused for each dagger a.
        double[] bestDist = new double[linksPerDagger];
        ThiefDaggerEntity[] bestPeer = new ThiefDaggerEntity[linksPerDagger];

        for (ThiefDaggerEntity a : daggers) {
            Arrays.fill(bestDist, Double.MAX_VALUE);
            Arrays.fill(bestPeer, null);
            Vec3 pa = a.anchorPoint();

            // Keep only the few nearest within thread length — never two daggers in the same host.
            for (int i = 0; i < n; i++) {
                ThiefDaggerEntity b = daggers.get(i);
                // The same-host rule applies only when a has a host, so two hostless daggers can
                // still link.
                if (b == a || (a.getHost() != null && a.getHost() == b.getHost())) continue;

                double d = pa.m_82557_(b.anchorPoint());
                if (d > maxSq) continue;

                // Sorted insertion: the first slot holding a larger distance takes b, the rest
                // shift down, and the farthest falls off. Example with 2 slots holding [4, 9] and
                // d = 6: slot 1 becomes 6, giving [4, 6]. An equal distance does not displace an
                // earlier peer.
                for (int k = 0; k < linksPerDagger; k++) {
                    if (d < bestDist[k]) {
                        for (int s = linksPerDagger - 1; s > k; s--) {
                            bestDist[s] = bestDist[s - 1];
                            bestPeer[s] = bestPeer[s - 1];
                        }
                        bestDist[k] = d;
                        bestPeer[k] = b;

                        break;
                    }
                }
            }

            for (int k = 0; k < linksPerDagger; k++) {
                ThiefDaggerEntity b = bestPeer[k];
                // Slots fill front to back, so the first empty slot ends the list.
                if (b == null) break;

                // An edge between two daggers is ONE edge, whichever end names it first.
                long key = ((long) Math.min(a.m_19879_(), b.m_19879_()) << 32) | (Math.max(a.m_19879_(), b.m_19879_()) & 0xFFFFFFFFL);
                // If b already named a as one of its nearest, the edge exists and a's link count
                // is not raised. The link is recorded only on the dagger that named it first.
                // Example key: ids 17 and 5 give (5 << 32) | 17.
                if (edges.containsKey(key)) continue;

                edges.put(key, new Edge(a, b, key));

                int knotted = linkCount.getOrDefault(a, 0);
                // Only the first three edges a dagger names are stored as its link ids, whatever
                // getLinksPerDagger is. Extra edges still count for crossing and snapping.
                if (knotted < 3) {
                    links.computeIfAbsent(a, x -> new int[3])[knotted] = b.m_19879_();
                    linkCount.put(a, knotted + 1);
                }
            }
        }

        // Daggers that dropped out of the web get their links cleared too.
        for (ThiefDaggerEntity d : web.members) {
            // Members that left the owner's level, lost their anchor or no longer pass anchored
            // are unflagged; ones m_213877_ reports gone are skipped.
            if (!d.m_213877_() && !daggers.contains(d)) {
                d.setWebLinks(false, null, 0);
            }
        }
        web.members.clear();
        web.members.addAll(daggers);

        // crossed is not cleared here, so an entity never takes the same thread twice, even after
        // a rebuild creates that edge again with the same key.
        web.edges.clear();
        web.edges.addAll(edges.values());

        AABB bounds = null;
        for (ThiefDaggerEntity d : daggers) {
            // Daggers that named no edge get a null link array and a count of 0, but are still
            // marked as part of the web.
            d.setWebLinks(true, links.get(d), linkCount.getOrDefault(d, 0));

            AABB box = d.m_20191_();
            bounds = bounds == null ? box : bounds.m_82367_(box);
        }

        // 1.5 blocks of slack around the daggers' boxes, so entities near an outer thread are
        // still found.
        web.bounds = bounds == null ? null : bounds.m_82400_(1.5);
    }

    /**
     * Unflags the members recorded at the last rebuild, skipping any that m_213877_ flags.
     */
    private static void clearWebLinks(Web web) {
        for (ThiefDaggerEntity d : web.members) {
            if (!d.m_213877_()) {
                d.setWebLinks(false, null, 0);
            }
        }
    }

    /** @return false once the web is gone and {@link #onServerTick} should drop it. */
    private static boolean tickWeb(Web web, long gameTime) {
        ServerPlayer player = web.player;
        // A dead or removed owner only gets the links cleared: there are no snap hits and no
        // recall.
        if (!player.m_6084_() || player.m_213877_()) {
            clearWebLinks(web);
            return false;
        }

        if (gameTime >= web.endTick) {
            // Expiry snaps the web.
            snapWeb(web, gameTime);
            return false;
        }

        // Rebuild the threads every five ticks.
        if ((gameTime - web.startTick) % 5L == 0L) {
            // Counting from startTick, every fifth tick rebuilds. A web started at 1003 rebuilds
            // at 1008, 1013 and so on.
            rebuildWeb(web);
        }

        // Between rebuilds an edge may point at a dagger that has since gone; such edges are
        // skipped below.
        if (web.edges.isEmpty() || web.bounds == null) {
            return true;
        }

        for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, web.bounds)) {
            if (!isFoe(player, entity)) continue;

            // The box is grown by 0.15, so a thread that only grazes the entity still counts.
            AABB box = entity.m_20191_().m_82400_(0.15);
            for (Edge edge : web.edges) {
                // A thread cannot cross a dagger jutting out of its own target.
                if (edge.a.m_213877_() || edge.b.m_213877_()) continue;
                if (edge.a.getHost() == entity || edge.b.getHost() == entity) continue;

                Vec3 pa = edge.a.anchorPoint();
                Vec3 pb = edge.b.anchorPoint();

                // The hit point found where the thread meets the box is what onThreadCrossed
                // receives.
                Optional<Vec3> hit = box.m_82371_(pa, pb);
                if (hit.isEmpty()) continue;

                Set<Long> done = web.crossed.computeIfAbsent(entity.m_19879_(), id -> new HashSet<>());
                // Set.add is false for a key already present, so each entity triggers each thread
                // at most once for the web's lifetime.
                if (!done.add(edge.key)) continue;

                web.spell.onThreadCrossed(player, entity, web.level, hit.get());

                // Stops testing the remaining threads once a crossing has killed this entity.
                if (!entity.m_6084_()) break;
            }
        }

        return true;
    }

    /** Snaps the player's web, if they have one. */
    public static void snapWeb(ServerPlayer player) {
        Web web = WEBS.remove(player.m_20148_());
        if (web == null) return;

        snapWeb(web, player.m_9236_().m_46467_(), 1.0);
    }

    private static void snapWeb(Web web, long gameTime) {
        snapWeb(web, gameTime, 1.0);
    }

    /**
     * Removes the web and hits every foe inside its bounds once per thread passing within reach.
     * It then unflags the daggers, recalls them all, and lets endIfDone start Steel Web's
     * cooldown, since WEBS no longer holds the player.
     */
    private static void snapWeb(Web web, long gameTime, double returnBonusFactor) {
        ServerPlayer player = web.player;

        WEBS.remove(player.m_20148_());
        // The taut bonus depends on how long the web was up, and it feeds both the snap hits and
        // the recall's return bonus.
        double bonus = web.spell.tautBonusFactor(web.level, gameTime - web.startTick);

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_12525_, SoundSource.PLAYERS, 1.2F, 0.7F);

        if (!web.edges.isEmpty() && web.bounds != null) {
            double reach = web.spell.getSnapReach();
            int maxStrikes = web.spell.getSnapMaxThreads();

            for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, web.bounds)) {
                if (!isFoe(player, entity)) continue;

                Vec3 c = entity.m_20191_().m_82399_();
                // Reach is measured from the centre of the entity's box to each thread segment,
                // widened by half the entity's width. Width 0.6 and reach 1.0 allow 1.3.
                double max = entity.m_20205_() * 0.5 + reach;

                // One hit per thread passing within reach of the entity, up to the limit.
                int passing = 0;
                for (Edge edge : web.edges) {
                    if (edge.a.m_213877_() || edge.b.m_213877_()) continue;

                    if (distanceToSegment(c, edge.a.anchorPoint(), edge.b.anchorPoint()) > max) continue;

                    passing++;

                    // Counting stops at maxStrikes, so five nearby threads with a limit of 3 give
                    // 3 hits.
                    if (passing >= maxStrikes) break;
                }

                // Hits stop early if one of them kills the entity.
                for (int i = 0; i < passing && entity.m_6084_(); i++) {
                    web.spell.onSnapHit(player, entity, web.level, bonus);
                }
            }
        }

        clearWebLinks(web);
        // recallAll brings back daggers of every spell, not only the web's.
        recallAll(player, bonus * returnBonusFactor);
        endIfDone(player, "steel_web");
    }

    /**
     * Projects p onto the line through a and b and clamps the parameter to [0, 1], so points
     * beyond an end measure to that end. A segment of near-zero length is treated as the point a.
     * Example: a=(0,0,0), b=(4,0,0), p=(6,1,0) gives t = 24/16 = 1.5, clamped to 1, so the
     * distance to (4,0,0) is √5 ≈ 2.24.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lengthSq = ab.m_82556_();
        if (lengthSq < 1.0E-9) return p.m_82554_(a);

        double t = Math.max(0.0, Math.min(1.0, p.m_82546_(a).m_82526_(ab) / lengthSq));
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    // ---- Counter Strike -------------------------------------------------------------------

    private static final List<PendingCounter> COUNTERS = new ArrayList<>();

    /**
     * Queues an action for a later server tick. Delays below 1 become 1, so the end-of-tick pass
     * never runs an action on the tick it was scheduled. The due tick is in the player's level
     * time, and it is compared against that same clock later.
     */
    public static void schedule(ServerPlayer player, int delayTicks, Runnable action) {
        DELAYED.add(new Delayed(player, action,
                player.m_9236_().m_46467_() + Math.max(1, delayTicks)));
    }

    /**
     * Due actions are collected first and run after the iteration ends, because an action may call
     * schedule and append to DELAYED.
     */
    private static void tickDelayed() {
        List<Delayed> due = null;
        Iterator<Delayed> it = DELAYED.iterator();

        while (it.hasNext()) {
            Delayed d = it.next();

            // Actions whose player is dead or removed are dropped without running.
            if (d.player().m_213877_() || !d.player().m_6084_()) {
                it.remove();
                continue;
            }
            if (d.player().m_9236_().m_46467_() < d.dueTick()) continue;

            it.remove();

            if (due == null) {
                due = new ArrayList<>(2);
            }

            due.add(d);
        }

        if (due == null) return;

        for (Delayed d : due) {
            d.action().run();
        }
    }

    /**
     * Same at-least-one-tick rule as schedule. stance is stored in the record's stage field.
     */
    public static void queueCounter(ServerPlayer player, LivingEntity attacker, int level, int stance, int delayTicks) {
        COUNTERS.add(new PendingCounter(player, attacker, level, stance,
                player.m_9236_().m_46467_() + Math.max(1, delayTicks)));
    }

    private static void tickCounters() {
        List<PendingCounter> due = null;
        Iterator<PendingCounter> it = COUNTERS.iterator();
        while (it.hasNext()) {
            PendingCounter c = it.next();
            // Only removal of the player or the attacker cancels a counter; a dead player who is
            // not removed keeps it until stopAll runs.
            if (c.player().m_213877_() || c.attacker().m_213877_()) {
                it.remove();
                continue;
            }
            if (c.player().m_9236_().m_46467_() < c.dueTick()) continue;
            it.remove();

            if (due == null) due = new ArrayList<>(2);
            due.add(c);
        }

        if (due == null) return;

        // Counters run outside the iterator for the same reason as in tickDelayed.
        for (PendingCounter c : due) {
            CounterStrikeSpellDefinition.INSTANCE.performCounter(c.player(), c.attacker(), c.level(), c.stage());
        }
    }

    // ---- Dagger Torrent fury --------------------------------------------------------------

    private static final Map<UUID, Fury> FURY = new HashMap<>();

    /**
     * Adds one stack, capped at maxStacks (at least 1), and restarts the duration. If the old
     * window had already passed, stacks reset to 0 first. Example: with maxStacks 3 and 2 stacks
     * still in time, a call gives 3, and a further call stays at 3.
     */
    public static void addTorrentFury(ServerPlayer player, int maxStacks, int durationTicks) {
        Fury f = FURY.computeIfAbsent(player.m_20148_(), u -> new Fury());
        long now = player.m_9236_().m_46467_();

        if (now > f.untilTick) {
            f.stacks = 0;
        }

        f.stacks = Math.min(Math.max(1, maxStacks), f.stacks + 1);
        f.untilTick = now + Math.max(1, durationTicks);
    }

    // Fury raises the damage the player deals by a percentage per stack.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        // LOW priority scales the amount after normal-priority listeners have adjusted it.
        if (FURY.isEmpty()) return;
        // Only hits whose source's m_7639_ is a ServerPlayer count, and self-damage and zero
        // amounts are ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (event.getEntity() == player || event.getAmount() <= 0.0F) return;

        Fury f = FURY.get(player.m_20148_());
        if (f == null) return;

        // Expired fury is cleared lazily on the player's next hit, not by the server tick.
        if (player.m_9236_().m_46467_() > f.untilTick) {
            FURY.remove(player.m_20148_());
            return;
        }

        double bonus = DaggerTorrentSpellDefinition.INSTANCE.getFuryPercentPerHit() * f.stacks;
        // Example: 5% per hit with 3 stacks is +15%, so 10 damage becomes 11.5.
        event.setAmount((float) (event.getAmount() * (1.0 + bonus / 100.0)));
    }

    /**
     * untilTick is absolute level time; the stacks apply while the game time is at or below it.
     */
    private static final class Fury {
        int stacks;
        long untilTick;
    }

    // ---- Dagger Torrent shadow / relentless speed ----------------------------------------

    /** UUID → { shadow start tick, shadow duration in ticks }. */
    private static final Map<UUID, long[]> PENDING_SHADOWS = new HashMap<>();

    /**
     * A later call replaces any pending shadow. The start is in the player's level time and is
     * checked on each server tick.
     */
    public static void scheduleShadow(ServerPlayer player, int delayTicks, int durationTicks) {
        PENDING_SHADOWS.put(player.m_20148_(),
                new long[] {player.m_9236_().m_46467_() + delayTicks, durationTicks});
    }

    private static void startShadow(ServerPlayer player, int durationTicks) {
        // Invisibility is set up and broadcast before the effect packet goes out.
        InvisibilityStateManager.setInvisible(player, "dagger_torrent_shadow", durationTicks, 0.0, 0, 0, 0);
        InvisibilityBroadcaster.broadcast(player, true);

        // The effect packet goes to clients within 32 blocks of the player in the same dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 32.0, player.m_9236_().m_46472_())),
                new SpellCastEffectPacket("shadow_veil", player.m_20185_(), player.m_20188_(), player.m_20189_()));

        // Nearby mobs lose the player as their target.
        for (Mob mob : player.m_284548_().m_45976_(
                Mob.class, player.m_20191_().m_82400_(24.0))) {
            // Only mobs within 24 blocks that are targeting this player are cleared; other targets
            // stay.
            if (mob.m_5448_() == player) mob.m_6710_(null);
        }
    }

    /**
     * Replaces any earlier boost: the modifier is removed by id before it is added, so the id is
     * on the attribute at most once and a new grant overrides the old value instead of stacking.
     */
    public static void grantSpeed(ServerPlayer player, double percent, int durationTicks) {
        AttributeInstance movement =
                player.m_21051_(Attributes.f_22279_);
        // A zero or negative percent leaves any current boost and its timer unchanged.
        if (movement == null || percent <= 0.0) return;

        movement.m_22120_(SPEED_MODIFIER_ID);
        // Used as a MULTIPLY_TOTAL amount, so final speed is multiplied by 1 + percent.
        movement.m_22118_(new AttributeModifier(
                SPEED_MODIFIER_ID, "aylelrpgspells:dagger_torrent_speed",
                percent, AttributeModifier.Operation.MULTIPLY_TOTAL));

        // Overwriting the end tick also restarts the duration; onServerTick removes the modifier
        // once it passes.
        SPEED_ENDS.put(player.m_20148_(), player.m_9236_().m_46467_() + durationTicks);
    }

    private static void removeSpeed(ServerPlayer player) {
        AttributeInstance movement =
                player.m_21051_(Attributes.f_22279_);
        if (movement != null) {
            movement.m_22120_(SPEED_MODIFIER_ID);
        }
    }

    // ---- lifecycle ------------------------------------------------------------------------

    private static final UUID SPEED_MODIFIER_ID =
            UUID.fromString("6b8f2a9e-1c55-4b2e-9a67-0d2f6b7e5a31");

    /** UUID → the game tick their relentless speed runs out. */
    private static final Map<UUID, Long> SPEED_ENDS = new HashMap<>();

    /**
     * Actions from schedule, in insertion order; tickDelayed runs the due ones in that order.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();

    /** True when there is nothing for the server tick to do. */
    private static boolean isIdle() {
        // FURY, DAGGERS and RIFT_DODGE_UNTIL are left out because no tick work reads them. The
        // dodge removal runs as a DELAYED task.
        return RIFTS.isEmpty() && WEBS.isEmpty() && COUNTERS.isEmpty()
                && DELAYED.isEmpty() && PENDING_SHADOWS.isEmpty() && SPEED_ENDS.isEmpty()
                && FALL_SAFE.isEmpty() && RIFT_KILL_WATCH.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each table advances once per server tick.
        if (event.phase != TickEvent.Phase.END || isIdle()) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        if (!RIFTS.isEmpty()) {
            // Iterates a copy, because finishRift removes entries from RIFTS while the pass is
            // running.
            for (Rift rift : new ArrayList<>(RIFTS.values())) {
                // The identity checks skip a rift that was replaced or removed earlier in this
                // pass. They also stop removal of a newer rift that replaced this one while it
                // ticked.
                if (RIFTS.get(rift.player.m_20148_()) != rift) continue;
                // Each rift uses its player's level time, the same clock its stored ticks were
                // taken from.
                long now = rift.player.m_9236_().m_46467_();
                if (!tickRift(rift, now) && RIFTS.get(rift.player.m_20148_()) == rift) {
                    RIFTS.remove(rift.player.m_20148_());
                }
            }
        }

        if (!WEBS.isEmpty()) {
            for (Web web : new ArrayList<>(WEBS.values())) {
                // Same copy and identity checks as for rifts; snapWeb removes its entry itself.
                if (WEBS.get(web.player.m_20148_()) != web) continue;

                long now = web.player.m_9236_().m_46467_();
                if (!tickWeb(web, now) && WEBS.get(web.player.m_20148_()) == web) {
                    WEBS.remove(web.player.m_20148_());
                }
            }
        }

        if (!COUNTERS.isEmpty()) {
            tickCounters();
        }

        if (!DELAYED.isEmpty()) {
            tickDelayed();
        }

        // Prune removed or expired kill watches once a second.
        if (!RIFT_KILL_WATCH.isEmpty() && server.m_129921_() % 20 == 0) {
            // The %20 test on the server counter spaces pruning out. onDeath checks untilTick
            // itself, so a late death cannot reset a cooldown before pruning catches it.
            RIFT_KILL_WATCH.entrySet().removeIf(e ->
                    e.getKey().m_213877_()
                            || e.getKey().m_9236_().m_46467_() > e.getValue().untilTick());
        }

        if (!PENDING_SHADOWS.isEmpty()) {
            Iterator<Map.Entry<UUID, long[]>> it = PENDING_SHADOWS.entrySet().iterator();

            while (it.hasNext()) {
                var e = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(e.getKey());

                // An offline player's pending shadow is dropped.
                if (player == null) { it.remove(); continue; }

                if (player.m_9236_().m_46467_() >= e.getValue()[0]) {
                    it.remove();
                    // A shadow that falls due while its player is dead is discarded, not retried.
                    if (player.m_6084_()) {
                        startShadow(player, (int) e.getValue()[1]);
                    }
                }
            }
        }

        if (!SPEED_ENDS.isEmpty()) {
            Iterator<Map.Entry<UUID, Long>> it = SPEED_ENDS.entrySet().iterator();

            while (it.hasNext()) {
                var e = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(e.getKey());

                // An offline player's timer is dropped without touching the attribute; on logout
                // stopAll has already removed the modifier.
                if (player == null) { it.remove(); continue; }

                if (player.m_9236_().m_46467_() >= e.getValue()) {
                    it.remove();
                    removeSpeed(player);
                }
            }
        }

        // Fall protection ends on landing, in water, or when it runs out.
        if (!FALL_SAFE.isEmpty() && server.m_129921_() % 10 == 0) {
            // Checked only every tenth tick, so between checks onLivingFall can still use an entry
            // whose window has just passed.
            FALL_SAFE.entrySet().removeIf(e -> {
                ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
                return player == null || player.m_20096_() || player.m_20069_()
                        || player.m_9236_().m_46467_() > e.getValue();
            });
        }
    }

    /**
     * A glide seal that dies within its watch resets Thread Glide's cooldown; a dying player
     * loses all thief state.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Every death is checked against the watches, and the watch is removed whether or not it
        // qualifies.
        if (!RIFT_KILL_WATCH.isEmpty()) {
            RiftKillWatch watch = RIFT_KILL_WATCH.remove(event.getEntity());

            // The death must be at or before untilTick in the seal's own level, and a server must
            // be reachable to find the thief.
            if (watch != null
                    && event.getEntity().m_9236_().m_46467_() <= watch.untilTick()
                    && event.getEntity().m_9236_().m_7654_() != null) {
                ServerPlayer thief = event.getEntity().m_9236_().m_7654_()
                        .m_6846_().m_11259_(watch.playerId());

                if (thief != null) {
                    // Mid-chain: flag it, and the landing applies the reset.
                    Rift rift = RIFTS.get(thief.m_20148_());
                    // Mid-chain, the reset waits for finishRift, which starts the cooldown when
                    // the chain ends and uses multiplier 0 when this flag is set.
                    if (rift != null && rift.chaining) {
                        rift.resetPending = true;
                    } else {
                        // Otherwise the cooldown restarts at zero length right away.
                        endRiftEffect(thief, 0.0);
                    }
                }
            }
        }

        // Runs after the watch check, so a dying player who was also a watched seal still resets
        // the other thief's glide.
        if (event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    /** A player in the middle of a glide chain cannot be attacked. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // HIGH priority cancels the attack before normal-priority listeners see it.
        if (RIFTS.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (isGliding(player.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /** Negates fall damage during a glide chain and for the protection window after it. */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Quick exit when there are no glides and no fall protection at all.
        if ((RIFTS.isEmpty() && FALL_SAFE.isEmpty())
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // remove uses the protection up: one fall is negated, and later falls hurt normally.
        if (isGliding(player.m_20148_()) || FALL_SAFE.remove(player.m_20148_()) != null) {
            event.setDistance(0.0F);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    /** Thief state does not follow a player to another dimension. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    /**
     * Clears the player from every table. The web is dropped without a snap, and daggers are
     * snapped rather than recalled.
     */
    private static void stopAll(ServerPlayer player) {
        UUID id = player.m_20148_();

        // Pickpocket's per-player state is released here too.
        PickpocketSpellDefinition.forget(id);

        Rift rift = RIFTS.remove(id);
        // The rift dagger is discarded, with no landing, milestone or cooldown.
        if (rift != null && !rift.dagger.m_213877_()) {
            rift.dagger.m_146870_();
        }

        // No clearWebLinks and no snap: the web's daggers are among those snapped below.
        WEBS.remove(id);

        if(!COUNTERS.isEmpty()) {
            COUNTERS.removeIf(c -> c.player().m_20148_().equals(id));
        }

        if(!DELAYED.isEmpty()) {
            DELAYED.removeIf(d -> d.player().m_20148_().equals(id));
        }

        FURY.remove(id);

        // Kill watches leave with the player.
        if (!RIFT_KILL_WATCH.isEmpty()) {
            RIFT_KILL_WATCH.values().removeIf(w -> w.playerId().equals(id));
        }
        // The dodge bonus comes off now, because its scheduled removal was just dropped along with
        // DELAYED.
        if (RIFT_DODGE_UNTIL.remove(id) != null) {
            LevelingBridge.removeStatBonus(player, "aylelrpgspells:mana_rift_dodge");
        }

        FALL_SAFE.remove(id);

        PENDING_SHADOWS.remove(id);

        // The speed modifier is removed only when a timer existed.
        if (SPEED_ENDS.remove(id) != null) {
            removeSpeed(player);
        }

        // Snap any daggers still out.
        List<ThiefDaggerEntity> list = DAGGERS.get(id);
        if (list != null) {
            // Walks a copy because snapping a dagger may remove it from the live list through
            // onDaggerRemoved.
            for (ThiefDaggerEntity d : new ArrayList<>(list)) {
                d.snap();
            }
        }
    }

    /** Alive, not the owner, not a spectator or armor stand, and affectable by the owner. */
    public static boolean isFoe(ServerPlayer owner, LivingEntity entity) {
        // The cheaper checks run first, so canAffect is reached only for live targets that are not
        // the owner, a spectator or an armor stand.
        return entity != owner && entity.m_6084_() && !entity.m_5833_() && !(entity instanceof ArmorStand)
                && SpellCastManager.canAffect(owner, entity);
    }

    /**
     * dueTick is absolute level time set by queueCounter.
     */
    private record PendingCounter(ServerPlayer player, LivingEntity attacker, int level, int stage, long dueTick) {}

    /**
     * dueTick is absolute level time set by schedule.
     */
    private record Delayed(ServerPlayer player, Runnable action, long dueTick) {}

    /**
     * Holds only static state and handlers; never instantiated.
     */
    private ThiefSpellManager() {
    }
}
