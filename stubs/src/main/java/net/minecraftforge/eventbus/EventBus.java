// Stand-in for Forge: net.minecraftforge.eventbus.EventBus, only the members this mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The bus behind MinecraftForge.EVENT_BUS and the mod bus: listeners kept in priority order, then registration order. */
public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Type genericType;
        final Consumer<Event> handler;
        final Object source;
        volatile Class<?> type;

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Type genericType, Consumer<Event> handler, Object source) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.genericType = genericType;
            this.handler = handler;
            this.source = source;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) {
                addMethod(statics ? null : target, m);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge works out a plain lambda's event type when the listener is added and never calls
        // it with other events; this stub stores it with no type, so post calls it with every
        // event and learnType fixes its type from the first ClassCastException thrown at the
        // lambda's entry.
        add(new Listener(EventPriority.NORMAL, false, null, null, (Consumer<Event>) consumer, consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCancelled, eventType, null, (Consumer<Event>) consumer, consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            Class<?> type = l.type;
            if (type != null && !type.isInstance(event)) continue;
            if (l.genericType != null && !(event instanceof GenericEvent<?> g && l.genericType.equals(g.getGenericType()))) continue;
            if (type != null) {
                l.handler.accept(event);
                continue;
            }
            // Unlike Forge, an untyped listener here also runs for events of other types; a cast
            // failure at its entry is swallowed, but one thrown from inside its body is rethrown.
            try {
                l.handler.accept(event);
            } catch (ClassCastException ex) {
                if (!learnType(l, ex)) throw ex;
            }
        }
        return event.isCanceled();
    }

    private void addMethod(Object instance, Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
        }
        Type generic = null;
        if (GenericEvent.class.isAssignableFrom(params[0]) && m.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
            Type arg = pt.getActualTypeArguments()[0];
            if (!(arg instanceof WildcardType)) generic = arg instanceof ParameterizedType p ? p.getRawType() : arg;
        }
        m.setAccessible(true);
        SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
        add(new Listener(a.priority(), a.receiveCanceled(), params[0], generic, e -> invoke(m, instance, e), m));
    }

    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= l.priority.ordinal()) i++;
        listeners.add(i, l);
    }

    private static void invoke(Method m, Object instance, Event e) {
        try {
            m.invoke(instance, e);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            Throwable c = ex.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error err) throw err;
            throw new RuntimeException(c);
        }
    }

    /**
     * A plain lambda listener has no declared event type: when its entry cast fails (the failing frame is
     * this bus or the consumer's own accept bridge, not its body), the cast target becomes its type.
     */
    private static boolean learnType(Listener l, ClassCastException ex) {
        StackTraceElement[] st = ex.getStackTrace();
        if (st.length == 0) return false;
        String top = st[0].getClassName();
        boolean atEntry = top.equals(EventBus.class.getName())
                || top.equals(l.source.getClass().getName()) && st[0].getMethodName().equals("accept");
        if (!atEntry) return false;
        Matcher mm = CAST_TARGET.matcher(String.valueOf(ex.getMessage()));
        if (mm.find()) {
            try {
                l.type = Class.forName(mm.group(1), false, l.source.getClass().getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // stays unresolved; the next mismatching event is skipped the same way
            }
        }
        return true;
    }
}
