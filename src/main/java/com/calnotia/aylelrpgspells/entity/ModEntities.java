/*
 * Declares every custom entity type of the mod as a deferred registration, and supplies attribute
 * sets for the six types that need them. Each static field gives the shared ENTITIES register a
 * name and a builder lambda. The lambda runs only when Forge fires registration for entity types,
 * so no EntityType exists while this class initializes. Forge reads the EventBusSubscriber
 * annotation and hooks onEntityAttributes to the mod bus, where it later resolves six of the
 * fields with get(). The needed order is: the register is attached to the mod bus, registration
 * fills the fields, then attribute creation reads them.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Defers all spell projectile and summon entity type registrations.
 * Also registers the attribute suppliers of the living summons via the event bus.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntities {

    /**
     * Single register shared by every field below, using the same id string as the annotation, so
     * each name passed to register becomes a path under that id. It has to be attached to the mod
     * event bus during mod construction, or none of the suppliers runs and every get() in
     * onEntityAttributes fails. Registering the same name twice on it is rejected.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "aylelrpgspells");

    // ── Spell projectiles ──────────────────────────────────────────────────

    public static final RegistryObject<EntityType<FireballProjectile>> FIREBALL_PROJECTILE =
            ENTITIES.register("fireball_projectile",
                    () -> EntityType.Builder.<FireballProjectile>m_20704_(FireballProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("fireball_projectile"));

    /**
     * First of the six types that onEntityAttributes also handles. Like the other five, its chain
     * passes 10 to m_20702_ and has no m_20717_ call, while most other entries have one.
     */
    public static final RegistryObject<EntityType<SkullSpectreEntity>> SKULL_SPECTRE =
            ENTITIES.register("skull_spectre",
                    () -> EntityType.Builder.<SkullSpectreEntity>m_20704_(SkullSpectreEntity::new, MobCategory.MISC)
                            .m_20699_(0.8f, 2.0f)
                            .m_20702_(10)
                            .m_20712_("skull_spectre"));

    /**
     * The explicit <SpellMasterEntity> argument on m_20704_ fixes the builder's type parameter, so
     * the supplier yields EntityType<SpellMasterEntity> and matches this field's RegistryObject
     * type. Compared with SKULL_SPECTRE, the chain adds m_20719_.
     */
    public static final RegistryObject<EntityType<SpellMasterEntity>> SPELL_MASTER =
            ENTITIES.register("spell_master",
                    () -> EntityType.Builder.<SpellMasterEntity>m_20704_(SpellMasterEntity::new, MobCategory.MISC)
                            .m_20699_(0.9f, 2.4f)
                            .m_20719_()
                            .m_20702_(10)
                            .m_20712_("spell_master"));

    /**
     * Gets m_20719_, m_20716_ and m_20717_(20). Its argument of 6 to m_20702_ is the smallest in
     * the class. It is not listed in onEntityAttributes.
     */
    public static final RegistryObject<EntityType<HolyHammerEntity>> HOLY_HAMMER =
            ENTITIES.register("holy_hammer",
                    () -> EntityType.Builder.<HolyHammerEntity>m_20704_(HolyHammerEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(6)
                            .m_20717_(20)
                            .m_20712_("holy_hammer"));

    /**
     * Uses the chain shared by most entries without m_20719_: m_20716_, m_20702_(64) and
     * m_20717_(1). FROST_BOLT and CONDUCTED_SNOWBALL are built the same way, with the same 0.4
     * pair.
     */
    public static final RegistryObject<EntityType<AquaticOrbProjectile>> AQUATIC_ORB =
            ENTITIES.register("aquatic_orb",
                    () -> EntityType.Builder.<AquaticOrbProjectile>m_20704_(AquaticOrbProjectile::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("aquatic_orb"));

    /**
     * Same chain as AQUATIC_ORB apart from the pair passed to m_20699_: 0.5 and 0.5 instead of 0.4
     * and 0.4. SNOW_POWDER_RIBBON matches it exactly.
     */
    public static final RegistryObject<EntityType<WaterBubbleProjectile>> WATER_BUBBLE =
            ENTITIES.register("water_bubble",
                    () -> EntityType.Builder.<WaterBubbleProjectile>m_20704_(WaterBubbleProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("water_bubble"));

    /**
     * Same chain as HOLY_HAMMER except that m_20702_ receives 8 instead of 6. SOUL_CLAW is built
     * identically apart from its name.
     */
    public static final RegistryObject<EntityType<TsunamiWaveEntity>> TSUNAMI_WAVE =
            ENTITIES.register("tsunami_wave",
                    () -> EntityType.Builder.<TsunamiWaveEntity>m_20704_(TsunamiWaveEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(20)
                            .m_20712_("tsunami_wave"));

    /**
     * As in every entry, the literal given to register is passed again to m_20712_. Renaming one
     * without the other leaves the two strings disagreeing. WHIP_BLOCK uses the same chain with a
     * different pair.
     */
    public static final RegistryObject<EntityType<AdventurerWhipEntity>> ADVENTURER_WHIP =
            ENTITIES.register("adventurer_whip",
                    () -> EntityType.Builder.<AdventurerWhipEntity>m_20704_(AdventurerWhipEntity::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)  // small hitbox
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(1)
                            .m_20712_("adventurer_whip"));

    /**
     * One of four entries passing 2 to m_20717_, together with WHIRLWIND_WHIP, SNOW_STORM and
     * SHADOW_DANCE_SHADOW. Its second m_20699_ value, 0.1, is the smallest in the class.
     */
    public static final RegistryObject<EntityType<RunicTrapEntity>> RUNIC_TRAP =
            ENTITIES.register("runic_trap",
                    () -> EntityType.Builder.<RunicTrapEntity>m_20704_(RunicTrapEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.1f)   // very shallow
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(2)
                            .m_20712_("runic_trap"));

    /**
     * Same chain as ADVENTURER_WHIP, with no m_20719_ call, so it differs from the neighbouring
     * RUNE_STONE even though both pass 8 and 1.
     */
    public static final RegistryObject<EntityType<WhipBlockEntity>> WHIP_BLOCK =
            ENTITIES.register("whip_block",
                    () -> EntityType.Builder.<WhipBlockEntity>m_20704_(WhipBlockEntity::new, MobCategory.MISC)
                            .m_20699_(0.6f, 0.6f)
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(1)
                            .m_20712_("whip_block"));

    /**
     * RUNE_STONE, WHIP_FLURRY and SOUL_RIP are built identically apart from their names: 0.5 pair,
     * m_20719_, m_20716_, m_20702_(8), m_20717_(1).
     */
    public static final RegistryObject<EntityType<RuneStoneEntity>> RUNE_STONE =
            ENTITIES.register("rune_stone",
                    () -> EntityType.Builder.<RuneStoneEntity>m_20704_(RuneStoneEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(1)
                            .m_20712_("rune_stone"));

    /**
     * Same chain as RUNE_STONE except that m_20717_ receives 2 instead of 1.
     */
    public static final RegistryObject<EntityType<WhirlwindWhipEntity>> WHIRLWIND_WHIP =
            ENTITIES.register("whirlwind_whip",
                    () -> EntityType.Builder.<WhirlwindWhipEntity>m_20704_(WhirlwindWhipEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(2)
                            .m_20712_("whirlwind_whip"));

    /**
     * Only entry passing 10 to m_20717_. Its m_20699_ pair, 0.5 and 1.1, is taller than the other
     * non-attribute entries except EARTH_WALL and SHADOW_DANCE_SHADOW.
     */
    public static final RegistryObject<EntityType<ArcaneCoprinEntity>> ARCANE_COPRIN =
            ENTITIES.register("arcane_coprin",
                    () -> EntityType.Builder.<ArcaneCoprinEntity>m_20704_(ArcaneCoprinEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 1.1f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(10)
                            .m_20712_("arcane_coprin"));

    /**
     * First of the entries that add m_20719_ to the 64 and 1 projectile chain. WANDERING_NOTE,
     * DOUBLE_ARROW, ARCHER_SPELL_ARROW, MACHITEXCH_TURRET_BOLT, STACCATO_NOTE, THIEF_DAGGER and
     * FROST_FLOE follow the same pattern with other pairs.
     */
    public static final RegistryObject<EntityType<DeathSkullEntity>> DEATH_SKULL =
            ENTITIES.register("death_skull",
                    () -> EntityType.Builder.<DeathSkullEntity>m_20704_(DeathSkullEntity::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("death_skull"));

    /**
     * First entry calling m_20698_, placed between m_20719_ and m_20716_. SHADOW_DANCE_SLASH
     * repeats this chain exactly: 0.5 pair, m_20702_(8), m_20717_(20).
     */
    public static final RegistryObject<EntityType<SoulExplosionEntity>> SOUL_EXPLOSION =
            ENTITIES.register("soul_explosion",
                    () -> EntityType.Builder.<SoulExplosionEntity>m_20704_(SoulExplosionEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(20)
                            .m_20712_("soul_explosion"));

    /**
     * Attribute-bearing like SKULL_SPECTRE, but with m_20719_ and m_20716_ added. Its second
     * m_20699_ value, 2.5, is the largest in the class.
     */
    public static final RegistryObject<EntityType<MornespritEntity>> MORNESPRIT =
            ENTITIES.register("mornesprit",
                    () -> EntityType.Builder.<MornespritEntity>m_20704_(MornespritEntity::new, MobCategory.MISC)
                            .m_20699_(0.8f, 2.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20712_("mornesprit"));

    /**
     * Same chain as DEATH_SKULL with the pair 0.35 and 0.35.
     */
    public static final RegistryObject<EntityType<WanderingNoteProjectile>> WANDERING_NOTE =
            ENTITIES.register("wandering_note",
                    () -> EntityType.Builder.<WanderingNoteProjectile>m_20704_(WanderingNoteProjectile::new, MobCategory.MISC)
                            .m_20699_(0.35f, 0.35f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("wandering_note"));

    /**
     * DOUBLE_ARROW, ARCHER_SPELL_ARROW and MACHITEXCH_TURRET_BOLT share one chain, with the 0.25
     * pair, m_20719_, m_20716_, 64 and 1. Only their names and entity classes differ.
     */
    public static final RegistryObject<EntityType<DoubleArrowProjectile>> DOUBLE_ARROW =
            ENTITIES.register("double_arrow",
                    () -> EntityType.Builder.<DoubleArrowProjectile>m_20704_(DoubleArrowProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("double_arrow"));

    /**
     * Identical to DOUBLE_ARROW apart from the name and the constructor reference; each needs its
     * own distinct registry name.
     */
    public static final RegistryObject<EntityType<ArcherSpellArrowProjectile>> ARCHER_SPELL_ARROW =
            ENTITIES.register("archer_spell_arrow",
                    () -> EntityType.Builder.<ArcherSpellArrowProjectile>m_20704_(ArcherSpellArrowProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("archer_spell_arrow"));

    /**
     * Attribute-bearing entry whose chain has the same shape as LIGHT_ANGEL and CHAINED_SOUL:
     * m_20719_, m_20716_ and m_20702_(10), with no m_20717_ call.
     */
    public static final RegistryObject<EntityType<MachitexchTurretEntity>> MACHITEXCH_TURRET =
            ENTITIES.register("machitexch_turret",
                    () -> EntityType.Builder.<MachitexchTurretEntity>m_20704_(MachitexchTurretEntity::new, MobCategory.MISC)
                            .m_20699_(0.8f, 1.2f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20712_("machitexch_turret"));

    /**
     * Registered separately from MACHITEXCH_TURRET and, unlike it, absent from onEntityAttributes.
     * Only the constructor argument is wrapped onto its own line; the chain is the same as
     * DOUBLE_ARROW's.
     */
    public static final RegistryObject<EntityType<MachitexchTurretBoltProjectile>> MACHITEXCH_TURRET_BOLT =
            ENTITIES.register("machitexch_turret_bolt",
                    () -> EntityType.Builder.<MachitexchTurretBoltProjectile>m_20704_(
                                    MachitexchTurretBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("machitexch_turret_bolt"));

    /**
     * Same chain as RUNE_STONE and SOUL_RIP, with nothing distinguishing it except the name and
     * the entity class.
     */
    public static final RegistryObject<EntityType<WhipFlurryEntity>> WHIP_FLURRY =
            ENTITIES.register("whip_flurry",
                    () -> EntityType.Builder.<WhipFlurryEntity>m_20704_(WhipFlurryEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(1)
                            .m_20712_("whip_flurry"));

    /**
     * STACCATO_NOTE and THIEF_DAGGER share the 0.3 pair on the m_20719_ projectile chain.
     */
    public static final RegistryObject<EntityType<StaccatoNoteProjectile>> STACCATO_NOTE =
            ENTITIES.register("staccato_note",
                    () -> EntityType.Builder.<StaccatoNoteProjectile>m_20704_(StaccatoNoteProjectile::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("staccato_note"));

    /**
     * Built exactly like STACCATO_NOTE apart from the name and the entity class.
     */
    public static final RegistryObject<EntityType<ThiefDaggerEntity>> THIEF_DAGGER =
            ENTITIES.register("thief_dagger",
                    () -> EntityType.Builder.<ThiefDaggerEntity>m_20704_(ThiefDaggerEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("thief_dagger"));

    /**
     * Back on the chain without m_20719_, identical to AQUATIC_ORB and CONDUCTED_SNOWBALL
     * including the 0.4 pair.
     */
    public static final RegistryObject<EntityType<FrostBoltProjectile>> FROST_BOLT =
            ENTITIES.register("frost_bolt",
                    () -> EntityType.Builder.<FrostBoltProjectile>m_20704_(FrostBoltProjectile::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("frost_bolt"));

    /**
     * The only entry whose first m_20699_ value, 1.2, is three times its second, 0.4. Otherwise it
     * uses the m_20719_ projectile chain with 64 and 1.
     */
    public static final RegistryObject<EntityType<FrostFloeEntity>> FROST_FLOE =
            ENTITIES.register("frost_floe",
                    () -> EntityType.Builder.<FrostFloeEntity>m_20704_(FrostFloeEntity::new, MobCategory.MISC)
                            .m_20699_(1.2f, 0.4f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("frost_floe"));

    /**
     * Same chain as AQUATIC_ORB with the 0.6 pair, matching ROLLING_SNOWBALL exactly.
     */
    public static final RegistryObject<EntityType<WindSpiralProjectile>> WIND_SPIRAL =
            ENTITIES.register("wind_spiral",
                    () -> EntityType.Builder.<WindSpiralProjectile>m_20704_(WindSpiralProjectile::new, MobCategory.MISC)
                            .m_20699_(0.6f, 0.6f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("wind_spiral"));

    /**
     * Identical to WATER_BUBBLE apart from its name and entity class.
     */
    public static final RegistryObject<EntityType<SnowPowderRibbonProjectile>> SNOW_POWDER_RIBBON =
            ENTITIES.register("snow_powder_ribbon",
                    () -> EntityType.Builder.<SnowPowderRibbonProjectile>m_20704_(SnowPowderRibbonProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("snow_powder_ribbon"));

    /**
     * The only entry passing 2 to m_20717_ without an m_20719_ call. Its 1.0 pair is larger than
     * any other entry on this chain.
     */
    public static final RegistryObject<EntityType<SnowStormEntity>> SNOW_STORM =
            ENTITIES.register("snow_storm",
                    () -> EntityType.Builder.<SnowStormEntity>m_20704_(SnowStormEntity::new, MobCategory.MISC)
                            .m_20699_(1.0f, 1.0f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(2)
                            .m_20712_("snow_storm"));

    /**
     * Identical to AQUATIC_ORB and FROST_BOLT apart from its name and entity class.
     */
    public static final RegistryObject<EntityType<ConductedSnowballProjectile>> CONDUCTED_SNOWBALL =
            ENTITIES.register("conducted_snowball",
                    () -> EntityType.Builder.<ConductedSnowballProjectile>m_20704_(ConductedSnowballProjectile::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("conducted_snowball"));

    /**
     * Identical to WIND_SPIRAL apart from its name and entity class.
     */
    public static final RegistryObject<EntityType<RollingSnowballEntity>> ROLLING_SNOWBALL =
            ENTITIES.register("rolling_snowball",
                    () -> EntityType.Builder.<RollingSnowballEntity>m_20704_(RollingSnowballEntity::new, MobCategory.MISC)
                            .m_20699_(0.6f, 0.6f)
                            .m_20716_()
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("rolling_snowball"));

    /**
     * The only entry passing 48 to m_20702_. Everything else is on 6, 8, 10 or 64, and it pairs
     * this value with m_20717_(20).
     */
    public static final RegistryObject<EntityType<EarthWallEntity>> EARTH_WALL =
            ENTITIES.register("earth_wall",
                    () -> EntityType.Builder.<EarthWallEntity>m_20704_(EarthWallEntity::new, MobCategory.MISC)
                            .m_20699_(0.9f, 1.6f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(48)
                            .m_20717_(20)
                            .m_20712_("earth_wall"));

    /**
     * Attribute-bearing entry, paired in onEntityAttributes with
     * LightAngelEntity.createAttributes(). A chain without m_20717_, like the other five.
     */
    public static final RegistryObject<EntityType<LightAngelEntity>> LIGHT_ANGEL =
            ENTITIES.register("light_angel",
                    () -> EntityType.Builder.<LightAngelEntity>m_20704_(LightAngelEntity::new, MobCategory.MISC)
                            .m_20699_(0.72f, 2.3f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20712_("light_angel"));

    /**
     * Third entry built identically to RUNE_STONE and WHIP_FLURRY.
     */
    public static final RegistryObject<EntityType<SoulRipEntity>> SOUL_RIP =
            ENTITIES.register("soul_rip",
                    () -> EntityType.Builder.<SoulRipEntity>m_20704_(SoulRipEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(1)
                            .m_20712_("soul_rip"));

    /**
     * Identical to TSUNAMI_WAVE: 0.5 pair, m_20719_, m_20716_, m_20702_(8), m_20717_(20).
     */
    public static final RegistryObject<EntityType<SoulClawEntity>> SOUL_CLAW =
            ENTITIES.register("soul_claw",
                    () -> EntityType.Builder.<SoulClawEntity>m_20704_(SoulClawEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(20)
                            .m_20712_("soul_claw"));

    /**
     * Last attribute-bearing field; its 0.9 and 2.3 pair is close to SPELL_MASTER's 0.9 and 2.4.
     */
    public static final RegistryObject<EntityType<ChainedSoulEntity>> CHAINED_SOUL =
            ENTITIES.register("chained_soul",
                    () -> EntityType.Builder.<ChainedSoulEntity>m_20704_(ChainedSoulEntity::new, MobCategory.MISC)
                            .m_20699_(0.9f, 2.3f)
                            .m_20719_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20712_("chained_soul"));

    /**
     * Only attribute-free entry combining m_20698_ with m_20717_(2). Its m_20699_ pair, 0.6 and
     * 1.8, is the tallest among non-attribute entries after EARTH_WALL.
     */
    public static final RegistryObject<EntityType<ShadowDanceShadowEntity>> SHADOW_DANCE_SHADOW =
            ENTITIES.register("shadow_dance_shadow",
                    () -> EntityType.Builder.<ShadowDanceShadowEntity>m_20704_(
                                    ShadowDanceShadowEntity::new, MobCategory.MISC)
                            .m_20699_(0.6f, 1.8f)
                            .m_20719_()
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(2)
                            .m_20712_("shadow_dance_shadow"));

    /**
     * Repeats SOUL_EXPLOSION's chain exactly, so the two differ only by name and entity class.
     */
    public static final RegistryObject<EntityType<ShadowDanceSlashEntity>> SHADOW_DANCE_SLASH =
            ENTITIES.register("shadow_dance_slash",
                    () -> EntityType.Builder.<ShadowDanceSlashEntity>m_20704_(
                                    ShadowDanceSlashEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(20)
                            .m_20712_("shadow_dance_slash"));

    /**
     * Uses 10 for m_20702_ like the attribute-bearing types, but still calls m_20717_(1) and is
     * not given attributes.
     */
    public static final RegistryObject<EntityType<ManaRiftDaggerEntity>> MANA_RIFT_DAGGER =
            ENTITIES.register("mana_rift_dagger",
                    () -> EntityType.Builder.<ManaRiftDaggerEntity>m_20704_(
                                    ManaRiftDaggerEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20719_()
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20717_(1)
                            .m_20712_("mana_rift_dagger"));

    /**
     * Same chain as MANA_RIFT_DAGGER except for the 0.5 pair and m_20717_(20).
     */
    public static final RegistryObject<EntityType<ManaRiftEntity>> MANA_RIFT =
            ENTITIES.register("mana_rift",
                    () -> EntityType.Builder.<ManaRiftEntity>m_20704_(ManaRiftEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20719_()
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(10)
                            .m_20717_(20)
                            .m_20712_("mana_rift"));

    /**
     * Only entry that calls m_20698_ without m_20719_, and the only one passing 4 to m_20717_.
     */
    public static final RegistryObject<EntityType<PoisonBaitEntity>> POISON_BAIT =
            ENTITIES.register("poison_bait",
                    () -> EntityType.Builder.<PoisonBaitEntity>m_20704_(PoisonBaitEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20698_()
                            .m_20716_()
                            .m_20702_(8)
                            .m_20717_(4)
                            .m_20712_("poison_bait"));

    // ── Attribute registration ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Forge fires this event after entity types are registered, so each get() returns a built
        // type. If ENTITIES was never attached to the bus, get() throws here because the
        // RegistryObject is empty. put stores the value produced by m_22265_ as that type's
        // attributes.
        event.put(SKULL_SPECTRE.get(), SkullSpectreEntity.createAttributes().m_22265_());
        // Each line pairs a field with its own entity class's createAttributes. Passing another
        // class's builder would attach the wrong set to the type.
        event.put(SPELL_MASTER.get(),  SpellMasterEntity.createAttributes().m_22265_());
        // MORNESPRIT uses MornespritEntity's builder. Its order among these calls doesn't matter,
        // since each put is keyed by its type.
        event.put(MORNESPRIT.get(),    MornespritEntity.createAttributes().m_22265_());
        // CHAINED_SOUL is the last field declared among the six, but the calls need not follow
        // declaration order.
        event.put(CHAINED_SOUL.get(),  ChainedSoulEntity.createAttributes().m_22265_());
        // LIGHT_ANGEL's attributes come from its class's static builder, like the rest.
        event.put(LIGHT_ANGEL.get(),      LightAngelEntity.createAttributes().m_22265_());
        // Only the turret gets attributes; MACHITEXCH_TURRET_BOLT and every other field above has
        // no entry here. Nothing else in this class links a type to attributes, so a new type
        // needing them must get its own put line.
        event.put(MACHITEXCH_TURRET.get(), MachitexchTurretEntity.createAttributes().m_22265_());
    }
}
