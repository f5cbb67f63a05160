/*
 * Stand-in for the OSGi service binding utilities, which no registry serves: the filter that a
 * binding selects its services with.
 */
package org.dynamicjava.osgi.service_binding_utils;

/**
 * An OSGi filter expression that selects the services of one binding.
 */
public class ServiceFilter {

    private final String filter;

    /**
     * @param interfaceName the service interface; selects every service registered under it
     */
    public ServiceFilter(String interfaceName) {
        this.filter = "(objectClass=" + interfaceName + ")";
    }

    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter(interfaceName);
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return filter;
    }
}
