// Stand-in for brigadier: com.mojang.brigadier.context.CommandContext, only the members this mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source running a command and the argument values parsed from its input, by argument name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = clazz == int.class ? Integer.class : clazz;
        if (!boxed.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        return (V) value;
    }
}
