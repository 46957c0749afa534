// Stand-in for GeckoLib: software.bernie.geckolib.core.keyframe.event.data.SoundKeyframeData, only the members this mod calls.
package software.bernie.geckolib.core.keyframe.event.data;

public class SoundKeyframeData {
    private final String sound;

    public SoundKeyframeData(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
