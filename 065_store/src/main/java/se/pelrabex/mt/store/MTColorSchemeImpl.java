/*
 * Holds one color scheme, meaning the fill transformers, label colors, borders and strokes for
 * symbol variants and edge types, in seven string-keyed maps that are filled from and written back
 * to an XML color profile. On a local store, colorSchemeData holds the path of a .clr file on
 * disk. Otherwise it holds the XML text itself, which travels to RepositoryService inside the
 * ValueMap. Loading parses the XML, clears every map and then fills them from either the
 * plugin-friendly layout or the legacy object layout. Writing always produces the plugin-friendly
 * layout. A save runs write() first so that the file or the XML text is current, then sends
 * toValueMap() to the repository. The static currentScheme is set by init() and shared through
 * getCurrent().
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.xml.BorderParser;

public class MTColorSchemeImpl extends AbstractMTImpl implements
    MTColorScheme,BulkSaveable
{
  private static final Logger LOG = Logger.getLogger(MTColorSchemeImpl.class.getName());
  public static final String PATH = 
    System.getProperty("2c8.appdata.settings")
        +"/color profiles";
  /**
   * Stays null until init(MTStoreImpl) runs, so getCurrent() returns null before that call.
   */
  private static MTColorSchemeImpl currentScheme = null;

  public static MTColorSchemeImpl getCurrent(){ 
    return currentScheme;
  }
  
  
  private static final ResourceBundle langBundle = 
    ResourceBundle.getBundle("Strings");

  /**
   * Uses the repository's color scheme header and expands it to full data. If there is no
   * repository or no header, it asks the server for a new scheme. The cast requires both paths to
   * produce an MTColorSchemeImpl. expand() can return null when the repository has no entry for
   * the id, and currentScheme is then null.
   */
  public static void init(MTStoreImpl store) {
    MTColorSchemeHeader cs = Optional.ofNullable(store.getCurrentRepository())
        .map(r -> r.findColorScheme()).orElse(null);

    if(cs != null)
    {
      currentScheme = (MTColorSchemeImpl)cs.expand();
    }
    else
    {
      // no color scheme found in the repository, create a new one
      currentScheme = (MTColorSchemeImpl)(store.getServer().createColorScheme());
    }
  }

  /**
   * Shared fallback that passes every color through unchanged. isDefaultTransformer tests against
   * this exact instance by identity, so it must stay a single object.
   */
  private static final MTColorTransformer defaultTransformer = 
          new MTColorTransformer()
  {
    @Override
    public Type getType() {
      return Type.SOLID_COLOR;
    }

    @Override
    public Color getBaseColor() {
      return Color.BLACK;
    }

    @Override
    public Color transformColor(Color color) {
      return color;
    }
    
    @Override
    public String toString(){
      return "rgb:0;0;0";
    }
  };

  /**
   * A FULL map carries the "data" entry. A header-only map carries just the id, the name and the
   * default flag, and expand() fetches the full version.
   */
  private ValueMap valueMap;

  private long id = 0L;
  private String title = "New color scheme";
  private boolean defaultColorScheme = false;
  /**
   * On a local store this is a file path; otherwise it is the XML profile text. Most methods
   * branch on getStore().isLocal() to decide which meaning applies.
   */
  private String colorSchemeData = new String();

  /**
   * Keyed by getUniqueKey(SymbolVariant), e.g. "PROCESS_PROCESS". write() casts each value to
   * MTXmlColorTransformer.
   */
  private final Map<String,MTColorTransformer> symbolTransformers = 
      new HashMap<>();
  private final Map<String,Color> symbolLabelColors = 
      new HashMap<>();
  private final Map<String,Color> relationLabelColors = 
      new HashMap<>();
  private final Map<String,Color> symbolBorderColors = 
      new HashMap<>();
  private final Map<String,BasicStroke> symbolBorderStrokes = 
      new HashMap<>();
  private final Map<String,Color> relationStrokeColors = 
      new HashMap<>();
  private final Map<String,BasicStroke> relationStrokes = 
      new HashMap<>();
  
  /**
   * Set when the last parse found the legacy layout. write() then backs the file up once before
   * overwriting it with the new layout.
   */
  private boolean oldFormat = false;
  
  
  
  /**
   * Starts with a FULL value map that carries the initial field values, then fills the maps from
   * the bundled standard profile. colorSchemeData stays empty until a file or data is assigned.
   */
  MTColorSchemeImpl(MTStoreImpl store){
    super(store);
    valueMap = new ValueMap(ValueMap.Type.FULL,
        "ColorSchemeEntity");
    toValueMap();
    loadDefault();
  }
  
  /**
   * Drops the last four characters of the file name, so "Blue.clr" becomes the title "Blue"; a
   * name shorter than four characters throws. setTitle runs while colorSchemeData is still empty,
   * so nothing is renamed. setColorSchemeFile then points the scheme at the source file and
   * reloads from it. Both steps throw IllegalStateException on a non-local store.
   */
  MTColorSchemeImpl(MTStoreImpl store, File source){
    this(store);
    String name = source.getName();
    name = name.substring(0, name.length() - 4);
    setTitle(name);
    setColorSchemeFile(source);
  }
  
  /**
   * Takes over the repository's value map and rejects any other entity type. Map entries are
   * parsed only when the map is full; a header-only map leaves every color map empty.
   */
  MTColorSchemeImpl(MTStoreImpl store, ValueMap valueMap){
    super(store);
    this.valueMap = valueMap;
    if (!"ColorSchemeEntity".equals(valueMap.getEntityTypeName()))
      throw new IllegalArgumentException(
          "Wrong entity type name: "+valueMap.getEntityTypeName()+
              ": Expected \"ColorSchemeEntity\"");
    id = valueMap.getLong("id");
    title = valueMap.getString("name");
    defaultColorScheme = valueMap.getBoolean("defaultColorScheme");
    if (valueMap.isFull()){
      colorSchemeData = valueMap.getString("data");
      load();
    }
  }
  
  /**
   * Writes the current fields back into the shared value map and returns that same map. "data" is
   * written only for full maps, matching the constructor.
   */
  ValueMap toValueMap(){
    valueMap.putLong("id",id);
    valueMap.putString("name",title);
    valueMap.putBoolean("defaultColorScheme",defaultColorScheme);
    if (valueMap.isFull()){
      valueMap.putString("data",colorSchemeData);
    }
    return valueMap;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) 
		return true;
    // Any MTColorSchemeHeader, not only this class, counts as equal when equalsID accepts the two
    // ids.
    if (obj instanceof MTColorSchemeHeader){
      MTColorSchemeHeader other = (MTColorSchemeHeader)obj;
      return this == other || equalsID(getID(), other.getID());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(getID()).hashCode();
  }

  @Override
  public long getID() {
    return id;
  }

  @Override
  public String getTitle() {
    return title;
  }
  
  /**
   * True when the repository finds no header with this title.
   */
  public boolean isTitleAvailable(){
    return service(RepositoryService.class).
      getColorSchemeHeaderTitle(getTitle()) == null;
  }
  
  public boolean isDefaultColorScheme(){
    return defaultColorScheme;
  }

  /**
   * Returns this object when it already holds full data. Otherwise it fetches by id and returns a
   * new instance, or null when the repository returns an empty list. Service exceptions become
   * MTAccessException or MTConnectException.
   */
  @Override
  public MTColorScheme expand() throws MTAccessException {
    if (valueMap.isFull()) return this;
    try{
      List<ValueMap> result = service(RepositoryService.class).
        getColorSchemes(idList(getID()));
      return  result.isEmpty() ? null : 
        new MTColorSchemeImpl(getStore(), result.get(0));
    } catch(AccessDeniedException e){
      throw new MTAccessException(
          "Error expanding color scheme with id="+getID(),
          e
      );
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public void remove() throws MTAccessException {
    try{
      // On a local store, the .clr file is deleted before the repository entry. If the delete
      // fails, the exception is thrown before removeColorScheme runs, so the repository entry
      // stays. A file that is already missing only logs a warning.
      if(getStore().isLocal()) {
        MTColorSchemeImpl expanded = (MTColorSchemeImpl) expand();
        if(expanded == null) {
          throw new MTAccessException("Could not expand MTColorScheme ID:"+id);
        }
        File f = new File(expanded.colorSchemeData);
        if(f.isFile()) {
          if(!f.delete()) {
            throw new MTAccessException("Could not delete file: "+
                    expanded.colorSchemeData);
          }
        } else {
          Logger.getLogger(MTColorSchemeImpl.class.getName()).log(Level.WARNING
                  , "File does not exists: {0}", expanded.colorSchemeData);
        }
      }
      service(RepositoryService.class).removeColorScheme(getID());
      // An id of 0 marks the object as no longer stored.
      id = 0;
    } catch(AccessDeniedException e){
      throw new MTAccessException("Error removing color scheme:",e);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public void save() throws MTAccessException {
    // Only a full scheme can be saved. write() must run before toValueMap() so that, on a remote
    // store, "data" carries the current XML. postSave adopts the id the repository returns.
    valueMap.assertFull();
    write();
    try{
      postSave(
          service(RepositoryService.class).
            saveColorScheme(toValueMap())
      );
    } catch(AccessDeniedException e){
      throw new MTAccessException("Error saving color scheme:",e);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public final void setTitle(String title) {
    // On a local store, an existing file is renamed to PATH/<title>.clr, e.g. "Blue" becomes
    // ".../color profiles/Blue.clr", and the scheme is reloaded from it. If no file exists yet,
    // the scheme is only repointed. The title field is assigned last, so a failed rename leaves
    // the old title.
    title = validate(title);
    valueMap.assertFull();
    if (getStore().isLocal()) {
      File oldFile = getColorSchemeFile();
      File newFile = new File(PATH, title + ".clr");
      if(oldFile.isFile() && !oldFile.renameTo(newFile)) {
        throw new IllegalStateException("Could not rename color scheme file to: " + newFile);
      }
      setColorSchemeFile(newFile);
    }
    this.title = title;
  }

  @Override
  public void setDefaultColorScheme(boolean defaultColorScheme) {
    // On a local store the flag is left unchanged without any error. Only remote schemes can
    // become the default.
    valueMap.assertFull();
    if (!getStore().isLocal())
      this.defaultColorScheme = defaultColorScheme;
  }

  @Override
  public void resetToDefaults() {
    // Replaces all seven maps with the bundled standard profile. colorSchemeData is not touched,
    // and the change persists only on the next save or write.
    loadDefault();
  }

  @Override
  public boolean isDefaultTransformer(SymbolVariant variant) {
    return getTransformer(variant) == defaultTransformer;
  }

  @Override
  public MTColorTransformer getTransformer(SymbolVariant variant) {
    // A missing key, or a key mapped to null, yields the shared defaultTransformer, never null.
    MTColorTransformer t = symbolTransformers.get(getUniqueKey(variant));  
    return t==null ? defaultTransformer : t;
  }

  @Override
  public boolean isDefaultLabelTransformer(SymbolVariant variant) {
    // A variant counts as default when it has no label color of its own.
    return getLabelColor(variant) == null;
  }

  @Override
  public boolean isDefaultLabelTransformer(EdgeType edgeType) {
    return getLabelColor(edgeType) == null;
  }

  @Override
  public MTColorTransformer getLabelTransformer(
      final SymbolVariant variant) {
    
    // The returned transformer ignores its input and always yields the configured label color. A
    // new instance is created on every call, while the fallback is the shared pass-through
    // transformer.
    final Color labelColor = getLabelColor(variant);
    if (labelColor != null){
      return new MTColorTransformer(){

        @Override
        public Type getType() {
          return Type.SOLID_COLOR;
        }

        @Override
        public Color getBaseColor() {
          return Color.BLACK;
        }

        @Override
        public Color transformColor(Color paint) {
          return labelColor;
        }
      };
    }
    return defaultTransformer;
  }

  @Override
  public MTColorTransformer getLabelTransformer(
      final EdgeType edgeType) {
    
    final Color labelColor = getLabelColor(edgeType);
    if (labelColor != null){
      return new MTColorTransformer(){

        @Override
        public Type getType() {
          return Type.SOLID_COLOR;
        }

        @Override
        public Color getBaseColor() {
          return Color.BLACK;
        }

        @Override
        public Color transformColor(Color paint) {
          return labelColor;
        }
      };
    }
    return defaultTransformer;
  }

  @Override
  public Color getLabelColor(SymbolVariant variant) {
    // Returns null when the variant has no entry. Callers such as isDefaultLabelTransformer rely
    // on that null.
    return symbolLabelColors.get(getUniqueKey(variant));
  }

  @Override
  public Color getLabelColor(EdgeType edgeType) {
    return relationLabelColors.get(getUniqueKey(edgeType));
  }

  @Override
  public void setTransformer(
    SymbolVariant variant, MTColorTransformer aTransformer)
  {
    // A new entry should be an MTXmlColorTransformer, because write() casts each value to that
    // type when serializing.
    symbolTransformers.put(getUniqueKey(variant), aTransformer);
  }

  @Override
  public void setLabelColor(SymbolVariant variant, Color aColor) {
    symbolLabelColors.put(getUniqueKey(variant), aColor);
  }

  @Override
  public void setLabelColor(EdgeType edgeType, Color aColor) {
    relationLabelColors.put(getUniqueKey(edgeType), aColor);
  }

  @Override
  public void removeTransformer(SymbolVariant variant) {
    symbolTransformers.remove(getUniqueKey(variant));
  }

  @Override
  public void removeLabelColor(SymbolVariant variant) {
    symbolLabelColors.remove(getUniqueKey(variant));
  }

  @Override
  public void removeLabelColor(EdgeType edgeType) {
    relationLabelColors.remove(getUniqueKey(edgeType));
  }

  @Override
  public Color getBorderColor(SymbolVariant variant) {
    // The border getters return null for variants without an entry. There is no fallback to a
    // default border.
    return symbolBorderColors.get(getUniqueKey(variant));
  }

  @Override
  public BasicStroke getBorderStroke(SymbolVariant variant) {
    return symbolBorderStrokes.get(getUniqueKey(variant));
  }

  @Override
  public void setBorderColor(SymbolVariant variant, Color color) {
    symbolBorderColors.put(getUniqueKey(variant), color);
  }

  @Override
  public void setBorderStroke(SymbolVariant variant, BasicStroke stroke) {
    symbolBorderStrokes.put(getUniqueKey(variant), stroke);
  }
  
  @Override
  public void removeBorderColor(SymbolVariant variant) {
    symbolBorderColors.remove(getUniqueKey(variant));
  }

  @Override
  public void removeBorderStroke(SymbolVariant variant) {
    symbolBorderStrokes.remove(getUniqueKey(variant));
  }
  
  
  @Override
  public Color getStrokeColor(EdgeType edgeType) {
    // Edge types are keyed by their id alone, so symbol and relation keys live in separate maps
    // and cannot collide.
    return relationStrokeColors.get(getUniqueKey(edgeType));
  }

  @Override
  public BasicStroke getStroke(EdgeType edgeType) {
    return relationStrokes.get(getUniqueKey(edgeType));
  }

  @Override
  public void setStrokeColor(EdgeType edgeType, Color color) {
    relationStrokeColors.put(getUniqueKey(edgeType), color);
  }

  @Override
  public void setStroke(EdgeType edgeType, BasicStroke stroke) {
    relationStrokes.put(getUniqueKey(edgeType), stroke);
  }

  @Override
  public void removeStroke(EdgeType edgeType) {
    relationStrokes.remove(getUniqueKey(edgeType));
  }
  
  @Override
  public void removeStrokeColor(EdgeType edgeType) {
    relationStrokeColors.remove(getUniqueKey(edgeType));
  }
  
  
  @Override
  public String getColorSchemeData() {
    // On a local store, this reads the file and returns its bytes decoded with the platform
    // default charset. Files larger than Integer.MAX_VALUE cannot fit in one byte array and are
    // rejected. Any read failure is logged and falls through to return the colorSchemeData field.
    valueMap.assertFull();
    if (getStore().isLocal()){
      Path path = getColorSchemeFile().toPath();
      try {
        if(Files.size(path) > Integer.MAX_VALUE) { // resource is to large for java
          throw new IOException("File is to large: " + path);
        }
        byte[] buffer = Files.readAllBytes(path);
        return new String(buffer);
      } catch (Exception ex) {
        Logger.getLogger(MTColorSchemeImpl.class.getName()).
            log(Level.SEVERE, "Failed to load color profile: " + path, ex);
      }
    }
    return colorSchemeData;
  }

  public void setColorSchemeData(String data){
    // A null result from validate is rejected. On a local store, the XML is parsed into the maps
    // while colorSchemeData keeps the file path, so the file changes only on the next write. On a
    // remote store, the text replaces the stored data and is parsed again.
    data = validate(data);
    valueMap.assertFull();
    if (data == null) 
      throw new IllegalArgumentException("Color scheme data cannot be null.");
    if (getStore().isLocal()) {
      load(new ByteArrayInputStream(data.getBytes()));
    } else{
      colorSchemeData = data;
      load();
    }
  }
  
  public boolean existsOnDisk() {
    // A remote store has no file, so this returns false there.
    if(getStore().isLocal()) {
      return getColorSchemeFile().exists();
    }
    return false;
  }

  private void setColorSchemeFile(File f){
    valueMap.assertFull();
    if (!getStore().isLocal()) {
      throw new IllegalStateException(
          "Trying to set color scheme with a file on a non-local connection!");
    }
    if (f == null)
      throw new IllegalArgumentException("Color scheme data cannot be null.");
    // The absolute path is stored so that later relative-directory changes do not move it. The
    // maps are reloaded immediately from that path.
    colorSchemeData = f.getAbsolutePath();
    load();
  }
  
  private File getColorSchemeFile(){
    // Resolves the stored path. When that path is missing, it tries to relocate the file and, if
    // the relocated file exists, rewrites colorSchemeData to that location. Calling this method
    // can therefore change the stored path.
    valueMap.assertFull();
    //sanity check...
    if (!getStore().isLocal()) {
      throw new IllegalStateException(
          "Trying to set color scheme with a file on a non-local connection!");
    }
    File file = new File(colorSchemeData);
    if(!file.exists())
    {
      //first try the home directory, then the roaming app data directory
      int index = file.getPath().indexOf(".2conciliate");
      // A ".2conciliate" segment is re-rooted under user.home, e.g. "/old/home/.2conciliate/x.clr"
      // becomes "<user.home>/.2conciliate/x.clr". A segment at index 0 does not count.
      if(index > 0)
      {
        File newFile = new File(System.getProperty("user.home"), 
            file.getPath().substring(index));
        if(newFile.exists())
        {
          file = newFile;
          colorSchemeData = newFile.getPath();
        }
      }
      else
      {
        // Checked only when no ".2conciliate" segment was found. The path is re-rooted from its
        // "settings" segment under the roaming app data directory.
        index = file.getPath().indexOf("settings");
        if(index > 0)
        {
          File newFile = 
              new File(System.getProperty("2c8.appdata.roaming"), 
                file.getPath().substring(index));
          if(newFile.exists())
          {
            file = newFile;
            colorSchemeData = newFile.getPath();
          }
        }
      }
    }
    // The returned file may still not exist. Callers check isFile or exists themselves.
    return file;
  }
  
  /********************************************************
   * BulkSaveable implementation and postSave support
   ********************************************************
   */

  @Override
  public ValueMap getBulkSaveValueMap() {
    // Same order as save(): the file or XML text is brought up to date before the value map is
    // built.
    write();
    return toValueMap();
  }

  @Override
  public void postBulkSave(BulkOperationResult result) {
    //No special needs here
  }

  private void postSave(Long newID){
    // A null id from the repository leaves the current id, e.g. when an existing scheme is
    // updated.
    if (newID != null) id = newID;
  }
  
  /***************************************************************
   * Loading and saving
   ***************************************************************
   */
  
  // load this color scheme from colorSchemeData
  // if the file does not exist try the standard location
  private void load(){
    // Empty data is routed to load(InputStream), which substitutes the bundled standard profile
    // for zero bytes.
    if(colorSchemeData == null || colorSchemeData.length() == 0) {
      load(new ByteArrayInputStream("".getBytes()));
    } else {
      if(getStore().isLocal()) {
        File f = getColorSchemeFile();
        // An empty file is treated like a missing one and falls through to the lookup under PATH.
        if(f.isFile() && f.length() != 0) {
          loadFromFile(f);
        } else { // Error, try to load directly from standard location
          // Backslashes are normalized so that Windows paths split too, e.g. "C:\a\Blue.clr"
          // yields "Blue.clr", which is then looked for as PATH/Blue.clr. If that file is also
          // missing, the standard profile is loaded.
          int idx = f.getAbsolutePath().replace("\\", "/").lastIndexOf("/");
          if(idx != -1) {
            String name = f.getAbsolutePath().replace("\\", "/").
                substring(idx + 1);
            // load from the common store
            f = new File(PATH + "/" + name);
            if(f.exists()) {
              loadFromFile(f);
              return;
            }
          }
          load(new ByteArrayInputStream("".getBytes()));
        }
      } else {
        // Bad remote XML is logged and replaced by the standard profile instead of failing. The
        // local branch lets a parse failure escape as RuntimeException.
        try {
          load(new ByteArrayInputStream(colorSchemeData.getBytes()));
        } catch(Exception ex) {
          LOG.log(Level.SEVERE, "Failed to parse color profile", ex);
          load(new ByteArrayInputStream("".getBytes()));
        }
      }
    }
  }
  
  private void write(){
    if (getStore().isLocal()){
      // Uses the raw stored path, not getColorSchemeFile(), so no relocation happens when writing.
      File file = new File(colorSchemeData);
      
      // The backup happens only once per legacy load, because the flag is cleared afterwards. It
      // copies the file before the new layout overwrites it.
      if (oldFormat && file.exists()){
        bakToFile(file);
        oldFormat = false;
      }
      writeToFile(file);
    } else {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write(out);
      // ByteArrayOutputStream.toString() decodes with the platform default charset.
      colorSchemeData = out.toString();
    }
  }
  
  private void loadFromFile(File aFile) {
    try (InputStream in = new FileInputStream(aFile)) {
      load(in);
    } catch(IOException ex){
      throw new RuntimeException(ex);
    }
  }  
  
  private void loadDefault(){
    load(getClass().getResourceAsStream("/2c8 Standard.clr"));
  }
  
  private void load(InputStream is){
    // The flag is cleared first so that a plugin-friendly parse leaves it false. Only the legacy
    // branch sets it.
    oldFormat = false;
    Document doc = null;
    try {
      byte[] data = FileUtil.readBytes(is);
      // Zero bytes, from an empty file or empty data, are replaced by the bundled standard profile
      // before parsing.
      if(data.length == 0) // empty color scheme XML -> use the standard scheme
      {
        InputStream std = getClass().getResourceAsStream("/2c8 Standard.clr");
        data = FileUtil.readBytes(std);
        Logger.getLogger(MTColorSchemeImpl.class.getName()).log(Level.INFO, "color scheme XML is empty, using standard");
      }
      
      DocumentBuilderFactory factory = 
          DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = 
          factory.newDocumentBuilder();
      doc = builder.parse(new ByteArrayInputStream(data));      
    } catch (IOException|ParserConfigurationException|SAXException ex) {
      throw new RuntimeException(ex);
    }
    // The maps are cleared only after parsing has succeeded. A read or parse failure throws before
    // this point and leaves the previous colors in place.
    reset();
    Element colorProfile = doc.getDocumentElement();
    
    if ("true".equals(colorProfile.getAttribute("plugin-friendly"))){
      NodeList nl = colorProfile.getElementsByTagName("symbol");
      for (int i = 0; i < nl.getLength(); i++){
        Element symbol = (Element)nl.item(i);
        String key = symbol.getAttribute("key");
        
        MTXmlColorTransformer trans = null;
        // The HSB transformer is tried before the solid color one. A symbol element that neither
        // can read is skipped entirely.
        if (MTHsbColorTransformerImpl.canRead(symbol)) {
          trans = new MTHsbColorTransformerImpl(0f, 0f, 0f);
        } else if (MTColorTransformerImpl.canRead(symbol)) {
          trans = new MTColorTransformerImpl(0);
        }
        
        // Two keys are renamed on load, e.g. "EXTERNAL_SYSTEM_ARCHIVE" is stored as
        // "ARCHIVE_ARCHIVE". write() later emits the new key.
        switch (key){
          case "EXTERNAL_SYSTEM_APPLICATION":
            key = "APPLICATION_APPLICATION";
            break;
          case "EXTERNAL_SYSTEM_ARCHIVE":
            key = "ARCHIVE_ARCHIVE";
            break;
        }

        if (trans != null){
          trans.read(symbol);
          symbolTransformers.put(key,trans);
        }
      }
      
      nl = colorProfile.getElementsByTagName("symbol-label");
      for (int i = 0; i < nl.getLength(); i++){
        Element label = (Element)nl.item(i);
        String key = label.getAttribute("key");
        // The attribute is the signed decimal from Color.getRGB, e.g. opaque red is "-65536". new
        // Color(int) ignores the alpha byte. A missing or non-numeric value throws
        // NumberFormatException out of load.
        int rgb = Integer.parseInt(label.getAttribute("color"));
        symbolLabelColors.put(key,new Color(rgb));
      }
      
      nl = colorProfile.getElementsByTagName("relation");
      for (int i = 0; i < nl.getLength(); i++){
        Element relation = (Element)nl.item(i);
        String key = relation.getAttribute("key");
        MTXmlColorTransformer trans = null;
        // For relations only a solid color transformer counts, and it is reduced to one stroke
        // color by transforming black.
        if (MTHsbColorTransformerImpl.canRead(relation)) {
          // HSB transformers are ignored for relations
        } else if (MTColorTransformerImpl.canRead(relation)) {
          trans = new MTColorTransformerImpl(0);
          trans.read(relation);
          relationStrokeColors.put(key, trans.transformColor(Color.BLACK));
        }
      }
      
      nl = colorProfile.getElementsByTagName("relation-label");
      for (int i = 0; i < nl.getLength(); i++){
        Element label = (Element)nl.item(i);
        String key = label.getAttribute("key");
        int rgb = Integer.parseInt(label.getAttribute("color"));
        relationLabelColors.put(key,new Color(rgb));
      }
      
      // Each border style string is split by BorderParser into a color and a stroke, stored under
      // the same key.
      nl = colorProfile.getElementsByTagName("border");
      for (int i = 0; i < nl.getLength(); i++){
        Element borderElement = (Element)nl.item(i);
        String key = borderElement.getAttribute("key");
        BorderParser parser = new BorderParser(borderElement.getAttribute("style"));
        symbolBorderColors.put(key, parser.getColor());
        symbolBorderStrokes.put(key, parser.getStroke());
      }
      
      // This loop runs after the "relation" loop, so a relation-stroke color replaces one taken
      // from a relation element with the same key.
      nl = colorProfile.getElementsByTagName("relation-stroke");
      for (int i = 0; i < nl.getLength(); i++){
        Element strokeElement = (Element)nl.item(i);
        String key = strokeElement.getAttribute("key");
        BorderParser parser = new BorderParser(strokeElement.getAttribute("style"));
        relationStrokeColors.put(key, parser.getColor());
        relationStrokes.put(key, parser.getStroke());
      }
      
      
      
    } else{
      oldFormat = true;
      // Legacy symbol ids are translated through getOldSymbolMapping. Ids without a mapping are
      // dropped.
      Map<String,String> symbolMap = getOldSymbolMapping();
      
      NodeList nl = colorProfile.getElementsByTagName("object");
      for (int i = 0; i < nl.getLength(); i++){
        Element object = (Element)nl.item(i);
        String type = object.getAttribute("type");
        String key = object.getAttribute("id");
        if ("symbol".equals(type)){
          String newID = symbolMap.get(key);
          if (newID != null){
            loadOldObjectElement(object,newID,symbolTransformers,symbolLabelColors);
          }
        } else{
          // Any non-symbol object is treated as a relation keyed by its raw id. Its transformer
          // goes into a throwaway map and only a solid color version becomes a stroke color, while
          // its label color goes straight into relationLabelColors.
          Map<String,MTColorTransformer> map = new HashMap<String,MTColorTransformer>();
          loadOldObjectElement(object,key,map,relationLabelColors);
          if (map.containsKey(key)){
            MTColorTransformer tr = map.get(key);
            if (tr instanceof MTColorTransformerImpl){
              relationStrokeColors.put(key,((MTColorTransformerImpl)tr).transformColor(Color.BLACK));
            }
          }
        }
      }
    }
  }
  
  /**
   * Clears all seven maps so that a new profile never mixes with entries from the one before.
   */
  private void reset(){
    symbolLabelColors.clear();
    symbolTransformers.clear();
    relationLabelColors.clear();
    symbolBorderColors.clear();
    symbolBorderStrokes.clear();
    relationStrokeColors.clear();
    relationStrokes.clear();
  }
  
    
  private void loadOldObjectElement(Element object, String key,
      Map<String,MTColorTransformer> transformerMap,
      Map<String,Color> labelColorMap){
    
    // getElement searches all descendants, not just direct children, and takes the first match.
    Element transfElement = 
        getElement(object,"transformer");
    if (transfElement != null){
      MTXmlColorTransformer trans = null;
      if (MTHsbColorTransformerImpl.canRead(transfElement)) {
        trans = new MTHsbColorTransformerImpl(0f, 0f, 0f);
      } else if (MTColorTransformerImpl.canRead(transfElement)) {
        trans = new MTColorTransformerImpl(0);
      }
      if (trans != null){
        trans.read(transfElement);
        transformerMap.put(key,trans);
      }
    }
    
    Element labelElement =
        getElement(object,"labelColor");
    if (labelElement != null){
      // The label color is the element's text as a decimal RGB integer. Invalid text throws
      // NumberFormatException.
      Color color = new Color(Integer.parseInt(labelElement.getTextContent()));
      labelColorMap.put(key,color);
    }
  }
  
  private void bakToFile(File file){
    try{
      // Backups always go to PATH/bak under the original file name, overwriting an earlier backup
      // with that name.
      File bakFile = new File(PATH+"/bak/"+file.getName());
      bakFile.getParentFile().mkdirs();
      FileUtil.copy(file, bakFile);
    } catch (FileNotFoundException ex){
      // A FileNotFoundException aborts the write by rethrowing. Other I/O errors are only logged,
      // and the file is overwritten anyway.
      throw new RuntimeException(ex);
    } catch (IOException ex){
      Logger.getLogger(MTColorSchemeImpl.class.getName()).log(Level.SEVERE,null,ex);
    }
  }
  
  private void writeToFile(File file) {
    try {
      // Creates missing parent directories so that the first save of a new scheme can create its
      // file.
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        write(out);
      }
    } catch (FileNotFoundException ex){
      throw new RuntimeException(ex);
    } catch (IOException ex){
      Logger.getLogger(MTColorSchemeImpl.class.getName())
              .log(java.util.logging.Level.SEVERE, null, ex);
    }
  }
  
  private void write(OutputStream os){
    Document doc = null;
    try{
      DocumentBuilderFactory factory = 
          DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = 
          factory.newDocumentBuilder();
      doc = builder.newDocument();
    } catch (ParserConfigurationException ex){
      throw new RuntimeException(ex);
    }
    
    Element colorProfile = doc.createElement("colorProfile");
    // Output always uses the plugin-friendly layout, so a legacy profile is converted on its first
    // write.
    colorProfile.setAttribute("plugin-friendly","true");
    doc.appendChild(colorProfile);
   
    for (Map.Entry<String,MTColorTransformer> entry : 
         symbolTransformers.entrySet()){
      Element symbol = doc.createElement("symbol");
      symbol.setAttribute("key",entry.getKey());
      ((MTXmlColorTransformer)entry.getValue()).write(symbol,doc);
      colorProfile.appendChild(symbol);
    }    
    
    for (Map.Entry<String,Color> entry : 
         symbolLabelColors.entrySet()){
      Element symbolLabel = doc.createElement("symbol-label");
      symbolLabel.setAttribute("key",entry.getKey());
      // Colors are stored as signed decimal getRGB values, the same form the load loops parse.
      symbolLabel.setAttribute("color",""+entry.getValue().getRGB());
      colorProfile.appendChild(symbolLabel);
    }
    
    for (Map.Entry<String,Color> entry : 
         relationLabelColors.entrySet()){
      Element relationLabel = doc.createElement("relation-label");
      relationLabel.setAttribute("key",entry.getKey());
      relationLabel.setAttribute("color",""+entry.getValue().getRGB());
      colorProfile.appendChild(relationLabel);
    }
    
    // The union of keys gives one border element per variant, even when only a color or only a
    // stroke is set. The missing half is passed to BorderParser.toString as null.
    Set<String> keys = new HashSet<>();
    keys.addAll(symbolBorderColors.keySet());
    keys.addAll(symbolBorderStrokes.keySet());
        
    for (String key : keys){
      Element symbolBorderElement = doc.createElement("border");
      symbolBorderElement.setAttribute("key", key);
      Color color = symbolBorderColors.get(key);
      BasicStroke stroke = symbolBorderStrokes.get(key);
      symbolBorderElement.setAttribute("style", BorderParser.toString(stroke, color));
      colorProfile.appendChild(symbolBorderElement);
    }
    
    keys.clear();
    // Relation stroke colors loaded from legacy or "relation" elements are written back as
    // relation-stroke elements.
    keys.addAll(relationStrokeColors.keySet());
    keys.addAll(relationStrokes.keySet());
    
    for (String key : keys){
      Element relationStrokeElement = doc.createElement("relation-stroke");
      relationStrokeElement.setAttribute("key", key);
      Color color = relationStrokeColors.get(key);
      BasicStroke stroke = relationStrokes.get(key);
      relationStrokeElement.setAttribute("style", BorderParser.toString(stroke, color));
      colorProfile.appendChild(relationStrokeElement);
    }
      
    
    try{
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(os);
      // Write the DOM document to the stream
      transformer.transform(source, result);
      // Closes the stream that was passed in, so callers must not write to it afterwards.
      os.close();
    } catch (TransformerFactoryConfigurationError |TransformerException| IOException ex){
      throw new RuntimeException(ex);
    }
  }
  
  private String getUniqueKey(SymbolVariant variant) {
    SymbolType type = variant.getType();
    // Joins the type id and the variant id, e.g. type "DECISION" with variant "AND" gives
    // "DECISION_AND", the form used by the legacy mapping values.
    return type.getID() + "_" + variant.getID();
  }
  
  private String getUniqueKey(EdgeType edgeType) {
    return edgeType.getID();
  }
  
  /**
   * Several legacy ids collapse onto one key, e.g. TARGET and TARGET_LOGO both become
   * TARGET_TARGET. The later object in the document then overwrites the earlier one.
   */
  private Map<String,String> getOldSymbolMapping(){
    Map<String,String> map = new HashMap<>();
    map.put("PROCESS","PROCESS_PROCESS");
    map.put("ACTIVITY","ACTIVITY_ACTIVITY");
    map.put("APPLICATION","EXTERNAL_SYSTEM_APPLICATION");
    map.put("ARCHIVE", "EXTERNAL_SYSTEM_ARCHIVE");
    map.put("AND", "DECISION_AND");
    map.put("OR", "DECISION_OR");
    map.put("TARGET", "TARGET_TARGET");
    map.put("TARGET_LOGO", "TARGET_TARGET");
    map.put("INDICATOR_GAUGE", "INDICATOR_GAUGE");
    map.put("INDICATOR_TEXT", "INDICATOR_GAUGE");
    map.put("INDIVIDUAL_WOMAN", "INDIVIDUAL_WOMAN");
    map.put("INDIVIDUAL", "INDIVIDUAL_MAN");
    map.put("INDIVIDUAL_UNISEX", "INDIVIDUAL_UNISEX");
    map.put("BUSINESS_OBJECT", "BUSINESS_OBJECT_BUSINESS_OBJECT");
    map.put("EXTERNAL_SYSTEM", "EXTERNAL_SYSTEM_APPLICATION");
    map.put("FORUM", "FORUM_FORUM");
    map.put("INTERESTED_PARTY", "INTERESTED_PARTY_INTERESTED_PARTY");
    map.put("JOIN", "JOIN_JOIN");
    map.put("LOCATION", "LOCATION_LOCATION");
    map.put("ORGANISATION", "ORGANISATION_ORGANISATION");
    map.put("POSITION", "POSITION_FIGURE_FULL");
    map.put("POSSIBILITY", "POSSIBILITY_POSSIBILITY");
    map.put("PROBLEM", "PROBLEM_PROBLEM");
    map.put("PROJECT", "PROJECT_PROJECT");
    map.put("REQUIREMENT", "REQUIREMENT_REQUIREMENT");
    map.put("RISK", "RISK_RISK");
    map.put("ROLE", "ROLE_ROLE");
    map.put("TEXT", "TEXT_TEXT");
    map.put("TIME", "TIME_TIME");
    map.put("WEB_COMPONENT","WEB_COMPONENT_WEB_COMPONENT");
    return map;
  }
  
  /**
   * Returns the first matching descendant at any depth, or null when there is none.
   */
  private Element getElement(Element parent, String name){
    NodeList nl = parent.getElementsByTagName(name);
    return nl.getLength() > 0 ? (Element)nl.item(0) : null;
  }

}
