/*
 * Defines the two shadow invisibility spells, Veil and Cloak, as two instances of one class that
 * differ only in their constructor defaults and in branches keyed on the id. Most getters read the
 * spell's JSON config entry by id and fall back to the constructor values, so config edits apply
 * without new instances. When a cast completes, the server puts any other active invisibility
 * spell on cooldown, opens a session in InvisibilityStateManager, copies milestone flags and
 * values onto it, adds the Veil speed modifier, clears nearby aggro and broadcasts the invisible
 * state. The cooldown waits for that session to end, which isSustainedEffectActive detects by its
 * spell id.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Definition data-driven de l'invisibilite. Deux sorts partagent la meme classe et la meme logique
 * serveur ({@code InvisibilityStateManager}) :
 *
 * <ul>
 *   <li>{@link #SHADOW_CLOAK} - Cape d'Ombre.</li>
 *   <li>{@link #SHADOW_VEIL} - Voile de l'Ombre.</li>
 * </ul>
 *
 * Le cooldown ne demarre qu'a la fin de l'effet.
 */
public class InvisibilitySpellDefinition implements ISpellDefinition {

    /** Cartes de classe autorisees pour ces sorts. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin", "voleur");

    /**
     * Built once as a static constant. The book item is passed as a supplier, so ModItems is only
     * read when getSpellItem is called, not while this class initialises. The last four arguments
     * mean no hunger drain (0 every 400 ticks), 10 cast XP and required level 1.
     */
    public static final InvisibilitySpellDefinition SHADOW_VEIL = new InvisibilitySpellDefinition(
            "shadow_veil", () -> ModItems.SHADOW_VEIL_BOOK.get(),
            30, 2, 20,          // 30 mana, 2 faim, cast 1 s
            1200, 200,          // cooldown 1 min apres la FIN du Voile / duree max 10 s de base
            2.0,                // bonus de duree max par niveau
            0, 100,             // pas d'entretien en mana
            0.0, 0.0,           // pas de reduction d'entretien par niveau
            0, 400, 10.0, 1);

    /**
     * Same layout as SHADOW_VEIL. The trailing 1, 400 drains 1 hunger every 400 ticks, a cost the
     * Veil does not have.
     */
    public static final InvisibilitySpellDefinition SHADOW_CLOAK = new InvisibilitySpellDefinition(
            "shadow_cloak", () -> ModItems.SHADOW_CLOAK_BOOK.get(),
            40, 2, 20,          // 40 mana, 2 faim, cast 1 s
            2400, 0,            // cooldown 2 min des la FIN; max 0 : pas de plafond de duree
            0,                  // pas de bonus de duree max par niveau
            12, 100,            // entretien de 12 toutes les 100 ticks
            0.1, 1.0,           // entretien reduit de 0.1 par niveau, plancher a 1
            1, 400, 10.0, 1);

    /**
     * Fallback for aggro_reset_radius. It is also written into the config defaults, so the two
     * always agree.
     */
    private static final double DEFAULT_AGGRO_RESET_RADIUS = 24.0;

    /**
     * Spell id. It is the key for every config lookup, translation key and icon path, and isVeil
     * branches on it.
     */
    private final String id;
    /**
     * Deferred item lookup; see SHADOW_VEIL.
     */
    private final Supplier<Item> spellItem;
    /**
     * The default* fields are only fallbacks. The matching getters return the config value when
     * the key exists.
     */
    private final int defaultManaCost;
    private final int defaultHungerCost;
    /**
     * Unlike the other costs, the cast time is not read from config; getCastDurationTicks returns
     * this field as it is.
     */
    private final int castDurationTicks;
    private final int defaultCooldownTicks;
    /**
     * 0 means no duration cap. getDescriptionArgs then shows no duration.
     */
    private final int defaultMaxDurationTicks;
    /** Bonus de duree max par niveau de sort. */
    private final double defaultMaxDurationTicksPerLevel;
    /** Entretien en mana. */
    private final int defaultManaDrainAmount;
    /**
     * Ticks between two mana drain charges.
     */
    private final int defaultManaDrainIntervalTicks;
    /** Reduction de l'entretien par niveau de sort. */
    private final double defaultManaDrainReductionPerLevel;
    /**
     * Lower bound exposed through getDefaultManaDrainMinAmount.
     */
    private final double defaultManaDrainMinAmount;
    /**
     * Hunger drained per interval. Both the amount and the interval are overridable under their
     * own config keys.
     */
    private final int defaultHungerDrainAmount;
    private final int defaultHungerDrainIntervalTicks;
    /**
     * XP granted per cast, exposed through getDefaultCastXp.
     */
    private final double defaultCastXp;
    /**
     * Minimum spell level, returned as it is by getRequiredLevel.
     */
    private final int requiredLevel;

    // Paliers de maitrise (discrets, pas de scaling par niveau de sort).
    public static final String MILESTONE_SWIFT_VEIL = "swift_veil";
    /**
     * Veil milestone at level 20. On cast it is copied into state.acrobat.
     */
    public static final String MILESTONE_SHADOW_ACROBAT = "shadow_acrobat";
    /**
     * Cloak milestone at level 10. On cast it brings patientRegenFactor and patientStillTicks onto
     * the session.
     */
    public static final String MILESTONE_PATIENT_SHADOW = "patient_shadow";
    /**
     * Cloak milestone at level 20. Its duration comes from getBlindingTicks and is consumed by
     * blind().
     */
    public static final String MILESTONE_BLINDING_STRIKE = "blinding_strike";

    /**
     * Private, so SHADOW_VEIL and SHADOW_CLOAK are the only instances. Arguments are stored
     * unchanged, with no validation.
     */
    private InvisibilitySpellDefinition(String id, Supplier<Item> spellItem,
                                        int manaCost, int hungerCost, int castDurationTicks,
                                        int cooldownTicks, int maxDurationTicks, double maxDurationTicksPerLevel,
                                        int manaDrainAmount, int manaDrainIntervalTicks,
                                        double manaDrainReductionPerLevel, double manaDrainMinAmount,
                                        int hungerDrainAmount, int hungerDrainIntervalTicks,
                                        double castXp, int requiredLevel) {
        this.id = id;
        this.spellItem = spellItem;
        this.defaultManaCost = manaCost;
        this.defaultHungerCost = hungerCost;
        this.castDurationTicks = castDurationTicks;
        this.defaultCooldownTicks = cooldownTicks;
        this.defaultMaxDurationTicks = maxDurationTicks;
        this.defaultMaxDurationTicksPerLevel = maxDurationTicksPerLevel;
        this.defaultManaDrainAmount = manaDrainAmount;
        this.defaultManaDrainIntervalTicks = manaDrainIntervalTicks;
        this.defaultManaDrainReductionPerLevel = manaDrainReductionPerLevel;
        this.defaultManaDrainMinAmount = manaDrainMinAmount;
        this.defaultHungerDrainAmount = hungerDrainAmount;
        this.defaultHungerDrainIntervalTicks = hungerDrainIntervalTicks;
        this.defaultCastXp = castXp;
        this.requiredLevel = requiredLevel;
    }

    /**
     * The translation keys below are built from the id. For example, shadow_cloak gives
     * spell.aylelrpgspells.shadow_cloak.name.
     */
    @Override public String getId() { return id; }
    @Override public String getNameKey() { return "spell.aylelrpgspells." + id + ".name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells." + id + ".desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + id + ".grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    /**
     * Resolves the supplier on every call, so the item must be registered before this is used.
     */
    @Override public Item getSpellItem() { return spellItem.get(); }
    @Override public int getRequiredLevel() { return requiredLevel; }

    /** Vrai par defaut; {@link #usesEndurance(Player)} depend en outre de la classe active du mage. */
    @Override public boolean usesEndurance() { return true; }

    /**
     * Etat reel du sort pour CE mage : on lit la classe active. Un Voleur ne paie pas ce sort en
     * endurance.
     */
    @Override public boolean usesEndurance(Player caster) {
        // Only the Voleur active class skips endurance. Every other class, including Assassin,
        // gets true.
        return !LevelingBridge.isActiveClass(caster, "voleur");
    }

    // -- Paliers de maitrise (XP-atteints, configurables) --

    /** Identifiant stable du modificateur de vitesse (rejouable sans empilement). */
    private static final java.util.UUID VEIL_SPEED_MODIFIER_ID =
            java.util.UUID.fromString("2f6d9c41-7a3e-4b8c-9e15-5d0a6b3c8f72");

    /**
     * Any id other than shadow_veil, which here can only be shadow_cloak, takes the Cloak branches
     * throughout the class.
     */
    private boolean isVeil() { return "shadow_veil".equals(id); }

    /**
     * Maps milestone level keys "10" and "20" to effect ids. Veil gets swift_veil and
     * shadow_acrobat; Cloak gets patient_shadow and blinding_strike.
     */
    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", isVeil() ? MILESTONE_SWIFT_VEIL : MILESTONE_PATIENT_SHADOW);
        milestones.addProperty("20", isVeil() ? MILESTONE_SHADOW_ACROBAT : MILESTONE_BLINDING_STRIKE);
        return milestones;
    }

    /** Anciennes valeurs par defaut, gardees pour la migration de la config. */
    @Override
    public java.util.Map<String, Double> getLegacyDefaultValues() {
        // Map.of gives an immutable map. Veil lists three old defaults, Cloak only its old mana
        // cost.
        return isVeil()
                ? java.util.Map.of("max_duration_ticks", 140d, "mana_drain_amount", 8d, "hunger_drain_amount", 1d)
                : java.util.Map.of("mana_cost", 100d);
    }

    /**
     * Shorthand for reading a double from this spell's config entry, with the given fallback.
     */
    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(id, key, fallback);
    }

    /** Fraction de vitesse ajoutee sous le Voile. */
    public double getSwiftVeilFraction() {
        // Converts the configured percent to a fraction clamped to [0, 1]. For example, 10.0
        // becomes 0.1 and 150 becomes 1.0; a negative value becomes 0, which disables the speed
        // modifier on cast.
        return Math.max(0.0, Math.min(1.0, cfg("swift_veil_speed_percent", 10.0) / 100.0));
    }

    /** Fraction de regeneration conservee (patient_shadow). */
    public double getPatientRegenFactor() {
        // Same clamping as getSwiftVeilFraction. The default 50 gives 0.5.
        return Math.max(0.0, Math.min(1.0, cfg("patient_regen_percent", 50.0) / 100.0));
    }

    /** Nombre de ticks d'immobilite requis par patient_shadow. */
    public int getPatientStillTicks() {
        // Floored at 1, so a zero or negative config value still means at least one tick of
        // stillness.
        return Math.max(1, JsonConfigManager.getSpellInt(id, "patient_still_ticks", 20));
    }

    /** Duree d'aveuglement en ticks (blinding_strike). */
    public int getBlindingTicks() {
        // Floored at 1, so a blind always lasts at least one tick. The default 10 ticks is shown
        // as 0.5 s.
        return Math.max(1, JsonConfigManager.getSpellInt(id, "blinding_strike_ticks", 10));
    }

    /** Description lisible d'un palier, avec les valeurs configurees du sort. */
    @Override
    public net.minecraft.network.chat.Component getMilestoneDescription(String effectId) {
        // The key combines spell and effect, for example
        // spell.aylelrpgspells.shadow_veil.milestone.swift_veil. Effects with values pass them
        // formatted as arguments; shadow_acrobat has none; unknown ids fall back to the interface
        // default.
        String key = "spell.aylelrpgspells." + id + ".milestone." + effectId;
        if (MILESTONE_SWIFT_VEIL.equals(effectId)) {
            // The fraction is turned back into a percent for display, so 0.1 shows as "10".
            return net.minecraft.network.chat.Component.m_237110_(key, formatNumber(getSwiftVeilFraction() * 100.0));
        }
        if (MILESTONE_SHADOW_ACROBAT.equals(effectId)) return net.minecraft.network.chat.Component.m_237115_(key);
        if (MILESTONE_PATIENT_SHADOW.equals(effectId)) {
            return net.minecraft.network.chat.Component.m_237110_(key, formatNumber(getPatientRegenFactor() * 100.0));
        }
        if (MILESTONE_BLINDING_STRIKE.equals(effectId)) {
            return net.minecraft.network.chat.Component.m_237110_(key, formatSeconds(getBlindingTicks()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    /**
     * Whole values print without decimals: 10.0 gives "10" and 12.5 gives "12.5". Locale.ROOT
     * keeps a dot as the separator on every system locale.
     */
    private static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /** Retire le bonus de vitesse du Voile s'il est present. */
    public static void removeVeilBoons(net.minecraft.server.level.ServerPlayer player) {
        // Looks up the caster's attribute instance and removes only the modifier carrying
        // VEIL_SPEED_MODIFIER_ID. It does nothing when that modifier is missing or the attribute
        // is absent.
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (speed != null && speed.m_22111_(VEIL_SPEED_MODIFIER_ID) != null) {
            speed.m_22120_(VEIL_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Aveugle une cible pour {@code ticks} (blinding_strike). Joueur : noircit son ecran via un
     * packet; autre cible : oubli de la cible et arret de la navigation (mob), puis Stun.
     */
    public static void blind(net.minecraft.server.level.ServerPlayer attacker,
                             net.minecraft.world.entity.LivingEntity target, int ticks) {
        // Dead targets, null targets and targets SpellCastManager.canAffect rejects get nothing.
        if (target == null || !target.m_6084_() || !com.calnotia.aylelrpgspells.handler.SpellCastManager.canAffect(attacker, target)) return;
        // A player target only gets the blackout packet lasting ticks, then the method returns, so
        // no stun is applied to players.
        if (target instanceof net.minecraft.server.level.ServerPlayer victim) {
            com.calnotia.aylelrpgspells.network.ModNetwork.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> victim),
                    new com.calnotia.aylelrpgspells.network.ScreenBlackoutPacket(ticks));
            return;
        } else if (target instanceof net.minecraft.world.entity.Mob mob) {
            // For a mob, clears its target the same way resetNearbyAggro does, then resets its
            // navigation before the stun.
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        // Any non-player living target, mob or not, gets a STUN effect for ticks at amplifier 0,
        // with the attacker as source.
        target.m_147207_(new net.minecraft.world.effect.MobEffectInstance(
                com.calnotia.aylelrpgspells.effect.ModMobEffects.STUN.get(), ticks, 0, false, false, true), attacker);
    }

    /**
     * Config mana_cost wins over the constructor default, for example 30 for Veil or 40 for Cloak.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(id, "mana_cost", defaultManaCost);
    }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(id, "hunger_cost", defaultHungerCost); }
    @Override public int getCastDurationTicks() { return castDurationTicks; }
    /**
     * The configured cooldown only starts when the effect ends, because startsCooldownOnEffectEnd
     * is true.
     */
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(id, "cooldown_ticks", defaultCooldownTicks); }

    /**
     * Works with isSustainedEffectActive: while that returns true, the cooldown is held back.
     */
    @Override public boolean startsCooldownOnEffectEnd() { return true; }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.InvisibilityState state =
                com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.getState(player.m_20148_());
        // True only while the player's session belongs to this spell. After a switch to the other
        // spell, the old spell reports false.
        return state != null && id.equals(state.spellId);
    }

    /**
     * Plain config value. The level-aware getMaxDurationTicks(int) used on cast and in
     * descriptions is inherited from ISpellDefinition.
     */
    @Override public int getMaxDurationTicks() {
        return JsonConfigManager.getSpellInt(id, "max_duration_ticks", defaultMaxDurationTicks);
    }

    @Override public int getManaDrainAmount() {
        return JsonConfigManager.getSpellInt(id, "mana_drain_amount", defaultManaDrainAmount);
    }

    /**
     * Unlike the drain amount, the interval has no level overload here; onCastComplete passes this
     * plain value.
     */
    @Override public int getManaDrainIntervalTicks() {
        return JsonConfigManager.getSpellInt(id, "mana_drain_interval_ticks", defaultManaDrainIntervalTicks);
    }

    @Override public int getHungerDrainAmount() {
        return JsonConfigManager.getSpellInt(id, "hunger_drain_amount", defaultHungerDrainAmount);
    }

    @Override public int getHungerDrainIntervalTicks() {
        return JsonConfigManager.getSpellInt(id, "hunger_drain_interval_ticks", defaultHungerDrainIntervalTicks);
    }

    /**
     * Per-level defaults handed to ISpellDefinition, which owns the level-scaling logic.
     */
    @Override public double getDefaultMaxDurationTicksPerLevel() { return defaultMaxDurationTicksPerLevel; }
    @Override public double getDefaultManaDrainReductionPerLevel() { return defaultManaDrainReductionPerLevel; }
    @Override public double getDefaultManaDrainMinAmount() { return defaultManaDrainMinAmount; }
    @Override public double getDefaultCastXp() { return defaultCastXp; }
    /**
     * Animation id for both spells.
     */
    @Override public String getDefaultCastAnimation() { return "cast_self_veil"; }

    /** Rayon d'effacement de l'aggro autour du mage au lancement; 0 = inactif. */
    public double getAggroResetRadius() {
        // Negative config values clamp to 0, which resetNearbyAggro treats as disabled.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(id, "aggro_reset_radius", DEFAULT_AGGRO_RESET_RADIUS));
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Written for both spells. The value must match DEFAULT_AGGRO_RESET_RADIUS, which the
        // getter uses as fallback.
        entry.addProperty("aggro_reset_radius", DEFAULT_AGGRO_RESET_RADIUS);
        if (isVeil()) {
            entry.addProperty("_comment_milestones",
                    "Palier 10 (swift_veil) : +swift_veil_speed_percent % de la vitesse actuelle sous le Voile. "
                    + "Palier 20 (shadow_acrobat) : saut (acrobat_jump_velocity = vitesse de depart, 0.86 = environ 4,5 blocs), agrippe aux bords, pas de degats de chute.");
            // These defaults must stay equal to the fallbacks in getSwiftVeilFraction and the
            // other milestone getters, or a fresh config and a missing key would behave
            // differently.
            entry.addProperty("swift_veil_speed_percent", 10.0);
            entry.addProperty("acrobat_jump_velocity", 0.86);
        } else {
            entry.addProperty("_comment_milestones",
                    "Palier 10 (patient_shadow) : immobile depuis patient_still_ticks ticks, pas d'entretien et "
                    + "patient_regen_percent % de la regeneration d'endurance. Palier 20 (blinding_strike) : la "
                    + "cible frappee en sortant de la Cape est aveuglee blinding_strike_ticks ticks.");
            // Mirrors the fallbacks 50.0, 20 and 10 used by getPatientRegenFactor,
            // getPatientStillTicks and getBlindingTicks.
            entry.addProperty("patient_regen_percent", 50.0);
            entry.addProperty("patient_still_ticks", 20);
            entry.addProperty("blinding_strike_ticks", 10);
        }
    }

    /** Arguments de description au niveau 1. */
    @Override
    public Object[] getDescriptionArgs() {
        // Tooltips without a level context show level 1 values.
        return getDescriptionArgs(1);
    }

    // {0} : Duree max (en secondes).
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // For Veil at level 1, the base 200 ticks gives {"10"}. Cloak defaults to 0, and any value
        // of 0 or less yields no arguments.
        int maxTicks = getMaxDurationTicks(spellLevel);
        // Duree illimitee (Cape d'Ombre) : aucune duree affichee.
        if (maxTicks <= 0) return new Object[0];
        return new Object[]{formatSeconds(maxTicks)};
    }

    /**
     * Divides by 20 ticks per second. 200 gives "10" and 30 gives "1.5"; only non-whole seconds
     * keep one decimal.
     */
    private static String formatSeconds(int ticks) {
        double seconds = ticks / 20.0;
        return seconds == Math.floor(seconds)
                ? String.valueOf((int) seconds)
                : String.format(java.util.Locale.ROOT, "%.1f", seconds);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_12054_; }

    /**
     * The order matters here. The old speed modifier is removed before the new session can add it
     * again under the same UUID. A different previous spell is cooled down before setInvisible
     * overwrites its session. Milestones are stamped only after the new session exists.
     */
    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // FX de cast envoyes aux joueurs proches (rayon 32).
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 32.0,
                player.m_9236_().m_46472_())),
                new SpellCastEffectPacket(getId(), player.m_20185_(), player.m_20188_(), player.m_20189_()));

        // On retire d'abord un eventuel bonus de vitesse du Voile avant de repartir.
        removeVeilBoons(player);
        // Bascule depuis un AUTRE sort (Cape <-> Voile) : ce cast REMPLACE l'entretien en cours via le
        // setInvisible ci-dessous, donc l'ancien sort part en cooldown ici. Meme sort en reentree :
        // aucun cooldown.
        com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.InvisibilityState previous =
                com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.getState(player.m_20148_());
        // Only a switch between Cloak and Veil starts a cooldown. If SpellRegistry has no spell
        // for the old id, nothing is cooled down.
        if (previous != null && !id.equals(previous.spellId)) {
            ISpellDefinition replaced = SpellRegistry.get(previous.spellId);
            if (replaced != null) SpellCastManager.startCooldown(player, replaced);
        }
        // Level-aware duration and mana drain come from ISpellDefinition. The drain interval and
        // hunger values are the plain config getters.
        com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.setInvisible(
                player, id, getMaxDurationTicks(spellLevel),
                getManaDrainAmount(spellLevel), getManaDrainIntervalTicks(),
                getHungerDrainAmount(), getHungerDrainIntervalTicks());
        // Paliers acquis : on grave les variantes et valeurs sur la session, puis on applique les
        // faveurs immediates (vitesse du Voile).
        com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.InvisibilityState state =
                com.calnotia.aylelrpgspells.handler.InvisibilityStateManager.getState(player.m_20148_());
        // If no session was created, milestones, speed and the null guard are skipped, but aggro
        // reset and the broadcast still happen.
        if (state != null) {
            if (isVeil()) {
                // Veil sessions only get Veil flags and Cloak sessions only Cloak flags and
                // values. The fields for the other spell are left untouched here.
                state.swiftVeil = hasMilestone(MILESTONE_SWIFT_VEIL, spellLevel);
                state.acrobat = hasMilestone(MILESTONE_SHADOW_ACROBAT, spellLevel);
            } else {
                state.patientShadow = hasMilestone(MILESTONE_PATIENT_SHADOW, spellLevel);
                state.patientRegenFactor = getPatientRegenFactor();
                state.patientStillTicks = getPatientStillTicks();
                state.blindingStrike = hasMilestone(MILESTONE_BLINDING_STRIKE, spellLevel);
                state.blindingTicks = getBlindingTicks();
            }
            // MULTIPLY_TOTAL with fraction 0.1 raises total speed by 10%. The fixed UUID lets
            // removeVeilBoons find and remove exactly this modifier later.
            if (state.swiftVeil && getSwiftVeilFraction() > 0.0) {
                net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                        player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
                if (speed != null) {
                    speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            VEIL_SPEED_MODIFIER_ID, "aylelrpgspells:swift_veil",
                            getSwiftVeilFraction(),
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
        // On efface, dans le rayon configure, l'aggro de tout mob qui visait le mage.
        resetNearbyAggro(player);
        // Diffuse l'etat d'invisibilite du joueur.
        com.calnotia.aylelrpgspells.handler.InvisibilityBroadcaster.broadcast(player, true);
    }

    /** Efface l'aggro de tous les mobs dans le rayon qui visaient {@code player}. */
    private void resetNearbyAggro(ServerPlayer player) {
        // Aggro is only reset on a server level.
        net.minecraft.world.level.Level level = player.m_9236_();
        if (!(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
        double radius = getAggroResetRadius();
        // A radius of 0, reached by clamping, disables the reset.
        if (radius <= 0) return;
        net.minecraft.world.phys.AABB zone = player.m_20191_().m_82400_(radius);
        // Scans mobs in a zone built from the player's box and the radius. Only mobs whose current
        // target is this exact player are cleared; mobs targeting others keep their target.
        for (net.minecraft.world.entity.Mob mob : serverLevel.m_45976_(net.minecraft.world.entity.Mob.class, zone)) {
            if (mob.m_5448_() == player) mob.m_6710_(null);
        }
    }

    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Three random bursts around the cast point. The first 40 spread about ±0.9 horizontally
        // and -0.8 to +1.2 vertically, with small random drift.
        for (int i = 0; i < 40; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.8;
            double oy = level.f_46441_.m_188500_() * 2.0 - 0.8;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.8;
            double dx = (level.f_46441_.m_188500_() - 0.5) * 0.05;
            double dy = level.f_46441_.m_188500_() * 0.04;
            double dz = (level.f_46441_.m_188500_() - 0.5) * 0.05;
            level.m_7106_(ParticleTypes.f_123755_, x + ox, y + oy, z + oz, dx, dy, dz);
        }
        // 25 more within ±0.7 horizontally and -0.6 to +1.2 vertically, each rising at 0.01.
        for (int i = 0; i < 25; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.4;
            double oy = level.f_46441_.m_188500_() * 1.8 - 0.6;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.4;
            level.m_7106_(ParticleTypes.f_123765_, x + ox, y + oy, z + oz, 0.0, 0.01, 0.0);
        }
        // Particules montantes au sol.
        for (int i = 0; i < 12; i++) {
            // 12 at the given y within ±0.5 horizontally, each with a random upward speed up to
            // 0.08.
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.0;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.0;
            level.m_7106_(ParticleTypes.f_123762_, x + ox, y, z + oz, 0.0, level.f_46441_.m_188500_() * 0.08, 0.0);
        }
    }

    @Override
    public ResourceLocation getIconTexture() {
        // For example, shadow_veil maps to aylelrpgspells:textures/spells/shadow_veil.png.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + id + ".png");
    }

    /** Ligne d'indication des classes autorisees ({@link #getAllowedCardIds()}). */
    @Override
    public List<String> getExtraTooltipLines() {
        // A single translation key per spell, for example
        // spell.aylelrpgspells.shadow_cloak.tooltip.classes.
        return List.of("spell.aylelrpgspells." + id + ".tooltip.classes");
    }

    /** Cartes de classe autorisees : Assassin ou Voleur (meme liste pour les deux sorts). */
    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }
}
