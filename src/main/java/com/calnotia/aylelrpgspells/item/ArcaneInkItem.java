/*
 * Using this item on the server starts a timed experience bonus for the player. The end of that
 * bonus is stored as an absolute wall-clock time in the player's "PlayerPersisted" compound, so it
 * keeps running while the player is offline. remainingMillis reads that stamp and is the single
 * source of truth: applyBonus scales experience only while it is positive. showEffect keeps a
 * visual mob effect in step with it, and the event handlers re-run showEffect on login and respawn
 * and block removal of that effect while time remains. Duration and percent are read from
 * JsonConfigManager on every call.
 */
package com.calnotia.aylelrpgspells.item;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class ArcaneInkItem extends Item implements TooltipStyle.RarityStyledItem {
    public static final String CONFIG_SECTION = "arcane_ink";

    private static final String TAG_END = "CalnotiaSpellsArcaneInkEnd";
    private static final String BASE = "item.aylelrpgspells.arcane_ink";
    private static boolean refreshingEffect;

    public ArcaneInkItem() {
        super(new Properties().m_41487_(16));
    }

    /**
     * The configured value is truncated to whole seconds and floored at 1, so a setting of 0.5
     * becomes 0 and then 1 second.
     */
    public static int durationSeconds() {
        return Math.max(1, (int) JsonConfigManager.getSystemDouble(CONFIG_SECTION, "duration_seconds", 3600D));
    }

    /**
     * A negative setting is clamped to 0, so the multiplier in applyBonus never drops below 1.
     */
    public static double xpBonusPercent() {
        return Math.max(0D, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "xp_bonus_percent", 30D));
    }

    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }

    @Override public Component m_7626_(ItemStack stack) {
        return TooltipStyle.buildTranslatedItemName(m_5524_(), getRarity());
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server records the timer; on the client the stack is returned without changes.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) apply(serverPlayer, stack);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        var rp = List.<Component>of(Component.m_237115_(BASE + ".tooltip.rp.1"), Component.m_237115_(BASE + ".tooltip.rp.2"), Component.m_237115_(BASE + ".tooltip.rp.3"), Component.m_237115_(BASE + ".tooltip.rp.4"));
        int duration = durationSeconds();
        // Hours are shown only for exact multiples of 3600 seconds. 5400 seconds falls through to
        // minutes and shows 90, and 30 seconds shows max(1, 0) = 1 minute.
        Component durationText = duration >= 3600 && duration % 3600 == 0 ? Component.m_237110_("tooltip.aylelrpgspells.duration.hours", duration / 3600) : Component.m_237110_("tooltip.aylelrpgspells.duration.minutes", Math.max(1, duration / 60));
        var effect = List.<Component>of(Component.m_237110_(BASE + ".tooltip.effect.1", formatNumber(xpBonusPercent()), durationText), Component.m_237115_(BASE + ".tooltip.effect.2"), Component.m_237115_(BASE + ".tooltip.effect.3"));
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rp, effect);
        super.m_7373_(stack, level, tooltip, flag);
    }

    private static void apply(ServerPlayer player, ItemStack stack) {
        // An active bonus cannot be stacked or extended, and in that case the item is not used up.
        if (remainingMillis(player) > 0L) {
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.arcane_ink.already_active").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        long end = System.currentTimeMillis() + durationSeconds() * 1000L;
        // The compound is written back under the same key so the new end time is kept whether or
        // not the read returned the stored instance.
        var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128356_(TAG_END, end);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        showEffect(player);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        player.m_5661_(Component.m_237110_("message.aylelrpgspells.arcane_ink.activated", formatNumber(xpBonusPercent())).m_130940_(ChatFormatting.YELLOW), true);
    }

    public static long remainingMillis(Player player) {
        long end = player.getPersistentData().m_128469_("PlayerPersisted").m_128454_(TAG_END);
        // A missing tag reads as 0 and counts as no bonus; a past end time is clamped to 0.
        return end <= 0L ? 0L : Math.max(0L, end - System.currentTimeMillis());
    }

    public static double applyBonus(ServerPlayer player, double xp) {
        // Non-positive experience passes through unchanged. With a 30% bonus, 10 experience
        // becomes 10 * 1.3 = 13.
        if (xp <= 0D || remainingMillis(player) <= 0L) return xp;
        return xp * (1D + xpBonusPercent() / 100D);
    }

    private static void showEffect(ServerPlayer player) {
        long remaining = remainingMillis(player);
        // When the timer has expired, the stale tag and the effect are cleared. The removal is not
        // cancelled by onEffectRemove because the remaining time is already 0.
        if (remaining <= 0L) {
            var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            if (persisted.m_128441_(TAG_END)) {
                persisted.m_128473_(TAG_END);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            }
            if (player.m_21023_(ModMobEffects.ARCANE_INK.get())) player.m_21195_(ModMobEffects.ARCANE_INK.get());
            return;
        }
        // Milliseconds are rounded up to 50 ms ticks and capped at the int range, so 101 ms gives
        // (101 + 49) / 50 = 3 ticks.
        int ticks = (int) Math.min(Integer.MAX_VALUE, (remaining + 49L) / 50L);
        refreshingEffect = true;
        try {
            player.m_21195_(ModMobEffects.ARCANE_INK.get());
        } finally {
            refreshingEffect = false;
        }
        player.m_7292_(new MobEffectInstance(ModMobEffects.ARCANE_INK.get(), ticks, 0, false, true, true));
    }

    @SubscribeEvent public static void onEffectRemove(MobEffectEvent.Remove event) {
        // Outside of the refresh in showEffect, this effect cannot be removed while the stored timer
        // still has time left, which keeps the visible effect tied to the timestamp.
        if (!refreshingEffect && event.getEffect() == ModMobEffects.ARCANE_INK.get() && event.getEntity() instanceof ServerPlayer player && remainingMillis(player) > 0L) event.setCanceled(true);
    }

    /**
     * Login and respawn rebuild the effect from the stored end time, or clean up if it has passed.
     */
    @SubscribeEvent public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) showEffect(player); }
    @SubscribeEvent public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) showEffect(player); }

    /**
     * Whole values print without a decimal part, so 30.0 shows as "30" while 12.5 stays "12.5".
     */
    private static String formatNumber(double value) { return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value); }
}
