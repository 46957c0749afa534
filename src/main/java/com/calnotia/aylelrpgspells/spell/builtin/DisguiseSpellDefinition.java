/*
 * Defines the Disguise spell for the assassin and voleur cards as a sustained effect. A press goes
 * to DisguiseManager.onPress with the slot index; cast start and completion are also handed to
 * DisguiseManager. While DisguiseManager.isActive holds for the player, another press ends the
 * disguise instead. Casting is refused with a message whenever LevelingBridge.supportsDisguise is
 * false. Durations, bonuses and list sizes are read from JsonConfigManager under the spell id and
 * clamped, and ticks are shown as minutes with a compact number format.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.DisguiseManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Déguisement — sort sustained de l'Assassin et du Voleur.
 *
 * Cycle « appui → fenêtre de choix → cast » ; le cast dure 2 s et la recharge
 * ne démarre qu'à la FIN du déguisement (5 min de base).
 *
 * NB : si le leveling ne gère pas le déguisement ({@link LevelingBridge#supportsDisguise}),
 * le cast est refusé avec un message.
 *
 * Paliers :
 * - 10 {@code long_disguise} : déguisement prolongé (+5 min par défaut) ;
 * - 20 {@code traitor_strike} : bonus de dégâts pour le déguisé.
 */
public class DisguiseSpellDefinition implements ISpellDefinition {
    public static final DisguiseSpellDefinition INSTANCE = new DisguiseSpellDefinition();

    public static final String ID = "disguise";
    public static final String MILESTONE_LONG_DISGUISE = "long_disguise";
    public static final String MILESTONE_TRAITOR_STRIKE = "traitor_strike";
    /**
     * Returned by getAllowedCardIds and shared as a single immutable list.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin", "voleur");

    private static final int DEFAULT_DURATION_TICKS = 6000;   // 5 min
    private static final int DEFAULT_LONG_BONUS_TICKS = 6000; // +5 min
    private static final double DEFAULT_TRAITOR_BONUS = 50.0; // +50 %
    private static final int DEFAULT_MAX_LISTED = 200;
    private static final double DEFAULT_LOOK_RANGE = 24.0;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.disguise.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.disguise.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.disguise.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.DISGUISE_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    // Le coût dépend de la classe active : le Voleur ne paie pas l'Endurance.
    @Override public boolean usesEndurance() { return true; }
    /**
     * Returns false only when voleur is the caster's active class, so every other class, assassin
     * included, pays Endurance. The no-argument overload always returns true.
     */
    @Override public boolean usesEndurance(Player caster) {
        return !LevelingBridge.isActiveClass(caster, "voleur");
    }
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 40);
    }
    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2);
    }
    @Override public int getCooldownTicks() {
        // The fallback reuses DEFAULT_DURATION_TICKS, so the default cooldown is 6000 ticks, which
        // is 5 minutes.
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", DEFAULT_DURATION_TICKS);
    }
    // 40 t d'incantation avant le déguisement.
    @Override public int getCastDurationTicks() { return 40; }
    @Override public String getDefaultCastAnimation() { return "cast_disguise"; }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }
    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.disguise.tooltip.classes");
    }
    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/disguise.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Keys starting with _comment_ store explanatory text inside the config entry, next to the
        // values they describe.
        entry.addProperty("_comment_duration_ticks",
                "Duree du deguisement (20 ticks = 1 s). La recharge part a la fin.");
        entry.addProperty("duration_ticks", DEFAULT_DURATION_TICKS);
        entry.addProperty("long_disguise_bonus_ticks", DEFAULT_LONG_BONUS_TICKS);
        entry.addProperty("traitor_bonus_percent", DEFAULT_TRAITOR_BONUS);
        entry.addProperty("_comment_max_listed_players",
                "Nombre de joueurs croises montres dans la fenetre de choix (connectes d'abord, puis les plus recents).");
        entry.addProperty("max_listed_players", DEFAULT_MAX_LISTED);
        entry.addProperty("looked_at_range_blocks", DEFAULT_LOOK_RANGE);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_LONG_DISGUISE);
        milestones.addProperty("20", MILESTONE_TRAITOR_STRIKE);
        return milestones;
    }

    // --- Config centralisée ---

    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    public int getBaseDurationTicks() {
        // The floor is 200 ticks (10 s), so a configured 100 becomes 200. There is no upper bound.
        return Math.max(200, JsonConfigManager.getSpellInt(ID, "duration_ticks", DEFAULT_DURATION_TICKS));
    }

    public int getLongDisguiseBonusTicks() {
        // A negative configured bonus becomes 0, so the milestone can never shorten the disguise.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "long_disguise_bonus_ticks", DEFAULT_LONG_BONUS_TICKS));
    }

    /** Ajoute le bonus de durée si le palier 10 ({@code long_disguise}) est atteint. */
    public int getDurationTicks(int spellLevel) {
        // With defaults and the long_disguise milestone reached, 6000 + 6000 = 12000 ticks, shown
        // as 10 minutes. Without the milestone the result is 6000.
        return getBaseDurationTicks() + (hasMilestone(MILESTONE_LONG_DISGUISE, spellLevel)
                ? getLongDisguiseBonusTicks() : 0);
    }

    /** Bonus de dégâts du palier 20, borné entre 0 et 500 %. */
    public double getTraitorBonusPercent() {
        // A configured 600 becomes 500 and a negative value becomes 0.
        return Math.max(0.0, Math.min(500.0, cfg("traitor_bonus_percent", DEFAULT_TRAITOR_BONUS)));
    }

    /** Taille max de la liste de la fenetre de choix (connectes d'abord). */
    public int getMaxListedPlayers() {
        // Clamped to 1..500, so a configured 0 still lists one player and 1000 lists 500.
        return Math.max(1, Math.min(500, JsonConfigManager.getSpellInt(ID, "max_listed_players", DEFAULT_MAX_LISTED)));
    }

    /** Portée (blocs) pour viser un joueur du regard, bornée à 64. */
    public double getLookedAtRange() {
        // A configured 100 becomes 64, and a negative value becomes 0.
        return Math.max(0.0, Math.min(64.0, cfg("looked_at_range_blocks", DEFAULT_LOOK_RANGE)));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONG_DISGUISE.equals(effectId)) {
            // The bonus is shown in minutes, so the default 6000 ticks displays as 5.
            return Component.m_237110_(
                    "spell.aylelrpgspells.disguise.milestone.long_disguise",
                    minutes(getLongDisguiseBonusTicks()));
        }
        if (MILESTONE_TRAITOR_STRIKE.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.disguise.milestone.traitor_strike",
                    fmt(getTraitorBonusPercent()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Both values are in minutes: the duration depends on the spell level, the cooldown does
        // not. With defaults and no milestone, both show 5.
        return List.of(Component.m_237110_(
                "spell.aylelrpgspells.disguise.grimoire.stats",
                minutes(getDurationTicks(spellLevel)),
                minutes(getCooldownTicks())));
    }

    @Override
    public Object[] getDescriptionArgs() {
        // Uses level 1, so with the default milestone table the long_disguise bonus is not
        // included.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{minutes(getDurationTicks(spellLevel)), minutes(getCooldownTicks())};
    }

    /** Ticks → minutes formatées. */
    private static String minutes(int ticks) {
        // A minute is 1200 ticks (20 × 60). For example, 9000 ticks gives 7.5 and 6000 gives 5.
        return fmt(ticks / 1200.0);
    }

    /** Entier sans décimale, sinon 1 ou 2 décimales. */
    private static String fmt(double value) {
        // Examples: 5.0 gives "5", 7.5 gives "7.5", 2.25 gives "2.25", and 1/3 gives "0.33".
        // Locale.ROOT keeps a dot as the decimal separator.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // This branch applies when the value has one significant decimal, so 7.5 does not print as
        // "7.50".
        if (value * 10 == Math.rint(value * 10)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // --- Câblage ---

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Refusé avec un message si le leveling ne gère pas le déguisement.
        if (!LevelingBridge.supportsDisguise()) {
            // A message is returned only when disguise is unsupported. Otherwise the method
            // returns null and nothing here blocks the cast.
            return Component.m_237115_("message.aylelrpgspells.cast.disguise_needs_leveling");
        }
        return null;
    }

    @Override
    public boolean onPressBeforeCast(ServerPlayer player, int spellLevel, int slotIndex) {
        // The boolean from DisguiseManager.onPress is returned unchanged, and the pressed slot
        // index is forwarded with this definition.
        return DisguiseManager.onPress(player, slotIndex, this);
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        DisguiseManager.onCastStart(player);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        DisguiseManager.onCastComplete(player, spellLevel, this);
    }

    /** La recharge démarre à la fin du déguisement, pas à l'activation. */
    @Override
    public boolean startsCooldownOnEffectEnd() {
        return true;
    }

    /** Vrai tant que le déguisement du joueur est actif. */
    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        return DisguiseManager.isActive(player.m_20148_());
    }

    /** Appui alors que le déguisement tourne : on y met fin immédiatement. */
    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // The translation key is passed as the end reason for a manual stop.
        DisguiseManager.end(player, "spell.aylelrpgspells.disguise.end.manual");
    }

    @Override
    public SoundEvent getCastSound() {
        return SoundEvents.f_12052_;
    }

    @Override
    public float getCastSoundPitch() { return 0.6F; }

    /** Particules qui tourbillonnent autour du corps, plus un nuage de fumée. */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Heights below are measured upward from y minus 1.6 rather than from y itself.
        double feet = y - 1.6;
        for (int i = 0; i < 70; i++) {
            // Each of the 70 particles gets its own random angle, radius and height. Its velocity
            // uses the same angle as its offset, plus a small upward 0.01.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = 0.25 + level.f_46441_.m_188500_() * 0.45;
            double height = level.f_46441_.m_188500_() * 2.0;
            double ox = Math.cos(angle) * radius;
            double oz = Math.sin(angle) * radius;
            // Speed is 0.06 plus a random term scaled by 0.08, so particles do not all spread at
            // one rate.
            double speed = 0.06 + level.f_46441_.m_188500_() * 0.08;
            // Vitesse radiale, vers l'extérieur.
            level.m_7106_(ParticleTypes.f_123755_, x + ox, feet + height, z + oz,
                    Math.cos(angle) * speed, 0.01, Math.sin(angle) * speed);
        }
        for (int i = 0; i < 40; i++) {
            // 40 smoke particles are spread in a square of side 1.2 around the centre. Horizontal
            // velocity is the offset times 0.08, so particles farther out drift faster, and none
            // has vertical speed.
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            level.m_7106_(ParticleTypes.f_123765_, x + ox, feet + level.f_46441_.m_188500_() * 2.0, z + oz,
                    ox * 0.08, 0.0, oz * 0.08);
        }
    }

    /**
     * The constructor is private, so INSTANCE is the only instance this class creates.
     */
    private DisguiseSpellDefinition() { }
}
