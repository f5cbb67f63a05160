/*
 * Filters documents by type. init fills a type list from the current repository, sorts it and puts
 * a no-type proxy at the front. It also registers a store listener that keeps the list in step as
 * types are added or removed; dispose clears the list and removes the listener. Each filter is a
 * quick filter that resolves its saved colon-joined UUIDs lazily through a supplier, so the lookup
 * runs against the type list at every call rather than once at construction. apply turns the proxy
 * into a flag and passes the remaining types to the query.
 */
package se.pelrabex.mt.documents.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.documents.utils.MTDocumentTypeList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentTypeFilter
  extends AbstractFilterType {
  
  private static final ResourceBundle langBundle = 
    ResourceBundle.getBundle("/DocumentStrings");
  
  /**
   * Shared by every filter of this type through getTypes; its sort and insert behaviour come from
   * MTDocumentTypeList.
   */
  private final MTDocumentTypeList types = new MTDocumentTypeList();
  /**
   * Placeholder for "no type", created once per filter type so it stays the same object across
   * init calls.
   */
  private final MTDocumentType noTypeProxy = createNoTypeProxy();
  
  /**
   * Holds the registered listener between init and dispose, so dispose can remove that same
   * instance.
   */
  private MTDocumentTypeListener typeListener;
  
  public DocumentTypeFilter(MTDocumentSource source) {
    super(source);
  }
  
  @Override
  public void init() {
    types.clear();
    getDocumentSource().getStore()
                       .getCurrentRepository()
                       .findDocumentTypes()
                       .forEach(types::add);
    types.sort();
    // Added after sorting so the no-type entry comes first.
    types.add(0, noTypeProxy);
    
    // The listener is registered only once until dispose, even if init runs again.
    if (typeListener == null) {
      getDocumentSource().getStore().addMTDocumentTypeListener(
        typeListener = new MTDocumentTypeListener() {
        @Override
        public void documentTypeAdded(MTDocumentType type, 
                                      MTRepository repo) {
          // Appended to the list; the list is not sorted again here.
          types.add(type);
        }
        @Override
        public void documentTypeRemoved(MTDocumentType type, 
                                        MTRepository repo) {
          types.remove(type);
        }        
      });
    }
  }

  @Override
  public void dispose() {
    types.clear();
    // Clearing the field lets the next init register a new listener.
    getDocumentSource().getStore().removeMTDocumentTypeListener(typeListener);
    typeListener = null;
  }
  
  @Override
  public String getID() {
    return "mt.filter.docTypes";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("DocumentTypeFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon("icon:t24/tag.png"));
  }

  @Override
  public AbstractFilterType.AbstractFilter createFilter() {
    return new Filter(null, this);
  }

  @Override
  public AbstractFilterType.AbstractFilter createFilter(String filterString) {
    return new Filter(filterString, this);
  }
  
  /**
   * Returns a copy of the current list, which includes the no-type proxy after init.
   */
  public ArrayList<MTDocumentType> getTypes() {
    return new ArrayList<>(types.toList());
  }
  
  /**
   * The proxy handles only getID (-1), getUUID ("none"), getTitle, equals and hashCode; every
   * other MTDocumentType method throws UnsupportedOperationException.
   */
  private MTDocumentType createNoTypeProxy() {
    return (MTDocumentType) Proxy.newProxyInstance(getClass().getClassLoader(), 
                                               new Class[] { MTDocumentType.class }, 
                                               (proxy, method, args) -> {
      if ("getID".equals(method.getName())) {
        return -1L;
      } else if ("getUUID".equals(method.getName())) {
        return "none";
      } else if ("getTitle".equals(method.getName())) {
        return langBundle.getString("Text.none");
      } else if ("equals".equals(method.getName())) {
        // Any MTDocumentType with ID -1 counts as equal, and hashCode is the same for all of them.
        return args[0] instanceof MTDocumentType && ((MTDocumentType)args[0]).getID() == -1L;
      } else if ("hashCode".equals(method.getName())) {
        return Long.hashCode(-1L);
      } else {
        throw new UnsupportedOperationException(
            method.getName() + " not supported on proxy.");
      }
    });
  }
  
  private static class Filter
    extends AbstractFilter {
    
    /**
     * Resolved again at every get. Before setSelectedKeys it parses the saved string against the
     * current types, so a type loaded after the filter was built is still found; after
     * setSelectedKeys it maps the given list.
     */
    private Supplier<List<MTDocumentTypeHeader>> selectedSupplier;
    private final DocumentTypeFilter documentTypeFilter;
    
    public Filter(final String filter, 
                  DocumentTypeFilter documentTypeFilter) {
      // Marked as a quick filter.
      super(true);
      this.documentTypeFilter = documentTypeFilter;
      selectedSupplier = () -> {
        if (filter != null && !filter.isEmpty()) {
          // Example: "a:b" with only type a loaded yields [a]; unknown UUIDs are dropped. A null
          // or empty string yields an empty list, meaning no restriction.
          return Arrays.stream(filter.split(":"))
                       .map(this::getType)
                       .filter(Objects::nonNull)
                       .collect(Collectors.toList());
        } else {
          return new ArrayList<>();
        }
      };
    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      // The supplier runs twice here, once for the no-type flag and once for the real types, and
      // each run resolves the selection again.
      boolean includeNoType = selectedSupplier.get()
                                              .stream()
                                              .anyMatch(type -> type.getID() == -1);
      List<MTDocumentTypeHeader> types = 
        selectedSupplier.get()
                        .stream()
                        .filter(type -> type.getID() != -1)
                        .collect(Collectors.toList());
      return query.withTypes(includeNoType, types.toArray(new MTDocumentTypeHeader[] {}));
    }

    @Override
    public DocumentFilterType getFilterType() {
      return documentTypeFilter;
    }

    @Override
    public String getFilterString() {
      // UUIDs joined by colons, the format the constructor parses; the proxy contributes "none".
      return selectedSupplier.get()
                             .stream()
                             .map(MTNamedObject::getUUID)
                             .collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      String s = documentTypeFilter.getTitle() + ": ";
      if (getSelectedKeys().isEmpty()) {
        s += langBundle.getString("Text.all");
      } else {
        s += (getSelectedKeys().stream()
              .map(this::getTitle)
              .collect(Collectors.joining(", ")));
      }
      return s;
    }

    @Override
    public boolean isFiltering() {
      return !selectedSupplier.get().isEmpty();
    }

    @Override
    public FilterEditorType getEditorType() {
      return FilterEditorType.SELECTED_KEYS;
    }

    @Override
    public List<Object> getAvailableKeys() {
      return new ArrayList<>(documentTypeFilter.getTypes());
    }

    @Override
    public String getTitle(Object key) {
      return ((MTDocumentTypeHeader)key).getTitle();
    }

    @Override
    public Icon getIcon(Object key) {
      if ("none".equals(((MTDocumentTypeHeader)key).getUUID())) {
        return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
      }
      return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
    }

    @Override
    public List<Object> getSelectedKeys() {
      // A fresh list from the supplier, wrapped read-only.
      return Collections.unmodifiableList(selectedSupplier.get());
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
      // Keeps a reference to the caller's list, so later changes to it appear at the next get;
      // each element must be an MTDocumentTypeHeader or the cast throws when the supplier runs.
      selectedSupplier = () -> selectedKeys.stream()
                                           .map(MTDocumentTypeHeader.class::cast)
                                           .collect(Collectors.toList());
    }

    private MTDocumentTypeHeader getType(String id) {
      // Each getTypes call copies the type list before the UUID is matched.
      return documentTypeFilter.getTypes()  == null ? 
                null : 
                  documentTypeFilter.getTypes()
                                    .stream()
                                    .filter(t -> id.equals(t.getUUID()))
                                    .findAny()
                                    .orElse(null);
    }
    
  }

}
