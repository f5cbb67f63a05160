/*
 * Maps the XML configuration template whose root element is config onto one Java object that
 * Jackson can read and write, either through XmlMapper or as JSON through the same property
 * annotations. Three identifying values are attributes of the root element, and every other
 * setting is a child element. Nested settings are handed to the types from the
 * configurationtemplate.types package, which Jackson fills recursively. Because of NON_NULL, a
 * setting missing from the input stays null and is not written back out, so no empty elements are
 * added.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.AltSymbolsType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ColorProfilesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ExportData;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.FontEditingType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.FrameSizesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelTypesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectTypesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.OnOffType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.PaperLayoutsType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.PatternType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.QuickDrawType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.RelationRecommendationsList;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.RelationTypesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.SwimlanesType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.SymbolSizesType;

/**
 * The root name config is used only by XmlMapper. A plain JSON ObjectMapper ignores
 * JacksonXmlRootElement and writes an ordinary object with no wrapper.
 */
@JacksonXmlRootElement(localName = "config")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbConfigurationTemplateDataDto {

    // Attributes (from XML attributes)
    @JacksonXmlProperty(isAttribute = true, localName = "name")
    private String name;

    /**
     * Like name and uuid, version is read from and written as an attribute of config, not a child
     * element. In JSON the isAttribute flag has no effect and it is an ordinary property.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "version")
    private String version;

    /**
     * uuid is kept as a String, so no UUID format check happens when a template is parsed. Any
     * text in the attribute is accepted.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "uuid")
    private String uuid;

    // Elements (from XML elements)
    @JsonProperty("alternativeid")
    private OnOffType alternativeId;

    /**
     * The JsonProperty values are all lower case while the Java names are camelCase; for example
     * the element forcealtidonmodels fills forceAltIdOnModels. Changing an annotation value
     * changes the file format the class accepts, not just the code.
     */
    @JsonProperty("forcealtidonmodels")
    private OnOffType forceAltIdOnModels;

    @JsonProperty("forcealtidonsymbols")
    private OnOffType forceAltIdOnSymbols;

    /**
     * Fields without a JsonProperty, such as permissions, language and revisions, take their
     * element name from the property name. That name is already lower case, so it matches the
     * element without an annotation.
     */
    private OnOffType permissions;

    private OnOffType language;

    private OnOffType revisions;

    @JsonProperty("editlockedrevisions")
    private OnOffType editLockedRevisions;

    @JsonProperty("centerrelations")
    private OnOffType centerRelations;

    @JsonProperty("documentresponsible")
    private OnOffType documentResponsible;

    /**
     * modelTypes is a single nested element whose children are mapped by ModelTypesType.
     */
    @JsonProperty("modeltypes")
    private ModelTypesType modelTypes;

    /**
     * With wrapping turned off, each objecttypes element directly under config becomes one list
     * entry, so the template repeats the element instead of nesting items inside one wrapper. With
     * wrapping on, Jackson would expect an extra enclosing element of the same name and would not
     * read the flat form.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonProperty("objecttypes")
    private List<ObjectTypesType> objectTypes;

    @JsonProperty("relationtypes")
    private RelationTypesType relationTypes;

    /**
     * Unlike objectTypes, relationRecommendations is declared as one object of type
     * RelationRecommendationsList and not as a Java List, so it maps one relationrecommendations
     * element.
     */
    @JsonProperty("relationrecommendations")
    private RelationRecommendationsList relationRecommendations;

    @JsonProperty("colorprofiles")
    private ColorProfilesType colorProfiles;

    @JsonProperty("fontediting")
    private FontEditingType fontEditing;

    @JsonProperty("symbolsizes")
    private SymbolSizesType symbolSizes;

    @JsonProperty("framesizes")
    private FrameSizesType frameSizes;

    /**
     * defaultAltSymbols and disabledAltSymbols share AltSymbolsType. Only the element name tells
     * them apart, so the two annotation values must stay different.
     */
    @JsonProperty("defaultaltsymbols")
    private AltSymbolsType defaultAltSymbols;

    @JsonProperty("disabledaltsymbols")
    private AltSymbolsType disabledAltSymbols;

    private SwimlanesType swimlanes;

    /**
     * gridSize is a boxed Integer, so an absent gridsize element stays null and is left out on
     * output instead of being written as 0. The element text must be convertible to a number, or
     * parsing fails.
     */
    @JsonProperty("gridsize")
    private Integer gridSize;

    @JsonProperty("forcegrid")
    private OnOffType forceGrid;

    @JsonProperty("paperlayouts")
    private PaperLayoutsType paperLayouts;

    private OnOffType layers;

    private OnOffType lists;

    @JsonProperty("breakdownsymbols")
    private OnOffType breakdownSymbols;

    @JsonProperty("copybreakdownattributes")
    private OnOffType copyBreakdownAttributes;

    /**
     * quickdraw has no JsonProperty. The field and its accessors all spell the name in lower case,
     * which yields the element name quickdraw, so renaming them changes the element that is read.
     */
    private QuickDrawType quickdraw;

    private PatternType pattern;

    /**
     * exportData maps the exportdata element onto ExportData, which is handled like the other
     * nested setting types.
     */
    @JsonProperty("exportdata")
    private ExportData exportData;

    // Getters and Setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public OnOffType getAlternativeId() {
        return alternativeId;
    }

    public void setAlternativeId(OnOffType alternativeId) {
        this.alternativeId = alternativeId;
    }

    public OnOffType getForceAltIdOnModels() {
        return forceAltIdOnModels;
    }

    public void setForceAltIdOnModels(OnOffType forceAltIdOnModels) {
        this.forceAltIdOnModels = forceAltIdOnModels;
    }

    public OnOffType getForceAltIdOnSymbols() {
        return forceAltIdOnSymbols;
    }

    public void setForceAltIdOnSymbols(OnOffType forceAltIdOnSymbols) {
        this.forceAltIdOnSymbols = forceAltIdOnSymbols;
    }

    public OnOffType getPermissions() {
        return permissions;
    }

    public void setPermissions(OnOffType permissions) {
        this.permissions = permissions;
    }

    public OnOffType getLanguage() {
        return language;
    }

    public void setLanguage(OnOffType language) {
        this.language = language;
    }

    public OnOffType getRevisions() {
        return revisions;
    }

    public void setRevisions(OnOffType revisions) {
        this.revisions = revisions;
    }

    public OnOffType getEditLockedRevisions() {
        return editLockedRevisions;
    }

    public void setEditLockedRevisions(OnOffType editLockedRevisions) {
        this.editLockedRevisions = editLockedRevisions;
    }

    public OnOffType getCenterRelations() {
        return centerRelations;
    }

    public void setCenterRelations(OnOffType centerRelations) {
        this.centerRelations = centerRelations;
    }

    public OnOffType getDocumentResponsible() {
        return documentResponsible;
    }

    public void setDocumentResponsible(OnOffType documentResponsible) {
        this.documentResponsible = documentResponsible;
    }

    public ModelTypesType getModelTypes() {
        return modelTypes;
    }

    public void setModelTypes(ModelTypesType modelTypes) {
        this.modelTypes = modelTypes;
    }

    public List<ObjectTypesType> getObjectTypes() {
        // Returns the stored list itself, not a copy, so changes made by a caller show up in this
        // object. The result is null when the template had no objecttypes element.
        return objectTypes;
    }

    public void setObjectTypes(List<ObjectTypesType> objectTypes) {
        this.objectTypes = objectTypes;
    }

    public RelationTypesType getRelationTypes() {
        return relationTypes;
    }

    public void setRelationTypes(RelationTypesType relationTypes) {
        this.relationTypes = relationTypes;
    }

    public RelationRecommendationsList getRelationRecommendations() {
        return relationRecommendations;
    }

    public void setRelationRecommendations(RelationRecommendationsList relationRecommendations) {
        this.relationRecommendations = relationRecommendations;
    }

    public ColorProfilesType getColorProfiles() {
        return colorProfiles;
    }

    public void setColorProfiles(ColorProfilesType colorProfiles) {
        this.colorProfiles = colorProfiles;
    }

    public FontEditingType getFontEditing() {
        return fontEditing;
    }

    public void setFontEditing(FontEditingType fontEditing) {
        this.fontEditing = fontEditing;
    }

    public SymbolSizesType getSymbolSizes() {
        return symbolSizes;
    }

    public void setSymbolSizes(SymbolSizesType symbolSizes) {
        this.symbolSizes = symbolSizes;
    }

    public FrameSizesType getFrameSizes() {
        return frameSizes;
    }

    public void setFrameSizes(FrameSizesType frameSizes) {
        this.frameSizes = frameSizes;
    }

    public AltSymbolsType getDefaultAltSymbols() {
        return defaultAltSymbols;
    }

    public void setDefaultAltSymbols(AltSymbolsType defaultAltSymbols) {
        this.defaultAltSymbols = defaultAltSymbols;
    }

    public AltSymbolsType getDisabledAltSymbols() {
        return disabledAltSymbols;
    }

    public void setDisabledAltSymbols(AltSymbolsType disabledAltSymbols) {
        this.disabledAltSymbols = disabledAltSymbols;
    }

    public SwimlanesType getSwimlanes() {
        return swimlanes;
    }

    public void setSwimlanes(SwimlanesType swimlanes) {
        this.swimlanes = swimlanes;
    }

    public Integer getGridSize() {
        // Returns null, not 0, when the template did not set a grid size, so callers must check
        // for null before unboxing.
        return gridSize;
    }

    public void setGridSize(Integer gridSize) {
        this.gridSize = gridSize;
    }

    public OnOffType getForceGrid() {
        return forceGrid;
    }

    public void setForceGrid(OnOffType forceGrid) {
        this.forceGrid = forceGrid;
    }

    public PaperLayoutsType getPaperLayouts() {
        return paperLayouts;
    }

    public void setPaperLayouts(PaperLayoutsType paperLayouts) {
        this.paperLayouts = paperLayouts;
    }

    public OnOffType getLayers() {
        return layers;
    }

    public void setLayers(OnOffType layers) {
        this.layers = layers;
    }

    public OnOffType getLists() {
        return lists;
    }

    public void setLists(OnOffType lists) {
        this.lists = lists;
    }

    public OnOffType getBreakdownSymbols() {
        return breakdownSymbols;
    }

    public void setBreakdownSymbols(OnOffType breakdownSymbols) {
        this.breakdownSymbols = breakdownSymbols;
    }

    public OnOffType getCopyBreakdownAttributes() {
        return copyBreakdownAttributes;
    }

    public void setCopyBreakdownAttributes(OnOffType copyBreakdownAttributes) {
        this.copyBreakdownAttributes = copyBreakdownAttributes;
    }

    public QuickDrawType getQuickdraw() {
        return quickdraw;
    }

    public void setQuickdraw(QuickDrawType quickdraw) {
        this.quickdraw = quickdraw;
    }

    public PatternType getPattern() {
        return pattern;
    }

    public void setPattern(PatternType pattern) {
        this.pattern = pattern;
    }

    public ExportData getExportData() {
        return exportData;
    }

    public void setExportData(ExportData exportData) {
        this.exportData = exportData;
    }
}
