// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.mojang.authlib.properties.Property;

import host.Log;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;

/**
 * A plain stand-in of the leveling mod's static API: it keeps per-entity state in maps keyed by UUID
 * (resources, stats, timed states, stacks, shields, alterations, notoriety, Valens, disguises) and
 * the registrations other mods make. Stand-in rules: a player starts with 100 mana and 100 endurance
 * (stats "max_mana"/"max_endurance"); stats default to 0; 5 frost or snow stacks freeze or hold for
 * 60 ticks; 100 notoriety points per level. It runs none of that mod's own rules on the bus (no
 * regeneration, damage over time, dodge, shield absorption or thaw): the events that mod would post
 * (frozen ended, dodged attack...) are posted by whoever needs them. Members marked "host hook" are
 * for the host launcher.
 */
public final class CalnotiaRPGAPI {
    private static final int STACKS_TO_TRIGGER = 5;
    private static final int TRIGGERED_TICKS = 60;
    private static final long POINTS_PER_LEVEL = 100;
    private static final String INVENTORY_SOURCE = "inventory";

    private record Timed(double value, long until) {
    }

    private record Alteration(String kind, @Nullable LivingEntity source, double perSecond, long start, long until) {
    }

    private record Bonus(Map<String, Double> flat, Map<String, Double> percent) {
    }

    private static final Map<UUID, float[]> POOLS = new HashMap<>();
    private static final Map<UUID, Map<String, Double>> STATS = new HashMap<>();
    private static final Map<UUID, Map<String, Bonus>> BONUSES = new HashMap<>();
    private static final Map<UUID, Map<String, Timed>> TIMED = new HashMap<>();
    private static final Map<UUID, Map<String, Integer>> STACKS = new HashMap<>();
    private static final Map<UUID, List<Alteration>> ALTERATIONS = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_CLASS = new HashMap<>();
    private static final Map<UUID, Long> VALENS = new HashMap<>();
    private static final Map<UUID, Map<String, Long>> NOTORIETY = new HashMap<>();
    private static final Map<String, NpcNotoriety> CLIENT_NOTORIETY = new HashMap<>();
    private static final Map<UUID, DisguiseCandidate> DISGUISES = new HashMap<>();
    private static final Map<UUID, LivingEntity[]> LOCKED = new HashMap<>();
    private static final Map<UUID, RainZone> RAIN_ZONES = new HashMap<>();

    private static final List<IGrimoirePage> GRIMOIRE_TABS = new ArrayList<>();
    private static final List<Function<Player, List<PartyCompanionInfo>>> COMPANION_LISTERS = new ArrayList<>();
    private static final List<CompanionResourceRestorer> RESTORERS = new ArrayList<>();
    private static final List<Supplier<List<PartyCompanionInfo>>> CLIENT_COMPANION_SOURCES = new ArrayList<>();
    private static final Map<Supplier<? extends MobEffect>, Supplier<ItemStack>> HUD_TIMERS = new LinkedHashMap<>();
    private static final Map<String, Function<String, List<ItemStack>>> LETTER_CARDS = new HashMap<>();
    private static final Map<String, Predicate<ItemStack>> ITEM_SOURCE_FILTERS = new HashMap<>();
    private static final Map<String, NotorietyPage> NOTORIETY_PAGES = new LinkedHashMap<>();
    private static final Set<EntityType<?>> STAT_CARRIERS = new HashSet<>();
    private static final Set<Item> DROPPABLE_ITEMS = new HashSet<>();

    private static boolean valensEconomy;
    private static boolean alterationTick;
    private static double lastSpellHitDamage;

    private CalnotiaRPGAPI() {
    }

    // ---- value types --------------------------------------------------------------------------

    public record DisguiseCandidate(UUID id, String name, boolean online, String skinTextures) {
    }

    public record PartyCompanionInfo(Entity entity, String name, String typeKey, int level, float mana, float maxMana) {
    }

    public record PickpocketTuning(double playerStealPercent, double villagerLevelRatePercent, int villagerMin,
                                   int villagerMax, double jackpotChancePercent, int jackpotMin, int jackpotMax) {
    }

    /** A player's standing with one NPC type; progress is the share of the way to the next level. */
    public record NpcNotoriety(String npcType, long points, int level, double progress) {
    }

    public record NotorietyPage(String npcType, Function<Player, NpcNotorietyPageSpec> spec) {
    }

    public record RainZone(double radius, double verticalRange, boolean requiresOpenSky, long until) {
    }

    @FunctionalInterface
    public interface CompanionResourceRestorer {
        void restore(Entity companion, double fraction);
    }

    /** A place holding a player's items, addressed by slot. */
    public interface PlayerItemSource {
        String sourceId();

        Component label();

        int size();

        ItemStack getItem(int slot);

        ItemStack removeItem(int slot, int amount);

        boolean setItem(int slot, ItemStack stack);
    }

    // ---- registrations ------------------------------------------------------------------------

    public static void registerGrimoireTab(IGrimoirePage page) {
        GRIMOIRE_TABS.add(page);
    }

    public static List<IGrimoirePage> getGrimoireTabs() {
        List<IGrimoirePage> tabs = new ArrayList<>(GRIMOIRE_TABS);
        tabs.sort(Comparator.comparingInt(IGrimoirePage::getSortOrder));
        return tabs;
    }

    public static void registerPartyCompanionLister(Function<Player, List<PartyCompanionInfo>> lister) {
        COMPANION_LISTERS.add(lister);
    }

    public static List<PartyCompanionInfo> getPartyCompanions(Player player) {
        List<PartyCompanionInfo> out = new ArrayList<>();
        for (Function<Player, List<PartyCompanionInfo>> lister : COMPANION_LISTERS) out.addAll(lister.apply(player));
        return out;
    }

    public static void registerCompanionResourceRestorer(CompanionResourceRestorer restorer) {
        RESTORERS.add(restorer);
    }

    public static void restoreCompanionResources(Entity companion, double fraction) {
        for (CompanionResourceRestorer restorer : RESTORERS) restorer.restore(companion, fraction);
    }

    public static void registerClientOwnCompanionSource(Supplier<List<PartyCompanionInfo>> source) {
        CLIENT_COMPANION_SOURCES.add(source);
    }

    public static List<PartyCompanionInfo> getClientOwnCompanions() {
        List<PartyCompanionInfo> out = new ArrayList<>();
        for (Supplier<List<PartyCompanionInfo>> source : CLIENT_COMPANION_SOURCES) out.addAll(source.get());
        return out;
    }

    public static void registerHudTimerEffect(Supplier<? extends MobEffect> effect, Supplier<ItemStack> icon) {
        HUD_TIMERS.put(effect, icon);
    }

    public static Map<Supplier<? extends MobEffect>, Supplier<ItemStack>> getHudTimerEffects() {
        return HUD_TIMERS;
    }

    public static void registerNotorietyLetterCardOptions(String npcType, Function<String, List<ItemStack>> options) {
        LETTER_CARDS.put(npcType, options);
    }

    public static List<ItemStack> getNotorietyLetterCardOptions(String npcType, String rarity) {
        Function<String, List<ItemStack>> options = LETTER_CARDS.get(npcType);
        return options == null ? List.of() : options.apply(rarity);
    }

    public static NotorietyPage commonNotorietyPage(String npcType, Function<Player, NpcNotorietyPageSpec> spec) {
        return new NotorietyPage(npcType, spec);
    }

    public static void registerNpcNotorietyPage(String npcType, NotorietyPage page) {
        NOTORIETY_PAGES.put(npcType, page);
    }

    @Nullable
    public static NotorietyPage getNpcNotorietyPage(String npcType) {
        return NOTORIETY_PAGES.get(npcType);
    }

    public static void registerPlayerItemSourceFilter(String filterId, Predicate<ItemStack> filter) {
        ITEM_SOURCE_FILTERS.put(filterId, filter);
    }

    @Nullable
    public static Predicate<ItemStack> getPlayerItemSourceFilter(String filterId) {
        return ITEM_SOURCE_FILTERS.get(filterId);
    }

    public static void registerStatCarrierType(EntityType<?> type) {
        STAT_CARRIERS.add(type);
    }

    /** Called by reflection; true when the item joined the drop pool. */
    public static boolean registerDroppableItem(Item item) {
        return DROPPABLE_ITEMS.add(item);
    }

    public static Set<Item> getDroppableItems() {
        return DROPPABLE_ITEMS;
    }

    // ---- resources ----------------------------------------------------------------------------

    private static float[] pool(Player player) {
        float[] pool = POOLS.computeIfAbsent(player.m_20148_(),
                id -> new float[]{getPlayerMaxMana(player), getPlayerMaxEndurance(player)});
        pool[0] = Math.min(pool[0], getPlayerMaxMana(player));
        pool[1] = Math.min(pool[1], getPlayerMaxEndurance(player));
        return pool;
    }

    public static float getPlayerMaxMana(Player player) {
        return (float) derived(player, "max_mana", 100);
    }

    public static float getPlayerCurrentMana(Player player) {
        return pool(player)[0];
    }

    public static boolean consumeMana(Player player, int cost) {
        return consumeMana(player, (float) cost);
    }

    public static boolean consumeMana(Player player, float cost) {
        float[] pool = pool(player);
        if (pool[0] < cost) return false;
        pool[0] -= Math.max(0, cost);
        return true;
    }

    public static void restorePlayerMana(ServerPlayer player, float amount) {
        float[] pool = pool(player);
        pool[0] = Math.min(getPlayerMaxMana(player), pool[0] + Math.max(0, amount));
    }

    public static float getPlayerMaxEndurance(Player player) {
        return (float) derived(player, "max_endurance", 100);
    }

    public static float getPlayerCurrentEndurance(Player player) {
        return pool(player)[1];
    }

    public static boolean consumeEndurance(Player player, float cost) {
        float[] pool = pool(player);
        if (pool[1] < cost) return false;
        pool[1] -= Math.max(0, cost);
        return true;
    }

    public static void restoreEndurance(Player player, float amount) {
        float[] pool = pool(player);
        pool[1] = Math.min(getPlayerMaxEndurance(player), pool[1] + Math.max(0, amount));
    }

    // ---- stats and class ----------------------------------------------------------------------

    /** Host hook: sets a base stat (e.g. "magic_damage", "max_mana", "mana_regen", "stealth"). */
    public static void setDerivedStat(LivingEntity entity, String stat, double value) {
        STATS.computeIfAbsent(entity.m_20148_(), id -> new HashMap<>()).put(stat, value);
    }

    /** Base stat plus flat bonuses, times (1 + percent bonuses / 100). */
    private static double derived(LivingEntity entity, String stat, double fallback) {
        Map<String, Double> base = STATS.get(entity.m_20148_());
        double value = base != null && base.containsKey(stat) ? base.get(stat) : fallback;
        double flat = 0, percent = 0;
        Map<String, Bonus> bonuses = BONUSES.get(entity.m_20148_());
        if (bonuses != null) {
            for (Bonus b : bonuses.values()) {
                if (b.flat() != null) flat += b.flat().getOrDefault(stat, 0.0);
                if (b.percent() != null) percent += b.percent().getOrDefault(stat, 0.0);
            }
        }
        return (value + flat) * (1 + percent / 100);
    }

    private static double attackPower(@Nullable LivingEntity entity, boolean physical) {
        if (entity == null) return 0;
        if (!physical) return derived(entity, "magic_damage", 0);
        double weapon = entity.m_21051_(Attributes.f_22281_) != null ? entity.m_21133_(Attributes.f_22281_) : 0;
        return derived(entity, "physical_damage", weapon);
    }

    public static double getPlayerDerivedStat(Player player, String stat) {
        return derived(player, stat, 0);
    }

    public static boolean setExternalStatBonus(LivingEntity target, String sourceId, @Nullable Map<String, Double> flat,
                                               @Nullable Map<String, Double> percent) {
        BONUSES.computeIfAbsent(target.m_20148_(), id -> new HashMap<>()).put(sourceId,
                new Bonus(flat == null ? null : Map.copyOf(flat), percent == null ? null : Map.copyOf(percent)));
        return true;
    }

    public static void removeExternalStatBonus(LivingEntity target, String sourceId) {
        Map<String, Bonus> bonuses = BONUSES.get(target.m_20148_());
        if (bonuses != null) bonuses.remove(sourceId);
    }

    public static double getSupportPowerMultiplier(Player player) {
        return 1 + derived(player, "support_power", 0) / 100;
    }

    public static int extendBeneficialDuration(LivingEntity source, int baseTicks) {
        return (int) Math.round(baseTicks * (1 + derived(source, "buff_duration", 0) / 100));
    }

    public static int scaleAlterationDuration(LivingEntity target, LivingEntity source, int durationTicks) {
        double up = source == null ? 1 : 1 + derived(source, "alteration_duration", 0) / 100;
        double resist = Math.max(0, 1 - derived(target, "tenacity", 0) / 100);
        return (int) Math.round(durationTicks * up * resist);
    }

    @Nullable
    public static String getActiveClassId(Player player) {
        return ACTIVE_CLASS.get(player.m_20148_());
    }

    /** Host hook: equips a class card (null for none), syncs the client cache and posts the change. */
    public static void setActiveClass(ServerPlayer player, @Nullable String classId) {
        String old = ACTIVE_CLASS.get(player.m_20148_());
        if (classId == null ? old == null : classId.equals(old)) return;
        if (classId == null) ACTIVE_CLASS.remove(player.m_20148_());
        else ACTIVE_CLASS.put(player.m_20148_(), classId);
        PlayerRPGClientDataCache.setEquippedCardStack(classId == null ? ItemStack.f_41583_ : new ItemStack(ClassCardItem.of(classId)));
        Log.line("packet", "aylelrpgleveling -> " + player.m_36316_().getName() + ": class card " + classId);
        MinecraftForge.EVENT_BUS.post(new CalnotiaPlayerClassChangedEvent(player, old, classId));
    }

    /** Leveling's weapon type of a stack, from its item class; null for anything else. */
    @Nullable
    public static String getWeaponTypeName(ItemStack stack) {
        Item item = stack.m_41720_();
        if (item instanceof BowItem) return "ARC";
        if (item instanceof TridentItem) return "TRIDENT";
        if (item instanceof SwordItem) return "EPEE_1_MAIN";
        if (item instanceof AxeItem) return "HACHE_1_MAIN";
        return null;
    }

    public static double getAttacksPerSecond(ServerPlayer player) {
        return derived(player, "attack_speed", 1);
    }

    public static int getAttackIntervalTicks(Mob mob, boolean ranged) {
        double perSecond = derived(mob, ranged ? "ranged_attack_speed" : "attack_speed", 1);
        return (int) Math.max(1, Math.round(20 / Math.max(0.05, perSecond)));
    }

    // ---- summons ------------------------------------------------------------------------------

    public static boolean applySummonStatsFromOwner(LivingEntity summon, Player owner, double fraction) {
        Map<String, Double> stats = STATS.computeIfAbsent(summon.m_20148_(), id -> new HashMap<>());
        Map<String, Double> ownerStats = STATS.get(owner.m_20148_());
        if (ownerStats != null) ownerStats.keySet().forEach(k -> stats.put(k, derived(owner, k, 0) * fraction));
        stats.put("max_mana", getPlayerMaxMana(owner) * fraction);
        stats.put("mana_regen", derived(owner, "mana_regen", 0) * fraction);
        return summon.m_6084_();
    }

    public static double getSummonMaxMana(LivingEntity summon) {
        return derived(summon, "max_mana", 0);
    }

    public static double getSummonManaRegenPerSecond(LivingEntity summon) {
        return derived(summon, "mana_regen", 0);
    }

    // ---- damage -------------------------------------------------------------------------------

    private static boolean strike(@Nullable LivingEntity caster, LivingEntity target, @Nullable Entity direct,
                                  double amount, boolean physical) {
        if (target == null || !target.m_6084_() || !(amount > 0)) return false;
        DamageSources sources = target.m_269291_();
        DamageSource source;
        if (caster == null) source = sources.m_269425_();
        else if (!physical) source = sources.m_269104_(direct != null ? direct : caster, caster);
        else if (direct != null && direct != caster) source = sources.m_269390_(direct, caster);
        else if (caster instanceof Player p) source = sources.m_269075_(p);
        else source = sources.m_269333_(caster);
        boolean hit = target.m_6469_(source, (float) amount);
        if (hit) lastSpellHitDamage = amount;
        return hit;
    }

    public static boolean dealSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity, double baseDamage,
                                          double ratioPercent, boolean physical, String element) {
        target.f_19802_ = 0; // a spell hit is not swallowed by the hurt cooldown of an earlier one
        return dealSpellDamageIgnoringArmor(caster, target, directEntity, baseDamage, ratioPercent, physical, element, 0);
    }

    public static boolean dealSpellDamageIgnoringArmor(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                       double baseDamage, double ratioPercent, boolean physical,
                                                       String element, double armorIgnorePercent) {
        double amount = baseDamage + attackPower(caster, physical) * ratioPercent / 100;
        if (physical) amount = reduceByPhysicalArmor(target, amount, 0, armorIgnorePercent);
        return strike(caster, target, directEntity, amount, physical);
    }

    public static boolean dealRangedSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                double baseDamage, double ratioPercent, String element) {
        double power = caster == null ? 0 : derived(caster, "ranged_damage", attackPower(caster, true));
        double amount = reduceByPhysicalArmor(target, baseDamage + power * ratioPercent / 100, 0, 0);
        return strike(caster, target, directEntity, amount, true);
    }

    public static boolean dealHybridSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                double primaryBase, double primaryRatioPercent, boolean primaryPhysical,
                                                double secondaryBase, double secondaryRatioPercent, String element) {
        double amount = primaryBase + attackPower(caster, primaryPhysical) * primaryRatioPercent / 100
                + secondaryBase + attackPower(caster, !primaryPhysical) * secondaryRatioPercent / 100;
        return strike(caster, target, directEntity, amount, primaryPhysical);
    }

    public static double getLastSpellHitDamage() {
        return lastSpellHitDamage;
    }

    public static double computePowerBasedAlterationDamage(LivingEntity attacker, LivingEntity target,
                                                           double percentOfPower, boolean physical) {
        return attackPower(attacker, physical) * percentOfPower / 100;
    }

    /** The physical attack of an attacker: power, flat armor penetration, percent armor penetration. */
    public static double[] snapshotPhysicalAttack(LivingEntity attacker) {
        return new double[]{attackPower(attacker, true), derived(attacker, "armor_pen_flat", 0),
                derived(attacker, "armor_pen_percent", 0)};
    }

    /** raw * 100 / (100 + effective armor); armor breaks and penetration lower the armor first. */
    public static double reduceByPhysicalArmor(LivingEntity target, double raw, double flatPen, double percentPen) {
        Timed broken = timed(target, "armor_break");
        double armor = derived(target, "armor", 0) * (1 - (broken == null ? 0 : broken.value()) / 100);
        double effective = Math.max(0, (armor - flatPen) * (1 - Math.min(100, percentPen) / 100));
        return raw * 100 / (100 + effective);
    }

    public static void executeHostileByNpc(LivingEntity npc, @Nullable Entity projectile, LivingEntity target) {
        DamageSources sources = target.m_269291_();
        target.m_6469_(projectile != null ? sources.m_269390_(projectile, npc) : sources.m_269333_(npc), Float.MAX_VALUE);
    }

    public static float healWithMagicPower(LivingEntity healer, LivingEntity target, double base, double ratioPercent,
                                           boolean canCrit) {
        double amount = base + attackPower(healer, false) * ratioPercent / 100;
        if (canCrit && healer != null
                && healer.m_217043_().m_188500_() * 100 < derived(healer, "crit_chance", 0)) {
            amount *= 1 + derived(healer, "crit_damage", 50) / 100;
        }
        amount *= Math.max(0, 1 + sumTimed(target, "heal:") / 100);
        float before = target.m_21223_();
        target.m_5634_((float) Math.max(0, amount));
        return Math.max(0f, target.m_21223_() - before);
    }

    // ---- alterations --------------------------------------------------------------------------

    private static void addAlteration(String kind, LivingEntity source, LivingEntity target, double perSecond, int ticks) {
        long now = now(target);
        ALTERATIONS.computeIfAbsent(target.m_20148_(), id -> new ArrayList<>())
                .add(new Alteration(kind, source, perSecond, now, now + ticks));
    }

    public static boolean applyBurn(LivingEntity attacker, LivingEntity target, double damagePerSecond, int durationTicks) {
        if (target == null || !target.m_6084_() || durationTicks <= 0) return false;
        addAlteration("burn", attacker, target, damagePerSecond, scaleAlterationDuration(target, attacker, durationTicks));
        return true;
    }

    public static void applyBleed(LivingEntity attacker, LivingEntity target, double totalDamage, int durationTicks) {
        if (!target.m_6084_() || durationTicks <= 0) return;
        addAlteration("bleed", attacker, target, totalDamage / Math.max(1, durationTicks / 20.0), durationTicks);
    }

    /** Returns the poison's duration in ticks, 0 when nothing was applied. */
    public static int applyClassPoison(LivingEntity attacker, LivingEntity target, double damagePerSecond, int durationTicks) {
        int ticks = scaleAlterationDuration(target, attacker, durationTicks);
        if (!target.m_6084_() || ticks <= 0) return 0;
        addAlteration("poison", attacker, target, damagePerSecond, ticks);
        return ticks;
    }

    public static boolean isAlterationTickInProgress() {
        return alterationTick;
    }

    public static boolean dealAlterationTickDamage(LivingEntity attacker, LivingEntity target, double amount) {
        alterationTick = true;
        try {
            return strike(attacker, target, null, amount, false);
        } finally {
            alterationTick = false;
        }
    }

    /** Removes the alteration or harmful effect that has the longest time left. */
    public static boolean removeOneHarmfulEffect(LivingEntity target) {
        List<Alteration> list = ALTERATIONS.get(target.m_20148_());
        if (list != null && !list.isEmpty()) {
            list.remove(list.stream().max(Comparator.comparingLong(Alteration::until)).get());
            return true;
        }
        MobEffectInstance longest = null;
        for (MobEffectInstance instance : target.m_21220_()) {
            if (instance.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) continue;
            if (longest == null || instance.m_19557_() > longest.m_19557_()) longest = instance;
        }
        return longest != null && target.m_21195_(longest.m_19544_());
    }

    // ---- timed states -------------------------------------------------------------------------

    private static long now(Entity entity) {
        return entity.m_9236_().m_46467_();
    }

    private static void setTimed(Entity entity, String key, double value, int ticks) {
        TIMED.computeIfAbsent(entity.m_20148_(), id -> new HashMap<>()).put(key, new Timed(value, now(entity) + ticks));
    }

    @Nullable
    private static Timed timed(Entity entity, String key) {
        Map<String, Timed> map = TIMED.get(entity.m_20148_());
        Timed t = map == null ? null : map.get(key);
        return t != null && t.until() > now(entity) ? t : null;
    }

    private static double sumTimed(Entity entity, String prefix) {
        Map<String, Timed> map = TIMED.get(entity.m_20148_());
        if (map == null) return 0;
        long now = now(entity);
        double sum = 0;
        for (Map.Entry<String, Timed> e : map.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue().until() > now) sum += e.getValue().value();
        }
        return sum;
    }

    public static boolean applyTaunt(LivingEntity taunter, LivingEntity target, int ticks) {
        if (ticks <= 0 || !target.m_6084_()) return false;
        setTimed(target, "taunt", 0, ticks);
        if (target instanceof Mob mob && taunter != null) mob.m_6710_(taunter);
        return true;
    }

    public static boolean isTaunted(LivingEntity entity) {
        return timed(entity, "taunt") != null;
    }

    public static void grantTauntDamageReduction(LivingEntity taunter, int ticks, double percent) {
        setTimed(taunter, "reduce:taunt_guard", percent, ticks);
    }

    public static void grantDamageTakenReduction(LivingEntity target, String key, int durationTicks, double percent) {
        setTimed(target, "reduce:" + key, percent, durationTicks);
    }

    public static void clearDamageTakenReduction(LivingEntity target, String key) {
        Map<String, Timed> map = TIMED.get(target.m_20148_());
        if (map != null) map.remove("reduce:" + key);
    }

    public static void grantHealingReceivedBonus(LivingEntity target, String key, int durationTicks, double percent) {
        setTimed(target, "heal:" + key, percent, durationTicks);
    }

    private static boolean applyControl(String key, LivingEntity source, LivingEntity target, int baseTicks) {
        int ticks = scaleAlterationDuration(target, source, baseTicks);
        if (ticks <= 0 || !target.m_6084_() || isBoss(target)) return false;
        setTimed(target, key, 0, ticks);
        if (target instanceof Mob mob) mob.m_6710_(null);
        return true;
    }

    public static boolean applyFear(LivingEntity source, LivingEntity target, int baseTicks) {
        return applyControl("fear", source, target, baseTicks);
    }

    public static boolean isFeared(LivingEntity entity) {
        return timed(entity, "fear") != null;
    }

    public static boolean applyCharm(LivingEntity source, LivingEntity target, int baseTicks) {
        return applyControl("charm", source, target, baseTicks);
    }

    public static boolean isCharmed(LivingEntity entity) {
        return timed(entity, "charm") != null;
    }

    /** True when these stacks froze (or held) the target, as the callers read it. */
    private static boolean addStacks(String stack, String state, LivingEntity source, LivingEntity target, int count) {
        if (count <= 0 || !target.m_6084_()) return false;
        Map<String, Integer> stacks = STACKS.computeIfAbsent(target.m_20148_(), id -> new HashMap<>());
        int total = stacks.merge(stack, count, Integer::sum);
        if (total < STACKS_TO_TRIGGER) return false;
        stacks.remove(stack);
        setTimed(target, state, 0, scaleAlterationDuration(target, source, TRIGGERED_TICKS));
        return true;
    }

    public static boolean addFrostStacks(LivingEntity source, LivingEntity target, int stacks) {
        return addStacks("frost", "frozen", source, target, stacks);
    }

    public static boolean isFrozen(LivingEntity entity) {
        return timed(entity, "frozen") != null;
    }

    public static boolean addSnowStacks(LivingEntity source, LivingEntity target, int stacks) {
        return addStacks("snow", "snow_hold", source, target, stacks);
    }

    public static boolean isHeldUnderSnow(LivingEntity entity) {
        return timed(entity, "snow_hold") != null;
    }

    public static boolean applyArmorBreak(LivingEntity attacker, LivingEntity target, double physicalLossPercent,
                                          int durationTicks) {
        if (!target.m_6084_() || durationTicks <= 0) return false;
        setTimed(target, "armor_break", physicalLossPercent, scaleAlterationDuration(target, attacker, durationTicks));
        return true;
    }

    public static boolean applyDrawnBlade(LivingEntity target, double magicLossPercent, int durationTicks) {
        if (!target.m_6084_() || durationTicks <= 0) return false;
        setTimed(target, "drawn_blade", magicLossPercent, durationTicks);
        return true;
    }

    public static void showAngelWings(LivingEntity entity, int style, int ticks) {
        setTimed(entity, "angel_wings", style, ticks);
    }

    /** The wing style shown on the entity, 0 for none. */
    public static int getAngelWingsStyle(LivingEntity entity) {
        Timed t = timed(entity, "angel_wings");
        return t == null ? 0 : (int) t.value();
    }

    public static void setMagicRainZone(Entity owner, double radius, double verticalRange, boolean requiresOpenSky,
                                        int durationTicks) {
        RAIN_ZONES.put(owner.m_20148_(), new RainZone(radius, verticalRange, requiresOpenSky, now(owner) + durationTicks));
    }

    public static void clearMagicRainZone(Entity owner) {
        RAIN_ZONES.remove(owner.m_20148_());
    }

    @Nullable
    public static RainZone getMagicRainZone(Entity owner) {
        RainZone zone = RAIN_ZONES.get(owner.m_20148_());
        return zone != null && zone.until() > now(owner) ? zone : null;
    }

    // ---- shields ------------------------------------------------------------------------------

    private static String shieldKey(@Nullable Entity caster, String sourceId) {
        return "shield:" + (caster == null ? "-" : caster.m_20148_()) + ":" + sourceId;
    }

    public static float applyShield(LivingEntity target, Entity caster, String sourceId, double amount, int durationTicks) {
        if (!(amount > 0) || durationTicks <= 0) return 0f;
        setTimed(target, shieldKey(caster, sourceId), amount, durationTicks);
        return (float) amount;
    }

    public static float addShield(LivingEntity target, Entity caster, String sourceId, double amount, int durationTicks) {
        Timed current = timed(target, shieldKey(caster, sourceId));
        return applyShield(target, caster, sourceId, amount + (current == null ? 0 : current.value()), durationTicks);
    }

    /** As applyShield (the slow on breaking is that mod's own rule, not kept here). */
    public static float applyShieldWithBurstSlow(LivingEntity target, Entity caster, String sourceId, double amount,
                                                 int durationTicks, int slowTicks, int slowAmplifier) {
        return applyShield(target, caster, sourceId, amount, durationTicks);
    }

    public static float getShieldAmountFromSource(LivingEntity entity, Entity caster, String sourceId) {
        Timed t = timed(entity, shieldKey(caster, sourceId));
        return t == null ? 0f : (float) t.value();
    }

    /** All shields on the entity (the client reads the same in-process state). */
    public static float getClientShieldAmount(LivingEntity entity) {
        return (float) sumTimed(entity, "shield:");
    }

    // ---- player combat extras -----------------------------------------------------------------

    private static int stacks(Entity entity, String key) {
        Map<String, Integer> map = STACKS.get(entity.m_20148_());
        return map == null ? 0 : map.getOrDefault(key, 0);
    }

    private static int takeStacks(Entity entity, String key) {
        Map<String, Integer> map = STACKS.get(entity.m_20148_());
        Integer n = map == null ? null : map.remove(key);
        return n == null ? 0 : n;
    }

    private static void addStackCount(Entity entity, String key, int count) {
        STACKS.computeIfAbsent(entity.m_20148_(), id -> new HashMap<>()).merge(key, count, Integer::sum);
    }

    public static void grantHunterEyeStacks(ServerPlayer player, int stacks) {
        addStackCount(player, "hunter_eye", stacks);
    }

    public static int getArcaneCharges(ServerPlayer player) {
        return stacks(player, "arcane");
    }

    public static void addArcaneCharges(ServerPlayer player, int stacks) {
        addStackCount(player, "arcane", stacks);
    }

    public static int consumeArcaneCharges(ServerPlayer player) {
        return takeStacks(player, "arcane");
    }

    public static double getArcaneManaCostMultiplier(ServerPlayer player) {
        return Math.max(0, 1 - derived(player, "arcane_cost_reduction", 0) / 100);
    }

    public static int getAlternanceStacks(ServerPlayer player) {
        return stacks(player, "alternance");
    }

    public static int consumeAlternanceStacks(ServerPlayer player) {
        return takeStacks(player, "alternance");
    }

    public static void setAssassinShadowCount(ServerPlayer player, int shadows) {
        STACKS.computeIfAbsent(player.m_20148_(), id -> new HashMap<>()).put("assassin_shadows", shadows);
    }

    public static int getAssassinShadowCount(ServerPlayer player) {
        return stacks(player, "assassin_shadows");
    }

    public static void addThiefBladeMark(ServerPlayer thief, LivingEntity target, double physicalDamage) {
        addStackCount(target, "blade_mark", 1);
    }

    /** Stores the dodge window (dodging the attacks is that mod's own rule, not kept here). */
    public static void grantGuaranteedDodge(ServerPlayer player, int ticks) {
        setTimed(player, "dodge", 0, ticks);
    }

    /** Host hook: the enemy (or ally) the player locked with the targeting key. */
    public static void setLockedTarget(ServerPlayer player, @Nullable LivingEntity target, boolean ally) {
        LOCKED.computeIfAbsent(player.m_20148_(), id -> new LivingEntity[2])[ally ? 1 : 0] = target;
    }

    @Nullable
    private static LivingEntity locked(ServerPlayer player, int index) {
        LivingEntity[] locked = LOCKED.get(player.m_20148_());
        LivingEntity target = locked == null ? null : locked[index];
        return target != null && target.m_6084_() && target.m_9236_() == player.m_9236_() ? target : null;
    }

    @Nullable
    public static LivingEntity getLockedEnemyTarget(ServerPlayer player) {
        return locked(player, 0);
    }

    @Nullable
    public static LivingEntity getLockedAllyTarget(ServerPlayer player) {
        return locked(player, 1);
    }

    public static boolean canSeeForTargeting(ServerPlayer player, LivingEntity target) {
        return !target.m_20145_() && player.m_142582_(target);
    }

    // ---- relations and world ------------------------------------------------------------------

    @Nullable
    private static UUID ownerOf(Entity entity) {
        return entity.getPersistentData().m_128403_("aylelrpg_summoner")
                ? entity.getPersistentData().m_128342_("aylelrpg_summoner") : null;
    }

    /** Same entity, a summon and its summoner, or two summons of one summoner. */
    public static boolean areAllies(Entity first, Entity second) {
        if (first == second) return true;
        UUID a = ownerOf(first), b = ownerOf(second);
        return second.m_20148_().equals(a) || first.m_20148_().equals(b) || (a != null && a.equals(b));
    }

    public static boolean isBoss(LivingEntity entity) {
        return entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /** No land claims exist in this stand-in, so no block is protected. */
    public static boolean isBlockProtected(ServerLevel level, BlockPos pos) {
        return false;
    }

    /** XP grows with the mob's toughness: its max health, rounded. */
    public static long getMobXpReward(LivingEntity mob) {
        return Math.round(mob.m_21233_());
    }

    /** Mean reward of the non-player mobs within 32 blocks of the point, 0 when there are none. */
    public static long getMobXpRewardAt(Level level, double x, double z) {
        List<LivingEntity> mobs = level.m_6443_(LivingEntity.class,
                new AABB(x - 32, -64, z - 32, x + 32, 320, z + 32), e -> !(e instanceof Player));
        return mobs.isEmpty() ? 0 : Math.round(mobs.stream().mapToLong(CalnotiaRPGAPI::getMobXpReward).average().orElse(0));
    }

    // ---- economy and notoriety ----------------------------------------------------------------

    /** Host hook: whether the Valens economy mod counts as present. */
    public static void setValensEconomy(boolean available) {
        valensEconomy = available;
    }

    /** Host hook. */
    public static void depositValens(ServerPlayer player, long amount) {
        VALENS.merge(player.m_20148_(), Math.max(0, amount), Long::sum);
    }

    public static boolean isValensEconomyAvailable() {
        return valensEconomy;
    }

    public static long getValensBalance(ServerPlayer player) {
        return VALENS.getOrDefault(player.m_20148_(), 0L);
    }

    public static boolean tryWithdrawValens(ServerPlayer player, long amount) {
        long balance = getValensBalance(player);
        if (!valensEconomy || amount < 0 || balance < amount) return false;
        VALENS.put(player.m_20148_(), balance - amount);
        return true;
    }

    private static NpcNotoriety notoriety(String npcType, long points) {
        return new NpcNotoriety(npcType, points, (int) (points / POINTS_PER_LEVEL),
                (points % POINTS_PER_LEVEL) / (double) POINTS_PER_LEVEL);
    }

    public static long notorietyPointsForItems(String npcType, String family, long amount) {
        return NpcNotorietyPageSpec.commonRarityPoints().getOrDefault(family, 0L) * Math.max(0, amount);
    }

    /** Family points times the input tier; a failed fusion earns half. */
    public static long notorietyPointsForFusion(String npcType, String resultFamily, int inputTier, boolean succeeded) {
        long points = NpcNotorietyPageSpec.commonRarityPoints().getOrDefault(resultFamily, 0L) * Math.max(1, inputTier);
        return succeeded ? points : points / 2;
    }

    public static NpcNotoriety getNpcNotoriety(ServerPlayer player, String npcType) {
        Map<String, Long> map = NOTORIETY.get(player.m_20148_());
        return notoriety(npcType, map == null ? 0 : map.getOrDefault(npcType, 0L));
    }

    public static NpcNotoriety addNpcNotorietyPoints(ServerPlayer player, String npcType, long points) {
        long total = NOTORIETY.computeIfAbsent(player.m_20148_(), id -> new HashMap<>())
                .merge(npcType, Math.max(0, points), Long::sum);
        return notoriety(npcType, total);
    }

    /** Sends the player's standing to the (single, in-process) client. */
    public static void syncNpcNotoriety(ServerPlayer player, String npcType) {
        NpcNotoriety value = getNpcNotoriety(player, npcType);
        CLIENT_NOTORIETY.put(npcType, value);
        Log.line("packet", "aylelrpgleveling -> " + player.m_36316_().getName() + ": notoriety " + npcType
                + " level " + value.level() + " (" + value.points() + ")");
    }

    public static NpcNotoriety getClientNpcNotoriety(String npcType) {
        return CLIENT_NOTORIETY.getOrDefault(npcType, notoriety(npcType, 0));
    }

    // ---- item sources -------------------------------------------------------------------------

    /** The player's item sources; this stand-in has only the inventory. */
    public static List<PlayerItemSource> getPlayerItemSources(Player player) {
        return List.of(containerSource(INVENTORY_SOURCE, Component.m_237115_("container.inventory"), player.m_150109_()));
    }

    @Nullable
    public static PlayerItemSource findPlayerItemSource(ServerPlayer player, String sourceId, boolean includeLocked) {
        for (PlayerItemSource source : getPlayerItemSources(player)) {
            if (source.sourceId().equals(sourceId)) return source;
        }
        return null;
    }

    public static long countPlayerItemsInSources(ServerPlayer player, Predicate<ItemStack> filter) {
        long count = 0;
        for (PlayerItemSource source : getPlayerItemSources(player)) {
            for (int slot = 0; slot < source.size(); slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.m_41619_() && filter.test(stack)) count += stack.m_41613_();
            }
        }
        return count;
    }

    public static long removePlayerItemsFromSources(ServerPlayer player, Predicate<ItemStack> filter, long amount) {
        long removed = 0;
        for (PlayerItemSource source : getPlayerItemSources(player)) {
            for (int slot = 0; slot < source.size() && removed < amount; slot++) {
                ItemStack stack = source.getItem(slot);
                if (stack.m_41619_() || !filter.test(stack)) continue;
                removed += source.removeItem(slot, (int) Math.min(Integer.MAX_VALUE, amount - removed)).m_41613_();
            }
        }
        return removed;
    }

    private static PlayerItemSource containerSource(String id, Component label, Container container) {
        return new PlayerItemSource() {
            @Override
            public String sourceId() {
                return id;
            }

            @Override
            public Component label() {
                return label;
            }

            @Override
            public int size() {
                return container.m_6643_();
            }

            @Override
            public ItemStack getItem(int slot) {
                return slot >= 0 && slot < size() ? container.m_8020_(slot) : ItemStack.f_41583_;
            }

            @Override
            public ItemStack removeItem(int slot, int amount) {
                ItemStack stack = getItem(slot);
                int n = Math.min(amount, stack.m_41613_());
                if (n <= 0) return ItemStack.f_41583_;
                ItemStack taken = stack.m_41777_();
                taken.m_41764_(n);
                stack.m_41774_(n);
                container.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                return taken;
            }

            @Override
            public boolean setItem(int slot, ItemStack stack) {
                if (slot < 0 || slot >= size()) return false;
                container.m_6836_(slot, stack);
                return true;
            }
        };
    }

    // ---- stealth ------------------------------------------------------------------------------

    /** Success chance 50% + thief "stealth" - target "perception", kept within 5..95%. */
    public static boolean rollStealthDuel(ServerPlayer thief, LivingEntity target) {
        double chance = Math.max(5, Math.min(95, 50 + derived(thief, "stealth", 0) - derived(target, "perception", 0)));
        return thief.m_217043_().m_188500_() * 100 < chance;
    }

    /** Rolls the duel; a failure is posted as a CalnotiaStealthActionFailedEvent. */
    public static boolean resolveStealthAction(ServerPlayer thief, LivingEntity target,
                                               CalnotiaStealthActionFailedEvent.Action action) {
        if (rollStealthDuel(thief, target)) return true;
        MinecraftForge.EVENT_BUS.post(new CalnotiaStealthActionFailedEvent(thief, target, action));
        return false;
    }

    /** Only other players and villagers can be robbed. */
    @Nullable
    public static Component getPickpocketBlockedMessage(ServerPlayer thief, LivingEntity target) {
        boolean robbable = target != thief && (target instanceof ServerPlayer || target instanceof AbstractVillager);
        return robbable ? null : Component.m_237115_("message.aylelrpgleveling.pickpocket.invalid_target");
    }

    public static void tryPickpocket(ServerPlayer thief, LivingEntity target) {
        tryPickpocket(thief, target, new PickpocketTuning(5, 0, 1, 5, 1, 50, 100));
    }

    /** A player loses a share of their Valens; a villager (taken as level 1) yields a range, maybe a jackpot. */
    public static void tryPickpocket(ServerPlayer thief, LivingEntity target, PickpocketTuning tuning) {
        if (getPickpocketBlockedMessage(thief, target) != null) return;
        if (!resolveStealthAction(thief, target, CalnotiaStealthActionFailedEvent.Action.PICKPOCKET)) {
            thief.m_5661_(Component.m_237115_("message.aylelrpgleveling.pickpocket.failed"), true);
            return;
        }
        long stolen;
        if (target instanceof ServerPlayer victim) {
            stolen = (long) (getValensBalance(victim) * tuning.playerStealPercent() / 100);
            VALENS.put(victim.m_20148_(), getValensBalance(victim) - stolen);
        } else {
            RandomSource random = thief.m_217043_();
            stolen = Math.round(between(random, tuning.villagerMin(), tuning.villagerMax())
                    * (1 + tuning.villagerLevelRatePercent() / 100));
            if (random.m_188500_() * 100 < tuning.jackpotChancePercent()) {
                stolen += between(random, tuning.jackpotMin(), tuning.jackpotMax());
            }
        }
        depositValens(thief, stolen);
        thief.m_5661_(Component.m_237110_("message.aylelrpgleveling.pickpocket.success", stolen), true);
    }

    private static int between(RandomSource random, int min, int max) {
        return max <= min ? min : min + random.m_188503_(max - min + 1);
    }

    // ---- disguise -----------------------------------------------------------------------------

    /** Other online players, the preferred one first, then by name. */
    public static List<DisguiseCandidate> getDisguiseCandidates(ServerPlayer player, @Nullable UUID preferredFirst, int limit) {
        List<DisguiseCandidate> out = new ArrayList<>();
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;
            String skin = other.m_36316_().getProperties().get("textures").stream()
                    .map(Property::getValue).findFirst().orElse("");
            out.add(new DisguiseCandidate(other.m_20148_(), other.m_36316_().getName(), true, skin));
        }
        out.sort(Comparator.comparing((DisguiseCandidate c) -> !c.id().equals(preferredFirst))
                .thenComparing(DisguiseCandidate::name));
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    public static boolean canDisguiseAs(ServerPlayer player, UUID targetId) {
        return !player.m_20148_().equals(targetId) && player.f_8924_.m_6846_().m_11259_(targetId) != null;
    }

    public static boolean startDisguise(ServerPlayer player, UUID targetId) {
        if (!canDisguiseAs(player, targetId)) return false;
        for (DisguiseCandidate c : getDisguiseCandidates(player, targetId, 1)) {
            DISGUISES.put(player.m_20148_(), c);
            Log.line("effect", player.m_36316_().getName() + " disguised as " + c.name());
            return true;
        }
        return false;
    }

    public static void endDisguise(ServerPlayer player) {
        if (DISGUISES.remove(player.m_20148_()) != null) {
            Log.line("effect", player.m_36316_().getName() + " disguise ended");
        }
    }

    public static boolean isDisguised(Player player) {
        return DISGUISES.containsKey(player.m_20148_());
    }

    @Nullable
    public static String getDisguiseName(Player player) {
        DisguiseCandidate c = DISGUISES.get(player.m_20148_());
        return c == null ? null : c.name();
    }
}
