/*
 * Describes the small and the large fireball as two fixed instances of one class that differ only
 * in their constructor values. Mana, hunger and cooldown are read from JsonConfigManager under the
 * spell id, with the constructor values as fallback. Damage, splash, range, animation and burn
 * values are offered as defaults. When level.m_5776_() is false, onCastComplete builds a
 * FireballProjectile, aims it from the right hand with a locked range, sends a cast-effect packet
 * to nearby players and adds it to the level. The impact particle method picks its effect from
 * largeProjectile.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.FireballProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class FireballSpellDefinition implements ISpellDefinition {

    /**
     * Small fireball: its splash radius and percent are zero, so getDescriptionArgs returns no
     * arguments unless config supplies a positive splash. Its impact uses the flame, smoke and
     * lava burst instead of the explosion.
     */
    public static final FireballSpellDefinition FIREBALL = new FireballSpellDefinition(
            "fireball",
            () -> ModItems.FIREBALL_BOOK.get(),
            "cast_channel", // Animation de cast
            13.8,   // dégâts de base
            151.8,  // ratio en %
            0.1,    // +base/niveau
            0.1,    // +% ratio/niveau
            6.9,    // dégâts de base seuls (sans stat)
            10,     // coût mana
            2,      // coût nourriture
            200,    // cooldown 10 secondes
            20,     // 1s de cast
            0.0,    // pas de splash radius
            0.0,    // pas de splash damage
            24.0,   // range 24 blocs
            false,  // projectile normal
            10,     // milestone burn au niveau 10
            80      // burn duration 80 ticks = 4s
    );

    /** Grande boule de feu. */
    public static final FireballSpellDefinition BIG_FIREBALL = new FireballSpellDefinition(
            "big_fireball",
            () -> ModItems.BIG_FIREBALL_BOOK.get(),
            "cast_weave", // Animation de cast
            20.7,   // dégâts de base
            179.4,  // ratio en %
            0.1,    // +base/niveau
            0.1,    // +% ratio/niveau
            9.66,   // dégâts de base seuls (sans stat)
            35,     // coût mana
            3,      // coût nourriture
            400,    // cooldown 20 secondes
            40,     // 2s de cast
            3.0,    // splash radius de 3 blocs
            50.0,   // splash damage 50%
            20.0,   // range 20 blocs
            true,   // grosse boule
            10,     // milestone burn au niveau 10
            80      // burn duration 80 ticks = 4s
    );

    /**
     * An alias of FIREBALL, not a third spell; both names refer to the same object.
     */
    public static final FireballSpellDefinition INSTANCE = FIREBALL;

    /** Cartes autorisées pour ce sort. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_feu");

    /**
     * All fields are set once by the private constructor, and only FIREBALL and BIG_FIREBALL are
     * ever created, so every instance behaviour comes from these values.
     */
    private final String id;
    private final Supplier<Item> spellItem;
    private final String castAnimation; // cast_channel ou cast_weave
    private final double baseDamage;
    private final double ratioPercent;
    private final double baseDamagePerLevel;    // +base par niveau du livre
    private final double ratioPercentPerLevel;  // +% ratio par niveau du livre
    private final double standaloneBaseDamage;  // dégâts de base seuls (sans stat)
    private final int manaCost;
    private final int hungerCost;
    private final int cooldownTicks;
    /**
     * getCastDurationTicks returns this as is, with no config lookup, unlike mana, hunger and
     * cooldown.
     */
    private final int castTicks;
    private final double splashRadius;
    private final double splashDamagePercent;
    private final double projectileRange;
    private final boolean largeProjectile; // true = grosse boule, false = petite
    /**
     * A value of 0 or less leaves the burn milestone out of getDefaultMilestones.
     */
    private final int burnMilestoneLevel; // Niveau du milestone burn
    private final int burnDurationTicks; // Durée de l'effet de feu en ticks

    /**
     * The same burn rate applies to both fireballs and does not come from the constructor.
     */
    private static final double BURN_DAMAGE_PERCENT_PER_SECOND = 5.0;

    private FireballSpellDefinition(String id, Supplier<Item> spellItem, String castAnimation, 
                                    double baseDamage, double ratioPercent,
                                    double baseDamagePerLevel, double ratioPercentPerLevel,
                                    double standaloneBaseDamage,
                                    int manaCost, int hungerCost, int cooldownTicks, int castTicks,
                                    double splashRadius, double splashDamagePercent, double projectileRange,
                                    boolean largeProjectile, int burnMilestoneLevel, int burnDurationTicks) {
        this.id = id;
        this.spellItem = spellItem;
        this.castAnimation = castAnimation;
        this.baseDamage = baseDamage;
        this.ratioPercent = ratioPercent;
        this.baseDamagePerLevel = baseDamagePerLevel;
        this.ratioPercentPerLevel = ratioPercentPerLevel;
        this.standaloneBaseDamage = standaloneBaseDamage;
        this.manaCost = manaCost;
        this.hungerCost = hungerCost;
        this.cooldownTicks = cooldownTicks;
        this.castTicks = castTicks;
        this.splashRadius = splashRadius;
        this.splashDamagePercent = splashDamagePercent;
        this.projectileRange = projectileRange;
        this.largeProjectile = largeProjectile;
        this.burnMilestoneLevel = burnMilestoneLevel;
        this.burnDurationTicks = burnDurationTicks;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getNameKey() {
        // Translation keys are built from id, e.g. spell.aylelrpgspells.big_fireball.name for the
        // large fireball.
        return "spell.aylelrpgspells." + id + ".name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells." + id + ".desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells." + id + ".grimoire_desc";
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.FEU;
    }

    @Override
    public Item getSpellItem() {
        return spellItem.get();
    }

    @Override
    public int getRequiredLevel() {
        // Fixed at 1 for both fireballs.
        return 1;
    }

    /** Grosse boule — la grande boule de feu. */
    public boolean hasLargeProjectile() {
        return largeProjectile;
    }

    @Override
    public int getManaCost() {
        // Looks up mana_cost under this spell's id and falls back to the constructor value: 10 for
        // the fireball, 35 for the large one.
        return JsonConfigManager.getSpellInt(id, "mana_cost", manaCost);
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt(id, "hunger_cost", hungerCost);
    }

    @Override
    public int getCooldownTicks() {
        // The config value is in ticks; with no entry, the fireball waits 200 and the large
        // fireball 400.
        return JsonConfigManager.getSpellInt(id, "cooldown_ticks", cooldownTicks);
    }

    @Override
    public int getCastDurationTicks() {
        return castTicks;
    }

    @Override
    public double getDefaultBaseDamage() {
        return baseDamage;
    }

    @Override
    public double getDefaultRatioPercent() {
        return ratioPercent;
    }

    @Override
    public double getDefaultBaseDamagePerLevel() {
        return baseDamagePerLevel;
    }

    @Override
    public double getDefaultRatioPercentPerLevel() {
        return ratioPercentPerLevel;
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return standaloneBaseDamage;
    }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Legacy values are chosen by the id string rather than by largeProjectile, so any id
        // other than big_fireball gets the small fireball's set.
        return "big_fireball".equals(id)
                ? Map.of("base_damage", 18.0, "ratio_percent", 156.0, "standalone_base_damage", 8.4)
                : Map.of("base_damage", 12.0, "ratio_percent", 132.0, "standalone_base_damage", 6.0);
    }

    @Override
    public double getDefaultSplashRadius() {
        return splashRadius;
    }

    @Override
    public double getDefaultSplashDamagePercent() {
        return splashDamagePercent;
    }

    @Override
    public double getDefaultProjectileRange() {
        return projectileRange;
    }

    @Override
    public String getDefaultCastAnimation() {
        return castAnimation;
    }

    @Override
    public int getDefaultBurnDurationTicks() {
        return burnDurationTicks;
    }

    @Override
    public double getDefaultBurnDamagePercentPerSecond() {
        return BURN_DAMAGE_PERCENT_PER_SECOND;
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // With burnMilestoneLevel 10, the result maps the key 10, written as a string, to burn.
        if (burnMilestoneLevel > 0) {
            milestones.addProperty(String.valueOf(burnMilestoneLevel), "burn");
        }
        return milestones;
    }

    /**
     * Reads the configured splash through getSplashRadius and getSplashDamagePercent rather than
     * the fields, so a config can add or remove the arguments, and both must be positive. For the
     * large fireball's defaults of 3.0 and 50.0, fmt turns them into 3 and 50.
     */
    @Override
    public Object[] getDescriptionArgs() {
        // Sans vrai splash : pas d'arguments
        if (getSplashRadius() <= 0 || getSplashDamagePercent() <= 0) {
            return new Object[0];
        }
        // Rayon et pourcentage du splash
        return new Object[] { fmt(getSplashRadius()), fmt(getSplashDamagePercent()) };
    }

    /** Formate sans décimale superflue (9.0 → "9", 7.5 → "7.5") pour les descriptions. */
    private static String fmt(double value) {
        // Whole values are cast to long to drop the trailing .0, so 24.0 becomes 24. Other values
        // print with one decimal in Locale.ROOT, so the separator is always a dot: 151.8 stays
        // 151.8 and 9.66 becomes 9.7.
        return value == Math.floor(value)
                ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public SoundEvent getCastSound() {
        // Utiliser le son spécifique selon le type de livre
        return largeProjectile ? ModSounds.MAGE_BIG_FIREBALL_CAST.get() : ModSounds.MAGE_FIREBALL_CAST.get();
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // When level.m_5776_() is true, nothing is created, sent or added; the rest runs only
        // otherwise.
        if (level.m_5776_()) {
            return;
        }

        // Créer le projectile
        FireballProjectile fireball = new FireballProjectile(level, player, getId(), spellLevel);

        // Position et direction : main droite fixe selon le regard, range lockée
        double range = getProjectileRange(spellLevel);
        // The helper applies the player's right hand, the given range and the 0.7f value, and
        // returns the start position that the range limit is measured from.
        Vec3 startPos = SpellProjectileLauncher.shootLockedFromRightHand(player, fireball, range, 0.7f);
        // The limit is one block past the aim range, so 24.0 becomes 25.0 counted from startPos.
        fireball.setRange(startPos, range + 1.0);

        // Envoyer la particule de cast au client
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20188_(), player.m_20189_(),
                64.0,
                player.m_9236_().m_46472_()
        )), new SpellCastEffectPacket(getId(), player.m_20185_(), player.m_20188_(), player.m_20189_()));

        // Reached only after setRange and after the effect packet goes to players within 64 blocks
        // of the caster's position. The fireball is never handed to level.m_7967_ without its
        // range limit.
        level.m_7967_(fireball);
    }

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Grande boule : explosion avec ondes + son spécifique
        if (largeProjectile) {
            // The large fireball returns right after spawnExplosion, so it never also gets the
            // small burst below.
            spawnExplosion(level, x, y, z);
            return;
        }

        // Petite boule : son spécifique + flammes + fumée + étincelles
        level.m_7785_(x, y, z, ModSounds.MAGE_FIREBALL_IMPACT.get(), SoundSource.PLAYERS, 1.0F, 0.95F + level.f_46441_.m_188501_() * 0.1F, false);

        // Particules de flammes (explosion vers l'extérieur)
        for (int i = 0; i < 8; i++) {
            // Each horizontal offset subtracts 0.5 before scaling, centring the spread on zero; a
            // random 0.75 gives 0.2 here (0.25 × 0.8).
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.8;
            double offsetY = (level.f_46441_.m_188500_() - 0.5) * 0.8;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.8;
            level.m_7106_(ParticleTypes.f_123744_, x, y, z, offsetX, offsetY, offsetZ); // FLAME
        }

        // Particules de fumée
        for (int i = 0; i < 5; i++) {
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.5;
            // Unlike x and z, the y offset is not shifted by 0.5, so a random 0.5 gives 0.15
            // rather than 0.
            double offsetY = level.f_46441_.m_188500_() * 0.3;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.5;
            level.m_7106_(ParticleTypes.f_123755_, x, y, z, offsetX, offsetY, offsetZ); // SMOKE
        }

        // Particules de lave (étincelles)
        for (int i = 0; i < 6; i++) {
            // The lava loop has the widest spread of the three: 1.2 across and 0.6 vertically.
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double offsetY = level.f_46441_.m_188500_() * 0.6;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            level.m_7106_(ParticleTypes.f_123756_, x, y, z, offsetX, offsetY, offsetZ); // LAVA
        }
    }

    /**
     * Effet d'impact de la grande boule : explosion, flammes, lave et, si un splashRadius
     * est défini, onde de choc.
     */
    private void spawnExplosion(Level level, double x, double y, double z) {
        // Gros nuage central
        level.m_7106_(ParticleTypes.f_123747_, x, y, z, 0, 0, 0); // EXPLOSION
        // Both explosion particles spawn once at the exact impact point with zero motion.
        level.m_7106_(ParticleTypes.f_123813_, x, y, z, 0, 0, 0); // EXPLOSION_EMITTER

        // Son d'impact spécifique
        level.m_7785_(x, y, z, ModSounds.MAGE_BIG_FIREBALL_IMPACT.get(), SoundSource.PLAYERS, 1.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F, false);

        // Flammes et fumée qui se répandent
        for (int i = 0; i < 24; i++) {
            // Twenty-four flames come first, then ten lava particles spread wider (1.4 against
            // 0.6).
            double ox = (level.f_46441_.m_188500_() - 0.5) * 0.6;
            double oy = level.f_46441_.m_188500_() * 0.5;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 0.6;
            level.m_7106_(ParticleTypes.f_123744_, x, y, z, ox, oy, oz); // FLAME
        }
        for (int i = 0; i < 10; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.4;
            double oy = level.f_46441_.m_188500_() * 0.7;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.4;
            level.m_7106_(ParticleTypes.f_123756_, x, y, z, ox, oy, oz); // LAVA
        }

        // Onde de choc horizontale (l'"anneau"), vitesse dérivée du splashRadius si défini
        double radius = getSplashRadius();
        // The ring reads the configured splash radius, so a config of 0 or less skips both the
        // ring and the edge smoke, even for the large fireball.
        if (radius <= 0) {
            return;
        }
        // A radius of 3.0 gives a speed of about 0.214, so a larger splash pushes the ring outward
        // faster.
        double ringSpeed = radius / 14.0;
        int ringParticles = 40;
        for (int i = 0; i < ringParticles; i++) {
            // Forty evenly spaced angles, 2π/40 apart (9 degrees), each with a small 0.01 vertical
            // drift.
            double angle = 2 * Math.PI * i / ringParticles;
            level.m_7106_(ParticleTypes.f_123744_, x, y, z, Math.cos(angle) * ringSpeed, 0.01, Math.sin(angle) * ringSpeed);
        }
        // Quelques fumées qui sautent sur le bord
        for (int i = 0; i < 12; i++) {
            // Smoke angles are random rather than evenly spaced and move at 0.6 of the ring speed,
            // about 0.129 for radius 3.0.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            level.m_7106_(ParticleTypes.f_123755_, x, y, z, Math.cos(angle) * ringSpeed * 0.6, 0.02, Math.sin(angle) * ringSpeed * 0.6);
        }
    }

    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Particules de cast autour de la position donnée
        // Particules de feu qui s'expandent dans toutes les directions
        for (int i = 0; i < 6; i++) {
            // Six small flames here and three flames below both use horizontal offsets centred by
            // subtracting 0.5, with y left unshifted.
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.4;
            double offsetY = level.f_46441_.m_188500_() * 0.3;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.4;
            level.m_7106_(ParticleTypes.f_175834_, x, y, z, offsetX, offsetY, offsetZ); // SMALL_FLAME
        }
        
        // Quelques particules de flammes
        for (int i = 0; i < 3; i++) {
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.3;
            double offsetY = level.f_46441_.m_188500_() * 0.2;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.3;
            level.m_7106_(ParticleTypes.f_123744_, x, y, z, offsetX, offsetY, offsetZ); // FLAME
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        // One tooltip key per spell, built from id.
        return List.of("spell.aylelrpgspells." + id + ".tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // The icon path follows id, e.g. textures/spells/fireball.png in the aylelrpgspells
        // namespace.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + id + ".png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        // Both instances return the same List.of, which callers cannot modify.
        return ALLOWED_CARD_IDS;
    }
}
