/*
 * Arrow rain aims at a point up to the configured range and finds the ground below it. Once the
 * cast finishes, it hands that center, with the radius, wave count and timing, to
 * ArcherSpellManager.startRain. The same ground search runs twice: first in getCastBlockedMessage
 * to refuse a cast with no target, then again in onCastComplete after the 20-tick cast. Level 10
 * widens the zone and level 20 adds a slow; the slow is passed as zero percent and zero ticks
 * until it is unlocked.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcherSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Chuva de flechas: marca uma zona no local mirado e dispara ondas sucessivas sobre ela. */
public class ArrowRainSpellDefinition extends ArcherSpellDefinition {
    public static final ArrowRainSpellDefinition INSTANCE = new ArrowRainSpellDefinition();
    public static final String ID = "arrow_rain";
    public static final String MILESTONE_WIDE = "wide";
    public static final String MILESTONE_SLOW = "slow";

    private ArrowRainSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.ARROW_RAIN_BOOK.get(); }
    @Override protected int defaultCost() { return 30; }
    @Override protected int defaultCooldownTicks() { return 500; }
    @Override public int getCastDurationTicks() { return 20; }
    @Override public String getDefaultCastAnimation() { return "cast_arrow_rain"; }

    @Override public double getDefaultBaseDamage() { return 5.75D; }
    @Override public double getDefaultRatioPercent() { return 46.0D; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1D; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1D; }
    @Override public double getDefaultStandaloneBaseDamage() { return 2.3D; }
    /**
     * These are the legacy defaults for three keys, and they differ from the current defaults
     * above; for example, base damage is 5.0 here against 5.75.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 5.0D, "ratio_percent", 40.0D,
                "standalone_base_damage", 2.0D);
    }
    @Override public double getDefaultXpMultiplier() { return 0.3D; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", 24.0D);
        entry.addProperty("radius_blocks", 2.0D);
        entry.addProperty("wide_radius_blocks", 3.0D);
        entry.addProperty("waves", 4);
        entry.addProperty("first_wave_delay_ticks", 10);
        entry.addProperty("wave_interval_ticks", 10);
        entry.addProperty("slow_percent", 20);
        entry.addProperty("slow_duration_ticks", 30);
    }

    /**
     * Range has only a lower bound of 4 blocks. Waves, first delay and interval are floored at 1,
     * so at least one wave is requested and no delay is zero.
     */
    public double getRange() { return Math.max(4.0D, cfg("range_blocks", 24.0D)); }
    public int getWaves() { return Math.max(1, cfgInt("waves", 4)); }
    public int getFirstWaveDelay() { return Math.max(1, cfgInt("first_wave_delay_ticks", 10)); }
    public int getWaveInterval() { return Math.max(1, cfgInt("wave_interval_ticks", 10)); }
    public double getRadius(int spellLevel) {
        // The wide milestone switches to its own config key rather than scaling the base radius.
        // Either value is then clamped to 0.5–12 blocks.
        double radius = hasMilestone(MILESTONE_WIDE, spellLevel) ? cfg("wide_radius_blocks", 3.0D) : cfg("radius_blocks", 2.0D);
        return Math.max(0.5D, Math.min(12.0D, radius));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_WIDE);
        milestones.addProperty("20", MILESTONE_SLOW);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The radius is doubled to a diameter for display, so the default of 3 shows as 6. The
        // slow duration is shown in seconds, so 30 ticks reads as 1.5.
        if (MILESTONE_WIDE.equals(effectId)) return Component.m_237110_("spell.aylelrpgspells.arrow_rain.milestone.wide", fmt(cfg("wide_radius_blocks", 3.0D) * 2.0D));
        if (MILESTONE_SLOW.equals(effectId)) return Component.m_237110_("spell.aylelrpgspells.arrow_rain.milestone.slow", cfgInt("slow_percent", 20), fmt(cfgInt("slow_duration_ticks", 30) / 20.0D));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Total rain time is the first delay plus one interval for each later wave. With the
        // defaults, 10 + 10 × 3 = 40 ticks, which shows as 2 seconds. A radius of 2 shows as a
        // 4-block zone.
        return List.of(Component.m_237110_("spell.aylelrpgspells.arrow_rain.grimoire.zone",
                fmt(getRadius(spellLevel) * 2.0D), getWaves(), fmt((getFirstWaveDelay() + getWaveInterval() * (getWaves() - 1)) / 20.0D), fmt(getRange())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] { fmt(getRange()), fmt(getRadius(spellLevel) * 2.0D), getWaves() };
    }

    private Vec3 findRainCenter(ServerPlayer player) {
        Vec3 aim = SpellProjectileLauncher.aimPoint(player, getRange());
        // Casts a block ray from half a block above the aim point to 12 blocks below it, stopping
        // on colliding blocks or any fluid. The center therefore lands on the ground or fluid
        // surface beneath the aimed point. A miss means nothing solid lies in that column, and the
        // method returns null.
        BlockHitResult ground = player.m_9236_().m_45547_(new ClipContext(aim.m_82520_(0.0D, 0.5D, 0.0D), aim.m_82520_(0.0D, -12.0D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        return ground.m_6662_() == HitResult.Type.MISS ? null : ground.m_82450_();
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // The bow check takes precedence. A missing ground center is reported as "no target" only
        // when the bow check passes.
        Component bow = super.getCastBlockedMessage(player, spellLevel);
        if (bow != null) return bow;
        return findRainCenter(player) == null ? Component.m_237110_("message.aylelrpgspells.cast.no_target", Component.m_237115_(getNameKey())) : null;
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Vec3 center = findRainCenter(player);
        // The ground is searched again at completion. If none is found, the cast ends with nothing
        // started and no message.
        if (center == null) return;
        boolean slow = hasMilestone(MILESTONE_SLOW, spellLevel);
        ArcherSpellManager.startRain(player, this, spellLevel, center, getRadius(spellLevel), getWaves(),
                getFirstWaveDelay(), getWaveInterval(), slow ? cfgInt("slow_percent", 20) : 0,
                slow ? cfgInt("slow_duration_ticks", 30) : 0);
    }
}
