/*
 * Runs a poisoning spell on the server. A cast aimed at another player or at a chest opens a
 * food-picking window on the caster's client, and each chosen slot stores a Dose keyed by victim
 * or chest and by item id. Eating a matching item later applies that dose, and a cast with no
 * target throws a bait instead. prepare records the target in PENDING and is called again during
 * the cast to confirm it, onCastComplete consumes that entry and opens a Session, and onChoice
 * spends the session's doses. Chest doses wait in PoisonedFoodData until a player closes the chest
 * holding fewer of that food than at opening, and the difference then moves to that player; the
 * three static maps are per-player runtime state cleared on logout, and only PoisonedFoodData is
 * saved.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.PoisonBaitEntity;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.PoisonFoodChoicePacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.PoisoningSpellDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Спелл «Отравление»: доза яда в еду игрока или сундука либо бросок приманки.
 * Урон при съедании — через LevelingBridge, без него — обычный яд.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class PoisoningManager {
    /**
     * Matches the source key that applyDose passes as a literal to grantHealingReceivedBonus for
     * the agony penalty.
     */
    public static final String AGONY_SOURCE = "aylelrpgspells:poisoning_agony";
    /**
     * Player inventory index treated as the offhand; openWindow, onChoice and firstFoodSlot accept
     * slots 0 to 35 plus this one and skip the rest.
     */
    public static final int OFFHAND_SLOT = 40;

    private PoisoningManager() {
    }

    /**
     * Dark and light green dust are always emitted together for each poison puff; the vector is an
     * RGB colour in 0..1 and the float is the particle scale.
     */
    private static final DustParticleOptions GREEN_DARK =
            new DustParticleOptions(new Vector3f(0.18F, 0.55F, 0.12F), 1.2F);
    private static final DustParticleOptions GREEN_LIGHT =
            new DustParticleOptions(new Vector3f(0.55F, 0.95F, 0.25F), 0.9F);
    /**
     * PLAYER and CHEST lead to a food window; BAIT means prepare found no player or chest, and the
     * cast ends in a thrown bait.
     */
    enum Mode { PLAYER, CHEST, BAIT }

    /** Цель, выбранная при подготовке каста, и тик начала каста. */
    private record Pending(Mode mode, UUID targetId, BlockPos pos, long tick) { }

    /** Открытое у кастера окно выбора еды. */
    private static final class Session {
        final Mode mode;
        final UUID targetId;
        final BlockPos pos;
        final int spellLevel;
        /**
         * Game time after which onChoice drops the session instead of applying a choice.
         */
        final long expiresAt;
        /**
         * Decremented once per accepted choice, and the session is removed at zero, so one cast
         * can poison several slots.
         */
        int dosesLeft;

        Session(Mode mode, UUID targetId, BlockPos pos, int spellLevel,
                int doses, long expiresAt) {
            this.mode = mode;
            this.targetId = targetId;
            this.pos = pos;
            this.spellLevel = spellLevel;
            this.dosesLeft = doses;
            this.expiresAt = expiresAt;
        }
    }

    /** Открытый игроком отравленный сундук и количество отравленной еды в нём при открытии. */
    private record ChestWatch(String chestKey, BlockPos pos, Map<String, Integer> countsAtOpen) { }

    /**
     * Keyed by caster UUID; prepare writes it, and onCastComplete, every refusal and logout remove
     * it.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * At most one open food window per caster; a later openWindow replaces the earlier session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * One watch per player, so opening a second poisoned chest before closing overwrites the first
     * watch.
     */
    private static final Map<UUID, ChestWatch> OPEN_CHESTS = new HashMap<>();

    // ===== дозы (персист) ======================================================================

    /** Доза яда: слепок физатаки кастера + параметры спелла. */
    public record Dose(UUID owner, double power, double penFlat, double penPercent,
                       double base, double ratio, double dotPercent, int durationTicks,
                       double agonyPercent, double standaloneBite) {
        /**
         * The keys written here are the ones load reads; renaming a key on one side only loses
         * that value on reload.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", owner);
            tag.m_128347_("power", power);
            tag.m_128347_("pen_flat", penFlat);
            tag.m_128347_("pen_percent", penPercent);
            tag.m_128347_("base", base);
            tag.m_128347_("ratio", ratio);
            tag.m_128347_("dot_percent", dotPercent);
            tag.m_128405_("duration", durationTicks);
            tag.m_128347_("agony", agonyPercent);
            tag.m_128347_("standalone", standaloneBite);
            return tag;
        }

        /**
         * Inverse of save, called by readItems for each stored dose in queue order.
         */
        static Dose load(CompoundTag tag) {
            return new Dose(tag.m_128342_("owner"), tag.m_128459_("power"),
                    tag.m_128459_("pen_flat"), tag.m_128459_("pen_percent"),
                    tag.m_128459_("base"), tag.m_128459_("ratio"),
                    tag.m_128459_("dot_percent"), tag.m_128451_("duration"),
                    tag.m_128459_("agony"), tag.m_128459_("standalone"));
        }
    }

    /**
     * Snapshots the caster's physical attack at cast time, read as power, flat penetration and
     * percent penetration, so later stat changes do not alter a stored dose. The agony percent is
     * copied only when the spell's "agony" milestone is reached at lvl; otherwise it is 0, which
     * applyDose treats as no healing penalty.
     */
    public static Dose makeDose(ServerPlayer owner, PoisoningSpellDefinition spell, int lvl) {
        double[] atk = LevelingBridge.snapshotPhysicalAttack(owner);
        double agony = spell.hasMilestone("agony", lvl)
                ? spell.getAgonyHealReductionPercent() : 0.0;
        return new Dose(owner.m_20148_(), atk[0], atk[1], atk[2],
                spell.getBaseDamage(lvl), spell.getRatioPercent(lvl),
                spell.getDotPercentPerSecond(lvl), spell.getDotDurationTicks(),
                agony, spell.getStandaloneDamage(lvl));
    }

    // ===== цель / применение ===================================================================

    /**
     * Выбор цели для каста: игрок, сундук или приманка. Повторный заход во время
     * каста проверяет, что цель не сменилась. Возвращает сообщение об отказе
     * или null, если каст может продолжаться.
     */
    public static Component prepare(ServerPlayer player, PoisoningSpellDefinition spell) {
        // A call counts as a mid-cast confirmation only if it comes 1 to castTime+2 ticks after
        // the stored tick. Example: cast time 20 and prev at tick 100 make calls at ticks 101..122
        // confirmations, while a call at tick 100 or 123 starts a new cast.
        long now = player.m_9236_().m_46467_();
        Pending prev = PENDING.get(player.m_20148_());
        boolean second = prev != null && now - prev.tick() >= 1
                && now - prev.tick() <= spell.getCastTimeTicks() + 2;
        // Bait casts are not rechecked, so aiming at something after the first call does not
        // cancel them.
        if (second && prev.mode() == Mode.BAIT) {
            return null;
        }

        // цель под прицелом прямо сейчас
        LivingEntity entityTarget = SpellProjectileLauncher.findLockTarget(player, spell.getReach());
        Pending result = null;
        // A targeted player is accepted only if their main inventory or offhand holds food. Any
        // other living target falls through to BAIT, because findChest is skipped when
        // entityTarget is non-null.
        if (entityTarget instanceof ServerPlayer victim) {
            if (firstFoodSlot(victim.m_150109_()) < 0) {
                // Each refusal clears PENDING, so the next call starts a fresh cast rather than
                // comparing against a stale target.
                PENDING.remove(player.m_20148_());
                return Component.m_237115_("message.aylelrpgspells.poisoning.no_food");
            }
            result = new Pending(Mode.PLAYER, victim.m_20148_(), null, now);
        } else {
            BlockPos chest = entityTarget == null
                    ? findChest(player, spell.getChestReach()) : null;
            if (chest != null) {
                // A protected chest is refused before its contents are inspected.
                if (LevelingBridge.isBlockProtected(player.m_284548_(), chest)) {
                    PENDING.remove(player.m_20148_());
                    return Component.m_237115_("message.aylelrpgspells.poisoning.locked");
                }
                Container box = containerAt(player.m_284548_(), chest);
                // Food is checked only here; if it is gone by cast completion, openWindow finds no
                // entries and opens nothing.
                if (box == null || firstFoodSlot(box) < 0) {
                    PENDING.remove(player.m_20148_());
                    return Component.m_237115_("message.aylelrpgspells.poisoning.chest_no_food");
                }
                result = new Pending(Mode.CHEST, null, chest, now);
            } else {
                result = new Pending(Mode.BAIT, null, null, now);
            }
        }

        // On a confirmation call, any change of mode, victim or chest position cancels the cast.
        // result is non-null here because every branch above either returned or assigned it.
        if (second) {
            // цель сменилась — каст сорван
            if (result.mode() != prev.mode()
                    || (result.mode() == Mode.PLAYER && !result.targetId().equals(prev.targetId()))
                    || (result.mode() == Mode.CHEST && !result.pos().equals(prev.pos()))) {
                PENDING.remove(player.m_20148_());
                return Component.m_237115_("message.aylelrpgspells.poisoning.escaped");
            }
            // та же цель — сохраняем тик начала каста
            result = new Pending(result.mode(), result.targetId(), result.pos(), prev.tick());
        }

        PENDING.put(player.m_20148_(), result);
        return null;
    }

    /** Каст завершён: в зависимости от режима открыть выбор еды или бросить приманку. */
    public static void onCastComplete(ServerPlayer player,
                                      PoisoningSpellDefinition spell, int lvl) {
        // Removing first means every outcome below, early returns included, consumes the pending
        // target; without an earlier prepare nothing happens.
        Pending pend = PENDING.remove(player.m_20148_());
        if (pend == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        switch (pend.mode()) {
            case PLAYER -> {
                // The victim is looked up again by UUID and must still be online, alive and in the
                // caster's level.
                ServerPlayer victim = player.f_8924_.m_6846_().m_11259_(pend.targetId());
                if (victim == null || !victim.m_6084_() || victim.m_9236_() != level) {
                    return;
                }
                // false — попытка отравления не удалась
                if (!LevelingBridge.resolvePoisonAttempt(player, victim)) {
                    return;
                }
                // The window lists the victim's own inventory, and the dose count and timeout come
                // from the spell at level lvl.
                openWindow(player, Mode.PLAYER, victim.m_20148_(), null,
                        victim.m_150109_(), lvl, spell.getDosesPerCast(lvl),
                        now + spell.getWindowTimeoutTicks());
            }
            case CHEST -> {
                Container box = containerAt(level, pend.pos());
                if (box == null) {
                    return;
                }
                openWindow(player, Mode.CHEST, null, pend.pos(), box,
                        lvl, spell.getDosesPerCast(lvl), now + spell.getWindowTimeoutTicks());
            }
            case BAIT -> {
                // цели нет — бросаем приманку
                SpellCastManager.broadcastGesture(player, "cast_toss");
                // The bait carries a dose built now, so its damage uses the caster's stats at
                // throw time.
                PoisonBaitEntity.throwFrom(player, makeDose(player, spell, lvl), spell);
                level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.2,
                        player.m_20189_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.6F, 0.6F);
            }
            default -> { }
        }
    }

    // ===== выбор слота =========================================================================

    private static void openWindow(ServerPlayer player, Mode mode, UUID targetId, BlockPos pos,
                                   Container box, int lvl, int doses, long expiresAt) {
        List<PoisonFoodChoicePacket.Entry> entries = new ArrayList<>();
        // For PLAYER the loop scans indices 0..40 and keeps 0..35 plus OFFHAND_SLOT; a chest has
        // every slot scanned. Each food stack is sent as a copy together with its index, and size
        // is sent as well.
        int size = mode == Mode.PLAYER ? 41 : box.m_6643_();
        for (int i = 0; i < size; i++) {
            if (mode == Mode.PLAYER && i > 35 && i != OFFHAND_SLOT) {
                continue; // только основной инвентарь и левая рука
            }
            ItemStack stack = box.m_8020_(i);
            if (isFood(stack)) {
                entries.add(new PoisonFoodChoicePacket.Entry(i, stack.m_41777_()));
            }
        }
        // With no food there is no session and no packet, so the cast ends silently.
        if (entries.isEmpty()) {
            return;
        }
        SESSIONS.put(player.m_20148_(), new Session(mode, targetId, pos, lvl, doses, expiresAt));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                PoisonFoodChoicePacket.open(mode == Mode.PLAYER, size, doses, entries));
    }

    /** Выбор слота с экрана: еда в этом слоте получает дозу яда. */
    public static void onChoice(ServerPlayer player, int slot) {
        // The slot arrives from the client, so every check is redone against live state: session
        // present and unexpired, target valid and near, slot in the allowed set, and food still
        // there.
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (level.m_46467_() > s.expiresAt) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        // Reach and the new dose come from the shared instance; only the level stored in the
        // session carries over from the cast.
        PoisoningSpellDefinition spell = PoisoningSpellDefinition.INSTANCE;
        ItemStack stack;
        Vec3 effectPos;
        if (s.mode == Mode.PLAYER) {
            ServerPlayer victim = player.f_8924_.m_6846_().m_11259_(s.targetId);
            double reach = spell.getReach() + 3.0; // запас на убегающую цель
            // Distances are compared squared: a reach of 6 allows 9 blocks, which is 81 squared.
            if (victim == null || !victim.m_6084_() || victim.m_9236_() != level
                    || victim.m_20280_(player) > reach * reach) {
                SESSIONS.remove(player.m_20148_());
                player.m_5661_(Component.m_237115_("message.aylelrpgspells.poisoning.escaped")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            // By operator precedence this rejects negatives and 36..39 or above 40; a bad slot is
            // ignored without closing the session, so the caster can pick again.
            if (slot < 0 || slot > 35 && slot != OFFHAND_SLOT) {
                return;
            }
            stack = victim.m_150109_().m_8020_(slot);
            effectPos = victim.m_20182_().m_82520_(0, 1.0, 0);
            // An emptied or non-food slot also leaves the session open and spends no dose.
            if (!isFood(stack)) {
                return;
            }
            // Victim doses are keyed by item id, not by slot, so any stack of that item the victim
            // later eats triggers one.
            data(player.f_8924_).addVictimDose(victim.m_20148_(), itemId(stack),
                    makeDose(player, spell, s.spellLevel));
        } else {
            // Distance is measured from the caster to the chest block centre with a 2-block
            // margin; a removed chest or walking away ends the session without a message.
            double reach = spell.getChestReach() + 2.0;
            Container box = containerAt(level, s.pos);
            if (box == null || player.m_20238_(Vec3.m_82512_(s.pos)) > reach * reach) {
                SESSIONS.remove(player.m_20148_());
                return;
            }
            if (slot < 0 || slot >= box.m_6643_()) {
                return;
            }
            stack = box.m_8020_(slot);
            effectPos = Vec3.m_82512_(s.pos).m_82520_(0, 0.6, 0);
            if (!isFood(stack)) {
                return;
            }
            // Stored under the chest key; the dose moves to a player only when they close this
            // chest after taking that food.
            data(player.f_8924_).addChestDose(chestKey(level, s.pos),
                    itemId(stack), makeDose(player, spell, s.spellLevel));
        }
        level.m_8624_(player, GREEN_DARK, true, effectPos.f_82479_, effectPos.f_82480_,
                effectPos.f_82481_, 10, 0.25, 0.25, 0.25, 0.0);
        level.m_8624_(player, GREEN_LIGHT, true, effectPos.f_82479_, effectPos.f_82480_,
                effectPos.f_82481_, 6, 0.2, 0.2, 0.2, 0.0);
        player.m_5661_(Component.m_237110_("message.aylelrpgspells.poisoning.dose_added",
                stack.m_41786_()).m_130940_(ChatFormatting.DARK_GREEN), true);
        // Each accepted choice spends one dose, and after the last one any further choices find no
        // session.
        if (--s.dosesLeft <= 0) {
            SESSIONS.remove(player.m_20148_());
        }
    }

    // ===== срабатывание при еде ================================================================

    @SubscribeEvent
    public static void onFoodEaten(LivingEntityUseItemEvent.Finish event) {
        // Fires when a player finishes using an item; only food is considered.
        if (!(event.getEntity() instanceof ServerPlayer eater)) {
            return;
        }
        ItemStack eaten = event.getItem();
        if (!isFood(eaten)) {
            return;
        }
        PoisonedFoodData d = data(eater.f_8924_);
        // Quick exit when no doses are stored anywhere.
        if (d.isEmpty()) {
            return;
        }
        // One dose is consumed per item eaten, oldest first, so a victim with three doses on one
        // item id needs to eat that item three times.
        Dose dose = d.takeVictimDose(eater.m_20148_(), itemId(eaten));
        if (dose == null) {
            return;
        }
        applyDose(eater, dose);
        eater.m_213846_(Component.m_237115_("message.aylelrpgspells.poisoning.taste")
                .m_130940_(ChatFormatting.DARK_GREEN));
    }

    // ===== обработчики взаимодействия с сундуками =============================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChestOpened(PlayerInteractEvent.RightClickBlock event) {
        // Runs at lowest priority and skips cancelled clicks, so only right-clicks that other
        // handlers let through start a watch; non-container blocks are filtered later by
        // containerAt.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PoisonedFoodData d = data(player.f_8924_);
        if (!d.hasChestDoses()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos pos = event.getPos();
        String key = chestKey(level, pos);
        BlockPos openPos = pos;
        // Doses are stored under the position the caster aimed at; if the clicked half of a double
        // chest has none, the other half's key is tried.
        if (!d.hasChest(key)) {
            BlockPos partner = chestPartner(level, pos);
            if (partner == null) {
                return;
            }
            key = chestKey(level, partner);
            openPos = partner;
            if (!d.hasChest(key)) {
                return;
            }
        }
        Container box = containerAt(level, openPos);
        if (box == null) {
            return;
        }
        // Snapshots the current total of each poisoned item id across the whole container, to
        // compare with the totals on close.
        Map<String, Integer> counts = new HashMap<>();
        for (String item : d.chestItems(key)) {
            counts.put(item, countOf(box, item));
        }
        OPEN_CHESTS.put(player.m_20148_(), new ChestWatch(key, openPos, counts));
    }

    @SubscribeEvent
    public static void onContainerClosed(PlayerContainerEvent.Close event) {
        // Any container close by this player consumes the watch.
        if (OPEN_CHESTS.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ChestWatch watch = OPEN_CHESTS.remove(player.m_20148_());
        if (watch == null) {
            return;
        }
        Container box = containerAt(player.m_284548_(), watch.pos());
        PoisonedFoodData d = data(player.f_8924_);
        for (Map.Entry<String, Integer> e : watch.countsAtOpen().entrySet()) {
            // Example: 5 poisoned apples at open and 2 at close give taken 3, so up to 3 apple
            // doses move to the player; a chest that is gone counts as 0.
            int now = box == null ? 0 : countOf(box, e.getKey());
            int taken = Math.max(0, e.getValue() - now); // добавленное не считается
            if (taken > 0) {
                d.moveChestDosesToVictim(watch.chestKey(), e.getKey(), player.m_20148_(), taken);
            }
            // When none of that item remains, its leftover doses are discarded, so food put back
            // later is clean.
            if (now <= 0) {
                d.clearChestItem(watch.chestKey(), e.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only runtime state; persisted doses waiting on this player remain.
        UUID id = event.getEntity().m_20148_();
        PENDING.remove(id);
        SESSIONS.remove(id);
        OPEN_CHESTS.remove(id);
    }

    // ===== хелперы =============================================================================

    /** Применение дозы к съевшему: пробивка физ. брони + tick_damage + отравление. */
    public static void applyDose(LivingEntity eater, Dose dose) {
        // Returns early for a null or dead eater and for any level that is not a ServerLevel.
        if (eater == null || !eater.m_6084_() || !(eater.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer attacker = level.m_7654_().m_6846_().m_11259_(dose.owner());
        // A caster who eats their own poison still takes the dose but is not credited as its
        // source.
        if (attacker != null && attacker == eater) {
            attacker = null; // сам себя не записываем источником урона
        }
        // With LevelingBridge loaded, the hit is base plus ratio percent of the snapshot power,
        // reduced by the eater's physical armour using the snapshot penetration. Example: base 4,
        // ratio 50 and power 20 give 4 + 0.5 * 20 = 14 before armour.
        if (LevelingBridge.isLoaded()) {
            double hitBase = dose.base() + dose.ratio() / 100.0 * dose.power();
            double delivered = LevelingBridge.reduceByPhysicalArmor(eater, hitBase,
                    dose.penFlat(), dose.penPercent());
            if (delivered > 0) {
                LevelingBridge.dealAlterationTickDamage(attacker, eater, delivered);
            }
            // The damage over time is dotPercent of power through the same armour reduction;
            // dotPercent 10 with power 20 gives 2 before armour.
            double dotHit = LevelingBridge.reduceByPhysicalArmor(eater,
                    dose.dotPercent() / 100.0 * dose.power(),
                    dose.penFlat(), dose.penPercent());
            // The return value becomes the agony duration below; it is 0 when the eater died from
            // the hit or dotHit was not positive, which skips agony.
            int poisonMs = eater.m_6084_() && dotHit > 0
                    ? LevelingBridge.applyClassPoison(attacker, eater, dotHit,
                            dose.durationTicks())
                    : 0;
            // агония: снижение получаемого лечения на время яда
            if (eater.m_6084_() && poisonMs > 0 && dose.agonyPercent() > 0) {
                // A negative bonus lowers the healing the eater receives by agonyPercent for that
                // duration.
                LevelingBridge.grantHealingReceivedBonus(eater,
                        "aylelrpgspells:poisoning_agony", poisonMs, -dose.agonyPercent());
            }
        } else {
            // Without the bridge, the standalone bite is dealt as damage with negatives clamped to
            // 0. A surviving eater then gets a level-0 effect lasting durationTicks, credited to
            // the caster.
            eater.m_6469_(level.m_269111_().m_269425_(), (float) Math.max(0, dose.standaloneBite()));
            if (eater.m_6084_()) {
                eater.m_147207_(new MobEffectInstance(
                        MobEffects.f_19614_, dose.durationTicks(), 0), attacker);
            }
        }
        Vec3 mouth = eater.m_146892_();
        // Particles appear 0.2 below eye level, around the mouth, and use the same two colours as
        // the dose marker.
        level.m_8767_(GREEN_DARK, mouth.f_82479_, mouth.f_82480_ - 0.2, mouth.f_82481_,
                14, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(GREEN_LIGHT, mouth.f_82479_, mouth.f_82480_ - 0.2, mouth.f_82481_,
                8, 0.25, 0.25, 0.25, 0.0);
        // Only a caster who is online and is not the eater gets the feedback message.
        if (attacker != null) {
            attacker.m_5661_(Component.m_237115_("message.aylelrpgspells.poisoning.struck")
                    .m_130940_(ChatFormatting.DARK_GREEN), true);
        }
    }

    public static boolean isFood(ItemStack stack) {
        // Accepts null, and an empty stack never counts even if its item is edible.
        return stack != null && !stack.m_41619_() && stack.m_41614_();
    }

    private static String itemId(ItemStack stack) {
        // The registry name is the key for every dose map, so food of the same item type is
        // matched regardless of its stack data.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return rl == null ? "" : rl.toString();
    }

    /**
     * Sums stack sizes of food with this item id over all slots; a non-food stack with the same id
     * is not counted.
     */
    private static int countOf(Container box, String itemId) {
        int total = 0;
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack stack = box.m_8020_(i);
            if (isFood(stack) && itemId.equals(itemId(stack))) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Returns the first food index or -1. For a player Inventory it applies the same 0..35 plus
     * offhand filter as openWindow, and it checks every slot of other containers.
     */
    private static int firstFoodSlot(Container box) {
        for (int i = 0; i < box.m_6643_(); i++) {
            if (box instanceof Inventory) {
                if (i > 35 && i != OFFHAND_SLOT) {
                    continue;
                }
            }
            if (isFood(box.m_8020_(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Луч взгляда до блока; годится только блок-контейнер. */
    private static BlockPos findChest(ServerPlayer player, double reach) {
        // Casts a ray from the eyes along the look direction for reach blocks against block
        // outlines, ignoring fluids; only a hit that containerAt accepts is returned.
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        return containerAt(player.m_284548_(), hit.m_82425_()) != null ? hit.m_82425_() : null;
    }

    private static Container containerAt(ServerLevel level, BlockPos pos) {
        // Returns null for a null position or one that fails the level's check, before any block
        // state is read.
        if (pos == null || !level.m_46749_(pos)) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock chest) {
            // A double chest comes back as one combined container, so counts and slot indices span
            // both halves; only chests and barrels are recognised.
            return ChestBlock.m_51511_(chest, state, level, pos, true);
        }
        BlockEntity be = level.m_7702_(pos);
        return be instanceof BarrelBlockEntity barrel ? barrel : null;
    }

    /** Взгляд мог попасть в любую половину большого сундука — напарник для ключа. */
    private static BlockPos chestPartner(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // For a non-single chest the partner is one step in its connected direction; anything else
        // yields null.
        if (state.m_60734_() instanceof ChestBlock
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            return pos.m_121945_(ChestBlock.m_51584_(state));
        }
        return null;
    }

    private static String chestKey(ServerLevel level, BlockPos pos) {
        // Dimension id plus x, y and z separated by "|", so equal coordinates in two dimensions
        // stay distinct. Example: a chest at 10,64,-3 gives the dimension id followed by
        // "|10|64|-3".
        return level.m_46472_().m_135782_() + "|" + pos.m_123341_()
                + "|" + pos.m_123342_() + "|" + pos.m_123343_();
    }

    private static PoisonedFoodData data(MinecraftServer server) {
        // All doses live in one SavedData on a single fixed server level, reached the same way
        // from every handler whatever dimension the player is in.
        return server.m_129783_().m_8895_().m_164861_(
                PoisonedFoodData::load, PoisonedFoodData::new, PoisonedFoodData.DATA_NAME);
    }

    /** Сохраняемые дозы по игрокам и сундукам. */
    public static final class PoisonedFoodData extends SavedData {
        /**
         * Storage name of the saved data; existing doses are found only under this name.
         */
        static final String DATA_NAME = "aylelrpgspells_poisoned_food";

        /**
         * Victim UUID to item id to a FIFO of doses. Inner maps and queues are removed as soon as
         * they empty, so isEmpty and hasChest stay accurate.
         */
        private final Map<UUID, Map<String, ArrayDeque<Dose>>> victims = new HashMap<>();
        /**
         * Chest key from chestKey to item id to a FIFO of doses.
         */
        private final Map<String, Map<String, ArrayDeque<Dose>>> chests = new HashMap<>();

        boolean isEmpty() {
            return victims.isEmpty() && chests.isEmpty();
        }

        boolean hasChestDoses() {
            return !chests.isEmpty();
        }

        boolean hasChest(String key) {
            return chests.containsKey(key);
        }

        List<String> chestItems(String key) {
            Map<String, ArrayDeque<Dose>> per = chests.get(key);
            // Returns a copy of the item ids, or an empty list for an unknown key.
            return per == null ? List.of() : new ArrayList<>(per.keySet());
        }

        /**
         * Appends at the tail, so doses fire in the order they were added.
         */
        void addVictimDose(UUID victim, String itemId, Dose dose) {
            victims.computeIfAbsent(victim, k -> new HashMap<>())
                    .computeIfAbsent(itemId, k -> new ArrayDeque<>()).addLast(dose);
            m_77762_();
        }

        void addChestDose(String key, String itemId, Dose dose) {
            chests.computeIfAbsent(key, k -> new HashMap<>())
                    .computeIfAbsent(itemId, k -> new ArrayDeque<>()).addLast(dose);
            m_77762_();
        }

        /**
         * Pops the oldest dose and prunes the emptied queue and map; returns null when this victim
         * has nothing for this item.
         */
        Dose takeVictimDose(UUID victim, String itemId) {
            Map<String, ArrayDeque<Dose>> per = victims.get(victim);
            if (per == null) {
                return null;
            }
            ArrayDeque<Dose> q = per.get(itemId);
            if (q == null) {
                return null;
            }
            Dose dose = q.pollFirst();
            if (q.isEmpty()) {
                per.remove(itemId);
            }
            if (per.isEmpty()) {
                victims.remove(victim);
            }
            // Marks the data changed so the consumed dose is not restored from the last save.
            m_77762_();
            return dose;
        }

        /** Закрыли сундук, забрав столько-то штук отравленной еды — дозы переходят к игроку. */
        void moveChestDosesToVictim(String key, String itemId, UUID victim, int count) {
            Map<String, ArrayDeque<Dose>> per = chests.get(key);
            if (per == null) {
                return;
            }
            ArrayDeque<Dose> q = per.get(itemId);
            if (q == null) {
                return;
            }
            // Moves at most count doses, oldest first. Example: 2 stored doses and 5 items taken
            // move only 2.
            for (int i = 0; i < count && !q.isEmpty(); i++) {
                addVictimDose(victim, itemId, q.pollFirst());
            }
            if (q.isEmpty()) {
                per.remove(itemId);
            }
            if (per.isEmpty()) {
                chests.remove(key);
            }
            m_77762_();
        }

        /**
         * Flags a change only when an entry was actually removed.
         */
        void clearChestItem(String key, String itemId) {
            Map<String, ArrayDeque<Dose>> per = chests.get(key);
            if (per != null && per.remove(itemId) != null) {
                if (per.isEmpty()) {
                    chests.remove(key);
                }
                m_77762_();
            }
        }

        /**
         * Rebuilds both maps from their lists. Victim entries without an id are skipped, and chest
         * entries are keyed by their stored key string.
         */
        static PoisonedFoodData load(CompoundTag tag) {
            PoisonedFoodData d = new PoisonedFoodData();
            ListTag vList = tag.m_128437_("victims", 10);
            for (int i = 0; i < vList.size(); i++) {
                CompoundTag e = vList.m_128728_(i);
                if (!e.m_128403_("id")) {
                    continue;
                }
                Map<String, ArrayDeque<Dose>> per =
                        d.victims.computeIfAbsent(e.m_128342_("id"), k -> new HashMap<>());
                readItems(e, per);
            }
            ListTag cList = tag.m_128437_("chests", 10);
            for (int i = 0; i < cList.size(); i++) {
                CompoundTag e = cList.m_128728_(i);
                Map<String, ArrayDeque<Dose>> per =
                        d.chests.computeIfAbsent(e.m_128461_("key"), k -> new HashMap<>());
                readItems(e, per);
            }
            // Entries whose item lists were all empty would otherwise leave empty inner maps,
            // breaking isEmpty and hasChest.
            d.victims.values().removeIf(Map::isEmpty);
            d.chests.values().removeIf(Map::isEmpty);
            return d;
        }

        /**
         * Item entries without doses are not stored, which keeps every stored queue non-empty.
         */
        private static void readItems(CompoundTag e, Map<String, ArrayDeque<Dose>> into) {
            ListTag items = e.m_128437_("items", 10);
            for (int j = 0; j < items.size(); j++) {
                CompoundTag it = items.m_128728_(j);
                ListTag doses = it.m_128437_("doses", 10);
                ArrayDeque<Dose> q = new ArrayDeque<>();
                for (int k = 0; k < doses.size(); k++) {
                    q.addLast(Dose.load(doses.m_128728_(k)));
                }
                if (!q.isEmpty()) {
                    into.put(it.m_128461_("item"), q);
                }
            }
        }

        /**
         * Writes victims and chests as lists of entries, each with its id or key next to the item
         * lists built by writeItems, in the layout load reads back.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag vList = new ListTag();
            for (Map.Entry<UUID, Map<String, ArrayDeque<Dose>>> e : victims.entrySet()) {
                CompoundTag entry = writeItems(e.getValue());
                entry.m_128362_("id", e.getKey());
                vList.add(entry);
            }
            tag.m_128365_("victims", vList);
            ListTag cList = new ListTag();
            for (Map.Entry<String, Map<String, ArrayDeque<Dose>>> e : chests.entrySet()) {
                CompoundTag entry = writeItems(e.getValue());
                entry.m_128359_("key", e.getKey());
                cList.add(entry);
            }
            tag.m_128365_("chests", cList);
            return tag;
        }

        /**
         * Each queue is written in order, so FIFO order survives a reload.
         */
        private static CompoundTag writeItems(Map<String, ArrayDeque<Dose>> per) {
            CompoundTag entry = new CompoundTag();
            ListTag items = new ListTag();
            for (Iterator<Map.Entry<String, ArrayDeque<Dose>>> it = per.entrySet().iterator();
                 it.hasNext();) {
                Map.Entry<String, ArrayDeque<Dose>> inner = it.next();
                CompoundTag item = new CompoundTag();
                item.m_128359_("item", inner.getKey());
                ListTag doses = new ListTag();
                for (Dose dose : inner.getValue()) {
                    doses.add(dose.save());
                }
                item.m_128365_("doses", doses);
                items.add(item);
            }
            entry.m_128365_("items", items);
            return entry;
        }
    }
}
