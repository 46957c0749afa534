// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.GeoBone, only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A named bone with its pivot (model pixels) and the rotation/position/scale set on it. */
public class GeoBone implements CoreGeoBone {
    private final String name;
    private final float pivotX, pivotY, pivotZ;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX, rotY, rotZ;
    private float posX;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean trackingMatrices;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    @Override
    public void setRotX(float value) {
        rotX = value;
    }

    @Override
    public void setRotY(float value) {
        rotY = value;
    }

    @Override
    public void setRotZ(float value) {
        rotZ = value;
    }

    @Override
    public void setPosX(float value) {
        posX = value;
    }

    @Override
    public void setScaleX(float value) {
        scaleX = value;
    }

    @Override
    public void setScaleY(float value) {
        scaleY = value;
    }

    @Override
    public void setScaleZ(float value) {
        scaleZ = value;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public boolean isTrackingMatrices() {
        return trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    /** Pivot plus X offset, in blocks relative to the entity origin (no pose matrices are computed). */
    public Vector3d getLocalPosition() {
        // Rotation, scale, parent bones and trackingMatrices never change this result, unlike
        // GeckoLib, which takes it from the posed matrix its renderer stores while matrices are
        // tracked; e.g. pivotX 8 with posX 8 gives x = 16 / 16.0 = 1.0.
        return new Vector3d((pivotX + posX) / 16.0, pivotY / 16.0, pivotZ / 16.0);
    }
}
