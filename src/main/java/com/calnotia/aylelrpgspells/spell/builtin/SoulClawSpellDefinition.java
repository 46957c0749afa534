/*
 * Defines the necromancer-only soul claw spell directly on ISpellDefinition rather than through
 * the mage base class. Every cost, range and grab value is read live from JsonConfigManager on
 * each call and clamped into fixed bounds. Completing the cast resolves an aim point from a locked
 * target or from the aim ray within the spell's range. It then broadcasts the plain or crush
 * gesture, starts SoulClawEntity at that point, and sends a cast-effect packet to players near the
 * caster. The getters that feed the entity also build the tooltip, milestone and grimoire text, so
 * they and the claw's behaviour stay in step.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.SoulClawEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Soul Claw — necromancer spell. A claw is sent toward the
 * ({@link SpellProjectileLauncher#findLockTarget locked}) target, or the aimed point if
 * nothing is locked, and grabs up to {@code max_targets} creatures within
 * {@code catch_radius_blocks}, holding them for {@code hold_ticks}.
 *
 * <p><b>Milestones</b> — level 10: {@code max_targets} raised by {@code extra_targets}.
 * Level 20: the claw crushes what it holds for {@code crush_damage_percent}.
 */
public class SoulClawSpellDefinition implements ISpellDefinition {

    /**
     * Single shared instance; the private constructor at the end prevents others.
     */
    public static final SoulClawSpellDefinition INSTANCE = new SoulClawSpellDefinition();

    public static final String ID = "soul_claw";
    /** Necromancer only. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("necromancer");

    public static final String MILESTONE_EXTRA_GRAB = "claw_extra_grab";
    public static final String MILESTONE_CRUSH = "claw_crush";

    /** Cast gesture. */
    public static final String GESTURE = "cast_soul_claw";
    /** Cast gesture with the crush milestone. */
    public static final String GESTURE_CRUSH = "cast_soul_claw_crush";

    /**
     * These defaults are used both when writing a fresh config entry and as fallbacks when a key
     * is missing, so the two always agree.
     */
    private static final double DEFAULT_CATCH_RADIUS = 2.0;
    private static final int DEFAULT_MAX_TARGETS = 3;
    private static final int DEFAULT_EXTRA_TARGETS = 2;
    private static final int DEFAULT_HOLD_TICKS = 50;     // 2.5s
    private static final double DEFAULT_CRUSH_PERCENT = 60.0;

    @Override public String getId() { return ID; }

    @Override public String getNameKey() { return "spell.aylelrpgspells.soul_claw.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.soul_claw.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.soul_claw.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.MORT; }
    @Override public Item getSpellItem() { return ModItems.SOUL_CLAW_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /**
     * Read from config on every call, so a config reload takes effect without recreating this
     * object.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 30); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 400); }

    /**
     * A zero cast duration means the cast has no wind-up delay.
     */
    @Override public int getCastDurationTicks() { return 0; }

    @Override public double getDefaultBaseDamage() { return 18.0; }
    @Override public double getDefaultRatioPercent() { return 160.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 9.0; }
    @Override public double getDefaultProjectileRange() { return 12.0; }

    /**
     * This is only the default; onCastComplete still picks the plain or crush gesture itself at
     * cast time.
     */
    @Override public String getDefaultCastAnimation() { return GESTURE; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("catch_radius_blocks", DEFAULT_CATCH_RADIUS);
        entry.addProperty("max_targets", DEFAULT_MAX_TARGETS);
        entry.addProperty("extra_targets", DEFAULT_EXTRA_TARGETS);
        entry.addProperty("hold_ticks", DEFAULT_HOLD_TICKS);
        entry.addProperty("crush_damage_percent", DEFAULT_CRUSH_PERCENT);
    }

    /**
     * Clamped to 0.5..5 blocks, so a configured 0 still catches within half a block.
     */
    public double getCatchRadius() {
        return Math.max(0.5, Math.min(5.0,
                JsonConfigManager.getSpellDouble(ID, "catch_radius_blocks", DEFAULT_CATCH_RADIUS)));
    }

    /** Creatures grabbed, plus the extra targets with the extra-grab milestone, capped at 12. */
    public int getMaxTargets(int spellLevel) {
        // The base is at least 1 before the milestone bonus is added.
        int max = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_targets", DEFAULT_MAX_TARGETS));
        if (hasMilestone(MILESTONE_EXTRA_GRAB, spellLevel)) {
            max += getExtraTargets();
        }
        // The cap is applied after the bonus. With defaults the result is 3 + 2 = 5, and a
        // configured max_targets of 20 gives 12 with or without the milestone.
        return Math.min(12, max);
    }

    private int getExtraTargets() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_targets", DEFAULT_EXTRA_TARGETS));
    }

    /**
     * Clamped to 10..200 ticks, or 0.5 to 10 s. The default of 50 shows as 2.5 seconds.
     */
    public int getHoldTicks() {
        return Math.max(10, Math.min(200, JsonConfigManager.getSpellInt(ID, "hold_ticks", DEFAULT_HOLD_TICKS)));
    }

    /**
     * Clamped to 0..300 percent, so a configured 500 crushes for 300.
     */
    public double getCrushDamagePercent() {
        return Math.max(0.0, Math.min(300.0,
                JsonConfigManager.getSpellDouble(ID, "crush_damage_percent", DEFAULT_CRUSH_PERCENT)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_GRAB);
        milestones.addProperty("20", MILESTONE_CRUSH);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_GRAB.equals(effectId)) {
            // Shows the number of extra targets, default 2, not the new total.
            return Component.m_237110_("spell.aylelrpgspells.soul_claw.milestone.claw_extra_grab",
                    getExtraTargets());
        }
        if (MILESTONE_CRUSH.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.soul_claw.milestone.claw_crush",
                    fmt(getCrushDamagePercent()));
        }
        // Unknown effect ids fall back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        double range = getProjectileRange(spellLevel);
        // The lock search uses the same range as the aim fallback, so a locked target is never
        // farther than the free-aim distance.
        LivingEntity locked = SpellProjectileLauncher.findLockTarget(player, range);
        // When nothing is locked, the claw goes to the aimed point instead, so a cast never fails
        // for lack of a target.
        Vec3 aim = locked != null
                ? locked.m_20182_()
                : SpellProjectileLauncher.aimPoint(player, range);
        boolean crush = hasMilestone(MILESTONE_CRUSH, spellLevel);
        // The gesture is broadcast before the entity exists, so nearby clients can start the
        // matching animation as the claw spawns.
        SpellCastManager.broadcastGesture(player, crush ? GESTURE_CRUSH : GESTURE);
        // The locked entity may be null; the claw then has only the aim point to work with.
        SoulClawEntity.start(player, aim, locked, spellLevel);
        // Through Forge's NEAR distributor, the effect packet reaches only players within 32
        // blocks of the caster in the caster's dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 32,
                player.m_9236_().m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));
    }

    /**
     * The level-less form describes level 1.
     */
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Order matches the translation placeholders: range, targets at this level, hold seconds.
        return new Object[]{
                fmt(getProjectileRange(spellLevel)),
                getMaxTargets(spellLevel),
                fmt(getHoldTicks() / 20.0)
        };
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Adds one grimoire line with targets, catch radius and hold seconds. With defaults below
        // level 10 it reads 3, 2 and 2.5.
        return List.of(Component.m_237110_("spell.aylelrpgspells.soul_claw.grimoire.grab",
                getMaxTargets(spellLevel), fmt(getCatchRadius()), fmt(getHoldTicks() / 20.0)));
    }

    private static String fmt(double value) {
        // Whole numbers print without decimals, so 60.0 becomes "60", and others print with one
        // decimal, so 2.5 stays "2.5". Locale.ROOT keeps the decimal point a dot whatever the
        // server's locale.
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_215750_; }
    @Override public float getCastSoundVolume() { return 0.35f; }
    @Override public float getCastSoundPitch() { return 0.6f; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.soul_claw.tooltip.classes");
    }

    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/soul_claw.png");
    }

    /**
     * Returns the shared immutable list, which contains only "necromancer".
     */
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so INSTANCE stays the only definition object.
     */
    private SoulClawSpellDefinition() {}
}
