// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.VertexFormat, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public enum Mode {
        TRIANGLES, TRIANGLE_FAN, QUADS
    }
}
