// Stand-in for authlib: com.mojang.authlib.properties.PropertyMap, only the members this mod calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The properties of a profile: several values may share a name (the library uses a Guava multimap). */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String name, Property property) { return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property); }

    public boolean containsKey(String name) { return map.containsKey(name); }

    public Collection<Property> get(String name) { return map.getOrDefault(name, List.of()); }
}
