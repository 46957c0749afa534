/*
 * Draws a client-side spell bar to the right of the hotbar and a cast progress bar just below the
 * crosshair. Two event handlers feed it. The HOTBAR overlay post-event draws both bars while no
 * screen is open, and the screen render post-event draws only the slot bar over open screens.
 * drawBar reads the equipped-slot and spell capabilities every frame, places slots with
 * layoutStartX, slotsPerRow, slotX and slotY, and draws each one as open or locked; drawSlot
 * layers the frame, icon, leveling tint, channel glow or cooldown sweep, and a counter.
 * getSlotBounds repeats the same layout for hit areas, and the public draggingSlot field hides a
 * slot's contents while it is dragged.
 */
package com.calnotia.aylelrpgspells.client.gui;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public class SpellBarHUD {
    // Stack spell slots upward on the right of the hotbar.
    private static final int HOTBAR_HALF_W = 91;
    /**
     * Gap between the hotbar's right edge and the first slot; together with the half-width of 91
     * it fixes where layoutStartX begins.
     */
    private static final int HOTBAR_MARGIN = 4;
    // Offhand slot reservation (drawn right of the hotbar when left-handed).
    private static final int OFFHAND_SLOT_W = 29;
    // Attack-indicator reservation: only when the indicator sits next to the
    // hotbar (AttackIndicatorStatus.HOTBAR).
    private static final int ATTACK_INDICATOR_W = 24;
    /**
     * Space kept free at the right screen edge when slotsPerRow counts how many slots fit.
     */
    private static final int EDGE_MARGIN = 4;
    /**
     * SLOT_SIZE plus SLOT_GAP gives a 24 px pitch, used for both column spacing in slotX and row
     * spacing in slotY.
     */
    private static final int SLOT_SIZE = 20;
    private static final int SLOT_GAP = 4;
    
    // Cast progress bar
    private static final int CAST_BAR_W = 100;
    /**
     * The dark frame in drawCastBar reaches 1 px beyond this height on each side.
     */
    private static final int CAST_BAR_H = 5;

    // --- Drag-and-Drop Visual State ---
    /** Slot index currently being dragged (-1 = none); its frame is drawn
        but its contents are not. */
    public static int draggingSlot = -1;

    // --- Palette ---
    private static final int C_BG           = 0xCCF5ECD7; // fill behind the icon
    private static final int C_BG_LOCKED    = 0x88A89878; // fill for locked slots
    private static final int C_BORDER       = 0xFF8B6914; // bronze frame
    private static final int C_ORNAMENT     = 0xFFA07830; // inner corner bracket
    private static final int C_TEXT         = 0xFF4A2800; // dark bronze fallback glyph
    private static final int C_EMPTY        = 0x88C4A35A; // faint slot-number digit
    private static final int C_LOCK         = 0xFF5A4630; // padlock bronze
    /**
     * The two sweep shades differ only in alpha; the light one is used when a multi-charge spell
     * still has a charge ready.
     */
    private static final int C_SWEEP_DARK   = 0xA0000000; // cooldown sweep overlay
    private static final int C_SWEEP_LIGHT  = 0x50000000; // charges available

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Only the hotbar's post-event is handled, so the bars draw once per frame, on top of the
        // hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        // onScreenRender draws the slots while a screen is open, so skipping here avoids drawing
        // them twice; the cast bar is not drawn over screens.
        if (Minecraft.getInstance().screen != null) return;  // inventory open -> drawn on the screen instead
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The slot bar is drawn first and the cast bar after it.
        drawBar(event.getGuiGraphics());
        drawCastBar(event.getGuiGraphics(), event.getPartialTick());
    }

    /**
     * Draws the spell slots over open Screens (such as the inventory), where
     * the HUD overlay is skipped.
     */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // A screen can be open with no player in the world, and then nothing is drawn.
        if (Minecraft.getInstance().player == null) return;
        drawBar(event.getGuiGraphics());
    }

    /**
     * Draws the open spell slots plus one locked preview slot, starting at the
     * bottom right of the hotbar.
     */
    private static void drawBar(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // spells may be null when the capability is absent; drawSlot then draws no sweep, no
        // channel glow and a charge count of 1.
        PlayerSpellData spells = mc.player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        // Game time in ticks, the same unit as the cooldown expiry values it is subtracted from.
        long now = mc.player.level().getGameTime();

        // When the equipped-slot capability is absent, no slots are drawn at all.
        mc.player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).ifPresent(cap -> {
            EquippedSpellsData data = (EquippedSpellsData) cap;
            int open = data.getSlotCount();
            // Show open slots + 1 locked preview, capped at the slot maximum.
            int shown = Math.min(EquippedSpellsData.getMaxSlots(), open + 1);

            // Start position and row width are computed once per frame and shared by every slot.
            int startX = layoutStartX();
            int perRow = slotsPerRow(startX);

            for (int i = 0; i < shown; i++) {
                int slotX = slotX(i, startX, perRow);
                int slotY = slotY(i, perRow);
                // Example: with open = 3 and a maximum above 3, shown = 4, so indexes 0–2 draw as
                // usable slots and index 3 is the locked preview; when open equals the maximum, no
                // locked slot appears.
                if (i < open) {
                    drawSlot(g, slotX, slotY, i, data.getSpellInSlot(i), spells, now);
                } else {
                    drawLockedSlot(g, slotX, slotY);
                }
            }
        });
    }

    // Layout: bar grows rightward from startX and wraps upward when the next
    // slot would cross the screen edge. Must stay in lockstep with getSlotBounds().
    private static int layoutStartX() {
        Minecraft mc = Minecraft.getInstance();
        // Example: a scaled width of 480 gives 240 + 91 + 4 = 335 before any reservation.
        int x = mc.getWindow().getGuiScaledWidth() / 2 + HOTBAR_HALF_W + HOTBAR_MARGIN;
        // A left-handed player has the offhand slot on the right of the hotbar, so 29 px is
        // reserved for it. Otherwise 24 px is reserved only when the attack indicator is in hotbar
        // mode. Because of the else-if, the two reservations never add together.
        boolean leftHanded = mc.player != null && mc.player.getMainArm() == HumanoidArm.LEFT;
        if (leftHanded) {
            x += OFFHAND_SLOT_W;
        } else if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
            x += ATTACK_INDICATOR_W;
        }
        return x;
    }

    private static int slotsPerRow(int startX) {
        int available = Minecraft.getInstance().getWindow().getGuiScaledWidth() - startX - EDGE_MARGIN;
        // Adding SLOT_GAP to the space allows for the last slot having no trailing gap. Example:
        // width 480 and startX 335 give available 141 and (141 + 4) / 24 = 6 slots. Math.max keeps
        // at least one slot per row, so slotX and slotY never divide by zero.
        return Math.max(1, (available + SLOT_GAP) / (SLOT_SIZE + SLOT_GAP));
    }

    private static int slotX(int index, int startX, int perRow) {
        // The column is index % perRow, so each row restarts at startX.
        return startX + (index % perRow) * (SLOT_SIZE + SLOT_GAP);
    }

    private static int slotY(int index, int perRow) {
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // Bottom row hugs the screen bottom; further rows stack upward.
        return screenH - SLOT_SIZE - 1 - (index / perRow) * (SLOT_SIZE + SLOT_GAP);
    }

    /** Slot frame: fill, thin bronze border, corner ornament. */
    private static void drawFrame(GuiGraphics g, int x, int y, int bg) {
        // The fill is drawn first so the border and ornament paint over it.
        g.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, bg);
        // Border.
        g.fill(x, y, x + SLOT_SIZE, y + 1, C_BORDER);
        g.fill(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, C_BORDER);
        g.fill(x, y, x + 1, y + SLOT_SIZE, C_BORDER);
        g.fill(x + SLOT_SIZE - 1, y, x + SLOT_SIZE, y + SLOT_SIZE, C_BORDER);
        // Top-left corner ornament (two arms).
        g.fill(x + 2, y + 2, x + 5, y + 3, C_ORNAMENT);
        g.fill(x + 2, y + 2, x + 3, y + 5, C_ORNAMENT);
    }

    /** Locked slot: dim frame, padlock silhouette in the center. */
    private static void drawLockedSlot(GuiGraphics g, int x, int y) {
        drawFrame(g, x, y, C_BG_LOCKED);
        // The padlock is drawn relative to the slot centre, about 8 px wide and 10 px tall.
        int cx = x + SLOT_SIZE / 2;
        int cy = y + SLOT_SIZE / 2;
        g.fill(cx - 3, cy - 5, cx + 3, cy - 4, C_LOCK);     // shackle top
        g.fill(cx - 3, cy - 5, cx - 2, cy - 1, C_LOCK);     // shackle left
        g.fill(cx + 2, cy - 5, cx + 3, cy - 1, C_LOCK);     // shackle right
        g.fill(cx - 4, cy - 1, cx + 4, cy + 5, C_LOCK);     // body
        g.fill(cx - 1, cy + 1, cx + 1, cy + 3, C_BORDER);   // keyhole
    }

    private static void drawSlot(GuiGraphics g, int x, int y, int slot, String spellId, PlayerSpellData spells,
            long now) {
        // The frame is drawn before the drag check, so a dragged slot still shows where it sits.
        drawFrame(g, x, y, C_BG);

        // Dragging this exact slot: only the empty frame is drawn.
        if (slot == draggingSlot) return;

        Minecraft mc = Minecraft.getInstance();

        // A null id is an empty slot, labelled with its 1-based number, so index 0 shows "1".
        if (spellId == null) {
            // Empty slot: subtle slot-number digit.
            String num = String.valueOf(slot + 1);
            // The text is centred using the font's measured width and placed 6 px below the slot
            // top.
            int tx = x + (SLOT_SIZE - mc.font.width(num)) / 2;
            int ty = y + 6;
            g.drawString(mc.font, num, tx, ty, C_EMPTY, false);
            return;
        }

        ISpellDefinition spell = SpellRegistry.get(spellId);
        // An id missing from the registry leaves only the bare frame.
        if (spell == null) return;

        // Draw spell icon (or text fallback if icon not set)
        ResourceLocation icon = spell.getIconTexture();
        // The icon is drawn as a full 16x16 texture region.
        if (icon != null) {
            // 16x16 icon inset 2px inside the frame.
            g.blit(icon, x + 2, y + 2, 0, 0, 16, 16, 16, 16);
        } else {
            // Fallback: tint the slot with the element color so spells still read by element
            int elemColor = spell.getElement().getColor() & 0x00FFFFFF | 0x55000000;
            // The element colour keeps its RGB with alpha forced to 0x55, filling the inner 16x16
            // area. Example: 0xFFFF0000 becomes 0x55FF0000.
            g.fill(x + 2, y + 2, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, elemColor);
            // Text fallback
            String abbr = getAbbreviation(spell.getId());
            // The abbreviation is centred the same way as the empty-slot digit.
            int tx = x + (SLOT_SIZE - mc.font.width(abbr)) / 2;
            int ty = y + 6;
            g.drawString(mc.font, abbr, tx, ty, C_TEXT, false);
        }

        // Leveling overlay: dim tint across the slot when the player doesn't
        // meet the requirement.
        if (LevelingBridge.isLoaded()
                && mc.player != null
                && !LevelingBridge.canUseSpell(mc.player, spell)) {
            // This applies only when the leveling bridge is loaded and the player fails its check.
            // The tint covers everything inside the 1 px border.
            g.fill(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0xBB000000);  // dark lockout tint
        }

        // Charge handling: a spell with more than one charge shows the
        // charges left and sweeps toward the next charge; otherwise it
        // behaves like a classic single-charge cooldown.
        int maxCharges = spells != null ? spell.getMaxCharges(spells.getLevel(spellId)) : 1;
        // charges starts at maxCharges and changes only on the multi-charge cooldown path, so an
        // active multi-charge spell shows its full count.
        int charges = maxCharges;
        // Active (channeled) state: animated glow + remaining-uses counter
        // instead of cooldown sweep.
        if (spells != null && spells.isEffectActive(spellId)) {
            // A running channel replaces the cooldown sweep entirely for this frame.
            drawActiveGlow(g, x, y, spell.getElement().getColor());
            int left = spell.getClientEffectCount();
            // The remaining-use count is shown only when positive.
            if (left > 0) {
                g.drawString(mc.font, String.valueOf(left), x + 2, y + 2, 0xFFFFFFFF, true);
            }
        } else {
        // Expiry minus now; zero or less means ready. With no spell data this is 0, so no sweep is
        // drawn.
        long remaining = spells != null ? spells.getCooldownExpiry(spellId) - now : 0L;
        // Clamped to at least 1 so the fraction below never divides by zero; the fraction itself
        // is capped at 1.
        int total = Math.max(1, spell.getCooldownTicks());
        int shade = C_SWEEP_DARK;
        // For multi-charge spells the stored expiry is passed as fullAt. The sweep then tracks the
        // next charge instead, and turns light while any charge remains.
        if (maxCharges > 1 && spells != null) {
            long fullAt = spells.getCooldownExpiry(spellId);
            charges = ISpellDefinition.chargesAvailable(spell, spells.getLevel(spellId), fullAt, now);
            remaining = ISpellDefinition.ticksToNextCharge(spell, fullAt, now);
            if (charges > 0) shade = C_SWEEP_LIGHT;
        }
        // Example: 30 ticks remaining of a 60-tick cooldown sweeps half the slot.
        if (remaining > 0) {
            drawCooldownSweep(g, x + 1, y + 1, SLOT_SIZE - 2,
                    Math.min(1f, (float) remaining / total), shade);
        }

        } // end cooldown sweep (else branch of active-glow)

        // Counter overlay: charges left for multi-charge spells, otherwise
        // the spell's own slot counter.
        if (maxCharges > 1 && charges > 0) {
            // The multi-charge count is shown only while at least one charge is left; at zero only
            // the dark sweep remains.
            g.drawString(mc.font, String.valueOf(charges), x + 2, y + 2, 0xFFFFFFFF, true);
        } else if (maxCharges <= 1 && (spells == null || !spells.isEffectActive(spellId))) {
            // (the active glow owns the counter while a channel is running)
            int counter = spell.getClientSlotCounter();
            // A single-charge spell's own counter turns red when the spell reports it full.
            if (counter > 0) {
                g.drawString(mc.font, String.valueOf(counter), x + 2, y + 2,
                        spell.isClientSlotCounterFull() ? 0xFFFF4040 : 0xFFFFFFFF, true);
            }
        }
    }

    /** Active-channel indicator: a soft element-colored square ring that
        breathes in/out (alpha + lighter core tint). Square to match
        the slot geometry. */
    private static void drawActiveGlow(GuiGraphics g, int x, int y, int elementColor) {
        // t cycles from 0 to 1 every 1200 ms, and pulse follows a sine wave between 0 and 1.
        double t = (Util.getMillis() % 1200L) / 1200.0;
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * Math.PI * 2));
        int r = (elementColor >> 16) & 0xFF;
        int gr = (elementColor >> 8) & 0xFF;
        int b = elementColor & 0xFF;
        // Lighten toward white for the glow tint.
        int rgb = (((r + 255) / 2) << 16) | (((gr + 255) / 2) << 8) | ((b + 255) / 2);
        // Outer alpha runs from 96 to 255, so it always fits in one byte.
        int outer = ((int) (96 + 159 * pulse) << 24) | rgb;
        // The white inner edge's alpha runs from 64 to 160.
        int inner = ((int) (64 + 96 * pulse) << 24) | 0xFFFFFF;
        int x2 = x + SLOT_SIZE;
        int y2 = y + SLOT_SIZE;
        // Outer pulsing ring, 2px outside the slot.
        g.fill(x - 2, y - 2, x2 + 2, y - 1, outer);
        g.fill(x - 2, y2 + 1, x2 + 2, y2 + 2, outer);
        g.fill(x - 2, y - 1, x - 1, y2 + 1, outer);
        g.fill(x2 + 1, y - 1, x2 + 2, y2 + 1, outer);
        // Opaque ring directly outside the slot.
        g.fill(x - 1, y - 1, x2 + 1, y, ((outer) | 0xFF000000));
        g.fill(x - 1, y2, x2 + 1, y2 + 1, ((outer) | 0xFF000000));
        g.fill(x - 1, y, x, y2, ((outer) | 0xFF000000));
        g.fill(x2, y, x2 + 1, y2, ((outer) | 0xFF000000));
        // Soft inner tint.
        g.fill(x + 1, y + 1, x2 - 1, y + 2, inner);
        g.fill(x + 1, y2 - 2, x2 - 1, y2 - 1, inner);
        g.fill(x + 1, y + 2, x + 2, y2 - 2, inner);
        g.fill(x2 - 2, y + 2, x2 - 1, y2 - 2, inner);
        // The centre wash is faint, with alpha between 16 and 56.
        g.fill(x + 2, y + 2, x2 - 2, y2 - 2, (((int) (16 + 40 * pulse)) << 24) | rgb);
    }

    /**
     * Renders the local player's cast progress bar (and the spell name) just
     * below the crosshair while a cast is in progress. Hidden when
     * ClientPacketHandlers reports no local cast.
     */
    private static void drawCastBar(GuiGraphics g, float partialTick) {
        // With no local cast in progress, nothing is drawn.
        String spellId = ClientPacketHandlers.getLocalCastSpellId();
        if (spellId == null) return;
        ISpellDefinition spell = SpellRegistry.get(spellId);
        Minecraft mc = Minecraft.getInstance();
        if (spell == null || mc.player == null) return;

        // Partial tick is passed along so progress moves smoothly between game ticks; it is used
        // as the fraction of the bar to fill.
        float progress = ClientPacketHandlers.getLocalCastProgress(
                mc.player.level().getGameTime(), partialTick);

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int x = (screenW - CAST_BAR_W) / 2;
        // The bar sits 24 px below the screen centre.
        int y = screenH / 2 + 24;

        // Spell name above the bar, tinted to its element so the player knows
        // what they're charging at a glance.
        String name = Component.translatable(spell.getNameKey()).getString();
        // The name is centred horizontally, 10 px above the bar.
        g.drawString(mc.font, name, (screenW - mc.font.width(name)) / 2, y - 10,
                spell.getElement().getColor(), true);

        // Bar: dark frame + element-colored fill (progress animates 0..1).
        g.fill(x - 1, y - 1, x + CAST_BAR_W + 1, y + CAST_BAR_H + 1, 0xCC000000);
        // The fill width truncates CAST_BAR_W × progress. Example: progress 0.37 fills 37 px.
        g.fill(x, y, x + (int) (CAST_BAR_W * progress), y + CAST_BAR_H,
                spell.getElement().getColor());
    }

    /** Up to two upper-case initials of the underscore-separated spell id, or "?" when there is none. */
    private static String getAbbreviation(String spellId) {
        if (spellId == null || spellId.isEmpty()) return "?";
        // Example: "fire_ball_big" yields "FB" and "heal" yields "H". Empty parts from doubled
        // underscores are skipped, and the loop stops after two letters.
        String[] parts = spellId.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0)));
            if (sb.length() >= 2) break;
        }
        return sb.toString();
    }

    /**
     * Cooldown sweep: a square fan from the slot center covering the
     * remaining fraction of the cooldown, ending at the top center; it
     * shrinks clockwise until the spell is ready.
     */
    private static void drawCooldownSweep(GuiGraphics g, int x, int y, int size, float remaining, int argb) {
        // A ready spell draws nothing.
        if (remaining <= 0f) return;
        float half = size / 2f;
        float cx = x + half;
        float cy = y + half;
        // Compass angle (0 = up, clockwise) where the covered part begins.
        float start = (1.0f - Math.min(1f, remaining)) * 360f;
        // The unsigned shift keeps alpha from sign-extending before it is scaled to 0–1.
        float alpha = (argb >>> 24) / 255f;
        float red = ((argb >> 16) & 0xFF) / 255f;
        float green = ((argb >> 8) & 0xFF) / 255f;
        float blue = (argb & 0xFF) / 255f;
        // Pending GuiGraphics batches are flushed so earlier fills land beneath the fan, which is
        // drawn straight through the tesselator.
        g.flush();
        // The current pose matrix is used so the fan follows any active GUI transform.
        Matrix4f m = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is turned off so the fan's winding order cannot hide it.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        // The centre vertex is the hub every fan triangle shares.
        buffer.vertex(m, cx, cy, 0f).color(red, green, blue, alpha).endVertex();
        // Leading edge.
        float[] edge = squareEdgePoint(start, half);
        // The first rim vertex sits where the covered arc begins.
        buffer.vertex(m, cx + edge[0], cy + edge[1], 0f).color(red, green, blue, alpha).endVertex();
        // Corners between the leading edge and the top.
        for (int corner = 45; corner < 360; corner += 90) {
            if (corner <= start) continue;
            float[] p = squareEdgePoint(corner, half);
            buffer.vertex(m, cx + p[0], cy + p[1], 0f).color(red, green, blue, alpha).endVertex();
        }
        // Top-center: the full-cooldown remainder.
        buffer.vertex(m, cx, cy - half, 0f).color(red, green, blue, alpha).endVertex();
        BufferUploader.drawWithShader(buffer.end());
        // Culling and blending are restored for later GUI drawing.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Where the ray at compass angle {@code degrees} (0 = up, clockwise)
        leaves an origin-centered square of half-size {@code half}. */
    private static float[] squareEdgePoint(float degrees, float half) {
        double rad = Math.toRadians(degrees);
        double dx = Math.sin(rad);
        double dy = -Math.cos(rad);
        // Dividing by the larger component projects the unit ray onto the square. Example: 45
        // degrees gives (half, -half), the top-right corner, and 0 degrees gives (0, -half).
        double k = half / Math.max(Math.abs(dx), Math.abs(dy));
        return new float[]{(float) (dx * k), (float) (dy * k)};
    }

    /**
     * Returns the [x, y, width, height] screen-space bounds of each of the
     * first {@code slotCount} slots, using the same layout as the bar.
     */
    public static int[][] getSlotBounds(int slotCount) {
        // The same helpers as drawBar are used, so the returned bounds match the drawn slots for
        // the current window and hand setting.
        int startX = layoutStartX();
        int perRow = slotsPerRow(startX);
        // A slotCount of zero returns an empty array.
        int[][] bounds = new int[slotCount][4];
        for (int i = 0; i < slotCount; i++) {
            bounds[i][0] = slotX(i, startX, perRow);
            bounds[i][1] = slotY(i, perRow);
            bounds[i][2] = SLOT_SIZE;
            bounds[i][3] = SLOT_SIZE;
        }
        return bounds;
    }

}
