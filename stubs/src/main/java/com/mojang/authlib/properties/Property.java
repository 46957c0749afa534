// Stand-in for authlib: com.mojang.authlib.properties.Property, only the members this mod calls.
package com.mojang.authlib.properties;

public class Property {
}
