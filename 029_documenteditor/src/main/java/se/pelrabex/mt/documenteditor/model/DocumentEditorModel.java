package se.pelrabex.mt.documenteditor.model;

import java.awt.Dialog;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;

/**
 * This is the model that the application uses when changing a <code>MTDocument</code>.
 */
public interface DocumentEditorModel {
   
   /**
    * Content types that are editable.
    */
   public enum ContentType {
      /**
       * The page is completely defined by a web resource.
       */
      URL, 
      
      /**
       * The page is backed by a local file.
       */
      FILE,
      
      /**
       * The page is managed by the application.
       */
      MANAGED,
   }
   
   /**
    * Puts the root variable's placeholder in front of the url. For example, key "docs" and url
    * "/a.html" give "${docs}/a.html". With a null root the url is returned unchanged.
    */
   public static String getSearchableURL(MTVariable root, String url) {
      String rootString = "";
      if (root != null) {
         rootString = "${" + root.getKey() + "}"; 
      }
      return rootString + url;
   }

   public void addPropertyChangeListener(PropertyChangeListener l);

   public void addPropertyChangeListener(String property, PropertyChangeListener l);

   public void removePropertyChangeListener(PropertyChangeListener l);

   public void removePropertyChangeListener(String property, PropertyChangeListener l);

   String getInitialContext();

   public boolean isNewDocument();
   public boolean isEdited();
   public boolean isSaving();
   /**
    * The outcome is delivered through onValidated rather than returned, so callers must continue
    * from the callback.
    */
   public void validateSave(Dialog dialog, boolean requireValid, Consumer<Boolean> onValidated);
   public void save();
   public void reset();

   public boolean isDocumentEditable();
   public boolean isPermissionsEditable();
   public boolean isOwnerEditable();
   public boolean isGroupEditable();
   
   public boolean isUseIdentity();
   
   public String getUUID();

   /**
    * Returns when the document was last modified.
    * <p>
    * The returned value can be <code>null</code> in case we do not know when it
    * was last modified. This can e.g. happen when displaying the
    * {@link ContentType#URL} since it's not managed in any way but just a link
    * to something handled in an external way.
    * <p>
    * The value might also be <code>null</code> when other things prevent us
    * from knowing for sure.
    * 
    * @return when the page was last modified in the content repository.
    */
   public Date getLastModified();
   /**
    * Unlike getLastModified, this has no documented null case here, so callers should not assume
    * it is always set.
    */
   public MTUserHeader getLastModifiedBy();
   public Date getCreated();
   public MTUserHeader getCreatedBy();
   public String getPrefix();
   public void setPrefix(String prefix);

   public boolean isPrefixLocked();

   public void setPrefixLocked(boolean prefixLocked);

   public String getTitle();
   public void setTitle(String title);

   public boolean isTranslated();
   public void setTranslated(boolean translated);
   public MTSymbolHeader getResponsible();
   public void setResponsible(MTSymbolHeader responsible);

   public boolean isManaged();
   public void setManaged(boolean managed);

   public boolean isFile();
   public boolean isWebLink();
   
   public boolean isShowInPanel();
   public void setShowInPanel(boolean showInPanel);

   public String getURL();
   public void setURL(String url);

   public boolean isCopyOnPublish();
   public void setCopyOnPublish(boolean copyOnPublish);
   
   public URL getIcon();
   public void setIcon(URL url);

   public String getContent();
   public void setContent(String content);

   public List<MTUserHeader> getUsers();
   public MTUserHeader getOwner();
   public void setOwner(MTUserHeader owner);
   public List<MTGroupHeader> getGroups();
   public MTGroupHeader getGroup();
   public void setGroup(MTGroupHeader group);
   public MTPermissions getPermissions();

   public List<MTDocumentTypeHeader> getDocumentTypes();
   public void createDocumentType(String title);
   public void renameDocumentType(MTDocumentTypeHeader documentType, String title);
   public void removeDocumentTypes(Collection<MTDocumentTypeHeader> documentTypes);
   public boolean isConnectedToType(MTDocumentTypeHeader documentType);
   public void setConnectedToType(MTDocumentTypeHeader documentType, boolean b);

   public List<MTVariable> getDocumentRoots();
   public MTVariable getDocumentRoot();
   public void setDocumentRoot(MTVariable documentRoot);

   public List<MTModelHeader> getModelUsages();
   public List<MTSymbolHeader> getSymbolUsages();

   /**
    * Reported by getValidationError when the chosen custom id cannot be used.
    */
   public enum ValidationError {CUSTOM_ID_NOT_AVAILABLE};
   ValidationError getValidationError();
   
   /**
    * Word characters, hyphens and dots in any number, including none. Use it with matches() so the
    * whole id is checked; find() would accept any string.
    */
   public Pattern ID_PATTERN = Pattern.compile("[\\w-\\.]*");
   
}
