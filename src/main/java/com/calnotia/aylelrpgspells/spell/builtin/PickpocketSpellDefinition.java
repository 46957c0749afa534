/*
 * Holds the pickpocket spell definition: a short cast that robs the target locked when the cast
 * starts. Config getters read JsonConfigManager values, clamp them, and turn them into per-level
 * numbers for descriptions and loot. getCastBlockedMessage validates and stores the target in
 * TARGETS. onCastComplete takes it back out, re-checks range, and either delegates the theft to
 * LevelingBridge or hands out emeralds itself. When LevelingBridge is used, a failed theft comes
 * back through onPickpocketFailed, which marks FAILED_NOW during that call so onCastComplete can
 * tell whether to announce the lucky roll.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pickpocket : vole la cible verrouillée à la fin d'un court cast.
 *
 * <p>Règles avec Calnotia RPG Leveling (vol de Valens) :
 * <ul>
 *   <li>Joueurs : 1 tentative / joueur volé / {@link #getAttemptWindowMillis()} (24 h par défaut),
 *       le vol touche un pourcentage configurable des Valens du joueur.</li>
 *   <li>Villageois : pas de limite de tentatives, vol de Valens selon le niveau du villageois
 *       (+X % par niveau, configurable), et petite chance de coup du siècle (jackpot).</li>
 * </ul>
 *
 * <h3>Paliers</h3>
 * <ul>
 *   <li><b>lucky_pick</b> (niveau 10) — chance de multiplier le butin par
 *       {@code lucky_multiplier} (Valens joueur, plage de butin villageois, palier jackpot
 *       villageois), annoncée seulement sur réussite.</li>
 *   <li><b>stun_on_fail</b> (niveau 20) — en cas d'échec, la cible est stunnée un court
 *       moment ({@code stun_ticks}).</li>
 * </ul>
 *
 * <p><b>Sans le mod Leveling</b> : seuls les villageois peuvent être volés, contre des
 * émeraudes. Le vol peut échouer ({@code standalone_success_percent}). Rien n'est volé
 * sur un échec.
 */
public class PickpocketSpellDefinition implements ISpellDefinition {

    /**
     * Single shared instance; the constructor is private. The static onPickpocketFailed hook uses
     * it to check milestones and read the stun duration.
     */
    public static final PickpocketSpellDefinition INSTANCE = new PickpocketSpellDefinition();

    public static final String ID = "pickpocket";

    /** Cible verrouillée au début du cast (clé = thief UUID). Consommée à la fin du cast. */
    private static final Map<UUID, LivingEntity> TARGETS = new HashMap<>();

    /** Thieves dont le vol du cast courant a échoué (posée par le hook, consommée juste après). */
    private static final Set<UUID> FAILED_NOW = new HashSet<>();

    public static final String MILESTONE_LUCKY_PICK = "lucky_pick";
    public static final String MILESTONE_STUN_ON_FAIL = "stun_on_fail";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.pickpocket.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.pickpocket.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.pickpocket.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.MANA; }
    @Override public int getRequiredLevel() { return 1; }

    @Override public net.minecraft.world.item.Item getSpellItem() {
        return com.calnotia.aylelrpgspells.item.ModItems.PICKPOCKET_BOOK.get();
    }

    /**
     * The cast lasts 20 ticks between locking the target in getCastBlockedMessage and resolving it
     * in onCastComplete.
     */
    @Override public int getCastDurationTicks() { return 20; }
    @Override public String getDefaultCastAnimation() { return "cast_thief_pickpocket"; }
    @Override public boolean usesEndurance() { return false; }
    /**
     * The costs and cooldown are looked up through JsonConfigManager on each call, using the shown
     * fallbacks when a key is absent.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 5); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 1); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 2400); }

    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.pickpocket.tooltip.classes");
    }

    /** Bibliothèque de sorts : mêmes cartes autorisées que le sort Voleur. */
    @Override public List<String> getAllowedCardIds() {
        return ThiefSpellDefinition.ALLOWED_CARD_IDS;
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/pickpocket.png");
    }

    // ========== CONFIG ==========

    /**
     * Réglages propres au pickpocket. Avec le mod Leveling, la réussite du vol se règle
     * dans son fichier voleur_config.json.
     */
    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Default reach; getReach clamps whatever is configured into the range 1 to 6 blocks.
        entry.addProperty("reach_blocks", 3.0);
        entry.addProperty("_comment_valens",
                "Avec Calnotia RPG Leveling (19/11/2026). Joueur vole : player_steal_percent % des Valens qu'il porte, "
                        + "+ player_steal_percent_per_level par niveau du sort au-dela du 1er. "
                        + "Villageois : de villager_valens_min a villager_valens_max Valens, x (1 + taux / 100 x "
                        + "(niveau du villageois - 1)), taux = villager_level_rate_percent + "
                        + "villager_level_rate_percent_per_level par niveau du sort au-dela du 1er. "
                        + "Coup du siecle : jackpot_chance_percent % des vols reussis sur un villageois, "
                        + "de jackpot_valens_min a jackpot_valens_max Valens avec la meme progression. "
                        + "La reussite se regle dans voleur_config.json d'Calnotia RPG Leveling (stealth_*).");
        entry.addProperty("_comment_attempts",
                "Une tentative par joueur vole toutes les player_attempt_window_hours heures (vraies heures).");
        // A value of 0 turns the per-victim limit off, because attemptTimeLeftMillis returns 0
        // when the window is not positive.
        entry.addProperty("player_attempt_window_hours", 24.0);
        entry.addProperty("_comment_milestones",
                "Palier 10 (lucky_pick) : lucky_chance_percent % de chance de multiplier le butin par lucky_multiplier. "
                        + "Palier 20 (stun_on_fail) : un vol rate assomme la cible stun_ticks ticks.");
        // These three feed getLuckyChancePercent, getLuckyMultiplier and getStunTicks, which clamp
        // them further.
        entry.addProperty("lucky_chance_percent", 5.0);
        entry.addProperty("lucky_multiplier", 2.0);
        entry.addProperty("stun_ticks", 20);
        // Valens (Leveling installe)
        entry.addProperty("player_steal_percent", 5.0);
        entry.addProperty("player_steal_percent_per_level", 0.1);
        entry.addProperty("villager_valens_min", 1);
        entry.addProperty("villager_valens_max", 5);
        entry.addProperty("villager_level_rate_percent", 5.0);
        entry.addProperty("villager_level_rate_percent_per_level", 0.1);
        // Coup du siecle (villageois seulement). Chance en POURCENT.
        entry.addProperty("jackpot_chance_percent", 0.1);
        entry.addProperty("jackpot_valens_min", 100);
        entry.addProperty("jackpot_valens_max", 500);
        // Emeraudes (sans le mod Leveling).
        entry.addProperty("_comment_standalone",
                "Sans Calnotia RPG Leveling seulement : chance de reussite sur un villageois et emeraudes volees.");
        // This key is read without the cfg floor in onCastComplete. With 0 or less every roll
        // fails, and with 100 or more every roll succeeds.
        entry.addProperty("standalone_success_percent", 35.0);
        entry.addProperty("standalone_emeralds_min", 1);
        entry.addProperty("standalone_emeralds_max", 2);
    }

    public long getAttemptWindowMillis() {
        // Hours become milliseconds: 24 gives 86,400,000 and 0.5 gives 1,800,000. The cast to long
        // drops any fraction of a millisecond.
        return (long) (cfg("player_attempt_window_hours", 24.0) * 3_600_000.0);
    }

    public double getLuckyChancePercent() {
        // Bounded to 0..100, with cfg providing the lower bound, so it can be compared directly
        // with a roll of nextDouble times 100.
        return Math.min(100.0, cfg("lucky_chance_percent", 5.0));
    }

    public double getLuckyMultiplier() {
        // Floored at 1 so a lucky roll can never shrink the loot.
        return Math.max(1.0, cfg("lucky_multiplier", 2.0));
    }

    public int getStunTicks() {
        // At least one tick, even when the config says 0.
        return Math.max(1, cfgInt("stun_ticks", 20));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // Keys are the spell levels at which each effect unlocks; hasMilestone is checked against
        // these.
        milestones.addProperty("10", MILESTONE_LUCKY_PICK);
        milestones.addProperty("20", MILESTONE_STUN_ON_FAIL);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LUCKY_PICK.equals(effectId)) {
            // Fills the translation with the current chance and multiplier, for example "5" and
            // "2" with the defaults.
            return Component.m_237110_("spell.aylelrpgspells.pickpocket.milestone." + effectId,
                    fmt(getLuckyChancePercent()), fmt(getLuckyMultiplier()));
        }
        if (MILESTONE_STUN_ON_FAIL.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.pickpocket.milestone." + effectId,
                    fmt(getStunTicks() / 20.0));
        }
        // Any other effect id falls back to the interface default.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    public double getReach() {
        // Clamped to 1..6 blocks: a configured 10 becomes 6 and 0.5 becomes 1. onCastComplete adds
        // 1.5 blocks of slack to this value.
        return Math.max(1.0, Math.min(6.0, JsonConfigManager.getSpellDouble(ID, "reach_blocks", 3.0)));
    }

    // Tous les réglages s'arrêtent à 0 : en dessous, ça n'a pas de sens.
    private double cfg(String key, double fallback) {
        // Every double setting passes through here, so a negative config value acts as 0.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, key, fallback));
    }

    private int cfgInt(String key, int fallback) {
        // Integer counterpart of cfg, with the same floor at 0.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, key, fallback));
    }

    // ========== PROGRESSION PAR NIVEAU DE SORT ==========
    // +X % par niveau du sort au-delà du 1er : monte le sort, vole plus.

    /** Part volée sur les Valens du joueur, selon le niveau du sort. */
    public double getPlayerStealPercent(int spellLevel) {
        // Linear growth above level 1. At level 11 with the defaults this is 5 + 0.1 × 10 = 6
        // percent; levels 0 and 1 both give the base 5.
        return cfg("player_steal_percent", 5.0) + cfg("player_steal_percent_per_level", 0.1) * Math.max(0, spellLevel - 1);
    }

    /** +X % de butin par niveau du villageois volé, selon le niveau du sort. */
    public double getVillagerLevelRatePercent(int spellLevel) {
        // Same shape as the player percent: level 21 gives 5 + 0.1 × 20 = 7 percent per villager
        // level.
        return cfg("villager_level_rate_percent", 5.0) + cfg("villager_level_rate_percent_per_level", 0.1) * Math.max(0, spellLevel - 1);
    }

    public int getVillagerValensMin() {
        return cfgInt("villager_valens_min", 1);
    }

    public int getVillagerValensMax() {
        // Kept at or above the minimum, so a configured min of 8 with max 5 yields a fixed range
        // of 8..8.
        return Math.max(getVillagerValensMin(), cfgInt("villager_valens_max", 5));
    }

    /** Chance de jackpot (en POURCENT) sur un vol de villageois réussi. */
    public double getJackpotChancePercent() {
        return cfg("jackpot_chance_percent", 0.1);
    }

    public int getJackpotValensMin() {
        return cfgInt("jackpot_valens_min", 100);
    }

    public int getJackpotValensMax() {
        // Same guard as the villager range, so min never exceeds max when both are passed to
        // LevelingBridge.
        return Math.max(getJackpotValensMin(), cfgInt("jackpot_valens_max", 500));
    }

    /** Args de la description au niveau 1 du sort. */
    @Override
    public Object[] getDescriptionArgs() {
        // The no-argument form describes the spell at level 1.
        return getDescriptionArgs(1);
    }

    /** Args de la description au niveau donné : portée + mécaniques de base. */
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Arguments are positional, so their order must match the placeholders in the description
        // translation. Each one is pre-formatted as a string by fmt.
        return new Object[]{
                fmt(getReach()),
                fmt(getPlayerStealPercent(spellLevel)),
                fmt(getVillagerValensMin()),
                fmt(getVillagerValensMax()),
                fmt(getVillagerLevelRatePercent(spellLevel))};
    }

    /** Une ligne récapitulative des mécaniques actuelles dans le grimoire. */
    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Unlike the description, this line also carries the jackpot chance, shown as a raw
        // percent such as "0.1".
        return List.of(Component.m_237110_("spell.aylelrpgspells.pickpocket.grimoire.stats",
                fmt(getPlayerStealPercent(spellLevel)),
                fmt(getVillagerValensMin()),
                fmt(getVillagerValensMax()),
                fmt(getVillagerLevelRatePercent(spellLevel)),
                fmt(getJackpotChancePercent())));
    }

    private static String fmt(double value) {
        // Whole numbers lose the decimal: 3.0 gives "3".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // Values exact to one decimal print one digit, for example 2.5 gives "2.5". Anything else
        // prints two, for example 1.25 gives "1.25". Locale.ROOT forces a dot as the separator.
        if (value * 10.0 == Math.rint(value * 10.0)) {
            return String.format(java.util.Locale.ROOT, "%.1f", value);
        }
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    // ========== CAST ==========

    @Override
    public net.minecraft.network.chat.Component getCastBlockedMessage(net.minecraft.server.level.ServerPlayer player, int spellLevel) {
        // A non-null return blocks the cast and is shown to the player, while null lets it start.
        // The target is searched for within the current reach.
        LivingEntity target = com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher
                .findLockTarget(player, getReach(), true);
        if (target == null) {
            // Clears any earlier lock so onCastComplete cannot act on a stale target.
            TARGETS.remove(player.m_20148_());
            return net.minecraft.network.chat.Component.m_237115_(
                    "message.aylelrpgspells.pickpocket.no_target");
        }
        // Avec Leveling, c'est lui qui décide si la cible peut être volée.
        net.minecraft.network.chat.Component refused = LevelingBridge.isLoaded()
                ? LevelingBridge.pickpocketBlockedMessage(player, target)
                // Sans Leveling, seuls les villageois peuvent être volés.
                : target instanceof AbstractVillager
                ? null
                : net.minecraft.network.chat.Component.m_237115_("message.aylelrpgspells.pickpocket.invalid");
        // Any refusal, whether from LevelingBridge or from the villager-only rule, drops the lock
        // and blocks the cast before the cooldown check runs.
        if (refused != null) {
            TARGETS.remove(player.m_20148_());
            return refused;
        }
        // Joueur deja vole, fenetre de grace non ecoulee.
        if (target instanceof ServerPlayer victim) {
            // Only player victims have an attempt window; villagers skip this check.
            long left = attemptTimeLeftMillis(player, victim);
            if (left > 0L) {
                TARGETS.remove(player.m_20148_());
                return net.minecraft.network.chat.Component.m_237110_(
                        "message.aylelrpgspells.pickpocket.player_cooldown", formatTimeLeft(left));
            }
        }
        // The lock is keyed by the thief's UUID and is overwritten if the thief locks again before
        // the cast completes.
        TARGETS.put(player.m_20148_(), target);
        return null; // pas d'erreur : le cast démarre
    }

    @Override
    public void onCastComplete(net.minecraft.server.level.ServerPlayer player, int spellLevel) {
        // remove both reads and consumes the lock, so a second completion without a new cast finds
        // nothing. A missing or dead target is reported as escaped.
        LivingEntity target = TARGETS.remove(player.m_20148_());
        if (target == null || !target.m_6084_()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.aylelrpgspells.pickpocket.escaped")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        double reach = getReach();
        // Squared distance against a 1.5-block slack. With reach 3 the limit is 4.5² = 20.25, so a
        // target up to 4.5 blocks away is still reachable.
        if (target.m_20280_(player) > (reach + 1.5) * (reach + 1.5)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.aylelrpgspells.pickpocket.escaped")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        // Le vol "claque" à la fin du cast.
        player.m_9236_().m_6263_(null,
                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                com.calnotia.aylelrpgspells.sound.ModSounds.THIEF_PICKPOCKET.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);

        // The attempt is stamped before the outcome is known, so a failed theft on a player also
        // starts the window.
        if (target instanceof ServerPlayer victim) {
            player.getCapability(com.calnotia.aylelrpgspells.capability.PlayerSpellCapability.SPELL_DATA)
                    .ifPresent(d -> d.recordPickpocketAttempt(victim.m_20148_(), System.currentTimeMillis()));
        }

        // Le coup de chance se tire au moment du vol.
        boolean lucky = hasMilestone(MILESTONE_LUCKY_PICK, spellLevel)
                && player.m_217043_().m_188500_() * 100.0 < getLuckyChancePercent();
        // Scales the player percent, the villager range and the jackpot range below, or the
        // emerald count in standalone mode. The level rate and jackpot chance are passed unscaled.
        double multiplier = lucky ? getLuckyMultiplier() : 1.0;

        if (LevelingBridge.isLoaded()) {
            // Un échec revient par le hook onPickpocketFailed pendant l'appel.
            FAILED_NOW.remove(player.m_20148_());
            // Rounded ranges on a lucky roll with multiplier 2: villager 1..5 becomes 2..10 and
            // jackpot 100..500 becomes 200..1000. The success roll itself happens on the
            // LevelingBridge side.
            LevelingBridge.tryPickpocket(player, target,
                    getPlayerStealPercent(spellLevel) * multiplier,
                    getVillagerLevelRatePercent(spellLevel),
                    (int) Math.round(getVillagerValensMin() * multiplier),
                    (int) Math.round(getVillagerValensMax() * multiplier),
                    getJackpotChancePercent(),
                    (int) Math.round(getJackpotValensMin() * multiplier),
                    (int) Math.round(getJackpotValensMax() * multiplier));
            // remove returns true only if onPickpocketFailed added the flag during the
            // tryPickpocket call, and it clears the flag at the same time for the next cast.
            boolean failed = FAILED_NOW.remove(player.m_20148_());
            if (lucky && !failed) {
                // Le coup de chance ne s'annonce que sur un vol réussi.
                announceLucky(player);
            }
            return;
        }

        // === Sans Leveling : émeraudes ===
        // Chance de réussite du vol (35 % par défaut).
        double chance = JsonConfigManager.getSpellDouble(ID, "standalone_success_percent", 35.0);
        // nextDouble × 100 lies in [0, 100). With chance 35 the theft fails when the roll is 35 or
        // more, so 35 percent of attempts succeed.
        if (player.m_217043_().m_188500_() * 100.0 >= chance) {
            player.m_5661_(
                    net.minecraft.network.chat.Component.m_237115_("message.aylelrpgspells.pickpocket.failed")
                            .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // Negative config values become 0, and max is raised to min if it is lower.
        int min = Math.max(0, JsonConfigManager.getSpellInt(ID, "standalone_emeralds_min", 1));
        int max = Math.max(min, JsonConfigManager.getSpellInt(ID, "standalone_emeralds_max", 2));
        // nextInt(max - min + 1) adds 0..(max - min). With 1..2 the base count is 1 or 2, and a ×2
        // lucky roll makes it 2 or 4. Math.round rounds a half up, so 1 × 1.5 gives 2.
        int count = (int) Math.round((min + player.m_217043_().m_188503_(max - min + 1)) * multiplier);
        // Only reached when the rounded count is 0, which happens when both min and max are 0.
        // Nothing is given, no message is sent, and a lucky roll is not announced.
        if (count <= 0) {
            return;
        }
        if (lucky) {
            announceLucky(player);
        }
        ItemStack loot = new ItemStack(Items.f_42616_, count);
        // When the inventory insertion returns false, the same stack is passed to the player's
        // drop call instead.
        if (!player.m_150109_().m_36054_(loot)) {
            player.m_36176_(loot, false);
        }
        player.m_5661_(
                net.minecraft.network.chat.Component.m_237110_(
                        "message.aylelrpgspells.pickpocket.emeralds", count)
                        .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
    }

    /** Oublie la cible verrouillée et l'échec en cours de ce joueur. */
    public static void forget(UUID playerId) {
        // Clears both per-thief entries, so no lock or failure flag outlives the call.
        TARGETS.remove(playerId);
        FAILED_NOW.remove(playerId);
    }

    /** Temps restant avant un nouveau vol sur {@code victim}, en millis. 0 = vol possible. */
    private long attemptTimeLeftMillis(ServerPlayer thief, ServerPlayer victim) {
        long window = getAttemptWindowMillis();
        // A window of 0 or less means the player limit is off.
        if (window <= 0) return 0;
        var data = thief.getCapability(
                com.calnotia.aylelrpgspells.capability.PlayerSpellCapability.SPELL_DATA).orElse(null);
        // A thief without the spell capability is never limited.
        if (data == null) return 0;
        long last = data.getPickpocketAttempt(victim.m_20148_());
        // A victim who has never been recorded returns a stamp of 0 or less, which allows the
        // attempt.
        if (last <= 0) return 0;
        // With a 24 h window and the last attempt 23 h ago, this returns 3,600,000 ms. Once the
        // window has passed, it returns 0.
        return Math.max(0, last + window - System.currentTimeMillis());
    }

    /** Formate un temps restant en heures h minutes / minutes / secondes. */
    private static String formatTimeLeft(long millis) {
        // Rounds up to whole seconds with a minimum of 1: 1,500 ms gives 2 s and 0 ms gives 1 s.
        long seconds = Math.max(1, (millis + 999) / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            // 3,725 s gives "1 h 02", with minutes zero-padded and the seconds dropped.
            return String.format(java.util.Locale.ROOT, "%d h %02d", hours, minutes);
        }
        if (minutes > 0) {
            // Under an hour, only the minutes show: 125 s gives "2 min".
            return minutes + " min";
        }
        return seconds + " s";
    }

    /** Son + message du coup de chance (palier lucky_pick). */
    private static void announceLucky(net.minecraft.server.level.ServerPlayer player) {
        // Gold action-bar text, followed by a sound played at the thief's position.
        player.m_5661_(
                Component.m_237115_("message.aylelrpgspells.pickpocket.lucky")
                        .m_130940_(ChatFormatting.GOLD), true);
        player.m_9236_().m_6263_(null,
                player.m_20185_(), player.m_20188_(), player.m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11871_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /**
     * Réagit à l'échec d'un vol : le note pour le cast en cours et applique l'effet
     * {@code stun_on_fail} si le thief a le palier correspondant.
     */
    public static void onPickpocketFailed(net.minecraft.server.level.ServerPlayer thief, LivingEntity target) {
        // A null thief is ignored entirely, so no failure is recorded.
        if (thief == null) return;
        // Signale l'echec a onCastComplete, qui n'annonce alors pas le coup de chance.
        FAILED_NOW.add(thief.m_20148_());
        if (target == null || !target.m_6084_()) return;
        // The thief's current level in this spell, or 0 when the capability is absent.
        int level = thief.getCapability(
                        com.calnotia.aylelrpgspells.capability.PlayerSpellCapability.SPELL_DATA)
                .map(d -> d.getLevel(ID)).orElse(0);
        // The stun needs a positive level that has reached the stun_on_fail milestone, level 20 by
        // default.
        if (level <= 0 || !INSTANCE.hasMilestone(MILESTONE_STUN_ON_FAIL, level)) return;
        // Stun for getStunTicks ticks at amplifier 0, with the thief passed as the effect's
        // source.
        target.m_147207_(new net.minecraft.world.effect.MobEffectInstance(
                com.calnotia.aylelrpgspells.effect.ModMobEffects.STUN.get(),
                INSTANCE.getStunTicks(), 0, false, true, true), thief);
    }

    /**
     * Private so that INSTANCE remains the only instance.
     */
    private PickpocketSpellDefinition() { }
}
