/*
 * Defines a Mort-element spell that needs a target locked within projectile range. The cast is
 * refused with a red message when no target is found. On completion it looks the target up again,
 * broadcasts a gesture, starts a SoulRipEntity on that target and sends a cast-effect packet to
 * nearby players. Every tuning value is written into the spell's JSON config entry as a default
 * and read back through JsonConfigManager on each call, clamped to its own range, so nothing is
 * cached here. The HUD slot counter compares a client-side synced count against the max-souls cap.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.SoulRipEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.network.SyncSpellSlotCounterPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.PacketDistributor;

/**
 * Soul Rip — incantesimo di Mort: richiede un bersaglio agganciato e avvia un'anima
 * ({@link SoulRipEntity}) che lo colpisce più volte; le anime raccolte sono contate nello slot HUD.
 */
public class SoulRipSpellDefinition implements ISpellDefinition {
    /**
     * Single shared instance; the private constructor at the bottom keeps it the only one.
     */
    public static final SoulRipSpellDefinition INSTANCE = new SoulRipSpellDefinition();

    /**
     * ID keys every JsonConfigManager lookup and the client slot counter, so changing it detaches
     * the spell from its existing config entry and synced count.
     */
    public static final String ID = "soul_rip";
    /** Solo la carta Necromante può imparare lo Strappo d'Anima. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("necromancer");

    /** Livello 10: Risucchio — il padrone guarisce una frazione dei danni inflitti. */
    public static final String MILESTONE_SOUL_LEECH = "soul_leech";
    /** Livello 20: Mietitura. */
    public static final String MILESTONE_HARVEST = "soul_harvest";

    /** Gesto di cast (server-side, vedi {@link SpellCastManager#broadcastGesture}). */
    public static final String GESTURE = "cast_soul_rip";

    // ---- Default config ----
    /** Durata del volo dell'anima, in tick. */
    private static final int DEFAULT_TRAVEL_TICKS = 40;
    /** Colpi dell'anima. */
    private static final int DEFAULT_HITS = 4;
    /**
     * Default margin in blocks; getLeashMargin clamps it to at least 0 but sets no upper bound.
     */
    private static final double DEFAULT_LEASH_MARGIN = 4.0;
    /**
     * Default lifesteal percent; getLifestealPercent clamps it to 0..100, and the soul_leech
     * milestone text shows it.
     */
    private static final double DEFAULT_LIFESTEAL = 30.0;
    /** Vita di un'anima raccolta, in tick (5 min). 0 = eterna. */
    private static final int DEFAULT_SOULS_LIFETIME = 6000;
    /**
     * Default cap on collected souls, which is also the threshold at which the HUD counter counts
     * as full.
     */
    private static final int DEFAULT_MAX_SOULS = 10;
    private static final int DEFAULT_HARVEST_SOULS = 2;
    /**
     * Default summon duration in ticks; with 400 the description and grimoire show 400 / 20 = 20
     * seconds.
     */
    private static final int DEFAULT_CS_DURATION = 400;
    /** % delle statistiche del padrone date al servitore, al liv. base. */
    private static final double DEFAULT_CS_STATS = 40.0;
    /**
     * Growth added for each spell level above 1: at level 21 the percent is 40 + 20 * 0.5 = 50.
     */
    private static final double DEFAULT_CS_STATS_LEVEL = 0.5;
    /** Rapporto % degli artigli del servitore. */
    private static final double DEFAULT_CS_CLAW_RATIO = 60.0;
    /**
     * Default claw reach in blocks; getChainedSoulClawReach raises anything below 1.0 to 1.0.
     */
    private static final double DEFAULT_CS_CLAW_REACH = 2.5;
    /** Oltre questa distanza il servitore torna dal padrone. */
    private static final double DEFAULT_CS_TELEPORT = 24.0;
    /** % del danno del servitore contro i giocatori. */
    private static final double DEFAULT_CS_PVP_PERCENT = 100.0;

    // ---- ISpellDefinition ----
    @Override public String getId() { return ID; }
    /**
     * Translation keys for the name, description and grimoire text, all under the soul_rip prefix.
     */
    @Override public String getNameKey() { return "spell.aylelrpgspells.soul_rip.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.soul_rip.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.soul_rip.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.MORT; }
    @Override public Item getSpellItem() { return ModItems.SOUL_RIP_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }
    /**
     * Costs and cooldown come from config with fallbacks of 15, 1 and 200, and unlike the tuning
     * getters below they are not clamped.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 15); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 1); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 200); }
    @Override public int getCastDurationTicks() { return 0; }

    /**
     * Damage defaults returned for the ISpellDefinition contract; nothing in this class combines
     * them.
     */
    @Override public double getDefaultBaseDamage() { return 14.0; }
    @Override public double getDefaultRatioPercent() { return 150.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 7.0; }

    /**
     * Default range; getProjectileRange(spellLevel) supplies the search distance for the lock
     * target in both the block check and the completion.
     */
    @Override public double getDefaultProjectileRange() { return 16.0; }
    @Override public String getDefaultCastAnimation() { return GESTURE; }
    /**
     * Immutable single-entry map pairing chained_soul_stats_percent with 50.0, which differs from
     * the 40.0 that addSpecificConfigDefaults writes.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("chained_soul_stats_percent", 50.0);
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here must match those read by the accessors below; a misspelt key makes
        // the accessor silently fall back to its constant.
        entry.addProperty("soul_travel_ticks", DEFAULT_TRAVEL_TICKS);
        entry.addProperty("soul_hits", DEFAULT_HITS);
        entry.addProperty("leash_margin_blocks", DEFAULT_LEASH_MARGIN);
        entry.addProperty("lifesteal_percent", DEFAULT_LIFESTEAL);
        entry.addProperty("souls_lifetime_ticks", DEFAULT_SOULS_LIFETIME);
        entry.addProperty("max_souls", DEFAULT_MAX_SOULS);
        entry.addProperty("harvest_souls", DEFAULT_HARVEST_SOULS);
        entry.addProperty("chained_soul_duration_ticks", DEFAULT_CS_DURATION);
        entry.addProperty("chained_soul_stats_percent", DEFAULT_CS_STATS);
        entry.addProperty("chained_soul_stats_percent_per_level", DEFAULT_CS_STATS_LEVEL);
        entry.addProperty("chained_soul_claw_ratio_percent", DEFAULT_CS_CLAW_RATIO);
        entry.addProperty("chained_soul_claw_reach_blocks", DEFAULT_CS_CLAW_REACH);
        entry.addProperty("chained_soul_teleport_distance_blocks", DEFAULT_CS_TELEPORT);
        entry.addProperty("chained_soul_damage_vs_players_percent", DEFAULT_CS_PVP_PERCENT);
    }

    // ---- Accessori di tuning (letti dalla config a ogni chiamata) ----
    public int getTravelTicks() { return Math.max(10, Math.min(200, JsonConfigManager.getSpellInt(ID, "soul_travel_ticks", DEFAULT_TRAVEL_TICKS))); }
    /**
     * Clamped to 1..20: a configured 50 returns 20 and 0 returns 1. Travel ticks above are held to
     * 10..200 in the same way.
     */
    public int getHits() { return Math.max(1, Math.min(20, JsonConfigManager.getSpellInt(ID, "soul_hits", DEFAULT_HITS))); }
    public double getLeashMargin() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "leash_margin_blocks", DEFAULT_LEASH_MARGIN)); }
    public double getLifestealPercent() { return Math.max(0.0, Math.min(100.0, JsonConfigManager.getSpellDouble(ID, "lifesteal_percent", DEFAULT_LIFESTEAL))); }
    /**
     * Only a floor of 0 is applied, because 0 is a valid value that the grimoire line shows as an
     * infinite lifetime.
     */
    public int getSoulsLifetimeTicks() { return Math.max(0, JsonConfigManager.getSpellInt(ID, "souls_lifetime_ticks", DEFAULT_SOULS_LIFETIME)); }
    /**
     * Clamped to 1..99, so the full check in isClientSlotCounterFull never compares against zero.
     */
    public int getMaxSouls() { return Math.max(1, Math.min(99, JsonConfigManager.getSpellInt(ID, "max_souls", DEFAULT_MAX_SOULS))); }
    /** Anime della Mietitura. */
    public int getHarvestSouls() { return Math.max(1, Math.min(10, JsonConfigManager.getSpellInt(ID, "harvest_souls", DEFAULT_HARVEST_SOULS))); }
    /**
     * At least 20 ticks, so the displayed duration is never below one second.
     */
    public int getChainedSoulDurationTicks() { return Math.max(20, JsonConfigManager.getSpellInt(ID, "chained_soul_duration_ticks", DEFAULT_CS_DURATION)); }

    /**
     * Bonus delle statistiche del padrone DENTRO l'evocato, come frazione: il baseline
     * ({@code chained_soul_stats_percent}) + crescita per punto oltre il 1° ({@code .._per_level})
     * — senza limite superiore.
     */
    public double getChainedSoulStatsFraction(int spellLevel) {
        // Baseline plus growth for levels above the first: level 1 gives 40, level 11 gives 40 +
        // 10 * 0.5 = 45. Levels of 1 or below add nothing because of Math.max(0, ...).
        double p = JsonConfigManager.getSpellDouble(ID, "chained_soul_stats_percent", DEFAULT_CS_STATS)
                + Math.max(0, spellLevel - 1) * JsonConfigManager.getSpellDouble(ID, "chained_soul_stats_percent_per_level", DEFAULT_CS_STATS_LEVEL);
        // A negative total becomes 0 before the division, so the result is never negative; 45
        // becomes 0.45, and there is no cap.
        return Math.max(0.0, p) / 100.0;
    }
    /**
     * Claw ratio floored at 0; the reach, teleport and PvP getters below floor at 1.0, 8.0 and 0.
     */
    public double getChainedSoulClawRatioPercent() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "chained_soul_claw_ratio_percent", DEFAULT_CS_CLAW_RATIO)); }
    public double getChainedSoulClawReach() { return Math.max(1.0, JsonConfigManager.getSpellDouble(ID, "chained_soul_claw_reach_blocks", DEFAULT_CS_CLAW_REACH)); }
    public double getChainedSoulTeleportDistance() { return Math.max(8.0, JsonConfigManager.getSpellDouble(ID, "chained_soul_teleport_distance_blocks", DEFAULT_CS_TELEPORT)); }
    /**
     * Percent converted to a multiplier: 100 gives 1.0 and 50 gives 0.5.
     */
    public double getChainedSoulPvpDamageFactor() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "chained_soul_damage_vs_players_percent", DEFAULT_CS_PVP_PERCENT)) / 100.0; }

    // ---- Milestones ----
    @Override
    public JsonObject getDefaultMilestones() {
        // Milestones are keyed by level as a string: "10" maps to soul_leech and "20" to
        // soul_harvest.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_SOUL_LEECH);
        m.addProperty("20", MILESTONE_HARVEST);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_SOUL_LEECH.equals(effectId)) {
            // The lifesteal percent goes through fmt, so the default 30.0 is shown as "30".
            return Component.m_237110_("spell.aylelrpgspells.soul_rip.milestone.soul_leech", fmt(getLifestealPercent()));
        }
        if (MILESTONE_HARVEST.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.soul_rip.milestone.soul_harvest", getHarvestSouls());
        }
        // Any other effect id falls back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // ---- Cast ----
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // A non-null lock target means the cast is allowed, and that is signalled by returning
        // null.
        if (SpellProjectileLauncher.findLockTarget(player, getProjectileRange(spellLevel)) != null) {
            return null;
        }
        return Component.m_237115_("message.aylelrpgspells.soul_rip.no_target").m_130940_(ChatFormatting.RED);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The target is searched again with the same range, because it can leave range or die
        // between the block check and completion; if it is gone, nothing is sent.
        LivingEntity target = SpellProjectileLauncher.findLockTarget(player, getProjectileRange(spellLevel));
        if (target == null) return; // guardia: il blocco è in getCastBlockedMessage, ma in gioco la mira può svanire

        // The gesture goes out before SoulRipEntity.start, and the effect packet follows both.
        SpellCastManager.broadcastGesture(player, GESTURE);

        SoulRipEntity.start(player, target, spellLevel);

        // The packet carries the player's position and reaches only players within 32 blocks of
        // that point in the caster's dimension.
        SpellCastEffectPacket effectPacket = new SpellCastEffectPacket("soul_rip", player.m_20185_(), player.m_20188_(), player.m_20189_());
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 32.0, player.m_9236_().m_46472_())), effectPacket);
    }

    // ---- Slot counter (HUD) ----
    @Override
    public int getClientSlotCounter() {
        // Reads the per-spell count that SyncSpellSlotCounterPacket keeps on the client, looked up
        // by ID.
        return SyncSpellSlotCounterPacket.clientCount(ID);
    }

    @Override
    public boolean isClientSlotCounterFull() {
        // Full once the count reaches the cap, for example 10 of 10; a count above the cap also
        // counts as full.
        return SyncSpellSlotCounterPacket.clientCount(ID) >= getMaxSouls();
    }

    // ---- Descrizione / grimorio ----
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Argument order fills the description placeholders: range, travel seconds (40 / 20 = 2),
        // hits, max souls, then duration seconds (400 / 20 = 20).
        return new Object[]{
                fmt(getProjectileRange(spellLevel)),
                fmt(getTravelTicks() / 20.0),
                getHits(),
                getMaxSouls(),
                fmt(getChainedSoulDurationTicks() / 20.0)
        };
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Lifetime ticks are shown as minutes by dividing by 1200 (6000 gives 5); 0 is shown as ∞.
        int lifetime = getSoulsLifetimeTicks();
        // Three lines: hits with travel seconds, soul cap with lifetime, and the summon's stat
        // percent for this level, claw ratio and duration.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.soul_rip.grimoire.hits",
                        getHits(), fmt(getTravelTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.soul_rip.grimoire.souls",
                        getMaxSouls(), lifetime > 0 ? fmt(lifetime / 1200.0) : "∞"),
                Component.m_237110_("spell.aylelrpgspells.soul_rip.grimoire.chained_soul",
                        fmt(getChainedSoulStatsFraction(spellLevel) * 100.0), fmt(getChainedSoulClawRatioPercent()),
                        fmt(getChainedSoulDurationTicks() / 20.0)));
    }

    private static String fmt(double v) {
        // Whole values print without decimals (2.0 gives "2"); others print with one decimal (1.5
        // gives "1.5"). Locale.ROOT keeps the separator a dot whatever the player's locale is.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    // ---- Suoni / icona ----
    @Override public SoundEvent getCastSound() { return SoundEvents.f_12404_; }
    /**
     * The cast sound plays at full volume with a pitch of 0.7.
     */
    @Override public float getCastSoundVolume() { return 1.0f; }
    @Override public float getCastSoundPitch() { return 0.7f; }
    @Override public List<String> getExtraTooltipLines() { return List.of("spell.aylelrpgspells.soul_rip.tooltip.classes"); }
    @Override public ResourceLocation getIconTexture() { return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/soul_rip.png"); }
    /**
     * Only card ids in ALLOWED_CARD_IDS are returned, which is the single necromancer card.
     */
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private SoulRipSpellDefinition() {}
}
