// Stand-in for Forge: net.minecraftforge.client.event.InputEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {
    /** Posted by the host when a key is pressed or released (GLFW key, scan code, action, modifiers), after the key mappings were updated. */
    public static class Key extends InputEvent {
        public Key(int key, int scanCode, int action, int modifiers) {
        }
    }
}
