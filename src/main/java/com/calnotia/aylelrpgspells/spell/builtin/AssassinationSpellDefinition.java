/*
 * Defines the assassination spell as one shared object whose costs, range, rear-cone width and
 * armor-ignore percent come from the spell's JSON entry, each with a fallback and most with
 * clamps. Before a cast, getCastBlockedMessage finds the locked target within getRange and rejects
 * the cast unless isBehind puts the caster in that target's rear cone. When the 6-tick cast ends,
 * onCastComplete looks the target up again and deals damage through LevelingBridge, or through
 * vanilla damage when the bridge is absent. It then plays slash, burst and sound effects, credits
 * progression on a hit, and applies the level 10 armor-ignore and level 20 cooldown-reset
 * milestones.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashEntity;
import com.calnotia.aylelrpgspells.handler.ShadowDanceManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Assassinat furtif. Lance {@code cast_assassination}.
 *
 * <p>Le coup ne se rue PAS sur la cible : il frappe a distance, mais UNIQUEMENT si
 * l'Assassin se tient dans le CONE ARRIERE de la cible (derriere son dos, dans l'angle
 * regle par {@code back_cone_degrees}). Sinon le lancement est BLOQUE et un message l'indique.
 */
public class AssassinationSpellDefinition implements ISpellDefinition {

    /**
     * Sole instance; the constructor at the bottom is private, so every caller shares this object.
     */
    public static final AssassinationSpellDefinition INSTANCE = new AssassinationSpellDefinition();

    public static final String ID = "assassination";
    /**
     * Milestone ids mapped to levels in getDefaultMilestones and checked with hasMilestone in
     * onCastComplete.
     */
    public static final String MILESTONE_ARMOR_IGNORE = "armor_ignore";
    public static final String MILESTONE_THROAT_CUT = "throat_cut";
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    /**
     * Fallback for range_blocks, also written by addSpecificConfigDefaults so the written default
     * and the read fallback agree.
     */
    private static final double DEFAULT_RANGE = 3.5D;

    @Override
    public String getId() { return ID; }

    @Override
    public String getNameKey() { return "spell.aylelrpgspells.assassination.name"; }

    @Override
    public String getDescriptionKey() { return "spell.aylelrpgspells.assassination.desc"; }

    @Override
    public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.assassination.grimoire_desc"; }

    @Override
    public SpellElementType getElement() { return SpellElementType.OMBRE; }

    @Override
    public Item getSpellItem() { return ModItems.ASSASSINATION_BOOK.get(); }

    @Override
    public int getRequiredLevel() { return 1; }

    /** Sort d'ENDURANCE. */
    @Override
    public boolean usesEndurance() { return true; }

    @Override
    public boolean isDefaultPhysical() { return true; }

    /**
     * Read from the spell's JSON entry on each call, falling back to these numbers when the key is
     * absent.
     */
    @Override
    public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 20); }

    @Override
    public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }

    @Override
    public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 240); }

    @Override
    public int getCastDurationTicks() { return 6; }

    @Override
    public String getDefaultCastAnimation() { return "cast_assassination"; }

    @Override
    public String getCastHeldObject() { return "shadow_dagger"; }

    @Override
    public int getCastHeldObjectLingerTicks() { return 2; }

    /**
     * Defaults for the damage model: onCastComplete passes getBaseDamage and getRatioPercent to
     * the bridge, and getStandaloneDamage to vanilla damage.
     */
    @Override
    public double getDefaultBaseDamage() { return 18.4D; }

    @Override
    public double getDefaultRatioPercent() { return 184.0D; }

    @Override
    public double getDefaultBaseDamagePerLevel() { return 0.2D; }

    @Override
    public double getDefaultRatioPercentPerLevel() { return 0.2D; }

    @Override
    public double getDefaultStandaloneBaseDamage() { return 14.7D; }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.assassination.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/assassination.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // These keys are the ones getRange, getBackConeDegrees and getArmorIgnorePercent read; the
        // _comment_ entry is only text for people editing the file and is never read here.
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("_comment_back_cone_degrees",
                "Ouverture du cone dans le dos de la cible ou l'Assassin doit se tenir (120 = 60 degres de chaque cote).");
        entry.addProperty("back_cone_degrees", 120.0D);
        entry.addProperty("armor_ignore_percent", 20.0D);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings: armor ignore from level 10, throat cut from
        // level 20.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_ARMOR_IGNORE);
        milestones.addProperty("20", MILESTONE_THROAT_CUT);
        return milestones;
    }

    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    /**
     * Clamped to 1.5..8 blocks, e.g. a configured 10 gives 8, a configured 1 gives 1.5, and a
     * missing key gives 3.5.
     */
    public double getRange() { return Math.max(1.5D, Math.min(8.0D, cfg("range_blocks", DEFAULT_RANGE))); }

    /** Ouverture totale (degres) du cone arriere valide — largeur de l'aire de lancement autour du dos. */
    public double getBackConeDegrees() { return Math.max(30.0D, Math.min(300.0D, cfg("back_cone_degrees", 120.0D))); }

    /**
     * Clamped to 0..100; only applied once the armor_ignore milestone is reached, otherwise
     * onCastComplete passes 0.
     */
    public double getArmorIgnorePercent() { return Math.max(0.0D, Math.min(100.0D, cfg("armor_ignore_percent", 20.0D))); }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_ARMOR_IGNORE.equals(effectId)) {
            // The percent is formatted with fmt, so the default 20.0 shows as "20".
            return Component.m_237110_("spell.aylelrpgspells.assassination.milestone.armor_ignore", fmt(getArmorIgnorePercent()));
        }
        if (MILESTONE_THROAT_CUT.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.assassination.milestone.throat_cut");
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // spellLevel is ignored because range and cone width do not scale with level.
        return List.of(Component.m_237110_("spell.aylelrpgspells.assassination.grimoire.stats",
                fmt(getRange()), fmt(getBackConeDegrees())));
    }

    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Same two arguments at every level: range and total cone width, both run through fmt.
        return new Object[]{fmt(getRange()), fmt(getBackConeDegrees())};
    }

    /**
     * Shortest of three forms, e.g. 3.0 gives "3", 3.5 gives "3.5", 3.25 gives "3.25"; Locale.ROOT
     * keeps a dot as the decimal separator whatever the server locale.
     */
    private static String fmt(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10.0D == Math.rint(value * 10.0D)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Bloque le lancement tant que l'Assassin n'est pas dans le cone arriere d'une cible a
     * portee. Retourne le message d'erreur a afficher, ou {@code null} si tout est bon.
     */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Uses the same lookup as onCastComplete, so the pre-cast check and the strike apply the
        // same range rule.
        LivingEntity target = findTarget(player);
        if (target == null) {
            return Component.m_237110_("message.aylelrpgspells.cast.no_target",
                    Component.m_237115_(getNameKey()));
        }
        // Reached only with a target, so a missing target always reports no_target rather than
        // not_behind.
        if (!isBehind(target, player, getBackConeDegrees())) {
            return Component.m_237115_("message.aylelrpgspells.cast.assassination_not_behind");
        }
        return null;
    }

    /** Cible verrouillee a portee du sort. */
    private LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    /** Vrai si {@code attacker} se tient dans le cone (de {@code coneDegrees} total) derriere {@code target}. */
    public static boolean isBehind(LivingEntity target, Entity attacker, double coneDegrees) {
        // f_20883_ is treated as an angle in degrees; (sin, -cos) is the unit vector on the XZ
        // plane that this method counts as the target's back.
        double rad = Math.toRadians(target.f_20883_);
        double backX = Math.sin(rad);
        double backZ = -Math.cos(rad);
        // Offset from target to attacker; only its X and Z parts are used below, so a height
        // difference never affects the result.
        Vec3 to = attacker.m_20182_().m_82546_(target.m_20182_());
        double len = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // Guards the division below: an attacker standing on the target's XZ position would give a
        // zero length.
        if (len < 1.0E-4D) {
            return true; // au meme point : on considere que c'est le dos
        }
        // Cosine of the angle between the back direction and the attacker's direction. With a 120
        // cone the threshold is cos 60 = 0.5, so an attacker 45 degrees off the back (0.707)
        // passes and one at 90 degrees (0) fails; the 300 maximum lowers the threshold to about
        // -0.866.
        double cos = (backX * to.f_82479_ + backZ * to.f_82481_) / len;
        return cos >= Math.cos(Math.toRadians(coneDegrees / 2.0D));
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The target is looked up again when the cast ends; if none is found now, the cast ends
        // with no damage, effects or progression.
        LivingEntity target = findTarget(player);
        if (target == null) {
            return;
        }

        boolean hit;
        if (LevelingBridge.isLoaded()) {
            // Armor ignore is 0 until the armor_ignore milestone is reached.
            double ignore = hasMilestone(MILESTONE_ARMOR_IGNORE, spellLevel)
                    ? getArmorIgnorePercent() : 0.0D;
            hit = LevelingBridge.dealSpellDamageIgnoringArmor(player, target, player, getBaseDamage(spellLevel),
                    getRatioPercent(spellLevel), isPhysical(), getElement().getId(), ignore);
        } else {
            // Vanilla path: a damage source built from the player through m_269291_().m_269075_,
            // with the standalone damage cast to float; armor ignore plays no part here.
            hit = target.m_6469_(player.m_269291_().m_269075_(player), (float) getStandaloneDamage(spellLevel));
        }

        // The gesture, slash, shadow burst and sounds play whether or not the hit landed.
        SpellCastManager.broadcastGesture(player, "assassination_strike");

        ServerLevel level = player.m_284548_();
        ShadowDanceSlashEntity.spawn(level, target, 3);
        ShadowDanceManager.shadowBurst(level, target.m_20182_(), 10);
        // Both sounds are placed at 60% of the target's height above its feet.
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6D, target.m_20189_(),
                ModSounds.THIEF_DAGGER_HIT.get(), SoundSource.PLAYERS, 1.0F, 0.55F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6D, target.m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, 0.7F, 0.6F);

        // Progression credit is given only when the damage call reports a hit.
        if (hit) {
            SpellProgressionManager.onSpellHit(player, this, target);
        }

        // Palier « coupe-gorge » : si la cible tombe, l'Assassin peut enchainer un autre
        // coup immediatement (son cooldown est remis a zero relatif).
        if (hasMilestone(MILESTONE_THROAT_CUT, spellLevel) && !target.m_6084_()) {
            // Runs after damage and effects, so a kill by this strike counts; it depends on the
            // target's state and the milestone, not on hit.
            SpellCastManager.startPartialCooldown(player, this, 0.0D);
            player.m_5661_(Component.m_237115_("spell.aylelrpgspells.assassination.throat_cut.ready")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 0.35F, 0.45F);
        }
    }

    /**
     * Private so that INSTANCE stays the only object.
     */
    private AssassinationSpellDefinition() { }
}
