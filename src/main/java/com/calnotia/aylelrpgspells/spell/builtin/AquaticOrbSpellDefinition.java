/*
 * Defines the aquatic orb spell as a single shared ISpellDefinition with fixed identity, element,
 * level and damage defaults. Mana, hunger, cooldown and projectile speed are read through
 * JsonConfigManager under the spell's ID. When the cast finishes, onCastComplete builds an
 * AquaticOrbProjectile, aims it from the caster's right hand through SpellProjectileLauncher, and
 * caps how far it travels. It then sends a SpellCastEffectPacket to nearby players and only after
 * that adds the orb to the level. The two particle hooks are separate: one draws the burst at a
 * point, the other plays the impact sound and the water crown.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.AquaticOrbProjectile;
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

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Aquatic orb, in-world projectile version: the caster channels for 1 second, then a
 * water orb spawns from their right hand (snapshot-locked direction) and flies toward where
 * they aimed until it reaches max range. On impact it bursts in a swirl of light water.
 */
public class AquaticOrbSpellDefinition implements ISpellDefinition {

	/**
	 * The private constructor below makes this the only instance, so every caller shares one
	 * definition object.
	 */
	public static final AquaticOrbSpellDefinition INSTANCE = new AquaticOrbSpellDefinition();
	public static final String ID = "aquatic_orb";
	/**
	 * List.of gives an immutable list, and getAllowedCardIds hands back this same list rather than
	 * a copy.
	 */
	public static final List<String> ALLOWED_CARD_IDS = List.of("mage_eau");

	/** Default in-world speed: blocks per game tick. Config: projectile_speed_blocks_per_tick. */
	private static final double DEFAULT_SPEED = 0.7;

	private AquaticOrbSpellDefinition() {}

	@Override public String getId() { return ID; }
	@Override public String getNameKey() { return "spell.aylelrpgspells.aquatic_orb.name"; }
	@Override public String getDescriptionKey() { return "spell.aylelrpgspells.aquatic_orb.desc"; }
	@Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.aquatic_orb.grimoire_desc"; }
	@Override public SpellElementType getElement() { return SpellElementType.EAU; }
	@Override public Item getSpellItem() { return ModItems.AQUATIC_ORB_BOOK.get(); }
	@Override public int getRequiredLevel() { return 1; }
	/**
	 * The third argument is the fallback used when the config has no value. The cooldown fallback
	 * of 160 ticks is 8 seconds at the 20 ticks per second implied by the cast time.
	 */
	@Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 10); }
	@Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
	@Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160); }

	@Override
	public int getCastDurationTicks() {
		return 20; // 1 second cast
	}

	@Override public double getDefaultBaseDamage() { return 13.8; }
	@Override public double getDefaultRatioPercent() { return 151.8; }
	@Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
	@Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
	@Override public double getDefaultStandaloneBaseDamage() { return 6.9; }

	/** Previous tuning defaults. */
	@Override
	public Map<String, Double> getLegacyDefaultValues() {
		// Map.of returns an immutable map of earlier values for the same config keys. For example,
		// the old cooldown of 200 ticks compares with the current 160.
		return Map.of(
		        "base_damage", 12.0,
		        "ratio_percent", 132.0,
		        "standalone_base_damage", 6.0,
		        "cooldown_ticks", 200.0); // 10s — previous config default
	}

	@Override public double getDefaultProjectileRange() { return 24.0; }
	@Override public String getDefaultCastAnimation() { return "cast_channel"; }

	/** Strong pushback: the orb launches its target. */
	@Override public double getDefaultKnockbackStrength() { return 0.6; }

	@Override
	public void addSpecificConfigDefaults(JsonObject entry) {
		// Writes the speed under the same key that getProjectileSpeed reads, so the default
		// appears in the config entry next to the shared keys.
		entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
	}

	/** In-world projectile speed in blocks per tick (never below 0.05). */
	public float getProjectileSpeed() {
		// Clamps the configured speed from below. A configured 0.01 becomes 0.05, and a missing
		// value gives 0.7.
		return (float) Math.max(0.05, JsonConfigManager.getSpellDouble(ID, "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
	}

	/** Milestone (10): the orb's impact launches its target. */
	@Override
	public JsonObject getDefaultMilestones() {
		JsonObject milestones = new JsonObject();
		// Keys are spell levels as strings and values are effect ids. "knockback" is the id that
		// getMilestoneDescription recognises.
		milestones.addProperty("10", "knockback");
		return milestones;
	}

	@Override
	public Component getMilestoneDescription(String effectId) {
		if ("knockback".equals(effectId)) {
			return Component.m_237115_("spell.aylelrpgspells.aquatic_orb.milestone.knockback");
		}
		// Any effect id other than knockback falls back to the interface's default description.
		return ISpellDefinition.super.getMilestoneDescription(effectId);
	}

	@Override
	public Object[] getDescriptionArgs() {
		// The no-level variant describes the spell as it is at level 1.
		return getDescriptionArgs(1);
	}

	@Override
	public Object[] getDescriptionArgs(int spellLevel) {
		return new Object[] { fmt(getProjectileRange(spellLevel)) }; // %1$s = max range (blocks)
	}

	private static String fmt(double value) {
		// Whole numbers print without decimals and the rest print with one decimal in the root
		// locale. For example, 24.0 becomes "24" and 12.5 stays "12.5".
		return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
	}

	@Override
	public void onCastComplete(ServerPlayer player, int spellLevel) {
		Level level = player.m_9236_();
		if (level.m_5776_()) {
			return;
		}

		AquaticOrbProjectile orb = new AquaticOrbProjectile(level, player, spellLevel);
		// This one range value feeds both the aim and the fade distance, so the orb's flight
		// length matches what the description shows.
		double range = getProjectileRange(spellLevel);

		// Locked aim: spawns at the right hand, flies straight toward where the caster looked.
		Vec3 start = SpellProjectileLauncher.shootLockedFromRightHand(player, orb, range, getProjectileSpeed());
		// With a range of 24, the orb fades 25 blocks from the start point returned by the
		// launcher.
		orb.setRange(start, range + 1.0); // +1 so it only fades after the full max range

		// Cast burst (water geyser) at the caster.
		ModNetwork.CHANNEL.send(
		        PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
		                player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0D, level.m_46472_())),
		        new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));

		// The orb is added to the level last, after its aim and range are set and the burst packet
		// has been sent.
		level.m_7967_(orb);
	}

	// ===== Cast sound =====

	@Override public SoundEvent getCastSound() { return ModSounds.MAGE_AQUATIC_ORB_CAST.get(); }
	@Override public float getCastSoundVolume() { return 1.0F; }
	@Override public float getCastSoundPitch() { return 1.0F; }

	/**
	 * Each dust option is an RGB colour with components from 0 to 1, followed by a particle size:
	 * 0.9 here and 1.1 for FOAM.
	 */
	private static final DustParticleOptions LIGHT_WATER = new DustParticleOptions(new Vector3f(0.62F, 0.91F, 1.0F), 0.9F);
	private static final DustParticleOptions FOAM = new DustParticleOptions(new Vector3f(0.87F, 0.97F, 1.0F), 1.1F);

	@Override
	public void spawnCastParticles(Level level, double x, double y, double z) {
		// Light water geyser rising from the ground.
		for (int i = 0; i < 6; i++) {
			// Six particles are spread within ±0.25 blocks horizontally, 0.2 below the given y,
			// with no motion.
			level.m_7106_(ParticleTypes.f_123769_,
			        x + (level.f_46441_.m_188500_() - 0.5) * 0.5, y - 0.2, z + (level.f_46441_.m_188500_() - 0.5) * 0.5,
			        0, 0, 0);
		}
		for (int i = 0; i < 3; i++) {
			// Three dust particles are spread within ±0.2 horizontally and between 0.2 below and
			// 0.1 above y, each drifting up at 0.02.
			level.m_7106_(LIGHT_WATER,
			        x + (level.f_46441_.m_188500_() - 0.5) * 0.4, y + level.f_46441_.m_188500_() * 0.3 - 0.2,
			        z + (level.f_46441_.m_188500_() - 0.5) * 0.4,
			        0, 0.02, 0);
		}
	}

	@Override
	public void spawnImpactParticles(Level level, double x, double y, double z) {
		// The pitch varies randomly between 0.95 and 1.05 so repeated impacts do not sound
		// identical.
		level.m_7785_(x, y, z, ModSounds.MAGE_AQUATIC_ORB_IMPACT.get(), SoundSource.PLAYERS,
		        1.0F, 0.95F + level.f_46441_.m_188501_() * 0.1F, false);

		// Light-water "crown": rapid circular scatter + foam puffs.
		int crown = 28;
		for (int i = 0; i < crown; i++) {
			// Spaces the particles evenly around a circle. With 28 steps, each step is 2π/28,
			// about 12.9 degrees.
			double a = 2 * Math.PI * i / crown;
			// The outward speed is random between 0.18 and 0.32.
			double speed = 0.18 + level.f_46441_.m_188500_() * 0.14;
			level.m_7106_(ParticleTypes.f_123769_, x, y, z, Math.cos(a) * speed, 0, Math.sin(a) * speed);
			// Foam starts 0.3 blocks out along the same angle and moves outward at 60% of that
			// speed, rising at 0.12 to 0.22.
			level.m_7106_(FOAM, x + Math.cos(a) * 0.3, y, z + Math.sin(a) * 0.3,
			        Math.cos(a) * speed * 0.6, 0.12 + level.f_46441_.m_188500_() * 0.1, Math.sin(a) * speed * 0.6);
		}
		for (int i = 0; i < 6; i++) {
			// Six puffs are scattered in a cube of ±0.3 blocks around the impact point, drifting
			// up at 0.05.
			level.m_7106_(ParticleTypes.f_123772_,
			        x + (level.f_46441_.m_188500_() - 0.5) * 0.6, y + (level.f_46441_.m_188500_() - 0.5) * 0.6,
			        z + (level.f_46441_.m_188500_() - 0.5) * 0.6, 0, 0.05, 0);
		}
	}

	@Override
	public List<String> getExtraTooltipLines() {
		return List.of("spell.aylelrpgspells.aquatic_orb.tooltip.classes");
	}

	/** Icon texture of this spell. */
	@Override
	public ResourceLocation getIconTexture() {
		return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/aquatic_orb.png");
	}

	@Override
	public List<String> getAllowedCardIds() {
		return ALLOWED_CARD_IDS;
	}
}
