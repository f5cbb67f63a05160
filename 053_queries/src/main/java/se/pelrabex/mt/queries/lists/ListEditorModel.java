/*
 * Holds an editable form of a list's query script: named filter sequences, each a chain of parts
 * joined by relations, with optional with-clauses holding attribute, id, habitat and document-type
 * conditions. For a UI-generated list, the constructor runs the script through TppInterpreter with
 * the inner ModelGenerator. Its generate callbacks turn with-expressions, sequence expressions,
 * in-expressions and filter declarations into With, Sequence and SequencePart objects and append
 * them to filters. Editors then change filters through addNewFilter, removeFilter and the nested
 * setters, and registered listeners hear of additions and removals. The inner TppGenerator walks
 * the same filters to write the script back as text, and lazily filled caches give header and
 * attribute lookups.
 */
package se.pelrabex.mt.queries.lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

/**
 * ModelGenerator writes filters and actionObject while parsing, and TppGenerator only reads them,
 * so both inner classes share this state.
 */
public class ListEditorModel
{

    /**
     * Condition group attached to a sequence part. All expressions share one operator, so with()
     * writes that single operator between every pair of expressions.
     */
    public static class With
    {
        /**
         * Exposed by reference; ModelGenerator and TppGenerator use the field directly.
         */
        private List<Expression> expressions = new ArrayList<>();
        private boolean and = true;

        public boolean isAnd()
        {
            return and;
        }

        public boolean isOr()
        {
            return !and;
        }

        public void setAnd(boolean and)
        {
            this.and = and;
        }

        public List<Expression> getExpressions()
        {
            return expressions;
        }

        public void setExpressions(List<Expression> expressions)
        {
            this.expressions = expressions;
        }
    }

    /**
     * One with-condition whose key picks how TppGenerator.with renders the value; for example
     * SPECIFIC with value x becomes id:x. It is a Map.Entry so that map entries can be copied in
     * through the second constructor; the key is fixed and only the value can change.
     */
    public static class Expression implements Map.Entry<WithType, String>
    {
        private final WithType withType;
        private String value;

        public Expression(WithType withType, String value)
        {
            this.withType = withType;
            this.value = value;
        }

        public Expression(Map.Entry<WithType, String> entry)
        {
            withType = entry.getKey();
            value = entry.getValue();
        }

        @Override
        public WithType getKey()
        {
            return withType;
        }

        @Override
        public String getValue()
        {
            return value;
        }

        @Override
        public String setValue(String value)
        {
            String oldValue = this.value;
            this.value = value;
            return oldValue;
        }
    }
    
    /**
     * Attribute condition that also keeps the attribute type's title, which toString returns for
     * display, and the attribute type's UUID.
     */
    public static class ExtendedExpression extends Expression
    {
        private final String title;
        private final String UUID;
        
        public ExtendedExpression(WithType withType, String value, String title, String UUID)
        {
            super(withType, value);
            this.title = title;
            this.UUID = UUID;

        }

        public String getTitle()
        {
            return title;
        }

        public String getUUID()
        {
            return UUID;
        }
        
        @Override
        public String toString()
        {
            return title;
        }
        
        /**
         * Equality looks only at the UUID, so two conditions on the same attribute type with
         * different values compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if(o instanceof ExtendedExpression extendedExpression) 
            {
                return extendedExpression.getUUID().equals(UUID);
            }
            return false;
        }

        /**
         * A constant hash keeps equal objects (same UUID) in the same bucket, and puts every
         * ExtendedExpression in that one bucket in hash collections.
         */
        @Override
        public int hashCode()
        {
            return 1;
        }
    }

    /**
     * ModelGenerator builds DROPDOWN and CHECKLIST from script ATTRIBUTE nodes. It maps every
     * other node type by name with valueOf, so those names must equal the interpreter's
     * with-expression type names.
     */
    public static enum WithType
    {
        DROPDOWN,
        CHECKLIST,
        SPECIFIC,
        HABITAT,
        DOCUMENTTYPE;
    }

    /**
     * One step of a sequence. When a part is backed by another, its target symbol and
     * with-expression are read and written on the backing part; this is how a subsequence's head
     * shares them with the chain part that refers to it. Relation, direction, containment flags
     * and subsequence always stay on the part itself.
     */
    public static class SequencePart
    {

        /**
         * Written only for chain parts; for the head and containment parts it stays null.
         */
        private RelationType relationType;
        private boolean relationForward;

        private DataType targetSymbol;

        private With symbolWithExpression;

        private Sequence subSequence;

        /**
         * Null for a standalone part; set when this part heads a subsequence.
         */
        private SequencePart backedBy;

        /**
         * sequencePart() reads this flag to write "containing S" in place of a relation and
         * symbol.
         */
        private boolean hasModelContaining;

        /**
         * Written after contained_in_model: either the keyword actionobject or a model id.
         */
        private String documentContainedInModelWithUUID;

        private boolean hasDocumentContainedInModel;

        /**
         * Tells filter() to write "containing actionobject" rather than the start symbol.
         */
        private boolean modelContainingActionObject;

        /**
         * Part that holds a document filter's containment: the target is fixed to GENERAL_MODEL
         * and the flag follows whether the UUID is non-null.
         */
        SequencePart(String modelUUID)
        {
            this.targetSymbol = DataType.GENERAL_MODEL;
            setDocumentContainedInModelUUID(modelUUID);

        }

        /**
         * Head part with its own target left null; getters and setters reach the target through
         * backedBy.
         */
        public SequencePart(SequencePart backedBy)
        {
            this.backedBy = backedBy;
        }

        /**
         * backedBy is still null here, so backingPart() is this and the symbol lands on this part.
         */
        public SequencePart(DataType targetSymbol)
        {
            backingPart().targetSymbol = targetSymbol;
        }

        public boolean hasModelContainingSymbol()
        {
            return hasModelContaining;
        }

        public final void setDocumentContainedInModelUUID(String modelUUID)
        {
            if (modelUUID != null)
            {
                hasDocumentContainedInModel = true;
            }
            else
            {
                hasDocumentContainedInModel = false;
            }

            this.documentContainedInModelWithUUID = modelUUID;
        }

        public String getDocumentContainedInModelUUID()
        {
            return documentContainedInModelWithUUID;
        }

        public boolean hasDocumentContainedInModelUUID()
        {
            return hasDocumentContainedInModel;
        }

        /**
         * Records only whether a symbol was given; the symbol itself is carried by the target
         * symbol.
         */
        public void setModelContainingSymbol(DataType symbol)
        {
            if (symbol != null)
            {
                hasModelContaining = true;
            }
            else
            {
                hasModelContaining = false;
            }
        }

        public RelationType getRelationType()
        {
            return relationType;
        }

        public void setRelationType(RelationType relationType)
        {
            this.relationType = relationType;
        }

        public boolean isRelationForward()
        {
            return relationForward;
        }

        public void setRelationForward(boolean relationForward)
        {
            this.relationForward = relationForward;
        }

        public With getSymbolWithExpression()
        {
            return backingPart().symbolWithExpression;
        }

        public void setSymbolWithExpression(With symbolWithExpression)
        {
            backingPart().symbolWithExpression = symbolWithExpression;
        }

        public DataType getTargetSymbol()
        {
            return backingPart().targetSymbol;
        }

        public void setTargetSymbol(DataType targetSymbol)
        {
            backingPart().targetSymbol = targetSymbol;
        }

        public Sequence getSubSequence()
        {
            return subSequence;
        }

        public void setSubSequence(Sequence subSequence)
        {
            this.subSequence = subSequence;
        }

        /**
         * Relation name and a direction arrow, then the target name; without a relation only the
         * target name is shown.
         */
        @Override
        public String toString()
        {
            String s = "";
            if (getRelationType() != null)
            {
                s += getRelationType().name() + (isRelationForward() ? " ->" : "<-") + " ";
            }
            s += getTargetSymbol().name();
            return s;
        }

        private SequencePart backingPart()
        {
            return backedBy == null ? this : backedBy;
        }

        public boolean isModelContainingActionObject()
        {
            return modelContainingActionObject;
        }

        public void setModelContainingActionObject(boolean modelContainingActionObject)
        {
            this.modelContainingActionObject = modelContainingActionObject;
        }

    }

    /**
     * Named chain of parts. Part 0 is the selected symbol, and later parts are a containment part
     * or relation steps. The same type serves as a top-level filter and as a subsequence
     * referenced from a part.
     */
    public static class Sequence
    {

        /**
         * Set only by ModelGenerator from the interpreter's sequence id; there is no setter.
         */
        private long id;

        private String name;

        /**
         * Symbol that a model-selecting filter's model must contain; null when the filter has no
         * such containment.
         */
        private DataType startSymbol;

        private List<SequencePart> parts = new ArrayList<>();

        public long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public List<SequencePart> getParts()
        {
            return parts;
        }

        public void setParts(List<SequencePart> parts)
        {
            this.parts = parts;
        }

        public void setStartSymbol(DataType dataType)
        {
            this.startSymbol = dataType;
        }

        public DataType getStartSymbol()
        {
            return startSymbol;
        }
    }

    private final MTStore store;

    private final MTList list;

    /**
     * Filled from the first parsed sequence when null. generateTppScript calls toScript on it, so
     * it must be set before generating.
     */
    private DataType actionObject;

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Order gives both the order of filter blocks and the order of names in "show all matching".
     */
    private final List<Sequence> filters = new ArrayList<>();

    /**
     * Each cache stays null until first requested.
     */
    private List<MTDocumentTypeHeader> documentTypeCache;
    private List<MTSymbolHeader> symbolCache;
    private List<MTModelHeader> modelCache;

    private final AttributeHelper attributeHelper;

    /**
     * Only UI-generated lists are parsed; other lists start with no filters. If the interpreter
     * reports errors, the list is marked not UI generated, and any filters added before then stay
     * in the model.
     */
    public ListEditorModel(MTStore store, AttributeHelper attributeHelper, MTList list) throws InterpretationException
    {
        this.store = store;
        this.list = list;
        this.attributeHelper = attributeHelper;
        actionObject = null;
        filters.clear();

        if (list.isUIGenerated())
        {
            TppInterpreter interpreter = new TppInterpreter(list.getScript());
            ModelGenerator generator = new ModelGenerator();
            interpreter.interpret(generator);
            // Commits the last filter's sequence, which no later declaration would commit, and
            // names unnamed sequences.
            generator.finish();

            if (interpreter.hasErrors())
            {
                list.setUIGenerated(false);
            }
        }
    }

    public MTStore getStore()
    {
        return store;
    }

    public MTList getList()
    {
        return list;
    }

    public int getFilterCount()
    {
        return filters.size();
    }

    public int indexOfFilter(Sequence filter)
    {
        return filters.indexOf(filter);
    }

    /**
     * A fresh TppGenerator per call, so the text reflects the filters at the moment of the call.
     */
    public String generateScript()
    {
        return new TppGenerator().generateTppScript();
    }

    public void addListEditorModelListener(ListEditorModelListener l)
    {
        listeners.add(ListEditorModelListener.class, l);
    }

    public void removeListEditorModelListener(ListEditorModelListener l)
    {
        listeners.remove(ListEditorModelListener.class, l);
    }

    public DataType getActionObject()
    {
        return actionObject;
    }

    public void setActionObject(DataType actionObject)
    {
        this.actionObject = actionObject;
    }

    /**
     * Read-only view. Changes go through addNewFilter and removeFilter so that listeners are told.
     */
    public List<Sequence> getFilters()
    {
        return Collections.unmodifiableList(filters);
    }

    /**
     * The new filter's single part targets the first part's symbol of the last filter in the list,
     * not of previous; with no filters, get(-1) throws IndexOutOfBoundsException. The filter is
     * inserted right after previous, and if previous is absent, indexOf gives -1 and it goes to
     * the front.
     */
    public void addNewFilter(Sequence previous)
    {
        Sequence filter = new Sequence();
        filter.name = generateUniqueSequenceName();

        filter.parts.add(new SequencePart(
                filters.get(filters.size() - 1).getParts().get(0).getTargetSymbol()));

        int index = filters.indexOf(previous);
        filters.add(index + 1, filter);

        fireFilterAdded(filter, previous);
    }

    /**
     * Listeners hear of it only when the filter was actually in the list.
     */
    public void removeFilter(Sequence filter)
    {
        if (filters.remove(filter))
        {
            fireFilterRemoved(filter);
        }
    }

    /**
     * Tries a, b, … z. At z the last letter becomes aa, so the sequence continues aa … az, then az
     * becomes aaa. Each candidate is checked against every filter and nested subsequence, so the
     * result is unused anywhere in the tree.
     */
    public String generateUniqueSequenceName()
    {
        String name = "a";

        while (hasSequenceWithName(name))
        {

            char lastChar = name.charAt(name.length() - 1);

            if (lastChar == 'z')
            {
                name = name.substring(0, name.length() - 1) + "aa";
                continue;
            }

            name = name.substring(0, name.length() - 1) + ++lastChar;
        }

        return name;
    }

    /**
     * Reads all document type headers from the current repository once, and later calls return the
     * same list. The field is assigned before the loop, so an exception during iteration leaves
     * the headers read so far cached.
     */
    public List<MTDocumentTypeHeader> getDocumentTypeCache() throws MTAccessException
    {
        if (documentTypeCache == null)
        {
            MTIterator<MTDocumentTypeHeader> it = store.getCurrentRepository().findDocumentTypeHeaders();
            documentTypeCache = new ArrayList<>();
            while (it.hasNext())
            {
                documentTypeCache.add(it.next());
            }
        }
        return documentTypeCache;
    }

    /**
     * Starts empty and mutable, and nothing here fills it, so callers add headers themselves and
     * share them through this model.
     */
    public List<MTSymbolHeader> getSymbolCache()
    {

        if (symbolCache == null)
        {
            symbolCache = new ArrayList<>();
        }

        return symbolCache;
    }

    public List<MTModelHeader> getModelCache()
    {
        if (modelCache == null)
        {
            modelCache = new ArrayList<>();
        }

        return modelCache;
    }

    /**
     * getListeners returns an array copy, so a listener that removes itself during notification
     * does not disturb the loop.
     */
    private void fireFilterRemoved(Sequence filter)
    {
        for (ListEditorModelListener l : listeners.getListeners(ListEditorModelListener.class))
        {
            l.filterRemoved(filter);
        }
    }

    private void fireFilterAdded(Sequence filter, Sequence previous)
    {
        for (ListEditorModelListener l : listeners.getListeners(ListEditorModelListener.class))
        {
            l.filterAdded(filter, previous, true);
        }
    }

    /**
     * Depth-first search over the filters and every subsequence reachable through their parts.
     */
    private boolean hasSequenceWithName(String name)
    {
        for (Sequence s : filters)
        {
            if (hasSequenceWithName(name, s))
            {
                return true;
            }
        }

        return false;
    }

    private boolean hasSequenceWithName(String name, Sequence sequence)
    {
        if (name.equals(sequence.name))
        {
            return true;
        }

        for (SequencePart part : sequence.getParts())
        {
            if (part.getSubSequence() != null)
            {
                if (hasSequenceWithName(name, part.getSubSequence()))
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Without a helper, each call returns a new empty list, so callers need no null check.
     */
    List<MTAttributeType> getAttributeTypeCache()
    {
        if (attributeHelper == null)
        {
            return new ArrayList<>();
        }
        
        return attributeHelper.getAttributeTypes();
    }
    
    Collection<MTAttributeFilterType> getAttributeFilterTypeCache()
    {
        if (attributeHelper == null)
        {
            return new ArrayList<>();
        }
        
        return attributeHelper.getAttributeFilters();
    }

    /**
     * Recreates the TPP script from the filters of this model.
     */
    private class TppGenerator
    {
        /**
         * Replaced at each generateTppScript call; the helpers below append to it in order.
         */
        private StringBuilder builder;

        public TppGenerator()
        {
        }

        /**
         * For filters a and b the text reads "list {", "    actionobject is X;", "    show all
         * matching (a | b);", then one filter block per filter, then "}".
         */
        public String generateTppScript()
        {
            builder = new StringBuilder();

            builder.append("list {\n")
                    .append("    actionobject is ").append(getActionObject().toScript()).append(";\n");
            filterExpression();

            for (Sequence filter : filters)
            {
                filter(filter);
            }

            builder.append("}");

            return builder.toString();
        }

        /**
         * Names are joined with " | ", so no filters gives "show all matching ();".
         */
        private void filterExpression()
        {
            builder.append("    show all matching (");

            for (int i = 0; i < filters.size(); ++i)
            {
                builder.append(filters.get(i).name);
                if (i < filters.size() - 1)
                {
                    builder.append(" | ");
                }
            }

            builder.append(");\n");
        }

        /**
         * Picks one of four layouts from the shape of the parts. Only the last, general layout
         * writes relation steps and can gather subsequences, which are written after the sequence
         * line inside the same filter block. i is the index of the first part written as a
         * relation step: 1 normally, 2 when part 1 is a model containment part.
         */
        private void filter(Sequence filter)
        {
            List<Sequence> subSequences = new ArrayList<>();
            int i = 1;

            builder.append("    filter ").append(filter.name).append(" {\n");

            // Special case if first part selects a document
            if (!filter.parts.isEmpty() && filter.parts.get(0).getTargetSymbol().isDocument())
            {
                // "any" is written only when the document part stands alone without conditions.
                if (filter.parts.size() == 1 && filter.parts.get(0).getSymbolWithExpression() == null)
                {
                    builder.append("        sequence selecting any ")
                            .append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                }
                else
                {
                    builder.append("        sequence selecting ")
                            .append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                }

                if (filter.parts.get(0).getSymbolWithExpression() != null)
                {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }

                // Part 1 of a document filter carries the containment. The keyword actionobject
                // follows a space; any other value follows a colon and is lowercased. Parts after
                // index 1 are not written in this layout.
                if (filter.parts.size() > 1)
                {
                    String containment = filter.parts.get(1).getDocumentContainedInModelUUID();
                    builder.append(" contained_in_model")
                            .append(containment.equals("actionobject") ? " " : ":")
                            .append(containment.toLowerCase()).append(" ");
                }

            }
            else if (filter.parts.size() == 1)
            {
                builder.append("        sequence selecting any ")
                        .append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                if (filter.parts.get(0).getSymbolWithExpression() != null)
                {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }
            }
            else if (filter.parts.size() == 2 && filter.getStartSymbol() != null
                    && filter.parts.get(0).getTargetSymbol().isModel())
            {
                builder.append("        sequence selecting any ")
                        .append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");

                if (filter.parts.get(0).getSymbolWithExpression() != null)
                {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }

                if (filter.parts.get(1).isModelContainingActionObject())
                {
                    builder.append(" containing actionobject ");
                }
                else
                {
                    builder.append(" containing ").append(filter.getStartSymbol().toScript()).append(" ");
                }

                if (filter.parts.get(1).getSymbolWithExpression() != null)
                {
                    with(filter.parts.get(1).getSymbolWithExpression());
                }
            }
            else
            {
                builder.append("        sequence selecting ")
                        .append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");

                // Same containment prefix as the layout above; then i moves past part 1 so it is
                // not written again as a relation step.
                if (filter.getStartSymbol() != null && filter.parts.get(0).getTargetSymbol().isModel())
                {
                    if (filter.parts.get(0).getSymbolWithExpression() != null)
                    {
                        with(filter.parts.get(0).getSymbolWithExpression());
                    }

                    if (filter.parts.get(1).isModelContainingActionObject())
                    {
                        builder.append(" containing actionobject ");
                    }
                    else
                    {
                        builder.append(" containing ").append(filter.getStartSymbol().toScript()).append(" ");
                    }

                    if (filter.parts.get(1).getSymbolWithExpression() != null)
                    {
                        with(filter.parts.get(1).getSymbolWithExpression());
                    }
                    i += 1;
                }
                else if (filter.parts.get(0).getSymbolWithExpression() != null)
                {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }

                // With no steps left, no bracket block is written; "last" drops the trailing comma
                // after the final step.
                if (i < filter.parts.size())
                {

                    builder.append(": [\n");

                    for (; i < filter.parts.size(); ++i)
                    {
                        subSequences.addAll(sequencePart(filter.parts.get(i), i == filter.parts.size() - 1));
                    }

                    builder.append("        ]\n");
                }
            }

            subSequences(subSequences);

            builder.append("    }\n");
        }

        /**
         * Writes one step such as "[R, S]". A backward relation is prefixed by <<, and a
         * containment part writes " containing S" instead of relation and symbol. A one-part
         * subsequence is the default that ModelGenerator gives every chain part, so it is not
         * referenced. Longer subsequences are named after " in" and returned so the caller can
         * write them later; getSubSequence must be non-null.
         */
        private List<Sequence> sequencePart(SequencePart part, boolean last)
        {
            List<Sequence> subSequences = new ArrayList<>();

            builder.append("            [");

            if (!part.isRelationForward())
            {
                builder.append("<<");
            }

            if (part.hasModelContaining)
            {
                builder.append(" containing ").append(part.getTargetSymbol().toScript());
            }
            else
            {
                builder.append(part.getRelationType().toScript()).append(", ")
                        .append(part.getTargetSymbol().toScript());
            }

            if (part.getSymbolWithExpression() != null)
            {
                builder.append(" ");
                with(part.getSymbolWithExpression());
            }

            if (part.getSubSequence().getParts().size() > 1)
            {
                Sequence subSequence = part.getSubSequence();
                subSequences.add(subSequence);
                builder.append(" in ").append(subSequence.name);
            }

            builder.append("]").append(last ? "\n" : ",\n");

            return subSequences;
        }

        /**
         * Writes each subsequence as its own block. The head symbol comes from part 0, which is
         * the referring chain part's target through backedBy, with ACTION_OBJECT replaced by the
         * list's action object; the steps come from part 1 on. Subsequences found while writing
         * these steps are written after the whole level, and recursion ends at a level that finds
         * none.
         */
        private void subSequences(List<Sequence> subSequences)
        {
            List<Sequence> subs = new ArrayList<>();

            for (Sequence seq : subSequences)
            {
                DataType symbolType = seq.parts.get(0).getTargetSymbol();
                if (symbolType == DataType.ACTION_OBJECT)
                {
                    symbolType = getActionObject();
                }

                builder.append("        subsequence ").append(seq.name)
                        .append(" selecting ").append(symbolType.toScript()).append(
                        ": [\n");

                for (int i = 1; i < seq.parts.size(); ++i)
                {
                    subs.addAll(sequencePart(seq.parts.get(i), i == seq.parts.size() - 1));
                }

                builder.append("        ]\n");
            }

            if (!subs.isEmpty())
            {
                subSequences(subs);
            }
        }

        /**
         * Example: an AND group of SPECIFIC x and HABITAT y gives "with(id:x & habitat:m@y)". The
         * m@ prefix and the [{ }] wrapper added here are the ones ModelGenerator strips when
         * parsing.
         */
        private void with(With with)
        {
            builder.append("with(");

            String op = with.isAnd() ? " & " :  " | ";

            for (int i = 0; i < with.expressions.size(); ++i)
            {
                Expression expression = with.expressions.get(i);
                switch (expression.getKey())
                {
                case DROPDOWN:
                case CHECKLIST:
                    builder.append("attribute").append("[{").append(expression.getValue())
                            .append("}]");
                    break;
                case SPECIFIC:
                    builder.append("id:").append(expression.getValue());
                    break;
                case HABITAT:
                    builder.append("habitat:m@").append(expression.getValue());
                    break;
                case DOCUMENTTYPE:
                    builder.append("documenttype:").append(expression.getValue());
                    break;
                }

                if (i < with.expressions.size() - 1)
                {
                    builder.append(op);
                }
            }

            builder.append(")");
        }
    }

    public static String NEW_DOCUMENT_LIST_UUID = "550e8400-e29b-41d4-a716-446655440000";

    /**
     * Substring searched for in an attribute type's data type to tell checklist attributes from
     * dropdown ones.
     */
    public static String CHECKLIST_ATTRIBUTE = "checklist";
    
    /**
     * Receives callbacks from TppInterpreter. A with-expression is parked in a field, or in
     * withMap under its chain node, and a sequence expression reads whatever was parked before it.
     * An in-expression links the most recent sequence as a chain node's subsequence, and a filter
     * declaration commits the pending sequence to filters. A subsequence is reachable only through
     * inMap and the chain parts, since the sequence that refers to it overwrites lastSequence.
     */
    private class ModelGenerator implements Generator<Object>
    {
        private With startSymbolWithExpression;
        private With modelWithExpression;
        private With docWithExpression;
        private Sequence lastSequence;
        private String lastFilterName;
        private Map<SequenceExpression.ChainNode, With> withMap;
        private Map<SequenceExpression.ChainNode, Sequence> inMap;
        
        /**
         * Five groups of letters or digits, 8-4-4-4-12, which with the four dashes gives the 36
         * characters of uuidLength.
         */
        private static final String uuidRegExp = "[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}"; 
        private static final int uuidLength = 36;

        public ModelGenerator()
        {
            startSymbolWithExpression = null;
            modelWithExpression = null;
            docWithExpression = null;
            withMap  = new HashMap<>();
            inMap = new HashMap<>();
        }

        /**
         * The sequence committed here takes the name recorded at the previous declaration; this
         * declaration's name then waits for the next commit.
         */
        @Override
        public void generate(Stack<Object> results, FilterDeclaration declExpr)
        {
            finish();

            lastFilterName = declExpr.getName();
        }

        /**
         * After a commit the parked with-expressions are cleared so they do not carry into the
         * next filter; withMap and inMap are kept. Naming runs over all filters on each call and
         * leaves already named sequences alone.
         */
        public void finish()
        {
            if (lastSequence != null)
            {
                lastSequence.name = lastFilterName;
                filters.add(lastSequence);

                lastSequence = null;
                startSymbolWithExpression = null;
                modelWithExpression = null;
                docWithExpression = null;
            }

            for (Sequence filter : filters)
            {
                generateNames(filter);
            }
        }

        @Override
        public void generate(Stack<Object> results, WithExpression withExpr)
        {
            With with = new With();

            Iterator<WithExpressionNode> it = withExpr.getIterator();
            while (it.hasNext())
            {
                WithExpressionNode withNode = it.next();

                // AND and OR nodes only set the group's operator, so the last one seen decides it
                // for the whole group.
                if (withNode.getType() == WithExpressionNode.WithExpressionType.AND)
                {
                    with.setAnd(true);
                    continue;
                }

                if (withNode.getType() == WithExpressionNode.WithExpressionType.OR)
                {
                    with.setAnd(false);
                    continue;
                }

                String typeName = withNode.getType().name();
                String typeID = withNode.getID();
                // Normalises the id. Every "m@" is removed, so "m@abc" becomes "abc", which with()
                // writes back as habitat:m@abc. Other ids are uppercased unless they match the
                // UUID pattern or start with a bracketed attribute value.
                if (typeID.startsWith("m@"))
                {
                    typeID = typeID.replace("m@", "");
                }
                else if (!typeID.matches(uuidRegExp)
                        && !typeID.startsWith("[{"))
                {
                    typeID = typeID.toUpperCase();
                }

                if (typeName.equals("ATTRIBUTE"))
                {
                    // The attribute type's UUID is the 36 characters right after the first $. An
                    // id without $ is skipped silently. If those 36 characters are not UUID-shaped
                    // this throws, and so does an id too short to hold them, because substring is
                    // out of range.
                    int index = typeID.indexOf("$") + 1;
                    if (index < 1) // didn't find $ in string
                    {
                        continue;
                    }
                    String uuid = typeID.substring(index, index + uuidLength);
                    if (!uuid.matches(uuidRegExp))
                    {
                        throw new RuntimeException(uuid + " does not match UUID format.");
                    }
                    // The stored value drops the [{ }] wrapper, which with() adds again when
                    // writing.
                    if (typeID.startsWith("[{") && typeID.endsWith("}]"))
                    {
                        typeID = typeID.substring(2, typeID.length() - 2);
                    }
                                        
                    // Unlike the cache getters, this path needs attributeHelper to be non-null; an
                    // unknown UUID throws.
                    Optional<MTAttributeType> optionalMTAttributeType = attributeHelper.getAttributeType(uuid);
                    if (optionalMTAttributeType.isPresent())
                    {
                        MTAttributeType attributeType = optionalMTAttributeType.get();
                        String title = attributeType.getTitle();
                        WithType type;
                        if (attributeType.getDataType().contains(CHECKLIST_ATTRIBUTE))
                        {
                            type = WithType.CHECKLIST;
                        }
                        else
                        {
                            type = WithType.DROPDOWN;
                        }
                        with.expressions.add(
                            new ListEditorModel.ExtendedExpression(
                                type, 
                                typeID,
                                title,
                                uuid));
                    }
                    else
                    {
                        throw new RuntimeException("Could not find attribute type with UUID: " + uuid);
                    }
                }
                else
                {
                    // valueOf throws IllegalArgumentException unless the node type name equals a
                    // WithType constant.
                    with.expressions.add(new Expression(
                            WithType.valueOf(typeName),
                            typeID
                    ));
                }
            }

            // A with-clause tied to a chain node is kept per node; otherwise it is parked for the
            // model part, the document part, or the start-symbol part of the next sequence.
            SequenceExpression.ChainNode n = withExpr.containedIn();

            if (n != null)
            {
                withMap.put(n, with);
            }
            else if (withExpr.belongsToModel())
            {
                modelWithExpression = with;
            }
            else if (withExpr.belongsToDocument())
            {
                docWithExpression = with;
            }
            else
            {
                startSymbolWithExpression = with;
            }
        }

        @Override
        public void generate(Stack<Object> results, SequenceExpression exp)
        {
            // The first sequence fixes the list's action object, and later sequences leave it
            // unchanged.
            if (actionObject == null)
            {
                actionObject = exp.getActionObject();
            }
            Sequence sequence = new Sequence();

            sequence.id = exp.getId();
            sequence.name = exp.getName();
            sequence.setStartSymbol(exp.getStartSymbol());

            SequencePart topPart = new SequencePart(exp.getType());
            sequence.parts.add(topPart);

            // Model selection: part 0 takes the model with-clause. A start symbol adds a
            // containment part carrying the start symbol's with-clause, which TppGenerator expects
            // at index 1.
            if (exp.isModelSelection())
            {
                topPart.setSymbolWithExpression(modelWithExpression);

                if (sequence.getStartSymbol() != null)
                {
                    SequencePart containingPart = new SequencePart(sequence.getStartSymbol());
                    containingPart.setModelContainingSymbol(sequence.getStartSymbol());
                    containingPart.setModelContainingActionObject(exp.isModelContainingActionObject());
                    containingPart.setSymbolWithExpression(startSymbolWithExpression);

                    sequence.parts.add(containingPart);
                }
            }
            else if (exp.isDocumentSelection())
            {
                topPart.setSymbolWithExpression(docWithExpression);

                // The contained-in part goes at index 1, where filter() reads its containment for
                // contained_in_model.
                if (exp.hasDocumentContainedInExpression())
                {
                    SequencePart containedInPart = new SequencePart(exp.getDocumentContainedIn());
                    sequence.parts.add(containedInPart);
                }
            }
            else
            {
                topPart.setSymbolWithExpression(startSymbolWithExpression);
            }

            // Each chain node becomes a relation step carrying its relation, its direction and any
            // with-clause parked for that node.
            for (SequenceExpression.ChainNode node : exp.getChain())
            {
                SequencePart part = new SequencePart(node.getSymbol());
                part.relationType = node.getRelation();
                part.relationForward = node.isDirection();
                part.symbolWithExpression = withMap.get(node);
                part.setSubSequence(inMap.get(node));

                // Every chain part gets a subsequence. It is either a default one-part sequence
                // whose head is backed by this part, which TppGenerator skips for having one part,
                // or the sequence linked by an in-expression. In the second case that sequence's
                // head is rebound here, so its target and with-clause now come from this part.
                if (part.getSubSequence() == null)
                {
                    part.setSubSequence(new Sequence());
                    part.getSubSequence().parts.add(0, new SequencePart(part));
                }
                else
                {
                    part.getSubSequence().parts.get(0).backedBy = part;
                }

                sequence.parts.add(part);
            }

            lastSequence = sequence;
        }

        @Override
        public void generate(Stack<Object> results, InExpression exp)
        {
            // Pairs the chain node with the sequence generated just before, for the chain loop of
            // the containing sequence to pick up.
            inMap.put(exp.containedIn(), lastSequence);
        }

        /**
         * Adds nothing; the filter list and its "show all matching" line are rebuilt from filters
         * when writing.
         */
        @Override
        public void generate(Stack<Object> results, FilterExpression exp)
        {
        }

        @Override
        public void generate(Stack<Object> results, OrSequenceExpression exp)
        {
        }

        @Override
        public void generate(Stack<Object> results, AndSequenceExpression exp)
        {
        }

        /**
         * Results go into the enclosing model's filters rather than through this return value.
         */
        @Override
        public Object getResult()
        {
            return null;
        }

        /**
         * Names sequences the script left unnamed, default one-part subsequences included, using
         * the tree-wide unique name generator so that each new name avoids those already given.
         */
        private void generateNames(Sequence seq)
        {
            if (seq.name == null)
            {
                seq.name = generateUniqueSequenceName();
            }

            for (SequencePart part : seq.parts)
            {
                if (part.subSequence != null)
                {
                    generateNames(part.subSequence);
                }
            }
        }
    }
}
