/*
 * Tracks the disguise spell per player in four maps keyed by player id. A press opens a target
 * picker and remembers the slot. The picker's answer holds the chosen target only while a cast
 * attempt runs. A started channel is recorded with its start tick and length, and a successful
 * cast records when the disguise ends and whether traitor strike applies. Server ticks draw
 * channel smoke every third tick and, every 20 ticks, end or drop finished disguises. Hurt, death
 * and logout events end the disguise early, and each path that drops a tracked disguise starts the
 * spell's cooldown.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.network.DisguiseChoicePacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.DisguiseSpellDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * State for the disguise spell: the target picker, the channel with its smoke, and the active disguise. The
 * disguise itself is started and ended through {@link LevelingBridge}. The spell's cooldown starts once the
 * disguise ends — on expiry, traitor strike, death or logout.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class DisguiseManager {

    /**
     * Recorded only after LevelingBridge accepted the disguise; endTick is compared with the
     * level's tick count in onServerTick, and traitorStrike is fixed from the spell level at cast
     * time.
     */
    private record Active(long endTick, boolean traitorStrike) {
    }

    /**
     * castTicks is always at least 1, so the progress division in onServerTick never divides by
     * zero.
     */
    private record Casting(UUID targetId, long startTick, int castTicks) {
    }

    /**
     * An entry here means the cooldown has not yet started; every path that removes one with a
     * live player starts the cooldown, except logout, which sets it without syncing.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    /** Slot that was pressed — kept until the picker has been answered. */
    private static final Map<UUID, Integer> REQUESTED_SLOT = new HashMap<>();
    /** Chosen target — set only while {@link SpellCastManager#tryCast} runs from {@link #onChoice}. */
    private static final Map<UUID, UUID> CHOSEN = new HashMap<>();

    private static final Map<UUID, Casting> CASTING = new HashMap<>();

    private DisguiseManager() {
    }

    public static boolean isActive(UUID playerId) {
        return !ACTIVE.isEmpty() && ACTIVE.containsKey(playerId);
    }

    /** Opens the target picker instead of instantly casting. */
    public static boolean onPress(ServerPlayer player, int slotIndex, DisguiseSpellDefinition spell) {
        // While onChoice has stored a target, the press returns false instead of reopening the
        // picker, so a press raised inside onChoice's tryCast does not loop back here.
        if (CHOSEN.containsKey(player.m_20148_())) {
            return false;
        }
        // The player being looked at is offered as the preferred choice.
        LivingEntity looked = SpellProjectileLauncher.findLockTarget(player, spell.getLookedAtRange(), true);
        // Only a player counts as preferred; a looked-at mob or nothing leaves preferred null.
        UUID preferred = looked instanceof ServerPlayer seen ? seen.m_20148_() : null;
        List<DisguiseChoicePacket.Entry> entries =
                LevelingBridge.getDisguiseCandidates(player, preferred, spell.getMaxListedPlayers());
        // Returning true here means the press is consumed with only a message, and no slot is
        // stored.
        if (entries.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.cast.disguise_nobody")
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        // A second press before an answer overwrites the stored slot, so only the latest slot is
        // cast.
        REQUESTED_SLOT.put(player.m_20148_(), slotIndex);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), DisguiseChoicePacket.open(entries));
        return true;
    }

    /** Called when the picker is answered. */
    public static void onChoice(ServerPlayer player, UUID targetId) {
        // Removing first makes the answer single-use; a reply with no pending press, or a repeated
        // reply, is ignored.
        Integer slot = REQUESTED_SLOT.remove(player.m_20148_());
        if (slot == null) {
            return;
        }
        if (!LevelingBridge.canDisguiseAs(player, targetId)) {
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.cast.disguise_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The target lives in CHOSEN only for the tryCast call; the finally block removes it even
        // if the cast throws, so no later cast can pick up a stale target.
        CHOSEN.put(player.m_20148_(), targetId);
        try {
            SpellCastManager.tryCast(player, slot);
        } finally {
            CHOSEN.remove(player.m_20148_());
        }
    }

    public static void onCastStart(ServerPlayer player) {
        // Without a target from onChoice, no channel is recorded and no smoke is drawn.
        UUID target = CHOSEN.get(player.m_20148_());
        if (target == null) {
            return;
        }
        CASTING.put(player.m_20148_(), new Casting(target, player.m_9236_().m_46467_(),
                Math.max(1, DisguiseSpellDefinition.INSTANCE.getCastTimeTicks())));
    }

    public static void onCastComplete(ServerPlayer player, int spellLevel, DisguiseSpellDefinition spell) {
        Casting casting = CASTING.remove(player.m_20148_());
        // If the tick loop already dropped the channel entry, the target still stored in CHOSEN is
        // used instead.
        UUID target = casting != null ? casting.targetId() : CHOSEN.get(player.m_20148_());
        // A failed start still puts the spell on cooldown, so the cast is spent even though no
        // disguise begins.
        if (target == null || !LevelingBridge.startDisguise(player, target)) {
            SpellCastManager.startCooldown(player, spell);
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.cast.disguise_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        long now = player.m_9236_().m_46467_();
        // For example, a cast at tick 1000 with a 600-tick duration gives an endTick of 1600.
        ACTIVE.put(player.m_20148_(), new Active(now + spell.getDurationTicks(spellLevel),
                spell.hasMilestone("traitor_strike", spellLevel)));
        // The cast effect goes to every client within 48 blocks of the caster in the same
        // dimension.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 48.0, player.m_9236_().m_46472_())),
                new SpellCastEffectPacket(spell.getId(), player.m_20185_(), player.m_20188_(), player.m_20189_()));
        // A null name becomes an empty string, so the message is sent even without one.
        String name = LevelingBridge.getDisguiseName(player);
        player.m_5661_(Component.m_237110_(
                        "spell.aylelrpgspells." + spell.getId() + ".started", name == null ? "" : name)
                .m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    /** Ends the disguise from any path and puts the spell on its ordinary cooldown. */
    public static void end(ServerPlayer player, String messageKey) {
        // Returning early when nothing is tracked makes repeated calls harmless; the bridge,
        // effects and cooldown run only once per disguise.
        if (ACTIVE.remove(player.m_20148_()) == null) {
            return;
        }
        LevelingBridge.endDisguise(player);
        SpellCastManager.broadcastGesture(player, "disguise_end");
        fallingSmoke(player);
        SpellCastManager.startCooldown(player, DisguiseSpellDefinition.INSTANCE);
        if (messageKey != null) {
            player.m_5661_(Component.m_237115_(messageKey).m_130940_(ChatFormatting.DARK_GRAY),
                    true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Nothing is looked up while no one is channelling or disguised.
        if (ACTIVE.isEmpty() && CASTING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Rising smoke while the channel runs; entries whose player left or stopped casting are dropped.
        if (!CASTING.isEmpty() && now % 3 == 0) {
            Iterator<Map.Entry<UUID, Casting>> castIt = CASTING.entrySet().iterator();
            while (castIt.hasNext()) {
                Map.Entry<UUID, Casting> entry = castIt.next();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                // Entries for players who went offline or whose cast was interrupted are removed
                // during iteration through the iterator itself.
                if (player == null || !SpellCastManager.isCasting(entry.getKey())) {
                    castIt.remove();
                    continue;
                }
                Casting casting = entry.getValue();
                // For example, start 100, castTicks 40 and now 120 give progress 0.5; it is capped
                // at 1.0 if the channel runs long.
                double progress = Math.min(1.0, (double) (now - casting.startTick()) / casting.castTicks());
                risingSmoke(player, progress);
            }
        }
        // Disguise checks run only every 20 ticks, so expiry can land up to 19 ticks after
        // endTick.
        if (ACTIVE.isEmpty() || now % 20 != 0) {
            return;
        }
        // The loop walks a copy because end and remove change ACTIVE while it runs.
        for (Map.Entry<UUID, Active> entry : List.copyOf(ACTIVE.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                ACTIVE.remove(entry.getKey());
                continue;
            }
            // Expiry takes precedence over the bridge check, so an expired disguise always goes
            // through end with its message and smoke.
            if (now >= entry.getValue().endTick()) {
                end(player, "spell.aylelrpgspells.disguise.end.expired");
                continue;
            }
            // The disguise ended elsewhere — stop tracking and start the cooldown.
            if (!LevelingBridge.isDisguised(player)) {
                ACTIVE.remove(entry.getKey());
                SpellCastManager.startCooldown(player, DisguiseSpellDefinition.INSTANCE);
            }
        }
    }

    /** Traitor strike: bonus damage on the next hit dealt while disguised, then the disguise drops. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Only damage whose source resolves to a player is considered.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }
        // Hurting oneself neither gains the bonus nor uses up the strike.
        if (event.getEntity() == attacker) {
            return;
        }
        Active active = ACTIVE.get(attacker.m_20148_());
        // Zero or negative damage leaves the strike unused for a later hit.
        if (active == null || !active.traitorStrike() || event.getAmount() <= 0.0F) {
            return;
        }
        double bonus = DisguiseSpellDefinition.INSTANCE.getTraitorBonusPercent();
        // For example, a 50 percent bonus turns 8 damage into 12.
        event.setAmount((float) (event.getAmount() * (1.0 + bonus / 100.0)));
        ServerLevel level = attacker.m_284548_();
        level.m_6263_(null, event.getEntity().m_20185_(), event.getEntity().m_20186_() + 1.0, event.getEntity().m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, 0.8F, 0.5F);
        // Ending here removes the ACTIVE entry, so the bonus applies to one hit only.
        end(attacker, "spell.aylelrpgspells.disguise.end.traitor");
    }

    /**
     * LOWEST priority runs this after other death handlers; the disguise is ended without end's
     * message, gesture or smoke.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Any pending picker answer and running channel are cleared, so an answer sent after death
        // is ignored.
        REQUESTED_SLOT.remove(player.m_20148_());
        CASTING.remove(player.m_20148_());
        if (ACTIVE.remove(player.m_20148_()) == null) {
            return;
        }
        LevelingBridge.endDisguise(player);
        SpellCastManager.startCooldown(player, DisguiseSpellDefinition.INSTANCE);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        REQUESTED_SLOT.remove(player.m_20148_());
        CHOSEN.remove(player.m_20148_());
        CASTING.remove(player.m_20148_());
        // Everything is cleared first, so nothing is left behind even if no disguise was active.
        if (ACTIVE.remove(player.m_20148_()) == null) {
            return;
        }
        // The player is leaving, so the cooldown is set without syncing it to the client.
        ISpellDefinition spell = DisguiseSpellDefinition.INSTANCE;
        SpellCastManager.setCooldownWithoutSync(player, spell);
    }

    /** Smoke column around the caster that grows with the channel's progress. */
    private static void risingSmoke(ServerPlayer player, double progress) {
        ServerLevel level = player.m_284548_();
        // The column height runs from 0.2 at progress 0 to 1.9 at full progress, and both the
        // spawn height and the vertical spread scale with it.
        double top = 0.2 + progress * 1.7;
        level.m_8767_(ParticleTypes.f_123755_,
                player.m_20185_(), player.m_20186_() + top * 0.5, player.m_20189_(), 5, 0.32, top * 0.35, 0.32, 0.01);
        level.m_8767_(ParticleTypes.f_123765_,
                player.m_20185_(), player.m_20186_() + top * 0.6, player.m_20189_(), 3, 0.28, top * 0.3, 0.28, 0.005);
        level.m_8767_(ParticleTypes.f_123762_,
                player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), 4, 0.4, 0.05, 0.4, 0.02);
    }

    /**
     * End-of-disguise effect: a burst of smoke sinking from above the caster, a smoke puff and a sound.
     */
    private static void fallingSmoke(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Each of the 28 particles starts at a random spot up to 0.4 to either side and 1.0 to 1.9
        // above the player's position.
        for (int i = 0; i < 28; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 0.8;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 0.8;
            double oy = 1.0 + level.f_46441_.m_188500_() * 0.9;
            // With a count of 0, the three offset values act as the particle's motion, so each
            // particle sinks at -0.12 and drifts slightly outward in the direction of its offset.
            level.m_8767_(ParticleTypes.f_123755_,
                    player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                    0, ox * 0.05, -0.12, oz * 0.05, 1.0);
        }
        level.m_8767_(ParticleTypes.f_123765_,
                player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 14, 0.3, 0.50, 0.3, 0.02);
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 0.8F, 0.45F);
    }
}
