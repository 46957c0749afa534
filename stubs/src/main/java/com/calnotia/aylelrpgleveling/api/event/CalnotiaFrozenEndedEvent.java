// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

public class CalnotiaFrozenEndedEvent {
}
