/*
 * Carries one change to a symbol: always the symbol and the event type, plus either the new bounds
 * by vertex ID or an attribute's type and data, depending on the constructor used. The extras that
 * were not given stay null. Nothing here fires the event.
 */
package se.pelrabex.mt.store.event;

import java.util.Map;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * A change to a symbol, of the kind given by the event type.
 */
public class SymbolChangeEventImpl implements SymbolChangeEvent {

    private final MTSymbol symbol;
    private final int eventType;
    /**
     * Null unless the bounds constructor built the event; toString checks this to decide what to
     * print.
     */
    private Map<Long, Map> boundsMap;
    private MTAttributeType attributeType;
    private String attributeData;

    public SymbolChangeEventImpl(MTSymbol symbol, int eventType) {
        this.symbol = symbol;
        this.eventType = eventType;
    }

    /**
     * @param boundsMap the new bounds, by vertex ID
     */
    public SymbolChangeEventImpl(MTSymbol symbol, Map<Long, Map> boundsMap, int eventType) {
        // Chaining to the base constructor sets the two final fields once, so each constructor
        // adds only its own extras.
        this(symbol, eventType);
        this.boundsMap = boundsMap;
    }

    /**
     * @param attributeType the attribute that changed
     * @param attributeData its new data
     */
    public SymbolChangeEventImpl(MTSymbol symbol, MTAttributeType attributeType, String attributeData,
            int eventType) {
        this(symbol, eventType);
        this.attributeType = attributeType;
        this.attributeData = attributeData;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SymbolChangeEvent[").append(eventType);
        sb.append(", symbol=").append(symbol == null ? null : symbol.getUUID());
        // Only the extras that were set are printed. For bounds only the vertex IDs appear, for
        // example "SymbolChangeEvent[3, symbol=u1, bounds=[7, 9]]".
        if (boundsMap != null) {
            sb.append(", bounds=").append(boundsMap.keySet());
        }
        if (attributeType != null) {
            sb.append(", attribute=").append(attributeType.getUUID()).append('=').append(attributeData);
        }
        return sb.append(']').toString();
    }
}
