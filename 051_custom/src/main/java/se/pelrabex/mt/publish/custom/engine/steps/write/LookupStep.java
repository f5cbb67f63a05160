package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;

/**
 * An export step that creates model lookup tables and writes them as a
 * JavaScript file.
 *
 */
@ConfigStepElement(tagName="lookup")
public class LookupStep implements ExportStep, WriteStep, PostStep{

    /** whether the output is indented*/
    private final boolean indent = false;
    /** a data-type that is never included in the lookup*/
    private final String DO_NOT_CREATE_LOOKUP = "se.pelrabex.rich.text";
    /** model lookup tables*/
    private final Map<String, Map<String, Object>> models = new HashMap<>();
    /** symbol lookup tables*/
    private final Map<String,Map<String,Object>> symbols = new HashMap<>();
    /** type lookup tables*/
    private final Map<String,Map<String,Object>> attributeTypes = new HashMap<>();
    /** type lookup tables*/
    private final Map<String,Map<String,Object>> dataObjectTypes = new HashMap<>();
    /** languages to include*/
    private Collection<MTLanguage>  languages;
    /** output file*/
    private File output;
    /** save reference*/
    private MTStore store;

    /**
     * The language list is copied here, so later changes to the context's collection do not change
     * which languages are written. The output path is fixed below the output directory.
     */
    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        this.languages=new ArrayList<>(context.getLanguages());
        this.output = new File(context.getOutputDirectory(),"pages/javascript/mt.lookup.js");
        this.store = store;
    }

    /**
     * Repeated calls for one model UUID reuse its entry and overwrite each property, so the last
     * call wins. Each attribute maps its attribute-type UUID to a map from language UUID to text.
     */
    @Override
    public void write(MTCompleteModel model) throws Exception {
        Map<String, Object> modelProperties = models.get(model.getUUID());
        if (modelProperties==null){
            modelProperties=new HashMap<>();
            models.put(model.getUUID(), modelProperties);
        }

        Map<String,Object> attributes = new HashMap<>();
        // Empty attributes are filtered out, so unset attributes get no key in the lookup.
        for (MTAttribute attr : model.getAttributes((a)->!a.isEmpty())){
            // The same data-type test is repeated in write(MTAttributeTypeHeader), so a skipped
            // attribute also gets no attribute-type entry.
            if (DO_NOT_CREATE_LOOKUP.contains(attr.getType().getDataType()))
                continue;
            Map<String,String> langMap = new HashMap<>();
            attributes.put(attr.getAttributeTypeUUID(), langMap);
            for (MTLanguage lang : languages){
                langMap.put(lang.getUUID(), attr.getData(lang));
            }
            // Registers the attribute type so the emitted 'attributeTypes' table has an entry for
            // the key just added.
            write(attr.getType());
        }
        modelProperties.put("attributes_", attributes);
        modelProperties.put("type", model.getType().getID());
        modelProperties.put("variant", model.getType().getID());
        modelProperties.put("ref", model.getReferenceID());
        // Records the model type in the 'types' table, keyed by type ID.
        writeType(model.getType());
    }

    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
        // Must run before the lookup below; it creates the symbol entry when it is missing, so
        // symbols.get never returns null here.
        write(vertex.getSymbol());
        Map<String,Object> symbolProps = symbols.get(vertex.getSymbol().getUUID());
        // Set from the first vertex when no owning model is recorded yet; the owning vertex
        // always takes precedence.
        if (!symbolProps.containsKey("owningModel")){
            symbolProps.put("owningModel",vertex.getModel().getUUID());
            symbolProps.put("owningModelRef",vertex.getModel().getReferenceID());
        }
        if (vertex.isOwningSymbol()){
            symbolProps.put("owningModel",vertex.getModel().getUUID());
            symbolProps.put("owningModelRef",vertex.getModel().getReferenceID());
        }
    }

    /**
     * A symbol is described only once per UUID; later calls leave the existing entry unchanged,
     * unlike write(MTCompleteModel).
     */
    @Override
    public void write(MTSymbol symbol) throws Exception {
        Map<String, Object> symbolProps = symbols.get(symbol.getUUID());
        if (symbolProps==null){
            symbolProps = new HashMap<>();  //properties for one symbol
            symbols.put(symbol.getUUID(), symbolProps);

            //make the lookup map
            Map<String,Object> attributes = new HashMap<>();
            for (MTAttribute attr : symbol.getAttributes((a)->!a.isEmpty())){
                if (DO_NOT_CREATE_LOOKUP.contains(attr.getType().getDataType()))
                    continue;
                Map<String,String> langMap = new HashMap<>();
                attributes.put(attr.getAttributeTypeUUID(), langMap);
                for (MTLanguage lang : languages){
                    langMap.put(lang.getUUID(), attr.getData(lang));
                }
                write(attr.getType());
            }
            // Copied into a List so that emitObject writes the breakdowns as a JavaScript array,
            // not as a quoted toString.
            List<String> breakdowns = new ArrayList<>(symbol.getBreakdownUUIDs());
            symbolProps.put("attributes_", attributes);
            symbolProps.put("type", symbol.getTypeID());
            symbolProps.put("variant", symbol.getVariant().getID());
            symbolProps.put("breakdowns", breakdowns);
            symbolProps.put("ref", symbol.getReferenceID());
            writeType(symbol.getType());
        }
    }

    /**
     * Documents get no lookup entry.
     */
    @Override
    public void write(Document document) throws Exception {
        // not needed
    }

    /** make lookup table for an attribute type
     * @param type the type to be described*/
    private void write(MTAttributeTypeHeader type) throws Exception{
        if (DO_NOT_CREATE_LOOKUP.contains(type.getDataType()))
            return;
        Map <String, Object> typeProperties = attributeTypes.get(type.getUUID());
        if (typeProperties==null){
            typeProperties= new HashMap<>();  //properties for one type
            attributeTypes.put(type.getUUID(),typeProperties);
        }
        // Titles and refinements are rebuilt on every call for a type, from the same language
        // list, so repeated calls overwrite them with equal values.
        typeProperties.put("dataType",type.getDataType());
        Map<String,String> langMap = new HashMap<>();
        Map<String,String> refinementMap = new HashMap<>();
        for (MTLanguage lang : languages){
            langMap.put(lang.getUUID(),type.getTitle(lang));
            refinementMap.put(lang.getUUID(), type.getRefinement(lang));
        }
        typeProperties.put("titles", langMap);
        typeProperties.put("refinements", refinementMap);
    }

    /** make lookup table for a data object type that is not an attribute
     * @param type the type to be described*/
    private void writeType(Type type){
        // Every type gets an entry. A type that is not a SymbolType stays an empty map and is
        // emitted as {}.
        Map <String, Object> typeProperties = dataObjectTypes.get(type.getID());
        if (typeProperties==null){
            typeProperties= new HashMap<>();  //properties for one type
            dataObjectTypes.put(type.getID(),typeProperties);
        }
        // Variant IDs are merged across calls without duplicates, in first-seen order.
        if (type instanceof SymbolType){
            // This cast holds because only this method puts "variants".
            List<String> variants = (List<String>)typeProperties.get("variants");
            if (variants==null){
                variants = new ArrayList<>();
                typeProperties.put("variants",variants);
            }
            for (SymbolVariant variant : ((SymbolType)type).getVariants()){
                if (!variants.contains(variant.getID()))
                    variants.add(variant.getID());
            }
        }
    }

    @Override
    public void finished() throws Exception {
        //nothing to do
    }


    @Override
    public String getDescription() {
        return "Creating lookup table";           
    }
    
    @Override
    public boolean isIndeterminate() {
        return true;
    }

    /** if indentation is enabled, end the current line and indent the next line
     * @param sb the builder to be used
     * @param indent indentation level
     * @return the builder*/
    private StringBuilder newLine(StringBuilder sb, int indent){
        if (this.indent){
            sb.append("\n");
            for (int i=0;i<indent;i++)
                sb.append("    ");
        }
        return sb;
    }

    /**
     * Builds MT.lookup =
     * {'symbols':{..},'models':{..},'attributeTypes':{..},'types':{..},'languages':{..}}; from the
     * maps filled by the write calls. 'languages' is last, so it is the only section without a
     * trailing comma.
     */
    @Override
    public void execute(SummaryCache cache, ProgressCallback pc) throws Exception {
        StringBuilder js = new StringBuilder();
        js.append("/*Created by ");
        js.append(this.getClass().getName());
        js.append("*/");
        newLine(js,0);
        js.append("MT.lookup = {");
        newLine(js,1).append("'symbols' : {");
        emitProperties(symbols.entrySet(),js,1);
        newLine(js,1).append("},");
        
        newLine(js,1).append("'models' : {");
        emitProperties(models.entrySet(),js,1);
        newLine(js,1).append("},");

        // Every repository attribute type is added before 'attributeTypes' is emitted, so types
        // not used by any exported object still appear.
        List<MTAttributeType> ts = store.getCurrentRepository().findAttributeTypes();
        for (MTAttributeType t : ts){
            write(t);
        }
        newLine(js,1).append("'attributeTypes' : {");
        emitProperties(attributeTypes.entrySet(),js,1);
        newLine(js,1).append("},");
        
        newLine(js,1).append("'types' : {");
        emitProperties(dataObjectTypes.entrySet(),js,1);
        newLine(js,1).append("},");

        newLine(js,1).append("'languages' : ");
        Map langs = new HashMap();
        for (MTLanguage lang : languages){
            langs.put(lang.getUUID(), lang.getTitle());
        }
        emitMap(langs,js,1);
        
        newLine(js,0).append("};");

        // Written as UTF-8 whatever the platform default, replacing any existing file.
        // FileOutputStream does not create pages/javascript; that directory must already exist.
        try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(output),"UTF-8")) {
            writer.write(js.toString());
        }
    }

    /** emit data maps of MT objects
     * @param dataMap map of object-UUIDs to data maps
     * @param sb builder for the map
     * @param indent indention level*/
    private void emitProperties(Set<Map.Entry<String,Map<String,Object>>> dataMap,
            StringBuilder sb, int indent){
        Iterator<Map.Entry<String,Map<String,Object>>> propEntries =
                dataMap.iterator();
        while (propEntries.hasNext()){
            Map.Entry<String,Map<String,Object>> propEntry = propEntries.next();
            newLine(sb,indent+1).append("'")
                    .append(propEntry.getKey()).append("': {");
            Iterator<Map.Entry<String,Object>> propertyIterator =
                    propEntry.getValue().entrySet().iterator();
            while (propertyIterator.hasNext()){
                Map.Entry<String,Object> property = propertyIterator.next();
                newLine(sb,indent+2).append("'").append(property.getKey()).append("':");
                emitObject(property.getValue(),sb,indent+2);
                if (propertyIterator.hasNext()){
                    sb.append(",");
                    newLine(sb,indent+2);
                }
            }
            newLine(sb,indent+1).append("}");
            if (propEntries.hasNext()){
                sb.append(",");
                newLine(sb,indent+1);
            }
        }
    }

    /** emit a data object
     * @param toEmit the object to emit
     * @param sb builder for the object
     * @param indent indention level*/
    private void emitObject(Object toEmit, StringBuilder sb, int indent){
        // Lists and maps recurse. Anything else is written as a quoted string via toString, so the
        // type and reference IDs become strings. Values must not be null, since toString is called
        // on them.
        if (toEmit instanceof List){
            List values = (List)toEmit;
            emitList(values,sb,indent);
        }else if (toEmit instanceof Map){
            Map keyValues = (Map)toEmit;
            emitMap(keyValues,sb,indent);
        }else{
            emitString(toEmit.toString(),sb,indent);
        }
    }

    /** emit a string as JavaScript literal
     * @param toEmit the string to emit
     * @param sb the builder for the string
     * @param indent indention level*/
    private void emitString(String toEmit, StringBuilder sb, int indent){
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. Tabs are dropped, and CR/LF become \r and \n, so the literal stays on one
        // line. Example: a\b'c<TAB>d becomes 'a\\b\'cd'.
        newLine(sb,indent).append("'")
                .append(toEmit.replace("\\", "\\\\").replace("'", "\\'").replace("\t", "")
                        .replace("\r", "\\r").replace("\n", "\\n"))
                .append("'");
    }

    /** emit a list
     * @param toEmit the list to be emitted
     * @param sb builder for the list
     * @param indent indention level*/
    private void emitList(List toEmit, StringBuilder sb, int indent){
        sb.append("[");
        Iterator<String> emitIt = toEmit.iterator();
        while (emitIt.hasNext()){
           emitObject(emitIt.next(),sb,indent+1);
           if (emitIt.hasNext())
               sb.append(",");
        }
        newLine(sb,indent);
        sb.append("]");
    }

    /** emit a map
     * @param toEmit the map to be emitted
     * @param sb builder for the map
     * @param indent indention level*/
    private void emitMap(Map<String,Object> toEmit, StringBuilder sb, int indent){
        sb.append("{");
        Iterator<Map.Entry<String,Object>> it = toEmit.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String,Object> entry = it.next();
            newLine(sb,indent+1).append("'").append(entry.getKey()).append("' :");
            emitObject(entry.getValue(),sb,indent+3);
            if (it.hasNext())
                sb.append(",");
        }
        newLine(sb,indent);
        sb.append("}");
    }
}
