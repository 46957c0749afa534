/*
 * Wraps calls into the optional leveling mod's static API so spell code can call it whether that
 * mod is present, absent, or exposes fewer methods. Each wrapper first checks that the mod is
 * loaded, then calls the API inside a try/catch. It falls back to a neutral answer: yes for
 * resource and use checks, false or zero for effects and stats, the unchanged input for scaling
 * helpers, and a local vanilla computation in a few cases. Some wrappers chain into others as
 * fallbacks, such as ranged damage replaying through the plain damage path and arcane charges
 * reading alternance stacks. The only mutable static state is a one-shot flag that limits a
 * warning to a single log line. Item sources, notoriety and disguises are addressed by string ids
 * and UUIDs that the API resolves.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.entity.WhirlwindWhipEntity;
import com.calnotia.aylelrpgspells.network.DisguiseChoicePacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.Tags;
import net.minecraftforge.fml.ModList;

/** Pont vers l'API Calnotia RPG Leveling, dépendance optionnelle. */
public class LevelingBridge {

    /**
     * Asks ModList on every call rather than caching. Every wrapper below starts with this test,
     * so no CalnotiaRPGAPI method is invoked when the mod id is absent.
     */
    public static boolean isLoaded() {
        return ModList.get().isLoaded("aylelrpgleveling");
    }

    /** Sans le mod de leveling, les sorts consomment librement. */
    public static boolean hasMana(Player player, int cost) {
        // Compares current mana with an int cost. Any Exception during the read is logged and
        // treated as enough mana, so a failed read never blocks a cast at the check stage.
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.getPlayerCurrentMana(player) >= cost;
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] hasMana failed", e);
            return true;
        }
    }

    /**
     * Returns the API's own success flag. Unlike the check above, a logged Exception here counts
     * as failure, so a cast that passed hasMana can still be refused at the spend step.
     */
    public static boolean consumeMana(Player player, int cost) {
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.consumeMana(player, cost);
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] consumeMana failed", e);
            return false;
        }
    }

    /**
     * Zero covers both an absent mod and a failed read, so it cannot be told apart from a player
     * whose maximum is really zero.
     */
    public static double getMaxMana(Player player) {
        if (!isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getPlayerMaxMana(player);
        } catch (Throwable ignored) {
            return 0D;
        }
    }

    /**
     * Same comparison as hasMana but with a fractional cost. For example, current 9.5 against a
     * cost of 9.6 is refused. Any Throwable is swallowed without logging and answered with true.
     */
    public static boolean hasManaExact(Player player, double cost) {
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.getPlayerCurrentMana(player) >= cost;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Sends the cost as a float to the float overload. If that overload is missing
     * (NoSuchMethodError, caught before the general Throwable), the cost is rounded up and the int
     * path is used, so 4.2 is charged as 5 and never less than asked. Any other failure is logged
     * and refused.
     */
    public static boolean consumeManaExact(Player player, double cost) {
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.consumeMana(player, (float) cost);
        } catch (NoSuchMethodError tooOld) {
            return consumeMana(player, (int) Math.ceil(cost));
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] consumeManaExact failed", t);
            return false;
        }
    }

    /**
     * Fractional endurance check. An Exception is logged and answered with true, the same
     * permissive rule as hasMana.
     */
    public static boolean hasEndurance(Player player, double cost) {
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.getPlayerCurrentEndurance(player) >= cost;
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] hasEndurance failed", e);
            return true;
        }
    }

    /**
     * The cost is narrowed to float before the call. A logged Exception counts as a failed spend,
     * matching consumeMana.
     */
    public static boolean consumeEndurance(Player player, double cost) {
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.consumeEndurance(player, (float) cost);
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] consumeEndurance failed", e);
            return false;
        }
    }

    /**
     * Zero for an absent mod or any thrown error, as with getMaxMana.
     */
    public static double getMaxEndurance(Player player) {
        if (!isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getPlayerMaxEndurance(player);
        } catch (Throwable ignored) {
            return 0D;
        }
    }

    public static void restoreEndurance(Player player, double amount) {
        // Writing the test as !(amount > 0) also rejects NaN, which amount <= 0 would let through.
        // Zero, negative and NaN amounts restore nothing.
        if (!isLoaded() || !(amount > 0)) return;
        try {
            CalnotiaRPGAPI.restoreEndurance(player, (float) amount);
        } catch (Throwable ex) {
        }
    }

    public static String getWeaponTypeName(ItemStack stack) {
        // Returns null for an absent mod, a null stack, a stack for which m_41619_ is true, or any
        // thrown error, so the result must be null-checked.
        if (!isLoaded() || stack == null || stack.m_41619_()) return null;
        try {
            return CalnotiaRPGAPI.getWeaponTypeName(stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean applyTaunt(LivingEntity taunter, LivingEntity target, int ticks) {
        // Only the target is null-checked; the taunter is forwarded as given. False means the mod
        // is absent, the call threw, or the API reported no taunt.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.applyTaunt(taunter, target, ticks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean isTaunted(LivingEntity entity) {
        // An unknown state reads as not taunted.
        if (!isLoaded() || entity == null) return false;
        try {
            return CalnotiaRPGAPI.isTaunted(entity);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static void grantTauntDamageReduction(LivingEntity taunter, int ticks, double percent) {
        // ticks and percent are forwarded without range checks; any throw leaves the taunter
        // without the reduction.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.grantTauntDamageReduction(taunter, ticks, percent);
        } catch (Throwable tooOld) {
            // API trop ancienne, la garde de taunt ne s'applique juste pas.
        }
    }

    public static void applyBleed(LivingEntity attacker, LivingEntity target, double totalDamage, int durationTicks) {
        // The negated comparison skips zero, negative and NaN totals before reaching the API.
        if (!isLoaded() || target == null || !(totalDamage > 0D)) return;
        try {
            CalnotiaRPGAPI.applyBleed(attacker, target, totalDamage, durationTicks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void grantHunterEyeStacks(ServerPlayer player, int stacks) {
        // Non-positive stack counts are dropped here, so the API only ever sees at least one
        // stack.
        if (!isLoaded() || player == null || stacks <= 0) return;
        try {
            CalnotiaRPGAPI.grantHunterEyeStacks(player, stacks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    /**
     * Three-state answer for getValensAvailability. NO covers both an absent mod and an API that
     * reports the economy off; UNKNOWN is kept for a call that throws.
     */
    public static final int VALENS_YES = 1;
    public static final int VALENS_NO = 0;
    public static final int VALENS_UNKNOWN = -1;

    public static int getValensAvailability() {
        if (!isLoaded()) return VALENS_NO;
        // Any Throwable from the availability call, including a missing method, maps to
        // VALENS_UNKNOWN rather than VALENS_NO.
        try {
            return CalnotiaRPGAPI.isValensEconomyAvailable() ? VALENS_YES : VALENS_NO;
        } catch (Throwable tooOld) {
            return VALENS_UNKNOWN;
        }
    }

    public static long getValensBalance(ServerPlayer player) {
        // -1 marks an absent mod or a failed read, which keeps a real balance of 0 distinguishable
        // from "unknown".
        if (!isLoaded()) return -1L;
        try {
            return CalnotiaRPGAPI.getValensBalance(player);
        } catch (Throwable tooOld) {
            return -1L;
        }
    }

    /** Renvoie faux en cas d'échec, pas uniquement en API trop ancienne. */
    public static boolean tryWithdrawValens(ServerPlayer player, long amount) {
        // An absent mod never withdraws anything, so callers gating a purchase on this result
        // refuse it.
        if (!isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.tryWithdrawValens(player, amount);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] tryWithdrawValens failed", t);
            return false;
        }
    }

    public static boolean dealSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                          double baseDamage, double ratioPercent, boolean physical, String element) {
        // All damage wrappers apply the same two gates: an absent mod deals no damage, then the
        // WhirlwindWhipEntity check runs unless caster and target are the same entity. Returns the
        // API's hit flag; a logged Exception counts as no hit.
        if (!isLoaded()) return false;
        // Une cible protégée par WhirlwindWhipEntity ne prend pas de dégâts de sort d'un autre lanceur.
        if (caster != target && WhirlwindWhipEntity.blocksSpellDamage(target)) return false;
        try {
            return CalnotiaRPGAPI.dealSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, physical, element);
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] dealSpellDamage failed", e);
            return false;
        }
    }

    public static boolean dealSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                          double baseDamage, double ratioPercent, ISpellDefinition spell) {
        // The element id is read before anything else, so a spell with no element throws here.
        // Non-ranged spells go to the overload above with the spell's own physical flag. Ranged
        // spells call the ranged API, which takes no physical flag.
        String element = spell.getElement().getId();
        if (!spell.isRanged()) {
            return dealSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, spell.isPhysical(), element);
        }
        if (!isLoaded()) return false;
        if (caster != target && WhirlwindWhipEntity.blocksSpellDamage(target)) return false;
        try {
            return CalnotiaRPGAPI.dealRangedSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, element);
        } catch (NoSuchMethodError e) {
            // When the ranged method is missing, the hit is replayed through the plain path with
            // physical forced to true, whatever spell.isPhysical() says. That path repeats the mod
            // and protection gates.
            return dealSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, true, element);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] dealRangedSpellDamage failed", t);
            return false;
        }
    }

    // Comme dealSpellDamage, en ignorant une part de l'armure ; sans part positive, repli sur dealSpellDamage.
    public static boolean dealSpellDamageIgnoringArmor(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                       double baseDamage, double ratioPercent, boolean physical,
                                                       String element, double armorIgnorePercent) {
        // The negated test also sends NaN to the plain path, so a NaN armorIgnorePercent behaves
        // like 0.
        if (!(armorIgnorePercent > 0D)) {
            return dealSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, physical, element);
        }
        if (!isLoaded()) return false;
        if (caster != target && WhirlwindWhipEntity.blocksSpellDamage(target)) return false;
        try {
            return CalnotiaRPGAPI.dealSpellDamageIgnoringArmor(caster, target, directEntity, baseDamage, ratioPercent, physical, element, armorIgnorePercent);
        } catch (NoSuchMethodError e) {
            // A missing method still lands the hit at full armor instead of failing it; only the
            // penetration is lost.
            return dealSpellDamage(caster, target, directEntity, baseDamage, ratioPercent, physical, element);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] dealSpellDamageIgnoringArmor failed", t);
            return false;
        }
    }

    public static boolean dealHybridSpellDamage(LivingEntity caster, LivingEntity target, Entity directEntity,
                                                double primaryBase, double primaryRatioPercent, boolean primaryPhysical,
                                                double secondaryBase, double secondaryRatioPercent, String element) {
        // Forwards both base/ratio pairs and the single element unchanged. This path has no
        // fallback for a missing method, so any throw is logged and means no hit.
        if (!isLoaded()) return false;
        if (caster != target && WhirlwindWhipEntity.blocksSpellDamage(target)) return false;
        try {
            return CalnotiaRPGAPI.dealHybridSpellDamage(caster, target, directEntity,
                    primaryBase, primaryRatioPercent, primaryPhysical, secondaryBase, secondaryRatioPercent, element);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] dealHybridSpellDamage failed", t);
            return false;
        }
    }

    public static double computePowerBasedAlterationDamage(LivingEntity attacker, LivingEntity target,
                                                           double percentOfPower, boolean physical) {
        if (!isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.computePowerBasedAlterationDamage(attacker, target, percentOfPower, physical);
        } catch (Throwable tooOld) {
            // If the API call throws, the result is derived from the last spell hit instead. For
            // example, a last hit of 40 with percentOfPower 25 gives 40 * 25 / 100 = 10. It is 0
            // if that read also fails.
            return getLastSpellHitDamage() * percentOfPower / 100D;
        }
    }

    public static double getLastSpellHitDamage() {
        // Also feeds the fallback above. Any error reads as 0 damage.
        if (!isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getLastSpellHitDamage();
        } catch (Throwable t) {
            return 0D;
        }
    }

    public static boolean applyBurn(LivingEntity attacker, LivingEntity target, double damagePerSecond, int durationTicks) {
        // Returns the API's flag; any throw is logged and reported as no burn applied.
        if (!isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.applyBurn(attacker, target, damagePerSecond, durationTicks);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] applyBurn failed", t);
            return false;
        }
    }

    public static boolean isAlterationTickInProgress() {
        // An unknown state reads as no tick running.
        if (!isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isAlterationTickInProgress();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * One-shot flag so that the warning in dealAlterationTickDamage is logged only on the first
     * failure rather than on every tick. It is never reset, so later failures stay silent for the
     * life of the class.
     */
    private static boolean tickApiMissingLogged = false;

    public static boolean dealAlterationTickDamage(LivingEntity attacker, LivingEntity target, double amount) {
        if (!isLoaded()) return false;
        try {
            // Any Throwable, not only a missing method, sets the flag, emits the same warning
            // once, and returns false.
            return CalnotiaRPGAPI.dealAlterationTickDamage(attacker, target, amount);
        } catch (Throwable t) {
            if (!tickApiMissingLogged) {
                tickApiMissingLogged = true;
                CalnotiaRPGSpells.LOGGER.warn("[LevelingBridge] dealAlterationTickDamage indisponible : "
                        + "Calnotia RPG Leveling est trop ancien (1.13.0 du 20/10/2026 requis). "
                        + "La noyade ne porte pas.");
            }
            return false;
        }
    }

    public static double getMagicAttack(Player player) {
        // Reads the derived stat under the key "magic_damage" and clamps it below at 0, so a
        // negative value reads as 0. Null players and failures also give 0.
        if (player == null || !isLoaded()) return 0D;
        try {
            return Math.max(0D, CalnotiaRPGAPI.getPlayerDerivedStat(player, "magic_damage"));
        } catch (Throwable t) {
            return 0D;
        }
    }

    public static void executeHostileByNpc(LivingEntity npc, Entity projectile, LivingEntity target) {
        // projectile may be null; only npc and target must be present before the call is made.
        if (!isLoaded() || npc == null || target == null) return;
        try {
            CalnotiaRPGAPI.executeHostileByNpc(npc, projectile, target);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static boolean areAllies(Entity first, Entity second) {
        // False for null entities, an absent mod or an error, so an unknown relation never counts
        // as allied.
        if (first == null || second == null || !isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.areAllies(first, second);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean applyFear(LivingEntity source, LivingEntity target, int baseTicks) {
        // False when the fear could not be applied through the API, including when the target is
        // null.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.applyFear(source, target, baseTicks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean isFeared(LivingEntity entity) {
        // An unknown state reads as not feared.
        if (entity == null || !isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isFeared(entity);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static void registerStatCarrierType(EntityType<?> type) {
        // Unlike most wrappers, a failure here is logged, because a type left unregistered has no
        // other visible sign.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.registerStatCarrierType(type);
        } catch (Throwable t) {
            CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] registerStatCarrierType failed", t);
        }
    }

    public static boolean applySummonStatsFromOwner(LivingEntity summon, Player owner, double fraction) {
        // fraction is forwarded unchanged. False means nothing was applied.
        if (!isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.applySummonStatsFromOwner(summon, owner, fraction);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static double getSummonMaxMana(LivingEntity summon) {
        // Zero means either no mana pool or no answer; the same rule applies to the regen getter
        // below.
        if (summon == null || !isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getSummonMaxMana(summon);
        } catch (Throwable tooOld) {
            return 0D;
        }
    }

    public static double getSummonManaRegenPerSecond(LivingEntity summon) {
        if (summon == null || !isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getSummonManaRegenPerSecond(summon);
        } catch (Throwable tooOld) {
            return 0D;
        }
    }

    public static int getAttackIntervalTicks(Mob creature) {
        // Always passes false as the API's second argument. A result of 0 means no interval was
        // obtained.
        if (creature == null || !isLoaded()) return 0;
        try {
            return CalnotiaRPGAPI.getAttackIntervalTicks(creature, false);
        } catch (Throwable tooOld) {
            return 0;
        }
    }

    public static double getAttacksPerSecond(ServerPlayer player) {
        // Zero for a null player, an absent mod or an error.
        if (player == null || !isLoaded()) return 0D;
        try {
            return CalnotiaRPGAPI.getAttacksPerSecond(player);
        } catch (Throwable tooOld) {
            return 0D;
        }
    }

    public static void markAsSummon(Entity summon, java.util.UUID summonerId) {
        // Works without the leveling mod. It passes the key "aylelrpg_summoner" and the summoner
        // UUID to m_128362_ on the entity's persistent data, so the mark is written whether or not
        // the mod is loaded. A null summon or id writes nothing.
        if (summon == null || summonerId == null) return;
        summon.getPersistentData().m_128362_("aylelrpg_summoner", summonerId);
    }

    public static boolean isBoss(LivingEntity entity) {
        if (entity == null) return false;
        // The API's answer wins when the mod is loaded and the call succeeds. Otherwise the entity
        // type is tested with m_204039_ against the Forge BOSSES entity tag, so bosses are still
        // recognised without the mod.
        if (isLoaded()) {
            try {
                return CalnotiaRPGAPI.isBoss(entity);
            } catch (Throwable ignored) {
            }
        }
        return entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    public static void setMagicRainZone(Entity owner, double radius, double verticalRange, boolean requiresOpenSky, int durationTicks) {
        // Parameters are forwarded unchanged. Nothing happens when the mod is absent or the call
        // throws.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.setMagicRainZone(owner, radius, verticalRange, requiresOpenSky, durationTicks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void clearMagicRainZone(Entity owner) {
        // Takes only the owner, the same entity that setMagicRainZone was given.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.clearMagicRainZone(owner);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static float applyShield(LivingEntity target, Entity caster, String sourceId, double amount, int durationTicks) {
        // Returns the API's float result. Zero covers an absent mod and any error.
        if (!isLoaded()) return 0F;
        try {
            return CalnotiaRPGAPI.applyShield(target, caster, sourceId, amount, durationTicks);
        } catch (Throwable tooOld) {
            return 0F;
        }
    }

    public static float addShield(LivingEntity target, Entity caster, String sourceId, double amount, int durationTicks) {
        // Same contract as applyShield, but calls the API's addShield variant.
        if (!isLoaded()) return 0F;
        try {
            return CalnotiaRPGAPI.addShield(target, caster, sourceId, amount, durationTicks);
        } catch (Throwable tooOld) {
            return 0F;
        }
    }

    public static float applyShieldWithBurstSlow(LivingEntity target, Entity caster, String sourceId, double amount,
                                                 int durationTicks, int slowTicks, int slowAmplifier) {
        if (!isLoaded()) return 0F;
        try {
            return CalnotiaRPGAPI.applyShieldWithBurstSlow(target, caster, sourceId, amount, durationTicks, slowTicks, slowAmplifier);
        } catch (Throwable tooOld) {
            // If the combined call throws, the shield is still applied through applyShield and
            // only the slow is dropped. That fallback returns 0 if it fails as well.
            return applyShield(target, caster, sourceId, amount, durationTicks);
        }
    }

    public static boolean isBlockProtected(ServerLevel level, BlockPos pos) {
        // False when unknown, so an absent or failing mod never marks a block as protected.
        if (!isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isBlockProtected(level, pos);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean applyCharm(LivingEntity source, LivingEntity target, int baseTicks) {
        // False when the charm could not be applied through the API, including when the target is
        // null.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.applyCharm(source, target, baseTicks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean isCharmed(LivingEntity entity) {
        // An unknown state reads as not charmed.
        if (entity == null || !isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isCharmed(entity);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean addFrostStacks(LivingEntity source, LivingEntity target, int stacks) {
        // stacks is not range-checked here, unlike addSnowStacks, which drops non-positive counts
        // before the call.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.addFrostStacks(source, target, stacks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean addSnowStacks(LivingEntity source, LivingEntity target, int stacks) {
        if (!isLoaded() || target == null || stacks <= 0) return false;
        try {
            return CalnotiaRPGAPI.addSnowStacks(source, target, stacks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static LivingEntity getLockedEnemyTarget(ServerPlayer player) {
        // Null when there is no lock, the mod is absent or the call fails; the ally variant below
        // follows the same rule.
        if (player == null || !isLoaded()) return null;
        try {
            return CalnotiaRPGAPI.getLockedEnemyTarget(player);
        } catch (Throwable tooOld) {
            return null;
        }
    }

    public static LivingEntity getLockedAllyTarget(ServerPlayer player) {
        if (player == null || !isLoaded()) return null;
        try {
            return CalnotiaRPGAPI.getLockedAllyTarget(player);
        } catch (Throwable tooOld) {
            return null;
        }
    }

    public static boolean canSeeForTargeting(net.minecraft.server.level.ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) return false;
        // The API's visibility test is preferred. If it is unavailable or throws, the local ray
        // below decides.
        if (isLoaded()) {
            try {
                return CalnotiaRPGAPI.canSeeForTargeting(player, target);
            } catch (Throwable ignored) {
            }
        }
        // Repli : rayon des yeux du joueur jusqu'au centre de la cible.
        return player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                player.m_146892_(), target.m_20191_().m_82399_(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player))
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public static boolean isHeldUnderSnow(LivingEntity entity) {
        // An unknown state reads as not held.
        if (entity == null || !isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isHeldUnderSnow(entity);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static int getArcaneCharges(ServerPlayer player) {
        if (!isLoaded() || player == null) return 0;
        try {
            return CalnotiaRPGAPI.getArcaneCharges(player);
        } catch (Throwable tooOld) {
            // When the arcane call throws, the count is read from alternance stacks instead; that
            // read itself gives 0 on failure.
            return getAlternanceStacks(player);
        }
    }

    public static void addArcaneCharges(ServerPlayer player, int stacks) {
        // Non-positive counts are dropped. Unlike get and consume, there is no alternance fallback
        // here, so a throw adds nothing.
        if (!isLoaded() || player == null || stacks <= 0) return;
        try {
            CalnotiaRPGAPI.addArcaneCharges(player, stacks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static int consumeArcaneCharges(ServerPlayer player) {
        if (!isLoaded() || player == null) return 0;
        try {
            return CalnotiaRPGAPI.consumeArcaneCharges(player);
        } catch (Throwable tooOld) {
            // When the arcane call throws, alternance stacks are consumed in its place, mirroring
            // the fallback in getArcaneCharges.
            return consumeAlternanceStacks(player);
        }
    }

    public static double getArcaneManaCostMultiplier(ServerPlayer player) {
        // 1 is the neutral multiplier, so mana costs stay unchanged when the value cannot be read.
        if (!isLoaded() || player == null) return 1D;
        try {
            return CalnotiaRPGAPI.getArcaneManaCostMultiplier(player);
        } catch (Throwable tooOld) {
            return 1D;
        }
    }

    public static void restoreManaPercent(ServerPlayer player, double percent) {
        if (!isLoaded() || player == null || percent <= 0D) return;
        try {
            // percent is a share of max mana. For example, max 200 and percent 15 restores 200 *
            // 15 / 100 = 30. Both calls share one try, so a failing max read restores nothing.
            double max = CalnotiaRPGAPI.getPlayerMaxMana(player);
            CalnotiaRPGAPI.restorePlayerMana(player, (float) (max * percent / 100D));
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static int getAlternanceStacks(ServerPlayer player) {
        // Zero when absent, for a null player, or on error. getArcaneCharges relies on this when
        // it falls back.
        if (!isLoaded() || player == null) return 0;
        try {
            return CalnotiaRPGAPI.getAlternanceStacks(player);
        } catch (Throwable tooOld) {
            return 0;
        }
    }

    public static int consumeAlternanceStacks(ServerPlayer player) {
        // Returns the API's int result, or 0 when nothing could be consumed through it.
        if (!isLoaded() || player == null) return 0;
        try {
            return CalnotiaRPGAPI.consumeAlternanceStacks(player);
        } catch (Throwable tooOld) {
            return 0;
        }
    }

    public static boolean isFrozen(LivingEntity entity) {
        // An unknown state reads as not frozen.
        if (entity == null || !isLoaded()) return false;
        try {
            return CalnotiaRPGAPI.isFrozen(entity);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static float getShieldAmountFromSource(LivingEntity entity, Entity caster, String sourceId) {
        // -1 means unknown (absent mod or error), so a real result of 0 stays distinguishable.
        if (!isLoaded()) return -1F;
        try {
            return CalnotiaRPGAPI.getShieldAmountFromSource(entity, caster, sourceId);
        } catch (Throwable tooOld) {
            return -1F;
        }
    }

    public static float getClientShieldAmount(LivingEntity entity) {
        // Zero on absence or error, the same as no shield.
        if (!isLoaded()) return 0F;
        try {
            return CalnotiaRPGAPI.getClientShieldAmount(entity);
        } catch (Throwable tooOld) {
            return 0F;
        }
    }

    public static double getSupportPowerMultiplier(net.minecraft.world.entity.player.Player player) {
        // 1.0 is the neutral factor, so support effects keep their base strength when the value
        // cannot be read.
        if (!isLoaded()) return 1.0D;
        try {
            return CalnotiaRPGAPI.getSupportPowerMultiplier(player);
        } catch (Throwable tooOld) {
            return 1.0D;
        }
    }

    public static int extendBeneficialDuration(LivingEntity source, int baseTicks) {
        // Returns baseTicks unchanged when the API cannot answer, so a failure never shortens or
        // lengthens a buff.
        if (!isLoaded()) return baseTicks;
        try {
            return CalnotiaRPGAPI.extendBeneficialDuration(source, baseTicks);
        } catch (Throwable tooOld) {
            return baseTicks;
        }
    }

    public static int scaleAlterationDuration(LivingEntity target, LivingEntity source, int durationTicks) {
        // Same rule as above: the unscaled duration is returned on absence or error.
        if (!isLoaded()) return durationTicks;
        try {
            return CalnotiaRPGAPI.scaleAlterationDuration(target, source, durationTicks);
        } catch (Throwable t) {
            return durationTicks;
        }
    }

    public static long getMobXpReward(LivingEntity mob) {
        // Only Exceptions are caught here and read as 0 XP.
        if (!isLoaded()) return 0L;
        try {
            return CalnotiaRPGAPI.getMobXpReward(mob);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long getMobXpRewardAt(Level level, double x, double z) {
        // Zero for an absent mod or any thrown error.
        if (!isLoaded()) return 0L;
        try {
            return CalnotiaRPGAPI.getMobXpRewardAt(level, x, z);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Une liste vide n'impose aucune restriction, et tout passe tant que le mod est absent. */
    public static boolean canUseSpell(Player player, ISpellDefinition spell) {
        // The mod check and the empty-list check both return before any API call. With
        // restrictions in place, a player without an active class id is refused. For example,
        // allowed [cardA, cardB] with an active id of null gives false. An Exception from the
        // lookup allows the spell.
        if (!isLoaded()) return true;
        java.util.List<String> allowed = spell.getAllowedCardIds();
        if (allowed.isEmpty()) return true;
        try {
            String activeCardId = CalnotiaRPGAPI.getActiveClassId(player);
            if (activeCardId == null) return false;
            return allowed.contains(activeCardId);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isActiveClass(Player player, String classId) {
        if (player == null || classId == null || !isLoaded()) return false;
        // Picks the reader from m_5776_ on the player's level: when it is true, the client cache
        // reader is used, otherwise the API. getActiveClassIdClient is @OnlyIn(Dist.CLIENT), so
        // only that branch may call it. A null id never matches.
        String active = player.m_9236_().m_5776_() ? getActiveClassIdClient() : getActiveClassId(player);
        return classId.equals(active);
    }

    public static String getActiveClassId(Player player) {
        // Null for an absent mod, no active class, or an Exception.
        if (!isLoaded()) return null;
        try {
            return CalnotiaRPGAPI.getActiveClassId(player);
        } catch (Exception e) {
            return null;
        }
    }

    // Lecture côté client, depuis la carte de classe équipée du cache.
    @OnlyIn(Dist.CLIENT)
    public static String getActiveClassIdClient() {
        // Returns null for a cached stack for which m_41619_ is true, a stack with no class card,
        // or any Exception. Otherwise it returns the card's id.
        if (!isLoaded()) return null;
        try {
            ItemStack cardStack = PlayerRPGClientDataCache.getEquippedCardStack();
            if (cardStack.m_41619_()) return null;
            IClassCard card = ClassCardItem.getClassCard(cardStack);
            return card != null ? card.getCardId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void addThiefBladeMark(ServerPlayer thief, LivingEntity target, double physicalDamage) {
        // physicalDamage is forwarded unchanged. Nothing happens for null thief or target.
        if (!isLoaded() || thief == null || target == null) return;
        try {
            CalnotiaRPGAPI.addThiefBladeMark(thief, target, physicalDamage);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void grantGuaranteedDodge(ServerPlayer player, int ticks) {
        // ticks is forwarded unchanged, with no range check here.
        if (!isLoaded() || player == null) return;
        try {
            CalnotiaRPGAPI.grantGuaranteedDodge(player, ticks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static net.minecraft.network.chat.Component pickpocketBlockedMessage(ServerPlayer thief, LivingEntity target) {
        // Returns null when the mod is absent. When the call throws, a Component is built from the
        // key message.aylelrpgspells.leveling_too_old via m_237115_, so only the absent case
        // yields null.
        if (!isLoaded()) return null;
        try {
            return CalnotiaRPGAPI.getPickpocketBlockedMessage(thief, target);
        } catch (Throwable tooOld) {
            return Component.m_237115_("message.aylelrpgspells.leveling_too_old");
        }
    }

    public static void tryPickpocket(ServerPlayer thief, LivingEntity target) {
        // Default-tariff theft. Nothing happens when the mod is absent or the call throws.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.tryPickpocket(thief, target);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void tryPickpocket(ServerPlayer thief, LivingEntity target,
                                     double playerStealPercent, double villagerLevelRatePercent,
                                     int villagerMin, int villagerMax,
                                     double jackpotChancePercent, int jackpotMin, int jackpotMax) {
        // The seven tuning values are packed into CalnotiaRPGAPI.PickpocketTuning in parameter order:
        // player steal percent, villager rate, villager min/max, then jackpot chance and jackpot
        // min/max. A throw from the record or the call runs the default overload instead.
        if (!isLoaded()) return;
        try {
            CalnotiaRPGAPI.tryPickpocket(thief, target, new CalnotiaRPGAPI.PickpocketTuning(
                    playerStealPercent, villagerLevelRatePercent, villagerMin, villagerMax,
                    jackpotChancePercent, jackpotMin, jackpotMax));
        } catch (Throwable tooOld) {
            // Repli sur le barème par défaut si l'API est trop ancienne.
            tryPickpocket(thief, target);
        }
    }

    public static void setAssassinShadowCount(ServerPlayer player, int shadows) {
        // Negative counts are clamped to 0 before sending; for example, -2 sets 0 shadows.
        if (!isLoaded() || player == null) return;
        try {
            CalnotiaRPGAPI.setAssassinShadowCount(player, Math.max(0, shadows));
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    /** Vérifie par réflexion que l'API expose rollStealthDuel. */
    public static boolean supportsStealthActions() {
        // Probes by reflection only for rollStealthDuel(ServerPlayer, LivingEntity).
        // resolvePoisonAttempt calls a different method, so true here does not prove that method
        // exists.
        if (!isLoaded()) return false;
        try {
            CalnotiaRPGAPI.class.getMethod("rollStealthDuel", ServerPlayer.class, LivingEntity.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sans le mod ou en API trop ancienne, la tentative d'empoisonnement réussit. */
    public static boolean resolvePoisonAttempt(ServerPlayer thief, LivingEntity target) {
        if (!isLoaded()) return true;
        try {
            // Resolves the POISON action of CalnotiaStealthActionFailedEvent.Action.
            return CalnotiaRPGAPI.resolveStealthAction(thief, target,
                    com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent.Action.POISON);
        } catch (Throwable tooOld) {
            return true;
        }
    }

    public static boolean rollStealthDuel(ServerPlayer thief, LivingEntity target) {
        // Returns true when the mod is absent or the call throws, the same permissive default as
        // resolvePoisonAttempt.
        if (!isLoaded()) return true;
        try {
            return CalnotiaRPGAPI.rollStealthDuel(thief, target);
        } catch (Throwable tooOld) {
            return true;
        }
    }

    public static double[] snapshotPhysicalAttack(LivingEntity attacker) {
        // Prefers the API's snapshot array. Otherwise a new array of three zeros is returned on
        // every call, so the fallback always has indices 0 to 2.
        if (isLoaded()) {
            try {
                return CalnotiaRPGAPI.snapshotPhysicalAttack(attacker);
            } catch (Throwable ignored) {
            }
        }
        return new double[]{0D, 0D, 0D};
    }

    public static double reduceByPhysicalArmor(LivingEntity target, double raw,
                                               double flatPen, double percentPen) {
        // Returns raw unchanged when unavailable, so the damage is not reduced at all.
        if (!isLoaded()) return raw;
        try {
            return CalnotiaRPGAPI.reduceByPhysicalArmor(target, raw, flatPen, percentPen);
        } catch (Throwable tooOld) {
            return raw;
        }
    }

    public static int applyClassPoison(LivingEntity attacker, LivingEntity target,
                                       double damagePerSecond, int durationTicks) {
        // Returns the API's int result, or 0 when the mod is absent or the call throws.
        if (!isLoaded()) return 0;
        try {
            return CalnotiaRPGAPI.applyClassPoison(attacker, target, damagePerSecond, durationTicks);
        } catch (Throwable tooOld) {
            return 0;
        }
    }

    // Repli sans l'API : soin plat de la seule base.
    public static float healWithMagicPower(LivingEntity healer, LivingEntity target,
                                           double base, double ratioPercent, boolean canCrit) {
        // A null target, or one for which m_6084_ is false, gets no healing, and the API is never
        // asked.
        if (target == null || !target.m_6084_()) return 0F;
        if (isLoaded()) {
            try {
                return CalnotiaRPGAPI.healWithMagicPower(healer, target, base, ratioPercent, canCrit);
            } catch (Throwable ignored) {
            }
        }
        // The fallback reports the change in m_21223_ around m_5634_, which may be less than the
        // requested base. For example, 18 before and 20 after gives 2. A negative base is raised
        // to 0, and a negative difference is clamped to 0.
        float before = target.m_21223_();
        target.m_5634_((float) Math.max(0D, base));
        return Math.max(0F, target.m_21223_() - before);
    }

    public static boolean applyArmorBreak(LivingEntity attacker, LivingEntity target,
                                          double physicalLossPercent, int durationTicks) {
        // physicalLossPercent is forwarded unchanged. False on absence, a null target or an error.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.applyArmorBreak(attacker, target, physicalLossPercent, durationTicks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static boolean applyDrawnBlade(LivingEntity target, double magicLossPercent, int durationTicks) {
        // magicLossPercent is forwarded unchanged. False on absence, a null target or an error.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.applyDrawnBlade(target, magicLossPercent, durationTicks);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static void grantDamageTakenReduction(LivingEntity target, String key, int durationTicks, double percent) {
        // key names the reduction, and clearDamageTakenReduction removes it by the same key.
        if (!isLoaded() || target == null) return;
        try {
            CalnotiaRPGAPI.grantDamageTakenReduction(target, key, durationTicks, percent);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void clearDamageTakenReduction(LivingEntity target, String key) {
        // Nothing happens when unavailable, so a reduction granted earlier stays until the API
        // itself clears it.
        if (!isLoaded() || target == null) return;
        try {
            CalnotiaRPGAPI.clearDamageTakenReduction(target, key);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void grantHealingReceivedBonus(LivingEntity target, String key, int durationTicks, double percent) {
        // Keyed the same way as grantDamageTakenReduction; percent is forwarded unchanged.
        if (!isLoaded() || target == null) return;
        try {
            CalnotiaRPGAPI.grantHealingReceivedBonus(target, key, durationTicks, percent);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static boolean setDerivedStatPercentBonus(LivingEntity target, String sourceId,
                                                     java.util.Map<String, Double> derivedPercent) {
        // Passes null in the API's third argument slot and the map in the fourth, under sourceId.
        // removeStatBonus with the same sourceId calls the matching removal.
        if (!isLoaded() || target == null) return false;
        try {
            return CalnotiaRPGAPI.setExternalStatBonus(target, sourceId, null, derivedPercent);
        } catch (Throwable tooOld) {
            return false;
        }
    }

    public static void removeStatBonus(LivingEntity target, String sourceId) {
        // The sourceId must match the one used by setDerivedStatPercentBonus.
        if (!isLoaded() || target == null) return;
        try {
            CalnotiaRPGAPI.removeExternalStatBonus(target, sourceId);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static boolean removeOneHarmfulEffect(LivingEntity target) {
        if (target == null) return false;
        // The API's choice wins when it is available. Otherwise the local scan below picks the
        // effect.
        if (isLoaded()) {
            try {
                return CalnotiaRPGAPI.removeOneHarmfulEffect(target);
            } catch (Throwable ignored) {
            }
        }
        // Repli : retire l'effet néfaste de plus longue durée restante.
        MobEffectInstance longest = null;
        for (MobEffectInstance instance : target.m_21220_()) {
            // Skips effects whose m_19544_ category from m_19483_ is not HARMFUL. Among the rest,
            // the larger m_19557_ wins, and a tie keeps the first one met.
            if (instance.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) continue;
            if (longest == null || instance.m_19557_() > longest.m_19557_()) longest = instance;
        }
        // False when no harmful effect was found, or when m_21195_ reports that nothing was
        // removed.
        return longest != null && target.m_21195_(longest.m_19544_());
    }

    /**
     * Style codes passed to showAngelWings as they are; no other values are checked in this class.
     */
    public static final int ANGEL_WINGS_STYLE_AVATAR = 1;
    public static final int ANGEL_WINGS_STYLE_ANGEL = 2;

    public static void showAngelWings(LivingEntity entity, int style, int ticks) {
        if (!isLoaded() || entity == null) return;
        try {
            CalnotiaRPGAPI.showAngelWings(entity, style, ticks);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    // Objet lu dans une source du joueur, avec son libellé affichable.
    public record SourcedItem(String sourceId, Component label, int slot, ItemStack stack) {
    }

    /**
     * One shared key: registerSpellBookSourceFilter registers it, and requestSpellBookSnapshot and
     * spellBookSnapshot reuse it, so all three address the same filter.
     */
    public static final String SPELL_BOOK_FILTER_ID = "aylelrpgspells:spell_books";

    public static void registerSpellBookSourceFilter() {
        if (!isLoaded()) return;
        // The filter accepts any stack whose m_41720_ is a SpellBookItem.
        CalnotiaRPGAPI.registerPlayerItemSourceFilter(SPELL_BOOK_FILTER_ID,
                stack -> stack.m_41720_() instanceof SpellBookItem);
    }

    public static ItemStack readSourceItem(ServerPlayer player, String sourceId, int slot) {
        if (!isLoaded()) return ItemStack.f_41583_;
        // Looks up the source by id with true as the third argument, then reads the slot. An
        // absent mod or an unknown source gives ItemStack.f_41583_.
        var source = CalnotiaRPGAPI.findPlayerItemSource(player, sourceId, true);
        return source == null ? ItemStack.f_41583_ : source.getItem(slot);
    }

    public static ItemStack removeFromSource(ServerPlayer player, String sourceId, int slot, int amount) {
        if (!isLoaded()) return ItemStack.f_41583_;
        // Same lookup as readSourceItem, then removes up to amount from the slot. An absent mod or
        // an unknown source gives ItemStack.f_41583_.
        var source = CalnotiaRPGAPI.findPlayerItemSource(player, sourceId, true);
        return source == null ? ItemStack.f_41583_ : source.removeItem(slot, amount);
    }

    public static boolean setSourceItem(ServerPlayer player, String sourceId, int slot, ItemStack stack) {
        if (!isLoaded()) return false;
        // True only when the source is found and its setItem accepts the stack.
        var source = CalnotiaRPGAPI.findPlayerItemSource(player, sourceId, true);
        return source != null && source.setItem(slot, stack);
    }

    /** -1 signale l'absence du mod de leveling. */
    public static long countInSources(ServerPlayer player, Predicate<ItemStack> filter) {
        if (!isLoaded()) return -1L;
        // Counts matching stacks across the player's sources as the API enumerates them.
        return CalnotiaRPGAPI.countPlayerItemsInSources(player, filter);
    }

    /** 0 si le mod de leveling est absent. */
    public static long removeFromSources(ServerPlayer player, Predicate<ItemStack> filter, long amount) {
        if (!isLoaded()) return 0L;
        return CalnotiaRPGAPI.removePlayerItemsFromSources(player, filter, amount);
    }

    public static long notorietyPointsForItems(String npcType, String family, long amount) {
        // Zero points when absent or on error, so unknown conversions grant nothing.
        if (!isLoaded()) return 0L;
        try {
            return CalnotiaRPGAPI.notorietyPointsForItems(npcType, family, amount);
        } catch (Throwable tooOld) {
            return 0L;
        }
    }

    public static long notorietyPointsForFusion(String npcType, String resultFamily,
                                                int inputTier, boolean succeeded) {
        // inputTier and succeeded are forwarded, so failed fusions can still score. Zero on
        // absence or error.
        if (!isLoaded()) return 0L;
        try {
            return CalnotiaRPGAPI.notorietyPointsForFusion(npcType, resultFamily, inputTier, succeeded);
        } catch (Throwable tooOld) {
            return 0L;
        }
    }

    public static int getNpcNotorietyLevel(ServerPlayer player, String npcType) {
        // Reads level() from the API's notoriety record. Zero for a null player, absence or error.
        if (!isLoaded() || player == null) return 0;
        try {
            return CalnotiaRPGAPI.getNpcNotoriety(player, npcType).level();
        } catch (Throwable tooOld) {
            return 0;
        }
    }

    /** Renvoie le niveau de notoriété avant et après l'ajout. */
    public static int[] addNpcNotorietyPoints(ServerPlayer player, String npcType, long points) {
        // Zero or negative points, an absent mod, or any throw give {0, 0}, which looks the same
        // as no change.
        if (!isLoaded() || player == null || points <= 0L) return new int[]{0, 0};
        try {
            // The level is read before adding and again from the add call's result. For example,
            // {2, 3} means the points crossed a level.
            int before = CalnotiaRPGAPI.getNpcNotoriety(player, npcType).level();
            int after = CalnotiaRPGAPI.addNpcNotorietyPoints(player, npcType, points).level();
            return new int[]{before, after};
        } catch (Throwable tooOld) {
            return new int[]{0, 0};
        }
    }

    public static void syncNpcNotoriety(ServerPlayer player, String npcType) {
        // Pushes the current notoriety for npcType through the API. Nothing happens when it is
        // unavailable.
        if (!isLoaded() || player == null) return;
        try {
            CalnotiaRPGAPI.syncNpcNotoriety(player, npcType);
        } catch (Throwable tooOld) {
            // API trop ancienne
        }
    }

    public static void requestSpellBookSnapshot() {
        if (!isLoaded()) return;
        // Asks the client snapshot cache for entries under the spell book filter.
        // spellBookSnapshot reads whatever that cache holds for the same id.
        com.calnotia.aylelrpgleveling.api.client.PlayerItemSourceSnapshotClientCache.request(SPELL_BOOK_FILTER_ID);
    }

    public static java.util.List<SourcedItem> spellBookSnapshot() {
        java.util.List<SourcedItem> out = new java.util.ArrayList<>();
        if (!isLoaded()) return out;
        // Builds a new list on every call. Inventory entries get an empty Component from m_237119_
        // as their label, and other sources keep the label the cache gives.
        for (var e : com.calnotia.aylelrpgleveling.api.client.PlayerItemSourceSnapshotClientCache.getEntries(SPELL_BOOK_FILTER_ID)) {
            out.add(new SourcedItem(e.sourceId(),
                    e.isInInventory() ? net.minecraft.network.chat.Component.m_237119_() : e.sourceLabel(),
                    e.slot(), e.stack()));
        }
        return out;
    }

    public static boolean supportsDisguise() {
        // Probes by reflection for startDisguise(ServerPlayer, UUID) only.
        if (!isLoaded()) return false;
        try {
            CalnotiaRPGAPI.class.getMethod("startDisguise",
                    net.minecraft.server.level.ServerPlayer.class, java.util.UUID.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static java.util.List<DisguiseChoicePacket.Entry> getDisguiseCandidates(
            net.minecraft.server.level.ServerPlayer player, java.util.UUID preferredFirst, int limit) {
        java.util.List<DisguiseChoicePacket.Entry> out = new java.util.ArrayList<>();
        if (!isLoaded()) return out;
        // Converts each candidate to a DisguiseChoicePacket.Entry in the order the API returns
        // them. preferredFirst and limit are forwarded.
        try {
            for (com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.DisguiseCandidate c
                    : com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getDisguiseCandidates(player, preferredFirst, limit)) {
                out.add(new DisguiseChoicePacket.Entry(c.id(), c.name(), c.online(), c.skinTextures()));
            }
        } catch (Throwable t) {
            // A throw mid-loop clears the partial list, so the result is either every candidate or
            // none.
            out.clear();
        }
        return out;
    }

    public static boolean canDisguiseAs(net.minecraft.server.level.ServerPlayer player, java.util.UUID targetId) {
        // False when the mod is absent or the check throws, so no disguise is allowed when the
        // answer is unknown.
        if (!isLoaded()) return false;
        try {
            return com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.canDisguiseAs(player, targetId);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean startDisguise(net.minecraft.server.level.ServerPlayer player, java.util.UUID targetId) {
        // Failures are logged and reported as not started.
        if (!isLoaded()) return false;
        try {
            return com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.startDisguise(player, targetId);
        } catch (Throwable t) {
            com.calnotia.aylelrpgspells.CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] startDisguise failed", t);
            return false;
        }
    }

    public static void endDisguise(net.minecraft.server.level.ServerPlayer player) {
        // Failures are logged. The player's disguise state is then whatever the API left.
        if (!isLoaded()) return;
        try {
            com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.endDisguise(player);
        } catch (Throwable t) {
            com.calnotia.aylelrpgspells.CalnotiaRPGSpells.LOGGER.error("[LevelingBridge] endDisguise failed", t);
        }
    }

    public static boolean isDisguised(net.minecraft.world.entity.player.Player player) {
        // An unknown state reads as not disguised.
        if (!isLoaded()) return false;
        try {
            return com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.isDisguised(player);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getDisguiseName(net.minecraft.world.entity.player.Player player) {
        // Null when absent, on error, or when the API gives no name.
        if (!isLoaded()) return null;
        try {
            return com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getDisguiseName(player);
        } catch (Throwable t) {
            return null;
        }
    }
}
