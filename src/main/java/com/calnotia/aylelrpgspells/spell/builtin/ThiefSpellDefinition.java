/*
 * Abstract base for thief spells built around thrown ThiefDaggerEntity projectiles. Subclasses
 * supply the id, cost, cooldown and optional milestone effects, and override hooks for launch
 * hits, settling, recall and piercing. launchDagger spawns a dagger and registers it with
 * ThiefSpellManager. While that manager holds daggers for the player and this spell, the effect
 * counts as active, the cooldown waits, and another key press recalls them. All damage goes
 * through strike. The recall and pierce paths then feed the damage read back by lastStrikeDamage
 * into onDaggerPlanted.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashEntity;
import com.calnotia.aylelrpgspells.entity.ThiefDaggerEntity;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Base commune des sorts Voleur. Porte la mécanique des poignards
 * projectiles : lancement, frappe, plantage et rappel.
 *
 * <p>Économie de cast : la recharge démarre à la fin de l'effet
 * ({@link #startsCooldownOnEffectEnd()}) ; tant que des poignards existent,
 * le keybind les RAPPELLE ({@link #isSustainedEffectActive} +
 * {@link #onPressWhileEffectActive}) via
 * {@link ThiefSpellManager#recallEverything}.
 *
 * <p>Impact : {@code base_damage} + {@code ratio_percent} via Leveling,
 * dégâts standalone sinon.
 */
public abstract class ThiefSpellDefinition implements ISpellDefinition {

    /**
     * One list shared by every subclass, so all thief spells accept the same card id.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("voleur");

    /** Effet historique du palier 10, repris par {@link #getLegacyDefaultMilestones()}. */
    public static final String MILESTONE_RECALL_BONUS = "recall_bonus";

    /**
     * Used as the config fallbacks by getManaCost and getCooldownTicks when the spell's section
     * lacks the key.
     */
    protected abstract int defaultCost();

    protected abstract int defaultCooldownTicks();

    /**
     * The translation keys, tooltip key, icon path and config section are all built from getId, so
     * a subclass's id decides all of them.
     */
    @Override
    public String getNameKey() { return "spell.aylelrpgspells." + getId() + ".name"; }

    @Override
    public String getDescriptionKey() { return "spell.aylelrpgspells." + getId() + ".desc"; }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".grimoire_desc";
    }

    @Override
    public SpellElementType getElement() { return SpellElementType.MANA; }

    @Override
    public int getRequiredLevel() { return 1; }

    @Override
    public boolean isDefaultPhysical() { return false; }

    @Override
    public String getLegacyDefaultSchool() { return "physical"; }

    @Override
    public boolean usesEndurance() { return false; }

    @Override
    public double getDefaultBaseDamagePerLevel() { return 0.1; }

    @Override
    public double getDefaultRatioPercentPerLevel() { return 0.1; }

    @Override
    public int getManaCost() { return JsonConfigManager.getSpellInt(getId(), "mana_cost", defaultCost()); }

    /**
     * The hunger fallback of 2 is shared by all subclasses.
     */
    @Override
    public int getHungerCost() { return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 2); }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", defaultCooldownTicks());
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
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    // =====================================================================
    // Stock de poignards : effet actif tant qu'il en reste, keybind = rappel
    // =====================================================================

    @Override
    public Object[] getDescriptionArgs() {
        // Without a level, the arguments for level 1 are used; the level-taking overload is left
        // to subclasses or the interface.
        return getDescriptionArgs(1);
    }

    @Override
    public boolean startsCooldownOnEffectEnd() {
        // The cooldown waits until isSustainedEffectActive turns false, that is, until no dagger
        // of this spell remains.
        return true;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // The check is keyed by the player's m_20148_ value and this spell's id, so daggers thrown
        // by a different thief spell do not keep this one active.
        return ThiefSpellManager.hasDaggers(player.m_20148_(), getId());
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // Only the player is passed, not this spell's id or the level, so the recall is not
        // limited to this spell's daggers.
        ThiefSpellManager.recallEverything(player);
    }

    // =====================================================================
    // Défauts de config : lancement de poignard
    // =====================================================================

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The common keys are written before the subclass hook, so a subclass can add its own keys
        // or replace these values.
        entry.addProperty("dagger_speed_blocks_per_tick", defaultDaggerSpeed());
        entry.addProperty("max_planted_ticks", 1200);
        entry.addProperty("thread_break_distance_blocks", 32.0);
        addThiefDefaults(entry);
    }

    /** Surcharge : défauts de config propres au sort. */
    protected void addThiefDefaults(JsonObject entry) {
        // défaut : rien de plus
    }

    protected double defaultDaggerSpeed() { return 1.6; }

    protected double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(getId(), key, fallback);
    }

    protected int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(getId(), key, fallback);
    }

    public float getDaggerSpeed() {
        // The speed is floored at 0.3 blocks per tick, so a configured 0.1 launches at 0.3.
        return (float) Math.max(0.3, cfg("dagger_speed_blocks_per_tick", defaultDaggerSpeed()));
    }

    public int getMaxPlantedTicks() {
        // At least 20 ticks; the default of 1200 equals 60 seconds at 20 ticks per second.
        return Math.max(20, cfgInt("max_planted_ticks", 1200));
    }

    /** Distance au-delà de laquelle un fil accroché rompt. */
    public double getThreadBreakDistance() {
        // Floored at 4 blocks, so a very small config value cannot break a thread almost at once.
        return Math.max(4.0, cfg("thread_break_distance_blocks", 32.0));
    }

    // --- Comportement spécifique par sort ---

    /**
     * Facteur de dégâts de la frappe d'une charge tirée (index 0 = la
     * première). Les défauts valent 1 — un sort override pour varier.
     */
    public double launchHitFactor(int spellLevel, int bounceIndex) {
        // Returns 1 for every level and index, so all launch hits deal full damage unless a
        // subclass overrides this.
        return 1.0;
    }

    /** Appelé quand le poignard s'immobilise ; défaut : rien. */
    public void onDaggerSettled(ServerPlayer owner, ThiefDaggerEntity dagger) {
        // comportement par défaut : rien
    }

    /** Appelé quand une charge frappe une cible vivante au lancement. */
    public void onLaunchHit(ServerPlayer owner, LivingEntity target, int spellLevel) {
        // comportement par défaut : rien
    }

    /** Vrai si le poignard de retour perce les cibles rencontrées. */
    public boolean piercesOnReturnFromHost(int spellLevel) {
        // False by default, so returning daggers do not pierce.
        return false;
    }

    /**
     * Applique une frappe du sort : {@code base_damage + ratio_percent}
     * via Leveling, dégâts standalone sinon. Joue le son d'impact
     * partagé et notifie la progression si le coup porte. Retourne
     * vrai si le coup a porté (le sort override {@link #spawnImpactParticles}
     * pour sa particule).
     *
     * @param dagger poignard source (null = le joueur est la source directe)
     * @param factor multiplicateur de dégâts
     */
    public boolean strike(ServerPlayer owner, LivingEntity target, ThiefDaggerEntity dagger,
                          int spellLevel, double factor) {
        // NaN marks "no explicit angle", and the other overload tests for it with Float.isNaN.
        return strike(owner, target, dagger, spellLevel, factor, Float.NaN);
    }

    /**
     * Variante avec angle de slash explicite. {@link Float#NaN} = slash
     * par défaut ({@code ShadowDanceSlashEntity}).
     */
    public boolean strike(ServerPlayer owner, LivingEntity target, ThiefDaggerEntity dagger,
                          int spellLevel, double factor, float slashAngle) {
        // A null target, or one that fails m_6084_, produces no damage, sound, progression or
        // effects, and returns false.
        if (target == null || !target.m_6084_()) {
            return false;
        }
        boolean hit;
        // Both the base damage and the ratio are scaled by factor, so a factor of 0.5 halves each.
        // The dagger is the damage source when present, otherwise the owner.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, dagger != null ? dagger : owner,
                    getBaseDamage(spellLevel) * factor, getRatioPercent(spellLevel) * factor,
                    isPhysical(), getElement().getId());
        } else {
            // Without Leveling, the standalone damage times the factor is dealt through a source
            // built from the owner's damage sources. Its first argument is the dagger (or the
            // owner) and its second is the owner.
            hit = target.m_6469_(owner.m_269291_().m_269104_(dagger != null ? dagger : owner, owner),
                    (float) (getStandaloneDamage(spellLevel) * factor));
        }
        if (hit) {
            // The sound plays at 60% of the target's height, with a pitch from 0.9 up to just
            // under 1.1 taken from a random float in the range 0 to 1.
            target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                    target.m_20189_(), ModSounds.THIEF_DAGGER_HIT.get(), SoundSource.PLAYERS,
                    0.9f, 0.9f + target.m_217043_().m_188501_() * 0.2f);
            SpellProgressionManager.onSpellHit(owner, this, target);
            // The slash entity is spawned only when the target's level is a ServerLevel.
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                if (Float.isNaN(slashAngle)) {
                    ShadowDanceSlashEntity.spawnThief(serverLevel, target);
                } else {
                    ShadowDanceSlashEntity.spawnThief(serverLevel, target, slashAngle);
                }
            }
            // Effet d'impact envoyé aux clients à moins de 48 blocs.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.NEAR.with(
                            () -> new PacketDistributor.TargetPoint(
                                    target.m_20185_(), target.m_20186_(), target.m_20189_(),
                                    48.0, target.m_9236_().m_46472_())),
                    new SpellImpactPacket(getId(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_()));
        }
        // Callers such as onRecallHit use this result to decide whether to apply a blade mark.
        return hit;
    }

    /** Particule d'impact du sort — défaut : éclats d'ombre bleutée. */
    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Three bursts are spawned: 10 tinted dust particles drifting up to 0.25 sideways and up
        // to 0.35 upward, then 6 and 4 particles of two vanilla types with slightly different
        // spreads.
        RandomSource random = level.m_213780_();
        for (int i = 0; i < 10; i++) {
            double vx = (random.m_188500_() - 0.5) * 0.5;
            double vy = random.m_188500_() * 0.35;
            double vz = (random.m_188500_() - 0.5) * 0.5;
            level.m_7106_(IMPACT_DUST, x, y, z, vx, vy, vz);
        }
        for (int i = 0; i < 6; i++) {
            level.m_7106_(ParticleTypes.f_175830_, x, y, z,
                    (random.m_188500_() - 0.5) * 0.6, random.m_188500_() * 0.4,
                    (random.m_188500_() - 0.5) * 0.6);
        }
        for (int i = 0; i < 4; i++) {
            level.m_7106_(ParticleTypes.f_123797_, x, y, z,
                    (random.m_188500_() - 0.5) * 0.4, random.m_188500_() * 0.3,
                    (random.m_188500_() - 0.5) * 0.4);
        }
    }

    /**
     * A static final field, so it is initialized when the class loads, before spawnImpactParticles
     * can use it, despite coming later in the file.
     */
    private static final DustParticleOptions IMPACT_DUST =
            new DustParticleOptions(new Vector3f(0.42f, 0.86f, 1.0f), 0.8f);

    /**
     * Appelé quand une frappe de poignard a porté sur une cible.
     * Défaut : ajoute une marque de lame via
     * {@link LevelingBridge#addThiefBladeMark}.
     */
    public void onDaggerPlanted(ServerPlayer owner, LivingEntity target, double hitDamage) {
        // Each successful strike adds another mark, scaled by hitDamage, so repeated hits stack
        // marks on the same target.
        LevelingBridge.addThiefBladeMark(owner, target, hitDamage);
    }

    /**
     * Dégâts de la dernière frappe : valeur rapportée par Leveling quand
     * il est chargé, dégâts standalone sinon.
     */
    public double lastStrikeDamage(int spellLevel) {
        // With Leveling, this returns whatever the bridge recorded for the most recent spell hit.
        // It must therefore be called right after the strike it describes, before any other hit
        // can overwrite that value.
        return LevelingBridge.isLoaded()
                ? LevelingBridge.getLastSpellHitDamage()
                : getStandaloneDamage(spellLevel);
    }

    // --- Rappel : le poignard revient frapper l'hôte ---

    /**
     * Frappe de rappel sur l'hôte planté : {@link #strike} pondéré par
     * {@link #recallFactor}. Les sorts avec retour riche surchargent.
     *
     * @param plantedTicks durée du plant en ticks
     */
    public void onRecallHit(ServerPlayer owner, ThiefDaggerEntity dagger, LivingEntity host,
                            int spellLevel, int plantedTicks) {
        // A mark is added only when the strike lands, using the damage read immediately afterward.
        // plantedTicks is not used by this default.
        if (strike(owner, host, dagger, spellLevel, recallFactor(owner, dagger))) {
            onDaggerPlanted(owner, host, lastStrikeDamage(spellLevel));
        }
    }

    /**
     * Poignard de retour qui perce une cible rencontrée : frappe au
     * facteur de retour, même empilement de marques qu'un plant. Les
     * sorts à effet riche surchargent.
     */
    public void onReturnPierce(ServerPlayer owner, ThiefDaggerEntity dagger, LivingEntity target,
                               int spellLevel, int plantedTicks) {
        // Uses the same factor and marking as a recall hit, so one pierce counts like one plant.
        if (strike(owner, target, dagger, spellLevel, recallFactor(owner, dagger))) {
            onDaggerPlanted(owner, target, lastStrikeDamage(spellLevel));
        }
    }

    /** Facteur supplémentaire de la frappe de rappel — défaut : 1. */
    protected double extraRecallFactor(ServerPlayer owner) {
        return 1.0;
    }

    /**
     * Facteur global de la frappe de rappel : facteur de frappe du
     * poignard × facteur propre au sort × bonus de retour du poignard.
     */
    protected double recallFactor(ServerPlayer owner, ThiefDaggerEntity dagger) {
        // Multiplies three factors. For example, a hit factor of 1.0, an extra factor of 1.0 and a
        // return bonus of 1.5 give a strike at 1.5 times the base.
        return dagger.getHitFactor() * extraRecallFactor(owner) * dagger.getReturnBonus();
    }

    // =====================================================================
    // Lancement commun : spawn, réglage, enregistrement, son
    // =====================================================================

    /**
     * Lance une charge : crée le poignard, le vise (verrou sur
     * {@code lock} si fourni, direction {@code dir} sinon, regard du joueur
     * si la direction est nulle), règle sa portée et l'enregistre auprès
     * de {@link ThiefSpellManager}.
     */
    public ThiefDaggerEntity launchDagger(ServerPlayer player, int spellLevel,
                                          Vec3 start, Vec3 dir, LivingEntity lock, double range) {
        // The dagger is created in the player's level and carries this spell and the level, so its
        // later hooks call back into this definition.
        ThiefDaggerEntity dagger = new ThiefDaggerEntity(player.m_9236_(), player, this, spellLevel);
        // The position is lowered by half the dagger's height so that the dagger is centered on
        // start rather than resting on it.
        dagger.m_6034_(start.f_82479_, start.f_82480_ - dagger.m_20206_() * 0.5, start.f_82481_);
        Vec3 aim = dir;
        if (lock != null) {
            dagger.lockOn(lock);
            // A lock overrides dir and aims from start toward the center of the locked entity's
            // bounding box.
            aim = lock.m_20191_().m_82399_().m_82546_(start);
        }
        // An aim whose squared length is below 1.0E-6, for example when start already sits at the
        // lock's center, falls back to the player's m_20154_ vector.
        if (aim.m_82556_() < 1.0E-6) {
            aim = player.m_20154_();
        }
        // Speed comes from config, and the inaccuracy of 0.0 gives no random spread.
        dagger.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, getDaggerSpeed(), 0.0f);
        // The range is measured from start and set before the dagger is added to the world.
        // Registering it afterward makes isSustainedEffectActive report the spell as active.
        dagger.setRange(start, range);
        player.m_9236_().m_7967_(dagger);
        ThiefSpellManager.register(player, dagger);
        return dagger;
    }

    /** Son de tir standardisé (le pitch est fourni par l'appelant). */
    public void playThrowSound(ServerPlayer player, float pitch) {
        // The throw sound plays from the player's m_20188_ height at a fixed volume of 0.8.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.THIEF_DAGGER_THROW.get(), SoundSource.PLAYERS, 0.8f, pitch);
    }

    // =====================================================================
    // Paliers : défaut, legacy
    // =====================================================================

    @Override
    public JsonObject getDefaultMilestones() {
        // Only non-null effects are added, so a subclass without milestones yields an empty
        // object.
        JsonObject milestones = new JsonObject();
        String ten = milestone10();
        if (ten != null) {
            milestones.addProperty("10", ten);
        }
        String twenty = milestone20();
        if (twenty != null) {
            milestones.addProperty("20", twenty);
        }
        return milestones;
    }

    @Override
    public JsonObject getLegacyDefaultMilestones() {
        // Returns null when the subclass has no level-10 effect. Otherwise the older layout maps
        // level 10 to recall_bonus and keeps the current level-20 effect.
        if (milestone10() == null) {
            return null;
        }
        JsonObject old = new JsonObject();
        old.addProperty("10", MILESTONE_RECALL_BONUS);
        String twenty = milestone20();
        if (twenty != null) {
            old.addProperty("20", twenty);
        }
        return old;
    }

    /** Effet du palier 10 (null = aucun). */
    protected String milestone10() {
        return null;
    }

    /** Effet du palier 20 (null = aucun). */
    protected String milestone20() {
        return null;
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    protected static String fmt(double value) {
        // Prints whole values without decimals, values with one decimal place as they are, and
        // everything else with two decimals. For example, 3.0 prints as "3", 2.5 as "2.5" and
        // 0.125 as "0.13".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        if (value * 10 == Math.rint(value * 10)) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    protected static String toRoman(int n) {
        // Only 1 to 5 get numerals; any other value, such as 6 or 0, is printed as a plain number.
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }
}
