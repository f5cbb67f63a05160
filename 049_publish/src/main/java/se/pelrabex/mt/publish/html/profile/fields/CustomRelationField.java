/*
 * Lets a field offer a set of MTList relations and hold the one chosen.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.List;

import se.pelrabex.extensions.store.MTList;

public interface CustomRelationField {

	public List<MTList> getAvailableRelations();

	public MTList getSelectedRelation();

	public void setSelectedRelation(MTList relation);

}
