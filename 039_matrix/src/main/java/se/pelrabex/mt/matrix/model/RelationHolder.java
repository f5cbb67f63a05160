/*
 * Value key for a relation between two symbols, held as their numeric ids and optionally tied to a
 * model UUID. Order matters: from is compared with from, and to with to.
 */
package se.pelrabex.mt.matrix.model;

import se.pelrabex.extensions.store.MTSymbolHeader;

public class RelationHolder {

    private final long from;
    private final long to;
    private final String modelUUID;

    public RelationHolder(long from, long to, String modelUUID) {
        this.from = from;
        this.to = to;
        this.modelUUID = modelUUID;
    }

    public RelationHolder(MTSymbolHeader from, MTSymbolHeader to, String modelUUID) {
        this.from = from.getID();
        this.to = to.getID();
        this.modelUUID = modelUUID;
    }

    /**
     * Hashes only from and to, folding each long's high and low halves together. This keeps equal
     * holders on the same hash even when one of them has a null model UUID.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + (int) (this.from ^ (this.from >>> 32));
        hash = 59 * hash + (int) (this.to ^ (this.to >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RelationHolder other = (RelationHolder) obj;
        if (this.from != other.from) {
            return false;
        }
        if (this.to != other.to) {
            return false;
        }
        // A null model UUID on either side matches any model, so (1, 2, null) equals (1, 2, "m");
        // two different non-null UUIDs do not match.
        if (modelUUID != null
                && other.modelUUID != null
                && !modelUUID.equals(other.modelUUID)) {
            return false;
        }

        return true;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public String getModelUUID() {
        return modelUUID;
    }

}
