// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.client;

public class NpcNotorietyPagePanel {
}
