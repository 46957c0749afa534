/*
 * Implements a stationary, animated NPC mob that opens a management menu on right-click and plays
 * scenes that are synced from server to client. The server writes each scene's kind, target and
 * shown book into synced entity data. On the client, m_7350_ sees those changes, restarts a local
 * timer and resets the matching Geckolib controller, which picks its animation from the same
 * synced values. Each server step in m_8024_ first ends or advances a running transmutation or
 * action, and only when the master is free tries defense, then the prank, then an idle action.
 * Each of these is gated by config values and its own cooldown, so only one action runs at a time.
 * The prank keeps its victim and progress in instance fields, and finishAction always calls
 * landPrankTarget so a lifted victim is set down however the action ends.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellMasterNotorietyRules;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Spell Master: a stationary, animated NPC. Right-click opens the management screen;
 * sneak + right-click lets the owner (or an op) pick it back up as an item.
 *
 * <p><b>Scenes.</b> Transmutation and fusion scenes are synced through entity data and played
 * by separate Geckolib controllers; the length of a transmutation scene depends on the result rarity.
 *
 * <p><b>Defense behavior.</b> While idle, it periodically scans for hostile mobs within
 * {@code defense_radius_blocks} and executes the closest visible one.
 *
 * <p><b>Everyday actions.</b> With a player within {@code idle_actions_player_radius_blocks},
 * it plays a random idle animation every {@code idle_actions_min_seconds} to
 * {@code idle_actions_max_seconds} seconds.
 *
 * <p><b>Prank behaviour.</b> Every {@code prank_interval_seconds}, it may lift a nearby player or
 * a listed NPC, shake it in mid-air, set it back down and laugh about it in chat for the players
 * within {@code prank_chat_radius_blocks}.
 */
public class SpellMasterEntity extends PathfinderMob implements GeoEntity {

    /** Translation key for the default name. */
    public static final String DEFAULT_NAME_KEY = "npc.aylelrpgspells.spell_master.default_name";

    /**
     * Looping base animation used by the "idle" controller; the scene controllers play on top of
     * it, so it never has to stop.
     */
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.spell_master.idle");

    /** Transmutation scene in progress: 0 = none, otherwise rarity ordinal + 1. */
    private static final EntityDataAccessor<Byte> DATA_TRANSMUTE_RARITY =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135027_);
    /** ID of the player the master looks at during the scene, or -1. */
    private static final EntityDataAccessor<Integer> DATA_TRANSMUTE_TARGET =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135028_);
    /** Book shown during the scene. */
    private static final EntityDataAccessor<ItemStack> DATA_TRANSMUTE_BOOK =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135033_);

    /** Rarity→scene link: up to COMMUN_RARE → study (0), up to LEGENDAIRE → incantation (1),
     * anything above → ritual (2). */
    public static final int SCENE_STUDY = 0;
    public static final int SCENE_INCANT = 1;
    public static final int SCENE_RITUAL = 2;
    public static int sceneOf(int rarityOrdinal) {
        // With COMMUN_RARE at ordinal k, ordinals up to k give the study scene, ordinals from k+1
        // up to LEGENDAIRE's give the incantation, and higher ones the ritual. The result indexes
        // both TRANSMUTE_TICKS on the server and TRANSMUTE_ANIMATIONS on the client, so both
        // arrays must keep three entries in scene order.
        if (rarityOrdinal <= TooltipStyle.Rarity.COMMUN_RARE.ordinal())
            return SCENE_STUDY;
        if (rarityOrdinal <= TooltipStyle.Rarity.LEGENDAIRE.ordinal())
            return SCENE_INCANT;
        return SCENE_RITUAL;
    }

    // Indexed by scene.
    private static final RawAnimation[] TRANSMUTE_ANIMATIONS = {
            RawAnimation.begin().thenPlay("animation.spell_master.transmute_study"),
            RawAnimation.begin().thenPlay("animation.spell_master.transmute_incant"),
            RawAnimation.begin().thenPlay("animation.spell_master.transmute_ritual")
    };
    /** Duration (ticks) of each scene: study 2.5s / incant 3.8s / ritual 5.6s. */
    private static final int[] TRANSMUTE_TICKS = {50, 76, 112};

    /** Server: game time at which the current transmutation scene ends. */
    private long transmuteEndTick = 0L;
    /** Client: tick at which the current scene started + animation controller for resetting. */
    private int clientTransmuteStart = 0;
    /**
     * Captured in registerControllers and still null before that runs, which is why m_7350_ checks
     * it before resetting.
     */
    private software.bernie.geckolib.core.animation.AnimationController<SpellMasterEntity> transmuteController = null;

    /**
     * Built once per entity and returned from getAnimatableInstanceCache for Geckolib's
     * per-instance animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Server: ticks until the next defense scan. */
    private int defenseScanCooldown = 100;

    /**
     * Holds either a translation key (any value starting with "npc.") or a literal name;
     * openScreenFor, setNpcName and sayPrankLaugh all apply this same prefix rule.
     */
    private String npcName = DEFAULT_NAME_KEY;
    /**
     * Null means no owner, in which case only players passing the level-2 permission check can
     * pick the master up.
     */
    private UUID ownerUUID = null;
    private String ownerName = "";

    /**
     * The display name is set from the default translation key here; setNpcName repeats the same
     * naming calls whenever a saved or new name is applied.
     */
    public SpellMasterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20340_(true);
        this.m_6593_(Component.m_237115_(npcName));
    }

    /**
     * Registers the defaults of all seven synced values, including the action accessors declared
     * further down. Rarity or kind 0 means no scene, -1 means no target, and an empty stack means
     * no book; every read of these accessors relies on this registration.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_TRANSMUTE_RARITY, (byte) 0);
        this.f_19804_.m_135372_(DATA_TRANSMUTE_TARGET, -1);
        this.f_19804_.m_135372_(DATA_TRANSMUTE_BOOK, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_ACTION, (byte) 0);
        this.f_19804_.m_135372_(DATA_ACTION_TARGET, -1);
        this.f_19804_.m_135372_(DATA_ACTION_RARITY, (byte) 0);
        this.f_19804_.m_135372_(DATA_FUSION_DOUBLE, ItemStack.f_41583_);
    }

    /**
     * Adds two attribute values on top of the PathfinderMob defaults: 20.0 and 0.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    @Override
    protected void m_8099_() {
        // Lower number means higher priority, so looking at a player within 8 blocks wins over
        // looking around at random.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // On the client the click is reported as handled without doing anything; the server side
        // below decides what happens.
        if (this.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Only a server player triggers anything; any other Player on the server gets PASS.
        if (player instanceof ServerPlayer sp) {
            if (player.m_6144_()) {
                // Only the owner (or an op) can pick up their master.
                boolean owner = ownerUUID != null && ownerUUID.equals(player.m_20148_());
                // A refused pickup still returns CONSUME, so the click is used up and the screen
                // does not open either.
                if (!owner && !sp.m_20310_(2)) {
                    return InteractionResult.CONSUME;
                }
                // Only when m_7500_ is false does the player receive an item; in both cases the
                // master is removed.
                if (!player.m_7500_()) {
                    ItemStack itemStack = new ItemStack(ModItems.SPELL_MASTER.get());
                    // If the item does not fit in the inventory it is dropped for the player
                    // instead.
                    if (!player.m_150109_().m_36054_(itemStack)) {
                        player.m_36176_(itemStack, false);
                    }
                }
                this.m_146870_();
            } else {
                // A plain click always asks for a greeting; other callers can reopen the screen
                // without one by passing false.
                openScreenFor(sp, true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Opens the management screen for this master.
     * {@code welcome=true} picks a notoriety greeting; otherwise no greeting is shown. */
    public void openScreenFor(ServerPlayer sp, boolean welcome) {
        // A translation-key name is resolved to plain text on the server, so the menu title and
        // the client receive a literal string rather than a key.
        final String resolvedName = npcName.startsWith("npc.") ? Component.m_237115_(npcName).getString() : npcName;
        // Sent to the client so the menu knows whether notoriety features exist; also decides the
        // sync call at the end.
        final boolean notoriety = LevelingBridge.isLoaded();
        // The greeting line and its slot come from a single pickGreeting call.
        final int[] greeting = welcome
                ? SpellMasterNotorietyRules.pickGreeting(sp)
                : new int[]{0, 0};
        // The server builds its menu from the provider, and the client rebuilds its own from the
        // extra data written below. The client reader must therefore read the name, position,
        // UUID, notoriety flag and the two greeting ints in exactly this order.
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider(
                        (id, playerInv, pl) -> new SpellMasterMenu(id, playerInv, resolvedName,
                                this.m_20183_(), this.m_20148_(), notoriety, greeting[0], greeting[1]),
                        Component.m_237113_(resolvedName)),
                buf -> {
                    // The name is written with a 64-character limit.
                    buf.m_130072_(resolvedName, 64);
                    buf.m_130064_(this.m_20183_());
                    buf.m_130077_(this.m_20148_());
                    buf.writeBoolean(notoriety);
                    // Greeting values appended last.
                    buf.m_130130_(greeting[0]);
                    buf.m_130130_(greeting[1]);
                });
        // Notoriety data is only synced when the leveling mod is loaded.
        if (notoriety) {
            // Runs after the screen is opened.
            SpellMasterNotorietyRules.sync(sp);
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to everything except damage that bypasses invulnerability.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false; // Never despawns.
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12301_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12304_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12303_;
    }

    @Override
    protected float m_6121_() {
        return 0.4F;
    }

    /**
     * Sets the owner: the only player, besides ops, allowed to pick the master up.
     */
    public void setOwner(UUID newOwnerUUID, String newOwnerName) {
        // Only the UUID takes part in the pickup check in m_6071_; the name is stored and saved
        // alongside it.
        this.ownerUUID = newOwnerUUID;
        this.ownerName = newOwnerName;
    }

    public String getNpcName() {
        return npcName;
    }

    public void setNpcName(String name) {
        // Keys starting with "npc." become translatable components and anything else is shown
        // literally; for example, a key like DEFAULT_NAME_KEY is translated on each client, while
        // a plain name appears as typed.
        this.npcName = name;
        this.m_6593_(name.startsWith("npc.")
                ? Component.m_237115_(name) : Component.m_237113_(name));
        this.m_20340_(true);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // NpcName and OwnerName are always written; OwnerUUID only when an owner is set, and
        // m_7378_ mirrors that by checking for the key first.
        tag.m_128359_("NpcName", npcName);
        if (ownerUUID != null) {
            tag.m_128362_("OwnerUUID", ownerUUID);
        }
        tag.m_128359_("OwnerName", ownerName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through setNpcName so the displayed name is rebuilt from the stored key or literal,
        // not only the field.
        if (tag.m_128441_("NpcName")) {
            setNpcName(tag.m_128461_("NpcName"));
        }
        // Without a saved OwnerUUID the field keeps its current value, which is null on a freshly
        // constructed master.
        if (tag.m_128403_("OwnerUUID")) {
            ownerUUID = tag.m_128342_("OwnerUUID");
        }
        // Read without a presence check, unlike the other two keys.
        this.ownerName = tag.m_128461_("OwnerName");
    }

    // --- Transmutation scene ---

    /** True while a transmutation scene is running. */
    public boolean isTransmuting() {
        // The synced byte stores ordinal + 1, so any positive value means a scene is active.
        return f_19804_.m_135370_(DATA_TRANSMUTE_RARITY) > 0;
    }

    /** Rarity ordinal of the scene in progress (server or client side), or -1 if not transmuting. */
    public int getTransmuteRarity() {
        // Undoes the +1 offset: a stored 3 gives ordinal 2, and a stored 0 gives -1.
        return f_19804_.m_135370_(DATA_TRANSMUTE_RARITY) - 1;
    }

    /** Scene in progress (see {@link #SCENE_STUDY} etc.), or -1 if not transmuting —
     * this scene is the one that determines the animation played (see
     * {@link #registerControllers}). */
    public int getTransmuteScene() {
        int r = getTransmuteRarity();
        // The -1 of "not transmuting" is passed through; only valid ordinals are mapped to a
        // scene.
        return r < 0 ? -1 : sceneOf(r);
    }

    /** ID of the player the scene is addressed to (the server turns the body in their direction), or -1. */
    public int getTransmuteTargetId() {
        return f_19804_.m_135370_(DATA_TRANSMUTE_TARGET);
    }

    /** Book shown during the scene. */
    public ItemStack getTransmuteBook() {
        return f_19804_.m_135370_(DATA_TRANSMUTE_BOOK);
    }

    /** Client: time elapsed since the start of the current scene, in seconds. */
    public float getTransmuteSeconds(float partialTick) {
        // Measured with the entity's own counter f_19797_ from the value saved in m_7350_. For
        // example, a start at 1000, a current value of 1025 and a partialTick of 0.5 give 25.5 /
        // 20 = 1.275 seconds.
        return (f_19797_ - clientTransmuteStart + partialTick) / 20F;
    }

    /** Client: is the animation of the current scene still playing? */
    public boolean isTransmuteScenePlaying(float partialTick) {
        int scene = getTransmuteScene();
        // The client-side twin of the server's transmuteEndTick: the incantation scene lasts 76
        // ticks, so this is true while less than 3.8 seconds have elapsed.
        return scene >= 0 && getTransmuteSeconds(partialTick) < TRANSMUTE_TICKS[scene] / 20F;
    }

    /** Server: sets the scene, the receiver (for the body) and the displayed book. */
    public void startTransmutation(ServerPlayer player,
                                   TooltipStyle.Rarity resultRarity,
                                   ItemStack shownBook) {
        // The server measures the end in level game time. For example, a ritual scene started at
        // game time 5000 ends once the time reaches 5112, and m_8024_ then calls
        // finishTransmutation.
        this.transmuteEndTick = this.m_9236_().m_46467_() + TRANSMUTE_TICKS[sceneOf(resultRarity.ordinal())];
        // The target and the book are written before the rarity, which is the value the client
        // reacts to in m_7350_.
        this.f_19804_.m_135381_(DATA_TRANSMUTE_TARGET, player.m_19879_());
        this.f_19804_.m_135381_(DATA_TRANSMUTE_BOOK, shownBook);
        // Reset first so the client notices the change even when the same rarity is set twice in a row.
        this.f_19804_.m_135381_(DATA_TRANSMUTE_RARITY, (byte) 0);
        this.f_19804_.m_135381_(DATA_TRANSMUTE_RARITY, (byte) (resultRarity.ordinal() + 1));
    }

    /** Server: end of scene — clears the scene, its target and the shown book. */
    public void finishTransmutation() {
        // Returns early when no scene is running, so callers such as makeRoomForPlayerScene and
        // onRemovedFromWorld can call it unconditionally.
        if (!isTransmuting()) return;
        this.f_19804_.m_135381_(DATA_TRANSMUTE_RARITY, (byte) 0);
        this.f_19804_.m_135381_(DATA_TRANSMUTE_TARGET, -1);
        this.f_19804_.m_135381_(DATA_TRANSMUTE_BOOK, ItemStack.f_41583_);
    }

    /**
     * Makes room for a player-triggered scene by ending any transmutation or action in
     * progress. Returns {@code false} while a defense attack is running.
     */
    public boolean makeRoomForPlayerScene() {
        // A defense attack cannot be cut, so the caller is told to wait. Fusion, prank and idle
        // actions are all ended here, unlike interruptIdleAction, which only ends idle ones.
        if (getActionKind() == ACTION_ATTACK) return false;
        finishTransmutation();
        // Ending a prank this way still sets its victim down, because finishAction calls
        // landPrankTarget.
        finishAction(true);
        return true;
    }

    @Override
    protected void m_8024_() {
        // The cooldowns further down count each call as one tick, which is how their
        // seconds-to-ticks conversions (20 per second) are meant.
        super.m_8024_();

        // Transmutation scene in progress: no defense, prank or idle action meanwhile.
        if (isTransmuting()) {
            // The scene ends on the first call at or after its end time; the rest of the step is
            // skipped for that call.
            if (this.m_9236_().m_46467_() >= transmuteEndTick) {
                finishTransmutation();
                return;
            }
            // Keep looking at the receiving player.
            Entity look = this.m_9236_().m_6815_(getTransmuteTargetId());
            if (look != null) {
                this.m_21563_().m_24960_(look, 30.0F, 30.0F);
            }
            return;
        }
        // Action in progress: tickAction runs it until its end tick.
        if (isActing()) {
            // tickAction also ends the action when its time is up, so nothing else starts on the
            // same call.
            tickAction();
            return;
        }
        // Defense, prank and idle actions need a ServerLevel; the scene handling above runs before
        // this check.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;

        // Defense runs first, so a hostile mob takes precedence. The isActing checks keep a later
        // behaviour from overwriting an attack started in the same step.
        tickDefense(sl);
        // Prank and idle actions only if nothing else has started.
        if (!isActing()) tickPrank(sl);
        if (!isActing()) tickIdleActions(sl);
    }

    /** On removal, ends any scene in progress (a pranked target is set back down). */
    @Override
    public void onRemovedFromWorld() {
        // Only the server owns scene state, so the client leaves the synced values alone.
        if (!this.m_9236_().m_5776_()) {
            finishTransmutation();
            finishAction(true);
        }
        super.onRemovedFromWorld();
    }

    // --- Actions: defense, fusion, idle and prank scenes, synced through entity data.

    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135027_);
    /** Action target: used for facing and effects. */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TARGET =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135028_);
    /** Rarity ordinal of the fusion in progress. Set at the start of the action. */
    private static final EntityDataAccessor<Byte> DATA_ACTION_RARITY =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135027_);
    /** The sacrificed book of a fusion scene. */
    private static final EntityDataAccessor<ItemStack> DATA_FUSION_DOUBLE =
            SynchedEntityData.m_135353_(SpellMasterEntity.class, EntityDataSerializers.f_135033_);

    /**
     * Kind values index ACTION_NAMES, ACTION_ANIMATIONS and ACTION_TICKS, so a new kind needs an
     * entry in all three arrays at the same position.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_FUSION_OK = 1;    // fusion succeeded
    public static final byte ACTION_FUSION_KO = 2;    // fusion failed
    public static final byte ACTION_ATTACK = 3;
    // 4..6 = everyday idle actions.
    public static final byte ACTION_IDLE_ANGER = 4;
    public static final byte ACTION_IDLE_WARRIOR_REFLEX = 5;
    public static final byte ACTION_IDLE_GRIMOIRE = 6;
    public static final byte ACTION_PRANK = 7;               // lifts a player or NPC, shakes it, then sets it down

    /** Name of the geckolib animation for each action kind. */
    private static final String[] ACTION_NAMES = {
            "", "fusion_ok", "fusion_ko", "attack",
            "idle_anger", "idle_warrior_reflex", "idle_grimoire", "prank"
    };
    /**
     * Slot 0 (ACTION_NONE) is left null; the action controller only reads indices above 0.
     */
    private static final RawAnimation[] ACTION_ANIMATIONS = new RawAnimation[ACTION_NAMES.length];
    static {
        for (int i = 1; i < ACTION_NAMES.length; i++) {
            ACTION_ANIMATIONS[i] = RawAnimation.begin()
                    .thenPlay("animation.spell_master." + ACTION_NAMES[i]);
        }
    }

    /** Duration (ticks) of each action kind, matching the animation lengths:
     * fusion 4.8s, attack 2.2s (impact at 24). */
    private static final int[] ACTION_TICKS = {0, 96, 96, 44, 108, 96, 108, 120};

    /** Tick of the attack animation at which the hit lands. */
    public static final int ATTACK_HIT_TICK = 24;

    /** Start tick of the action in progress (server). */
    private long actionStartTick = 0L;

    /** End tick of the action in progress (server). */
    private long actionEndTick = 0L;
    /** Client: tick of the action start. */
    private int clientActionStart = 0;
    /** Client: bits of the one-shot effects already fired for the current action. */
    private int clientFiredEffects = 0;
    /**
     * Set in registerControllers and reset by m_7350_ whenever DATA_ACTION changes.
     */
    private software.bernie.geckolib.core.animation.AnimationController<SpellMasterEntity> actionController = null;

    /**
     * Any kind other than ACTION_NONE counts as an action in progress; this is the gate used by
     * m_8024_ before defense, prank and idle actions.
     */
    public boolean isActing() { return f_19804_.m_135370_(DATA_ACTION) != ACTION_NONE; }
    /** True while a transmutation or action scene is running. */
    public boolean isBusy() { return isTransmuting() || isActing(); }
    public int getActionKind() { return f_19804_.m_135370_(DATA_ACTION); }
    public int getActionTargetId() { return f_19804_.m_135370_(DATA_ACTION_TARGET); }
    /**
     * Unlike DATA_TRANSMUTE_RARITY, the ordinal is stored without a +1 offset, because DATA_ACTION
     * already says whether an action is running.
     */
    public int getActionRarity() { return f_19804_.m_135370_(DATA_ACTION_RARITY); }
    /** Sacrificed book of the current fusion scene. */
    public ItemStack getFusionDouble() { return f_19804_.m_135370_(DATA_FUSION_DOUBLE); }

    public float getActionSeconds(float partialTick) {
        // Same timing scheme as getTransmuteSeconds, counted from clientActionStart, which m_7350_
        // sets when the kind changes.
        return (f_19797_ - clientActionStart + partialTick) / 20F;
    }

    /** Client: is the current action's animation still playing? */
    public boolean isActionScenePlaying(float partialTick) {
        int kind = getActionKind();
        // The bounds check keeps unknown kinds from indexing past ACTION_TICKS. For example, a
        // prank (kind 7) lasts 120 ticks, so this is true for the first 6 seconds.
        return kind > 0 && kind < ACTION_TICKS.length
                && getActionSeconds(partialTick) < ACTION_TICKS[kind] / 20F;
    }

    /** Client: is one of the two fusion scenes still playing? */
    public boolean isFusionScenePlaying(float partialTick) {
        int kind = getActionKind();
        return (kind == ACTION_FUSION_OK || kind == ACTION_FUSION_KO)
                && isActionScenePlaying(partialTick);
    }

    /** Client: test and set of a one-shot effect keyed to the instants of the animation. */
    public boolean fireEffectOnce(int bit) {
        // Each bit is one effect of the current action. For bit 3 the mask is 8: the first call
        // returns true and later calls return false until m_7350_ clears the bits for a new
        // action. Keys 0 to 31 are distinct, since Java takes the shift count modulo 32.
        int mask = 1 << bit;
        if ((clientFiredEffects & mask) != 0) return false;
        clientFiredEffects |= mask;
        return true;
    }

    /** Client: last tick on which particles were spawned. */
    private int clientParticleTick = -1;

    /** True at most once per client tick. */
    public boolean takeParticleTick() {
        // All callers share one budget per client tick: the first call on a given f_19797_ value
        // returns true and the others return false.
        if (clientParticleTick == f_19797_) return false;
        clientParticleTick = f_19797_;
        return true;
    }

    /** True for the interruptible everyday idle actions. */
    public boolean isIdleAction() {
        int k = getActionKind();
        // Only these three kinds are cut by interruptIdleAction; fusion, attack and prank are not.
        return k == ACTION_IDLE_ANGER || k == ACTION_IDLE_WARRIOR_REFLEX
                || k == ACTION_IDLE_GRIMOIRE;
    }

    /** A player scene arrives: cuts an idle action in progress (other actions keep running). */
    public void interruptIdleAction() {
        if (isIdleAction()) finishAction(true);
    }

    /** Launches an action for {@link #ACTION_TICKS}{@code [kind]} ticks.
     * The kind is reset to zero before writing, otherwise a repeat of the same
     * action would not be noticed on the client side. */
    private void startAction(byte kind, int targetId, int rarity) {
        // Both ticks use level game time. For example, an attack started at 1000 ends at 1044 and
        // lands its hit at 1024.
        long now = this.m_9236_().m_46467_();
        this.actionStartTick = now;
        this.actionEndTick = now + ACTION_TICKS[kind];
        // The target and rarity are written before the kind, which is the value the client reacts
        // to in m_7350_.
        f_19804_.m_135381_(DATA_ACTION_TARGET, targetId);
        f_19804_.m_135381_(DATA_ACTION_RARITY, (byte) rarity);
        f_19804_.m_135381_(DATA_ACTION, (byte) 0);
        f_19804_.m_135381_(DATA_ACTION, kind);
    }

    /** Fusion scene: {@code keptBook} is shown as the scene book, {@code sacrificed} as the second book. */
    public void startFusion(ServerPlayer player,
                            TooltipStyle.Rarity resultRarity,
                            ItemStack keptBook,
                            ItemStack sacrificed,
                            boolean success) {
        // Only an idle action is ended here before the fusion kind is written.
        interruptIdleAction();
        // The kept book reuses the transmutation book slot, which is why finishAction clears that
        // slot only for the two fusion kinds.
        f_19804_.m_135381_(DATA_TRANSMUTE_BOOK, keptBook);
        f_19804_.m_135381_(DATA_FUSION_DOUBLE, sacrificed);
        // The player's ID becomes the action target, so tickAction's default branch keeps the
        // master's head turned toward them.
        startAction(success ? ACTION_FUSION_OK : ACTION_FUSION_KO, player.m_19879_(), resultRarity.ordinal());
    }

    /** End of action (finished or interrupted): back to idle. */
    public void finishAction(boolean interrupted) {
        // Returns early when idle, so it can be called unconditionally from makeRoomForPlayerScene
        // and onRemovedFromWorld.
        if (!isActing()) return;
        int kind = getActionKind();
        // Landing happens before the kind is cleared, and it happens whether the prank ran to its
        // end or was cut short.
        if (kind == ACTION_PRANK) landPrankTarget(); // we lower the victim even in the event of an interruption
        f_19804_.m_135381_(DATA_ACTION, ACTION_NONE);
        f_19804_.m_135381_(DATA_ACTION_TARGET, -1);
        f_19804_.m_135381_(DATA_FUSION_DOUBLE, ItemStack.f_41583_);
        if (kind == ACTION_FUSION_OK || kind == ACTION_FUSION_KO) {
            f_19804_.m_135381_(DATA_TRANSMUTE_BOOK, ItemStack.f_41583_);
        }
    }

    /**
     * Runs on each server step while an action is active and dispatches on the kind; the prank
     * uses the prankTarget field rather than the synced target ID.
     */
    private void tickAction() {
        long now = this.m_9236_().m_46467_();
        Entity target = this.m_9236_().m_6815_(getActionTargetId());
        int kind = getActionKind();
        if (kind == ACTION_PRANK) {
            // Elapsed ticks since the start; tickPrankTarget converts them to seconds for the
            // choreography windows.
            tickPrankTarget((now - actionStartTick));
        } else if (kind == ACTION_ATTACK) {
            // The hit is checked only on the exact tick ATTACK_HIT_TICK after the start. If the
            // victim is gone or dead on that tick, no hit lands and the animation simply plays
            // out.
            if (target instanceof LivingEntity victim && now - actionStartTick == ATTACK_HIT_TICK
                    && victim.m_6084_()) {
                executeHostile(victim);
            }
            if (target != null && target.m_6084_()) {
                // Called on every step so the whole body keeps tracking a moving target, not just
                // the head.
                faceTowards(target);
            }
        } else if (target != null) {
            // Fusion scenes with a target only turn the head toward it; idle actions have target
            // -1, so nothing happens for them.
            this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        // End the action once its duration is over.
        if (now >= actionEndTick) finishAction(false);
    }

    private void tickDefense(ServerLevel sl) {
        // The first scan happens 100 ticks after construction. After that the interval is
        // defense_scan_seconds × 20 ticks, but never less than 20: 5.0 gives 100, and 0.3 gives 6,
        // which is raised to 20.
        if (--defenseScanCooldown > 0) return;
        defenseScanCooldown = Math.max(20, (int) (20 * JsonConfigManager.getSystemDouble(
                "spell_master", "defense_scan_seconds", 5.0d)));

        // The cooldown is reset before this check, so a disabled defense still only reads the
        // config once per interval.
        if (!JsonConfigManager.getSystemBoolean("spell_master", "defense_enabled", true)) return;

        // Truncated to whole blocks: 20.5 becomes 20.
        int radius = (int) JsonConfigManager.getSystemDouble(
                "spell_master", "defense_radius_blocks", 20.0d);
        // Skip the entity scan when no player is nearby.
        if (radius <= 0 || sl.m_45930_(this, radius + 16.0D) == null) return;
        Mob best = null;
        // Starting at radius² turns the cube-shaped search box into a sphere: with a radius of 20,
        // a mob in a box corner about 28.3 blocks away never qualifies.
        double bestDist = (double) radius * radius;
        for (Mob m : sl.m_6443_(Mob.class, this.m_20191_().m_82400_(radius),
                SpellMasterEntity::isValidPrey)) {
            // Squared distances are compared, so no square root is needed. With <=, a later mob at
            // exactly the same distance replaces an earlier one.
            double d = m.m_20280_(this);
            // Only mobs passing m_142582_, the "visible" test of the class doc, can become the
            // target.
            if (d <= bestDist && this.m_142582_(m)) {
                bestDist = d;
                best = m;
            }
        }
        if (best == null) return;

        // The master turns instantly before the attack starts; tickAction then keeps it facing the
        // target on every step.
        faceTowards(best);
        startAction(ACTION_ATTACK, best.m_19879_(), 0);
    }

    /** Hostile mob that the master may execute. */
    private static boolean isValidPrey(Mob mob) {
        // Dead mobs and other masters are never prey.
        if (!mob.m_6084_() || mob instanceof SpellMasterEntity) return false;
        // A mob qualifies if its type's category is MONSTER or if it implements Enemy.
        boolean monster = mob.m_6095_().m_20674_() == MobCategory.MONSTER;
        if (!monster && !(mob instanceof Enemy)) return false;
        // Mobs owned by a player are spared.
        if (SpellProgressionManager.isOwnedByAPlayer(mob)) return false;
        if (LevelingBridge.isBoss(mob)) return false;
        // Mobs from our own mods are spared.
        String ns = EntityType.m_20613_(mob.m_6095_()).m_135827_();
        return !ns.equals("aylelrpgpets") && !ns.equals("aylelrpgleveling")
                && !ns.equals("aylelrpgspells");
    }

    /**
     * Executes a prey: through the leveling mod when it is loaded; if the target is still
     * alive (or the mod is absent), with a massive hit followed by a kill.
     */
    private void executeHostile(LivingEntity target) {
        // The leveling mod gets the first try; the fallback hit below runs only if the target
        // survives it.
        if (LevelingBridge.isLoaded()) {
            LevelingBridge.executeHostileByNpc(this, null, target);
            if (!target.m_6084_()) return;
        }
        target.f_19802_ = 0;
        // The damage scales with two of the target's values: with 20 and 0 the hit is (20 + 0) × 4
        // + 10 = 90.
        target.m_6469_(this.m_269291_().m_269104_(this, this), (target.m_21233_() + target.m_6103_()) * 4.0f + 10.0f);
        // A final kill call is made if even that hit left the target alive.
        if (target.m_6084_()) target.m_6074_();
    }

    /**
     * Turns the master instantly towards the target: yaw, body yaw and head yaw are set together.
     */
    private void faceTowards(Entity target) {
        // The yaw comes from the horizontal offset only. A target straight along +z (dx 0, dz 1)
        // gives 90° − 90° = 0°, and one along +x gives −90°.
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
        this.m_146922_(yaw);
        // The two other yaw fields are set to the same value so the body and head do not lag
        // behind the main rotation.
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    // --- Prank behaviour -------------------------------------------------------

    private int prankCooldown = -1;

    /** Marker set on the victim's persistent data: 1 = lifted, 2 = set down. */
    public static final String PRANK_TAG = "CalnotiaRPGMogtharPrank";

    /** Choreography time windows (seconds of action): grabbing → ascension → shaking → descent → release. */
    private static final double PRANK_GRAB = 0.75, PRANK_UP = 1.75, PRANK_WAVE0 = 1.75,
            PRANK_WAVE1 = 3.4, PRANK_DOWN = 4.6, PRANK_WAVE_PERIOD = 1.1;
    /** Lift height and sideways sway amplitude (blocks). */
    private static final double PRANK_HEIGHT = 2.5, PRANK_SWAY = 0.8;
    /** Action tick at which the master laughs. */
    private static final int PRANK_LAUGH_TICK = 73;

    // Valid players: standing, idle, not in a menu and not in a recent fight.

    private static boolean isPrankablePlayer(ServerPlayer p) {
        // Creative, spectating, sleeping or gliding players are left alone.
        if (p.m_7500_() || p.m_5833_() || p.m_5803_() || p.m_21255_()) return false;
        // Only players standing on the ground, not riding or ridden, not in water or lava.
        if (!p.m_20096_() || p.m_20159_() || p.m_20160_() || p.m_20069_() || p.m_20077_()) return false;
        // A container menu is open: leave the player alone.
        if (p.f_36096_ != p.f_36095_) return false;
        // Neither hurt by a mob nor having hit one in the last 10 seconds.
        if (p.f_19797_ - p.m_21213_() < 200
                || p.f_19797_ - p.m_21215_() < 200) return false;
        // Runs the shared room and riding check after the player-specific ones.
        return isPrankFree(p);
    }

    /** Not riding or ridden, and with free room above for the lift. */
    private static boolean isPrankFree(Entity e) {
        // Used for both players and listed NPCs.
        if (e.m_20159_() || e.m_20160_()) return false;
        // Takes the entity's box, extends it upward by PRANK_HEIGHT + 0.6 (3.1 blocks), widens it
        // by 0.9 on x and z, and raises it 0.05 so the floor under the feet is not counted;
        // m_45756_ then tests that space.
        AABB path = e.m_20191_()
                .m_82363_(0, PRANK_HEIGHT + 0.6, 0).m_82377_(0.9, 0, 0.9)
                .m_82386_(0, 0.05, 0);
        return e.m_9236_().m_45756_(e, path);
    }

    /** Server: cooldown elapsed? Then target selection and scene launch. The victim is chosen
     * among players and the NPC types listed in {@code prank_npc_entity_ids}. */
    private void tickPrank(ServerLevel sl) {
        // The interval is re-read on every call so config changes apply. The default of 300
        // seconds is 6000 ticks, and the value is never below 20 ticks.
        int sec = Math.max(20, (int) (20 * JsonConfigManager.getSystemDouble(
                "spell_master", "prank_interval_seconds", 300.0d)));
        // -1 marks "not yet armed", so the first prank comes one full interval after the first
        // call.
        if (prankCooldown < 0) prankCooldown = sec; // first prank: after one interval, not immediately
        if (--prankCooldown > 0) return;
        // The cooldown is restarted before the enabled and candidate checks, so a failed attempt
        // also waits a full interval.
        prankCooldown = sec;

        if (!JsonConfigManager.getSystemBoolean("spell_master", "prank_enabled", true)) return;
        double radius = JsonConfigManager.getSystemDouble("spell_master", "prank_radius_blocks", 20.0d);
        // Entries are compared with the entity type's full registry ID as text, in namespace:path
        // form.
        List<String> npcIds = JsonConfigManager.getSystemStringList(
                "spell_master", "prank_npc_entity_ids");

        List<Entity> candidates = new ArrayList<>();
        // The query box is a cube; the squared-distance check below narrows it to a sphere of the
        // given radius.
        for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(radius), c -> c != this && c.m_6084_())) {
            if (e.m_20280_(this) > radius * radius) continue;
            if (!this.m_142582_(e)) continue; // only targets the master can see
            // Players only have to pass the player checks; any other living entity must also be
            // listed in prank_npc_entity_ids.
            if (e instanceof ServerPlayer sp) {
                if (isPrankablePlayer(sp)) candidates.add(sp);
            } else if (npcIds.contains(EntityType.m_20613_(e.m_6095_()).toString()) && isPrankFree(e)) {
                candidates.add(e); // configured NPC types
            }
        }
        if (candidates.isEmpty()) return;

        // Every candidate has the same chance of being picked.
        Entity target = candidates.get(m_217043_().m_188503_(candidates.size()));
        faceTowards(target);

        // Horizontal direction from the master to the victim.
        Vec3 f = new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_());
        // Normalised to unit length; if the victim is almost exactly above or below the master, +z
        // is used so the sway axis stays defined.
        f = f.m_82556_() > 1.0E-6 ? f.m_82541_() : new Vec3(0, 0, 1);
        prankTarget = target;
        prankStart = target.m_20182_();
        // Sideways axis of the sway, perpendicular to that direction.
        prankLeft = new Vec3(f.f_82481_, 0, -f.f_82479_);
        // Saved so that landPrankTarget can restore the flag that tickPrankTarget turns on for
        // non-players.
        prankTargetHadNoGravity = target.m_20068_();
        // Both flags start false for each prank, so landing and laughing happen once per prank.
        prankLanded = false;
        prankLaughed = false;
        // The synced target ID is for the clients; the server choreography uses the prankTarget
        // field.
        startAction(ACTION_PRANK, target.m_19879_(), 0);
    }

    /**
     * Prank state (server): target, start position and sway axis, the target's original
     * gravity flag, and progress flags.
     */
    private Entity prankTarget = null;
    /**
     * prankStart is the victim's position at selection time, so the victim is lifted from, and set
     * back down to, that spot.
     */
    private Vec3 prankStart = null, prankLeft = null;
    private boolean prankTargetHadNoGravity = false;
    private boolean prankLanded = false, prankLaughed = false;

    /** Cosine ease-in-out on [0, 1]. */
    private static double prankEase(double x) {
        // Inputs are clamped to 0–1. The curve gives 0 at 0, 0.5 at 0.5 and 1 at 1, with a slow
        // start and end.
        x = Math.max(0, Math.min(1, x));
        return -(Math.cos(Math.PI * x) - 1) / 2;
    }

    private static double prankSway(double t) {
        // The sway exists only between 1.75 s and 3.4 s.
        if (t < PRANK_WAVE0 || t > PRANK_WAVE1) return 0;
        // The envelope fades in over the first 0.25 s and out over the last 0.25 s. At t = 2.025
        // it is min(1, 1.1, 5.5) = 1, and the sine is sin(2π × 0.275 / 1.1) = 1, so the victim is
        // PRANK_SWAY = 0.8 blocks to the side.
        double env = Math.min(1, Math.min((t - PRANK_WAVE0) / 0.25, (PRANK_WAVE1 - t) / 0.25));
        return Math.sin(2 * Math.PI * (t - PRANK_WAVE0) / PRANK_WAVE_PERIOD) * env;
    }

    private static double prankUp(double t) {
        // Before the grab at 0.75 s there is no lift. During the rise, t = 1.25 eases 0.5 of the
        // way up, which is 1.25 blocks.
        if (t < PRANK_GRAB) return 0;
        if (t < PRANK_UP) return PRANK_HEIGHT * prankEase((t - PRANK_GRAB) / (PRANK_UP - PRANK_GRAB));
        // A 0.25-block bob with a period of 0.55 s. It is 0 at both 1.75 s and 3.4 s (sin 6π), so
        // the height meets the rise and the descent without a jump.
        if (t < PRANK_WAVE1) return PRANK_HEIGHT + 0.25 * Math.sin(2 * Math.PI * (t - PRANK_WAVE0) / 0.55);
        // Eases from 2.5 blocks back to 0 by 4.6 s, after which the victim is landed.
        if (t < PRANK_DOWN) return PRANK_HEIGHT * (1 - prankEase((t - PRANK_WAVE1) / (PRANK_DOWN - PRANK_WAVE1)));
        return 0;
    }

    /** Moves the pranked target along the choreography: players through their motion,
     * other entities by direct teleport. */
    private void tickPrankTarget(long elapsed) {
        Entity target = prankTarget;
        // Does nothing until tickPrank has set a target and start position.
        if (target == null || prankStart == null) return;
        // The target only counts while alive, in this level and within 40 blocks.
        boolean valid = target.m_6084_() && !target.m_213877_() && target.m_9236_() == this.m_9236_()
                && target.m_20280_(this) < 40.0 * 40.0;
        // Converts ticks to seconds for the windows. PRANK_LAUGH_TICK, 73 ticks, is 3.65 s, just
        // after the shaking ends.
        double t = elapsed / 20.0;
        // Keep facing the target while it is held.
        if (valid && !prankLanded) faceTowards(target);
        // An invalid victim is not moved, but it is still landed at 4.6 s and still laughed at.
        if (valid && !prankLanded && t >= PRANK_GRAB && t < PRANK_DOWN) {
            // The marker is rewritten on every held tick and changed to 2 by landPrankTarget.
            target.getPersistentData().m_128405_(PRANK_TAG, 1); // marks the target as lifted
            // The wanted position is the start position plus sideways sway plus the lift. For
            // example, at t = 2.025 that is 0.8 blocks along prankLeft and about 2.5 blocks up.
            Vec3 want = prankStart.m_82549_(prankLeft.m_82490_(PRANK_SWAY * prankSway(t)))
                    .m_82520_(0, prankUp(t), 0);
            target.f_19789_ = 0;
            if (target instanceof ServerPlayer sp) {
                // Players are driven through their motion, with a short effect refreshed every tick.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 10, 0, false, false, false));
                // The player is given 60 % of the remaining offset as motion each tick, so a
                // 1-block gap becomes 0.6 blocks per tick and the player eases toward the wanted
                // position instead of snapping.
                sp.m_20256_(want.m_82546_(sp.m_20182_()).m_82490_(0.6));
                // Sends the new motion to the client.
                sp.f_19864_ = true;
            } else {
                // Non-players are placed exactly at the wanted position with zero motion, and
                // their gravity is off until landing.
                target.m_20242_(true); // no gravity while held
                target.m_7678_(want.f_82479_, want.f_82480_, want.f_82481_, target.m_146908_(), target.m_146909_());
                target.m_20256_(Vec3.f_82478_);
            }
        }
        // Set the target down once the descent window is over.
        if (t >= PRANK_DOWN && !prankLanded) landPrankTarget();
        // Laugh once at PRANK_LAUGH_TICK.
        if (elapsed >= PRANK_LAUGH_TICK && !prankLaughed) {
            prankLaughed = true;
            // The target passed here may be invalid or gone; sayPrankLaugh then picks a generic
            // line for it.
            sayPrankLaugh(target);
        }
    }

    /** End of the prank: sets the victim down, restores its gravity and marks it as set down. */
    private void landPrankTarget() {
        if (prankLanded) return;
        // The flag is set before the validity check, so a dead or removed victim is not retried on
        // later ticks.
        prankLanded = true;
        Entity target = prankTarget;
        if (target == null || !target.m_6084_() || target.m_213877_()) return;
        target.f_19789_ = 0;
        if (target instanceof ServerPlayer sp) {
            // Players are not moved back: they get a 40-tick effect and come down from wherever
            // their motion left them.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false, false));
        } else if (prankStart != null && target.m_9236_() == this.m_9236_()) {
            // Put the entity back at its start position, facing the master.
            double dx = this.m_20185_() - prankStart.f_82479_, dz = this.m_20189_() - prankStart.f_82481_;
            float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
            target.m_7678_(prankStart.f_82479_, prankStart.f_82480_, prankStart.f_82481_, yaw, target.m_146909_());
            target.m_5616_(yaw);
            if (target instanceof LivingEntity le) le.f_20883_ = yaw;
            // Restore the original gravity flag.
            target.m_20242_(prankTargetHadNoGravity);
            target.m_20256_(Vec3.f_82478_);
        }
        // Written for any living victim, including players and entities that have changed level,
        // marking the prank as finished.
        target.getPersistentData().m_128405_(PRANK_TAG, 2);
    }

    /** Sends the laugh line to the players of this level within {@code prank_chat_radius_blocks}. */
    private void sayPrankLaugh(Entity target) {
        // Chat lines are sent only from the server.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Dedicated lines for a few known NPCs.
        String id = target != null
                ? EntityType.m_20613_(target.m_6095_()).toString() : "";
        String key;
        Object arg;
        // The two dedicated lines take an empty argument instead of the victim's name.
        if (id.equals("aylelrpgdrops:artefact_master")) {
            key = "message.aylelrpgspells.spell_master.prank_laugh.nestor";
            arg = "";
        } else if (id.equals("aylelrpgleveling:item_buyer")) {
            key = "message.aylelrpgspells.spell_master.prank_laugh.aldric";
            arg = "";
        } else {
            // One of four generic lines, with the victim's name as argument.
            key = "message.aylelrpgspells.spell_master.prank_laugh." + (1 + m_217043_().m_188503_(4));
            arg = target != null ? target.m_5446_() : Component.m_237119_();
        }
        // The master's name follows the same "npc." prefix rule as setNpcName.
        Component who = this.npcName.startsWith("npc.")
                ? Component.m_237115_(this.npcName) : Component.m_237113_(this.npcName);
        // The outer "says" line takes the master's name in gold and the chosen line in white as
        // its two arguments.
        Component line = Component.m_237110_("message.aylelrpgspells.spell_master.says",
                who.m_6881_().m_130940_(ChatFormatting.GOLD),
                Component.m_237110_(key, arg).m_130940_(ChatFormatting.WHITE));
        // Compared as squared distance, so the default of 32 blocks becomes a limit of 1024.
        double range = JsonConfigManager.getSystemDouble("spell_master", "prank_chat_radius_blocks", 32.0d);
        for (ServerPlayer p : sl.m_6907_()) {
            // Each listed player must be in the same level and within the radius to receive the
            // line.
            if (p.m_9236_() == this.m_9236_() && p.m_20280_(this) <= range * range) {
                p.m_213846_(line); // translated on the client
            }
        }
    }

    // --- Everyday idle actions --------------
    /** server: cooldown before the next random idle action. */
    private int idleCooldown = 400;

    /** Server: a random idle action every {@code idle_actions_min_seconds} to
     * {@code idle_actions_max_seconds} seconds, only with a player nearby. */
    private void tickIdleActions(ServerLevel sl) {
        // The first idle action comes 400 ticks (20 s) after construction.
        if (--idleCooldown > 0) return;
        int min = Math.max(1, (int) (20 * JsonConfigManager.getSystemDouble(
                "spell_master", "idle_actions_min_seconds", 25.0d)));
        // Both bounds are converted to ticks and clamped. With 25 and 60 seconds they become 500
        // and 1200 ticks; a maximum below the minimum is raised to it, which gives a fixed
        // interval.
        int max = Math.max(min, (int) (20 * JsonConfigManager.getSystemDouble(
                "spell_master", "idle_actions_max_seconds", 60.0d)));
        // The next wait is min plus a random 0 to max − min inclusive, so with the defaults it is
        // 500 to 1200 ticks. It is set before the enabled and player checks, so a skipped attempt
        // still waits a full interval.
        idleCooldown = min + (max > min ? m_217043_().m_188503_(max - min + 1) : 0);

        if (!JsonConfigManager.getSystemBoolean("spell_master", "idle_actions_enabled", true)) return;
        double radius = JsonConfigManager.getSystemDouble(
                "spell_master", "idle_actions_player_radius_blocks", 16.0d);
        // Only with a player nearby (no line of sight needed).
        if (sl.m_45930_(this, radius) == null) return;

        // Each idle action with equal probability.
        byte[] kinds = {ACTION_IDLE_ANGER, ACTION_IDLE_WARRIOR_REFLEX, ACTION_IDLE_GRIMOIRE};
        // Target -1, so tickAction never turns the master during an idle action.
        startAction(kinds[m_217043_().m_188503_(kinds.length)], -1, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Runs whenever a synced value changes. The branches below act only on the client, where
        // they tie the local timers and controllers to the new value.
        super.m_7350_(key);
        // Client: a new scene restarts its local timer and resets its controller.
        if (DATA_TRANSMUTE_RARITY.equals(key) && this.m_9236_().m_5776_()) {
            // Also runs when a scene ends and the rarity goes back to 0; the controller then has
            // no scene and stops.
            clientTransmuteStart = f_19797_;
            if (transmuteController != null) {
                transmuteController.forceAnimationReset();
            }
        }
        if (DATA_ACTION.equals(key) && this.m_9236_().m_5776_()) {
            clientActionStart = f_19797_;
            // Clearing the fired-effect bits lets fireEffectOnce fire every effect again for the
            // new action.
            clientFiredEffects = 0;
            if (actionController != null) {
                actionController.forceAnimationReset();
            }
        }
    }

    /** Wider culling box during scenes, so the effects around the master stay rendered. */
    @Override
    public AABB m_6921_() {
        AABB box = super.m_6921_();
        // While busy, the box grows by 9 blocks on x and z and by 7 on y, so the scene effects are
        // not culled while the master itself is off screen.
        return isBusy() ? box.m_82377_(9.0, 7.0, 9.0) : box;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base loop blends over 5 ticks, while the scene controllers use 0 so a new scene
        // starts without blending.
        controllers.add(new AnimationController<>(this, "idle", 5, state ->
                state.setAndContinue(IDLE)));
        // Scenes run on separate controllers so the idle loop keeps running; they are reset
        // whenever the synced scene data changes (see m_7350_).
        var transmute = new AnimationController<>(this, "transmute", 0, state -> {
            int scene = getTransmuteScene();
            // STOP when no scene is active, so this controller adds nothing on top of the idle
            // loop.
            return scene < 0 ? PlayState.STOP
                    : state.setAndContinue(TRANSMUTE_ANIMATIONS[scene]);
        });
        // Sound keyframes declared in the animation file.
        transmute.setSoundKeyframeHandler(ev ->
                playTransmuteSound(ev.getKeyframeData().getSound()));
        // Kept so that m_7350_ can force a restart when the synced rarity changes, including a
        // repeat of the same rarity.
        transmuteController = transmute;
        controllers.add(transmute);
        var action = new AnimationController<>(this, "action", 0, state -> {
            int kind = getActionKind();
            // The bounds check skips slot 0 and any unknown kind, whose array entries do not exist
            // or are null.
            return (kind > 0 && kind < ACTION_ANIMATIONS.length)
                    ? state.setAndContinue(ACTION_ANIMATIONS[kind])
                    : PlayState.STOP;
        });
        // Uses the same sound handler as the transmute controller.
        action.setSoundKeyframeHandler(ev ->
                playTransmuteSound(ev.getKeyframeData().getSound()));
        actionController = action;
        controllers.add(action);
    }

    // --- Sound keyframes: "id|volume|pitch", the id being a sound registry key.

    /** Plays a sound keyframe at the mob. "name|volume|pitch". */
    private void playTransmuteSound(String spec) {
        // The text is split on a literal "|", escaped because split takes a regular expression.
        // For example, "ns:some_sound|0.8|1.5" gives an ID, a volume of 0.8 and a pitch of 1.5;
        // missing parts default to 1.0.
        String[] p = spec.split("\\|");
        // Yields null for text that is not a valid resource location, which skips the registry
        // lookup.
        var id = ResourceLocation.m_135820_(p[0].trim());
        var sound = id != null
                ? ForgeRegistries.SOUND_EVENTS.getValue(id)
                : null;
        if (sound == null) return; // key absent from the registry: silence rather than crash
        float volume = p.length > 1 ? parseOr(p[1], 1.0f) : 1.0f;
        float pitch = p.length > 2 ? parseOr(p[2], 1.0f) : 1.0f;
        // The sound plays at the master's position, 1.2 blocks above its feet, in the NEUTRAL
        // category.
        this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                sound, SoundSource.NEUTRAL, volume, pitch, false);
    }

    /**
     * The text is trimmed before parsing, so " 0.5 " gives 0.5, while text such as "loud" returns
     * the fallback.
     */
    private static float parseOr(String s, float fallback) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created with the entity, so Geckolib keeps one animation state per
        // master.
        return cache;
    }
}
