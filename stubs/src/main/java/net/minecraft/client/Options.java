// Stand-in for Minecraft (client): net.minecraft.client.Options, only the members this mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

/** The vanilla movement keys the mod reads, the camera type and the attack indicator option. */
public class Options {
    /** keyJump, keyShift */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }
}
