/*
 * Defines the necromancer skull spell: its fixed keys, its tunables read live from the spell's
 * JSON config, and its particle and sound feedback. After the cast finishes, onCastComplete
 * summons the orbiting skulls through DeathSkullEntity and tells nearby clients to play the cast
 * effect. While skulls still orbit, the spell counts as active, and each further press launches
 * one skull. The cooldown waits until none are left. Every getter rereads JsonConfigManager on
 * each call, so edits to the config apply without a restart, and each getter clamps what it reads
 * to a usable range.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.DeathSkullEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Invocation des crânes des morts {@code death_skulls} (carte Nécromancien).
 *
 * 1 s de canalisation. L'invocateur appelle des crânes (défaut 3) qui tournent
 * autour de lui ; chaque nouvel appui pendant l'effet en lance un.
 * Ils restent en orbite jusqu'à expiration de leur durée de vie (défaut 5 min,
 * 0 = illimitée).
 *
 * Paliers : 10 → crânes supplémentaires ; 20 → chance d'effrayer la cible.
 * Le sort entre en cooldown quand l'effet prend fin.
 */
public class DeathSkullsSpellDefinition implements ISpellDefinition {

    /**
     * The private constructor makes this the only instance, so callers share one definition and
     * its constant lists.
     */
    public static final DeathSkullsSpellDefinition INSTANCE = new DeathSkullsSpellDefinition();

    /**
     * Used as the config section key in every JsonConfigManager read and as the spell id inside
     * SpellCastEffectPacket.
     */
    public static final String ID = "death_skulls";

    /**
     * An immutable list, handed out as is by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("necromancer");

    private DeathSkullsSpellDefinition() {}

    /**
     * The DEFAULT_* values are written into a new config entry by addSpecificConfigDefaults and
     * are also the fallbacks the getters use when a key is missing.
     */
    private static final double DEFAULT_SPEED = 0.8;
    private static final int DEFAULT_SKULL_COUNT = 3;
    private static final int DEFAULT_EXTRA_SKULLS = 2;
    /** 5 min par défaut ; 0 = durée illimitée. */
    private static final int DEFAULT_SKULL_LIFETIME_TICKS = 6000;
    private static final double DEFAULT_FEAR_CHANCE_PERCENT = 20.0;
    private static final int DEFAULT_FEAR_DURATION_TICKS = 40;
    /**
     * Gesture names sent by onPressWhileEffectActive; which one is sent depends on the hand that
     * DeathSkullEntity reports for the launch.
     */
    private static final String GESTURE_RIGHT = "cast_skull_throw_right";
    private static final String GESTURE_LEFT = "cast_skull_throw_left";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.death_skulls.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.death_skulls.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.death_skulls.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.MORT; }
    @Override public Item getSpellItem() { return ModItems.DEATH_SKULLS_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /**
     * The mana and hunger costs are read from config each call, with 25 and 2 as fallbacks, and
     * are not clamped here.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 25); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }

    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 300); }
    @Override public int getCastDurationTicks() { return 20; }

    @Override public double getDefaultBaseDamage() { return 9.2; }
    @Override public double getDefaultRatioPercent() { return 92.0; }
    /** Scaling par niveau : dégâts de base progressifs (+0,1 pt/niv). */
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 4.6; }
    /** Anciens défauts, remplacés par les valeurs actuelles. */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Map.of builds an immutable map; its keys have to match the config names of the damage
        // fields they stand for.
        return Map.of("base_damage", 8.0, "ratio_percent", 80.0,
                "standalone_base_damage", 4.0);
    }

    @Override public double getDefaultProjectileRange() { return 24.0; }
    @Override public double getDefaultXpMultiplier() { return 0.4; }

    @Override public String getDefaultCastAnimation() { return "cast_raise_dead"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here must match the keys read by the getters below, or those getters
        // will only ever see their fallbacks.
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        entry.addProperty("skull_count", DEFAULT_SKULL_COUNT);
        entry.addProperty("extra_skulls_count", DEFAULT_EXTRA_SKULLS);
        entry.addProperty("skull_lifetime_ticks", DEFAULT_SKULL_LIFETIME_TICKS);
        entry.addProperty("fear_chance_percent", DEFAULT_FEAR_CHANCE_PERCENT);
        entry.addProperty("fear_duration_ticks", DEFAULT_FEAR_DURATION_TICKS);
    }

    public double getFearChancePercent() {
        // Clamps the percent to the range 0 to 100; for example, a config of 150 gives 100 and a
        // config of -5 gives 0.
        return Math.max(0.0, Math.min(100.0,
                JsonConfigManager.getSpellDouble(ID, "fear_chance_percent", DEFAULT_FEAR_CHANCE_PERCENT)));
    }

    public int getFearDurationTicks() {
        // A value of 0 or less is raised to 1 tick, so a fear effect never gets a zero length.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "fear_duration_ticks", DEFAULT_FEAR_DURATION_TICKS));
    }

    public float getProjectileSpeed() {
        // The floor of 0.05 blocks per tick keeps a zero or negative config from producing a skull
        // that never moves.
        return (float) Math.max(0.05,
                JsonConfigManager.getSpellDouble(ID, "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
    }

    /** Crânes gardés en orbite, bonus de palier inclus. */
    public int getSkullCount(int spellLevel) {
        // The base count is at least 1. With the defaults, a spell level that has the extra_skulls
        // milestone gets 3 + 2 = 5 skulls, and an extra_skulls_count of 20 would still be capped
        // at 12.
        int base = Math.max(1, JsonConfigManager.getSpellInt(ID, "skull_count", DEFAULT_SKULL_COUNT));
        if (hasMilestone("extra_skulls", spellLevel)) {
            base += getExtraSkulls();
        }
        // Plafond dur de 12 crânes.
        return Math.min(12, base);
    }

    /** Nombre de crânes bonus du palier {@code extra_skulls}. */
    private int getExtraSkulls() {
        // A negative config gives 0, so the milestone can never take skulls away.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_skulls_count", DEFAULT_EXTRA_SKULLS));
    }

    /** Durée de vie des crânes invoqués (ticks) ; 0 = illimitée. */
    public int getSkullLifetimeTicks() {
        // A negative value becomes 0, which is the same as unlimited.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "skull_lifetime_ticks", DEFAULT_SKULL_LIFETIME_TICKS));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Each key is a spell level written as a string, and each value is an effect id that
        // getMilestoneDescription must recognise.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "extra_skulls");
        milestones.addProperty("20", "fear");
        return milestones;
    }

    /** Ancien jeu par défaut (avant le palier de peur) : seul le palier 10. */
    @Override
    public JsonObject getLegacyDefaultMilestones() {
        // Identical to the current table except that the level-20 fear entry is absent.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "extra_skulls");
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if ("extra_skulls".equals(effectId)) {
            // Fills the key with the clamped bonus count, so the text matches what getSkullCount
            // actually adds.
            return Component.m_237110_("spell.aylelrpgspells.death_skulls.milestone.extra_skulls",
                    getExtraSkulls());
        }
        if ("fear".equals(effectId)) {
            // The duration is shown in seconds; the defaults give "20" for the chance and 40 /
            // 20.0 = 2.0, shown as "2", for the duration.
            return Component.m_237110_("spell.aylelrpgspells.death_skulls.milestone.fear",
                    fmt(getFearChancePercent()), fmt(getFearDurationTicks() / 20.0));
        }
        // Any other effect id falls back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // ─── Durée active : invocation en orbite ────────────────────────────────────

    /**
     * Le cooldown ne compte qu'à partir de la fin de l'effet, pas au lancer.
     */
    @Override
    public boolean startsCooldownOnEffectEnd() { return true; }

    /** Tant que des crânes orbitent, le sort reste « actif ». */
    @Override
    public boolean isSustainedEffectActive(net.minecraft.server.level.ServerPlayer player) {
        // Looked up by the player's UUID, so the result depends on skulls owned by this player and
        // not on where the player is.
        return DeathSkullEntity.hasOrbitingSkulls(player.m_20148_());
    }

    /** Nouvel appui pendant l'effet : lance le prochain crâne en orbite. */
    @Override
    public void onPressWhileEffectActive(net.minecraft.server.level.ServerPlayer player, int spellLevel) {
        // A null result means nothing was launched, and then no gesture is broadcast; true selects
        // the right-hand gesture and false the left.
        Boolean launchedRightHand = DeathSkullEntity.launchNext(player, this);
        if (launchedRightHand != null) {
            SpellCastManager.broadcastGesture(player,
                    launchedRightHand ? GESTURE_RIGHT : GESTURE_LEFT);
        }
    }

    /** Nombre de crânes du joueur en attente côté client. */
    @Override
    public int getClientEffectCount() {
        // Reads only client-side skull state; it does not take a player argument.
        return DeathSkullEntity.clientOwnWaitingCount();
    }

    /** Tokens : {0} crânes, {1} durée d'invocation (min), {2} portée. */
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The lifetime is shown in minutes at 1200 ticks per minute: 6000 gives 6000 / 1200.0 =
        // 5.0, shown as "5", and 0 gives "∞".
        int lifetime = getSkullLifetimeTicks();
        return new Object[]{getSkullCount(spellLevel),
                lifetime > 0 ? fmt(lifetime / 1200.0) : "∞",
                fmt(getProjectileRange(spellLevel))};
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // A single stat line carrying the level-dependent skull count, milestone bonus and 12 cap
        // included.
        return List.of(Component.m_237110_(
                "spell.aylelrpgspells.death_skulls.grimoire.skulls", getSkullCount(spellLevel)));
    }

    private static String fmt(double v) {
        // Whole numbers lose their decimal point, so 2.0 becomes "2". Other values keep one
        // decimal in Locale.ROOT, so 2.5 is always "2.5" and never "2,5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    // ─── Cycle de vie ───────────────────────────────────────────────────────────

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Stops here when m_5776_ is true, so both the summon and the packet send happen only past
        // this check.
        if (level.m_5776_()) return;

        // The skulls are summoned before the packet goes out. PacketDistributor.NEAR sends the
        // packet to players within 64 blocks of the caster's position, in the level key passed as
        // the TargetPoint dimension.
        DeathSkullEntity.summon(player, this, spellLevel);

        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 64, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_215750_; }
    @Override public float getCastSoundVolume() { return 0.35f; }
    @Override public float getCastSoundPitch() { return 1.6f; }

    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Cercle de particules qui s'élève sous les pieds à la récitation.
        for (int i = 0; i < 14; i++) {
            // The 14 particles are spaced 2π/14 radians apart on a circle of radius 1.1 placed 1.4
            // below y, and each has a small upward speed of 0.06.
            double ang = (2 * Math.PI * i) / 14;
            level.m_7106_(ParticleTypes.f_123746_,
                    x + Math.cos(ang) * 1.1, y - 1.4, z + Math.sin(ang) * 1.1,
                    0, 0.06, 0);
        }
    }

    /** Braise cyan pâle. */
    private static final DustParticleOptions SOUL_EMBER =
            new DustParticleOptions(new Vector3f(0.31f, 0.82f, 0.88f), 0.8f);

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Brisure du crâne : son d'impact, braises, particules d'âme, éclats d'os.
        level.m_7785_(x, y, z, ModSounds.SKULL_IMPACT.get(), SoundSource.PLAYERS, 1.0f,
                0.95f + level.f_46441_.m_188501_() * 0.1f, false);
        for (int i = 0; i < 14; i++) {
            // Each group spreads its particles with centred random velocities of the form (r -
            // 0.5) × spread, while the vertical speed uses only positive offsets so the burst
            // rises.
            level.m_7106_(SOUL_EMBER, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4, level.f_46441_.m_188500_() * 0.25,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4);
        }
        for (int i = 0; i < 8; i++) {
            level.m_7106_(ParticleTypes.f_123746_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.15, 0.05 + level.f_46441_.m_188500_() * 0.1,
                    (level.f_46441_.m_188500_() - 0.5) * 0.15);
        }
        // A fresh ItemStack is built on every impact to carry the item particle.
        ItemParticleOption bone =
                new ItemParticleOption(ParticleTypes.f_123752_,
                        new ItemStack(Items.f_42500_));
        for (int i = 0; i < 10; i++) {
            level.m_7106_(bone, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3, level.f_46441_.m_188500_() * 0.25,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3);
        }
        // Particules qui s'élèvent depuis la brisure.
        for (int i = 0; i < 12; i++) {
            level.m_7106_(ParticleTypes.f_123745_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.2, level.f_46441_.m_188500_() * 0.12,
                    (level.f_46441_.m_188500_() - 0.5) * 0.2);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.death_skulls.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // The path must match the texture file name under the aylelrpgspells namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "aylelrpgspells", "textures/spells/death_skulls.png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }
}
