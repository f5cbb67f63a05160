/*
 * Builds the built-in stored list definitions on demand from fixed ids. getList matches a list id
 * against the public UUID constants, picks one of the XML query templates, fills in the sort
 * language and hands the id, title, query and column filter to createList. createList copies these
 * into a new StoredQuery. Nothing is cached, so each call returns a fresh object. Any id that is
 * not one of the five constants yields null.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import java.util.UUID;

/**
 * Builtin lists, i.e. Models, Objects, Documents, etc
 */
public class FixedLists
{
	/**
	 * These ids are the only values getList recognises; callers must pass one of them unchanged to
	 * get a list.
	 */
	public static final UUID MODELS = UUID.fromString("915ff87d-cc37-4776-a7f1-516b58e966b6");
	public static final UUID OBJECTS = UUID.fromString("7e23fbf4-61bf-45c1-8ae9-7249cce32c41");
	public static final UUID DOCUMENTS = UUID.fromString("99f47d89-1bc5-40ff-bd10-53121642f101");
	public static final UUID TRASH_CAN = UUID.fromString("bc943311-9b09-4587-8b74-4bd405604b91");
	public static final UUID MAINTENANCE = UUID.fromString("0bed2852-a2cf-4523-9c83-6c7a80b85956");

	/**
	 * The {{SORT_LANGUAGE}} token is replaced by the caller's language id, so the element becomes
	 * "<language uuid>|en" with the literal "|en" kept after it.
	 */
	private static final String MODELS_QUERY =
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<query>\n" +
"	<sub-query query-type=\"se.pelrabex.mt.store.MTModelQueryImpl\" result-type=\"se.pelrabex.extensions.store.MTModel\">\n" +
"		<contexts/>\n" +
"		<select-all>true</select-all>\n" +
"		<select-favorites>false</select-favorites>\n" +
"		<select-subset>false</select-subset>\n" +
"		<owning-subset>false</owning-subset>\n" +
"		<only-locked-revisions>false</only-locked-revisions>\n" +
"		<include-initial-revisions>false</include-initial-revisions>\n" +
"		<sort-column>TITLE</sort-column>\n" +
"		<ascending>true</ascending>\n" +
"		<sort-language>{{SORT_LANGUAGE}}|en</sort-language>\n" +
"		<sort-locale>en-US</sort-locale>\n" +
"	</sub-query>\n" +
"</query>";

	private static final String OBJECTS_QUERY =
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<query>\n" +
"	<sub-query query-type=\"se.pelrabex.mt.store.MTSymbolQueryImpl\" result-type=\"se.pelrabex.extensions.store.MTSymbol\">\n" +
"		<contexts/>\n" +
"		<select-all>true</select-all>\n" +
"		<select-unused>false</select-unused>\n" +
"		<only-locked-revisions>false</only-locked-revisions>\n" +
"		<include-initial-revisions>false</include-initial-revisions>\n" +
"		<sort-column>TITLE</sort-column>\n" +
"		<ascending>true</ascending>\n" +
"		<sort-language>{{SORT_LANGUAGE}}|en</sort-language>\n" +
"		<sort-locale>en-US</sort-locale>\n" +
"		<in-locked-models>false</in-locked-models>\n" +
"		<include-initial-model-revisions>false</include-initial-model-revisions>\n" +
"	</sub-query>\n" +
"</query>";

	/**
	 * Unlike the other templates, this one has no sort-language token, sort-column or sort-locale,
	 * so getList uses it as is.
	 */
	private static final String DOCUMENTS_QUERY =
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<query>\n" +
"	<sub-query query-type=\"se.pelrabex.mt.store.MTDocumentSourceQueryImpl\" result-type=\"se.pelrabex.extensions.documents.Document\">\n" +
"		<contexts/>\n" +
"		<in-locked-models>false</in-locked-models>\n" +
"		<include-initial-model-revisions>false</include-initial-model-revisions>\n" +
"		<select-all>true</select-all>\n" +
"		<select-unused>false</select-unused>\n" +
"		<ascending>true</ascending>\n" +
"	</sub-query>\n" +
"</query>";

	/**
	 * Differs from OBJECTS_QUERY only in selecting unused symbols (select-all false, select-unused
	 * true) instead of all of them.
	 */
	private static final String TRASH_CAN_QUERY =
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<query>\n" +
"	<sub-query query-type=\"se.pelrabex.mt.store.MTSymbolQueryImpl\" result-type=\"se.pelrabex.extensions.store.MTSymbol\">\n" +
"		<contexts/>\n" +
"		<select-all>false</select-all>\n" +
"		<select-unused>true</select-unused>\n" +
"		<only-locked-revisions>false</only-locked-revisions>\n" +
"		<include-initial-revisions>false</include-initial-revisions>\n" +
"		<sort-column>TITLE</sort-column>\n" +
"		<ascending>true</ascending>\n" +
"		<sort-language>{{SORT_LANGUAGE}}|en</sort-language>\n" +
"		<sort-locale>en-US</sort-locale>\n" +
"		<in-locked-models>false</in-locked-models>\n" +
"		<include-initial-model-revisions>false</include-initial-model-revisions>\n" +
"	</sub-query>\n" +
"</query>";

	/**
	 * Returns a new list for a known id, or null for an unknown or null listId, since equals on a
	 * constant is false for null. A null languageId throws NullPointerException in every matched
	 * branch, because createList calls languageId.toString().
	 */
	public static StoredQuery getList(UUID listId, UUID languageId)
	{
		if (MODELS.equals(listId)) {
			// The column filter is a colon-separated list of column ids; here it has seven
			// entries, from title to subscribers.
			String filter = "title:revision:workflow-state:maintainers:reviewers:approvers:subscribers";
			String query = MODELS_QUERY.replace("{{SORT_LANGUAGE}}", languageId.toString());
			return createList(listId, languageId, "Models", query, filter);
		} else if (OBJECTS.equals(listId)) {
			String filter = "title:last-modified:attr.f21aef69-9772-49bd-b6c1-4f3e55fc3887";
			String query = OBJECTS_QUERY.replace("{{SORT_LANGUAGE}}", languageId.toString());
			return createList(listId, languageId, "Objects", query, filter);
		} else if (DOCUMENTS.equals(listId)) {
			String filter = "title";
			// No replace is needed because the documents template has no placeholder.
			String query = DOCUMENTS_QUERY;
			return createList(listId, languageId, "Documents", query, filter);
		} else if (TRASH_CAN.equals(listId)) {
			String filter = "title:last-modified:attr.f21aef69-9772-49bd-b6c1-4f3e55fc3887";
			String query = TRASH_CAN_QUERY.replace("{{SORT_LANGUAGE}}", languageId.toString());
			return createList(listId, languageId, "Trash can", query, filter);
		} else if (MAINTENANCE.equals(listId)) {
			// Maintenance uses the same filter and models query as MODELS, so the two lists differ
			// only in id and title.
			String filter = "title:revision:workflow-state:maintainers:reviewers:approvers:subscribers";
			String query = MODELS_QUERY.replace("{{SORT_LANGUAGE}}", languageId.toString());
			return createList(listId, languageId, "Maintenance", query, filter);
		}
		// Callers must handle null, since no exception is thrown for an unrecognised id.
		return null;
	}

	private static StoredQuery createList(
		UUID listId,
		UUID languageId,
		String title,
		String queryXML,
		String columnIdFilter)
	{
		StoredQuery list = new StoredQuery();
		list.setUuid(listId);
		// The title is stored under the language id's string form, so the English title text is
		// keyed to whatever language the caller asked for.
		list.setTitle(languageId.toString(), title);
		list.setQueryXML(queryXML);
		list.setColumnIdFilter(columnIdFilter);
		return list;
	}
}
