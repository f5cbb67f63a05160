/*
 * Implements the fields-drawable editor service: the component framework hands it a shell,
 * factory, query-builder factory and, through add/remove calls, data types, model extensions and
 * filter types, which it keeps in concurrent sets. `init` stores a color scheme title, and `getUI`
 * loads that scheme's decorator document asynchronously into one shared `DecoratorListModel`, then
 * returns a `FilterSelector` built on the same model. The get/set fill, stroke and label methods
 * read and write the `Appearance` of the decorator currently chosen in that selector. `save`
 * serializes every decorator back to the store and clears the title, so `init` must be called
 * again before the next `getUI`.
 */
package se.pelrabex.fieldsdrawable.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.fielddrawables.FieldDrawablesEditor;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.fieldsdrawable.FieldsDrawableFactory;
import se.pelrabex.fieldsdrawable.persistance.FDStore;
import se.pelrabex.fieldsdrawable.ui.editor.FilterSelector;
import se.pelrabex.fieldsdrawable.ui.editor.model.Appearance;
import se.pelrabex.fieldsdrawable.ui.editor.model.Decorator;
import se.pelrabex.fieldsdrawable.ui.editor.model.DecoratorListModel;

public class FieldDrawablesEditorImpl implements FieldDrawablesEditor {

  private Shell shell;
  private FieldsDrawableFactory factory;
  private MTStore mtStore;
  private EditorDialog editorDialog;
  private FDStore fdStore;
  private QueryBuilderFactory queryBuilderFactory;

  /**
   * Concurrent key sets let the add/remove binding calls and the copying store methods below run
   * without extra locking.
   */
  private final Set<AttributeDataType> dataTypes = ConcurrentHashMap.newKeySet();
  private final Set<ModelExtension> modelExtensions = ConcurrentHashMap.newKeySet();
  private final Set<MTAttributeFilterType> attributeFilters = ConcurrentHashMap.newKeySet();

  /**
   * The model starts from an empty document and is rebuilt in place by `load`, so the selector and
   * the editor dialog keep working on this same instance.
   */
  private final DecoratorListModel model = DecoratorListModel.from(new Document(""));
  /**
   * Initialized after `model` because field initializers run in declaration order, and the
   * selector's constructor reads the model through `update()`.
   */
  private final FilterSelector filterSelector = createFilterSelector();

  private SymbolType currentSymbolType;
  private String colorSchemeTitle;
  private Runnable onDecoratorChanged;

  /**
   * Hands out a copy, so the caller iterates a snapshot that later add/remove calls cannot change.
   */
  private Set<AttributeDataType> dataTypeStore() {
    return new HashSet<>(dataTypes);
  }

  /**
   * Flattens the symbol types of every registered model extension into one set; a type offered by
   * two extensions appears once if the two instances are equal.
   */
  private Set<se.pelrabex.extensions.type.Type> symbolTypeStore() {
    return modelExtensions.stream()
            .flatMap(modelExtension -> modelExtension.getSymbolTypes().stream())
            .collect(Collectors.toSet());
  }

  private Set<MTAttributeFilterType> attributeFilterStore() {
    return new HashSet<>(attributeFilters);
  }

  /**
   * `fdStore` comes from the factory, so `setFieldsDrawableFactory` must have run before
   * activation.
   */
  protected void activate(ComponentContext cc) {
    fdStore = factory.getFdStore();
  }

  /**
   * Disposes the dialog on the Swing event thread and blocks until that is done; interruption or a
   * failure inside the task is only logged.
   */
  protected void deactivate(ComponentContext cc) {
    try {
      SwingUtilities.invokeAndWait(() -> {
        if (editorDialog != null) {
          editorDialog.dispose();
        }
      });
    } catch (InterruptedException | InvocationTargetException ex) {
      Logger.getLogger(FieldDrawablesEditorImpl.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  protected void setShell(Shell shell) {
    this.shell = shell;
  }

  private void setStore(MTStore store) {
    this.mtStore = store;
  }

  protected void addAttributeDataType(AttributeDataType attributeDataType) {
    dataTypes.add(attributeDataType);
  }

  protected void addModelExtension(ModelExtension modelExtension) {
    modelExtensions.add(modelExtension);
  }

  protected void addAttributeFilterType(MTAttributeFilterType attributeFilterType) {
    attributeFilters.add(attributeFilterType);
  }

  protected void removeAttributeDataType(AttributeDataType attributeDataType) {
    dataTypes.remove(attributeDataType);
  }

  protected void removeModelExtension(ModelExtension modelExtension) {
    modelExtensions.remove(modelExtension);
  }

  protected void removeAttributeFilterType(MTAttributeFilterType attributeFilterType) {
    attributeFilters.remove(attributeFilterType);
  }

  protected void setFieldsDrawableFactory(FieldsDrawableFactory factory) {
    this.factory = factory;
  }

  protected void setQueryBuilderFactory(QueryBuilderFactory queryBuilderFactory) {
    this.queryBuilderFactory = queryBuilderFactory;
  }

  @Override
  public void init(String colorSchemeTitle) {
    this.colorSchemeTitle = colorSchemeTitle;
  }

  /**
   * Each call starts a fresh asynchronous reload and returns the selector at once, before the
   * decorators have arrived.
   */
  @Override
  public Component getUI() {
    load();
    return filterSelector;
  }

  @Override
  public void setSymbolType(SymbolType symbolType) {
    // Kept so the next `edit()` can pass the symbol type to the editor dialog.
    currentSymbolType = symbolType;
    model.setSymbolType(symbolType);
    if (filterSelector != null) {
      filterSelector.setEnabled(symbolType != null);
      filterSelector.update();
    }
  }

  @Override
  public boolean isDecoratorActive() {
    // A null selection is the combo's "default filter" entry, so it counts as no active decorator.
    return (filterSelector.getSelectedDecorator() != null);
  }

  @Override
  public boolean isDecoratorsAvailableFor(SymbolType symbolType) {
    return model.isDecoratorsAvailableFor(symbolType);
  }

  @Override
  public void setFill(MTColorTransformer mtColorTransformer) {
    // An RGB transformer becomes an RGB fill with one color, an HSB transformer becomes an HSB
    // fill with its three components, and null clears the fill; any other transformer type leaves
    // the fill as it was. A decorator must be selected.
    if (mtColorTransformer instanceof MTRgbColorTransformer rgbColorTransformer) {
      filterSelector.getSelectedDecorator().getAppearance().setFill(Appearance.FillType.RGB, rgbColorTransformer.getColor());
    } else if (mtColorTransformer instanceof MTHsbColorTransformer hsbColorTransformer) {
      filterSelector.getSelectedDecorator().getAppearance().setFill(Appearance.FillType.HSB,
              hsbColorTransformer.getHue(),
              hsbColorTransformer.getSaturation(),
              hsbColorTransformer.getBrightness());
    } else if (mtColorTransformer == null) {
      filterSelector.getSelectedDecorator().getAppearance().setFill(null);
    }
  }

  @Override
  public void setStroke(BasicStroke basicStroke) {
    filterSelector.getSelectedDecorator().getAppearance().setStroke(basicStroke);
  }

  @Override
  public void setStrokeColor(Color color) {
    filterSelector.getSelectedDecorator().getAppearance().setStrokeColor(color);
  }

  @Override
  public void setLabelColor(Color color) {
    filterSelector.getSelectedDecorator().getAppearance().setLabel(color);
  }

  @Override
  public MTColorTransformer getFill() {
    // With nothing selected, the black `defaultTransformer` is returned; with a decorator selected
    // but no fill set, null is returned instead.
    var decorator = filterSelector.getSelectedDecorator();
    if (decorator != null) {
      var fill = decorator.getAppearance().getFill();
      if (fill != null) {
        return switch (fill.type()) {
          case RGB ->
            mtStore.getServer().createRgbColorTransformer(fill.color());
          case HSB ->
            mtStore.getServer().createHsbColorTransformer(fill.h(), fill.s(), fill.b());
        };
      }
      return null;
    }
    return defaultTransformer;
  }

  @Override
  public BasicStroke getStroke() {
    // Each `map` step yields empty on a null, so a missing selection, appearance or stroke all end
    // in null.
    return Optional.ofNullable(filterSelector.getSelectedDecorator())
            .map(Decorator::getAppearance)
            .map(Appearance::getStroke)
            .map(Appearance.Stroke::stroke)
            .orElse(null);
  }

  @Override
  public Color getStrokeColor() {
    return Optional.ofNullable(filterSelector.getSelectedDecorator())
            .map(Decorator::getAppearance)
            .map(Appearance::getStroke)
            .map(Appearance.Stroke::color)
            .orElse(null);
  }

  @Override
  public MTColorTransformer getLabelColor() {
    // The stored label color is wrapped in an RGB transformer created by the store's server, so
    // callers get the same type as from `getFill`.
    return Optional.ofNullable(filterSelector.getSelectedDecorator())
            .map(Decorator::getAppearance)
            .map(Appearance::getLabel)
            .map(Appearance.Label::color)
            .map(color -> mtStore.getServer().createRgbColorTransformer(color))
            .orElse(null);
  }

  @Override
  public void setDecoratorChangeListener(Runnable onDecoratorChanged) {
    this.onDecoratorChanged = onDecoratorChanged;
  }

  @Override
  public void reset() {
    // Every decorator in the model gets an empty appearance, not only the selected one; titles and
    // filters are left as they are.
    model.getAllDecorators().forEach(decorator -> {
      decorator.setAppearance(Appearance.empty());
    });
  }

  /**
   * Pipeline: read the scheme from the current repository, create a new decorator document when
   * the store returns null, then rebuild the shared model. The busy flag is cleared whether this
   * succeeds or fails, and errors are only logged. These callbacks run on whichever thread
   * completes the future.
   */
  private void load() {
    if (colorSchemeTitle == null) {
      throw new IllegalStateException("Need to initialize first.");
    }
    shell.setBusy(true);
    fdStore
            // load decorators from repository
            .loadDecorators(mtStore.getCurrentRepository(), colorSchemeTitle)
            // handle missing color schemes
            .thenCompose((Document doc) -> {
              if (doc == null) {
                return fdStore.createNewDecorator();
              }
              return CompletableFuture.completedFuture(doc);
            })
            // update model
            .thenAccept(model::rebuildFrom)
            .whenComplete((Void t, Throwable u) -> {
              shell.setBusy(false);
              if (u != null) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", u);
              }
            });
  }

  @Override
  public void save() {
    shell.setBusy(true);
    // `currentDocument()` is built synchronously here, so edits made while the save is running are
    // not included.
    fdStore.saveDecorators(currentDocument(), mtStore.getCurrentRepository(), colorSchemeTitle)
            .whenComplete((t, u) -> {
              shell.setBusy(false);
              // The title is cleared even when the save fails, so any later `getUI` throws until
              // `init` is called again.
              colorSchemeTitle = null;
              if (u != null) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", u);
              }
            });
  }

  @Override
  public void updateColorProfileTitle(String oldTitle, String newTitle) {
    shell.setBusy(true);
    // Only renames the scheme in the repository; `colorSchemeTitle` and the model are not touched.
    fdStore.updateColorSchemeTitle(mtStore.getCurrentRepository(), oldTitle, newTitle)
            .whenComplete((t, u) -> {
              shell.setBusy(false);
              if (u != null) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", u);
              }
            });
  }

  /**
   * The dialog is created once and then reused; the method references let it ask for the current
   * type and filter sets each time it needs them.
   */
  private void createEditorDialog() {
    if (editorDialog == null) {
      editorDialog = new EditorDialog(shell.getShellFrame(),
              model.getDecorators(),
              model,
              queryBuilderFactory,
              () -> factory.getAttributeTypes(),
              this::symbolTypeStore,
              this::attributeFilterStore
      );
    }
  }

  private FilterSelector createFilterSelector() {
    return new FilterSelector(model) {
      @Override
      protected void edit() {
        createEditorDialog();
        editorDialog.setSymbolType(currentSymbolType);
        // The dialog gets the model's current decorator list before it is shown, because it may
        // have changed since the dialog was created.
        editorDialog.updateDecorators(model.getDecorators());
        editorDialog.setVisible(true);

        // Refills the combo from the model so decorators added, removed or renamed in the dialog
        // appear.
        update();
      }

      @Override
      protected void decoratorChanged() {
        // Forwards selection changes to the listener, if one has been set.
        Optional.ofNullable(onDecoratorChanged).ifPresent(Runnable::run);
      }
    };
  }

  private Document currentDocument() {
    // The decorators' XML is appended, in model order, under one `<decorators>` root, so three
    // decorators give a root with three child elements.
    var result = Jsoup.parse("<decorators></decorators>", "", Parser.xmlParser());
    var decorators = result.selectFirst("decorators");
    model.getAllDecorators().forEach(d -> decorators.appendChild(d.asXML()));
    return result;
  }

  /**
   * Fallback used by `getFill` when no decorator is selected: a solid black color that returns its
   * input unchanged, with the text form "rgb:0;0;0".
   */
  private final static MTColorTransformer defaultTransformer = new MTColorTransformer() {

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
    public String toString() {
      return "rgb:0;0;0";
    }
  };
}
