// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

public class NpcNotorietyGaugeRenderer {
}
