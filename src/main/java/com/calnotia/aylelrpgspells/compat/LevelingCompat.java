/*
 * Client-only wiring into the leveling API: it registers the grimoire tab, routes fear-state
 * events and end-of-tick updates to the spell animations, supplies the local player's summon list,
 * and clears the client Mornesprit cache on login and logout. The summon list is a cached list
 * that is rebuilt only when the client-own version counter changes or a tracked spirit's level,
 * mana or max mana changes. Mana values are compared in tenths, rounded to integers. Calling
 * register again would add a second set of listeners.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFearStateClientEvent;
import com.calnotia.aylelrpgspells.client.SpellCastAnimations;
import com.calnotia.aylelrpgspells.entity.MornespritEntity;
import com.calnotia.aylelrpgspells.gui.SpellGrimoirePage;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Couche d'intégration client avec <b>CalnotiaRPGLeveling</b> : onglet du grimoire,
 * animations de Peur et liste des invocations du joueur local.
 */
@OnlyIn(Dist.CLIENT)
public class LevelingCompat {

    /**
     * Each optional hook sits in its own try that catches Throwable, including linkage errors from
     * a missing API class or method, so only that feature is lost. The grimoire tab and the
     * login/logout listeners are outside any try, so a failure there propagates.
     */
    public static void register() {
        // L'onglet « Sorts » du carnet de classe.
        CalnotiaRPGAPI.registerGrimoireTab(SpellGrimoirePage.INSTANCE);

        // Animations de sort liées à la Peur : l'état reçu et le tick client sont routés
        // vers l'animateur. Try distinct pour ne pas éteindre les autres crochets.
        try {
            MinecraftForge.EVENT_BUS.addListener((CalnotiaFearStateClientEvent event) ->
                    SpellCastAnimations.onFearState(event.getEntity(), event.getTicks()));
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                // Only the END phase advances the fear animation, so it moves once per client
                // tick, not once per phase.
                if (event.phase == TickEvent.Phase.END) {
                    SpellCastAnimations.tickFear();
                }
            });
        } catch (Throwable ignored) {
            // API sans cet événement : pas d'animation de Peur.
        }

        // Liste des invocations propres au joueur local.
        try {
            CalnotiaRPGAPI.registerClientOwnCompanionSource(LevelingCompat::ownSummons);
        } catch (Throwable ignored) {
            // API sans ce crochet : la section « Invocations » reste vide.
        }
        // Connexion/déconnexion : le cache client des Mornesprits repart de zéro.
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingIn event) -> MornespritEntity.clearClientOwn());
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> MornespritEntity.clearClientOwn());
    }

    /** Entrées de compagnons renvoyées par {@link #ownSummons()}, reconstruites seulement au besoin. */
    private static final List<CalnotiaRPGAPI.PartyCompanionInfo> OWN_SUMMONS = new ArrayList<>();

    /** Version de la liste client des Mornesprits à laquelle {@link #OWN_SUMMONS} est à jour. */
    private static int ownSummonsVersion = -1;

    /** Niveau de sort de chaque Mornesprit, par slot — détecte un changement de niveau. */
    private static final int[] OWN_LEVELS = new int[8];

    /** Mana de chaque Mornesprit (dixièmes de PM), par slot — détecte un changement de mana. */
    private static final int[] OWN_MANA = new int[8];

    /** Mana max de chaque Mornesprit (dixièmes de PM), par slot. */
    private static final int[] OWN_MANA_MAX = new int[8];

    /**
     * Les Mornesprits invoqués par le joueur local. La liste n'est reconstruite que lorsque la
     * version client, un niveau ou un mana change.
     */
    private static List<CalnotiaRPGAPI.PartyCompanionInfo> ownSummons() {
        List<MornespritEntity> spirits = MornespritEntity.clientOwn();
        // A version mismatch forces a rebuild on its own; the stored version starts at -1.
        boolean changed = ownSummonsVersion != MornespritEntity.clientOwnVersion();
        if (!changed) {
            // Only the first eight spirits have slots, so a change in a ninth or later spirit is
            // seen only when the version also changes.
            for (int i = 0; i < spirits.size() && i < OWN_LEVELS.length; i++) {
                MornespritEntity spirit = spirits.get(i);
                // Mana is compared as Math.round(value * 10f), so a change of less than a tenth
                // can go unseen: 12.34 and 12.26 both give 123, while 12.24 gives 122 and triggers
                // a rebuild.
                if (OWN_LEVELS[i] != spirit.getSpellLevel()
                        || OWN_MANA[i] != Math.round(spirit.getMana() * 10f)
                        || OWN_MANA_MAX[i] != Math.round(spirit.getMaxMana() * 10f)) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            // The rebuild clears and refills the same list instance, so a caller holding the
            // returned list sees it change in place.
            OWN_SUMMONS.clear();
            for (int i = 0; i < spirits.size(); i++) {
                MornespritEntity spirit = spirits.get(i);
                int level = spirit.getSpellLevel();
                // The guard keeps the slot writes within eight entries, while every spirit still
                // gets a list entry.
                if (i < OWN_LEVELS.length) {
                    OWN_LEVELS[i] = level;
                    OWN_MANA[i] = Math.round(spirit.getMana() * 10f);
                    OWN_MANA_MAX[i] = Math.round(spirit.getMaxMana() * 10f);
                }
                // Nom vide : l'entrée est désignée par son espèce.
                OWN_SUMMONS.add(new CalnotiaRPGAPI.PartyCompanionInfo(spirit, "",
                        "entity.aylelrpgspells.mornesprit",
                        level, spirit.getMana(), spirit.getMaxMana()));
            }
            // The version is stored only after the list and slots are rebuilt.
            ownSummonsVersion = MornespritEntity.clientOwnVersion();
        }
        return OWN_SUMMONS;
    }
}
