/*
 * Defines the Double Arrow spell, a volley of arrows that can only be cast with a bow in the main
 * hand. On cast completion a fresh Volley fires its first arrow at once. If more arrows remain,
 * the volley goes into the static PENDING list, and the server-tick handler fires each later arrow
 * once its nextShotTick is reached, re-queuing the volley until fired equals arrowCount. Every
 * shot goes through fire, which launches the arrow, re-aims it at the volley's shared target,
 * bends its path to alternating sides and schedules the next shot with the redraw gesture. Volley
 * size, speed, pacing, curve and slow values are read from the JSON config on every call and
 * clamped to fixed ranges.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.DoubleArrowProjectile;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The annotation registers the class's static event methods, so onServerTick receives server ticks
 * without an explicit registration call.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class DoubleArrowSpellDefinition implements ISpellDefinition {

    /**
     * This is the only object, since the constructor is private; the static tick handler calls
     * fire through it.
     */
    public static final DoubleArrowSpellDefinition INSTANCE = new DoubleArrowSpellDefinition();

    public static final String ID = "double_arrow";
    /**
     * Card ids that may use this spell, returned as-is by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("archer");

    /** Gesture broadcast after each arrow that still has follow-ups (see
     *  SpellCastManager.broadcastGesture). */
    public static final String REDRAW_GESTURE = "cast_double_arrow_redraw";
    /** Tick (out of {@link #REDRAW_TOTAL_TICKS}) at which the redraw gesture releases the arrow. */
    public static final int REDRAW_RELEASE_TICK = 6;
    /** Total length of {@link #REDRAW_GESTURE}, in ticks. */
    public static final int REDRAW_TOTAL_TICKS = 17;

    /**
     * Effect ids written into the default milestone map and matched by hasMilestone and
     * getMilestoneDescription; config entries that name them depend on these exact strings.
     */
    public static final String MILESTONE_THIRD_ARROW = "third_arrow";
    public static final String MILESTONE_SLOW = "slow";

    /**
     * Each default is used twice: as the value written by addSpecificConfigDefaults and as the
     * fallback in the matching getter.
     */
    private static final double DEFAULT_SPEED = 1.5;
    private static final int DEFAULT_ARROW_COUNT = 2;
    private static final int DEFAULT_EXTRA_ARROWS = 1;
    /**
     * The default interval equals the redraw release tick, so by default the next arrow leaves
     * when the gesture broadcast with the previous shot reaches its release point.
     */
    private static final int DEFAULT_INTERVAL_TICKS = REDRAW_RELEASE_TICK;
    private static final double DEFAULT_CURVE_STRENGTH = 0.35;
    private static final double DEFAULT_SLOW_PERCENT = 10.0;
    private static final int DEFAULT_SLOW_TICKS = 40;

    @Override public SpellElementType getElement() {
        return SpellElementType.PHYSIQUE;
    }

    @Override public String getId() {
        return ID;
    }

    /** @return {@code spell.aylelrpgspells.double_arrow.name} — Double Arrow. */
    @Override public String getNameKey() {
        return "spell.aylelrpgspells.double_arrow.name";
    }

    /** @return {@code spell.aylelrpgspells.double_arrow.desc} — the in-game tooltip line. */
    @Override public String getDescriptionKey() {
        return "spell.aylelrpgspells.double_arrow.desc";
    }

    @Override public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells.double_arrow.grimoire_desc";
    }

    @Override public Item getSpellItem() {
        return ModItems.DOUBLE_ARROW_BOOK.get();
    }

    @Override public int getRequiredLevel() {
        return 1;
    }

    /**
     * Costs and cooldown are looked up in the spell's config entry on every call, with these
     * numbers passed as the fallbacks.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 15);
    }

    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2);
    }

    @Override public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 200);
    }

    /**
     * Fixed at 20 ticks and not read from config, unlike the costs above.
     */
    @Override public int getCastDurationTicks() {
        return 20;
    }

    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("cast_time_ticks", 9.0, "base_damage", 6.5, "ratio_percent", 60.0,
                "standalone_base_damage", 3.0);
    }

    @Override public double getDefaultBaseDamage() {
        return 7.48;
    }
    @Override public double getDefaultRatioPercent() {
        return 69.0;
    }
    @Override public double getDefaultBaseDamagePerLevel() {
        return 0.1;
    }
    @Override public double getDefaultRatioPercentPerLevel() {
        return 0.1;
    }
    @Override public double getDefaultStandaloneBaseDamage() {
        return 3.45;
    }

    @Override public boolean isDefaultPhysical() {
        return true;
    }

    /** Ranged spell; the legacy school was "physical". */
    @Override public String getDefaultSchool() {
        return "ranged";
    }

    @Override public String getLegacyDefaultSchool() {
        return "physical";
    }

    @Override public double getDefaultProjectileRange() {
        return 24.0;
    }

    @Override public String getDefaultCastAnimation() {
        return "cast_double_arrow";
    }

    /** Bow check: the leveling bridge's weapon type decides when it knows the item,
     *  otherwise a vanilla {@link BowItem} instanceof check. */
    public static boolean isBow(ItemStack stack) {
        // A null stack, or one rejected by its own m_41619_ check, is never a bow.
        if (stack == null || stack.m_41619_()) return false;
        String type = LevelingBridge.getWeaponTypeName(stack);
        // A known weapon type decides outright: only ARC counts, so an item the bridge types as
        // something else is rejected even if it is a BowItem.
        if (type != null) return "ARC".equals(type);
        // Reached only when the bridge reports no type for the item.
        return stack.m_41720_() instanceof BowItem;
    }

    /** Returns a message blocking the cast when the main hand holds no bow, else null. */
    public static Component bowRequiredMessage(ServerPlayer player, ISpellDefinition spell) {
        // Null means the cast may go ahead; otherwise the message shows the spell through its
        // translated name key.
        return isBow(player.m_21205_()) ? null
                : Component.m_237110_("message.aylelrpgspells.cast.needs_bow",
                Component.m_237115_(spell.getNameKey()));
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Only the bow check can block this spell; spellLevel plays no part.
        return bowRequiredMessage(player, this);
    }

    // =========================================================================
    //  Volley tuning — every knob configurable per server operator.
    // =========================================================================

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Each key here is the same string that one of the getters below reads.
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        entry.addProperty("arrow_count", DEFAULT_ARROW_COUNT);
        entry.addProperty("third_arrow_extra_arrows", DEFAULT_EXTRA_ARROWS);
        entry.addProperty("arrow_interval_ticks", DEFAULT_INTERVAL_TICKS);
        entry.addProperty("arrow_curve_strength", DEFAULT_CURVE_STRENGTH);
        entry.addProperty("slow_percent", DEFAULT_SLOW_PERCENT);
        entry.addProperty("slow_duration_ticks", DEFAULT_SLOW_TICKS);
    }

    public float getProjectileSpeed() {
        // The floor of 0.1 blocks per tick keeps the launch speed positive even for a zero or
        // negative entry.
        return (float) Math.max(0.1, JsonConfigManager.getSpellDouble(ID,
                "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
    }

    /** Base volley size plus the third-arrow milestone bonus, capped at 8. */
    public int getArrowCount(int spellLevel) {
        // The volley always has at least one arrow, even when arrow_count is 0 or negative. With
        // the defaults this gives 2 arrows, or 3 once the third_arrow milestone applies. An
        // arrow_count of 7 with 3 extra arrows gives 10, which is capped to 8.
        int count = Math.max(1, JsonConfigManager.getSpellInt(ID, "arrow_count", DEFAULT_ARROW_COUNT));
        if (hasMilestone(MILESTONE_THIRD_ARROW, spellLevel)) {
            count += getExtraArrows();
        }
        return Math.min(count, 8);
    }

    public int getExtraArrows() {
        // Negative values are floored to 0, so the milestone can never shrink the volley.
        return Math.max(0, JsonConfigManager.getSpellInt(ID,
                "third_arrow_extra_arrows", DEFAULT_EXTRA_ARROWS));
    }

    public int getArrowIntervalTicks() {
        // A floor of 6 ticks, equal to REDRAW_RELEASE_TICK: a configured 3 becomes 6, while 10
        // stays 10.
        return Math.max(6, JsonConfigManager.getSpellInt(ID, "arrow_interval_ticks", DEFAULT_INTERVAL_TICKS));
    }

    public double getCurveStrength() {
        // Clamped to 0–1; a value of 0 switches off the curve shaping in fire.
        return Math.max(0.0, Math.min(1.0, JsonConfigManager.getSpellDouble(ID,
                "arrow_curve_strength", DEFAULT_CURVE_STRENGTH)));
    }

    public double getSlowPercent() {
        // Clamped to 0–90 percent, so a configured 150 becomes 90.
        return Math.max(0.0, Math.min(90.0, JsonConfigManager.getSpellDouble(ID,
                "slow_percent", DEFAULT_SLOW_PERCENT)));
    }

    public int getSlowDurationTicks() {
        // Negative durations become 0.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "slow_duration_ticks", DEFAULT_SLOW_TICKS));
    }

    // =========================================================================
    //  Milestones
    // =========================================================================

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are level thresholds written as strings; the values are the milestone id constants.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_THIRD_ARROW);
        milestones.addProperty("20", MILESTONE_SLOW);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The configured extra-arrow count is passed in, so the text follows the config.
        if (MILESTONE_THIRD_ARROW.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.double_arrow.milestone.third_arrow", getExtraArrows());
        }
        if (MILESTONE_SLOW.equals(effectId)) {
            // The duration is shown in seconds: the default 40 ticks / 20.0 is 2.0, which fmt
            // prints as 2.
            return Component.m_237110_(
                    "spell.aylelrpgspells.double_arrow.milestone.slow",
                    fmt(getSlowPercent()), fmt(getSlowDurationTicks() / 20.0));
        }
        // Unknown ids fall back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // =========================================================================
    //  Tooltip helpers
    // =========================================================================

    @Override
    public Object[] getDescriptionArgs() {
        // The level-free variant describes level 1.
        return getDescriptionArgs(1);
    }

    /** Arrow count including the milestone bonus, and the reach at this level. */
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{getArrowCount(spellLevel), fmt(getProjectileRange(spellLevel))};
    }

    /**
     * Whole numbers print with no decimals, values exact to one decimal print with one, and
     * anything else prints with two. Locale.ROOT keeps the decimal point a dot. For example, 2.0
     * gives 2, 2.5 gives 2.5, 0.35 gives 0.35 and 1.234 gives 1.23.
     */
    private static String fmt(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10 == Math.rint(value * 10)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // =========================================================================
    //  Cast lifecycle — the volley size is decided at cast completion. Arrows
    //  after the first are released by the server-tick loop below, spaced
    //  arrow_interval_ticks apart.
    // =========================================================================

    /** Draw sounds at the start of the cast. */
    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // Three sounds are layered at the caster's position, each with its own volume and pitch.
        Level level = player.m_9236_();
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_11841_, SoundSource.PLAYERS, 0.75F, 0.85F);
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.3F, 0.7F);
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_11842_, SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Nothing is fired or queued when the level's m_5776_ check is true.
        if (player.m_9236_().m_5776_()) return;
        // Fresh volley object per cast, so overlapping volleys share no state.
        Volley volley = new Volley(player.m_20148_(), spellLevel, getArrowCount(spellLevel));
        // The volley's arrowCount is fixed at this point. The first arrow leaves immediately, and
        // fire sets nextShotTick if more arrows remain.
        fire(player, volley);
        // A one-arrow volley is never queued; any longer volley is finished by onServerTick.
        if (volley.fired < volley.arrowCount) {
            PENDING.add(volley);
        }
    }

    /** Fires the next arrow of a volley. Shared by the instant first shot and
     *  the paced follow-ups. */
    private void fire(ServerPlayer player, Volley volley) {
        Level level = player.m_9236_();
        // index is the zero-based shot number, read before the increment; it drives the curve
        // side, the lift and the sound pitch.
        int index = volley.fired;
        volley.fired++;

        // Each arrow receives the volley object, so all shots of one cast share its target and its
        // claimXp flag.
        DoubleArrowProjectile arrow = new DoubleArrowProjectile(level, player, volley.spellLevel, volley);
        double range = getProjectileRange(volley.spellLevel);
        float speed = getProjectileSpeed();
        // Launched from the right hand; when this shot locks nothing, it re-aims
        // at the target an earlier arrow of the volley locked.
        Vec3 start = SpellProjectileLauncher.shootLockedFromRightHand(player, arrow, range, speed);
        // The first target any arrow of the volley locks becomes the volley target; later locks do
        // not replace it.
        LivingEntity locked = arrow.getLockedTarget();
        if (locked != null) {
            if (volley.target == null) volley.target = locked;
        } else if (volley.target != null && volley.target.m_6084_()
                && !volley.target.m_213877_() && volley.target.m_9236_() == level) {
            // The stored target is reused only while it still passes both entity checks and is in
            // the shooter's level; otherwise the arrow keeps its own heading.
            arrow.lockOn(volley.target);
            Vec3 aim = volley.target.m_20191_().m_82399_().m_82546_(start);
            // A near-zero aim vector, with squared length up to 1.0E-4, is skipped rather than
            // used as a direction.
            if (aim.m_82556_() > 1.0E-4) {
                arrow.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed, 0.0F);
            }
        }
        // Curve shaping: successive arrows bend to alternating sides.
        double curve = getCurveStrength();
        if (curve > 0.0) {
            Vec3 motion = arrow.m_20184_();
            Vec3 forward = motion.m_82541_();
            // Side is forward crossed with world up, a horizontal perpendicular. It vanishes when
            // the arrow flies straight up or down, so the x axis is used instead.
            Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
            side = side.m_82541_();
            // At the default curve of 0.35, shot 0 bends 0.35 to one side and lifts 0.21. Shot 1
            // bends 0.35 to the other side and lifts 0.0525. Shot 2 repeats shot 0.
            double s = (index % 2 == 0 ? 1.0 : -1.0) * curve;
            // Alternating lift so the arrows don't fly at equal heights.
            double up = (index % 2 == 0 ? curve * 0.6 : curve * 0.15);
            // The bent vector is normalized and then rescaled to the old motion length, so curving
            // changes the direction only, never the speed.
            Vec3 bent = forward.m_82549_(side.m_82490_(s)).m_82520_(0.0, up, 0.0).m_82541_()
                    .m_82490_(motion.m_82553_());
            arrow.m_20256_(bent);
        }
        // The range limit is measured from the launch point, with 2 blocks of slack beyond the
        // targeting range.
        arrow.setRange(start, range + 2.0);
        // The arrow is spawned only after all motion changes, so it enters the level with its
        // final velocity.
        level.m_7967_(arrow);

        // The pitch rises with each shot: 1.1, 1.18 and 1.26 for indices 0 to 2.
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS,
                0.85F, 1.1F + index * 0.08F);
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS,
                0.3F, 1.5F + index * 0.1F);

        if (volley.fired < volley.arrowCount) {
            // The interval is read at each shot, so a config change affects the remaining gaps of
            // a volley already in flight.
            volley.nextShotTick = currentTick(player.f_8924_) + getArrowIntervalTicks();
            // The redraw gesture between shots (see SpellCastManager.broadcastGesture).
            SpellCastManager.broadcastGesture(player, REDRAW_GESTURE);
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    SoundEvents.f_11842_, SoundSource.PLAYERS,
                    0.5F, 1.4F);
        }
    }

    /**
     * Both scheduling and the due check read this same game time, so they compare ticks on one
     * clock.
     */
    private static long currentTick(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    // =========================================================================
    //  Paced follow-up firing
    // =========================================================================

    /** One in-flight volley waiting out its inter-arrow interval. */
    public static final class Volley {
        /**
         * The shooter is looked up by this UUID at each shot rather than held, so a shooter who is
         * no longer found ends the volley.
         */
        final UUID playerId;
        final int spellLevel;
        final int arrowCount;
        /**
         * fired counts the arrows already launched; the volley is done when it equals arrowCount.
         */
        int fired;
        /**
         * The game tick at or after which the tick handler fires the next arrow.
         */
        long nextShotTick;
        /**
         * The shared lock target, set by the first arrow that locks one.
         */
        LivingEntity target;
        private boolean xpGranted;

        Volley(UUID playerId, int spellLevel, int arrowCount) {
            this.playerId = playerId;
            this.spellLevel = spellLevel;
            this.arrowCount = arrowCount;
        }

        /** Returns true only the first time it is called for this volley. */
        public boolean claimXp() {
            if (xpGranted) return false;
            xpGranted = true;
            return true;
        }
    }

    /**
     * Volleys with arrows still to fire, shared by all players: onCastComplete adds to it and
     * onServerTick drains it.
     */
    private static final List<Volley> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so a volley advances at most once per server tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        long now = currentTick(server);
        Iterator<Volley> it = PENDING.iterator();
        List<Volley> again = null; // re-queued after the loop so PENDING isn't modified while iterating
        while (it.hasNext()) {
            Volley volley = it.next();
            // Volleys that are not yet due stay queued untouched.
            if (now < volley.nextShotTick) continue;
            // The volley is removed before firing; if arrows remain it comes back through again,
            // so a volley that is dropped simply falls out.
            it.remove();
            ServerPlayer player = server.m_6846_().m_11259_(volley.playerId);
            if (player == null || !player.m_6084_() || player.m_5833_()) {
                continue; // shooter gone, dead or spectating — the rest of the volley is dropped
            }
            // For example, take 3 arrows at a 6-tick interval cast at tick T. Arrow 0 leaves at T,
            // arrow 1 when now reaches T+6, and arrow 2 at T+12, after which fired equals 3 and
            // the volley is not re-queued.
            INSTANCE.fire(player, volley);
            if (volley.fired < volley.arrowCount) {
                if (again == null) again = new ArrayList<>(2);
                again.add(volley);
            }
        }
        if (again != null) PENDING.addAll(again);
    }

    // =========================================================================
    //  Impact
    // =========================================================================

    /** Warm amber dust for the impact burst. */
    private static final DustParticleOptions AMBER = new DustParticleOptions(
            new Vector3f(0.8F, 0.46F, 0.18F), 0.9F);

    /** Impact burst: oak-plank splinters, enchant sparkles and amber dust. */
    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Ten oak-plank splinters fly out. Each random value is centered by subtracting 0.5,
        // scaled by 0.35 horizontally, while the vertical speed stays non-negative up to 0.25.
        BlockParticleOption wood = new BlockParticleOption(
                ParticleTypes.f_123794_, Blocks.f_50741_.m_49966_());
        for (int i = 0; i < 10; i++) {
            level.m_7106_(wood, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.35,
                    level.f_46441_.m_188500_() * 0.25,
                    (level.f_46441_.m_188500_() - 0.5) * 0.35);
        }
        // Each of the eight rounds adds a sparkle with a wider spread and an amber speck with zero
        // speed, placed within 0.2 of the impact point on each axis.
        for (int i = 0; i < 8; i++) {
            level.m_7106_(ParticleTypes.f_123797_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    level.f_46441_.m_188500_() * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.6);
            level.m_7106_(AMBER,
                    x + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    y + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    z + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.double_arrow.tooltip.classes");
    }

    @Override public ResourceLocation getIconTexture() {
        // The texture path is built from ID, so changing ID changes the expected icon file.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/" + ID + ".png");
    }

    @Override public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    /**
     * Private, so INSTANCE stays the only object, which the static tick handler relies on.
     */
    private DoubleArrowSpellDefinition() {}
}
