/*
 * Immutable value holding a symbol id, variant, title and prefix. Equality and hash code cover all
 * four fields, so equal summaries collapse to one entry in hash-based sets and maps.
 */
package se.pelrabex.mt.publish.report.generator;

import java.util.Objects;

import se.pelrabex.extensions.type.SymbolVariant;

public class SymbolSummary {
    private final long symbolID;
    private final SymbolVariant variant;
    private final String title;
    private final String prefix;

    public SymbolSummary(long symbolID, SymbolVariant variant, String title, String prefix) {
        this.symbolID = symbolID;
        this.variant = variant;
        this.title = title;
        this.prefix = prefix;
    }

    public long getSymbolID() {
        return symbolID;
    }

    public SymbolVariant getVariant() {
        return variant;
    }

    public String getTitle() {
        return title;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit id into an int by XORing its upper and lower halves, the same formula
        // Long.hashCode uses.
        hash = 97 * hash + (int) (this.symbolID ^ (this.symbolID >>> 32));
        // Objects.hashCode gives 0 for a null field, and Objects.equals below treats two nulls as
        // equal.
        hash = 97 * hash + Objects.hashCode(this.variant);
        hash = 97 * hash + Objects.hashCode(this.title);
        hash = 97 * hash + Objects.hashCode(this.prefix);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a SymbolSummary.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SymbolSummary other = (SymbolSummary) obj;
        if (this.symbolID != other.symbolID) {
            return false;
        }
        if (!Objects.equals(this.variant, other.variant)) {
            return false;
        }
        if (!Objects.equals(this.title, other.title)) {
            return false;
        }
        if (!Objects.equals(this.prefix, other.prefix)) {
            return false;
        }
        return true;
    }
    
    
}
