/*
 * Records, for one source and target symbol pair, which relation types are allowed and which of
 * them is the default, plus a snapshot for restoring defaults. Every edit clears the isDefault
 * flag, even an edit that leaves the content unchanged. setAsDefault stores a copy of the current
 * state and resetToDefault restores from that copy.
 */
package se.pelrabex.config.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ToRecommendation extends RepositoryPreference implements IRecommendation {
    private FromRecommendation fromRec;
    private String toSymbol;
    private Set<String> allowedRelations;
    private String defaultRelation;
    /**
     * A new instance counts as default, with no relations and no default relation.
     */
    private boolean isDefault = true;
    private Set<String> defaultAllowedRelations = new HashSet<>();
    private String defaultDefaultRelation;

    public ToRecommendation(FromRecommendation fromRec, String toSymbol) {
        this.allowedRelations = new HashSet<>();
        this.fromRec = fromRec;
        this.toSymbol = toSymbol;
    }

    @Override
    public boolean isDefault() {
        return this.isDefault;
    }

    public void setDefault(boolean def) {
        this.isDefault = def;
    }

    public void clear() {
        this.allowedRelations.clear();
        this.defaultRelation = null;
        this.isDefault = false;
    }

    @Override
    public boolean isEmpty() {
        return this.allowedRelations.isEmpty();
    }

    /**
     * An empty set is left untouched. Otherwise unavailable relations are dropped. If the default
     * was dropped, it is replaced by whichever element the set iterator yields first, since
     * HashSet order is unspecified. If no relations remain, the default becomes null. The
     * isDefault flag is not changed here.
     */
    public void validateRelations(Set<String> availableRelations) {
        if (!isEmpty()) {
            Iterator<String> it = this.allowedRelations.iterator();
            while (it.hasNext()) {
                if (!availableRelations.contains(it.next())) {
                    it.remove();
                }
            }
            if (!this.allowedRelations.contains(this.defaultRelation)) {
                this.defaultRelation = null;
            }
            if (this.defaultRelation == null && !this.allowedRelations.isEmpty()) {
                //set the first available
                this.defaultRelation = this.allowedRelations.iterator().next();
            }
        }
    }

    /**
     * Stores a copy of the set, so later edits to the allowed relations do not alter the snapshot.
     */
    void setAsDefault() {
        this.isDefault = true;
        this.defaultAllowedRelations = new HashSet<>(this.allowedRelations);
        this.defaultDefaultRelation = this.defaultRelation;
    }

    public String getToSymbol() {
        return this.toSymbol;
    }

    /**
     * The first relation added becomes the default.
     */
    public void addAllowedRelation(String relation) {
        this.allowedRelations.add(relation);
        if (this.defaultRelation == null) {
            this.defaultRelation = relation;
        }
        this.isDefault = false;
    }

    /**
     * Removing the default relation promotes an arbitrary remaining relation, or sets null when
     * the set is empty.
     */
    public void removeAllowedRelation(String relation) {
        this.allowedRelations.remove(relation);
        if (relation.equals(this.defaultRelation)) {
            this.defaultRelation = this.allowedRelations.isEmpty() ?
                    null : this.allowedRelations.iterator().next();
        }
        this.isDefault = false;
    }

    public boolean isAllowedRelation(String relationType) {
        return this.allowedRelations.contains(relationType);
    }

    /**
     * Returns a copy. With includeDefault false, the default relation is left out.
     */
    @Override
    public List<String> getAllowedRelations(boolean includeDefault) {
        List<String> list = new ArrayList<>(this.allowedRelations);
        if (!includeDefault) {
            list.remove(getDefaultRelation());
        }
        return list;
    }

    /**
     * The new default is also added to the allowed set, so the default stays among the allowed
     * relations.
     */
    public void setDefaultRelation(String defaultRelation) {
        this.defaultRelation = defaultRelation;
        this.allowedRelations.add(defaultRelation);
        this.isDefault = false;
    }

    /**
     * Restores the relations stored by the last call to setAsDefault.
     */
    public void resetToDefault() {
        this.isDefault = true;
        // Copies the snapshot so that later edits cannot change it. Before any setAsDefault, this
        // gives an empty set and a null default.
        this.allowedRelations = new HashSet<>(this.defaultAllowedRelations);
        this.defaultRelation = this.defaultDefaultRelation;
    }

    @Override
    public String getDefaultRelation() {
        return this.defaultRelation;
    }

    public FromRecommendation getFromRecommendation() {
        return this.fromRec;
    }
}
