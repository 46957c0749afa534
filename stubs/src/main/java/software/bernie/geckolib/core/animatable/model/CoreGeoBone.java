// Stand-in for GeckoLib: software.bernie.geckolib.core.animatable.model.CoreGeoBone, only the members this mod calls.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    void setPosX(float value);

    void setScaleX(float value);

    void setScaleY(float value);

    void setScaleZ(float value);
}
