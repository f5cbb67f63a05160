package se.pelrabex.mt.measurement;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.mt.measurement.impl.PaperSizeServiceImpl;

/**
 * The Measurement services requires an implementation of 
 * <code>PaperSizeService</code>, which is registered in this activator.
 */
public class MeasurementActivator implements BundleActivator {

    @Override
    public void start(BundleContext bc) throws Exception {
        // Registers one shared PaperSizeServiceImpl under the interface name, with no properties.
        bc.registerService(PaperSizeService.class.getName(), 
                new PaperSizeServiceImpl(), null);
    }

    /**
     * The framework unregisters this bundle's services when it stops, so nothing is released here.
     */
    @Override
    public void stop(BundleContext bc) throws Exception {
        // Nothing to do here
    }
}
