package se.pelrabex.mt.exp.converter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.Direction;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.tools.URLS;

/**
 * Serves only as a container; it has no members of its own, and each nested class is static, so it
 * can be created without an instance of this class.
 */
public class ConverterDataTypes {

  /**
   * Its UUID is the key every other class here uses for per-language maps, so the uuid given to
   * the constructor must equal the UUIDs the other objects were seeded with, or their per-language
   * lookups miss.
   */
  public static class Language implements MTLanguage {

    private String uuid;
    private String title;
    private MTLocale locale;

    public Language(String uuid, String title, MTLocale locale) {
      this.uuid = uuid;
      this.title = title;
      this.locale = locale;
    }

    /**
     * No hyphenation dictionary is held; every call returns null, and callers must handle that.
     */
    @Override
    public String getHyphenationDictionary() {
      return null;
    }

    @Override
    public boolean save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean save(ProgressCallback callback, MTLanguage copyFrom) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAsDefaultLanguage() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setHyphenationDictionary(String hypDict) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLocale(MTLocale locale) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setUUID(UUID uuid) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTLanguage expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Fixed at 0 for every language, so IDs cannot tell two languages apart; getUUID is the
     * distinguishing value.
     */
    @Override
    public long getID() {
      return 0;
    }

    /**
     * Returns the locale given to the constructor, which may be null if the caller passed null.
     */
    @Override
    public MTLocale getLocale() {
      return locale;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    /**
     * No language created here ever reports itself as the default.
     */
    @Override
    public boolean isDefaultLanguage() {
      return false;
    }

    /**
     * Returns false and changes nothing, so callers see a failed removal rather than an exception.
     */
    @Override
    public boolean remove() throws MTAccessException {
      return false;
    }
  }

  /**
   * Document type with one title and one translation flag per language UUID; the UUID stays null
   * until setUuid is called.
   */
  public static class DocumentType implements MTDocumentType {

    private String uuid;
    /**
     * Starts at the moment of construction and keeps that value until setLastModified replaces it.
     */
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();

    /**
     * Seeds both maps from the given languages so every known language has an entry. Two languages
     * with the same UUID collapse into one entry. An empty collection leaves both maps empty, and
     * getTitle() then has nothing to return.
     */
    public DocumentType(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    /**
     * Creates a new ConverterHistory on every call, so two calls give distinct objects whose
     * getPath values differ.
     */
    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Stores the Date reference as given; a caller that mutates that Date afterwards changes what
     * getLastModified returns.
     */
    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Replaces the seeded empty title for that language. A language UUID that was not passed to
     * the constructor is added as a new key rather than rejected.
     */
    @Override
    public void setTitle(MTLanguageHeader language, String title) {
      titles.put(language.getUUID(), title);
    }

    /**
     * Overwrites the seeded false flag; an unknown language UUID gains a new entry.
     */
    @Override
    public void setTranslated(MTLanguageHeader language, boolean value) {
      translated.put(language.getUUID(), value);
    }

    @Override
    public MTDocumentType expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    /**
     * Returns the title of whichever entry the HashMap iterator yields first. That order depends
     * on the UUIDs' hashes, not on the order of the constructor's collection; with a single
     * language it is simply that language's title. With no languages the map is empty and next()
     * throws NoSuchElementException.
     */
    @Override
    public String getTitle() {
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns null for a language UUID that was neither seeded by the constructor nor set later.
      return titles.get(language.getUUID());
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isTranslated(MTLanguageHeader lang) {
      // The stored Boolean is unboxed to boolean, so a language UUID with no entry yields a
      // NullPointerException instead of false.
      return translated.get(lang.getUUID());
    }
  }

  /**
   * Document with per-language title, content and translation flag, plus creator, last modifier,
   * owner, group, responsible symbol, document types, properties grouped by provider, plugin data
   * lists, an icon URL and a copy-on-publish flag.
   */
  public static class Document implements MTDocument {

    private String uuid;
    /**
     * Both lastModified and created default to construction time until their setters replace them.
     */
    private Date lastModified = new Date();
    private boolean copyOnPublish;
    private String contentSource;
    private Map<String, String> titles = new HashMap<String, String>();
    /**
     * Seeded with an empty string per language by the constructor, so getContent(language) returns
     * "" rather than null for every seeded language.
     */
    private Map<String, String> content = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();
    /**
     * Keeps document types in the order addDocumentType received them; no duplicate check is made,
     * so the same header added twice appears twice.
     */
    private List<MTDocumentTypeHeader> documentTypes = new ArrayList<MTDocumentTypeHeader>();
    private MTUserHeader createdBy;
    private MTUserHeader lastModifiedBy;
    private Date created = new Date();
    private MTPermissionGroup group;
    private MTUserHeader owner;
    /**
     * Two-level map from provider name to key to value. The inner map for a provider is created by
     * the first setProperty for that provider.
     */
    private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
    /**
     * Stays null until setNewPluginData is called; hasPluginData treats null and an empty list the
     * same way.
     */
    private List<MTPluginDataOperations.Data> pluginData;
    private List<MTPluginDataOperations.Relation> pluginRelations;
    private MTSymbolHeader responsible;
    private URL icon;

    /**
     * Seeds titles and content with empty strings and translation flags with false for each
     * language UUID. Duplicate UUIDs collapse into one entry.
     */
    public Document(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        content.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * No prefix is kept: setPrefix and setPrefixLocked discard their arguments, so getPrefix
     * always returns null and isPrefixLocked always returns false.
     */
    @Override
    public String getPrefix() {
      return null;
    }

    @Override
    public boolean isPrefixLocked() {
      return false;
    }

    @Override
    public void setPrefix(String string) {
    }

    @Override
    public void setPrefixLocked(boolean bln) {
    }

    /**
     * Always false; setShowInPanel below ignores its argument.
     */
    @Override
    public boolean isShowInPanel() {
      return false;
    }

    @Override
    public void setShowInPanel(boolean bln) {
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void addDocumentType(MTDocumentTypeHeader type) {
      // Appends without checking for duplicates; the list keeps the call order.
      documentTypes.add(type);
    }

    @Override
    public MTUserHeader getCreatedBy() {
      return createdBy;
    }

    @Override
    public Collection<MTDocumentTypeHeader> getDocumentTypes() {
      // Returns the live list, so a caller adding to or removing from it changes this document's
      // types directly.
      return documentTypes;
    }

    @Override
    public MTPermissionGroup getGroup() {
      return group;
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
      return lastModifiedBy;
    }

    @Override
    public MTUserHeader getOwner() {
      return owner;
    }

    @Override
    public Object getPluginData(MTDataProvider dc) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPluginData(MTDataProvider dc, Object o) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProperty(String string, String string1) {
      // Looks up the provider's inner map first. For a provider never passed to setProperty that
      // lookup gives null, and the second get throws NullPointerException; Symbol and Model return
      // null in that case instead.
      return properties.get(string).get(string1);
    }

    @Override
    public Set<String> getPropertyKeys(String string) {
      // Returns a live key view of the provider's inner map. An unknown provider throws
      // NullPointerException, for the same reason as getProperty.
      return properties.get(string).keySet();
    }

    @Override
    public Set<String> getPropertyProviders() {
      // Returns the live key set of the outer map, so removing a provider from it removes that
      // provider's properties.
      return properties.keySet();
    }

    @Override
    public MTSymbolHeader getResponsible() {
      return responsible;
    }

    @Override
    public boolean hasPluginData() {
      // True only when a list has been set and holds at least one element; null and empty both
      // give false.
      return pluginData != null && !pluginData.isEmpty();
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeDocumentType(MTDocumentTypeHeader type) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeProperty(String string, String string1) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setContent(String content) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setContent(MTLanguageHeader language, String c) {
      // Replaces the seeded empty content for that language; an unknown language UUID is added as
      // a new entry.
      content.put(language.getUUID(), c);
    }

    @Override
    public void setContentSource(String source) {
      this.contentSource = source;
    }

    @Override
    public void setCopyOnPublish(boolean copyOnPublish) {
      this.copyOnPublish = copyOnPublish;
    }

    @Override
    public void setCreated(Date created) {
      this.created = created;
    }

    @Override
    public void setCreatedBy(MTUserHeader user) {
      this.createdBy = user;
    }

    @Override
    public void setGroup(MTPermissionGroup group) {
      this.group = group;
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public void setLastModifiedBy(MTUserHeader user) {
      this.lastModifiedBy = user;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
      this.owner = owner;
    }

    /**
     * Creates the provider's inner map on first use, then puts the key. Setting the same provider
     * and key again replaces the value. Example: setProperty("p", "k", "1") followed by
     * setProperty("p", "k", "2") leaves getProperty("p", "k") equal to "2".
     */
    @Override
    public void setProperty(String string, String string1, String string2) {
      Map<String, String> map = properties.get(string);
      if (map == null) {
        map = new HashMap<String, String>();
        properties.put(string, map);
      }
      map.put(string1, string2);
    }

    @Override
    public void setResponsible(MTSymbolHeader symbol) {
      this.responsible = symbol;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
      titles.put(language.getUUID(), title);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTDocument expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTModelHeader> findModelHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTModel> findModels() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTSymbolHeader> findSymbolHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTSymbol> findSymbols() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTDocumentTypeHeader> findTypeHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTDocumentType> findTypes() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getContent() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getContent(MTLanguageHeader language) {
      return content.get(language.getUUID());
    }

    @Override
    public String getContentSource() {
      return contentSource;
    }

    @Override
    public Date getCreated() {
      return created;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public String getLastModifiedByName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the list exactly as stored, which is null when setNewPluginData was never called.
     */
    @Override
    public List<MTPluginDataOperations.Data> getNewPluginData() {
      return pluginData;
    }

    @Override
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
      return pluginRelations;
    }

    @Override
    public String getOwnerName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTPluginDataOperations getPluginDataBulkOperations() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTitle() {
      // Returns the title of the first entry in HashMap iteration order, which is not the
      // constructor's language order. An empty title map throws NoSuchElementException.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns null for a language UUID that was never seeded or set.
      return titles.get(language.getUUID());
    }

    @Override
    public List<String> getTypeTitles() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isCopyOnPublish() {
      return copyOnPublish;
    }

    @Override
    public boolean isEditable() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
      // Unboxes the stored flag, so a language with no entry throws NullPointerException rather
      // than returning false.
      return translated.get(language.getUUID());
    }

    @Override
    public void setNewPluginData(List<MTPluginDataOperations.Data> list) {
      // Stores the caller's list by reference; later changes to that list show through
      // getNewPluginData and hasPluginData.
      pluginData = list;
    }

    @Override
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> list) {
      pluginRelations = list;
    }

    @Override
    public boolean canUserRead() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean canUserWrite() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTPermissions getPermissions() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public URL getIcon() {
      return icon;
    }

    @Override
    public void setIcon(URL icon) {
      this.icon = icon;
    }
  }

  /**
   * Keeps a title and the scheme data string, each set and read back unchanged.
   */
  public static class ColorScheme implements MTColorScheme {

    private String title;
    private String data;

    /**
     * Returns null until setColorSchemeData has been called.
     */
    @Override
    public String getColorSchemeData() {
      return data;
    }

    @Override
    public Color getLabelColor(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Color getLabelColor(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTColorTransformer getLabelTransformer(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTColorTransformer getLabelTransformer(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTColorTransformer getTransformer(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDefaultLabelTransformer(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDefaultLabelTransformer(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDefaultTransformer(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeLabelColor(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeLabelColor(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeTransformer(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetToDefaults() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setColorSchemeData(String string) {
      this.data = string;
    }

    @Override
    public void setLabelColor(SymbolVariant sv, Color color) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLabelColor(EdgeType et, Color color) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(String title) {
      this.title = title;
    }

    @Override
    public void setTransformer(SymbolVariant sv, MTColorTransformer mctc) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTColorScheme expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always 0, for every scheme instance.
     */
    @Override
    public long getID() {
      return 0;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public boolean isTitleAvailable() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Color getBorderColor(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BasicStroke getBorderStroke(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBorderColor(SymbolVariant sv, Color color) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBorderStroke(SymbolVariant sv, BasicStroke bs) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultColorScheme(boolean bln) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDefaultColorScheme() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Color getStrokeColor(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BasicStroke getStroke(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStrokeColor(EdgeType et, Color color) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStroke(EdgeType et, BasicStroke bs) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeBorderStroke(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeBorderColor(SymbolVariant sv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStroke(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStrokeColor(EdgeType et) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Attribute type with per-language titles and summaries, a flag for connection to models and a
   * map of connected symbol types. Its input type, data type and icon URL are fixed values
   * returned by methods, not fields.
   */
  public static class DescriptionType implements MTAttributeType {

    private String uuid;
    /**
     * Starts one millisecond after the epoch, not at construction time as the other types here do,
     * until setLastModified replaces it.
     */
    private Date lastModified = new Date(1);
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, String> summaries = new HashMap<String, String>();
    /**
     * Maps each connected symbol type to a position; connectToSymbolType always stores 0 as that
     * position.
     */
    private Map<SymbolType, Integer> connectedSymbolTypes = new HashMap<SymbolType, Integer>();
    /**
     * False until connectToModels is called.
     */
    private boolean connectedToModels;

    /**
     * Seeds titles and summaries with empty strings for each language UUID; duplicate UUIDs
     * collapse into one entry.
     */
    public DescriptionType(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        summaries.put(lang.getUUID(), "");
      }
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
      titles.put(language.getUUID(), title);
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public String getTitle() {
      // Returns the title of the first entry in HashMap order; NoSuchElementException if no
      // languages were given.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      return titles.get(language.getUUID());
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public void connectToModels() {
      connectedToModels = true;
    }

    @Override
    public void connectToSymbolType(SymbolType st) {
      // Records position 0 for the type. Connecting the same type twice leaves a single entry, as
      // decided by SymbolType's equals and hashCode.
      connectedSymbolTypes.put(st, 0);
    }

    @Override
    public boolean isConnectedToModels() {
      return connectedToModels;
    }

    @Override
    public void removeFromModels() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeFromSymbolType(SymbolType st) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSummary(String summary) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSummary(MTLanguageHeader language, String summary) {
      // Overwrites the seeded empty summary for that language; an unknown UUID is added.
      summaries.put(language.getUUID(), summary);
    }

    @Override
    public MTAttributeType expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSummary() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSummary(MTLanguageHeader language) {
      // Returns "" for seeded languages that were never set and null for unknown language UUIDs.
      return summaries.get(language.getUUID());
    }

    @Override
    public int getConnectedToModelPosition() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
      // Returns the live map, so changes made by the caller alter this type's connections.
      return connectedSymbolTypes;
    }

    @Override
    public void connectToSymbolType(SymbolType st, int pos) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void connectToModels(int pos) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRefinement(String refinement) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRefinement(MTLanguageHeader language, String refinement) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRefinement() {
      // Returns an empty string for every call, independent of any language.
      return "";
    }

    @Override
    public String getRefinement(MTLanguageHeader language) {
      return "";
    }

    @Override
    public String getInputType() {
      // Returns the same fixed string for every instance; there is no field behind it.
      return "rich-text-editor";
    }

    @Override
    public String getDataType() {
      // Returns the same fixed string for every instance.
      return "se.pelrabex.rich.text";
    }

    @Override
    public void setInputType(String inputType) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDataType(String dataType) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public URL getIconURL() {
      // Calls URLS.createURL with a fixed icon string on every call instead of caching the result.
      return URLS.createURL("icon:t16/object_ball.png");
    }

    @Override
    public void setIconURL(URL iconURL) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setVisibility(ModelType type,
        se.pelrabex.extensions.type.Type type1, boolean bln) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reports visible for any model type and type pair; no visibility settings are stored.
     */
    @Override
    public boolean isVisible(ModelType type,
        se.pelrabex.extensions.type.Type type1) {
      return true;
    }

    @Override
    public void clearData() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeRefinementValues(Set<String> removedKeys) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Attribute value with one text and one translation flag per language UUID, plus the attribute
   * type it belongs to.
   */
  public static class Description implements MTAttribute {

    private String uuid;
    private MTAttributeType type;
    /**
     * Seeded with "" for each language, so getData returns an empty string, not null, for every
     * seeded language.
     */
    private Map<String, String> texts = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();

    public Description(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        texts.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * Stores the full MTAttributeType; getType hands it back typed as the narrower
     * MTAttributeTypeHeader.
     */
    @Override
    public void setType(MTAttributeType type) {
      this.type = type;
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTAttributeTypeHeader getType() {
      // Returns null until setType has been called.
      return type;
    }

    @Override
    public void setData(String data) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setData(MTLanguageHeader language, String text) {
      // Replaces the seeded text for that language; an unknown UUID is added as a new entry.
      texts.put(language.getUUID(), text);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    @Override
    public MTAttribute expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getAttributeTypeUUID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public String getData() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getData(MTLanguageHeader language) {
      // Returns null for a language UUID that was never seeded or set.
      return texts.get(language.getUUID());
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isTranslated() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated(MTLanguage lang) {
      // Unboxes the stored flag, so an unknown language UUID throws NullPointerException.
      return translated.get(lang.getUUID());
    }

    @Override
    public boolean isEmpty() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Plain holder for an extension document's name, href, provider, icon bytes, leaf flag, creation
   * date and UUID; Symbol and Model group these objects by getProvider.
   */
  public static class ExtensionDocument implements MTExtensionDocument {

    private boolean leaf;
    private String uuid;
    /**
     * Defaults to construction time until setCreated is called.
     */
    private Date created = new Date();
    private String href;
    private String name;
    private byte[] icon;
    private String provider;

    @Override
    public void setCreated(Date created) {
      this.created = created;
    }

    @Override
    public void setHref(String href) {
      this.href = href;
    }

    /**
     * Stores the array by reference; later writes to the caller's array show up in getIcon.
     */
    @Override
    public void setIcon(byte[] bytes) {
      this.icon = bytes;
    }

    @Override
    public void setLeaf(boolean leaf) {
      this.leaf = leaf;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }

    /**
     * Must be set before the document is passed to Symbol.addExtensionDocument or
     * Model.addExtensionDocument. Those methods read the provider once to choose the group, so
     * changing it later does not move the document.
     */
    @Override
    public void setProvider(String provider) {
      this.provider = provider;
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void connectTo(MTModelHeader mtmh) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void connectTo(MTSymbolHeader mtsh) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Date getCreated() {
      return created;
    }

    @Override
    public String getHref() {
      return href;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public byte[] getIcon() {
      return icon;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getProvider() {
      return provider;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isLeaf() {
      return leaf;
    }

    @Override
    public void queueSave() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Symbol with per-language titles and translation flags, a type and variant, a reference ID,
   * creator and owner data, properties by provider, attributes, connected documents, extension
   * documents grouped by provider and a set of breakdown model UUIDs.
   */
  public static class Symbol implements MTCompleteSymbol {

    private String uuid;
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, String> summaries = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();
    private MTUserHeader createdBy;
    private MTUserHeader lastModifiedBy;
    private Date created = new Date();
    private MTPermissionGroup group;
    private MTUserHeader owner;
    private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
    private List<MTPluginDataOperations.Data> pluginData;
    private List<MTPluginDataOperations.Relation> pluginRelations;
    /**
     * Attributes appear in the order addDescription received them, and getAttributes returns this
     * same list.
     */
    private List<MTAttribute> descriptions = new ArrayList<MTAttribute>();
    private List<MTDocument> documents = new ArrayList<MTDocument>();
    /**
     * Groups extension documents by provider string. Each group's list is created when the first
     * document with that provider is added.
     */
    private Map<String, List<MTExtensionDocument>> extensionDocuments = new HashMap<String, List<MTExtensionDocument>>();
    /**
     * Model UUIDs as strings; a UUID added twice is kept once, and iteration follows hash order,
     * not insertion order.
     */
    private Set<String> breakdowns = new HashSet<String>();
    private String referenceID;
    private SymbolType type;
    private SymbolVariant variant;

    /**
     * Seeds titles and summaries with "" and translation flags with false for each language UUID.
     */
    public Symbol(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        summaries.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * No prefix is stored: both prefix setters discard their arguments, so getPrefix always
     * returns null and isPrefixLocked always returns false.
     */
    @Override
    public String getPrefix() {
      return null;
    }

    @Override
    public boolean isPrefixLocked() {
      return false;
    }

    @Override
    public void setPrefix(String string) {
    }

    @Override
    public void setPrefixLocked(boolean bln) {
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void addDescription(MTAttribute a) {
      // Appends in call order; the same attribute added twice is kept twice.
      descriptions.add(a);
    }

    /**
     * Groups by doc.getProvider(): the first document of a provider creates its list, and later
     * ones are appended in call order. Example: adding A and B with provider "p" and then C with
     * "q" gives providers {p, q}, with "p" holding [A, B]. A null provider is a valid HashMap key
     * and forms its own group.
     */
    @Override
    public void addExtensionDocument(MTExtensionDocument doc) {
      List<MTExtensionDocument> list = extensionDocuments.get(doc.getProvider());
      if (list == null) {
        list = new ArrayList<MTExtensionDocument>();
        extensionDocuments.put(doc.getProvider(), list);
      }
      list.add(doc);
    }

    @Override
    public void addBreakdown(String model) {
      breakdowns.add(model);
    }

    @Override
    public MTCompleteSymbol copy() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTAttribute getAttribute(MTAttributeTypeHeader mtath) throws IllegalArgumentException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The predicate is not applied; the live list of added attributes is returned whole.
     */
    @Override
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> pred) {
      return descriptions;
    }

    @Override
    public List<MTDocument> getDocuments() {
      return documents;
    }

    /**
     * Maps each connected document through DocumentBridge.mockDocument and takes its getGlobalID,
     * keeping the documents' order. Stream.toList returns an unmodifiable list, so callers cannot
     * add to the result.
     */
    @Override
    public List<se.pelrabex.extensions.documents.Document.DocumentID> getConnectedDocumentIDs() {
      return documents.stream().map(doc -> DocumentBridge.mockDocument(doc).getGlobalID()).toList();
    }

    @Override
    public MTEditState getEditState() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getExtensionDocumentProviders() {
      // Returns the live key set, so removing a provider from it drops that provider's documents.
      return extensionDocuments.keySet();
    }

    @Override
    public List<MTExtensionDocument> getExtensionDocuments(String string) {
      // Returns null, not an empty list, for a provider that has no documents.
      return extensionDocuments.get(string);
    }

    @Override
    public Object getPluginData(MTDataProvider dc) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPluginData(MTDataProvider dc, Object o) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addDocument(MTDocument document) {
      // Appends the document; duplicates are kept and the order is preserved for
      // getConnectedDocumentIDs.
      documents.add(document);
    }

    @Override
    public MTRevisionOperation changeRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionOperation createRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
      // Returns the live set; its order is hash order, not the order of addBreakdown calls.
      return breakdowns;
    }

    @Override
    public String getProperty(String string, String string1) {
      // Returns null both for an unknown provider and for an unknown key, with no exception.
      Map<String, String> map = properties.get(string);
      return map == null ? null : map.get(string1);
    }

    @Override
    public Set<String> getPropertyKeys(String string) {
      // Returns a live key view; an unknown provider makes properties.get return null and keySet
      // throw NullPointerException.
      return properties.get(string).keySet();
    }

    @Override
    public Set<String> getPropertyProviders() {
      return properties.keySet();
    }

    @Override
    public List<MTRevisionLogEntry> getRevisionLog() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasPluginData() {
      // True only when a plugin data list has been set and is not empty.
      return pluginData != null && !pluginData.isEmpty();
    }

    @Override
    public MTRevisionOperation lockRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public void queueSave(MTRemoteChangeHandler exceptionHandler) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean remove() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeDocument(MTDocumentHeader mtdh) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeProperty(String string, String string1) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionOperation revertToRevision(MTRevisionInfo mtri) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBreakdownUUIDs(Collection<String> models) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCreated(Date date) {
      created = date;
    }

    @Override
    public void setGroup(MTPermissionGroup group) {
      this.group = group;
    }

    @Override
    public void setLastModified(Date date) {
      lastModified = date;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
      this.owner = owner;
    }

    /**
     * Creates the provider's inner map on first use, then puts the key; repeating the same
     * provider and key replaces the earlier value.
     */
    @Override
    public void setProperty(String string, String string1, String string2) {
      Map<String, String> map = properties.get(string);
      if (map == null) {
        map = new HashMap<String, String>();
        properties.put(string, map);
      }
      map.put(string1, string2);
    }

    /**
     * Stored as given and returned unchanged by getReferenceID; null is accepted.
     */
    @Override
    public void setReferenceID(String string) {
      this.referenceID = string;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader lang, String string) {
      titles.put(lang.getUUID(), string);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    /**
     * Stores the type that getType returns; there is no check tying it to the variant.
     */
    @Override
    public void setType(SymbolType type) {
      this.type = type;
    }

    @Override
    public void setVariant(SymbolVariant variant) {
      this.variant = variant;
    }

    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTSymbol expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTModel> findBreakdowns() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTAttribute findAttributeByType(String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTAttribute> findAttributes() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Long> findDocumentIDs() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Long> findEdgeIDs() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTRevisionInfo> findRevisions() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTVertex> findVertices() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getGroupTitle() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTPluginDataOperations.Data> getNewPluginData() {
      return pluginData;
    }

    @Override
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
      return pluginRelations;
    }

    @Override
    public MTPluginDataOperations getPluginDataBulkOperations() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionInfo getRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SymbolType getType() {
      return type;
    }

    @Override
    public SymbolVariant getVariant() {
      return variant;
    }

    @Override
    public MTCompleteSymbol load() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void lock() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void releaseLock() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setNewPluginData(List<MTPluginDataOperations.Data> list) {
      pluginData = list;
    }

    @Override
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> list) {
      pluginRelations = list;
    }

    @Override
    public boolean canUserRead() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean canUserWrite() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Date getCreated() {
      return created;
    }

    @Override
    public MTUserHeader getCreatedBy() {
      return createdBy;
    }

    @Override
    public MTPermissionGroup getGroup() {
      return group;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
      return lastModifiedBy;
    }

    @Override
    public String getLastModifiedByName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTUserHeader getOwner() {
      return owner;
    }

    @Override
    public String getOwnerName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTPermissions getPermissions() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getReferenceID() {
      return referenceID;
    }

    /**
     * Takes the first title in HashMap iteration order and removes every soft hyphen (U+00AD).
     * replaceAll treats the pattern as a regular expression that here matches only that single
     * character. Example: a stored title "Ab", soft hyphen, "cd" comes back as "Abcd". With no
     * languages, next() throws NoSuchElementException.
     */
    @Override
    public String getTitle() {
      String result = titles.entrySet().iterator().next().getValue();
      return result.replaceAll("\u00ad", "");
    }

    /**
     * Reads the stored title through getRawTitle and strips soft hyphens. A language without a
     * title makes getRawTitle return null, and replaceAll then throws NullPointerException.
     */
    @Override
    public String getTitle(MTLanguageHeader language) {
      String result = getRawTitle(language);
      return result.replaceAll("\u00ad", "");
    }

    @Override
    public String getRawTitle() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the title exactly as stored, soft hyphens included; getTitle(language) builds on
     * this value.
     */
    @Override
    public String getRawTitle(MTLanguageHeader lang) {
      return titles.get(lang.getUUID());
    }

    @Override
    public String getTypeID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isRevisionLocked() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated(MTLanguage lang) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException.
      return translated.get(lang.getUUID());
    }

    @Override
    public void setCreatedBy(MTUserHeader user) {
      this.createdBy = user;
    }

    @Override
    public void setLastModifiedBy(MTUserHeader user) {
      this.lastModifiedBy = user;
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPermissions(int permission) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTHistory getHistory() {
      // Creates a new ConverterHistory on each call, so each call yields a different getPath
      // value.
      return new ConverterHistory();
    }
  }

  /**
   * Model extended with a two-level map from a swimlane symbol type and an added symbol type to an
   * EdgeTypeWithDirection; all other state and behavior come from Model.
   */
  public static class SwimlaneModel extends Model implements MTSwimlaneModel {

    /**
     * Outer key is the swimlane symbol type and inner key the added symbol type; each pair maps to
     * one relation.
     */
    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings 
        = new HashMap<SymbolType, Map<SymbolType, EdgeTypeWithDirection>>();

    public SwimlaneModel(Collection<MTLanguage> languages) {
      // Passes the languages on so that titles and translation flags are seeded exactly as in
      // Model.
      super(languages);
    }

    /**
     * Creates the inner map the first time a swimlane type is seen, then puts the relation. A
     * later call with the same swimlane and added type replaces the relation. Example:
     * addSetting(S, A, r1), addSetting(S, B, r2), addSetting(S, A, r3) leaves S mapped to {A=r3,
     * B=r2}.
     */
    @Override
    public void addSetting(SymbolType swimlane, SymbolType addedType,
        EdgeTypeWithDirection createdRelation) {
      Map<SymbolType, EdgeTypeWithDirection> map = settings.get(swimlane);
      if (map == null) {
        map = new HashMap<SymbolType, EdgeTypeWithDirection>();
        settings.put(swimlane, map);
      }
      map.put(addedType, createdRelation);
    }

    /**
     * Returns the live nested map; changes made through it alter these settings directly.
     */
    @Override
    public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings() {
      return settings;
    }

    @Override
    public boolean isSwimlaneVertex(MTCompleteVertex vertex) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> map) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getWorkspaceID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Model with per-language titles and translation flags, a model type, a reference ID,
   * properties, attributes, documents, extension documents, and the vertices and edges added to
   * it. Workflow state, prefix, maintainers, approvers, reviewers and removal history come back as
   * constants or fresh empty collections.
   */
  public static class Model implements MTCompleteModel {

    private String uuid;
    private ModelType modelType;
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();
    private MTUserHeader createdBy;
    private MTUserHeader lastModifiedBy;
    private Date created = new Date();
    private MTPermissionGroup group;
    private MTUserHeader owner;
    private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
    private List<MTPluginDataOperations.Data> pluginData;
    private List<MTPluginDataOperations.Relation> pluginRelations;
    private List<MTAttribute> descriptions = new ArrayList<MTAttribute>();
    private List<MTDocument> documents = new ArrayList<MTDocument>();
    private Map<String, List<MTExtensionDocument>> extensionDocuments = new HashMap<String, List<MTExtensionDocument>>();
    private String referenceID;
    /**
     * Vertices and edges are kept in add order. Nothing checks that an edge's from and to vertices
     * are in this list or that an entry is added only once.
     */
    private List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>();
    private List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>();

    /**
     * Seeds titles with "" and translation flags with false per language UUID; models keep no
     * summaries.
     */
    public Model(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * Always EDITABLE; setWorkflowState below ignores its argument.
     */
    @Override
    public WorkflowState getWorkflowState() {
      return WorkflowState.EDITABLE;
    }

    @Override
    public void setWorkflowState(WorkflowState state) {
    }

    /**
     * No prefix is kept: the setters discard their values, so getPrefix is always null and
     * isPrefixLocked always false.
     */
    @Override
    public String getPrefix() {
      return null;
    }

    @Override
    public boolean isPrefixLocked() {
      return false;
    }

    @Override
    public void setPrefix(String string) {
    }

    @Override
    public void setPrefixLocked(boolean bln) {
    }

    /**
     * Returns a new empty list on each call, and setMaintainers keeps nothing, so adding to the
     * returned list stores nothing. Approvers and reviewers behave the same way.
     */
    @Override
    public Collection<MTUserHeader> getMaintainers() {
      return new ArrayList<MTUserHeader>();
    }

    @Override
    public void setMaintainers(Set<MTUserHeader> users) {
    }

    @Override
    public Collection<MTUserHeader> getApprovers() {
      return new ArrayList<MTUserHeader>();
    }

    @Override
    public void setApprovers(Set<MTUserHeader> users) {
    }

    @Override
    public Collection<MTUserHeader> getReviewers() {
      return new ArrayList<MTUserHeader>();
    }

    @Override
    public void addToRemovalHistory(String removedEntityUUID, String historyPath) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns a new empty map on every call.
     */
    @Override
    public Map<String, String> getRemovalHistory() {
      return new HashMap<String, String>();
    }

    @Override
    public void setReviewers(Set<MTUserHeader> users) {
    }

    @Override
    public String getGroupTitle() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void addVertex(MTCompleteVertex vertex) {
      // Appends the vertex in call order; getVertices returns this same list.
      vertices.add(vertex);
    }

    @Override
    public void addEdge(MTCompleteEdge edge) {
      // Appends the edge in call order; getEdges returns this same list.
      edges.add(edge);
    }

    @Override
    public void addDescription(MTAttribute a) {
      descriptions.add(a);
    }

    @Override
    public void addExtensionDocument(MTExtensionDocument doc) {
      // Groups by provider exactly as Symbol does: the first document of a provider creates its
      // list and later ones are appended.
      List<MTExtensionDocument> list = extensionDocuments.get(doc.getProvider());
      if (list == null) {
        list = new ArrayList<MTExtensionDocument>();
        extensionDocuments.put(doc.getProvider(), list);
      }
      list.add(doc);
    }

    @Override
    public MTAttribute getAttribute(MTAttributeTypeHeader mtath) throws IllegalArgumentException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> pred) {
      // The predicate is not applied; the whole live attribute list is returned.
      return descriptions;
    }

    @Override
    public List<MTDocument> getDocuments() {
      return documents;
    }

    @Override
    public List<se.pelrabex.extensions.documents.Document.DocumentID> getConnectedDocumentIDs() {
      // Maps each document through DocumentBridge.mockDocument to its global ID, in list order,
      // into an unmodifiable list.
      return documents.stream().map(doc -> DocumentBridge.mockDocument(doc).getGlobalID()).toList();
    }

    @Override
    public MTEditState getEditState() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getExtensionDocumentProviders() {
      return extensionDocuments.keySet();
    }

    @Override
    public List<MTExtensionDocument> getExtensionDocuments(String string) {
      // Returns null for a provider without documents.
      return extensionDocuments.get(string);
    }

    @Override
    public Object getPluginData(MTDataProvider dc) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Casts the header to MTDocument before storing it, so a header that is not a full MTDocument
     * throws ClassCastException here rather than later.
     */
    @Override
    public void addDocument(MTDocumentHeader mtdh) {
      documents.add((MTDocument) mtdh);
    }

    @Override
    public MTRevisionOperation changeRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionOperation createRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProperty(String string, String string1) {
      // Returns null for an unknown provider or key, without an exception.
      Map<String, String> map = properties.get(string);
      return map == null ? null : map.get(string1);
    }

    @Override
    public Set<String> getPropertyKeys(String string) {
      // An unknown provider throws NullPointerException; a known one gives a live view of its
      // keys.
      return properties.get(string).keySet();
    }

    @Override
    public Set<String> getPropertyProviders() {
      return properties.keySet();
    }

    @Override
    public List<MTRevisionLogEntry> getRevisionLog() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasPluginData() {
      // True only when a plugin data list has been set and is not empty.
      return pluginData != null && !pluginData.isEmpty();
    }

    @Override
    public MTRevisionOperation lockRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeDocument(MTDocumentHeader mtdh) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeProperty(String string, String string1) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionOperation revertToRevision(MTRevisionInfo mtri) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void setCreated(Date date) {
      created = date;
    }

    @Override
    public void setGroup(MTPermissionGroup group) {
      this.group = group;
    }

    @Override
    public void setLastModified(Date date) {
      lastModified = date;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
      this.owner = owner;
    }

    /**
     * Creates the provider's inner map on first use; a repeated provider and key replaces the
     * earlier value.
     */
    @Override
    public void setProperty(String string, String string1, String string2) {
      Map<String, String> map = properties.get(string);
      if (map == null) {
        map = new HashMap<String, String>();
        properties.put(string, map);
      }
      map.put(string1, string2);
    }

    @Override
    public void setReferenceID(String string) {
      referenceID = string;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader lang, String string) {
      // Replaces the seeded title; an unknown language UUID is added rather than rejected.
      titles.put(lang.getUUID(), string);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTAttribute findAttributeByType(String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTAttribute> findAttributes() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Long> findDocumentIDs() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTRevisionInfo> findRevisions() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTPluginDataOperations.Data> getNewPluginData() {
      return pluginData;
    }

    @Override
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
      return pluginRelations;
    }

    @Override
    public MTPluginDataOperations getPluginDataBulkOperations() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTRevisionInfo getRevision() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void lock() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void lock(long duration) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void releaseLock() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setNewPluginData(List<MTPluginDataOperations.Data> list) {
      pluginData = list;
    }

    @Override
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> list) {
      pluginRelations = list;
    }

    @Override
    public boolean canUserRead() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean canUserWrite() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Date getCreated() {
      return created;
    }

    @Override
    public MTUserHeader getCreatedBy() {
      return createdBy;
    }

    @Override
    public MTPermissionGroup getGroup() {
      return group;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
      return lastModifiedBy;
    }

    @Override
    public String getLastModifiedByName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTUserHeader getOwner() {
      return owner;
    }

    @Override
    public String getOwnerName() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTPermissions getPermissions() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getReferenceID() {
      return referenceID;
    }

    @Override
    public String getTitle() {
      // Takes the first title in HashMap order as stored; unlike Symbol and Edge, soft hyphens are
      // not removed. An empty title map throws NoSuchElementException.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns the stored title unchanged, or null for an unknown language UUID.
      return titles.get(language.getUUID());
    }

    @Override
    public String getTypeID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isRevisionLocked() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated(MTLanguage lang) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException.
      return translated.get(lang.getUUID());
    }

    @Override
    public void setCreatedBy(MTUserHeader user) {
      this.createdBy = user;
    }

    @Override
    public void setLastModifiedBy(MTUserHeader user) {
      this.lastModifiedBy = user;
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPermissions(int permissions) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addLayerType(MTLayerType mtlt) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex addSymbol(MTSymbol mtsymbol, Point point) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex addSymbol(MTSymbol mtsymbol, Point point, String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void alignEdges(Collection<MTCompleteEdge> collection, boolean bln) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteEdge createEdge(String string, EdgeType et, EdgeRouter er, MTCompleteVertex mtcv, MTCompleteVertex mtcv1, List<Point> list) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteEdge createEdge(EdgeType et, EdgeRouter er, MTCompleteVertex mtcv, MTCompleteVertex mtcv1, List<Point> list) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Rectangle getBounds() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the live list, so a caller adding to it adds edges to this model.
     */
    @Override
    public Collection<MTCompleteEdge> getEdges() {
      return edges;
    }

    @Override
    public Collection<MTLayerType> getLayerTypes() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the live list of added vertices in add order.
     */
    @Override
    public Collection<MTCompleteVertex> getVertices() {
      return vertices;
    }

    @Override
    public void insertEdge(MTCompleteEdge mtce) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void insertVertex(MTCompleteVertex mtcv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void moveVertexToLayerType(MTCompleteVertex mtcv, MTLayerType mtlt) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeLayerType(MTLayerType mtlt) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPluginData(MTDataProvider provider, Object o) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean remove() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setType(ModelType type) {
      // Stores the type that getType returns; it is null until this is called.
      modelType = type;
    }

    @Override
    public MTModel expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTModelHeader> findBreakdowns() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTEdge findEdge(String string) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTEdgeHeader> findEdgeHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTEdge> findEdges() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTLayerHeader> findLayerHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTLayer> findLayers() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTSymbol> findSymbols() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTVertexHeader> findVertexHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTVertex> findVertices() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ModelType getType() {
      return modelType;
    }

    @Override
    public MTCompleteModel load() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTHistory getHistory() {
      // A new ConverterHistory on every call.
      return new ConverterHistory();
    }

    @Override
    public List<MTCompleteEdge> getSortedEdges() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTSubscriber> getSubscribers() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSubscribers(Set<MTSubscriber> set) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setNotify(boolean notify) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isNotify() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getRepositoryID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getWorkspaceID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Layer whose only state is an optional layer type; with none set, it reports itself as a
   * background layer.
   */
  public static class Layer implements MTCompleteLayer {

    private MTLayerType layerType;

    /**
     * Accepts null, which restores the default background behavior of getLayerType and
     * isBackgroundLayer.
     */
    public void setLayerType(MTLayerType type) {
      this.layerType = type;
    }

    /**
     * Falls back to a new LayerType(true) on each call when no type is set, so two calls return
     * distinct objects. That fallback has no UUID and no titles.
     */
    @Override
    public MTLayerType getLayerType() {
      if (layerType != null) {
        return layerType;
      }
      return new LayerType(true);
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTLayer expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public float getOpacity() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUUID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isBackgroundLayer() {
      // True when no type is set, matching the fallback in getLayerType; otherwise it defers to
      // the set type's isBackgroundLayerType.
      return layerType == null || layerType.isBackgroundLayerType();
    }

    @Override
    public void setOpacity(float opacity, boolean playNice) throws IllegalArgumentException {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Placed vertex in a model: position and size, label font and color, per-language label bounds,
   * color transformation values, display flags, an image URL, the symbol it shows and a Layer it
   * owns.
   */
  public static class Vertex implements MTCompleteVertex {

    private String uuid;
    /**
     * Position and size are plain ints that default to 0; getBounds combines them into a new
     * Rectangle.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private MTCompleteSymbol symbol;
    private boolean owner;
    private int zOrder;
    private String fontName;
    /**
     * Uses java.awt.Font style constants (PLAIN 0, BOLD 1, ITALIC 2); the default 0 means plain.
     */
    private int fontStyle;
    private int fontSize;
    private Color fontColor;
    private boolean breakdownSymbol;
    private boolean showLabel;
    /**
     * Boxed Floats, so null means the value was never set; the three HSB parts are used together
     * or not at all.
     */
    private Float transformHue;
    private Float transformBr;
    private Float transformSat;
    /**
     * When set, this color takes precedence over the HSB values in getColorTransformer.
     */
    private Color transformRGB;
    private boolean centerLabel;
    private boolean manualLabelColor;
    private boolean lockProportions;
    /**
     * Defaults to 1.0 until setSizeRatio is called.
     */
    private float sizeRatio = 1.0f;
    private boolean holder = false;
    private boolean frozen = false;
    private URL imageURL;
    /**
     * Seeded with a 100 by 100 rectangle at the origin for each language by the constructor.
     */
    private Map<String, Rectangle> labelBounds = new HashMap<String, Rectangle>();
    /**
     * Each vertex creates its own Layer here. setLayerType writes into it, and getLayer returns
     * this same object on every call.
     */
    private Layer layer = new Layer();

    /**
     * Gives each language UUID its own Rectangle(0, 0, 100, 100), so changing one language's
     * bounds object does not affect another's.
     */
    public Vertex(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        labelBounds.put(lang.getUUID(), new Rectangle(0, 0, 100, 100));
      }
    }

    @Override
    public MTHistory getHistory() {
      // A new ConverterHistory on each call.
      return new ConverterHistory();
    }

    public void setSymbol(MTSymbol symbol) {
    }

    public void setLayerType(MTLayerType type) {
      // Delegates to the owned Layer; passing null restores that layer's background default.
      layer.setLayerType(type);
    }

    public void setBreakdownSymbol(boolean breakdownSymbol) {
      this.breakdownSymbol = breakdownSymbol;
    }

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public void setFontColor(Color fontColor) {
      this.fontColor = fontColor;
    }

    public void setFontName(String fontName) {
      this.fontName = fontName;
    }

    public void setFontSize(int fontSize) {
      this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle) {
      this.fontStyle = fontStyle;
    }

    public void setHeight(int height) {
      this.height = height;
    }

    public void setManualLabelColor(boolean manualLabelColor) {
      this.manualLabelColor = manualLabelColor;
    }

    public void setSymbol(MTCompleteSymbol symbol) {
      // Stores the symbol that getSymbol returns; null until set.
      this.symbol = symbol;
    }

    public void setTransformBr(Float transformBr) {
      // Null is allowed and disables the HSB transformer unless all three parts are set again.
      this.transformBr = transformBr;
    }

    public void setTransformHue(Float transformHue) {
      this.transformHue = transformHue;
    }

    public void setTransformRGB(Color transformRGB) {
      // Setting null lets getColorTransformer fall back to the HSB values, if all three are
      // present.
      this.transformRGB = transformRGB;
    }

    public void setTransformSat(Float transformSat) {
      this.transformSat = transformSat;
    }

    public void setWidth(int width) {
      this.width = width;
    }

    public void setX(int x) {
      this.x = x;
    }

    public void setY(int y) {
      this.y = y;
    }

    @Override
    public MTCompleteVertex copy(MTCompleteModel mtcm, MTCompleteSymbol mtcs) throws IllegalArgumentException, NullPointerException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex copy(MTCompleteModel mtcm) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex copy(MTCompleteModel mtcm, boolean bln) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public void copyAttributes(MTVertex mtv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BufferedImage getCachedImage() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BufferedImage getCachedImage(boolean fast) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Drawable getDrawable() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTCompleteEdge> getInEdges() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteLayer getLayer() {
      // Returns the vertex's own Layer, never null, since it is created with the vertex.
      return layer;
    }

    @Override
    public MTCompleteModel getModel() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<MTCompleteEdge> getOutEdges() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteSymbol getSymbol() {
      // Returns null until setSymbol with an MTCompleteSymbol has been called.
      return symbol;
    }

    @Override
    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Chooses in this order: a set RGB color gives a SOLID_COLOR transformer, else three set HSB
     * parts give an HSB_TRANSFORMATION transformer, else null. Example: with no RGB color and hue
     * 0.5, saturation 1.0, brightness 0.25, the type is HSB_TRANSFORMATION and toString gives
     * "hsb:0.5;1.0;0.25". Setting RGB to new Color(10, 20, 30) switches the result to
     * "rgb:10;20;30".
     */
    @Override
    public MTColorTransformer getColorTransformer() {
      if (transformRGB != null) {
        // Returns a new object on each call. Its toString reads the vertex's fields when it is
        // called, not when it is created, so later setter calls change its text.
        return new MTColorTransformer() {
          @Override
          public Type getType() {
            return Type.SOLID_COLOR;
          }

          @Override
          public Color getBaseColor() {
            throw new UnsupportedOperationException("Not supported yet.");
          }

          @Override
          public Color transformColor(Color paint) {
            throw new UnsupportedOperationException("Not supported yet.");
          }

          // Joins the red, green and blue components, each an int from 0 to 255, with semicolons
          // after an "rgb:" prefix.
          @Override
          public String toString() {
            return "rgb:" + transformRGB.getRed()
                + ";" + transformRGB.getGreen()
                + ";" + transformRGB.getBlue();
          }
        };
      }
      // All three parts must be non-null. With only hue and saturation set and no RGB color, the
      // method falls through and returns null.
      if (transformHue != null && transformSat != null && transformBr != null) {
        return new MTColorTransformer() {
          @Override
          public Type getType() {
            return Type.HSB_TRANSFORMATION;
          }

          @Override
          public Color getBaseColor() {
            throw new UnsupportedOperationException("Not supported yet.");
          }

          @Override
          public Color transformColor(Color paint) {
            throw new UnsupportedOperationException("Not supported yet.");
          }

          @Override
          public String toString() {
            // Builds the text with Float's string form, so 0.5f appears as "0.5" and 1f as "1.0".
            return "hsb:" + transformHue
                + ";" + transformSat
                + ";" + transformBr;
          }
        };
      }
      return null;
    }

    @Override
    public void queueSave(MTRemoteChangeHandler exceptionHandler) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBounds(Rectangle r) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBounds(Rectangle bounds, boolean correctLabels) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCenterLabel(boolean centerLabel) {
      // Stored and returned by isCenterLabel; nothing else here reads it.
      this.centerLabel = centerLabel;
    }

    @Override
    public void setColorTransformer(MTColorTransformer transf) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultLabelBounds() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultLabelBounds(MTLanguage language) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultLabelBounds(MTLanguage language, Optional<Direction> forceSide) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFrozen(boolean frozen) {
      this.frozen = frozen;
    }

    @Override
    public void setHolder(boolean holder) {
      this.holder = holder;
    }

    @Override
    public void setImageURL(URL imageURL) {
      // Stored as given, including null, and returned unchanged by getImageURL.
      this.imageURL = imageURL;
    }

    @Override
    public void setLabelBounds(Rectangle r) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLabelBounds(MTLanguageHeader language, Rectangle r) {
      // Stores the rectangle by reference, replacing the default; later changes to the caller's
      // rectangle show through getLabelBounds.
      labelBounds.put(language.getUUID(), r);
    }

    @Override
    public void setLabelColor(Color c) {
      // Writes the same fontColor field as setFontColor, so whichever of the two runs last decides
      // getLabelColor.
      fontColor = c;
    }

    @Override
    public void setLabelFont(Font f) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLockedProportions(boolean lockedProportions) {
      lockProportions = lockedProportions;
    }

    @Override
    public void setOwningSymbol(boolean owningSymbol) {
      // Backs isOwningSymbol; the field name differs from the method but holds the same flag.
      owner = owningSymbol;
    }

    @Override
    public void setShowLabel(boolean showLabel) {
      this.showLabel = showLabel;
    }

    @Override
    public void setSize(Dimension size) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSize(Dimension size, boolean correctLabels) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSizeRatio(float sizeRatio) {
      // No range check is made; any float, including 0 or a negative value, is kept as given.
      this.sizeRatio = sizeRatio;
    }

    @Override
    public void setZOrder(int zOrder) {
      this.zOrder = zOrder;
    }

    @Override
    public MTVertex expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Rectangle getBounds() {
      // Builds a new Rectangle on each call. Example: x=10, y=20, width=30, height=40 gives
      // Rectangle(10, 20, 30, 40); changing the returned rectangle does not move the vertex.
      return new Rectangle(x, y, width, height);
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public URL getImageURL() {
      return imageURL;
    }

    @Override
    public Rectangle getLabelBounds() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Rectangle getLabelBounds(MTLanguageHeader language) {
      // Returns the default 100 by 100 rectangle for seeded languages until replaced, and null for
      // an unknown language UUID.
      return labelBounds.get(language.getUUID());
    }

    @Override
    public Color getLabelColor() {
      return fontColor;
    }

    @Override
    public Font getLabelFont() {
      // Creates a new Font from the stored name, style and size on each call; style and size are 0
      // until their setters run.
      return new Font(fontName, fontStyle, fontSize);
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getModelID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float getSizeRatio() {
      return sizeRatio;
    }

    @Override
    public long getSymbolID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SymbolType getType() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SymbolVariant getVariant() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getZOrder() {
      return zOrder;
    }

    @Override
    public boolean isBreakdownSymbol() {
      return breakdownSymbol;
    }

    @Override
    public boolean isCenterLabel() {
      return centerLabel;
    }

    @Override
    public boolean isFrozen() {
      return frozen;
    }

    @Override
    public boolean isHolder() {
      return holder;
    }

    @Override
    public boolean isLockedProportions() {
      return lockProportions;
    }

    @Override
    public boolean isManualLabelColor() {
      return manualLabelColor;
    }

    @Override
    public boolean isOwningSymbol() {
      return owner;
    }

    @Override
    public boolean isShowLabel() {
      return showLabel;
    }

    /**
     * No border data is kept: both border getters return null, and the border setters ignore their
     * arguments.
     */
    @Override
    public Color getBorderColor() {
      return null;
    }

    @Override
    public BasicStroke getBorderStroke() {
      return null;
    }

    @Override
    public void setBorderColor(Color color) {
    }

    @Override
    public void setBorderStroke(BasicStroke bs) {
    }

    /**
     * No properties are kept: provider and key queries return new empty sets on each call,
     * getProperty returns null, and setProperty and removeProperty do nothing.
     */
    @Override
    public Set<String> getPropertyProviders() {
      return new HashSet<String>();
    }

    @Override
    public Set<String> getPropertyKeys(String string) {
      return new HashSet<String>();
    }

    @Override
    public String getProperty(String string, String string1) {
      return null;
    }

    @Override
    public void setProperty(String string, String string1, String string2) {
    }

    @Override
    public void removeProperty(String string, String string1) {
    }
  }

  /**
   * Connection between two vertices, with a type, per-language titles, translation flags and label
   * bounds, label font, hidden-arrow flag, breakdown UUIDs, control points, and a router and path
   * that the constructor builds as dynamic proxies.
   */
  public static class Edge implements MTCompleteEdge {

    private String uuid;
    private MTCompleteVertex from;
    private MTCompleteVertex to;
    private EdgeType type;
    private boolean hideArrows;
    private String fontName;
    private int fontSize;
    private int fontStyle;
    private Color fontColor;
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();
    private Map<String, Rectangle> labelBounds = new HashMap<String, Rectangle>();
    private Set<String> breakdowns = new HashSet<String>();
    /**
     * Read by the path proxy at each getControlPoints call, so a list swapped in by
     * setControlPoints after construction is the one the path returns.
     */
    private List<Point> controlPoints = new ArrayList<Point>();
    /**
     * Created once in the constructor and never replaced, so getEdgeRouter returns the same proxy
     * each time.
     */
    private EdgeRouter edgeRouter;
    private MTEdgePath path;

    /**
     * Seeds titles with "", flags with false and label bounds with a 100 by 100 rectangle per
     * language UUID before building the two proxies.
     */
    public Edge(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
        labelBounds.put(lang.getUUID(), new Rectangle(0, 0, 100, 100));
      }
      // A JDK dynamic proxy of EdgeRouter whose handler answers getID with a fixed router ID
      // string and every other method with null. Any method with a primitive return type,
      // including equals and hashCode, then fails with NullPointerException, because the proxy
      // cannot unbox null.
      edgeRouter = (EdgeRouter) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[]{EdgeRouter.class},
          new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] os) throws Throwable {
              // Matches by method name only, so any EdgeRouter method named getID, whatever its
              // parameters, gets the same fixed string.
              if ("getID".equals(m.getName())) {
                return "se.pelrabex.mt.router.def.router";
              }
              return null;
            }

          });
      // A proxy of MTEdgePath that answers only getControlPoints; all other methods return null,
      // with the same unboxing failure for primitive return types.
      path = (MTEdgePath) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[]{MTEdgePath.class},
          new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] os) throws Throwable {
              if ("getControlPoints".equals(m.getName())) {
                // Reads the field through the enclosing edge at call time and returns the list
                // itself, not a copy.
                return Edge.this.controlPoints;
              }
              return null;
            }

          });
    }

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public void setControlPoints(List<Point> controlPoints) {
      // Stores the caller's list by reference; the path proxy then returns that exact list.
      this.controlPoints = controlPoints;
    }

    public void addBreakdown(String model) {
      // A model UUID added twice is kept once, since breakdowns is a HashSet.
      breakdowns.add(model);
    }

    public void setFrom(MTCompleteVertex from) {
      this.from = from;
    }

    public void setTo(MTCompleteVertex to) {
      this.to = to;
    }

    public void setFontName(String fontName) {
      this.fontName = fontName;
    }

    public void setFontSize(int fontSize) {
      this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle) {
      this.fontStyle = fontStyle;
    }

    public void setFontColor(Color fontColor) {
      this.fontColor = fontColor;
    }

    @Override
    public MTCompleteEdge copy(MTCompleteModel mtcm, MTCompleteVertex mtcv, MTCompleteVertex mtcv1) throws IllegalArgumentException, NullPointerException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteEdge copy(MTCompleteModel mtcm, MTCompleteVertex mtcv, MTCompleteVertex mtcv1, boolean bln) throws IllegalArgumentException, NullPointerException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex getFrom() {
      // Returns null until setFrom is called; the same holds for getTo and setTo.
      return from;
    }

    @Override
    public MTCompleteModel getModel() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTCompleteVertex getTo() {
      return to;
    }

    @Override
    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
      // Returns the live set in hash order, not in the order of addBreakdown calls.
      return breakdowns;
    }

    @Override
    public EdgeRouter getEdgeRouter() {
      return edgeRouter;
    }

    @Override
    public Rectangle getLabelBounds() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Rectangle getLabelBounds(MTLanguageHeader lang) {
      // Returns the default 100 by 100 rectangle for seeded languages, or null for an unknown
      // language UUID.
      return labelBounds.get(lang.getUUID());
    }

    @Override
    public Color getLabelColor() {
      return fontColor;
    }

    @Override
    public Font getLabelFont() {
      // Builds a new Font from the stored name, style and size on each call; style and size
      // default to 0.
      return new Font(fontName, fontStyle, fontSize);
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTEdgePath getPath() {
      // Returns the same path proxy on every call; its control points follow the current field
      // value.
      return path;
    }

    @Override
    public String getUserData(String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isVisible() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void queueSave(MTRemoteChangeHandler errorHandler) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeUserData(String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBreakdownUUIDs(Collection<String> models) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setEdgeRouter(EdgeRouter router) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setHideArrows(boolean hideArrows) {
      this.hideArrows = hideArrows;
    }

    @Override
    public void setLabelBounds(Rectangle r) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLabelBounds(MTLanguageHeader language, Rectangle r) {
      // Stores the rectangle by reference, replacing the seeded default for that language.
      labelBounds.put(language.getUUID(), r);
    }

    @Override
    public void setLabelColor(Color c) {
      // Shares the fontColor field with setFontColor; the last of the two calls wins.
      fontColor = c;
    }

    @Override
    public void setLabelFont(Font f) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader lang, String string) {
      // Replaces the seeded empty title; an unknown language UUID is added as a new entry.
      titles.put(lang.getUUID(), string);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    @Override
    public void setType(EdgeType et) {
      this.type = et;
    }

    @Override
    public void setUserData(String string, String string1) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTEdge expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MTModel> findBreakdowns() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getFromSymbolID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public long getModelID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Takes the first title in HashMap order and removes every soft hyphen (U+00AD). Example:
     * "Ab", soft hyphen, "cd" becomes "Abcd". An edge built with no languages throws
     * NoSuchElementException here.
     */
    @Override
    public String getTitle() {
      return titles.entrySet().iterator().next().getValue().replaceAll("\u00ad", "");
    }

    /**
     * Strips soft hyphens from the raw title; a language with no entry makes getRawTitle return
     * null, and replaceAll then throws NullPointerException.
     */
    @Override
    public String getTitle(MTLanguageHeader language) {
      String result = getRawTitle(language);
      return result.replaceAll("\u00ad", "");
    }

    @Override
    public String getRawTitle() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRawTitle(MTLanguageHeader lang) {
      // Returns the stored title with soft hyphens still in place.
      return titles.get(lang.getUUID());
    }

    @Override
    public long getToSymbolID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EdgeType getType() {
      return type;
    }

    @Override
    public String getTypeID() {
      // Delegates to the edge type, so setType must have been called first; otherwise this throws
      // NullPointerException.
      return type.getID();
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isHideArrows() {
      return hideArrows;
    }

    @Override
    public boolean isTranslated() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTranslated(MTLanguage lang) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException.
      return translated.get(lang.getUUID());
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public void reverse() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always false; no label-along-line state is stored.
     */
    @Override
    public boolean isLabelAlongLine() {
      return false;
    }

    @Override
    public void setLabelAlongLine(boolean followLine) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultLabelBounds(MTLanguage language) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Edges keep no stroke, so getStroke and getStrokeColor both return null.
     */
    @Override
    public BasicStroke getStroke() {
      return null;
    }

    @Override
    public Color getStrokeColor() {
      return null;
    }

    @Override
    public void setStroke(BasicStroke bs) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStrokeColor(Color color) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Holds a name, a UUID and a BufferedImage reference, each set and read back unchanged.
   */
  public static class Image implements MTImage {

    private String uuid;
    private String name;
    private BufferedImage image;

    @Override
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    /**
     * Returns a boxed 0 for every image, so IDs never distinguish images.
     */
    @Override
    public Long getID() {
      return 0L;
    }

    @Override
    public BufferedImage getImageData() {
      // Returns the same BufferedImage object that was set, so drawing on it changes the stored
      // image.
      return image;
    }

    @Override
    public byte[] getImageDataAsBytes() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public void save() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setImageData(BufferedImage image) {
      this.image = image;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Layer type with z-order, icon URL, model type, a set of symbol types, per-language titles and
   * translation flags, and a background flag that only the boolean constructor can set.
   */
  public static class LayerType implements MTLayerType {

    /**
     * False for instances built with the languages constructor; only LayerType(boolean) sets it.
     */
    private boolean background;
    private String uuid;
    private URL iconURL;
    private int zOrder;
    private ModelType modelType;
    /**
     * Starts as an empty set; setSymbolTypes replaces it with the caller's set, stored by
     * reference.
     */
    private Set<SymbolType> symbolTypes = new HashSet<SymbolType>();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();

    /**
     * Seeds titles and translation flags per language; the background flag stays false.
     */
    public LayerType(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * Leaves the title and translation maps empty and the UUID null. getTitle() then throws
     * NoSuchElementException, and isTranslated throws NullPointerException for any language; Layer
     * uses this constructor for its fallback type.
     */
    public LayerType(boolean background) {
      this.background = background;
    }

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save(boolean bln) throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIconURL(URL iconURL) {
      this.iconURL = iconURL;
    }

    @Override
    public void setModelType(ModelType modelType) {
      this.modelType = modelType;
    }

    @Override
    public void setSymbolTypes(Set<SymbolType> types) {
      // Stores the caller's set by reference, and null is accepted, in which case getSymbolTypes
      // returns null.
      symbolTypes = types;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguage lang, String title) {
      // Takes a full MTLanguage, while getTitle reads by MTLanguageHeader; both use the language
      // UUID as the key.
      titles.put(lang.getUUID(), title);
    }

    @Override
    public void setTranslated(MTLanguage mtl, boolean bln) {
      translated.put(mtl.getUUID(), bln);
    }

    @Override
    public void setZOrder(int zOrder) {
      this.zOrder = zOrder;
    }

    @Override
    public MTLayerType expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public URL getIconURL() {
      return iconURL;
    }

    @Override
    public ModelType getModelType() {
      return modelType;
    }

    @Override
    public Set<SymbolType> getSymbolTypes() {
      return symbolTypes;
    }

    @Override
    public String getTitle() {
      // First title in HashMap order; NoSuchElementException when the map is empty, as it is for
      // the boolean-constructor instances.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      return titles.get(language.getUUID());
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public int getZOrder() {
      return zOrder;
    }

    @Override
    public boolean isBackgroundLayerType() {
      return background;
    }

    @Override
    public boolean isTranslated(MTLanguage mtl) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException.
      return translated.get(mtl.getUUID());
    }
  }

  /**
   * Variable with key, type and value strings and per-language titles; its key also serves as its
   * UUID.
   */
  public static class Variable implements MTVariable {

    private String key;
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private String type;
    private String value;

    public Variable(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
      }
    }

    /**
     * Returns the key, so setKey also changes the UUID, and a variable with no key reports a null
     * UUID.
     */
    @Override
    public String getUUID() {
      return getKey();
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public String getTitle() {
      // First title in HashMap order; a variable built with no languages throws
      // NoSuchElementException here.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      return titles.get(language.getUUID());
    }

    @Override
    public String getType() {
      return type;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setKey(String key) {
      this.key = key;
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public void setTitle(String value) {
      this.value = value;
    }

    @Override
    public void setTitle(MTLanguageHeader lang, String value) {
      // Replaces the seeded empty title for that language; an unknown UUID is added.
      titles.put(lang.getUUID(), value);
    }

    @Override
    public void setType(String type) {
      this.type = type;
    }

    @Override
    public void setValue(String value) {
      this.value = value;
    }
  }

  /**
   * User holding only a user ID and a UUID; first, last and full names are always empty strings,
   * and isAdmin is always false.
   */
  public static class User implements MTUser {

    private String userId;
    private String uuid;

    /**
     * Writes the same field as setUsername, so whichever of the two runs last decides getUserId.
     */
    public void setUserId(String userId) {
      this.userId = userId;
    }

    /**
     * The user name of an old export file is the user's ID.
     */
    public void setUsername(String username) {
      this.userId = username;
    }

    /**
     * The UUID of an old export file's user entry; users are referenced by ID, so it is only kept.
     */
    public void setUUID(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public Optional<String> getGlobalID() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFirstName(String firstName) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLastName(String lastName) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addPrivilege(MTRepository repository, RepositoryPrivilege priv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removePrivilege(MTRepository repository, RepositoryPrivilege priv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTUser expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns an empty string for every user, not null.
     */
    @Override
    public String getFirstName() {
      return "";
    }

    @Override
    public String getFullName() {
      return "";
    }

    @Override
    public String getLastName() {
      return "";
    }

    @Override
    public String getUserId() {
      // Returns null until setUserId or setUsername has been called.
      return userId;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasPrivileges(Collection<RepositoryPrivilege> privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always false for every user created here.
     */
    @Override
    public boolean isAdmin() {
      return false;
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, Collection<RepositoryPrivilege> privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getGroups() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isEnabled() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addPrivilege(ServerPrivilege priv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removePrivilege(ServerPrivilege priv) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasServerPrivileges(Collection<ServerPrivilege> privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... privileges) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  }

  /**
   * Relation between a parent and a child plugin data UUID, with a position, a relation type and a
   * strong flag.
   */
  public static class PluginRelation implements MTPluginDataOperations.Relation {

    private String childUUID;
    private String parentUUID;
    /**
     * A boxed Integer that stays null until setPosition is called.
     */
    private Integer position;
    private String relationType;
    private boolean strong;

    @Override
    public void setChildUUID(String string) {
      this.childUUID = string;
    }

    @Override
    public void setParentUUID(String string) {
      this.parentUUID = string;
    }

    @Override
    public void setPosition(Integer i) {
      this.position = i;
    }

    @Override
    public void setRelationType(String string) {
      this.relationType = string;
    }

    @Override
    public void setStrong(boolean bln) {
      this.strong = bln;
    }

    @Override
    public String getChildUUID() {
      return childUUID;
    }

    @Override
    public String getParentUUID() {
      return parentUUID;
    }

    /**
     * Unboxes the stored Integer, so a position that was never set, or was set to null, throws
     * NullPointerException.
     */
    @Override
    public int getPosition() {
      return position;
    }

    @Override
    public String getRelationType() {
      return relationType;
    }

    @Override
    public boolean isStrong() {
      // False unless setStrong(true) was called.
      return strong;
    }
  }

  /**
   * Plugin data entry with UUID, key, provider UUID, text content, binary content and a root flag,
   * each set and read back unchanged.
   */
  public static class PluginData implements MTPluginDataOperations.Data {

    private String uuid;
    /**
     * Stored by reference; writes to the caller's array show through getBinaryContent.
     */
    private byte[] binaryContent;
    private String key;
    private String providerUUID;
    private String textContent;
    /**
     * False unless setRoot(true) is called.
     */
    private boolean root;

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void setBinaryContent(byte[] bytes) {
      this.binaryContent = bytes;
    }

    @Override
    public void setKey(String string) {
      this.key = string;
    }

    @Override
    public void setProviderUUID(String string) {
      this.providerUUID = string;
    }

    @Override
    public void setTextContent(String string) {
      this.textContent = string;
    }

    @Override
    public void setRoot(boolean bln) {
      this.root = bln;
    }

    @Override
    public byte[] getBinaryContent() {
      return binaryContent;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public String getProviderUUID() {
      return providerUUID;
    }

    @Override
    public String getTextContent() {
      return textContent;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isRoot() {
      return root;
    }
  }

  /**
   * List definition with action object, columns, script, a UI-generated flag and per-language
   * titles.
   */
  public static class TppList implements MTList {

    private String uuid;
    private Date lastModified = new Date();
    /**
     * Defaults to "STATIC", so a new list reports isStatic true until setActionObject changes it.
     */
    private String actionObject = "STATIC";
    private boolean uiGenerated;
    /**
     * Null until one of the setColumns overloads runs.
     */
    private List<String> columns;
    private String script;
    private Map<String, String> titles = new HashMap<String, String>();

    public TppList(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
      }
    }

    /**
     * Reports true for every list, whatever its script.
     */
    @Override
    public boolean isCompilable() {
      return true;
    }

    /**
     * Compares exactly and with case sensitivity; a null action object gives false without an
     * exception, because the literal is the receiver.
     */
    @Override
    public boolean isStatic() {
      return "STATIC".equals(actionObject);
    }

    @Override
    public void setUUID(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public void setActionObject(String string) {
      this.actionObject = string;
    }

    /**
     * Splits on colons and drops entries that are blank after trimming, but keeps the remaining
     * entries untrimmed. Example: "a: :b " gives ["a", "b "], and "::a" gives ["a"]. A null string
     * gives an empty list, not null.
     */
    @Override
    public void setColumns(String s) {
      List<String> list = new ArrayList<String>();
      if (s != null) {
        // String.split already removes trailing empty strings; the isEmpty check also removes
        // empty and whitespace-only entries elsewhere in the string.
        for (String col : s.split(":")) {
          if (!col.trim().isEmpty()) {
            list.add(col);
          }
        }
      }
      // Hands the parsed list to the list overload, so both overloads store the columns the same
      // way.
      setColumns(list);
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public <T> MTIterator<T> execute(Class<? extends T> type, String... strings) throws Exception {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MTListHeader.ResultType getResultType() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setColumns(List<String> list) {
      // Stores the caller's list by reference; null is accepted and returned by getColumns.
      this.columns = list;
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public void setScript(String string) {
      this.script = string;
    }

    @Override
    public void setTitle(String title) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
      titles.put(language.getUUID(), title);
    }

    @Override
    public void setUIGenerated(boolean uiGenerated) {
      this.uiGenerated = uiGenerated;
    }

    @Override
    public MTList expand() throws MTAccessException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getActionObject() {
      return actionObject;
    }

    @Override
    public List<String> getColumns() {
      return columns;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public String getScript() {
      return script;
    }

    @Override
    public String getTitle() {
      // First title in HashMap order; a list built with no languages throws NoSuchElementException
      // here.
      return titles.entrySet().iterator().next().getValue();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns null for a language UUID that was never seeded or set.
      return titles.get(language.getUUID());
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public boolean isUIGenerated() {
      return uiGenerated;
    }
  }
  
  /**
   * History that records nothing: it always reports not edited, and lock, update and save do
   * nothing.
   */
  public static class ConverterHistory implements MTHistory {
    
    @Override
    public String getPath() {
      // Returns a new random UUID string on every call, even on the same instance, so two calls
      // never return the same path.
      return UUID.randomUUID().toString();
    }

    @Override
    public boolean isEdited() {
      // Always false, because no edits are tracked.
      return false;
    }

    @Override
    public void lock() {
    }

    @Override
    public void lock(MTBulkOperations mto) {
    }

    @Override
    public void update(String string, boolean bln) {
    }

    @Override
    public void save() {
    }
  }

  /**
   * A category of an old export file, with titles and translation flags kept per language UUID.
   * getHistory returns a new ConverterHistory on every call.
   */
  public static class Category implements MTCategory {

    private String uuid;
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();

    /**
     * Seeds every language with an empty title and translated=false.
     */
    public Category(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * Left null until called; getUUID returns whatever was set last.
     */
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public void setTranslated(MTLanguageHeader language, boolean value) {
      // Overwrites the seeded flag; an unknown language UUID gains a new entry.
      translated.put(language.getUUID(), value);
    }

    public boolean isTranslated(MTLanguageHeader language) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException instead of
      // returning false.
      return translated.get(language.getUUID());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
      // Replaces the seeded empty title; a language UUID not passed to the constructor is added.
      titles.put(language.getUUID(), title);
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public String getTitle() {
      // Unlike most types here, an empty title map gives "" rather than an exception; otherwise it
      // returns the first value in HashMap order, which is not the constructor's language order.
      return titles.isEmpty() ? "" : titles.values().iterator().next();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns null for a language UUID that was never seeded or set.
      return titles.get(language.getUUID());
    }
  }

  /**
   * A status of an old export file, with titles and translation flags kept per language UUID.
   * getHistory returns a new ConverterHistory on every call.
   */
  public static class Status implements MTStatus {

    private String uuid;
    private Date lastModified = new Date();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, Boolean> translated = new HashMap<String, Boolean>();

    /**
     * Seeds every language with an empty title and translated=false.
     */
    public Status(Collection<MTLanguage> languages) {
      for (MTLanguage lang : languages) {
        titles.put(lang.getUUID(), "");
        translated.put(lang.getUUID(), false);
      }
    }

    /**
     * Left null until called; getUUID returns whatever was set last.
     */
    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public void setTranslated(MTLanguageHeader language, boolean value) {
      // Overwrites the seeded flag; an unknown language UUID gains a new entry.
      translated.put(language.getUUID(), value);
    }

    public boolean isTranslated(MTLanguageHeader language) {
      // Unboxes the stored flag; an unknown language UUID throws NullPointerException.
      return translated.get(language.getUUID());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
      // Replaces the seeded empty title; an unknown language UUID is added as a new entry.
      titles.put(language.getUUID(), title);
    }

    @Override
    public MTHistory getHistory() {
      return new ConverterHistory();
    }

    @Override
    public Date getLastModified() {
      return lastModified;
    }

    @Override
    public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public String getUUID() {
      return uuid;
    }

    @Override
    public String getTitle() {
      // An empty title map gives "" instead of throwing; otherwise it returns the first value in
      // HashMap iteration order.
      return titles.isEmpty() ? "" : titles.values().iterator().next();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
      // Returns null for a language UUID that was never seeded or set.
      return titles.get(language.getUUID());
    }
  }
}
