/*
 * Defines a bard spell that fires a burst of note projectiles and shields the caster for each
 * note, using the config, milestone and shield helpers of BardSpellDefinition. After a 10-tick
 * cast, onCastComplete passes the note count and interval to BardSpellManager.startStaccato.
 * Sound, shield and impact particles are exposed as separate per-note methods. The level-10
 * milestone adds notes, capped at 12 in total. The slow duration and amplifier feed the level-20
 * milestone text.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.BardSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Staccato — raffica di note del Bardo: ogni nota è un proiettile, e il bardo riceve uno scudo magico.
 */
public class StaccatoSpellDefinition extends BardSpellDefinition {
    /**
     * Single shared instance; the private constructor at the end prevents others.
     */
    public static final StaccatoSpellDefinition INSTANCE = new StaccatoSpellDefinition();

    /**
     * ID names this spell's config entry, read through cfg and cfgInt.
     */
    public static final String ID = "staccato";

    /** Livello 10: note in più a ogni raffica. */
    public static final String MILESTONE_EXTRA_NOTE = "extra_note";
    /** Livello 20: le note infliggono Lentezza. */
    public static final String MILESTONE_SLOW = "slow";

    // ---- Default di configurazione ----
    private static final int DEFAULT_NOTES = 3;
    /**
     * Extra notes are added only once the level-10 milestone is reached.
     */
    private static final int DEFAULT_EXTRA_NOTES = 1;
    /**
     * The default interval of 5 ticks also sets how long the held object lingers.
     */
    private static final int DEFAULT_NOTE_INTERVAL = 5;
    /**
     * Default note speed in blocks per tick; getProjectileSpeed floors it at 0.1.
     */
    private static final double DEFAULT_SPEED = 1.1;
    private static final int DEFAULT_SLOW_TICKS = 20;
    private static final int DEFAULT_SLOW_AMPLIFIER = 0; // Lentezza I

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() {
        return ModItems.STACCATO_BOOK.get();
    }
    /**
     * Cost and cooldown defaults handed to the base class; 120 ticks is about 6 seconds.
     */
    @Override protected int defaultCost() { return 10; }
    @Override protected int defaultCooldownTicks() { return 120; }   // ~6s
    /**
     * Fixed 10-tick cast before the burst, not read from config.
     */
    @Override public int getCastDurationTicks() { return 10; } // ~0.5s prima della raffica

    /**
     * Damage defaults returned for the spell contract; they are not combined in this class.
     */
    @Override public double getDefaultBaseDamage() { return 3.45; }
    @Override public double getDefaultRatioPercent() { return 28.75; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 2.3; }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Immutable three-entry map whose values are lower than the current damage defaults above.
        return Map.of("base_damage", 3.0, "ratio_percent", 25.0, "standalone_base_damage", 2.0);
    }

    /**
     * Default range, used for the description argument through getProjectileRange.
     */
    @Override public double getDefaultProjectileRange() { return 24.0; }

    @Override public String getDefaultCastAnimation() { return "cast_bard_lute"; }
    /** L'oggetto in mano resta per tre intervalli di nota più 6 tick. */
    @Override public int getCastHeldObjectLingerTicks() { return 3 * getNoteIntervalTicks() + 6; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here must match those read by the getters below, or the getters fall
        // back to their constants.
        entry.addProperty("notes", DEFAULT_NOTES);
        entry.addProperty("extra_notes", DEFAULT_EXTRA_NOTES);
        entry.addProperty("note_interval_ticks", DEFAULT_NOTE_INTERVAL);
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        // Scudo per nota: base + % del mana massimo, durata 100 tick.
        addShieldDefaults(entry, "shield", 3.0, 4.0, 100);
        // Slow defaults: 20 ticks at amplifier 0, which the milestone shows as level I.
        entry.addProperty("slow_duration_ticks", DEFAULT_SLOW_TICKS);
        entry.addProperty("slow_amplifier", DEFAULT_SLOW_AMPLIFIER);
    }

    public int getNoteCount(int spellLevel) {
        // Config gives at least 1 note, the milestone adds a non-negative extra, and the total is
        // capped at 12. With defaults, 3 + 1 = 4 after level 10; a configured 15 notes returns 12.
        int n = Math.max(1, cfgInt("notes", DEFAULT_NOTES));
        if (hasMilestone(MILESTONE_EXTRA_NOTE, spellLevel)) {
            n += Math.max(0, cfgInt("extra_notes", DEFAULT_EXTRA_NOTES));
        }
        return Math.min(12, n);
    }

    /**
     * Floored at 1 tick; with the default 5, the held-object linger is 3 * 5 + 6 = 21 ticks.
     */
    public int getNoteIntervalTicks() { return Math.max(1, cfgInt("note_interval_ticks", DEFAULT_NOTE_INTERVAL)); }
    /** Velocità della nota, in blocchi/tick. */
    public float getProjectileSpeed() { return (float) Math.max(0.1, cfg("projectile_speed_blocks_per_tick", DEFAULT_SPEED)); }
    /**
     * Both slow values are floored at 0, so amplifier 0 stays the weakest level.
     */
    public int getSlowTicks() { return Math.max(0, cfgInt("slow_duration_ticks", DEFAULT_SLOW_TICKS)); }
    public int getSlowAmplifier() { return Math.max(0, cfgInt("slow_amplifier", DEFAULT_SLOW_AMPLIFIER)); }

    /** Scudo magico di una nota (vedi {@link BardSpellDefinition}). */
    public double shieldPerNote(Player bard, int spellLevel) {
        // Delegates with the "shield" prefix and fallbacks 3.0 and 4.0, the same values passed to
        // addShieldDefaults.
        return shieldAmount(bard, spellLevel, "shield", 3.0, 4.0);
    }

    /**
     * The fallback of 100 ticks matches the duration given to addShieldDefaults.
     */
    public int getShieldDurationTicks() { return Math.max(1, cfgInt("shield_duration_ticks", 100)); }

    /** Dà lo scudo di una nota al bardo stesso. */
    public void giveStaccatoShield(ServerPlayer bard, int spellLevel) {
        // The bard is passed as both source and recipient of the shield.
        giveShield(bard, bard, shieldPerNote(bard, spellLevel), getShieldDurationTicks(), true, 0, 0);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // Level 10 unlocks extra notes and level 20 the slow effect.
        m.addProperty("10", MILESTONE_EXTRA_NOTE);
        m.addProperty("20", MILESTONE_SLOW);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_NOTE.equals(effectId)) {
            // Shows the configured extra notes with the same floor as getNoteCount, but without
            // the 12-note cap.
            return Component.m_237110_("spell.aylelrpgspells.staccato.milestone.extra_note",
                    Math.max(0, cfgInt("extra_notes", DEFAULT_EXTRA_NOTES)));
        }
        if (MILESTONE_SLOW.equals(effectId)) {
            // Amplifier 0 is shown as toRoman(1); the default 20 ticks are shown as 1 second.
            return Component.m_237110_("spell.aylelrpgspells.staccato.milestone.slow",
                    toRoman(getSlowAmplifier() + 1), fmt(getSlowTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Recomputes the shield base and max-mana percent separately for display, adding
        // steps(spellLevel) times the per-level values with 0.1 fallbacks; each is clamped at 0.
        double shield = Math.max(0.0, cfg("shield_base", 3.0) + steps(spellLevel) * cfg("shield_base_per_level", 0.1));
        double pct = Math.max(0.0, cfg("shield_max_mana_percent", 4.0)
                + steps(spellLevel) * cfg("shield_max_mana_percent_per_level", 0.1));
        return List.of(Component.m_237110_("spell.aylelrpgspells.staccato.grimoire.shield",
                fmt(shield), fmt(pct), fmt(getShieldDurationTicks() / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Placeholders take the note count for this level and the formatted range.
        return new Object[]{getNoteCount(spellLevel), fmt(getProjectileRange(spellLevel))};
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The count and interval are evaluated once here and passed on, so config changes during a
        // burst don't affect it.
        BardSpellManager.startStaccato(player, this, spellLevel, getNoteCount(spellLevel), getNoteIntervalTicks());
    }

    /** Suono di una nota: il tono sale a ogni nota e ricomincia ogni quattro. */
    public void playNoteSound(ServerPlayer player, int index) {
        // Pitch rises by 0.06 for each note and repeats every four: index 0 gives 1.0, 3 gives
        // 1.18, 4 gives 1.0 again.
        float pitch = 1.0F + 0.06F * (index % 4);
        // The sound plays at the caster's position at volume 0.9 with a null first argument.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.STACCATO_NOTE.get(),
                SoundSource.PLAYERS, 0.9F, pitch);
    }

    /** Polvere rosa dell'impatto di una nota. */
    private static final DustParticleOptions PINK = new DustParticleOptions(
            new Vector3f(1.0F, 0.44F, 0.71F), 0.9F);

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Twelve pink particles at 30-degree steps, each with a horizontal speed of 0.14 outward
        // in a ring.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            level.m_7106_(PINK, x, y, z, Math.cos(a) * 0.14, (level.f_46441_.m_188500_() - 0.3) * 0.1, Math.sin(a) * 0.14);
        }
        // One more particle 0.3 above the impact point.
        level.m_7106_(ParticleTypes.f_123758_, x, y + 0.3, z, 0.37, 0.0, 0.0);
    }

    /**
     * Private so that INSTANCE is the only instance.
     */
    private StaccatoSpellDefinition() {}
}
