/*
 * Listens on the client event bus and reads spell state from ClientPacketHandlers to change what
 * this client draws and how its own player moves. The render, name-tag and hand hooks hide
 * spell-invisible players and record the ones whose invisible flag was set here, so the flag is
 * restored only for them. The jump and tick hooks give an acrobat a higher jump and a ledge grab,
 * kept in static fields that one tick hands to the next. The GUI hook draws the blackout overlay,
 * and logging out clears this class's state and ClientPacketHandlers'.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client hooks for spell invisibility, the veil acrobat's jump and ledge grab,
 * and the screen blackout, driven by the state in {@link ClientPacketHandlers}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class InvisibilityRenderHandler {

    private InvisibilityRenderHandler() {}

    /**
     * Players we hid with {@code setInvisible(true)}, so only those get their
     * invisible flag reset (back to whether they have the Invisibility effect)
     * once they stop being spell-invisible.
     */
    private static final Set<UUID> SHADOW_HIDDEN = new HashSet<>();
    /**
     * True while the local acrobat hangs on a ledge. Only the grab scan in onClientTick sets it;
     * the hang ending, leaving acrobat state, landing and logout clear it.
     */
    private static boolean hanging;

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // The flag is set, and the UUID recorded, only when the player isn't already invisible. A
        // player invisible for other reasons is never recorded, so its flag is never touched
        // later.
        if (ClientPacketHandlers.isInvisible(player.m_20148_())) {
            if (!player.m_20145_()) {
                player.m_6842_(true);
                SHADOW_HIDDEN.add(player.m_20148_());
            }
            // Other hidden players are taken out of sprinting (never the local player).
            if (player != Minecraft.m_91087_().f_91074_ && player.m_20142_()) {
                player.m_6858_(false);
            }
            // Skip the vanilla render entirely.
            event.setCanceled(true);
        } else if (!SHADOW_HIDDEN.isEmpty() && SHADOW_HIDDEN.remove(player.m_20148_())) {
            player.m_6842_(player.m_21023_(MobEffects.f_19609_));
        }
    }

    /** Hides the name tags of spell-invisible players. */
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (ClientPacketHandlers.isInvisible(player.m_20148_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Hides the local player's first-person hand while they're invisible. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player self = mc.f_91074_;
        // With no local player there is no hand to hide.
        if (self == null) return;
        if (ClientPacketHandlers.isInvisible(self.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * The horizontal unit look direction captured at the grab. It drives the press into the wall
     * while hanging, the vault's push and the climb push, and it keeps its last value between
     * hangs.
     */
    private static Vec3 hangDir = Vec3.f_82478_;
    private static int hangTicks = 0;
    // After vaulting off a hang: while > 0, keep pushing toward the ledge
    // whenever the player is no longer against the wall.
    private static int climbTicks = 0;
    // After a hang ends, ignore wall grabs for a few ticks so the same ledge
    // isn't grabbed again right away.
    private static int grabCooldown = 0;
    // How many client ticks a hang lasts before letting go. 50 = 2.5s.
    private static final int MAX_HANG_TICKS = 50;

    /**
     * Raises the local acrobat's jump to the configured velocity (capped at 1.5),
     * never lowering a higher vanilla jump.
     */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Player self = Minecraft.m_91087_().f_91074_;
        // The jump event fires for every living entity on this client, so only the local player's
        // jump is changed.
        if (event.getEntity() != self || self == null) return;
        if (!ClientPacketHandlers.isVeilAcrobat(self.m_20148_())) return;

        // A configured 2.0 is capped to 1.5. Upward speed already above the capped value is kept,
        // and horizontal motion is left unchanged.
        double velocity = JsonConfigManager.getSpellDouble("shadow_veil", "acrobat_jump_velocity", 0.86);
        Vec3 v = self.m_20184_();
        self.m_20334_(v.f_82479_, Math.max(v.f_82480_, Math.min(1.5, velocity)), v.f_82481_);
    }

    /**
     * Acrobat ledge grab: when airborne and pressed against a wall with a ledge
     * near eye height, hang in place until jump vaults up, sneak lets go, or the
     * hang times out.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        // Leaving acrobat state, or having no player or world, drops both hang and climb.
        // hangTicks and grabCooldown keep their values.
        if (p == null || mc.f_91073_ == null || !ClientPacketHandlers.isVeilAcrobat(p.m_20148_())) {
            hanging = false;
            climbTicks = 0;
            return;
        }
        // Any of these conditions ends a hang or climb. Because this returns before the cooldown
        // countdown, grabCooldown only runs down on airborne ticks.
        if (p.m_20096_() || p.m_20069_()
                || p.m_150110_().f_35935_ || p.m_20159_() || p.m_6147_()) {
            hanging = false;
            climbTicks = 0;
            return;
        }
        // After a vault: push toward the ledge once clear of the wall face.
        if (climbTicks > 0) {
            // The climb phase returns before any hang or grab logic, so no new grab can start
            // during the 8 ticks after a vault. Each push adds 0.08·hangDir to the current motion.
            climbTicks--;
            if (!p.f_19862_) {
                Vec3 vv = p.m_20184_();
                p.m_20334_(vv.f_82479_ + hangDir.f_82479_ * 0.08, vv.f_82480_, vv.f_82481_ + hangDir.f_82481_ * 0.08);
            }
            return;
        }
        if (hanging) {
            hangTicks++;
            // Sneak or the timeout lets go; holding jump after a few ticks vaults up.
            if (!mc.f_91066_.f_92090_.m_90857_() && hangTicks <= MAX_HANG_TICKS) {
                if (mc.f_91066_.f_92089_.m_90857_() && hangTicks > 3) {
                    hanging = false;
                    grabCooldown = 10;
                    // hop up and slightly into the wall
                    p.m_20334_(hangDir.f_82479_ * 0.10, 0.62, hangDir.f_82481_ * 0.10);
                    climbTicks = 8;
                } else {
                    // Hold in place, pressed lightly into the wall, with no
                    // vertical motion and no fall distance.
                    p.m_20334_(hangDir.f_82479_ * 0.02, 0.0, hangDir.f_82481_ * 0.02);
                    p.f_19789_ = 0f;
                }
            } else {
                // Letting go sets the cooldown but no climb, so the player drops with whatever
                // motion the last held tick left.
                hanging = false;
                grabCooldown = 10;
            }
            return;
        }
        if (grabCooldown > 0) { grabCooldown--; return; }
        // Grabs need a wall contact and upward speed of at most 0.3, so a grab can't happen during
        // the fast rising part of a jump.
        if (!p.f_19862_ || p.m_20184_().f_82480_ > 0.3) return;
        Vec3 look = p.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking nearly straight up or down leaves no usable horizontal direction to grab in.
        if (dir.m_82556_() < 0.0001) return;
        dir = dir.m_82541_();
        double fx = p.m_20185_() + dir.f_82479_ * 0.8, fz = p.m_20189_() + dir.f_82481_ * 0.8;
        // Scan the grab band in front of the player from the top down. The first
        // solid block decides: with two open blocks above it and its top near eye
        // height, it is a ledge to hang from.
        int top = Mth.m_14107_(p.m_20188_() + 0.9);
        // For a row y, ledgeY = y + 1 must lie within eye − 0.6 to eye + 0.9. With the eye at
        // 65.2, a solid block in row 65 (ledgeY 66) qualifies, while one in row 66 (ledgeY 67)
        // does not and still ends the scan.
        int bottom = Mth.m_14107_(p.m_20188_() - 0.6);
        for (int y = top; y >= bottom; y--) {
            BlockPos wall = BlockPos.m_274561_(fx, y, fz);
            if (!solid(mc, wall)) continue;
            if (!solid(mc, wall.m_7494_()) && !solid(mc, wall.m_6630_(2))) {
                double ledgeY = y + 1.0;
                if (!(ledgeY < p.m_20188_() - 0.6) && !(ledgeY > p.m_20188_() + 0.9)) {
                    // A grab holds the player at once with the same motion a held tick uses, and
                    // from the next tick on the hanging branch takes over.
                    hanging = true;
                    hangTicks = 0;
                    hangDir = dir;
                    p.m_20334_(dir.f_82479_ * 0.02, 0.0, dir.f_82481_ * 0.02);
                    p.f_19789_ = 0f;
                }
            }
            break;
        }
    }

    /** True when the block at {@code pos} has a non-empty collision shape. */
    private static boolean solid(Minecraft mc, BlockPos pos) {
        // This reads the world field that onClientTick has already checked for null before any
        // call.
        return !mc.f_91073_.m_8055_(pos).m_60812_(mc.f_91073_, pos).m_83281_();
    }

    /** Darkens the whole screen by the current blackout alpha. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float alpha = ClientPacketHandlers.blackoutAlpha(event.getPartialTick());
        if (alpha <= 0f) return;
        // The cast truncates, so alpha 0.5 gives 127 and the colour 0x7F000000. The clamp holds
        // alpha above 1 at 255, and RGB stays 0.
        int a = (int) (alpha * 255f);
        a = Math.max(0, Math.min(255, a));
        int color = a << 24; // black at `a` alpha
        var guiG = event.getGuiGraphics();
        guiG.m_280509_(0, 0, event.getWindow().m_85445_(),
                event.getWindow().m_85446_(), color);
    }

    /** Clear leftover state on disconnect. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SHADOW_HIDDEN.clear();
        hanging = false;
        climbTicks = 0;
        ClientPacketHandlers.onLoggingOut();
    }
}
