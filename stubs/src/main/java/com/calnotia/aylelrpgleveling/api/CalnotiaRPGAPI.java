// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

public class CalnotiaRPGAPI {
}
