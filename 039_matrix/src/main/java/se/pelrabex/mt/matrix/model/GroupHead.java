package se.pelrabex.mt.matrix.model;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * Wrapper class for entities used as group heads. Entity heads can be
 * symbols, models, documents and users; title, icon, id and type are looked
 * up through {@link EntityAccess}, partly by "duck typing" (entities with the
 * same method "getTitle(MTLanguageHeader)" behave the same way).
 */
class GroupHead {
	private final Object entity;
	private final MTQuery.ResultContext ctx;

	/**
	 * entity must be one of the kinds EntityAccess handles; otherwise icon, id and type calls
	 * throw IllegalArgumentException.
	 */
	public GroupHead(Object entity, MTQuery.ResultContext ctx) {
		this.entity = entity;
		this.ctx = ctx;
	}

	/**
	 * Always null, so a title that EntityAccess builds by reflecting on a GroupHead carries no
	 * prefix.
	 */
	public String getPrefix() { return null; }

	public String getTitle(MTLanguageHeader lang) {
		return EntityAccess.getTitle(entity, lang);
	}

	public Icon getIcon(DrawableIconFactory icons) {
		return EntityAccess.getIcon(entity, icons);
	}

	public String getID() {
		return EntityAccess.getID(entity);
	}

	public String getTypeString() {
		return EntityAccess.getTypeString(entity);
	}
}
