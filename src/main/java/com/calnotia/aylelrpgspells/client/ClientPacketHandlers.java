/*
 * Turns decoded server messages into client-side results: spell particles and sounds, replacements
 * of the local player's equipped and learned spell data, updates to an open SpellMasterScreen, and
 * cast-state notices passed on to several effect and render classes. It also keeps static client
 * state that rendering code reads back: the local player's own cast or channel for a progress bar,
 * the sets of invisible and acrobat player ids, and a blackout end tick. Most handlers return
 * early when there is no level or local player, so those messages are dropped before a world is
 * loaded. onLoggingOut resets that shared state so it does not carry into the next session.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.client.gui.SpellMasterScreen;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.network.SyncLearnedSpellsPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPacketHandlers {
    /**
     * These four fields describe only the local player's cast, are written by handleCastState and
     * read by the getters below; a null spell id means no cast is tracked.
     */
    private static String localCastSpellId = null;
    private static long localCastStartTick = 0L;
    private static int localCastDuration = 0;
    private static boolean localChanneling = false;
    /**
     * Concurrent key sets allow adds, removes and lookups from different threads without external
     * locking.
     */
    private static final Set<UUID> INVISIBLE_PLAYERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ACROBAT_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Zero means no blackout is active; blackoutAlpha resets it to zero once the end tick has
     * passed.
     */
    private static long blackoutUntilTick = 0L;

    public static void handleImpact(String spellId, double x, double y, double z) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        ISpellDefinition spell = SpellRegistry.get(spellId);
        // Unknown spell ids are ignored rather than raising an error.
        if (spell == null) return;
        spell.spawnImpactParticles(level, x, y, z);
    }

    public static void handleCastEffect(String spellId, double x, double y, double z) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        ISpellDefinition spell = SpellRegistry.get(spellId);
        if (spell == null) return;
        // The sound plays only when the spell defines one, while the cast particles spawn either
        // way.
        if (spell.getCastSound() != null) {
            level.m_7785_(x, y, z, spell.getCastSound(), SoundSource.PLAYERS,
                    spell.getCastSoundVolume(), spell.getCastSoundPitch(), false);
        }
        spell.spawnCastParticles(level, x, y, z);
    }

    public static void handleSyncEquipped(int slotCount, String[] slots) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // If the capability is absent the sync is skipped without any error.
        player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .ifPresent(data -> data.setFromSync(slots));
    }

    public static void handleSyncLearned(List<SyncLearnedSpellsPacket.Entry> entries) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // Read once so every cooldown in the batch is offset from the same tick.
        long now = player.m_9236_().m_46467_();
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(data -> {
            // Clearing first makes each packet a full replacement, so spells not listed in entries
            // are forgotten.
            data.clearAll();
            for (SyncLearnedSpellsPacket.Entry e : entries) {
                data.addSpell(e.spellId());
                data.setProgress(e.spellId(), e.level(), e.xp());
                // A negative remaining value marks an unending cooldown stored as Long.MAX_VALUE;
                // zero sets no expiry. For example, now 1000 and 40 remaining gives an expiry of
                // 1040.
                if (e.cooldownRemainingTicks() < 0) {
                    data.setCooldownExpiry(e.spellId(), Long.MAX_VALUE);
                } else if (e.cooldownRemainingTicks() > 0) {
                    data.setCooldownExpiry(e.spellId(), now + e.cooldownRemainingTicks());
                }
            }
        });
    }

    public static void handleSpellMasterState(byte currency, long balance, byte result, String messageKey, List<String> args) {
        // The reply is dropped if the player has already closed the screen.
        if (Minecraft.m_91087_().f_91080_ instanceof SpellMasterScreen screen) {
            screen.receiveState(currency, balance, result, messageKey, args);
        }
    }

    public static void handleSpellRanking(String viewKey, List<String> viewKeys, List<SpellRankingData.Entry> entries,
                                          int page, int totalPages, int totalEntries) {
        if (Minecraft.m_91087_().f_91080_ instanceof SpellMasterScreen screen) {
            screen.receiveRanking(viewKey, viewKeys, entries, page, totalPages, totalEntries);
        }
    }

    // State 5 is a gesture, 0 starts a cast, 3 starts a channel.
    public static void handleCastState(UUID casterId, String spellId, int durationTicks, byte state) {
        // Animations receive every state, gestures included, before the gesture branch returns.
        SpellCastAnimations.onCastState(casterId, spellId, durationTicks, state);
        if (state == 5) {
            SpellHeldObjectLayer.onGesture(casterId, spellId);
            TauntWaveClientEffect.onGesture(casterId, spellId);
            if ("cast_frost_path".equals(spellId)) FrostSpellClientEffects.startPathGather(casterId);
            return;
        }
        // The boolean passed here is true only for a cast start.
        ElementalSpellClientEffects.onCastState(casterId, spellId, durationTicks, state == 0);
        PaladinSpellClientEffects.onCastState(casterId, spellId, durationTicks, state == 0);
        if ("frost_bolt".equals(spellId)) {
            if (state == 0) FrostSpellClientEffects.startGather(casterId, durationTicks);
            else if (state == 2) FrostSpellClientEffects.stopGather(casterId);
        }
        SpellHeldObjectLayer.onCastState(casterId, spellId, durationTicks, state);
        // Only the channel states 3 and 4 reach the jet renderer, with true meaning the channel is
        // starting.
        if (state == 3 || state == 4) {
            WaterTorrentJetRenderer.onChannelState(casterId, spellId, durationTicks, state == 3);
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Everything below tracks only the local player's own cast.
        if (player == null || !player.m_20148_().equals(casterId)) return;
        boolean channeling = state == 3;
        // A cast start with zero duration is not tracked and instead falls into the clearing
        // branch; state 0 with 40 ticks, or any state 3, records the spell and start tick.
        if ((state == 0 && durationTicks > 0) || channeling) {
            localCastSpellId = spellId;
            localCastStartTick = player.m_9236_().m_46467_();
            localCastDuration = durationTicks;
            localChanneling = channeling;
        } else if (state != 1 || !localChanneling) {
            localCastSpellId = null;
            localChanneling = false;
        }
    }

    public static String getLocalCastSpellId() { return localCastSpellId; }
    public static boolean isLocalChanneling() { return localChanneling && localCastSpellId != null; }

    public static float getLocalCastProgress(long clientGameTime, float partialTick) {
        if (localCastSpellId == null) return 0f;
        // A zero-length channel shows a full bar and a zero-length cast an empty one.
        if (localCastDuration <= 0) return localChanneling ? 1f : 0f;
        float elapsed = (clientGameTime - localCastStartTick) + partialTick;
        // Example: start 100, time 110, partial tick 0.5 and duration 21 give 10.5 / 21 = 0.5,
        // clamped to the range 0 to 1.
        float done = Math.max(0f, Math.min(1f, elapsed / (float) localCastDuration));
        if (localChanneling) {
            ISpellDefinition spell = SpellRegistry.get(localCastSpellId);
            // Channels drain from full unless the spell's holdBarFills is true; an unknown spell
            // id also drains.
            return (spell != null && spell.holdBarFills()) ? done : 1f - done;
        }
        return done;
    }

    public static void handleInvisibilityState(UUID playerId, boolean invisible) {
        handleInvisibilityState(playerId, invisible, false);
    }

    public static void handleInvisibilityState(UUID playerId, boolean invisible, boolean acrobat) {
        if (invisible) INVISIBLE_PLAYERS.add(playerId);
        else INVISIBLE_PLAYERS.remove(playerId);
        // The acrobat flag is kept only while the player is invisible, so making a player visible
        // removes them from both sets.
        if (invisible && acrobat) ACROBAT_PLAYERS.add(playerId);
        else ACROBAT_PLAYERS.remove(playerId);
    }

    public static boolean isVeilAcrobat(UUID playerId) {
        return !ACROBAT_PLAYERS.isEmpty() && ACROBAT_PLAYERS.contains(playerId);
    }

    public static void handleScreenBlackout(int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // At least one tick is added, so a zero or negative value still sets an end tick in the
        // future.
        blackoutUntilTick = mc.f_91073_.m_46467_() + Math.max(1, ticks);
    }

    public static float blackoutAlpha(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (blackoutUntilTick == 0L || mc.f_91073_ == null) return 0f;
        // Example: end 200, time 198 and partial tick 0.5 leave 1.5 ticks, giving alpha 0.5; the
        // overlay stays fully opaque until the last three ticks and then fades.
        float left = (blackoutUntilTick - mc.f_91073_.m_46467_()) - partialTick;
        if (left <= 0f) { blackoutUntilTick = 0L; return 0f; }
        return Math.min(1f, left / 3f);
    }

    public static boolean isInvisible(UUID playerId) {
        return !INVISIBLE_PLAYERS.isEmpty() && INVISIBLE_PLAYERS.contains(playerId);
    }

    public static void clearInvisibilityState() {
        INVISIBLE_PLAYERS.clear();
        ACROBAT_PLAYERS.clear();
        blackoutUntilTick = 0L;
    }

    public static void onLoggingOut() {
        // Clears invisibility, acrobat and blackout state; the cast start tick and duration are
        // left as they are because the getters ignore them while the spell id is null.
        clearInvisibilityState();
        localCastSpellId = null;
        localChanneling = false;
        WaterTorrentJetRenderer.clearAll();
        JsonConfigManager.clearServerConfig();
    }
}
