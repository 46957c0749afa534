/*
 * Emits solid coloured shapes (boxes, cubes, latitude-longitude spheres and tori) in groups of
 * four vertices into a caller-supplied VertexConsumer, placed by the top entry of a PoseStack.
 * Each shape reads the pose and normal matrices once, splits a packed 0xRRGGBB colour into floats,
 * and sends every corner through one shared vertex writer that fixes texture coordinate, overlay
 * and light. Unit geometry is precomputed in static tables and only scaled per call, so drawing
 * does no trigonometry.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Solid-mesh primitives for the water spell's 3D blocks, drawn against
 * {@link #WHITE_TEXTURE} with per-vertex colour and normals, at full
 * brightness.
 */
@OnlyIn(Dist.CLIENT)
public final class WaterSpellMeshDrawer {
	private static final ResourceLocation WHITE_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/entity/water_spell_white.png");
	/**
	 * Packed light value given to every vertex, so the shapes do not darken with world lighting.
	 */
	private static final int FULL_BRIGHT_UV = 15728880;

	/**
	 * Colours are packed 0xRRGGBB and split by red, green and blue; alpha is passed separately to
	 * each drawing call.
	 */
	public static final int WHITE = 0xF2FFFF;
	public static final int FOAM = 0xDFF8FF;
	public static final int LIGHT = 0x9FE8FF;
	public static final int MID = 0x3FB4F0;
	public static final int SHELL = 0x7FD4FF;

	private WaterSpellMeshDrawer() {
	}

	/**
	 * The shapes sample only the texture centre (0.5, 0.5), so what is seen comes from the
	 * per-vertex colour.
	 */
	public static RenderType renderType() {
		return RenderType.m_234338_(WHITE_TEXTURE);
	}

	// Each row: outward normal (x, y, z) followed by the four corners of the face.
	private static final float[][] CUBE_FACES = {
			{0, 0, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1},
			{0, 0, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1},
			{1, 0, 0, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1},
			{-1, 0, 0, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, -1},
			{0, 1, 0, -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, -1},
			{0, -1, 0, -1, -1, -1, 1, -1, -1, 1, -1, 1, -1, -1, 1}
	};

	/**
	 * half is a half-extent, so half = 0.5 gives a cube one unit wide, centred on the pose origin.
	 */
	public static void cube(VertexConsumer consumer, PoseStack poseStack, float half, int rgb, float alpha) {
		box(consumer, poseStack, half, half, half, red(rgb), green(rgb), blue(rgb), alpha);
	}

	/**
	 * Axis-aligned box of half-extents hx/hy/hz in the current pose. Each face
	 * is wound counter-clockwise when seen from its outward normal.
	 */
	public static void box(VertexConsumer consumer, PoseStack poseStack,
			float hx, float hy, float hz, float r, float g, float b, float alpha) {
		// Read once per box and reused for all 24 vertices (six faces of four corners).
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normal = poseStack.m_85850_().m_252943_();
		for (float[] f : CUBE_FACES) {
			for (int c = 0; c < 4; c++) {
				// Corners start after the three normal values: corner c sits at 3, 6, 9 or 12. For
				// the first face with hx = 2, corner 0 (-1, -1, 1) becomes x = -2.
				int o = 3 + c * 3;
				vertex(consumer, pose, normal,
						f[o] * hx, f[o + 1] * hy, f[o + 2] * hz, r, g, b, alpha, f[0], f[1], f[2]);
			}
		}
	}

	/**
	 * Grid of (lat + 1) * (lon + 1) points on a unit sphere, stored row by row in the three
	 * coordinate arrays; lat and lon must be positive or the angle divisions fail.
	 */
	private static final class UnitSphere {
		final int lat;
		final int lon;
		final float[] x;
		final float[] y;
		final float[] z;

		UnitSphere(int lat, int lon) {
			this.lat = lat;
			this.lon = lon;
			int n = (lat + 1) * (lon + 1);
			x = new float[n];
			y = new float[n];
			z = new float[n];
			for (int i = 0; i <= lat; i++) {
				double theta = Math.PI * i / lat;
				for (int j = 0; j <= lon; j++) {
					// j runs up to lon inclusive, so the last column repeats the first and quads
					// close the seam without wrapping indices.
					double phi = 2 * Math.PI * j / lon;
					int k = i * (lon + 1) + j;
					x[k] = (float) (Math.sin(theta) * Math.cos(phi));
					y[k] = (float) Math.cos(theta);
					z[k] = (float) (Math.sin(theta) * Math.sin(phi));
				}
			}
		}
	}

	/**
	 * 13 * 21 = 273 points giving 240 quads; the small sphere has 35 points and 24 quads.
	 */
	private static final UnitSphere FINE_SPHERE = new UnitSphere(12, 20);
	private static final UnitSphere SMALL_SPHERE = new UnitSphere(4, 6);

	public static void sphere(VertexConsumer consumer, PoseStack poseStack,
			float sx, float sy, float sz, int rgb, float alpha) {
		drawSphere(consumer, poseStack, FINE_SPHERE, sx, sy, sz, rgb, alpha);
	}

	public static void smallSphere(VertexConsumer consumer, PoseStack poseStack, float radius, int rgb, float alpha) {
		drawSphere(consumer, poseStack, SMALL_SPHERE, radius, radius, radius, rgb, alpha);
	}

	private static void drawSphere(VertexConsumer consumer, PoseStack poseStack, UnitSphere s,
			float sx, float sy, float sz, int rgb, float alpha) {
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normal = poseStack.m_85850_().m_252943_();
		float r = red(rgb);
		float g = green(rgb);
		float b = blue(rgb);
		int row = s.lon + 1;
		for (int i = 0; i < s.lat; i++) {
			for (int j = 0; j < s.lon; j++) {
				// Corners of cell (i, j): with row = 21, i = 0, j = 0 gives a = 0, bIdx = 1, c =
				// 22, d = 21, emitted as a, d, c, bIdx.
				int a = i * row + j;
				int bIdx = a + 1;
				int c = a + row + 1;
				int d = a + row;
				sphereVertex(consumer, pose, normal, s, a, sx, sy, sz, r, g, b, alpha);
				sphereVertex(consumer, pose, normal, s, d, sx, sy, sz, r, g, b, alpha);
				sphereVertex(consumer, pose, normal, s, c, sx, sy, sz, r, g, b, alpha);
				sphereVertex(consumer, pose, normal, s, bIdx, sx, sy, sz, r, g, b, alpha);
			}
		}
	}

	private static void sphereVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, UnitSphere s,
			int k, float sx, float sy, float sz, float r, float g, float b, float alpha) {
		// Position is scaled per axis, while the normal stays the unscaled unit-sphere point.
		vertex(consumer, pose, normal,
				s.x[k] * sx, s.y[k] * sy, s.z[k] * sz, r, g, b, alpha, s.x[k], s.y[k], s.z[k]);
	}

	private static final int RING_SEGMENTS = 48;
	private static final int RING_SIDES = 6;
	/**
	 * Tables hold one extra entry at angle 2π so index i + 1 or j + 1 at the end closes the loop
	 * without a modulo.
	 */
	private static final float[] RING_COS = new float[RING_SEGMENTS + 1];
	private static final float[] RING_SIN = new float[RING_SEGMENTS + 1];
	private static final float[] TUBE_COS = new float[RING_SIDES + 1];
	private static final float[] TUBE_SIN = new float[RING_SIDES + 1];

	static {
		for (int i = 0; i <= RING_SEGMENTS; i++) {
			double a = 2 * Math.PI * i / RING_SEGMENTS;
			RING_COS[i] = (float) Math.cos(a);
			RING_SIN[i] = (float) Math.sin(a);
		}
		for (int i = 0; i <= RING_SIDES; i++) {
			double a = 2 * Math.PI * i / RING_SIDES;
			TUBE_COS[i] = (float) Math.cos(a);
			TUBE_SIN[i] = (float) Math.sin(a);
		}
	}

	/** Torus in the current pose's XY plane (Z is the pose normal). */
	public static void ring(VertexConsumer consumer, PoseStack poseStack,
			float radius, float tube, int rgb, float alpha) {
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normal = poseStack.m_85850_().m_252943_();
		float r = red(rgb);
		float g = green(rgb);
		float b = blue(rgb);
		// 48 segments times 6 sides gives 288 quads per ring.
		for (int i = 0; i < RING_SEGMENTS; i++) {
			for (int j = 0; j < RING_SIDES; j++) {
				ringVertex(consumer, pose, normal, i, j, radius, tube, r, g, b, alpha);
				ringVertex(consumer, pose, normal, i + 1, j, radius, tube, r, g, b, alpha);
				ringVertex(consumer, pose, normal, i + 1, j + 1, radius, tube, r, g, b, alpha);
				ringVertex(consumer, pose, normal, i, j + 1, radius, tube, r, g, b, alpha);
			}
		}
	}

	private static void ringVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, int i, int j,
			float radius, float tube, float r, float g, float b, float alpha) {
		float nx = RING_COS[i] * TUBE_COS[j];
		float ny = RING_SIN[i] * TUBE_COS[j];
		float nz = TUBE_SIN[j];
		// Distance from the ring centre: j = 0 (cosine 1) gives radius + tube, the outer edge, and
		// j = 3 (cosine -1) gives radius - tube, the inner edge.
		float d = radius + tube * TUBE_COS[j];
		vertex(consumer, pose, normal, RING_COS[i] * d, RING_SIN[i] * d, tube * TUBE_SIN[j],
				r, g, b, alpha, nx, ny, nz);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
			float x, float y, float z, float red, float green, float blue, float alpha,
			float nx, float ny, float nz) {
		// Position goes through the pose matrix and the normal through the normal matrix, so
		// shapes follow the caller's transforms.
		consumer.m_252986_(pose, x, y, z)
				.m_85950_(red, green, blue, alpha)
				.m_7421_(0.5F, 0.5F)
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(FULL_BRIGHT_UV)
				.m_252939_(normal, nx, ny, nz)
				.m_5752_();
	}

	private static float red(int rgb) {
		// Bits above the low 24 are masked off; FOAM 0xDFF8FF gives red 223 / 255 ≈ 0.875.
		return ((rgb >> 16) & 0xFF) / 255.0F;
	}

	private static float green(int rgb) {
		return ((rgb >> 8) & 0xFF) / 255.0F;
	}

	private static float blue(int rgb) {
		return (rgb & 0xFF) / 255.0F;
	}
}
