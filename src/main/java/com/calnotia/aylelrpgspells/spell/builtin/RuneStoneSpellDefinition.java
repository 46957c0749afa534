/*
 * Defines the rune stone spell as one shared ISpellDefinition. It combines fixed identity and cost
 * values, tunables read through JsonConfigManager and clamped to a floor, grimoire and milestone
 * text built with fmt, and the particles and sounds shown at cast and impact. When a cast
 * finishes, onCastComplete sends a SpellCastEffectPacket to nearby players and then calls
 * RuneStoneEntity.launch, passing this instance so the entity can use the getters below. Each
 * getter asks JsonConfigManager again on every call; no value is stored in this class.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.RuneStoneEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

public class RuneStoneSpellDefinition implements ISpellDefinition {
    /**
     * The only instance, because the constructor at the bottom is private; other code reaches the
     * spell through INSTANCE.
     */
    public static final RuneStoneSpellDefinition INSTANCE = new RuneStoneSpellDefinition();
    public static final String ID = "rune_stone";
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");
    /**
     * These DEFAULT_ constants do two jobs: addSpecificConfigDefaults writes them into the config
     * entry, and the getters pass them as fallbacks. Changing one changes both.
     */
    private static final double DEFAULT_ARC_HEIGHT = 1.0;
    private static final double DEFAULT_ARC_PER_BLOCK = 0.25;
    private static final double DEFAULT_HOVER = 1.2;
    private static final double DEFAULT_PULL_RADIUS = 10.0;
    private static final int DEFAULT_PULL_TICKS = 40;
    private static final double DEFAULT_PULL_STRENGTH = 0.45;
    private static final int DEFAULT_DISORIENT_TICKS = 40;
    private static final int DEFAULT_WAVE_DELAY = 20;
    private static final double DEFAULT_WAVE_DAMAGE = 50.0;
    /**
     * This effect id is shared by getDefaultMilestones and getMilestoneDescription, so the text
     * lookup matches the stored milestone.
     */
    public static final String MILESTONE_SECOND_WAVE = "second_wave";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.rune_stone.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.rune_stone.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.rune_stone.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.ARCANE; }
    @Override public Item getSpellItem() { return ModItems.RUNE_STONE_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /**
     * Unlike the tunables further down, mana, hunger and cooldown are returned without a Math.max
     * floor.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(getId(), "mana_cost", 30);
    }

    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 3);
    }

    @Override public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", 600);
    }

    /**
     * The cast duration is fixed here and is not read from config.
     */
    @Override public int getCastDurationTicks() { return 40; }
    @Override public double getDefaultBaseDamage() { return 15.84; }
    @Override public double getDefaultRatioPercent() { return 73.92; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 10.56; }
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 19.8, "ratio_percent", 92.4, "standalone_base_damage", 13.2);
    }
    @Override public boolean isDefaultPhysical() { return false; }
    @Override public double getDefaultProjectileRange() { return 16.0; }
    @Override public double getDefaultSplashRadius() { return 3.5; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }
    @Override public String getDefaultCastAnimation() { return "cast_rune_stone"; }

    /**
     * These key strings must match the ones read by the getters, or the getters fall back to the
     * constants instead of the written values.
     */
    @Override public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("throw_arc_height_blocks", DEFAULT_ARC_HEIGHT);
        entry.addProperty("throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK);
        entry.addProperty("hover_height_blocks", DEFAULT_HOVER);
        entry.addProperty("pull_radius_blocks", DEFAULT_PULL_RADIUS);
        entry.addProperty("pull_duration_ticks", DEFAULT_PULL_TICKS);
        entry.addProperty("pull_strength_blocks_per_tick", DEFAULT_PULL_STRENGTH);
        entry.addProperty("disorient_duration_ticks", DEFAULT_DISORIENT_TICKS);
        entry.addProperty("second_wave_delay_ticks", DEFAULT_WAVE_DELAY);
        entry.addProperty("second_wave_damage_percent", DEFAULT_WAVE_DAMAGE);
    }

    /**
     * A configured delay of 0 or less is raised to 1 tick.
     */
    public int getSecondWaveDelayTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(getId(),
                "second_wave_delay_ticks", DEFAULT_WAVE_DELAY));
    }

    /**
     * A negative percent is raised to 0, so the second wave never deals negative damage.
     */
    public double getSecondWaveDamagePercent() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(getId(),
                "second_wave_damage_percent", DEFAULT_WAVE_DAMAGE));
    }

    /**
     * The result is base + per × distance. With the defaults, an 8-block throw gives 1.0 + 0.25 ×
     * 8 = 3.0 blocks. A negative distance counts as 0, and the base is never below 0.10.
     */
    public double getThrowArcHeight(double distanceBlocks) {
        double base = Math.max(0.10, JsonConfigManager.getSpellDouble(getId(),
                "throw_arc_height_blocks", DEFAULT_ARC_HEIGHT));
        double per = Math.max(0.0, JsonConfigManager.getSpellDouble(getId(),
                "throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK));
        return base + per * Math.max(0.0, distanceBlocks);
    }
    @Override public String getCastHeldObject() { return "rune_stone"; }

    /**
     * The hover height is never below 0.30 blocks.
     */
    public double getHoverHeight() {
        return Math.max(0.30, JsonConfigManager.getSpellDouble(getId(), "hover_height_blocks", DEFAULT_HOVER));
    }

    /**
     * The pull radius is never below 1 block.
     */
    public double getPullRadius() {
        return Math.max(1.0, JsonConfigManager.getSpellDouble(getId(), "pull_radius_blocks", DEFAULT_PULL_RADIUS));
    }

    /**
     * The pull duration is at least 1 tick.
     */
    public int getPullDurationTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(getId(), "pull_duration_ticks", DEFAULT_PULL_TICKS));
    }

    /**
     * A strength of 0 is allowed, which means no pull.
     */
    public double getPullStrength() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(getId(),
                "pull_strength_blocks_per_tick", DEFAULT_PULL_STRENGTH));
    }

    /**
     * The floor here is 0 rather than 1, so a disorient duration of 0 can be set.
     */
    public int getDisorientDurationTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(getId(),
                "disorient_duration_ticks", DEFAULT_DISORIENT_TICKS));
    }

    /**
     * Maps the string keys "10" and "20" to effect ids. Each id needs a matching branch in
     * getMilestoneDescription.
     */
    @Override public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", "disorient");
        m.addProperty("20", MILESTONE_SECOND_WAVE);
        return m;
    }

    /**
     * Dividing ticks by 20.0 gives the value shown in seconds. The defaults give "2" for
     * disorient, and "1" and "50" for the second wave. Any other id falls back to the interface
     * default.
     */
    @Override public Component getMilestoneDescription(String effectId) {
        if ("disorient".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.rune_stone.milestone.disorient",
                    fmt(getDisorientDurationTicks() / 20.0));
        }
        if (MILESTONE_SECOND_WAVE.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.rune_stone.milestone.second_wave",
                    fmt(getSecondWaveDelayTicks() / 20.0), fmt(getSecondWaveDamagePercent()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override public String getSplashDescriptionKey() { return "spell.aylelrpgspells.rune_stone.grimoire.zone"; }
    /**
     * Returns two lines: the pull line gets the radius and the duration in seconds (defaults "10"
     * and "2"), and the second line takes no arguments.
     */
    @Override public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.rune_stone.grimoire.pull",
                        fmt(getPullRadius()), fmt(getPullDurationTicks() / 20.0)),
                Component.m_237115_("spell.aylelrpgspells.rune_stone.grimoire.boss")
        );
    }

    /**
     * The version without a level uses spell level 1.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    /**
     * The array order is the placeholder order of the description text: level-scaled range, pull
     * seconds, pull radius, splash radius. Reordering it would show values in the wrong places.
     */
    @Override public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] {
                fmt(getProjectileRange(spellLevel)),
                fmt(getPullDurationTicks() / 20.0),
                fmt(getPullRadius()),
                fmt(getSplashRadius())
        };
    }

    /**
     * Whole numbers print without decimals, so 10.0 gives "10". Other values get one decimal, so
     * 3.5 gives "3.5". Locale.ROOT keeps '.' as the separator whatever the system locale is.
     */
    private static String fmt(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * If level.m_5776_() is true the method returns before sending the packet or launching
     * anything.
     */
    @Override public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        if (level.m_5776_()) return;
        // The packet goes to players within 64 blocks of a point 0.3 below the player's m_20188_()
        // coordinate. The same point is sent in the packet.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_() - 0.3, player.m_20189_(), 64.0, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_() - 0.3, player.m_20189_()));
        // Passing this lets the launched entity read the hover, pull, arc and wave values from the
        // getters above.
        RuneStoneEntity.launch(player, this, spellLevel);
    }

    /**
     * VIOLET_DUST is public while PALE_DUST is private, so only the violet dust can be used from
     * outside this class.
     */
    public static final DustParticleOptions VIOLET_DUST =
            new DustParticleOptions(new Vector3f(0.78F, 0.45F, 1.0F), 1.4F);
    private static final DustParticleOptions PALE_DUST =
            new DustParticleOptions(new Vector3f(0.95F, 0.88F, 1.0F), 1.0F);
    @Override public SoundEvent getCastSound() { return SoundEvents.f_12049_; }
    @Override public float getCastSoundVolume() { return 1.0F; }
    @Override public float getCastSoundPitch() { return 1.2F; }

    /**
     * Spawns 12 dust particles spread ±0.4 horizontally and ±0.3 vertically around the point, each
     * rising slowly at 0.02.
     */
    @Override public void spawnCastParticles(Level level, double x, double y, double z) {
        for (int i = 0; i < 12; i++) {
            level.m_7106_(VIOLET_DUST,
                    x + (level.f_46441_.m_188500_() - 0.5) * 0.8,
                    y + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    z + (level.f_46441_.m_188500_() - 0.5) * 0.8,
                    0.0, 0.02, 0.0);
        }
    }

    @Override public void spawnImpactParticles(Level level, double x, double y, double z) {
        // The radius is read once and used for both the particle speed and the dust shell size
        // below.
        double radius = getSplashRadius();
        level.m_7785_(x, y, z, SoundEvents.f_11862_, SoundSource.PLAYERS, 1.3F, 0.9F, false);
        level.m_7785_(x, y, z, SoundEvents.f_144242_, SoundSource.PLAYERS, 1.5F, 0.6F, false);
        level.m_7785_(x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.3F, false);
        level.m_7106_(ParticleTypes.f_123747_, x, y + 0.5, z, 0.0, 0.0, 0.0);
        level.m_7106_(ParticleTypes.f_123813_, x, y + 0.5, z, 0.0, 0.0, 0.0);
        // Hemisphere of rings: particles burst outward while dust marks the splash radius
        int rings = 8;
        int perRing = 26;
        // With the default splash radius of 3.5, the speed is 0.14.
        double speed = radius * 0.04;
        for (int i = 0; i < rings; i++) {
            // The elevation runs from 0 to 7/8 of 90°, so the top ring sits at 78.75° and the pole
            // itself gets no particles.
            double elevation = (Math.PI / 2.0) * i / rings;
            double cosE = Math.cos(elevation);
            double sinE = Math.sin(elevation);
            // The particle count shrinks toward the top, for example 26 on ring 0. On ring 7, 26 ×
            // cos 78.75° ≈ 5.07 rounds to 5, which the floor lifts to 6.
            int count = Math.max(6, (int) Math.round(perRing * cosE));
            for (int j = 0; j < count; j++) {
                // The i × 0.37 shift turns each ring a little so its points do not line up with
                // the ring below.
                double a = 2.0 * Math.PI * j / count + i * 0.37;
                double dx = Math.cos(a) * cosE;
                double dz = Math.sin(a) * cosE;
                // Every direction gets two particles. One starts at the center and moves outward
                // along the direction. The other is a still dust placed exactly radius away, so
                // the dust traces the splash radius as a dome.
                level.m_7106_(ParticleTypes.f_123810_, x, y + 0.1, z,
                        dx * speed, sinE * speed, dz * speed);
                level.m_7106_(VIOLET_DUST, x + dx * radius, y + 0.1 + sinE * radius, z + dz * radius,
                        0.0, 0.0, 0.0);
            }
        }
        // Adds 30 loose particles within 1.5 blocks horizontally and 0.4 to 1.4 blocks above y.
        // Even indices use PALE_DUST, and each rises at a speed between 0.05 and 0.17.
        for (int i = 0; i < 30; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double r = level.f_46441_.m_188500_() * 1.5;
            level.m_7106_(i % 2 == 0 ? PALE_DUST : VIOLET_DUST,
                    x + Math.cos(a) * r, y + 0.4 + level.f_46441_.m_188500_(),
                    z + Math.sin(a) * r, 0.0, 0.05 + level.f_46441_.m_188500_() * 0.12, 0.0);
        }
    }

    /**
     * Returns one translation key for an extra tooltip line.
     */
    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.rune_stone.tooltip.classes");
    }

    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/rune_stone.png");
    }
    /**
     * Returns the shared ALLOWED_CARD_IDS list, which holds only "adventurer".
     */
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Being private, this constructor means INSTANCE is the only object of this class.
     */
    private RuneStoneSpellDefinition() {}
}
