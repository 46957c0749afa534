// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

public class CalnotiaStealthActionFailedEvent {
}
