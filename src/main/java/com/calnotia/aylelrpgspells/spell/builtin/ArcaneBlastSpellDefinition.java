/*
 * Configures arcane blast as a single MageElementalSpellDefinition by passing its costs, timings,
 * damage numbers, aim range, animation and a true flag to the parent constructor. Two extra
 * features hang on milestones 10 and 20: shards and surcharge. Both are tuned by clamped config
 * values whose defaults addSpecificConfigDefaults writes. The gameplay hooks only delegate to
 * ArcaneSpellManager: a press before the cast tries a surcharge, choosing a target marks it, and
 * cast fires the blast, passing this definition so the manager can read these getters.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcaneSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Arcane Blast — arcane single-target blast. Milestones add shards splashing around the
 * target and a surcharge; a press before the cast may trigger the surcharge. The effects
 * are handled by {@link ArcaneSpellManager}.
 */
public class ArcaneBlastSpellDefinition extends MageElementalSpellDefinition {

	public static final ArcaneBlastSpellDefinition INSTANCE = new ArcaneBlastSpellDefinition();
	public static final String ID = "arcane_blast";

	public static final String MILESTONE_SHARDS = "arcane_blast_shards";
	public static final String MILESTONE_SURCHARGE = "arcane_blast_surcharge";

	private ArcaneBlastSpellDefinition() {
		super(
		        ID,
		        SpellElementType.ARCANE,
		        10,     // mana
		        2,      // hunger
		        160,    // base cooldown ticks (8s)
		        15,     // cast time ticks (0.75s)
		        13.0,   // base damage
		        140.0,  // ratio %
		        6.5,
		        24.0,   // max aim range
		        "cast_frost_bolt", // attack animation
		        true    // locks the target on click
		);
	}

	/** Previous tuning defaults. */
	@Override
	public Map<String, Double> getLegacyDefaultValues() {
		// These are earlier values for the same keys. The old cooldown of 80 ticks compares with
		// the current 160.
		return Map.of(
		        "cooldown_ticks", 80.0,
		        "base_damage", 8.0,
		        "ratio_percent", 80.0,
		        "standalone_base_damage", 4.0);
	}

	@Override
	public Item getSpellItem() {
		return ModItems.ARCANE_BLAST_BOOK.get();
	}

	@Override
	public void addSpecificConfigDefaults(JsonObject entry) {
		// These keys and fallbacks must match the ones read by the four getters below, or the
		// written defaults and the values actually used would differ.
		entry.addProperty("shards_radius_blocks", 2.0);
		entry.addProperty("shards_damage_percent", 30.0);
		entry.addProperty("surcharge_chance_percent", 15.0);
		entry.addProperty("surcharge_min_charges", 4);
	}

	/**
	 * Clamps the radius to the range 0.5 to 6 blocks. A configured 10 gives 6.0, and 0.2 gives
	 * 0.5.
	 */
	public double getShardsRadius() { return Math.max(0.5, Math.min(6.0, num("shards_radius_blocks", 2.0))); }
	public double getShardsPercent() { return Math.max(0.0, num("shards_damage_percent", 30.0)); }
	/**
	 * Clamps the chance to the range 0 to 100 percent. A configured 120 gives 100, and -5 gives 0.
	 */
	public double getSurchargeChance() { return Math.max(0.0, Math.min(100.0, num("surcharge_chance_percent", 15.0))); }
	/**
	 * At least one charge is always required, so a configured 0 becomes 1.
	 */
	public int getSurchargeMinCharges() { return Math.max(1, whole("surcharge_min_charges", 4)); }

	/** Milestone 10: shards, milestone 20: surcharge. */
	@Override
	public JsonObject getDefaultMilestones() {
		JsonObject m = new JsonObject();
		m.addProperty("10", MILESTONE_SHARDS);
		m.addProperty("20", MILESTONE_SURCHARGE);
		return m;
	}

	@Override
	public Component getMilestoneDescription(String effectId) {
		if (MILESTONE_SHARDS.equals(effectId)) {
			// The shards text receives the radius first and then the damage percent, both
			// formatted.
			return milestone("shards", fmt(getShardsRadius()), fmt(getShardsPercent()));
		}
		if (MILESTONE_SURCHARGE.equals(effectId)) {
			// The surcharge text receives the minimum charge count unformatted, followed by the
			// formatted chance.
			return milestone("surcharge", getSurchargeMinCharges(), fmt(getSurchargeChance()));
		}
		return super.getMilestoneDescription(effectId);
	}

	@Override
	public Object[] getDescriptionArgs(int spellLevel) {
		// Overrides the argument list with only the aim range for this level.
		return new Object[] { fmt(getProjectileRange(spellLevel)) }; // %1$s = aim range
	}

	/** Surcharge attempt on a press before the cast. */
	@Override
	public boolean onPressBeforeCast(ServerPlayer player, int spellLevel, int slotIndex) {
		// The boolean returned here is whatever trySurcharge reports for this press.
		return ArcaneSpellManager.trySurcharge(player, this, spellLevel);
	}

	/** Marks the chosen target for the duration of the cast. */
	@Override
	protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
		// The mark lasts getCastTimeTicks(), so it spans exactly the cast that targeted this
		// entity.
		ArcaneSpellManager.markBlast(player, target, getCastTimeTicks());
	}

	/** Fires the blast through {@link ArcaneSpellManager}. */
	@Override
	protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
		// Passes this definition along so the manager can read the shard and surcharge settings
		// above.
		ArcaneSpellManager.castBlast(player, this, spellLevel, target);
	}

	@Override
	public SoundEvent getCastSound() {
		return SoundEvents.f_144243_;
	}

	@Override
	public float getCastSoundVolume() {
		return 1.0F;
	}

	@Override
	public float getCastSoundPitch() {
		return 0.8F;
	}
}
