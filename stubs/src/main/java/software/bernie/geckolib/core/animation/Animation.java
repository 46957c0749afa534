// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.Animation, only the members this mod calls.
package software.bernie.geckolib.core.animation;

/** Only the loop types that RawAnimation stages carry; no keyframe data is loaded here. */
public final class Animation {
    private Animation() {
    }

    public enum LoopType { DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
}
