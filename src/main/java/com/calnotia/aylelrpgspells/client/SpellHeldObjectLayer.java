/*
 * Keeps a per-caster record of which object to show, when it appeared and when it ends, and draws
 * that object on players each frame as a render layer. onCastState and onGesture fill the static
 * HELD map from cast and animation events: they start holds, extend them or drop them. The render
 * method looks up the player being drawn, discards expired holds and picks one draw path from the
 * object string. Every path pushes a pose, builds a transform from the arm or body, draws and
 * pops. Timing runs off the world tick plus partialTick, with a grow-in at the start and, on most
 * paths, a fade near endTick.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.entity.ArcaneCoprinEntity;
import com.calnotia.aylelrpgspells.entity.DoubleArrowRenderer;
import com.calnotia.aylelrpgspells.entity.MachitexchTurretEntity;
import com.calnotia.aylelrpgspells.entity.WanderingNoteRenderer;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.PiercingArrowSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Renders the objects a caster holds while casting or performing certain actions:
 * a rune stone, an Arcane Coprin or Machitexch turret display, bard instruments,
 * the invoked bow, the charged piercing arrow and shadow daggers. Holds are keyed
 * by caster id and fed by {@link #onCastState} and {@link #onGesture}.
 */
@OnlyIn(Dist.CLIENT)
public class SpellHeldObjectLayer
        extends PlayerItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final BlockState RUNE_STONE_BLOCK = Blocks.f_50737_.m_49966_();
    /**
     * Final rune stone size in blocks; grow multiplies it, so the stone reaches 0.30 only after
     * GROW_TICKS.
     */
    private static final float RUNE_STONE_SCALE = 0.30f;
    private static final float COPRIN_SCALE = 0.38f;
    private static final float COPRIN_HEIGHT = 1.10f;
    private static final float TURRET_SCALE = 0.40f;
    private static final float TURRET_HEIGHT = 1.0f;
    private static final float HARP_SCALE = 1.20f;
    private static final float HARP_DOWN = 0.35f;
    private static final float HARP_FORWARD = 0.55f;
    private static final float HARP_TURN_DEGREES = 20f;
    public static final ResourceLocation LUTE_MODEL = bardModel("lute");
    public static final ResourceLocation FLUTE_MODEL = bardModel("flute");
    public static final ResourceLocation LYRE_MODEL = bardModel("lyre");
    public static final ResourceLocation VIELE_MODEL = bardModel("viele");
    public static final ResourceLocation VIELE_BOW_MODEL = bardModel("viele_bow");

    /** All bard instrument models, including the viele bow. */
    public static final List<ResourceLocation> BARD_INSTRUMENT_MODELS = List.of(
            LUTE_MODEL, FLUTE_MODEL, LYRE_MODEL, VIELE_MODEL, VIELE_BOW_MODEL);
    private static final float LUTE_SCALE = 1.1f;
    private static final float FLUTE_SCALE = 0.75f;
    private static final float LYRE_SCALE = 1.0f;
    private static final float VIELE_SCALE = 1.1f;
    /**
     * Builds a model id under the mod namespace, so "viele_bow" becomes effect/bard_viele_bow.
     */
    private static ResourceLocation bardModel(String name) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/bard_" + name);
    }

    /** Grow-in over the first few ticks so the appearance isn't a pop. */
    private static final float GROW_TICKS = 4f;
    public static final ResourceLocation SHADOW_DAGGER_MODEL =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/shadow_dagger");

    /** Where the grip sits in the dagger item's own unit cube. */
    private static final float DAGGER_GRIP_X = 0.234375f;
    private static final float DAGGER_GRIP_Y = 0.265625f;
    private static final float DAGGER_SCALE = 0.75f;
    /** Grow-in / shrink-out duration of the daggers. */
    private static final float DAGGER_GROW_TICKS = 2.5f;

    /** Active hold per caster. */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /**
     * One hold per caster. object is the key matched against the strings in the render method, and
     * startTick anchors the grow-in. endTick can be changed after construction by a release
     * linger, a redraw cue or a dagger combo.
     */
    private static final class Held {
        final String object;
        final long startTick;
        final int durationTicks;

        /** World tick after which the object is hidden. */
        long endTick;
        /** Tick of the double-arrow redraw cue, or -1 if none was received. */
        long gestureStart = -1L;

        /**
         * endTick starts as startTick + durationTicks, so a 40-tick hold begun at tick 1000 ends
         * at 1040 unless it is extended.
         */
        Held(String object, long startTick, int durationTicks) {
            this.object = object;
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.endTick = startTick + durationTicks;
        }

        String object() {
            return object;
        }

        long startTick() {
            return startTick;
        }

        int durationTicks() {
            return durationTicks;
        }
    }

    /**
     * Display entities are cached across frames and shared by every player drawn. The render
     * method rebuilds one when its level differs from the player's level.
     */
    private static ArcaneCoprinEntity coprinDisplay;
    private static MachitexchTurretEntity turretDisplay;

    // Invoked-bow geometry in item-local model space (the 0..1 cube).
    /** Grip center. */
    private static final float BOW_GRIP_X = 0.65625f;
    /** Resting nock (string midpoint when at rest). */
    private static final float BOW_TIP_X = 0.484375f;
    private static final float BOW_TOP_Y = 0.953125f;
    private static final float BOW_BOTTOM_Y = 0.046875f;
    /** How far a full draw pulls the string backward (-X). */
    private static final float BOW_PULL = 0.30f;
    /** Third-person scale. */
    private static final float BOW_SCALE = 1.5f;
    /** First-person scale. */
    private static final float BOW_SCALE_FP = 1.05f;

    /** Bow orientation relative to the hand, applied as one pre-composed rotation. */
    private static final Quaternionf BOW_FRAME =
            new Quaternionf().setFromNormalized(new Matrix3f(
                    0, 1, 0,
                    0, 0, 1,
                    1, 0, 0));
    /**
     * Divided by the bow scale before the arrow is drawn, so the arrow's size does not depend on
     * the first-person or third-person bow scale.
     */
    private static final float NOCKED_ARROW_LENGTH = 1f;

    public SpellHeldObjectLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }

    /**
     * States: 0 = cast begins, 1 = cast released, 2 = cast finished,
     * 3 = piercing arrow charge starts, 4 = piercing arrow charge ends.
     */
    public static void onCastState(UUID casterId, String spellId, int durationTicks, byte state) {
        // Cast start: a new cast always replaces or clears whatever hold this caster had before.
        if (state == 0) {
            ISpellDefinition spell = SpellRegistry.get(spellId);
            String object = spell != null ? spell.getCastHeldObject() : null;
            Minecraft mc = Minecraft.m_91087_();
            // No hold when the spell is unknown, has no held object, has a zero or negative
            // duration, or there is no client level.
            if (object == null || durationTicks <= 0 || mc.f_91073_ == null) {
                HELD.remove(casterId);
            } else {
                HELD.put(casterId, new Held(object, mc.f_91073_.m_46467_(), durationTicks));
            }
        } else if (state == 1) {
            // Keep the object for the spell's linger time, otherwise drop it now.
            Held held = HELD.get(casterId);
            ISpellDefinition spell = SpellRegistry.get(spellId);
            int linger = spell != null ? spell.getCastHeldObjectLingerTicks() : 0;
            Minecraft mc = Minecraft.m_91087_();
            // A release with linger moves endTick to release tick + linger, for example 500 + 10 =
            // 510, whether that is earlier or later than the original end.
            if (held != null && linger > 0 && mc.f_91073_ != null) {
                held.endTick = mc.f_91073_.m_46467_() + linger;
            } else {
                HELD.remove(casterId);
            }
        } else if (state == 2) {
            HELD.remove(casterId);
        } else if (state == 3) {
            ISpellDefinition spell = SpellRegistry.get(spellId);
            Minecraft mc = Minecraft.m_91087_();
            // Only the piercing arrow singleton starts a charge hold; charge events for any other
            // spell are ignored.
            if (spell != PiercingArrowSpellDefinition.INSTANCE || mc.f_91073_ == null) {
                return;
            }
            // Shown until a little past the auto-release tick.
            Held held = new Held("piercing_arrow",
                    mc.f_91073_.m_46467_(), Math.max(1, durationTicks));
            // The end ignores durationTicks. If getAutoReleaseTicks returned 60 and the charge
            // began at tick 200, the arrow would stay until tick 265.
            held.endTick = held.startTick + PiercingArrowSpellDefinition.INSTANCE.getAutoReleaseTicks() + 5L;
            HELD.put(casterId, held);
        } else if (state == 4) {
            Held held = HELD.get(casterId);
            // The hold is dropped only if it is still the arrow, so a hold that a newer cast put
            // in its place survives.
            if (held != null && "piercing_arrow".equals(held.object())) {
                HELD.remove(casterId);
            }
        }
    }

    /** Starts or extends a dagger hold for the dagger animations. Returns true when
     *  the animation is one of them. */
    private static boolean holdShadowDaggers(java.util.UUID casterId, String animation) {
        String object;
        int ticks;
        // "shadow_daggers" draws a dagger in each hand; "shadow_dagger" draws one in the right
        // hand only.
        switch (animation) {
            case "shadow_dance_strike" -> { object = "shadow_daggers"; ticks = 30; }
            case "shadow_dance_return" -> { object = "shadow_daggers"; ticks = 24; }
            case "laceration_dash" -> { object = "shadow_daggers"; ticks = 12; }
            case "laceration_slash_a", "laceration_slash_b" -> { object = "shadow_daggers"; ticks = 9; }
            case "assassination_strike" -> { object = "shadow_dagger"; ticks = 17; }
            default -> { return false; }
        }
        Minecraft mc = Minecraft.m_91087_();
        // Still returns true, so onGesture stops here instead of testing for the redraw cue.
        if (mc.f_91073_ == null) return true;
        long now = mc.f_91073_.m_46467_();
        Held held = HELD.get(casterId);
        // The 2-tick slack matches the render method's removal grace. For example, with endTick
        // 100, a slash at tick 101 lasting 9 ticks gives max(100, 110) = 110. startTick stays the
        // same, so the daggers do not grow in again.
        if (held != null && object.equals(held.object()) && now <= held.endTick + 2L) {
            // Same object still held (combos): run out whichever is later.
            held.endTick = Math.max(held.endTick, now + ticks);
        } else {
            // A different object, or a hold that ran out, is replaced with a fresh hold starting
            // now.
            HELD.put(casterId, new Held(object, now, ticks));
        }
        return true;
    }

    /**
     * Dagger animations are handled first. Apart from those, only the double-arrow redraw cue
     * matters here, and only while a double_arrow hold is active.
     */
    public static void onGesture(UUID casterId, String animation) {
        if (holdShadowDaggers(casterId, animation)) return;

        if (!"cast_double_arrow_redraw".equals(animation)) {
            return;
        }
        Held held = HELD.get(casterId);
        Minecraft mc = Minecraft.m_91087_();
        if (held == null || mc.f_91073_ == null || !"double_arrow".equals(held.object())) {
            return;
        }
        // Setting gestureStart moves renderInvokedBow onto its redraw timeline, and the hold then
        // ends 17 ticks after the cue.
        held.gestureStart = mc.f_91073_.m_46467_();
        held.endTick = held.gestureStart + 17;
    }

    /**
     * Runs per player per frame. The branch order decides which draw path handles an object, and
     * the final block covers the right-hand objects.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                         AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                         float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Skips the map lookup for every player while nobody holds anything.
        if (HELD.isEmpty()) return;

        // Looked up with the same id that onCastState and onGesture store under, so holds follow
        // their caster.
        Held held = HELD.get(player.m_20148_());
        if (held == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Removes holds more than 2 ticks past endTick, or whose start is later than the current
        // tick. Any other tick jump back in time also clears the hold instead of leaving it stuck.
        if (now > held.endTick + 2 || now < held.startTick()) {
            HELD.remove(player.m_20148_());
            return;
        }

        // A grow factor from 0 to 1 over GROW_TICKS. With 2 ticks elapsed and partialTick 0 it is
        // 2 / 4 = 0.5.
        float grow = Math.min(1f, (now - held.startTick() + partialTick) / GROW_TICKS);
        if ("wandering_note".equals(held.object())) {
            renderHarp(poseStack, buffers, held, now, partialTick, grow);
            return;
        }
        if (renderBardInstrument(poseStack, buffers, held, now, partialTick, grow)) {
            return;
        }

        if ("double_arrow".equals(held.object())) {
            renderInvokedBow(poseStack, buffers, packedLight, player, held, now, partialTick, grow);
            return;
        }
        if ("piercing_arrow".equals(held.object())) {
            renderChargedArrow(poseStack, buffers, packedLight, player, held, now, partialTick);
            return;
        }
        if ("shadow_daggers".equals(held.object()) || "shadow_dagger".equals(held.object())) {
            renderShadowDaggers(poseStack, buffers, packedLight, player, held, now, partialTick);
            return;
        }

        // This push and the pop at the end enclose all three right-hand branches. An object that
        // no branch matches pushes and pops without drawing anything.
        poseStack.m_85836_();
        m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);
        poseStack.m_252880_(-0.0625F, 0.72F, -0.125F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180f));

        if ("rune_stone".equals(held.object())) {
            // Small spinning block above the right hand.
            float s = RUNE_STONE_SCALE * grow;
            // ageInTicks * 3 turns the stone 3 degrees per tick, a full turn every 120 ticks.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(ageInTicks * 3f));
            poseStack.m_85841_(s, s, s);
            // Centers the unit-cube block on the pivot, so scaling and spinning happen around the
            // block's middle.
            poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
            Minecraft.m_91087_().m_91289_().m_110912_(
                    RUNE_STONE_BLOCK, poseStack, buffers, packedLight, OverlayTexture.f_118083_);
        } else if ("arcane_coprin".equals(held.object())) {
            // The display entity is rebuilt when the player's level differs from the one it was
            // made in, so it always belongs to the level being drawn.
            if (coprinDisplay == null || coprinDisplay.m_9236_() != player.m_9236_()) {
                coprinDisplay = ArcaneCoprinEntity.createHeldDisplay(player.m_9236_());
            }
            float s = COPRIN_SCALE * grow;
            poseStack.m_85841_(s, s, s);
            poseStack.m_252880_(0f, -0.55f, 0f);
            Minecraft.m_91087_().m_91290_().m_114382_(coprinDisplay)
                    .m_7392_(coprinDisplay, 0f, partialTick, poseStack, buffers, packedLight);
        } else if ("machitexch_turret".equals(held.object())) {
            if (turretDisplay == null || turretDisplay.m_9236_() != player.m_9236_()) {
                turretDisplay = MachitexchTurretEntity.createHeldDisplay(player.m_9236_());
            }
            float s = TURRET_SCALE * grow;
            poseStack.m_85841_(s, s, s);
            poseStack.m_252880_(0f, -0.50f, 0f);
            Minecraft.m_91087_().m_91290_().m_114382_(turretDisplay)
                    .m_7392_(turretDisplay, 0f, partialTick, poseStack, buffers, packedLight);
        }

        poseStack.m_85849_();
    }

    /** One dagger in the right hand, or one in each hand for "shadow_daggers".
     *  Hidden for other players while they are invisible. */
    private void renderShadowDaggers(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                     AbstractClientPlayer player, Held held, long now, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Other players' daggers are hidden while ClientPacketHandlers reports them invisible; the
        // local player always sees their own daggers.
        if (player != mc.f_91074_ && ClientPacketHandlers.isInvisible(player.m_20148_())) {
            return;
        }
        // Ticks since the hold start; the long difference is taken first, so the float stays exact.
        float time = (now - held.startTick()) + partialTick;
        // Grow in from the hold start and shrink out before the hold end.
        float k = Math.min(
                Math.min(1f, time / DAGGER_GROW_TICKS),
                Math.max(0f, ((held.endTick - held.startTick()) + 1f - time) / DAGGER_GROW_TICKS));
        if (k <= 0.02f) return;

        renderShadowDagger(poseStack, buffers, packedLight, HumanoidArm.RIGHT, k);
        if ("shadow_daggers".equals(held.object())) {
            renderShadowDagger(poseStack, buffers, packedLight, HumanoidArm.LEFT, k);
        }
    }

    private void renderShadowDagger(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                    HumanoidArm arm, float k) {
        Minecraft mc = Minecraft.m_91087_();
        boolean left = arm == HumanoidArm.LEFT;

        poseStack.m_85836_();
        m_117386_().m_6002_(arm, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
        // The sideways offset flips sign with the arm, so the two daggers mirror each other.
        poseStack.m_252880_((left ? -1f : 1f) / 16f, 0.125f, -0.625f);

        // The left flag is passed so the left-hand context mirrors the dagger model.
        BakedModel model = mc.m_91304_().getModel(SHADOW_DAGGER_MODEL)
                .applyTransform(left ?
                        ItemDisplayContext.THIRD_PERSON_LEFT_HAND :
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack, left);

        float s = DAGGER_SCALE * k;
        // The second translation runs after scaling and moves the grip point of the unit-cube
        // model onto the pivot. The dagger therefore grows and shrinks with k around its grip.
        poseStack.m_252880_(-DAGGER_GRIP_Y, -DAGGER_GRIP_X, 0f);
        poseStack.m_85841_(s, s, s);
        poseStack.m_252880_(-DAGGER_GRIP_X, -DAGGER_GRIP_Y, -0.5f);

        mc.m_91291_().m_115189_(model, ItemStack.f_41583_, packedLight,
                OverlayTexture.f_118083_, poseStack,
                buffers.m_6299_(Sheets.m_110791_()));
        poseStack.m_85849_();
    }

    /** The invoked bow in the right hand with its string and, once nocked, an arrow. */
    private void renderInvokedBow(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  AbstractClientPlayer player, Held held, long now,
                                  float partialTick, float grow) {
        // Draw fraction example: with durationTicks 40 and elapsed 20, authored = 10, so draw =
        // smoothstep(2 / 11) ≈ 0.087. The arrow is already nocked because 10 ≥ 6, and full draw
        // arrives at authored 19, which is elapsed 38.
        // Draw fraction: from the cast timeline scaled to 20 authored ticks, or
        // from the redraw cue once one was received.
        float draw;
        boolean nocked;
        if (held.gestureStart < 0L) {
            float elapsed = (now - held.startTick()) + partialTick;
            if (elapsed < held.durationTicks()) {
                float authored = elapsed * 20f / Math.max(1, held.durationTicks());
                draw = smoothstep((authored - 8f) / 11f);
                nocked = authored >= 6f;
            } else {
                draw = 0f;
                nocked = false;
            }
        } else {
            // On the redraw timeline the string pulls from g = 0.5 to full at 5.5, and from 6
            // ticks on the string rests and the arrow is gone.
            float g = (now - held.gestureStart) + partialTick;
            if (g < 6f) {
                draw = smoothstep((g - 0.5f) / 5f);
                nocked = true;
            } else {
                draw = 0f;
                nocked = false;
            }
        }
        // Fades over the last 4 ticks before endTick. With endTick 117, time 115 gives 0.5.
        float fade = Math.max(0f, Math.min(1f, ((held.endTick - now) - partialTick) / 4f));
        float k = grow * fade;
        if (k <= 0.01f) return;

        Minecraft mc = Minecraft.m_91087_();
        // BOW_SCALE_FP is used only for the local player (f_91074_) when the f_91066_ check
        // passes; everyone else gets BOW_SCALE.
        boolean firstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        float scale = (firstPerson ? BOW_SCALE_FP : BOW_SCALE) * k;

        poseStack.m_85836_();
        m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack); // main-hand frame
        poseStack.m_252880_(-0.0625f, 0.625f, 0f);
        poseStack.m_252781_(BOW_FRAME);
        poseStack.m_85841_(scale, scale, scale);
        // Put the grip at the hand.
        poseStack.m_252880_(-0.65625f, -0.5f, -0.5f);

        DoubleArrowRenderer.renderBow(poseStack, buffers, packedLight);
        // The nock moves back by draw * BOW_PULL. At draw 0.5 it sits at 0.484375 - 0.15 =
        // 0.334375.
        float nockX = BOW_TIP_X - draw * BOW_PULL;
        DoubleArrowRenderer.renderString(poseStack, buffers, BOW_TIP_X, BOW_TOP_Y, BOW_BOTTOM_Y,
                nockX, 0.5f, 0.008f);

        if (nocked) {
            // The division cancels the bow scale but not k, so the arrow is NOCKED_ARROW_LENGTH *
            // k long. In third person that gives 1 / 1.5 ≈ 0.667 model units.
            float arrowScale = NOCKED_ARROW_LENGTH / (firstPerson ? BOW_SCALE_FP : BOW_SCALE);
            poseStack.m_85836_();
            // The arrow's back end sits 0.03 arrow units behind the nock, at the model's mid Y and
            // Z.
            poseStack.m_252880_(nockX - 0.030f * arrowScale, 0.5f, 0.5f);
            poseStack.m_85841_(arrowScale, arrowScale, arrowScale);
            DoubleArrowRenderer.renderArrow(poseStack, buffers, packedLight);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * Clamps x to 0..1, then eases in and out: 0.25 maps to 0.15625 and 0.5 stays at 0.5.
     */
    private static float smoothstep(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /** The piercing arrow in the right hand, growing with the charge and
     *  shivering once fully charged. */
    private void renderChargedArrow(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                    AbstractClientPlayer player, Held held, long now, float partialTick) {
        // durationTicks is at least 1 for these holds, so with a 40-tick charge and 10 ticks
        // elapsed, charge is 0.25.
        float elapsed = (now - held.startTick()) + partialTick;
        float charge = Math.min(
                1f, elapsed / held.durationTicks());
        float size = (float) PiercingArrowSpellDefinition.INSTANCE.getVisualScaleAt(charge);
        // Once fully charged, the arrow wobbles up and down by up to 0.015 model units.
        float shiver = charge >= 1f
                ? (float) Math.sin(elapsed * 2.2f) * 0.015f : 0f;

        Minecraft mc = Minecraft.m_91087_();
        boolean firstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        float bowScale = firstPerson ? BOW_SCALE_FP : BOW_SCALE;

        poseStack.m_85836_();
        m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack); // main-hand frame
        poseStack.m_252880_(-0.0625f, 0.625f, 0f);
        poseStack.m_252781_(BOW_FRAME);
        poseStack.m_85841_(bowScale, bowScale, bowScale);
        poseStack.m_252880_(-0.65625f, -0.5f, -0.5f);

        float nockX = 0.18437499f; // fully drawn nock (BOW_TIP_X - BOW_PULL)
        // Unlike the invoked bow, this path uses neither grow nor a fade, so the arrow appears at
        // once at its charge size.
        float arrowScale = NOCKED_ARROW_LENGTH * size / bowScale;
        poseStack.m_252880_(nockX - 0.03f * arrowScale, 0.5f + shiver, 0.5f);
        poseStack.m_85841_(arrowScale, arrowScale, arrowScale);
        DoubleArrowRenderer.renderArrow(poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** Bard instruments on the body: lute (Staccato), flute (Musical Tunnel),
     *  lyre (Rampart Ballad) and viele with its bow in the right hand (Symphonic
     *  Wave). Returns false when the held object is not one of them. */
    private boolean renderBardInstrument(PoseStack poseStack, MultiBufferSource buffers, Held held,
                                         long now, float partialTick, float grow) {
        // Spell ids map to instruments: staccato to the lute, musical_tunnel to the flute,
        // rampart_ballad to the lyre and symphonic_wave to the viele.
        String id = held.object();
        boolean lute = "staccato".equals(id);
        boolean flute = "musical_tunnel".equals(id);
        boolean lyre = "rampart_ballad".equals(id);
        boolean viele = "symphonic_wave".equals(id);
        if (!lute && !flute && !lyre && !viele) return false;

        float fade = Math.max(0f, Math.min(1f, ((held.endTick - now) - partialTick) / 4f));
        float k = grow * fade;
        // Returns true even when nothing is drawn, so the render method does not fall through to
        // other paths.
        if (k <= 0.01f) return true;
        // Small pulsing while playing.
        float play = (float) Math.sin((now + (double) partialTick) * 1.7) * 0.015f;

        poseStack.m_85836_();
        // Placed in the body frame instead of an arm, so the instrument follows the torso.
        m_117386_().f_102810_.m_104299_(poseStack); // body frame
        ResourceLocation model;
        float scale;
        if (lute) {
            poseStack.m_252880_(0f, 0.45f, -0.30f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-40f));
            model = LUTE_MODEL;
            scale = LUTE_SCALE;
        } else if (flute) {
            poseStack.m_252880_(-0.22f, -0.17f, -0.34f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-45f));
            model = FLUTE_MODEL;
            scale = FLUTE_SCALE;
        } else if (lyre) {
            poseStack.m_252880_(0.08f, 0.35f, -0.50f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(15f));
            model = LYRE_MODEL;
            scale = LYRE_SCALE;
        } else {
            poseStack.m_252880_(0.28f, 0.05f, -0.12f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(30f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(80f));
            model = VIELE_MODEL;
            scale = VIELE_SCALE;
        }
        // For example, the lute at full grow, no fade and play 0.015 gets 1.1 * 1 * 1.015 ≈ 1.117.
        float s = scale * k * (1f + play);
        poseStack.m_85841_(s, s, s);
        // The viele is centered in X and Z but pivots 0.2 up its Y instead of at mid-height.
        poseStack.m_252880_(-0.5f, viele ? -0.2f : -0.5f, -0.5f);
        WanderingNoteRenderer.renderEffectModel(model, poseStack, buffers);
        poseStack.m_85849_();

        // The bow scales with k but not with the pulse, and uses the same hand placement as the
        // right shadow dagger.
        if (viele) {
            // The viele bow in the right hand, drawn fullbright.
            poseStack.m_85836_();
            m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            poseStack.m_252880_(0.0625f, 0.125f, -0.625f);
            Minecraft mc = Minecraft.m_91087_();
            BakedModel bow = mc.m_91304_().getModel(VIELE_BOW_MODEL);
            bow = bow.applyTransform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack, false);
            poseStack.m_85841_(k, k, k);
            poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
            mc.m_91291_().m_115189_(bow, ItemStack.f_41583_, 15728880,
                    OverlayTexture.f_118083_, poseStack,
                    buffers.m_6299_(Sheets.m_110791_()));
            poseStack.m_85849_();
        }
        return true;
    }

    /** The harp for Wandering Note, with a small pluck in the last ticks of the cast. */
    private void renderHarp(PoseStack poseStack, MultiBufferSource buffers, Held held, long now,
                            float partialTick, float grow) {
        // left counts the ticks remaining before the cast's planned end. Below 4, the size pulses,
        // for example left 1 gives sin(3) * 0.04 ≈ 0.0056.
        float left = held.durationTicks() - (now - held.startTick() + partialTick);
        float pluck = left < 4f ? (float) Math.sin(left * 3f) * 0.04f : 0f;
        poseStack.m_85836_();
        m_117386_().f_102810_.m_104299_(poseStack); // body frame
        poseStack.m_252880_(0f, 0.35f, -0.55f);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(HARP_TURN_DEGREES));
        // The harp only grows in and never fades; it disappears when the render method drops the
        // expired hold.
        float s = HARP_SCALE * grow * (1f + pluck);
        poseStack.m_85841_(s, s, s);
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
        WanderingNoteRenderer.renderEffectModel(WanderingNoteRenderer.HARP_MODEL, poseStack, buffers);
        poseStack.m_85849_();
    }
}
