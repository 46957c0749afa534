// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.BakedGeoModel, only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The bones of one geometry file: names, parents and pivots; no cubes. */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones = new ArrayList<>();
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Map<String, GeoBone> bonesByName() {
        return bones;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }

    /** Reads assets/&lt;namespace&gt;/&lt;path&gt; from the class path; a missing file gives a model without bones. */
    public static BakedGeoModel load(String namespace, String path) {
        BakedGeoModel model = new BakedGeoModel();
        String resource = "assets/" + namespace + "/" + path;
        // Read from the class path, not through the game's resource manager as GeckoLib loads
        // geometry, so resource packs cannot replace the file.
        try (InputStream in = BakedGeoModel.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return model;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) return model;
            JsonArray boneList = geometries.get(0).getAsJsonObject().getAsJsonArray("bones");
            if (boneList == null) return model;
            Map<GeoBone, String> parents = new LinkedHashMap<>();
            for (JsonElement e : boneList) {
                JsonObject b = e.getAsJsonObject();
                JsonArray pivot = b.getAsJsonArray("pivot");
                // The pivot is kept exactly as written and the bone's own rotation entry is never
                // read, unlike GeckoLib's baking, which negates the X pivot and applies that
                // initial rotation.
                GeoBone bone = new GeoBone(b.get("name").getAsString(),
                        pivot == null ? 0 : pivot.get(0).getAsFloat(),
                        pivot == null ? 0 : pivot.get(1).getAsFloat(),
                        pivot == null ? 0 : pivot.get(2).getAsFloat());
                model.bones.put(bone.getName(), bone);
                parents.put(bone, b.has("parent") ? b.get("parent").getAsString() : null);
            }
            parents.forEach((bone, parent) -> {
                GeoBone p = parent == null ? null : model.bones.get(parent);
                (p == null ? model.topLevelBones : p.getChildBones()).add(bone);
            });
        } catch (Exception e) {
            throw new IllegalStateException("Bad geometry file " + resource, e);
        }
        return model;
    }
}
