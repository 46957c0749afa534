// Stand-in for Minecraft: net.minecraft.util.Mth, only the members this mod calls.
package net.minecraft.util;

/**
 * sin and cos here call Math directly, while vanilla Mth reads them from a precomputed lookup
 * table, so values can differ slightly from the game's.
 */
public class Mth {
    /** SQRT_OF_TWO */
    public static final float f_13994_ = (float) Math.sqrt(2.0);
    /** DEG_TO_RAD */
    public static final float f_14362_ = (float) (Math.PI / 180.0);

    /** sin */
    public static float m_14031_(float x) { return (float) Math.sin(x); }
    /** cos */
    public static float m_14089_(float x) { return (float) Math.cos(x); }
    /** sqrt */
    public static float m_14116_(float x) { return (float) Math.sqrt(x); }
    /** floor(double) */
    public static int m_14107_(double x) { return (int) Math.floor(x); }
    /** floor(float) */
    public static int m_14143_(float x) { return (int) Math.floor(x); }
    /** ceil(float) */
    public static int m_14167_(float x) { return (int) Math.ceil(x); }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** rotLerp: the shortest way round from start to end */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }
}
