/*
 * A filter that can also render itself as a BooM expression string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

public interface MTAttributeServerFilter
extends MTAttributeFilter {

    String getBooMExpression();

}
