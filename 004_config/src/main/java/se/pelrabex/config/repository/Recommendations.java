/*
 * Holds recommendation entries keyed by source symbol, each listing target symbols with their
 * allowed relations, plus a forced flag. Lookups by source and target create missing entries on
 * demand, so a lookup never returns null. Default handling is passed down: setAsDefault and
 * resetToDefault walk every source entry, and the default check asks each target entry whether it
 * is unchanged.
 */
package se.pelrabex.config.repository;

import java.util.ArrayList;
import java.util.List;

public class Recommendations extends RepositoryPreference implements IRecommendations {
    private boolean forced;
    private List<FromRecommendation> recommendations;

    public Recommendations(boolean forced) {
        this.forced = forced;
        this.recommendations = new ArrayList<>();
    }

    void setAsDefault() {
        for (FromRecommendation fromRec : this.recommendations) {
            fromRec.setAsDefault();
        }
    }

    @Override
    public boolean isForced() {
        return this.forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Returns the live list, so entries that callers add here are seen by later lookups.
     */
    public List<FromRecommendation> getRecommendations() {
        return this.recommendations;
    }

    /**
     * Get-or-create. A matching source with a matching target returns the existing entry. A
     * matching source without that target gets a new, empty target appended. No matching source
     * appends a new source holding a new target. Only the first source with an equal symbol is
     * used. The loop returns whenever a source matches, so the code after it runs only with
     * foundFrom false.
     */
    @Override
    public ToRecommendation getRecommendation(String from, String to) {
        boolean foundFrom = false;
        for (FromRecommendation fromRec : this.recommendations) {
            if (fromRec.getFromSymbol().equals(from)) {
                foundFrom = true;
                for (ToRecommendation toRec : fromRec.getRecommendations()) {
                    if (toRec.getToSymbol().equals(to)) {
                        return toRec;
                    }
                }
                ToRecommendation toRec = new ToRecommendation(fromRec, to);
                fromRec.addRecommendation(toRec);
                return toRec;
            }
        }
        if (!foundFrom) {
            FromRecommendation fromRec = new FromRecommendation(from);
            this.recommendations.add(fromRec);
            ToRecommendation toRec = new ToRecommendation(fromRec, to);
            fromRec.addRecommendation(toRec);
            return toRec;
        } else {
            throw new RuntimeException("Should not be here.");
        }
    }

    /**
     * Looks only at entries whose source equals from, so an unknown source gives false.
     */
    public boolean hasNonDefaultFrom(String from) {
        for (FromRecommendation fromRec : this.recommendations) {
            if (fromRec.getFromSymbol().equals(from)) {
                for (ToRecommendation toRec : fromRec.getRecommendations()) {
                    if (!toRec.isDefault()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void resetToDefault() {
        for (FromRecommendation fromRec : this.recommendations) {
            fromRec.resetToDefault();
        }
        this.forced = false;
    }

    /**
     * Checks target entries only. The forced flag plays no part here, although resetToDefault also
     * clears it.
     */
    @Override
    public boolean isDefault() {
        for (FromRecommendation from : this.recommendations) {
            for (ToRecommendation to : from.getRecommendations()) {
                if (!to.isDefault()) {
                    return false;
                }
            }
        }
        return true;
    }
}
