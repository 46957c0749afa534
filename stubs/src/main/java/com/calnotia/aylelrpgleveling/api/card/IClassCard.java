// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.card.IClassCard, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.card;

/** A class card, known by its id (e.g. "mage_eau"). */
public interface IClassCard {
    String getCardId();
}
