// Stand-in for Forge: net.minecraftforge.client.event.RegisterKeyMappingsEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;

/** Fired by the host on the mod bus; the mappings go into the list it passes (then into the options). */
public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final List<KeyMapping> keyMappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) {
        this.keyMappings = keyMappings;
    }

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }
}
