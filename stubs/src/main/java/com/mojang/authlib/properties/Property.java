// Stand-in for authlib: com.mojang.authlib.properties.Property, only the members this mod calls.
package com.mojang.authlib.properties;

/** One named value of a profile (e.g. "textures" with the base64 skin data). */
public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
