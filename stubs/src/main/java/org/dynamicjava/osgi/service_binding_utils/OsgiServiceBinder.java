/*
 * Stand-in for the OSGi service binding utilities, which no registry serves: binds services to a
 * consumer's setter through an OSGi ServiceTracker.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Calls a consumer's setter whenever the services of a filter come or go: a setter that takes an
 * array gets all current services (an empty array when none is left), a setter that takes one
 * service gets the best-ranked one, or null when none is left.
 */
public class OsgiServiceBinder {

    private static final Logger LOG = Logger.getLogger(OsgiServiceBinder.class.getName());

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    /**
     * Opens the binding; it lasts as long as the framework.
     */
    public void bind(Object consumer, String setterName, ServiceFilter filter) {
        Method setter = findSetter(consumer.getClass(), setterName);
        ServiceTracker<Object, Object> tracker;
        try {
            tracker = new ServiceTracker<>(context, context.createFilter(filter.getFilter()), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    // The tracker holds the service only once this method has returned.
                    SortedMap<ServiceReference<Object>, Object> services = current(this);
                    services.put(reference, service);
                    update(services, consumer, setter);
                    return service;
                }

                @Override
                public void modifiedService(ServiceReference<Object> reference, Object service) {
                    update(current(this), consumer, setter);
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    super.removedService(reference, service);
                    update(current(this), consumer, setter);
                }
            };
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException(filter.getFilter(), ex);
        }
        tracker.open(true);
    }

    /**
     * @return the services the tracker holds, the best ranked first
     */
    private static SortedMap<ServiceReference<Object>, Object> current(ServiceTracker<Object, Object> tracker) {
        SortedMap<ServiceReference<Object>, Object> services = new TreeMap<>(Collections.reverseOrder());
        services.putAll(tracker.getTracked());
        return services;
    }

    private static void update(SortedMap<ServiceReference<Object>, Object> services, Object consumer,
            Method setter) {
        Class<?> type = setter.getParameterTypes()[0];
        Object argument;
        if (type.isArray()) {
            argument = Array.newInstance(type.getComponentType(), services.size());
            int i = 0;
            for (Object service : services.values()) {
                Array.set(argument, i++, service);
            }
        } else {
            argument = services.isEmpty() ? null : services.get(services.firstKey());
        }
        try {
            setter.invoke(consumer, argument);
        } catch (ReflectiveOperationException ex) {
            LOG.log(Level.SEVERE, "Failed to call " + setter, ex);
        }
    }

    private static Method findSetter(Class<?> type, String setterName) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new IllegalArgumentException("No public setter " + setterName + " on " + type.getName());
    }
}
