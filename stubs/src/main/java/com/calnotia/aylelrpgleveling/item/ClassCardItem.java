// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.item.ClassCardItem, only the members this mod calls.
package com.calnotia.aylelrpgleveling.item;

public class ClassCardItem {
}
