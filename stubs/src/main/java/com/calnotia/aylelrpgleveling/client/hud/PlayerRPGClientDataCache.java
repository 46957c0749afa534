// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache, only the members this mod calls.
package com.calnotia.aylelrpgleveling.client.hud;

public class PlayerRPGClientDataCache {
}
