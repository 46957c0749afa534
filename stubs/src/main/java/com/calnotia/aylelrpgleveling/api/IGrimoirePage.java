// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.IGrimoirePage, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

public interface IGrimoirePage {
}
