/*
 * Runs short cosmetic spell effects on the client: server packets enter through receive,
 * cast-state notices through onCastState, and each becomes an entry in one of three static lists
 * (timed Fx effects, flying hammers, charge-ups). At the end of every client tick, hammers take
 * one step along their flight and expired entries are dropped by end time. Once per frame, after
 * particles, every remaining entry is drawn from the same lists. All three lists are emptied on
 * logout or whenever the client has no level, so nothing outlives a world.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client-side holy-cast visuals: Michael's Spear, Sacred Light, consecration, avatar, heal and —
 * most of all — Michael's Hammer, which flies back and forth between the caster's hand and the
 * struck entities.
 *
 * <p>Server packets drive the heavy effects (self-timing actors); cast states show the charge-up
 * above the caster. Everything is cosmetic and cleared silently on disconnect.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class PaladinSpellClientEffects {
	private PaladinSpellClientEffects() {
	}

	// Holy palette.
	private static final float GO_R = 1f, GO_G = 0.80f, GO_B = 0.35f;   // warm gold
	private static final float GW_R = 1f, GW_G = 0.95f, GW_B = 0.78f;   // warm white
	private static final float HE_R = 1f, HE_G = 0.92f, HE_B = 0.55f;   // heal gold

	// ------------------------------------------------------------------ state

	private static final class Fx {
		/**
		 * Kind codes are chosen by receive (1 to 7). tickHammer also creates kind 6 for its impact
		 * flash.
		 */
		final byte kind;
		/**
		 * t0 gives elapsed time for the draw methods; onClientTick removes the entry once the
		 * clock passes t1.
		 */
		final float t0, t1;    // seconds (level time)
		final int[] ids;       // followed entities (may be stale)
		final float x, y, z;   // fixed position snapshot
		/**
		 * The packet payload, whose meaning depends on kind. Kind 5 reads radius, zone and fall
		 * time; kind 4 reads the cast time; kind 2 reads the radius (its second value sets the
		 * lifetime); kind 3 reads the lifetime; a negative first value on kind 6 selects the
		 * single flash.
		 */
		final float[] f;
		/**
		 * Passed to FrostMeshes.rand with each element's index, so the scattered layout stays the
		 * same from frame to frame.
		 */
		final long seed;
		/**
		 * These start at the snapshot, and follow only overwrites them when the entity is found. A
		 * vanished entity therefore leaves the effect at its last seen spot.
		 */
		float lx, ly, lz;      // last known position of the followed entity
		Fx(byte kind, float t0, float t1, int[] ids, float x, float y, float z, float[] f, long seed) {
			this.kind = kind; this.t0 = t0; this.t1 = t1; this.ids = ids;
			this.x = x; this.y = y; this.z = z; this.f = f; this.seed = seed;
			this.lx = x; this.ly = y; this.lz = z;
		}
		/**
		 * Returns def when the packet sent fewer values. For example, with f = {3}, f(1, 8f) gives
		 * 8.
		 */
		float f(int i, float def) { return i < f.length ? f[i] : def; }
	}

	/**
	 * Hammer flight state, stepped once per tick by tickHammer and interpolated by drawHammer.
	 * second is -1 when the packet named only one target.
	 */
	private static final class Hammer {
		final int owner;
		final int first;
		final int second;
		/**
		 * p is the position after the latest tick and o the one before it. Rendering blends
		 * between them, and the motion streak runs from o to the blended point.
		 */
		double px, py, pz, ox, oy, oz;
		/**
		 * Number of ticks the hammer stays raised at the hand before it flies (while age <=
		 * delay).
		 */
		final int delay;
		/**
		 * Distance moved per tick. receive keeps it at 0.3 or above.
		 */
		final float speed;
		int stage = 1; // 1=first, 2=second, 3=return home
		int age;
		boolean done;
		/**
		 * Rotation in degrees, advanced by 50 per tick after release. spinO holds the previous
		 * tick's value for interpolation.
		 */
		float spin, spinO;
		Hammer(int owner, int first, int second, float speed, int delay) {
			this.owner = owner; this.first = first; this.second = second;
			this.speed = speed; this.delay = delay;
		}
	}

	/**
	 * t0 and t1 are in the same seconds as now(), and t1 is the expiry time.
	 */
	private record Charge(UUID player, String spell, float t0, float t1) {
	}

	/**
	 * Shared by receive, the tick handler and the render handler. Entries are added on receipt and
	 * removed only by onClientTick, onLoggingOut or a new cast state.
	 */
	private static final List<Fx> FX = new ArrayList<>();
	private static final List<Hammer> HAMMERS = new ArrayList<>();
	private static final List<Charge> CHARGES = new ArrayList<>();
	/**
	 * Incremented for every new effect and mixed into seeds, so two effects at the same x and z
	 * still scatter differently.
	 */
	private static int counter;

	/**
	 * Game tick that now() counts from. It is moved to the current m_46467_ whenever all three
	 * lists are empty, so no stored time refers to the old value.
	 */
	private static long base;

	/**
	 * Clock in seconds built from m_46467_ minus base, plus the partial tick. For example, 100
	 * ticks past base with partial 0.5 gives 5.025. It returns 0 with no level loaded.
	 */
	private static float now(float partial) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return 0f;
		if (FX.isEmpty() && HAMMERS.isEmpty() && CHARGES.isEmpty()) base = level.m_46467_();
		return ((level.m_46467_() - base) + partial) / 20f;
	}

	// --------------------------------------------------------------- receive

	public static void receive(byte kind, int[] ids, double x, double y, double z, float[] f) {
		// Kind 0 is a hammer, not an Fx. ids are read as owner, first target and optional second
		// target; f[0] is the speed (default 1.2) and f[1] the delay in ticks (default 5).
		if (kind == 0) {
			// Without both an owner and a first target there is nothing to fly, so the packet is
			// ignored.
			if (ids.length < 2) return;
			Hammer h = new Hammer(ids[0], ids[1], ids.length > 2 ? ids[2] : -1,
					f.length > 0 ? Math.max(0.3f, f[0]) : 1.2f, f.length > 1 ? (int) f[1] : 5);
			// The hammer is dropped if the owner is not a living entity in the level. Copying the
			// hand position into o stops the first frame from blending in from the world origin.
			if (placeAtHand(h)) {
				h.ox = h.px; h.oy = h.py; h.oz = h.pz;
				HAMMERS.add(h);
			}
			return;
		}

		float t = now(0f);
		// Lifetime in seconds per kind. For kind 5 with f = {5, 8, 0.45} it is 0.45 + 8 + 0.6 =
		// 9.05, which covers the fall, the zone and the zone's fade.
		float life = switch (kind) {
			case 1 -> 1.4f;
			case 5 -> (f.length > 2 ? f[2] : 0.45f) + (f.length > 1 ? f[1] : 8f) + 0.6f;
			case 4 -> (f.length > 0 ? f[0] : 2f) + 0.5f;
			case 6 -> 0.9f;
			case 2 -> (f.length > 1 ? f[1] : 6f) + 0.4f;
			case 3 -> f.length > 0 ? f[0] : 10f;
			case 7 -> 1.2f;
			default -> 0f;
		};
		// Unknown kinds get 0 and are discarded. So is kind 3 when its sent lifetime is zero or
		// negative.
		if (life <= 0) return;
		// Mixes the position with the running counter so each effect gets its own scatter.
		long seed = Double.doubleToLongBits(x * 13.0 + z * 7.0) ^ (long) (counter++) * 0x9E3779B97F4A7C15L;
		// The ids and f arrays are stored as received, without copying.
		FX.add(new Fx(kind, t, t + life, ids, (float) x, (float) y, (float) z, f, seed));
	}

	public static void onCastState(UUID caster, String spellId, int durationTicks, boolean start) {
		// Every state change for a caster first removes that caster's charge. A new start
		// therefore replaces the old one, and a stop just clears it.
		CHARGES.removeIf(c -> c.player().equals(caster));
		if (!start) return;
		// Only these two spells have a charge-up visual. Other starts are ignored after the
		// removal above.
		if (!"sacred_light".equals(spellId) && !"michael_spear".equals(spellId)) return;
		float t = now(0f);
		// Duration is at least one tick. For example, 30 ticks gives an end 1.55 s after now.
		CHARGES.add(new Charge(caster, spellId, t, t + Math.max(1, durationTicks) / 20f + 0.05f));
	}

	// -------------------------------------------------------------- render

	private record Ctx(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
					   Quaternionf cam, float ex, float ey, float ez, float partial) {
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Drawing happens only at the after-particles stage, so effects run once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		// The early exit skips the buffer and pose work when there is nothing to draw.
		if (FX.isEmpty() && HAMMERS.isEmpty() && CHARGES.isEmpty()) return;
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) return;
		float partial = event.getPartialTick();
		float t = now(partial);
		Vec3 cam = event.getCamera().m_90583_();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		// Pushing the pose and shifting it by minus the camera position lets every effect pass
		// plain world coordinates. The matching pop comes after all drawing.
		pose.m_85836_();
		pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
		// The camera rotation is used to orient billboards, and the camera position is handed to
		// beam drawing.
		Ctx c = new Ctx(level, pose, buffers, event.getCamera().m_253121_(), (float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_, partial);

		// Charges are drawn first, then hammers, then timed effects. All of them share the same
		// pose and buffer source.
		for (Charge ch : CHARGES) drawCharge(c, ch, t);
		for (Hammer h : HAMMERS) drawHammer(c, h);
		for (Fx fx : FX) {
			switch (fx.kind) {
				case 1 -> drawLight(c, fx, t);
				case 4 -> drawSpearWarn(c, fx, t);
				case 5 -> drawSpear(c, fx, t);
				case 7 -> drawArrival(c, fx, t);
				case 2 -> drawConsecration(c, fx, t);
				case 3 -> drawAvatar(c, fx, t);
				case 6 -> drawHealMotes(c, fx, t);
				default -> {
				}
			}
		}

		pose.m_85849_();
		buffers.m_109911_();
	}

	// --------------------------------------------------------- primitives

	private static void glow(Ctx c, float x, float y, float z, float size, float r, float g, float b, float a) {
		// Colour is multiplied by alpha before being sent through the light buffer, so fading
		// darkens the glow. Zero or negative alpha draws nothing.
		if (a <= 0) return;
		FrostMeshes.billboard(FrostMeshes.light(c.buffers, FrostMeshes.GLOW), c.pose, c.cam,
				x, y, z, size, 0, r * a, g * a, b * a);
	}

	private static void star(Ctx c, float x, float y, float z, float size, float angle, float a) {
		if (a <= 0) return;
		FrostMeshes.billboard(FrostMeshes.light(c.buffers, FrostMeshes.STAR), c.pose, c.cam,
				x, y, z, size, angle, GW_R * a, GW_G * a, GW_B * a);
	}

	private static void beamGlow(Ctx c, float ax, float ay, float az, float bx, float by, float bz,
								 float w, float r, float g, float b, float a) {
		if (a <= 0) return;
		FrostMeshes.beam(FrostMeshes.light(c.buffers, FrostMeshes.STREAK), c.pose.m_85850_(),
				ax, ay, az, bx, by, bz, c.ex, c.ey, c.ez, w, r * a, g * a, b * a);
	}

	private static void ringFlat(Ctx c, float x, float y, float z, float radius, float angleDeg,
								 float r, float g, float b, float a) {
		// A zero radius is also skipped. This happens, for example, when an opening scale is still
		// at 0.
		if (a <= 0 || radius <= 0) return;
		FrostMeshes.flat(FrostMeshes.light(c.buffers, FrostMeshes.RING), c.pose.m_85850_(),
				x, y, z, radius, angleDeg, r * a, g * a, b * a);
	}

	private static void discFlat(Ctx c, float x, float y, float z, float radius,
								 float r, float g, float b, float a) {
		if (a <= 0 || radius <= 0) return;
		FrostMeshes.flat(FrostMeshes.light(c.buffers, FrostMeshes.GLOW), c.pose.m_85850_(),
				x, y, z, radius, 0f, r * a, g * a, b * a);
	}

	/** Golden mote cloud around a point. */
	private static void motes(Ctx c, float cx, float cy, float cz, float radius, float height,
							  float t, long seed, int n, float size, float alpha) {
		// Each mote loops on its own period (1 to 1.8 times the random value range) with its own
		// phase offset. It rises by height over one cycle and fades in and out as sin(pi*u).
		for (int i = 0; i < n; i++) {
			float period = 1f + FrostMeshes.rand(seed, i, 0) * 0.8f;
			// For example, with period 1.4, t = 10 and an offset of 0.7: (10.7 % 1.4) / 1.4 = 0.9
			// / 1.4, about 0.64 of the way up.
			float u = ((t + FrostMeshes.rand(seed, i, 1) * period) % period) / period;
			float ang = FrostMeshes.rand(seed, i, 2) * 6.2831855f + u * 1.5f;
			// The square root of the random value sets the distance from the centre. For example,
			// 0.25 gives half the radius.
			float rr = radius * Mth.m_14116_(FrostMeshes.rand(seed, i, 3));
			float a = alpha * Mth.m_14031_(3.1415927f * u);
			glow(c, cx + Mth.m_14089_(ang) * rr, cy + u * height, cz + Mth.m_14031_(ang) * rr, size, HE_R, HE_G, HE_B, a);
		}
	}

	private static void follow(Ctx c, Fx fx, int index) {
		// Missing ids or a missing entity leave lx/ly/lz at their last values.
		if (fx.ids.length <= index) return;
		Entity e = c.level.m_6815_(fx.ids[index]);
		if (e == null) return;
		Vec3 p = e.m_20318_(c.partial);
		fx.lx = (float) p.f_82479_;
		fx.ly = (float) p.f_82480_;
		fx.lz = (float) p.f_82481_;
	}

	// --------------------------------------------------------------- hammer

	/** Hand position of the hammer: at the owner's right side, raised while winding up. */
	private static boolean placeAtHand(Hammer h) {
		// Returns false when there is no level or the owner is not living, and callers then drop
		// the hammer. The point is 0.38 sideways from the owner along the f_20883_ angle and 1.55
		// up, plus 0.45 more while winding up.
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		Entity owner = level == null ? null : level.m_6815_(h.owner);
		if (!(owner instanceof LivingEntity living)) return false;
		double yaw = Math.toRadians(living.f_20883_);
		h.px = owner.m_20185_() - Math.cos(yaw) * 0.38;
		h.py = owner.m_20186_() + 1.55 + (h.age <= h.delay ? 0.45 : 0.0);
		h.pz = owner.m_20189_() - Math.sin(yaw) * 0.38;
		return true;
	}

	private static void tickHammer(ClientLevel level, Hammer h) {
		// The previous position and spin are saved before anything moves, because drawHammer
		// blends between the two.
		h.ox = h.px; h.oy = h.py; h.oz = h.pz;
		h.spinO = h.spin;
		h.age++;
		// A hard limit of 200 ticks. A hammer that never arrives still gets removed.
		if (h.age > 200) { h.done = true; return; } // safety: never linger

		// During the wind-up the hammer only tracks the hand. It is dropped if the owner is gone.
		if (h.age <= h.delay) {
			if (!placeAtHand(h)) h.done = true;
			return;
		}

		h.spin += 50f;

		// Stage 3 has no entity target, so the code falls through to the owner branch below.
		Entity target = h.stage == 1 ? level.m_6815_(h.first)
				: h.stage == 2 ? level.m_6815_(h.second) : null;
		// A missing or dead target skips straight to the return home instead of flying to a stale
		// position.
		if (h.stage != 3 && (target == null || !target.m_6084_())) {
			h.stage = 3; // target gone: come home
			target = null;
		}

		double tx, ty, tz;
		if (target != null) {
			tx = target.m_20185_();
			// Aims at half the target's m_20206_ above its base.
			ty = target.m_20186_() + target.m_20206_() * 0.5;
			tz = target.m_20189_();
		} else {
			Entity owner = level.m_6815_(h.owner);
			if (!(owner instanceof LivingEntity living)) {
				h.done = true;
				return;
			}
			double yaw = Math.toRadians(living.f_20883_);
			// Same hand point as placeAtHand but without the wind-up raise, so arrival matches
			// where the hammer is drawn at rest.
			tx = owner.m_20185_() - Math.cos(yaw) * 0.38;
			ty = owner.m_20186_() + 1.55;
			tz = owner.m_20189_() - Math.sin(yaw) * 0.38;
		}

		double dx = tx - h.px, dy = ty - h.py, dz = tz - h.pz;
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Moves a fixed speed toward the target each tick. For example, at distance 3 with speed
		// 1.2, k = 0.4 and the step is 1.2 along the line.
		if (dist > h.speed) {
			double k = h.speed / dist;
			h.px += dx * k;
			h.py += dy * k;
			h.pz += dz * k;
			return;
		}

		// Arrived.
		h.px = tx;
		h.py = ty;
		h.pz = tz;
		if (h.stage == 3) {
			h.done = true;
			return;
		}

		// Hit: golden impact + continue.
		FX.add(new Fx((byte) 6, now(0f), now(0f) + 0.35f, new int[0],
				(float) tx, (float) ty, (float) tz, new float[]{-1}, counter++));
		// The impact just added is kind 6 with a negative payload, so it draws as a 0.35 s flash
		// at the hit point. With no second target (-1), the hammer heads home next.
		h.stage = h.stage == 1 && h.second >= 0 ? 2 : 3;
	}

	private static void drawHammer(Ctx c, Hammer h) {
		// Blends the last two tick positions by the partial tick.
		float x = (float) Mth.m_14139_(c.partial, h.ox, h.px);
		float y = (float) Mth.m_14139_(c.partial, h.oy, h.py);
		float z = (float) Mth.m_14139_(c.partial, h.oz, h.pz);
		// Scale rises from 0 to 1 over the wind-up. For example, delay 5, age 2 and partial 0.5
		// give 0.5. The max(1, ...) guards a delay of 0.
		float grow = Math.min(1f, (h.age + c.partial) / Math.max(1f, h.delay));

		// Horizontal flight direction for the yaw.
		float vx = (float) (h.px - h.ox), vz = (float) (h.pz - h.oz);
		// Heading comes from last tick's horizontal motion. It stays 0 while the hammer is nearly
		// stationary, such as during the wind-up.
		float yaw = vx * vx + vz * vz > 1e-6f ? (float) Math.atan2(vx, vz) : 0f;

		PoseStack pose = c.pose;
		// Translate, yaw, spin about X, then scale, so the model is built in local units around
		// the hammer's centre. This is undone by the pop further down.
		pose.m_85836_();
		pose.m_252880_(x, y, z);
		pose.m_252781_(Axis.f_252436_.m_252961_(yaw));
		pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(c.partial, h.spinO, h.spin)));
		pose.m_85841_(grow, grow, grow);
		PoseStack.Pose last = pose.m_85850_();

		VertexConsumer core = FrostMeshes.translucent(c.buffers, FrostMeshes.WHITE);
		VertexConsumer shine = FrostMeshes.light(c.buffers, FrostMeshes.WHITE);
		// Handle: along Y, from the pommel to under the head.
		box(core, last, -0.04f, -0.32f, -0.04f, 0.04f, 0.18f, 0.04f, GW_R, GW_G, GW_B, 0.85f);
		// Head: a chunky warhammer block on Y.
		box(core, last, -0.23f, 0.18f, -0.13f, 0.23f, 0.44f, 0.13f, GW_R, GW_G, GW_B, 0.9f);
		// Holy glow shell, slightly larger, additive gold.
		box(shine, last, -0.25f, 0.16f, -0.15f, 0.25f, 0.46f, 0.15f, GO_R * 0.5f, GO_G * 0.5f, GO_B * 0.5f, 1f);
		pose.m_85849_();

		// The halo is drawn outside the pushed pose, so it uses world coordinates and only the
		// grow scale.
		glow(c, x, y, z, 1.1f * grow, GO_R, GO_G, GO_B, 0.55f);
		// Motion streak once released.
		if (h.age > h.delay) {
			// The streak runs from the previous tick position to the blended one. Its length
			// therefore shows the per-tick speed.
			beamGlow(c, (float) h.ox, (float) h.oy, (float) h.oz, x, y, z, 0.35f, GO_R, GO_G, GO_B, 0.5f);
		}
	}

	/**
	 * Emits the six faces of an axis-aligned box in the given pose space, each with the same
	 * full-texture UV.
	 */
	private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
							float x1, float y1, float z1, float r, float g, float b, float a) {
		float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
		int l = 0xF000F0;
		FrostMeshes.quad(vc, p, new float[]{x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0}, uv, r, g, b, a, l);
		FrostMeshes.quad(vc, p, new float[]{x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1}, uv, r, g, b, a, l);
		FrostMeshes.quad(vc, p, new float[]{x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, uv, r, g, b, a, l);
		FrostMeshes.quad(vc, p, new float[]{x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0}, uv, r, g, b, a, l);
		FrostMeshes.quad(vc, p, new float[]{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, uv, r, g, b, a, l);
		FrostMeshes.quad(vc, p, new float[]{x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1}, uv, r, g, b, a, l);
	}

	// ---------------------------------------------------------- spell vfx

	private static void drawCharge(Ctx c, Charge ch, float t) {
		// The caster is looked up by UUID. If it is not in the level, nothing is drawn for this
		// frame.
		Entity player = c.level.m_46003_(ch.player());
		if (player == null) return;
		Vec3 p = player.m_20318_(c.partial);
		// Charge progress from 0 to 1, with the span held to at least 0.05 s so the division stays
		// finite.
		float u = Mth.m_14036_((t - ch.t0()) / Math.max(0.05f, ch.t1() - ch.t0()), 0f, 1f);
		float x = (float) p.f_82479_, y = (float) p.f_82480_, z = (float) p.f_82481_;
		if ("sacred_light".equals(ch.spell())) {
			// Golden sun gathering above the head.
			float s = 0.3f + 0.6f * FrostMeshes.smooth(u / 0.6f);
			star(c, x, y + 2.75f, z, s * 1.4f, t * 2f, 0.9f);
			glow(c, x, y + 2.75f, z, s * 2f, GO_R, GO_G, GO_B, 0.6f);
		} else {
			// Spear charge: growing gold glow and star above the head.
			float s = 0.4f + 0.8f * FrostMeshes.smooth(u);
			glow(c, x, y + 2.6f, z, s * 1.6f, GO_R, GO_G, GO_B, 0.7f);
			star(c, x, y + 2.6f, z, s, -t * 3f, 0.8f);
		}
	}

	private static void drawLight(Ctx c, Fx fx, float t) {
		// Follows the struck entity if it is still present, and otherwise stays at the last known
		// point.
		follow(c, fx, 0);
		float u = t - fx.t0;
		float x = fx.lx, y = fx.ly, z = fx.lz;
		float fall = FrostMeshes.smooth(u / 0.18f);
		float a = FrostMeshes.window(u, 0f, 1.4f, 0.05f, 0.7f);
		float top = y + 14f;
		// The bolt falls for 0.18 s. At full fall, bottom = y + 14 - 14.2 = y - 0.2, just under
		// the feet.
		float bottom = top - 14.2f * fall;
		// A column of light, then the bolt core, then the impact.
		beamGlow(c, x, top, z, x, bottom, z, 1.6f, GO_R, GO_G, GO_B, 0.5f * a);
		beamGlow(c, x, top, z, x, bottom, z, 0.55f, GW_R, GW_G, GW_B, 0.9f * a);
		// Ring, disc, flash and motes only start once the bolt has fully landed.
		if (fall >= 1f) {
			float p = FrostMeshes.pulse(u, 0.18f, 0.8f);
			ringFlat(c, x, y + 0.05f, z, 0.4f + 1.4f * FrostMeshes.smooth((u - 0.18f) / 0.6f), u * 40f, GO_R, GO_G, GO_B, a);
			discFlat(c, x, y + 0.04f, z, 1.4f, HE_R, HE_G, HE_B, 0.35f * a);
			glow(c, x, y + 1f, z, 2.6f, GW_R, GW_G, GW_B, 0.7f * p);
			motes(c, x, y, z, 0.6f, 2.2f, t, fx.seed, 14, 0.28f, a);
		}
	}

	private static void drawHealMotes(Ctx c, Fx fx, float t) {
		// Normalised progress over the effect's own life. It is not clamped, but expiry ends the
		// effect shortly after 1.
		float u = (t - fx.t0) / Math.max(0.05f, fx.t1 - fx.t0);
		if (fx.f(0, 0f) < 0) { // single impact flash at a fixed point
			// For example, at u = 0.5 the flash is 2.4 * 1.1 = 2.64 wide at half alpha.
			glow(c, fx.x, fx.y, fx.z, 2.4f * (0.6f + u), GW_R, GW_G, GW_B, 1f - u);
			star(c, fx.x, fx.y, fx.z, 1.6f, u * 3f, 1f - u);
			return;
		}
		// Each listed entity gets its own motes sized to its m_20205_ and m_20206_. Adding i to
		// the seed keeps the clouds from matching.
		for (int i = 0; i < fx.ids.length; i++) {
			Entity e = c.level.m_6815_(fx.ids[i]);
			if (e == null) continue;
			Vec3 p = e.m_20318_(c.partial);
			motes(c, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, e.m_20205_() * 0.7f, e.m_20206_(), t,
					fx.seed + i, 6, 0.22f, Mth.m_14031_(3.1415927f * u));
		}
	}

	private static void drawConsecration(Ctx c, Fx fx, float t) {
		float u = t - fx.t0;
		float radius = fx.f(0, 4f);
		float life = fx.t1 - fx.t0;
		float open = FrostMeshes.smooth(u / 0.35f);
		float a = FrostMeshes.window(u, 0f, life, 0.1f, 0.5f);
		// Drops from 1 to 0.75 across each second and then jumps back. For example, at u = 2.25
		// the value is 0.75 + 0.25 * 0.75 = 0.9375.
		float beat = 0.75f + 0.25f * (1f - u % 1f); // heartbeat pulse per second
		float r = radius * open;
		float y = fx.y + 0.04f;

		// Gold sanctuary.
		discFlat(c, fx.x, y, fx.z, r, GO_R, GO_G, GO_B, 0.28f * a * beat);
		ringFlat(c, fx.x, y + 0.01f, fx.z, r, u * 12f, GW_R, GW_G, GW_B, 0.9f * a);
		ringFlat(c, fx.x, y + 0.02f, fx.z, r * 0.62f, -u * 20f, GO_R, GO_G, GO_B, 0.7f * a * beat);
		// Warding-in pillars around the circle.
		for (int i = 0; i < 16; i++) {
			// Sixteen evenly spaced pillars slowly turning with time, each with a seeded height
			// between 0.5 and 1.
			float ang = i / 16f * 6.2831855f + u * 0.4f;
			float px = fx.x + Mth.m_14089_(ang) * r;
			float pz = fx.z + Mth.m_14031_(ang) * r;
			float h = 0.5f + 0.5f * FrostMeshes.rand(fx.seed, i, 0);
			beamGlow(c, px, y, pz, px, y + h * beat, pz, 0.12f, GO_R, GO_G, GO_B, 0.6f * a);
		}
		motes(c, fx.x, fx.y, fx.z, r, 2.2f, t, fx.seed, 24, 0.24f, 0.8f * a);
		float pulse = FrostMeshes.pulse(u, 0f, 0.5f);
		glow(c, fx.x, fx.y + 0.6f, fx.z, radius * 1.6f, GW_R, GW_G, GW_B, 0.8f * pulse);
	}

	private static void drawAvatar(Ctx c, Fx fx, float t) {
		Entity e = fx.ids.length > 0 ? c.level.m_6815_(fx.ids[0]) : null;
		// Nothing is drawn while the entity is missing, m_6084_ is false or m_20145_ is true. The
		// entry still lives until t1.
		if (e == null || !e.m_6084_() || e.m_20145_()) return;
		Vec3 p = e.m_20318_(c.partial);
		float x = (float) p.f_82479_, y = (float) p.f_82480_, z = (float) p.f_82481_;
		float u = t - fx.t0;
		float life = fx.t1 - fx.t0;
		float a = FrostMeshes.window(u, 0f, life, 0.4f, 0.6f);
		// The pillar uses its own 0.9 s window, so the column flashes at the start while the halo
		// lasts the full life.
		float pillar = FrostMeshes.window(u, 0f, 0.9f, 0.1f, 0.5f);

		// Crown-to-feet column of light.
		beamGlow(c, x, y + 12f, z, x, y, z, 2.2f, GO_R, GO_G, GO_B, 0.5f * pillar);
		beamGlow(c, x, y + 12f, z, x, y, z, 0.8f, GW_R, GW_G, GW_B, 0.8f * pillar);

		// Sacred halo ring above the head — hidden from the caster's own first-person view.
		boolean self = e == Minecraft.m_91087_().m_91288_()
				&& Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
		if (!self) {
			float hy = y + e.m_20206_() + 0.32f + 0.03f * Mth.m_14031_(t * 3f);
			ringFlat(c, x, hy, z, 0.34f, u * 30f, GO_R, GO_G, GO_B, a);
			ringFlat(c, x, hy + 0.005f, z, 0.30f, -u * 30f, GW_R, GW_G, GW_B, 0.7f * a);
		}
		motes(c, x, y, z, 0.55f, e.m_20206_() + 0.3f, t, fx.seed, 10, 0.20f, 0.7f * a);
		glow(c, x, y + 1f, z, 2.4f, GO_R, GO_G, GO_B, 0.12f * a);
	}

	private static void drawArrival(Ctx c, Fx fx, float t) {
		float u = t - fx.t0;
		float a = FrostMeshes.window(u, 0f, 1.2f, 0.05f, 0.6f);
		// Like the Sacred Light bolt, but from 16 blocks up, falling over 0.25 s and fixed at the
		// packet position.
		float fall = FrostMeshes.smooth(u / 0.25f);
		float top = fx.y + 16f, bottom = top - 16f * fall;
		beamGlow(c, fx.x, top, fx.z, fx.x, bottom, fx.z, 2.4f, GO_R, GO_G, GO_B, 0.5f * a);
		beamGlow(c, fx.x, top, fx.z, fx.x, bottom, fx.z, 0.9f, GW_R, GW_G, GW_B, 0.9f * a);
		if (fall >= 1f) {
			ringFlat(c, fx.x, fx.y + 0.05f, fx.z, 0.5f + 2.0f * FrostMeshes.smooth((u - 0.25f) / 0.6f), u * 30f, GO_R, GO_G, GO_B, a);
			glow(c, fx.x, fx.y + 1.2f, fx.z, 3.5f, GW_R, GW_G, GW_B, FrostMeshes.pulse(u, 0.25f, 0.7f));
		}
	}

	private static void drawSpearWarn(Ctx c, Fx fx, float t) {
		// Tracks the targeted entity so the warning sigil stays over it while it moves.
		follow(c, fx, 0);
		float u = t - fx.t0;
		float cast = fx.f(0, 2f);
		// Sigil and ground circle open over the cast time sent in f[0] (2 s by default).
		float open = FrostMeshes.smooth(u / cast);
		float a = FrostMeshes.window(u, 0f, fx.t1 - fx.t0, 0.2f, 0.5f);
		float sy = fx.ly + 24f;
		// Enormous slow-expanding sigil far above.
		discFlat(c, fx.lx, sy, fx.lz, 1f + 5f * open, GW_R, GW_G, GW_B, 0.6f * a);
		ringFlat(c, fx.lx, sy - 0.05f, fx.lz, 1.5f + 6f * open, u * 25f, GO_R, GO_G, GO_B, a);
		ringFlat(c, fx.lx, sy - 0.10f, fx.lz, 1f + 3.5f * open, -u * 40f, GW_R, GW_G, GW_B, 0.8f * a);
		for (int i = 0; i < 6; i++) {
			float ang = i / 6f * 6.2831855f + u * 0.6f;
			float rr = 1f + 3f * open;
			float px = fx.lx + Mth.m_14089_(ang) * rr, pz = fx.lz + Mth.m_14031_(ang) * rr;
			// Six beams run from the sigil's rim down to the target, brightening as the sigil
			// opens.
			beamGlow(c, px, sy, pz, fx.lx, fx.ly + 0.2f, fx.lz, 0.18f, GO_R, GO_G, GO_B, 0.25f * a * open);
		}
		// Ground circle fills while charging.
		ringFlat(c, fx.lx, fx.ly + 0.05f, fx.lz, 1f + 2f * open, u * 60f, GO_R, GO_G, GO_B, 0.6f * a);
	}

	private static void drawSpear(Ctx c, Fx fx, float t) {
		float u = t - fx.t0;
		float radius = fx.f(0, 5f);
		float zone = fx.f(1, 8f);
		// At least 0.05 s, which keeps u / fall finite.
		float fall = Math.max(0.05f, fx.f(2, 0.45f));
		float x = fx.x, y = fx.y, z = fx.z;
		float k = Mth.m_14036_(u / fall, 0f, 1f);
		// Eased fall from 30 above to 0.6 below the mark. At k = 0.5 the tip is at y + 22.5 - 0.15
		// = y + 22.35.
		float tipY = y + 30f * (1f - k * k) - 0.6f * k * k; // fast fall, ending just below the mark
		float planted = FrostMeshes.window(u, fall, fx.t1 - fx.t0, 0f, 0.6f);
		// The spear is fully opaque while falling and then fades on the planted window.
		float spearA = u < fall ? 1f : planted;

		drawSpearModel(c, x, tipY, z, spearA);

		// During the fall only the spear and its trail are drawn, and the impact waits until u
		// reaches fall.
		if (u < fall) {
			// Light trail above the falling spear.
			beamGlow(c, x, tipY + 6f, z, x, tipY + 18f, z, 0.6f, GO_R, GO_G, GO_B, 0.5f);
			return;
		}

		// Impact at the mark: light column, shockwave, sanctuary.
		float v = u - fall;
		float column = FrostMeshes.window(v, 0f, 0.9f, 0.03f, 0.6f);
		beamGlow(c, x, y, z, x, y + 160f, z, 3f, GO_R, GO_G, GO_B, 0.6f * column);
		beamGlow(c, x, y, z, x, y + 160f, z, 1.1f, GW_R, GW_G, GW_B, 0.9f * column);

		float flash = FrostMeshes.pulse(v, 0f, 0.6f);
		glow(c, x, y + 1f, z, radius * 2.4f, GW_R, GW_G, GW_B, flash);
		// Shockwave ring racing outward.
		float spread = FrostMeshes.smooth(v / 0.5f);
		ringFlat(c, x, y + 0.06f, z, radius * spread, v * 20f, GW_R, GW_G, GW_B, 1f - FrostMeshes.smooth((v - 0.3f) / 0.5f));
		// Long-lived golden zone.
		float a = FrostMeshes.window(v, 0f, zone + 0.6f, 0.3f, 0.6f);
		discFlat(c, x, y + 0.04f, z, radius, GO_R, GO_G, GO_B, 0.25f * a);
		ringFlat(c, x, y + 0.05f, z, radius, v * 10f, GO_R, GO_G, GO_B, 0.8f * a);
		ringFlat(c, x, y + 0.06f, z, radius * 0.5f, -v * 18f, GW_R, GW_G, GW_B, 0.6f * a);
		motes(c, x, y, z, radius, 3f, t, fx.seed, 30, 0.28f, 0.8f * a);
		glow(c, x, y + 3.5f, z, 4f, GW_R, GW_G, GW_B, 0.25f * a);
	}

	/** Huge golden-white spear falling tip-first toward the mark, shaft extending upward. */
	private static void drawSpearModel(Ctx c, float x, float tipY, float z, float a) {
		// Draws straight into the shared world-space pose without pushing, so all positions here
		// are absolute.
		if (a <= 0) return;
		PoseStack.Pose last = c.pose.m_85850_();
		VertexConsumer core = FrostMeshes.translucent(c.buffers, FrostMeshes.WHITE);
		float cap = 0.785f;
		float headLen = 1.6f;
		// Blade: a cone from the base of the head down to the tip.
		FrostMeshes.spike(core, last, x, tipY + headLen, z, 0.32f, headLen, 0f, -1f, 0f, 4, cap, GW_R, GW_G, GW_B, 0.95f * a, 0xF000F0);
		// Tail of the head, pointing back up the shaft.
		FrostMeshes.spike(core, last, x, tipY + headLen, z, 0.32f, 0.35f, 0f, 1f, 0f, 4, cap, GW_R, GW_G, GW_B, 0.95f * a, 0xF000F0);
		// Crossguard.
		beamGlow(c, x - 0.6f, tipY + 1.95f, z, x + 0.6f, tipY + 1.95f, z, 0.22f, GO_R, GO_G, GO_B, a);
		// Golden glow along the whole shaft + core highlight.
		beamGlow(c, x, tipY + 1.9f, z, x, tipY + 8.5f, z, 0.24f, GO_R, GO_G, GO_B, a);
		beamGlow(c, x, tipY + 1.9f, z, x, tipY + 8.5f, z, 0.09f, GW_R, GW_G, GW_B, a);
		glow(c, x, tipY + 1f, z, 1.8f, GW_R, GW_G, GW_B, 0.7f * a);
	}

	// -------------------------------------------------------------- ticking

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Runs once per client tick, at the end phase.
		if (event.phase != TickEvent.Phase.END) return;
		if (FX.isEmpty() && HAMMERS.isEmpty() && CHARGES.isEmpty()) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// With no level loaded, every entry is dropped instead of stepped.
		if (level == null) {
			FX.clear();
			HAMMERS.clear();
			CHARGES.clear();
			return;
		}
		// Hammers step before removal. Impact flashes they add now start at the current time, so
		// they survive the expiry filter below.
		for (Hammer h : HAMMERS) tickHammer(level, h);
		HAMMERS.removeIf(h -> h.done);
		float t = now(0f);
		// Fx and charges expire by end time. Hammers end only when marked done, which includes the
		// 200-tick limit.
		FX.removeIf(fx -> t > fx.t1);
		CHARGES.removeIf(ch -> t > ch.t1());
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clears everything on logout so no entry refers to entities from the old world.
		FX.clear();
		HAMMERS.clear();
		CHARGES.clear();
	}
}
