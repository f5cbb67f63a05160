/*
 * Builds and edits a grid of example data for one information entity, whose columns are derived
 * from the entity's properties, from parent entities that enclose it on the diagram, and from
 * primary keys reached through one-to-one and one-to-many edges. Each row keeps one list of
 * strings per language UUID, indexed by column position. refresh rebuilds the column list from the
 * model and remaps every row's values by column UUID so that existing data follows its column.
 * saveToXML and loadFromXML persist columns, per-language titles and values; loaded columns carry
 * only a UUID and titles until the next refresh binds them to model objects.
 */
package se.pelrabex.mt.infomodeling.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * Row values are addressed by column index, so every per-language list in a row must be kept as
 * long as columns; refresh and the Row constructor are the places that keep that length in step.
 */
public class TableExample
{
    /**
     * Owner of the example; its store supplies the current language and language list, and it is
     * flagged as edited on structural changes.
     */
    private InfoEntity infoEntity;
    /**
     * Ordered column definitions; a column's position here is the index used in every row's value
     * lists and in the saved index attribute.
     */
    private List<Column> columns = new ArrayList<>();
    private List<Row> rows = new ArrayList<>();
    /**
     * Kept from the last refresh so that plugin data can be looked up on symbols; until refresh
     * sets it, findParentVertices returns an empty list.
     */
    private MTDataProvider dataProvider;

    public TableExample(InfoEntity infoEntity)
    {
        this.infoEntity = infoEntity;
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public String getColumnTitle(int col)
    {
        return getColumnTitle(col, infoEntity.getStore().getCurrentLanguage());
    }

    public String getColumnTitle(int col, MTLanguageHeader language)
    {
        return columns.get(col).getTitle(language);
    }

    /**
     * Reads in the store's current language; use the overload with a language to read another one.
     */
    public String getValue(int row, int col)
    {
        return getValue(infoEntity.getStore().getCurrentLanguage(), row, col);
    }

    public String getValue(MTLanguageHeader language, int row, int col)
    {
        return rows.get(row).getValue(language.getUUID(), col);
    }

    /**
     * Writes in the current language only; the row reports the old and new value to the entity,
     * which decides whether this counts as an edit.
     */
    public void setValue(int row, int col, String value)
    {
        Row r = rows.get(row);
        r.setValue(col, value);
    }

    /**
     * The new row starts with an empty string for each existing column in each current language.
     */
    public void addRow()
    {
        rows.add(new Row());
        infoEntity.setEdited(true);
    }

    public boolean isForeignKey(int col)
    {
        return columns.get(col) instanceof RelationColumn;
    }

    public boolean isProperty(int col)
    {
        return columns.get(col) instanceof PropertyColumn;
    }

    public EntityProperty getForeignKey(int col)
    {
        if (isForeignKey(col))
        {
            return ((RelationColumn) columns.get(col)).pk;
        }
        return null;
    }

    public EntityProperty getProperty(int col)
    {
        if (isProperty(col))
        {
            return ((PropertyColumn) columns.get(col)).property;
        }
        return null;
    }

    /**
     * Returns the values, in the current language, of the first column that is either a foreign
     * key column for this property or the property's own column; only that first match is read,
     * and an empty list comes back when no column matches.
     */
    public List<String> getExistingValues(EntityProperty property)
    {
        List<String> result = new ArrayList<>();
        for (int col = 0; col < getColumnCount(); col++)
        {
            boolean fk = isForeignKey(col) && property.equals(getForeignKey(col));
            if (fk || (isProperty(col) && property.equals(getProperty(col))))
            {
                for (int row = 0; row < getRowCount(); row++)
                {
                    result.add(getValue(row, col));
                }
                break;
            }
        }
        return result;
    }

    /**
     * Row objects are collected before anything is removed, so the indices keep referring to the
     * positions before removal; removing by index one by one would shift later rows. Duplicate
     * indices collapse into one entry, and an index out of range throws before any row is removed.
     */
    public void removeRows(int[] rows)
    {
        Set<Row> toRemove = new HashSet<>();
        for (int row : rows)
        {
            toRemove.add(this.rows.get(row));
        }
        if (!toRemove.isEmpty())
        {
            this.rows.removeAll(toRemove);
            infoEntity.setEdited(true);
        }
    }

    /**
     * Column order is parent property columns, then the entity's own properties, then foreign keys
     * of the parents, then its own foreign keys; an entity without a symbol but with a relation
     * instead gets key columns for both ends of that relation.
     */
    public void refresh(InfoModel infoModel, MTDataProvider dataProvider)
    {
        // Must be set first, because findParentVertices and the relation column builders read this
        // field.
        this.dataProvider = dataProvider;
        List<Column> newColumns = new ArrayList<>();
        // Stays null when there is no symbol; the loop below runs under the same condition, so it
        // is never iterated while null.
        List<MTCompleteVertex> parentVertices = null;
        if (infoEntity.getSymbol() != null)
        {
            parentVertices = findParentVertices(infoEntity, infoModel.getModel());
            newColumns.addAll(createParentPropertyColumns(parentVertices, dataProvider));
        }
        for (EntityProperty property : infoEntity.getInformationProperties())
        {
            newColumns.add(new PropertyColumn(property));
        }
        if (infoEntity.getSymbol() != null)
        {
            for (MTCompleteVertex parentVertex : parentVertices)
            {
                newColumns.addAll(createRelationColumns(infoModel, parentVertex.getSymbol()));
            }
        }
        if (infoEntity.getSymbol() != null)
        {
            newColumns.addAll(createRelationColumns(infoModel, infoEntity.getSymbol()));
        }
        else if (infoEntity.getRelation() != null)
        {
            newColumns.addAll(createRelationColumns(infoModel, infoEntity.getRelation()));
        }

        // Rows are remapped before columns is replaced, because a row creating a missing language
        // list sizes it from the old columns, which the old indices in the map refer to.
        Map<Column, Integer> map = mapColumns(newColumns, columns);
        rows.stream().forEach(row -> row.refresh(newColumns, map));
        columns = newColumns;
    }

    /**
     * Writes one column element per column with a column-title child per current language, then
     * one row element per row with a value element for every column index and language pair;
     * loadFromXML reads this same layout back.
     */
    protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartElement("table-example");
        writer.writeStartElement("columns");
        for (Column col : columns)
        {
            writer.writeStartElement("column");
            writer.writeAttribute("type", col.getTypeID());
            writer.writeAttribute("uuid", col.getUUID());
            for (MTLanguage lang : infoEntity.getStore().getCurrentLanguages())
            {
                writer.writeStartElement("column-title");
                writer.writeAttribute("lang", lang.getUUID());
                writer.writeAttribute("value", col.getTitle(lang));
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.writeStartElement("rows");
        for (Row row : rows)
        {
            writer.writeStartElement("row");

            for (int i = 0; i < columns.size(); i++)
            {
                for (MTLanguage lang : infoEntity.getStore().getCurrentLanguages())
                {
                    writer.writeStartElement("value");
                    writer.writeAttribute("index", "" + i);
                    writer.writeAttribute("lang", lang.getUUID());
                    // getValue creates an empty list for a language the row does not hold yet, so
                    // every current language is written even for rows built before it was added.
                    writer.writeAttribute("value", row.getValue(lang.getUUID(), i));
                    writer.writeEndElement();
                }
            }

            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * Replaces all columns and rows with what the stream holds and returns at the end of
     * table-example, or reads to the end of the stream if that element never closes. Columns must
     * appear before rows, because a new Row sizes its lists from the columns loaded so far, and
     * title and value elements apply to the most recently started column or row.
     */
    protected void loadFromXML(XMLEventReader reader, boolean languageSupport)
            throws XMLStreamException
    {
        columns.clear();
        rows.clear();
        Column currentColumn = null;
        Row currentRow = null;
        int currentRowIndex = 0;
        while (reader.hasNext())
        {
            XMLEvent evt = reader.nextEvent();
            if (evt.isStartElement())
            {
                StartElement start = evt.asStartElement();
                switch (start.getName().getLocalPart())
                {
                case "column":
                    String type = start.getAttributeByName(QName.valueOf("type")).getValue();
                    String uuid = start.getAttributeByName(QName.valueOf("uuid")).getValue();
                    Attribute titleAttr = start.getAttributeByName(QName.valueOf("title"));
                    // The title attribute is optional; when absent the legacy title is empty.
                    String legacyTitle = titleAttr == null ? "" : titleAttr.getValue();
                    // A type other than property or relation adds no column.
                    switch (type)
                    {
                    case "property":
                        columns.add(currentColumn = new PropertyColumn(uuid, legacyTitle));
                        break;
                    case "relation":
                        columns.add(currentColumn = new RelationColumn(uuid, legacyTitle));
                        break;
                    }
                    break;
                case "row":
                    rows.add(currentRow = new Row());
                    currentRowIndex = 0;
                    break;
                // Single-language format: values come in column order with no index attribute, so
                // a running position counts them from zero within each row.
                case "row-value":
                    String legacyValue = start.getAttributeByName(QName.valueOf("value")).getValue();
                    currentRow.setLegacyValue(currentRowIndex++, legacyValue);
                    break;
                case "column-title":
                    String columnLang = start.getAttributeByName(QName.valueOf("lang")).getValue();
                    String columnTitle = start.getAttributeByName(QName.valueOf("value")).getValue();
                    currentColumn.setTitle(columnLang, columnTitle);
                    break;
                // Language-aware format: the index attribute places the value, so order within the
                // row does not matter.
                case "value":
                    Integer columnIndex = Integer.parseInt(start.getAttributeByName(QName.valueOf(
                            "index")).getValue());
                    String valueLang = start.getAttributeByName(QName.valueOf("lang")).getValue();
                    String value = start.getAttributeByName(QName.valueOf("value")).getValue();
                    currentRow.setValue(valueLang, columnIndex, value);
                    break;
                }
            }
            else if (evt.isEndElement())
            {
                // Without language support the one legacy title is copied into every current
                // language when the column closes, once all its attributes have been read.
                if (evt.asEndElement().getName().getLocalPart().equals("column")
                        && !languageSupport)
                {
                    currentColumn.copyLegacyTitle();
                }
                // Likewise, the row's positional legacy values are copied as a separate list for
                // each current language when the row closes.
                if (evt.asEndElement().getName().getLocalPart().equals("row") && !languageSupport)
                {
                    currentRow.copyLegacyValues();
                }
                if (evt.asEndElement().getName().getLocalPart().equals("table-example"))
                {
                    return;
                }
            }
        }
    }

    /**
     * Maps each new column to the index of the old column with the same UUID; new columns without
     * a match get no entry and start blank in Row.refresh. If several old columns share a UUID,
     * the last index wins. The columns do not override equals or hashCode, so the map is keyed by
     * column identity.
     */
    private Map<Column, Integer> mapColumns(List<Column> newColumns, List<Column> oldColumns)
    {
        Map<Column, Integer> map = new HashMap<>();
        for (Column newColumn : newColumns)
        {
            for (int i = 0; i < oldColumns.size(); i++)
            {
                Column oldColumn = oldColumns.get(i);
                if (newColumn.getUUID().equals(oldColumn.getUUID()))
                {
                    map.put(newColumn, i);
                }
            }
        }
        return map;
    }

    /**
     * Finds vertices that enclose any vertex of the given entity on the diagram and whose entity
     * is marked as a parent entity. An entity may be drawn on several vertices, so all of them are
     * gathered first and each of them is skipped as a candidate.
     */
    private List<MTCompleteVertex> findParentVertices(InfoEntity infoEntity, MTCompleteModel mtModel)
    {
        if (dataProvider == null)
        {
            return new ArrayList<>();
        }
        Collection<MTCompleteVertex> entityVertices = new ArrayList<>();
        for (MTCompleteVertex vertex : mtModel.getVertices())
        {
            InfoEntity e = (InfoEntity) vertex.getSymbol().getPluginData(dataProvider);
            if (infoEntity.equals(e))
            {
                entityVertices.add(vertex);
            }
        }
        List<MTCompleteVertex> parentVertices = new ArrayList<>();

        for (MTCompleteVertex possibleParent : mtModel.getVertices())
        {
            if (entityVertices.contains(possibleParent)) // skip self
            {
                continue;
            }
            for (MTCompleteVertex entityVertex : entityVertices)
            {
                if (possibleParent.getBounds().contains(entityVertex.getBounds()))
                {
                    InfoEntity parentEntity = (InfoEntity) possibleParent.getSymbol()
                            .getPluginData(dataProvider);
                    if (parentEntity != null && parentEntity.isParentEntity())
                    {
                        parentVertices.add(possibleParent);
                        break;
                    }
                }
            }
        }
        // The comparator returns 1 when v2 encloses v1, placing enclosing vertices ahead of the
        // ones they contain; with A enclosing B enclosing the entity, comparing B with A gives 1,
        // so the order is A, B.
        Collections.sort(parentVertices, (v1, v2) ->
        {
            if (v1.equals(v2))
            {
                return 0;
            }
            if (v2.getBounds().contains(v1.getBounds()))
            {
                return 1;
            }
            return -1;
        });

        return parentVertices;
    }

    /**
     * Adds one property column for each information property of each parent, in the order of the
     * parent list; parents whose symbol has no plugin entity are skipped.
     */
    private List<Column> createParentPropertyColumns(List<MTCompleteVertex> parentVertices,
            MTDataProvider dataProvider)
    {
        List<Column> result = new ArrayList<>();
        for (MTCompleteVertex parentVertex : parentVertices)
        {
            InfoEntity parentEntity = (InfoEntity) parentVertex.getSymbol()
                    .getPluginData(dataProvider);

            if (parentEntity == null)
            {
                continue;
            }

            for (EntityProperty property : parentEntity.getInformationProperties())
            {
                result.add(new PropertyColumn(property));
            }
        }
        return result;
    }

    /**
     * Walks every edge in the model and collects key columns that the given symbol receives
     * through it. On ONE_TO_ONE edges the symbol takes keys when it is the from side, on
     * ONE_TO_MANY edges when it is the to side. The symbol's side matches directly or through a
     * frame that contains it; the other side is either a single entity or a frame, which yields
     * one set of key columns per entity inside it.
     */
    private List<Column> createRelationColumns(InfoModel model, MTSymbol symbol)
    {
        List<Column> result = new ArrayList<>();
        for (MTCompleteEdge edge : model.getModel().getEdges())
        {
        	String edgeType=edge.getTypeID();
        	switch(edgeType){
        	// Symbol is the from side and the to side is one entity: take that entity's keys.
        	case "ONE_TO_ONE":
        		if (edge.getFrom().getSymbol().equals(symbol) && isEntity(edge.getTo()))
        		{
        			
        			result.addAll(createRelationColumns(model.getRelation(edge), edge.getTo()
        					.getSymbol()));
        		}
        		// Symbol is the from side and the to side is a frame: take the keys of each entity
        		// inside the frame.
        		if (symbol.equals(edge.getFrom().getSymbol()) && isFrame(edge.getTo()))
        		{        			
        			for (MTCompleteSymbol inner : getContainedEntities(edge.getTo()))
                    {
        				
                        result.addAll(createRelationColumns(model.getRelation(edge), inner));
                    }
        		}
        		// Symbol sits inside a frame that is the from side, so it receives keys from the
        		// to side like a direct endpoint.
        		if (isInFrame(edge.getFrom(), symbol) && isEntity(edge.getTo()))
        		{
        			
        			result.addAll(createRelationColumns(model.getRelation(edge), edge.getTo().getSymbol()));
        		}
        		if (isInFrame(edge.getFrom(), symbol) && isFrame(edge.getTo()))
        		{
        			
        			for (MTCompleteSymbol inner : getContainedEntities(edge.getTo()))
                    {
        				
                        result.addAll(createRelationColumns(model.getRelation(edge), inner));
                    }
        		}
        		
        		break;
        	// Mirror of the one-to-one case with the sides swapped: the to side receives keys from
        	// the from side.
        	case "ONE_TO_MANY":
        		if (edge.getTo().getSymbol().equals(symbol) && isEntity(edge.getFrom()))
        		{
        			result.addAll(createRelationColumns(model.getRelation(edge), edge.getFrom()
        					.getSymbol()));
        		}
        		// The from side is a frame: take the keys of each entity inside it.
        		if (isFrame(edge.getFrom()) && symbol.equals(edge.getTo().getSymbol()))
        		{        			
        			for (MTCompleteSymbol inner : getContainedEntities(edge.getFrom()))
                    {
        				
                        result.addAll(createRelationColumns(model.getRelation(edge), inner));
                    }
        		}
        		// Symbol sits inside a frame that is the to side, so it receives keys from the
        		// from side.
        		if (isEntity(edge.getFrom()) && isInFrame(edge.getTo(), symbol))
        		{
        			
        			result.addAll(createRelationColumns(model.getRelation(edge), edge.getFrom().getSymbol()));
        		}
        		if (isFrame(edge.getFrom()) && isInFrame(edge.getTo(), symbol))
        		{
        			
        			for (MTCompleteSymbol inner : getContainedEntities(edge.getFrom()))
                    {
        				
                        result.addAll(createRelationColumns(model.getRelation(edge), inner));
                    }
        		}
        		break;
           }
        }
        return result;
    }

    /**
     * For an entity that stands for a relation itself, collects key columns for both endpoints,
     * from side first.
     */
    private List<Column> createRelationColumns(InfoModel model, MTCompleteEdge relation)
    {
        List<Column> result = new ArrayList<>();
        result.addAll(createRelationColumns(model.getRelation(relation), relation.getFrom()
                .getSymbol()));
        result.addAll(
                createRelationColumns(model.getRelation(relation), relation.getTo().getSymbol()));
        return result;
    }

    /**
     * Builds one column per primary key of the related entity and of each parent that encloses it,
     * so a key inherited from an enclosing parent also gets a column. The set removes keys shared
     * by several of these entities, and the resulting column order follows set iteration. A symbol
     * without plugin data yields no columns.
     */
    private List<Column> createRelationColumns(EntityRelation relation,
            MTCompleteSymbol relatedSymbol)
    {
        List<Column> result = new ArrayList<>();
        InfoEntity relatedEntity = (InfoEntity) relatedSymbol.getPluginData(dataProvider);
        if (relatedEntity != null)
        {
            Set<EntityProperty> pkSet = new HashSet<>();
            pkSet.addAll(relatedEntity.getPrimaryKeys());
            for (MTCompleteVertex parentVertex : findParentVertices(relatedEntity,
                    relation.getEdge().getModel()))
            {
                // The variable is reused for each parent; the original entity's keys were already
                // added before this loop.
                relatedEntity = (InfoEntity) parentVertex.getSymbol().getPluginData(dataProvider);
                if (relatedEntity != null)
                {
                    pkSet.addAll(relatedEntity.getPrimaryKeys());
                }
            }
            for (EntityProperty pk : pkSet)
            {
                result.add(new RelationColumn(relation, relatedSymbol, pk));
            }
        }
        return result;
    }

    /**
     * Gathers the symbols of vertices, other than the group itself, whose bounds lie within the
     * group's bounds and which count as entities, so areas, frames and groups drawn inside are
     * left out.
     */
    private Set<MTCompleteSymbol> getContainedEntities(MTCompleteVertex group)
    {
        Set<MTCompleteSymbol> contained = new HashSet<>();
        for (MTCompleteVertex v : group.getModel().getVertices())
        {
            if (v != group && isEntity(v) && group.getBounds().contains(v.getBounds()))
            {
                contained.add(v.getSymbol());
            }
        }
        return contained;
    }

    /**
     * Symbols are compared by equals against the contained set.
     */
    private boolean isInFrame(MTCompleteVertex group, MTSymbol symbol)
    {
        return isFrame(group) && getContainedEntities(group).contains(symbol);
    }

    private boolean isFrame(MTCompleteVertex vertex)
    {
        // A null vertex is never a frame; otherwise only the INFO_FRAME type ID counts.
        return vertex != null && "INFO_FRAME".equals(vertex.getSymbol().getType().getID());
    }

    /**
     * A null vertex is not an entity; any vertex whose type is not one of the three container
     * types listed counts as an entity.
     */
    private boolean isEntity(MTCompleteVertex vertex)
    {
        return vertex != null
                && !Arrays.asList("INFO_AREA", "INFO_FRAME", "INFO_GROUP").contains(vertex
                        .getSymbol().getType().getID());
    }

    /**
     * Picks any current language flagged as default; the Optional is empty when none is flagged.
     */
    private Optional<MTLanguage> getDefaultLanguage()
    {
        return infoEntity.getStore().getCurrentLanguages().stream().filter(
                MTLanguageHeader::isDefaultLanguage).findAny();
    }

    /**
     * Common view over property and relation columns used for titles, UUIDs and saving; getTypeID
     * is the type attribute that loadFromXML switches on.
     */
    private interface Column
    {
        public String getTypeID();

        public String getUUID();

        public String getTitle();

        public String getTitle(MTLanguageHeader language);

        public void setTitle(String lang, String value);

        /**
         * Used only when loading the single-language format, to spread one stored title across all
         * current languages.
         */
        public void copyLegacyTitle();
    }

    /**
     * Works in two modes: bound to a property, when UUID and titles come from the property, or
     * loaded from XML, when they come from the stored UUID and the per-language titles map.
     */
    private class PropertyColumn implements Column
    {
        private EntityProperty property;
        private String uuid;
        private String legacyTitle;
        /**
         * Titles keyed by language UUID; read only while no property is bound.
         */
        private Map<String, String> titles = new HashMap<>();

        public PropertyColumn(String uuid, String legacyTitle)
        {
            this.uuid = uuid;
            this.legacyTitle = legacyTitle;
        }

        public void copyLegacyTitle()
        {
            infoEntity.getStore().getCurrentLanguages().stream().forEach(
                    lang -> titles.put(lang.getUUID(), legacyTitle));
        }

        public PropertyColumn(EntityProperty property)
        {
            this.property = property;
        }

        public String getTypeID()
        {
            return "property";
        }

        public String getUUID()
        {
            return property == null ? uuid : property.getUUID();
        }

        public String getTitle()
        {
            return getTitle(infoEntity.getStore().getCurrentLanguage());
        }

        /**
         * A missing title, either from the map or from the property, is returned as an empty
         * string.
         */
        public String getTitle(MTLanguageHeader language)
        {
            String title = property == null ? titles.get(language.getUUID()) : property
                    .getTitle(language);
            return title == null ? "" : title;
        }

        public void setTitle(String lang, String value)
        {
            titles.put(lang, value);
        }
    }

    /**
     * Foreign key column for one primary key reached through an edge; like PropertyColumn it also
     * exists in a loaded form that holds only a UUID and per-language titles.
     */
    private class RelationColumn implements Column
    {
        private EntityRelation relation;
        private MTCompleteSymbol relatedSymbol;
        /**
         * Primary key of the related entity, or of one of its enclosing parents, whose value this
         * column holds.
         */
        private EntityProperty pk;
        private String uuid;
        private String legacyTitle;
        private Map<String, String> titles = new HashMap<>();

        public RelationColumn(String uuid, String legacyTitle)
        {
            this.uuid = uuid;
            this.legacyTitle = legacyTitle;
        }

        public RelationColumn(EntityRelation relation, MTCompleteSymbol relatedSymbol,
                EntityProperty pk)
        {
            this.relation = relation;
            this.relatedSymbol = relatedSymbol;
            this.pk = pk;
        }

        public void copyLegacyTitle()
        {
            infoEntity.getStore().getCurrentLanguages().stream().forEach(
                    lang -> titles.put(lang.getUUID(), legacyTitle));
        }

        public String getTypeID()
        {
            return "relation";
        }

        /**
         * The UUID joins the edge UUID and the key UUID, so with edge e1 and key p7 it is e1p7;
         * the same key reached through two edges therefore gives two distinct columns.
         */
        public String getUUID()
        {
            return relation == null ? uuid : relation.getEdge().getUUID() + pk.getUUID();
        }

        public String getTitle()
        {
            return getTitle(infoEntity.getStore().getCurrentLanguage());
        }

        public String getTitle(MTLanguageHeader language)
        {
            if (relation == null)
            {
                String title = titles.get(language.getUUID());
                return title == null ? "" : title;
            }
            return buildTitle(language);
        }

        public void setTitle(String lang, String value)
        {
            titles.put(lang, value);
        }

        /**
         * The edge title is trimmed and followed by a space only when something is left: edge
         * title "owner " and key title Id give "owner Id", and a blank edge title gives just "Id".
         */
        private String buildTitle(MTLanguageHeader language)
        {
            String s = relation.getEdge().getTitle(language).trim();
            if (!s.isEmpty())
            {
                s = s + " ";
            }
            s = s + pk.getTitle(language);
            return s;
        }
    }

    /**
     * One example record; values maps a language UUID to the strings for each column index.
     */
    private class Row
    {
        /**
         * Sized to the column count at construction, which is why loadFromXML needs the columns
         * read before any row.
         */
        private List<String> legacyValues = new ArrayList<>();
        private Map<String, List<String>> values = new HashMap<>();

        public Row()
        {
            // Pre-creates a blank list for each current language so every language has a slot for
            // each column.
            columns.stream().forEach(col -> legacyValues.add(""));
            infoEntity.getStore().getCurrentLanguages().forEach(
                    lang -> getColumnValues(lang.getUUID()));
        }

        public void setLegacyValue(int col, String value)
        {
            legacyValues.set(col, value);
        }

        public void copyLegacyValues()
        {
            infoEntity.getStore().getCurrentLanguages().stream().forEach(
                    lang -> values.put(lang.getUUID(), new ArrayList<>(legacyValues)));
        }

        public String getValue(int col)
        {
            return getValue(infoEntity.getStore().getCurrentLanguage().getUUID(), col);
        }

        public String getValue(String lang, int col)
        {
            return getColumnValues(lang).get(col);
        }

        public void setValue(int column, String value)
        {
            setValue(infoEntity.getStore().getCurrentLanguage().getUUID(), column, value);
        }

        /**
         * The old value is read before the overwrite so the entity can compare it with the new
         * one.
         */
        public void setValue(String lang, int column, String value)
        {
            infoEntity.updateEdited(getValue(lang, column), value);
            getColumnValues(lang).set(column, value);
        }

        /**
         * Rebuilds every current language's list in the new column order, copying a value when its
         * column matched an old index and using an empty string otherwise. Lists for languages
         * that are no longer current are left as they are.
         */
        public void refresh(List<Column> newColumns, Map<Column, Integer> map)
        {
            infoEntity.getStore().getCurrentLanguages().forEach(lang ->
            {
                List<String> oldValues = getColumnValues(lang.getUUID());
                List<String> newValues = new ArrayList<>();

                for (int i = 0; i < newColumns.size(); i++)
                {
                    Integer oldIndex = map.get(newColumns.get(i));
                    newValues.add(oldIndex == null ? "" : oldValues.get(oldIndex));
                }
                values.put(lang.getUUID(), newValues);
            });
        }

        /**
         * Creates a blank list, one empty string per current column, the first time a language is
         * asked for, so reads in a language added later return empty strings rather than failing.
         */
        private List<String> getColumnValues(String lang)
        {
            return values.computeIfAbsent(lang, l ->
            {
                List<String> list = new ArrayList<>();
                columns.stream().forEach(col -> list.add(""));
                return list;
            });
        }
    }
}
