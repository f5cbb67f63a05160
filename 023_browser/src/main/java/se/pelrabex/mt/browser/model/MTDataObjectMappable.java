/*
 * Key side of MTDataObjectMappingModel: a titled object whose links to data objects can be added,
 * removed and tested.
 */
package se.pelrabex.mt.browser.model;

import se.pelrabex.extensions.store.MTDataObject;

public interface MTDataObjectMappable {

    String getTitle();

    boolean mapTo(MTDataObject dataObject);

    boolean removeMapTo(MTDataObject dataObject);

    boolean isMappedTo(MTDataObject dataObject);
}
