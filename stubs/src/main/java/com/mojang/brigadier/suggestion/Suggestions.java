// Stand-in for brigadier: com.mojang.brigadier.suggestion.Suggestions, only the members this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = list; }

    public List<String> getList() { return list; }
}
