/*
 * Supplies shared behaviour for bard spells: each subclass provides getId and default cost and
 * cooldown, and from that id this class derives translation keys, the icon path, the held object
 * and config lookups. Shield spells pair shieldAmount, which scales a fixed part and a max-mana
 * part by level and support power, with giveShield. giveShield places the shield through
 * LevelingBridge, or falls back to a vanilla effect, then sends a bubble packet to nearby clients.
 * addShieldDefaults writes the prefixed config keys that shieldAmount reads.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.WanderingNoteShieldBubblePacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Base commune des cartes Barde.
 * Centralise l'identité de carte (element SON, niveau requis, classes autorisées, texte, icône)
 * et les coûts ({@code mana_cost} / {@code hunger_cost} / {@code cooldown_ticks}
 * lus dans la config JSON du sort).
 *
 * <p>Les boucliers passent par le bridge ({@link LevelingBridge#applyShield}, registre par source) ;
 * quand le bridge n'est pas chargé, repli sur l'absorption vanilla (sans scaling).
 */
public abstract class BardSpellDefinition implements ISpellDefinition {

    /**
     * One list shared by every bard spell; only the bard card may use them.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("bard");

    /** Amplitude d'absorption vanilla pour les boucliers posés SANS le bridge. */
    private static final int STANDALONE_ABSORPTION_AMPLIFIER = 0;

    /** Coût en mana par défaut. */
    protected abstract int defaultCost();

    /** Cooldown par défaut en ticks. */
    protected abstract int defaultCooldownTicks();

    /**
     * Keys follow the subclass id, e.g. id "x" gives "spell.aylelrpgspells.x.name", so every bard
     * spell needs matching language entries.
     */
    @Override
    public String getNameKey() {
        return "spell.aylelrpgspells." + getId() + ".name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".grimoire_desc";
    }

    /** Tous les sorts Barde sont de l'élément SON. */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.SON;
    }

    @Override
    public int getRequiredLevel() {
        return 1;
    }

    @Override
    public int getManaCost() {
        // Fallback comes from the subclass; hunger cost has a fixed fallback of 2 for every bard
        // spell.
        return JsonConfigManager.getSpellInt(getId(), "mana_cost", defaultCost());
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 2);
    }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", defaultCooldownTicks());
    }

    /** L'objet tenu pendant le lancement porte l'identifiant du sort. */
    @Override
    public String getCastHeldObject() {
        return getId();
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells." + getId() + ".tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/" + getId() + ".png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    /** Arguments de description au niveau 1. */
    @Override
    public Object[] getDescriptionArgs() {
        return getDescriptionArgs(1);
    }

    // =========================================================================
    // HELPERS DE CONFIG / PROGRESSION
    // =========================================================================

    /** Valeur config, ou défaut si absente. */
    protected double cfg(String key, double fallback) {
        // Lookups go to the subclass's own JSON entry, keyed by getId.
        return JsonConfigManager.getSpellDouble(getId(), key, fallback);
    }

    protected int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(getId(), key, fallback);
    }

    /** Paliers au-dessus du niveau 1. */
    protected static int steps(int spellLevel) {
        // Level 1 gives 0 steps and level 6 gives 5; levels at or below 1 never give negative
        // steps.
        return Math.max(0, spellLevel - 1);
    }

    /** Format compact : entier sans décimale, sinon 1 ou 2 décimales. */
    protected static String fmt(double value) {
        // Shortest of three forms, e.g. 4.0 gives "4", 4.5 gives "4.5", 4.25 gives "4.25";
        // Locale.ROOT keeps a dot separator.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10.0D == Math.rint(value * 10.0D)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Numeral romain 1..5, sinon le nombre tel quel. */
    protected static String toRoman(int n) {
        // Values outside 1..5 fall through as plain digits, e.g. 6 gives "6" and 0 gives "0".
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }

    // =========================================================================
    // BOUCLIERS
    // =========================================================================

    /**
     * Montant d'un bouclier Barde : part fixe (progresse avec le niveau) + part du MANA MAX du
     * Barde, le tout multiplié par la puissance de soutien.
     */
    protected double shieldAmount(Player bard, int spellLevel, String prefix, double defBase, double defManaPercent) {
        // Each part is floored at 0 after adding per-level growth. Example: base 4, 10% mana,
        // level 6 with 0.1 per level gives base 4.5 and 10.5%; with 200 max mana that is 4.5 + 21
        // = 25.5, then times the support multiplier.
        double base = Math.max(0.0D, cfg(prefix + "_base", defBase) + steps(spellLevel) * cfg(prefix + "_base_per_level", 0.1D));
        double pct = Math.max(0.0D, cfg(prefix + "_max_mana_percent", defManaPercent)
                + steps(spellLevel) * cfg(prefix + "_max_mana_percent_per_level", 0.1D));
        // The support multiplier scales the sum of both parts, not just one of them.
        return (base + LevelingBridge.getMaxMana(bard) * pct / 100.0D)
                * LevelingBridge.getSupportPowerMultiplier(bard);
    }

    protected static void addShieldDefaults(JsonObject entry, String prefix, double base, double manaPercent, int durationTicks) {
        // Per-level growth is always written as 0.1; _duration_ticks is written here but not read
        // in this class.
        entry.addProperty(prefix + "_base", base);
        entry.addProperty(prefix + "_max_mana_percent", manaPercent);
        entry.addProperty(prefix + "_base_per_level", 0.1D);
        entry.addProperty(prefix + "_max_mana_percent_per_level", 0.1D);
        entry.addProperty(prefix + "_duration_ticks", durationTicks);
    }

    /**
     * Pose le bouclier {@code amount} sur {@code target}, pour une durée de base prolongée via
     * le bridge. Accumule au bouclier existant si {@code accumulate},
     * remplace sinon. {@code slowTicks > 0} = la rafale applique un ralentissement.
     * Sans le bridge, l'effet vanilla {@code ABSORPTION} (non scalé). Retourne la durée posée.
     */
    protected int giveShield(ServerPlayer bard, LivingEntity target, double amount, int baseDurationTicks,
                             boolean accumulate, int slowTicks, int slowAmplifier) {
        // !(amount > 0) also rejects NaN; dead targets and null never get a shield, and 0 tells
        // the caller nothing was placed.
        if (target == null || !target.m_6084_() || !(amount > 0.0D)) {
            return 0;
        }
        // The base is floored to 1 tick before the bridge extends it.
        int duration = LevelingBridge.extendBeneficialDuration(bard, Math.max(1, baseDurationTicks));
        // One source per spell id, so shields from different bard spells are kept under separate
        // sources.
        String source = "aylelrpgspells:" + getId();
        if (LevelingBridge.isLoaded()) {
            // accumulate takes priority: slowTicks only matter when replacing, choosing the
            // burst-slow variant over the plain one.
            float placed = accumulate
                    ? LevelingBridge.addShield(target, bard, source, amount, duration)
                    : (slowTicks > 0
                        ? LevelingBridge.applyShieldWithBurstSlow(target, bard, source, amount, duration, slowTicks, slowAmplifier)
                        : LevelingBridge.applyShield(target, bard, source, amount, duration));
            // When the bridge placed nothing, return 0 before the packet so clients show no
            // bubble.
            if (placed <= 0.0F) {
                return 0;
            }
        } else {
            // Fallback branch: amount and the slow arguments go unused; only the extended duration
            // is applied, with amplifier STANDALONE_ABSORPTION_AMPLIFIER.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19617_, duration,
                    STANDALONE_ABSORPTION_AMPLIFIER, false, true, true), bard);
        }
        // Sent to players tracking the target and to the target itself, carrying its entity id and
        // the duration for the bubble.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new WanderingNoteShieldBubblePacket(target.m_19879_(), duration));
        // The placed duration is returned so callers can tell success (above 0) from failure.
        return duration;
    }
}
