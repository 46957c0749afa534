/*
 * Configures the Paladin's thrown hammer: the constructor passes fixed base values to
 * PaladinSpellDefinition, and its config defaults add throw, rebound and slow tuning keys. Getters
 * read those keys through the inherited num and whole helpers, with lower bounds applied. Casting
 * plays the throw gesture, then hands the real throw, with this definition and the level, to
 * PaladinSpellManager.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Marteau du Jugement. Le Paladin lance un marteau projectile ({@code hammer_speed_blocks_per_tick},
 * lance apres {@code throw_delay_ticks}). Palier 10 : rebond jusqu'a {@code rebound_range} avec
 * {@code rebound_damage_percent} % des degats. Palier 20 : {@code slow_ticks} de lenteur.
 */
public class JudgmentHammerSpellDefinition extends PaladinSpellDefinition {

    /**
     * Built during static init, before ID's line. That works only because ID is a compile-time
     * constant inlined into super(ID, ...); a non-constant ID would still be null here.
     */
    public static final JudgmentHammerSpellDefinition INSTANCE = new JudgmentHammerSpellDefinition();
    public static final String ID = "judgment_hammer";

    public static final String MILESTONE_REBOUND = "judgment_hammer_rebound";
    public static final String MILESTONE_SLOW = "judgment_hammer_slow";

    private JudgmentHammerSpellDefinition() {
        super(ID, 12, 2, 160,
                0, 8.0, 100.0,
                6.0, 20.0,
                0.0, 0.0,
                "cast_skull_throw_right", true);
    }

    @Override
    public Item getSpellItem() { return ModItems.JUDGMENT_HAMMER_BOOK.get(); }

    @Override
    protected void addPaladinConfigDefaults(JsonObject e) {
        // These defaults must match the fallbacks in the getters below, so a fresh config and a
        // missing key give the same hammer.
        e.addProperty("hammer_speed_blocks_per_tick", 1.2);
        e.addProperty("throw_delay_ticks", 5);
        e.addProperty("rebound_range", 6.0);
        e.addProperty("rebound_damage_percent", 70.0);
        e.addProperty("slow_ticks", 40);
        e.addProperty("slow_amplifier", 1);
    }

    /**
     * The lower bounds keep bad config usable: speed at least 0.3 blocks per tick, delay, range,
     * percent and amplifier never negative, and slow at least 1 tick.
     */
    public double getSpeed() { return Math.max(0.3, num("hammer_speed_blocks_per_tick", 1.2)); }
    public int getThrowDelayTicks() { return Math.max(0, whole("throw_delay_ticks", 5)); }
    public double getReboundRange() { return Math.max(0.0, num("rebound_range", 6.0)); }
    public double getReboundPercent() { return Math.max(0.0, num("rebound_damage_percent", 70.0)); }
    public int getSlowTicks() { return Math.max(1, whole("slow_ticks", 40)); }
    public int getSlowAmplifier() { return Math.max(0, whole("slow_amplifier", 1)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_REBOUND);
        m.addProperty("20", MILESTONE_SLOW);
        return m;
    }

    @Override
    public net.minecraft.network.chat.Component getMilestoneDescription(String effectId) {
        if (MILESTONE_REBOUND.equals(effectId)) return milestone("rebound", fmt(getReboundRange()), fmt(getReboundPercent()));
        // Shows the slow as 15% per amplifier step: amplifier 1 gives 30. Duration is in seconds,
        // so 40 ticks gives 2.0 before fmt.
        if (MILESTONE_SLOW.equals(effectId)) return milestone("slow", fmt((getSlowAmplifier() + 1) * 15.0), fmt(getSlowTicks() / 20.0));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The only argument is the projectile range for that level, from the inherited
        // getProjectileRange.
        return new Object[]{fmt(getProjectileRange(spellLevel))};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, net.minecraft.world.entity.LivingEntity target) {
        // Geste de lancer, puis lancer du marteau.
        com.calnotia.aylelrpgspells.handler.SpellCastManager.broadcastGesture(player, getCastAnimation());
        // The gesture is broadcast before the throw, and the throw delay is handled inside the
        // manager call, not here.
        com.calnotia.aylelrpgspells.handler.PaladinSpellManager.throwJudgmentHammer(
                player, this, spellLevel, target);
    }

    @Override public net.minecraft.sounds.SoundEvent getCastSound() {
        return net.minecraft.sounds.SoundEvents.f_11739_;
    }

    /**
     * Played at 0.7 volume with a high 1.6 pitch.
     */
    @Override public float getCastSoundVolume() { return 0.7F; }
    @Override public float getCastSoundPitch() { return 1.6F; }
}
