/*
 * Delivers a posted event to annotated methods of registered objects by reflection. register and
 * unregister edit a shared list under the bus's lock. post switches to the main thread through
 * mainHandler when it is called from another thread. deliver then copies the list and scans each
 * target's class chain for Subscriber methods whose tag equals the post's tag and whose single
 * parameter fits the event, as accepts decides.
 */
package com.garlerel.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * In-process event bus: an event posted with a tag reaches every method annotated with
 * {@link Subscriber} of that tag, on a registered object, whose parameter accepts the event.
 * Methods may be private and may be declared in a superclass; delivery is on the main thread.
 */
public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    private final List<Object> subscribers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /**
     * Duplicates are found by identity, not equals, so one object is listed at most once.
     */
    public synchronized void register(Object subscriber) {
        for (Object registered : subscribers) {
            if (registered == subscriber) {
                return;
            }
        }
        subscribers.add(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        // Walks backwards so that removing index i leaves the indexes still to visit unchanged;
        // every entry identical to subscriber is removed.
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            if (subscribers.get(i) == subscriber) {
                subscribers.remove(i);
            }
        }
    }

    /**
     * A call from another thread returns at once and delivery happens later on the main thread, so
     * such a caller cannot count on subscribers having run.
     */
    public void post(final Object event, final String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        List<Object> targets;
        // Delivery works on a copy, so subscribers may register or unregister during it without
        // disturbing the loop. The contains check below skips a target that was unregistered after
        // the copy was taken.
        synchronized (this) {
            targets = new ArrayList<>(subscribers);
        }
        for (Object target : targets) {
            synchronized (this) {
                if (!subscribers.contains(target)) {
                    continue;
                }
            }
            for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    Subscriber subscriber = method.getAnnotation(Subscriber.class);
                    // A null tag never matches, since tag() is compared with equals; methods with
                    // zero or several parameters are ignored.
                    if (subscriber == null || !subscriber.tag().equals(tag) || method.getParameterTypes().length != 1
                            || !accepts(method.getParameterTypes()[0], event)) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        method.invoke(target, event);
                    } catch (Exception e) {
                        // The first failing subscriber ends this delivery: later methods and
                        // targets are not called for this event.
                        throw new RuntimeException("Subscriber " + method + " failed", e);
                    }
                }
            }
        }
    }

    private static boolean accepts(Class<?> parameter, Object event) {
        if (event == null) {
            // A null event fits any reference parameter but no primitive one.
            return !parameter.isPrimitive();
        }
        if (parameter.isPrimitive()) {
            // Only these five primitives are matched against their box types; short, byte and char
            // parameters never receive an event.
            return (parameter == boolean.class && event instanceof Boolean)
                    || (parameter == int.class && event instanceof Integer)
                    || (parameter == long.class && event instanceof Long)
                    || (parameter == double.class && event instanceof Double)
                    || (parameter == float.class && event instanceof Float);
        }
        return parameter.isInstance(event);
    }
}
