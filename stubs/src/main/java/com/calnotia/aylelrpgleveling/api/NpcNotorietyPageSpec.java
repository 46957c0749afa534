// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an NPC's notoriety page shows: how points are earned, points per rarity, greeting milestones. */
public record NpcNotorietyPageSpec(List<Line> earnLines, Map<String, Long> rarityPoints, int[] greetingMilestones) {

    /** One "how to earn" line: a translation key, and whether it describes fusions. */
    public record Line(String translationKey, boolean fusion) {
        public static Line of(String translationKey) {
            return new Line(translationKey, false);
        }
    }

    public static Line fusionEarnLine(String translationKey) {
        return new Line(translationKey, true);
    }

    /** Points given per item of each rarity family (the stand-in's doubling ladder). */
    public static Map<String, Long> commonRarityPoints() {
        Map<String, Long> points = new LinkedHashMap<>();
        String[] families = {"BASIQUE", "COMMUN", "COMMUN_RARE", "RARE", "LEGENDAIRE", "MYTHIQUE", "DIVIN"};
        for (int i = 0; i < families.length; i++) points.put(families[i], 1L << i);
        return points;
    }

    public static NpcNotorietyPageSpec withGreetingMilestones(List<Line> earnLines, Map<String, Long> rarityPoints,
                                                              int[] milestones) {
        return new NpcNotorietyPageSpec(List.copyOf(earnLines), Map.copyOf(rarityPoints), milestones.clone());
    }
}
