// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.card.IClassCard, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.card;

public interface IClassCard {
}
