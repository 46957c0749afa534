/*
 * Defines the paladin-only Holy Hammer spell as a single shared definition object. Cost, damage
 * and radius defaults live here; mana, hunger, cooldown and every heal setting are read from the
 * JSON spell config on each call, so config changes apply without any caching in this class. When
 * casting finishes, onCastComplete hands the player, this definition and the spell level to
 * HolyHammerEntity.spawn. Milestones map level 10 to stun and level 20 to the wide zone, and
 * getZoneRadius picks the zone size by asking hasMilestone about the latter.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.HolyHammerEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Marteau sacré (Paladin). L'entité {@link HolyHammerEntity} porte la frappe ; l'onde de la zone
 * d'impact soigne les alliés du lanceur. Au palier lv.20 la zone est élargie.
 */
public class HolyHammerSpellDefinition implements ISpellDefinition {

	/**
	 * Only instance, since the constructor is private; callers share it.
	 */
	public static final HolyHammerSpellDefinition INSTANCE = new HolyHammerSpellDefinition();
	public static final String ID = "holy_hammer";
	/**
	 * List.of gives an immutable list, and getAllowedCardIds returns it directly, so callers
	 * cannot alter the allowed cards.
	 */
	public static final List<String> ALLOWED_CARD_IDS = List.of("paladin");

	/** Palier lv.20 : étend le rayon de la zone d'impact. */
	public static final String MILESTONE_WIDE = "holy_hammer_wide";

	private HolyHammerSpellDefinition() {}

	@Override public String getId() { return ID; }
	@Override public String getNameKey() { return "spell.aylelrpgspells.holy_hammer.name"; }
	@Override public String getDescriptionKey() { return "spell.aylelrpgspells.holy_hammer.desc"; }
	@Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.holy_hammer.grimoire_desc"; }
	@Override public SpellElementType getElement() { return SpellElementType.LUMIERE; }
	@Override public Item getSpellItem() { return ModItems.HOLY_HAMMER_BOOK.get(); }
	@Override public int getRequiredLevel() { return 1; }
	/**
	 * The third argument is the fallback used when the config entry lacks that key.
	 */
	@Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 30); }
	@Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
	@Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 500); }

	/**
	 * Cast time is fixed here and not read from config, unlike the costs above.
	 */
	@Override public int getCastDurationTicks() { return 20; }

	/** Dégâts physiques. */
	@Override public boolean isDefaultPhysical() { return true; }

	// ── Dégâts directs ──
	@Override public double getDefaultBaseDamage() { return 13.8; }
	@Override public double getDefaultRatioPercent() { return 150.0; }
	@Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
	@Override public double getDefaultRatioPercentPerLevel() { return 0.1; }

	@Override public double getDefaultStandaloneBaseDamage() { return 11.04; }
	@Override public double getDefaultSecondaryBaseDamage() { return 0D; }
	@Override public double getDefaultSecondaryRatioPercent() { return 0D; }

	@Override
	public Map<String, Double> getLegacyDefaultValues() {
		// These legacy values differ from the current defaults: ratio_percent is 165.6 instead of
		// 150.0, and there is a secondary hit of 6.9 plus 165.6 % where the current secondary
		// values are all zero.
		return Map.of(
			"ratio_percent", 165.6,
			"secondary_base_damage", 6.9,
			"secondary_ratio_percent", 165.6,
			"secondary_base_damage_per_level", 0.1,
			"secondary_ratio_percent_per_level", 0.1);
	}

	@Override public double getDefaultSecondaryBaseDamagePerLevel() { return 0D; }
	@Override public double getDefaultSecondaryRatioPercentPerLevel() { return 0D; }
	/** Rayon d'impact. */
	@Override public double getDefaultSplashRadius() { return 2.5; }
	@Override public double getDefaultSplashDamagePercent() { return 100D; }
	@Override public double getDefaultProjectileRange() { return 3.2; }

	@Override public String getDefaultCastAnimation() { return "cast_smite"; }

	/** Durée de l'étourdissement (palier « stun »). */
	@Override public int getDefaultStunDurationTicks() { return 20; }

	@Override
	public JsonObject getDefaultMilestones() {
		JsonObject milestones = new JsonObject();
		// Keys are spell levels written as strings; the values are the milestone effect ids
		// unlocked at that level.
		milestones.addProperty("10", "stun");
		milestones.addProperty("20", MILESTONE_WIDE);
		return milestones;
	}

	@Override
	public JsonObject getLegacyDefaultMilestones() {
		// The legacy set has only the level 10 stun, without the wide zone.
		JsonObject milestones = new JsonObject();
		milestones.addProperty("10", "stun");
		return milestones;
	}

	@Override
	public net.minecraft.network.chat.Component getMilestoneDescription(String effectId) {
		// Only the wide milestone gets custom text, filled with the configured radius, such as
		// "3.5"; every other id falls back to the interface default.
		if (MILESTONE_WIDE.equals(effectId)) {
			return net.minecraft.network.chat.Component.m_237110_(
				"spell.aylelrpgspells.holy_hammer.milestone.wide", fmt(getWideRadius()));
		}
		return ISpellDefinition.super.getMilestoneDescription(effectId);
	}

	@Override
	public void addSpecificConfigDefaults(JsonObject entry) {
		// The _heal_comment entry is plain text for whoever edits the config; the other keys must
		// match the names read through num below, or the fallbacks are used instead.
		entry.addProperty("_heal_comment", "Soin de l'onde = heal_base + heal_ratio_percent % de la puissance MAGIQUE du Paladin (+ heal_base_per_level et heal_ratio_percent_per_level par niveau), sur les allies de la zone, lui compris ; heal_can_crit : le soin peut etre critique. wide_radius : rayon de la zone au palier holy_hammer_wide.");
		entry.addProperty("heal_base", 5.0);
		entry.addProperty("heal_ratio_percent", 60.0);
		entry.addProperty("heal_base_per_level", 0.1);
		entry.addProperty("heal_ratio_percent_per_level", 0.1);
		entry.addProperty("heal_can_crit", true);
		entry.addProperty("wide_radius", 3.5);
	}

	// ── Lecture des réglages spécifiques ──

	private static double num(String key, double def) { return JsonConfigManager.getSpellDouble(ID, key, def); }

	/** Soin « plat » de l'onde au niveau donné. */
	public double getHealBase(int spellLevel) {
		// Level 1 adds nothing, so the result is 5.0; level 11 gives 5.0 + 10 × 0.1 = 6.0. The
		// inner max keeps a level of 0 or less from lowering the base, and the outer max keeps a
		// negative config from giving a negative heal.
		return Math.max(0D, num("heal_base", 5.0)
			+ (Math.max(0, spellLevel - 1) * num("heal_base_per_level", 0.1)));
	}

	/** Part de la puissance magique du lanceur convertie en soin (en %), au niveau donné. */
	public double getHealRatioPercent(int spellLevel) {
		// Same scheme as getHealBase, for example level 21 gives 60 + 20 × 0.1 = 62.0 %.
		return Math.max(0D, num("heal_ratio_percent", 60.0)
			+ (Math.max(0, spellLevel - 1) * num("heal_ratio_percent_per_level", 0.1)));
	}

	public boolean canHealCrit() { return JsonConfigManager.getSpellBoolean(ID, "heal_can_crit", true); }

	/** Rayon de la zone au palier holy_hammer_wide. */
	public double getWideRadius() { return Math.max(0.5D, num("wide_radius", 3.5)); }

	/** Rayon de la zone d'impact EFFECTIF au niveau donné (étendu par le palier lv.20). */
	public double getZoneRadius(int spellLevel) {
		// The wide radius replaces the splash radius; it is not added to it. With the defaults,
		// the zone goes from 2.5 to 3.5 once the level 20 milestone is reached, and getWideRadius
		// never returns less than 0.5.
		return hasMilestone(MILESTONE_WIDE, spellLevel) ? getWideRadius() : getSplashRadius();
	}

	/** Lignes de soin du grimoire au niveau donné. */
	@Override
	public java.util.List<net.minecraft.network.chat.Component> getExtraGrimoireStatLines(int spellLevel) {
		// The second line shows the raw per-level increments from config, without the zero clamp
		// that the two getters apply.
		return java.util.List.of(
			net.minecraft.network.chat.Component.m_237110_("spell.aylelrpgspells.paladin.grimoire.heal_zone",
				fmt(getHealBase(spellLevel)), fmt(getHealRatioPercent(spellLevel))),
			net.minecraft.network.chat.Component.m_237110_("spell.aylelrpgspells.paladin.grimoire.heal_per_level",
				fmt(num("heal_base_per_level", 0.1)), fmt(num("heal_ratio_percent_per_level", 0.1))));
	}

	/** Libellé du rayon d'impact dans le grimoire. */
	@Override
	public String getSplashDescriptionKey() { return "spell.aylelrpgspells.grimoire.zone"; }

	/** %1 portée, %2 rayon d'impact. */
	@Override
	public Object[] getDescriptionArgs() {
		// The description always uses the level 1 range and the base splash radius, never the wide
		// radius.
		return new Object[]{fmt(getProjectileRange(1)), fmt(getSplashRadius())};
	}

	private static String fmt(double value) {
		// Whole values lose their decimals (3.0 gives "3"), values with one decimal keep one (2.5
		// gives "2.5"), and the rest are rounded to two (11.04 stays "11.04"). Locale.ROOT keeps a
		// dot as the decimal separator whatever the server locale.
		if (value == Math.rint(value)) return String.valueOf((long) value);
		if ((value * 10D) == Math.rint(value * 10D)) return String.format(java.util.Locale.ROOT, "%.1f", value);
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}

	// ── Son d'incantation ──
	@Override public net.minecraft.sounds.SoundEvent getCastSound() { return net.minecraft.sounds.SoundEvents.f_11739_; }
	@Override public float getCastSoundVolume() { return 1.2F; }
	@Override public float getCastSoundPitch() { return 0.6F; }

	@Override
	public void onCastComplete(net.minecraft.server.level.ServerPlayer player, int spellLevel) {
		// The entity carries the actual strike; this method only starts it.
		HolyHammerEntity.spawn(player, this, spellLevel);
	}

	// ── Impact : anneau, gerbe dorée et éclats dans la zone ──
	private static final net.minecraft.core.particles.DustParticleOptions GOLD_DUST =
		new net.minecraft.core.particles.DustParticleOptions(
			new org.joml.Vector3f(1.0F, 0.84F, 0.4F), 1.4F);

	@Override
	public void spawnImpactParticles(net.minecraft.world.level.Level level, double x, double y, double z) {
		// No spell level reaches this method, so every effect is sized from getSplashRadius()
		// rather than getZoneRadius.
		double radius = getSplashRadius();
		// Outward ring speed grows with the radius: with 2.5 it is 0.1 per axis at full cosine or
		// sine.
		double speed = radius * 0.04;
		int ring = 64;
		for (int i = 0; i < ring; i++) {
			// 64 evenly spaced angles with a step of 2π/64 form a full circle expanding from the
			// impact point.
			double a = (2 * Math.PI * i) / ring;
			level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123810_,
				x, y + 0.15, z, Math.cos(a) * speed, 0.004, Math.sin(a) * speed);
		}
		// gerbe dorée montante
		for (int i = 0; i < 40; i++) {
			// Each random value is shifted by 0.5 before scaling, so the sparks spread on both
			// sides of the point while the vertical speed stays positive, giving the rising spray.
			level.m_7106_(GOLD_DUST, x + (level.f_46441_.m_188500_() - 0.5) * 0.6, y + 0.2,
				z + (level.f_46441_.m_188500_() - 0.5) * 0.6,
				(level.f_46441_.m_188500_() - 0.5) * 0.4, 0.2 + level.f_46441_.m_188500_() * 0.3,
				(level.f_46441_.m_188500_() - 0.5) * 0.4);
		}
		for (int i = 0; i < 24; i++) {
			// The angle and the distance are drawn separately, and the distance is scaled by the
			// radius, so the shards land inside the splash circle.
			double a = level.f_46441_.m_188500_() * Math.PI * 2;
			double r = level.f_46441_.m_188500_() * radius;
			level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123810_,
				x + Math.cos(a) * r, y + 0.1 + level.f_46441_.m_188500_() * 0.5, z + Math.sin(a) * r,
				0.0, 0.02 + level.f_46441_.m_188500_() * 0.03, 0.0);
		}
		// A single still particle marks the centre, half a block above the impact.
		level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123747_, x, y + 0.5, z, 0.0, 0.0, 0.0);
	}

	@Override
	public List<String> getExtraTooltipLines() {
		return List.of("spell.aylelrpgspells.holy_hammer.tooltip.classes");
	}

	@Override
	public ResourceLocation getIconTexture() {
		// The texture is resolved under the aylelrpgspells namespace and the path must match the
		// bundled asset.
		return new ResourceLocation("aylelrpgspells", "textures/spells/holy_hammer.png");
	}

	@Override
	public List<String> getAllowedCardIds() {
		// Returns the shared immutable list, so only paladin cards are allowed.
		return ALLOWED_CARD_IDS;
	}
}
