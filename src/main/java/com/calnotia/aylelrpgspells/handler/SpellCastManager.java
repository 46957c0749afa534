/*
 * Runs the server side of spell casting. A key press goes through tryCast's guards and then either
 * finishes at once or is stored in CASTING until onServerTick reaches its end tick and calls
 * finishCast. finishCast checks everything again, consumes the resource, starts the cooldown or
 * the effect marker, and calls the spell's completion hook. Every state change is broadcast as a
 * phase byte: 0 start, 1 cast, 2 cancelled, 3 or 4 hold result, 5 gesture. Cooldown expiries live
 * in PlayerSpellData and are synced after each change; Long.MAX_VALUE marks a sustained effect
 * whose cooldown has not started.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.RollingSnowballEntity;
import com.calnotia.aylelrpgspells.entity.SnowStormEntity;
import com.calnotia.aylelrpgspells.entity.SoulRipEntity;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastStatePacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class SpellCastManager {

    /**
     * Fixed modifier identifier, so removeSlow can find and remove exactly the modifier that
     * applySlow added.
     */
    private static final UUID CAST_SLOW_UUID = UUID.fromString("3b8f2c1e-6d4a-4f7b-9e25-8c1a7d40e6b2");
    private static final String CAST_SLOW_NAME = "aylelrpgspells_cast_slow";

    /** Tag stocké dans {@code Entity.getPersistentData()} pour marquer le propriétaire d'une créature invoquée. */
    public static final String SUMMONER_TAG = "aylelrpg_summoner";

    /**
     * Timed casts still waiting to finish, keyed by player UUID, at most one per player. An entry
     * here blocks new presses and is removed either by onServerTick when due or by cancelCast.
     */
    private static final Map<UUID, CastState> CASTING = new HashMap<>();
    /**
     * Tick of each player's last key release, read through getLastReleaseTick and dropped on
     * logout.
     */
    private static final Map<UUID, Long> LAST_RELEASE = new HashMap<>();

    private SpellCastManager() {}

    /**
     * Appelé quand un joueur appuie sur un slot de sort.
     */
    public static void tryCast(ServerPlayer player, int slotIndex) {
        // A pending timed cast or an active channel swallows the press without any message.
        if (CASTING.containsKey(player.m_20148_())) return;
        if (ChanneledSpellManager.isChanneling(player.m_20148_())) return;
        // The message key is the first condition that matches in this chain, so a player who is
        // both stunned and silenced sees the stunned text.
        if (cannotCast(player)) {
            player.m_5661_(Component.m_237115_(isStunned(player)
                    || player.m_21023_(ModMobEffects.WHIP_BOUND.get())
                    ? "message.aylelrpgspells.cast.stunned"
                    : LevelingBridge.isFeared(player) ? "message.aylelrpgspells.cast.feared"
                    : LevelingBridge.isCharmed(player) ? "message.aylelrpgspells.cast.charmed"
                    : LevelingBridge.isFrozen(player) ? "message.aylelrpgspells.cast.frozen"
                    : LevelingBridge.isHeldUnderSnow(player) ? "message.aylelrpgspells.cast.buried"
                    : "message.aylelrpgspells.cast.silenced").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // A missing capability, an empty slot, an unregistered spell, missing spell data or an
        // unlearned spell (level 0 or less) each end the press silently.
        EquippedSpellsData equipped = player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        String spellId = equipped == null ? null : equipped.getSpellInSlot(slotIndex);
        if (spellId == null) return;

        ISpellDefinition spell = SpellRegistry.get(spellId);
        if (spell == null) return;

        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) return;

        int level = data.getLevel(spellId);
        if (level <= 0) return;

        long nowEarly = player.m_9236_().m_46467_();
        // Sustained-effect spells: while the cooldown marker is set and the spell reports its
        // effect still running, the press goes to the spell's own handler instead of casting
        // again.
        if (data.isEffectActive(spellId)
                && spell.isSustainedEffectActive(player)) {
            spell.onPressWhileEffectActive(player, level);
            return;
        }
        // The marker is still set but the effect has ended, so this press replaces Long.MAX_VALUE
        // with a real cooldown.
        if (data.isEffectActive(spellId) && !spell.isSustainedEffectActive(player)) {
            // L'effet prolongé est terminé : la pression démarre la recharge
            // sans relancer le sort.
            startCooldown(player, spell);
            return;
        }

        // When another manager is holding the player in a charge, a busy state, a channel or a
        // storm hold, the press is ignored without a message.
        if (ArcherSpellManager.isCharging(player)) {
            return;
        }
        if (KnightSpellManager.isBusy(player)) {
            return;
        }
        if (ArcaneSpellManager.isChanneling(player)) {
            return;
        }
        if (SnowStormEntity.isHolding(player)) {
            return;
        }
        // Charges are counted against nowEarly; with none left, the press does nothing.
        if (ISpellDefinition.chargesAvailable(
                spell, level, data.getCooldownExpiry(spellId), nowEarly) <= 0) return;

        if (!LevelingBridge.canUseSpell(player, spell)) {
            return;
        }

        if (sendIfBlocked(player, spell, level)) {
            return;
        }

        // This only checks the cost; nothing is consumed until finishCast, which checks again
        // because resources can drop during the cast time. A channeled spell must also be able to
        // pay its first tick.
        if (!hasResource(player, spell, level)
                || spell.isChanneled() && !ChanneledSpellManager.canPayTick(player, spell)) {
            sendNotEnoughResource(player, spell);
            return;
        }

        // A true return means the spell handled the press itself, so no cast starts.
        if (spell.onPressBeforeCast(player, level, slotIndex)) return;

        int castTicks = spell.getCastTimeTicks();
        // Zero or negative cast time finishes in the same call, with no slow and no phase 0
        // broadcast.
        if (castTicks <= 0) {
            finishCast(player, spell, level);
            return;
        }

        long now = player.m_9236_().m_46467_();
        // The end tick is absolute: at tick 1000 with 20 cast ticks, the cast finishes at the
        // first server tick end whose tick value is 1020 or more.
        CASTING.put(player.m_20148_(), new CastState(spellId, now + castTicks, level));
        applySlow(player);
        // Phase 0 : début d'incantation.
        broadcastState(player, spellId, castTicks, (byte) 0);
        spell.onCastStart(player, level);
    }

    /**
     * Lance instantanément un sort équipé, sans temps d'incantation, en
     * reproduisant les vérifications de niveau, de charges, d'usage et de ressources.
     *
     * @return {@code true} si le sort a été lancé (cast consommé), {@code false} sinon.
     */
    public static boolean autoCast(ServerPlayer player, ISpellDefinition spell) {
        // Auto-casting runs only its own checks: the spell must sit in some equipped slot, be
        // learned, have a charge, pass canUseSpell and be affordable.
        if (player == null || spell == null || !player.m_6084_()) return false;

        EquippedSpellsData equipped = player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        if (equipped == null || equipped.getSlotOf(spell.getId()) < 0) return false;

        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) return false;

        int level = data.getLevel(spell.getId());
        if (level <= 0) return false;
        long now = player.m_9236_().m_46467_();
        if (ISpellDefinition.chargesAvailable(
                spell, level, data.getCooldownExpiry(spell.getId()), now) <= 0) return false;

        if (!LevelingBridge.canUseSpell(player, spell)) return false;
        if (!hasResource(player, spell, level)) return false;

        // The cooldown always starts directly here, even for spells whose cooldown normally waits
        // for the effect to end, and no phase is broadcast.
        consumeResource(player, spell, level);
        startCooldown(player, spell);
        spell.onCastComplete(player, level);
        SpellProgressionManager.onSpellCast(player, spell);
        return true;
    }

    /**
     * Lance le sort immédiatement, sans coût en ressources ni temps d'incantation.
     * La recharge démarre tout de même, et le broadcast visuel ainsi que les hooks
     * d'impact sont conservés.
     */
    public static void castInstantlyForFree(ServerPlayer player, ISpellDefinition spell, int level) {
        // No checks at all; the caller decides when this is allowed.
        startCooldown(player, spell);
        // Phase 1 : sort lancé.
        broadcastState(player, spell.getId(), 0, (byte) 1);
        spell.onCastComplete(player, level);
        SpellProgressionManager.onSpellCast(player, spell);
    }

    /**
     * Le joueur a relâché la touche de sort : on mémorise le tick et on prévient
     * les sorts en maintien (canalisation, arc, charge de lance).
     */
    public static void releaseCast(ServerPlayer player) {
        // The tick is stored before the hold managers are told, so anything they trigger can
        // already read the new release tick.
        LAST_RELEASE.put(player.m_20148_(), player.m_9236_().m_46467_());
        ChanneledSpellManager.stop(player, ChanneledSpellManager.StopCause.RELEASED);
        ArcherSpellManager.release(player);
        KnightSpellManager.releaseLanceCharge(player);
    }

    public static long getLastReleaseTick(UUID playerId) {
        Long v = LAST_RELEASE.get(playerId);
        return v != null ? v : -1L;
    }

    /** Synchro d'un état de maintien pour les sorts maintenus (phase 3 ou 4). */
    public static void broadcastHoldState(ServerPlayer player, String spellId, int durationTicks,
                                          boolean success) {
        // A negative duration is sent as 0.
        broadcastState(player, spellId, Math.max(0, durationTicks),
                success ? (byte) 3
                        : (byte) 4);
    }

    public static boolean isCasting(UUID playerId) {
        // The emptiness test is a cheap shortcut for the common case where nobody is casting.
        return !CASTING.isEmpty() && CASTING.containsKey(playerId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and returns at once when no cast is
        // pending.
        if (event.phase != TickEvent.Phase.END) return;
        if (CASTING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // A single tick value read through the server serves as the clock for every entry this
        // tick.
        long now = server.m_129783_().m_46467_();
        // A copy is walked because a finished cast may kill a caster whose entry onPlayerDeath
        // removes.
        Iterator<Map.Entry<UUID, CastState>> it = new ArrayList<>(CASTING.entrySet()).iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, CastState> entry = it.next();
            CastState state = entry.getValue();
            // An entry that is not yet due stays. A due entry is removed before the player lookup,
            // so the entry of a player who has gone offline is simply dropped.
            if (now < state.endTick || CASTING.get(entry.getKey()) != state) continue;
            CASTING.remove(entry.getKey());

            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            // The slow is lifted before finishCast, so it goes away even when the final checks
            // cancel the cast.
            removeSlow(player);
            ISpellDefinition spell = SpellRegistry.get(state.spellId);
            if (spell == null) continue;
            finishCast(player, spell, state.spellLevel);
        }
    }

    private static void finishCast(ServerPlayer player, ISpellDefinition spell, int level) {
        // The final gate repeats the press checks in this order: the player's state, the spell's
        // block message, then the resource. Each failure broadcasts phase 2 and consumes nothing.
        if (!player.m_6084_() || cannotCast(player)) {
            // Phase 2 : incantation annulée.
            broadcastState(player, spell.getId(), 0, (byte) 2);
            return;
        }
        if (sendIfBlocked(player, spell, level)) {
            broadcastState(player, spell.getId(), 0, (byte) 2);
            return;
        }
        if (!hasResource(player, spell, level)) {
            broadcastState(player, spell.getId(), 0, (byte) 2);
            sendNotEnoughResource(player, spell);
            return;
        }
        // The resource is taken before the cooldown and the completion hook, so a hook that casts
        // or checks resources sees the already reduced amount.
        consumeResource(player, spell, level);
        // Effect-end spells get the Long.MAX_VALUE marker. Their real cooldown starts later, when
        // tryCast sees a press after the effect has ended.
        if (spell.startsCooldownOnEffectEnd()) {
            // Sort à effet prolongé : la recharge attend que l'effet se termine.
            markEffectActive(player, spell);
        } else {
            startCooldown(player, spell);
        }
        broadcastState(player, spell.getId(), 0, (byte) 1);
        spell.onCastComplete(player, level);
        // Tout sort de Neige alimente l'Orbe de Neige du joueur.
        // Le sort "Orbe de Neige" gère lui-même son alimentation.
        if (spell.getElement() == SpellElementType.NEIGE
                && !"rolling_snowball".equals(spell.getId())) {
            RollingSnowballEntity.feed(player);
        }
        // Progression : chaque sort lancé avec succès est comptabilisé.
        SpellProgressionManager.onSpellCast(player, spell);
    }

    /**
     * Cancelling refunds nothing because nothing was consumed yet: it drops the pending entry,
     * lifts the slow and broadcasts phase 2.
     */
    public static void cancelCast(ServerPlayer player) {
        if (CASTING.isEmpty()) return;
        CastState state = CASTING.remove(player.m_20148_());
        if (state == null) return;
        removeSlow(player);
        broadcastState(player, state.spellId, 0, (byte) 2);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (CASTING.isEmpty()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelCast(player);
        }
    }

    /**
     * À la déconnexion : annule l'incantation en cours et oublie l'état
     * de relâchement et les âmes liées au joueur.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the release tick and the soul links keeps the static maps from holding players
        // who are gone.
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelCast(player);
            LAST_RELEASE.remove(player.m_20148_());
            SoulRipEntity.forgetSouls(player.m_20148_());
        }
    }

    /**
     * Annule l'incantation en cours lors d'un changement de dimension.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelCast(player);
        }
    }

    /**
     * Sets a full cooldown and then syncs. setCooldownWithoutSync lets a caller change several
     * values and sync once.
     */
    public static void startCooldown(ServerPlayer player, ISpellDefinition spell) {
        setCooldownWithoutSync(player, spell);
        CapabilityEventHandler.syncLearnedSpellsToClient(player);
    }

    public static void setCooldownWithoutSync(ServerPlayer player, ISpellDefinition spell) {
        setCooldown(player, spell, 1.0);
    }

    /**
     * Pose une recharge partielle (fraction bornée entre 0 et 1 du cooldown).
     * Pour un sort multi-charges, la recharge supplémentaire s'ajoute à la file.
     */
    public static void startPartialCooldown(ServerPlayer player, ISpellDefinition spell, double fraction) {
        // The fraction is clamped, so 1.7 becomes a full cooldown and -0.2 becomes 0 ticks.
        setCooldown(player, spell, Math.max(0.0, Math.min(1.0, fraction)));
        CapabilityEventHandler.syncLearnedSpellsToClient(player);
    }

    /**
     * Rend une charge au joueur : la recharge en cours est rembobinée
     * d'un CD complet.
     */
    public static void refundCharge(ServerPlayer player, ISpellDefinition spell) {
        if (player == null || spell == null) return;
        long now = player.m_9236_().m_46467_();
        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) return;
        long fullAt = data.getCooldownExpiry(spell.getId());
        // The effect marker and an already expired cooldown are left alone.
        if (fullAt == Long.MAX_VALUE || fullAt <= now) return;
        // Rembobine un slot complet, sans reculer avant maintenant.
        long per = Math.max(1, spell.getCooldownTicks());
        // With a 100-tick cooldown at tick 1000, an expiry of 1250 becomes 1150, while an expiry
        // of 1050 becomes 1000 rather than 950.
        data.setCooldownExpiry(spell.getId(), Math.max(now, fullAt - per));
        CapabilityEventHandler.syncLearnedSpellsToClient(player);
    }

    /**
     * Réduit l'échéance de toutes les recharges en cours d'un joueur de
     * <strong>{@code percent}%</strong> (plafonné à 100) de la durée totale du
     * cooldown de chaque sort, sans jamais la ramener avant le tick courant.
     * <p>
     * Les sorts dont l'effet est encore actif ({@code Long.MAX_VALUE}) ne sont
     * pas affectés.
     */
    public static void reduceRunningCooldowns(ServerPlayer player, double percent) {
        // A zero or negative percent does nothing. The map is copied before the loop because
        // setCooldownExpiry writes back into the same cooldown data.
        if (player == null || percent <= 0) return;
        long now = player.m_9236_().m_46467_();
        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) return;
        boolean changed = false;
        for (Map.Entry<String, Long> entry : new ArrayList<>(data.getCooldowns().entrySet())) {
            long expiry = entry.getValue();
            if (expiry == Long.MAX_VALUE) continue;
            if (expiry <= now) continue; // déjà prêt : rien à réduire
            ISpellDefinition spell = SpellRegistry.get(entry.getKey());
            if (spell == null) continue;
            // For a 200-tick cooldown, 25 gives a cut of 50, so an expiry of 1100 at tick 1000
            // becomes 1050. Any percent above 100 counts as 100, which removes the whole cooldown
            // and floors at now.
            long cut = Math.round(Math.max(0, spell.getCooldownTicks()) * Math.min(100.0, percent) / 100.0);
            if (cut <= 0) continue;
            // Plancher à `now` : on ne renvoie jamais un cooldown dans le passé.
            data.setCooldownExpiry(entry.getKey(), Math.max(now, expiry - cut));
            changed = true;
        }
        // Syncs only when at least one expiry moved.
        if (changed) {
            CapabilityEventHandler.syncLearnedSpellsToClient(player);
        }
    }

    /**
     * The expiry means the tick at which all charges are full. With 3 charges, a 100-tick
     * cooldown, now 1000 and a running expiry of 1150, the new expiry is 1250. A single-charge
     * spell always restarts from now.
     */
    private static void setCooldown(ServerPlayer player, ISpellDefinition spell, double fraction) {
        int ticks = (int) Math.round(Math.max(0, spell.getCooldownTicks()) * fraction);
        long now = player.m_9236_().m_46467_();
        // Multi-charges : si la recharge précédente court encore, celle-ci s'ajoute à la suite.
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(cap -> {
            PlayerSpellData data = (PlayerSpellData) cap;
            long from = now;
            if (spell.getMaxCharges(data.getLevel(spell.getId())) > 1) {
                long fullAt = data.getCooldownExpiry(spell.getId());
                // The effect marker is never used as a base, so a cooldown started after a
                // sustained effect counts from now.
                if (fullAt > now && fullAt != Long.MAX_VALUE) from = fullAt;
            }
            data.setCooldownExpiry(spell.getId(), from + ticks);
        });
    }

    /** Décalage initial des charges manquantes au déblocage d'un sort multi-charges. */
    public static void setStartingCharges(ServerPlayer player, ISpellDefinition spell) {
        // A spell with 3 max charges and 1 initial charge is missing 2, so with a 100-tick
        // cooldown its expiry becomes now + 200. The level is at least 1 even before learning, and
        // initial charges above the max count as the max.
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(cap -> {
            PlayerSpellData data = (PlayerSpellData) cap;
            int level = Math.max(1, data.getLevel(spell.getId()));
            int max = spell.getMaxCharges(level);
            int missing = max - Math.max(0, Math.min(max, spell.getInitialCharges(level)));
            if (max <= 1 || missing <= 0) return;
            long per = Math.max(1, spell.getCooldownTicks());
            data.setCooldownExpiry(spell.getId(), player.m_9236_().m_46467_() + per * missing);
        });
    }

    /**
     * Les sorts à effet prolongé n'ont pas de CD pendant l'effet : l'échéance est
     * posée à {@code Long.MAX_VALUE} tant que l'effet dure ; le cooldown démarre
     * ensuite via {@link #startCooldown}.
     */
    private static void markEffectActive(ServerPlayer player, ISpellDefinition spell) {
        // Unlike setCooldown, this ignores charges and overwrites any running expiry with the
        // marker.
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(cap -> {
            PlayerSpellData data = (PlayerSpellData) cap;
            data.setCooldownExpiry(spell.getId(), Long.MAX_VALUE);
        });
        CapabilityEventHandler.syncLearnedSpellsToClient(player);
    }

    private static boolean sendIfBlocked(ServerPlayer player, ISpellDefinition spell, int level) {
        // A null message means the spell allows the cast.
        Component blocked = spell.getCastBlockedMessage(player, level);
        if (blocked == null) return false;

        // Un échec de verrouillage de cible prend le pas sur le message du sort.
        Component lockFailure = SpellProjectileLauncher.consumeLockFailure(player);
        if (lockFailure != null) blocked = lockFailure;

        player.m_5661_(blocked.m_6881_().m_130940_(ChatFormatting.RED), true);
        return true;
    }

    private static boolean hasResource(ServerPlayer player, ISpellDefinition spell, int level) {
        // Without LevelingBridge the cost is the hunger cost; with it, the cost is endurance or
        // mana depending on usesEndurance. consumeResource and sendNotEnoughResource branch the
        // same way and must stay in step with this.
        if (!LevelingBridge.isLoaded()) {
            return player.m_36324_().m_38702_() >= spell.getHungerCost();
        }
        double cost = spell.getResourceCost(player, level);
        return spell.usesEndurance(player)
                ? LevelingBridge.hasEndurance(player, cost)
                : LevelingBridge.hasManaExact(player, cost);
    }

    private static void consumeResource(ServerPlayer player, ISpellDefinition spell, int level) {
        if (!LevelingBridge.isLoaded()) {
            int food = player.m_36324_().m_38702_();
            // The hunger value is floored at 0 rather than going negative.
            player.m_36324_().m_38705_(Math.max(0, food - spell.getHungerCost()));
            return;
        }

        double cost = spell.getResourceCost(player, level);
        if (spell.usesEndurance(player)) LevelingBridge.consumeEndurance(player, cost);
        else LevelingBridge.consumeManaExact(player, cost);
    }

    static void sendNotEnoughResource(ServerPlayer player, ISpellDefinition spell) {
        String key = !LevelingBridge.isLoaded()
              ? "message.aylelrpgspells.cast.no_hunger"
              : spell.usesEndurance(player)
                  ? "message.aylelrpgspells.cast.no_endurance"
                  : "message.aylelrpgspells.cast.no_mana";

        player.m_5661_(
                Component.m_237110_(key, Component.m_237115_(spell.getNameKey())).m_130940_(ChatFormatting.RED),
                true
        );
    }

    static void applySlow(ServerPlayer player) {
        // A configured 50 gives a -0.5 total multiplier, halving the speed attribute. Values above
        // 100 are capped at a -1.0 multiplier, and 0 or less disables the slow.
        double percent = JsonConfigManager.getSystemDouble("cast_movement_slow_percent", 50.0);
        if (percent <= 0) return;

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;

        // Any modifier under the same UUID is removed first, so repeated calls leave a single slow
        // instead of stacking.
        speed.m_22120_(CAST_SLOW_UUID);
        speed.m_22118_(new AttributeModifier(
                CAST_SLOW_UUID, CAST_SLOW_NAME, -Math.min(100.0, percent) / 100.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    static void removeSlow(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        speed.m_22120_(CAST_SLOW_UUID);
    }

    public static boolean isStunned(LivingEntity entity) {
        return entity != null && entity.m_21023_(ModMobEffects.STUN.get());
    }

    /**
     * {@code true} si l'entité ne peut pas lancer de sort : étourdie, réduite au
     * silence, entravée par le fouet, apeurée, charmée, gelée ou ensevelie sous
     * la neige.
     */
    public static boolean cannotCast(LivingEntity entity) {
        // tryCast and finishCast both use this; tryCast repeats the same conditions separately to
        // choose which message to show.
        return entity != null && (entity.m_21023_(ModMobEffects.STUN.get())
                || entity.m_21023_(ModMobEffects.SILENCED.get())
                || entity.m_21023_(ModMobEffects.WHIP_BOUND.get())
                || LevelingBridge.isFeared(entity)
                || LevelingBridge.isCharmed(entity)
                || LevelingBridge.isFrozen(entity)
                || LevelingBridge.isHeldUnderSnow(entity));
    }

    /**
     * Indique si un effet de sort du lanceur peut toucher la cible :
     * <ul>
     *   <li>jamais le lanceur lui-même ;</li>
     *   <li>jamais son invocation (OwnableEntity dont il est propriétaire, ou tag
     *       persistant {@link #SUMMONER_TAG}) ;</li>
     *   <li>jamais un allié.</li>
     * </ul>
     * Sans lanceur ou sans cible, l'effet est autorisé.
     */
    public static boolean canAffect(Entity caster, Entity target) {
        // The caster itself, its owned creature and an entity whose persistent summoner tag holds
        // the caster's UUID are all excluded before the ally check.
        if (caster == null || target == null) return true;
        if (target == caster) return false;
        UUID casterId = caster.m_20148_();
        if (target instanceof OwnableEntity ownable
                && casterId.equals(ownable.m_21805_())) return false;
        CompoundTag data = target.getPersistentData();
        if (data.m_128403_(SUMMONER_TAG) && casterId.equals(data.m_128342_(SUMMONER_TAG))) return false;
        return !LevelingBridge.areAllies(caster, target);
    }

    /** Gestes isolés déclenchés par le serveur (phase 5). */
    public static void broadcastGesture(ServerPlayer player, String animation) {
        // For phase 5 the spell id field carries the animation name.
        broadcastState(player, animation, 0, (byte) 5);
    }

    static void broadcastState(ServerPlayer player, String spellId, int durationTicks, byte phase) {
        // The packet goes to the player and to every client tracking them, so others see the cast
        // animation too.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new SpellCastStatePacket(player.m_20148_(), spellId, durationTicks, phase)
        );
    }

    /**
     * An immutable record of one pending cast: the spell, the absolute tick it completes at, and
     * the level fixed at press time.
     */
    private static final class CastState {
        final String spellId;
        final long endTick;
        final int spellLevel;

        CastState(String spellId, long endTick, int spellLevel) {
            this.spellId = spellId;
            this.endTick = endTick;
            this.spellLevel = spellLevel;
        }
    }
}
