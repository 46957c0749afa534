// Stand-in for GeckoLib: software.bernie.geckolib.core.object.Color, only the members this mod calls.
package software.bernie.geckolib.core.object;

/** A packed ARGB colour. */
public record Color(int argbInt) {
    public static final Color WHITE = ofRGBA(255, 255, 255, 255);

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return ofRGBA(channel(red), channel(green), channel(blue), channel(alpha));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    public float getRedFloat() {
        return (argbInt >> 16 & 0xFF) / 255f;
    }

    public float getGreenFloat() {
        return (argbInt >> 8 & 0xFF) / 255f;
    }

    public float getBlueFloat() {
        return (argbInt & 0xFF) / 255f;
    }

    public float getAlphaFloat() {
        return (argbInt >>> 24) / 255f;
    }
}
