// Stand-in for Minecraft: net.minecraft.core.Holder, only the members this mod calls.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** direct */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    final class Direct<T> implements Holder<T> {
        private final T value;

        public Direct(T value) { this.value = value; }

        @Override public T m_203334_() { return value; }
    }
}
