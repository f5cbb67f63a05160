/*
 * Offers a lazily expanded action on query results that changes the symbol variant of the selected
 * symbols or the model type of the selected models. getCompatible picks the Symbols or Models
 * subclass from the query's result type, and each subclass keeps only the values the user can
 * write. loadLazyActions builds one sub-action per variant or model type found in the model
 * extensions. A sub-action asks through a popup how to treat revision-locked items, then runs a
 * SwingWorker that checks the change against the modeling rules, locks, changes and saves the
 * items, and finally asks the support to reload the result.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class TypeAction<T> extends AbstractQueryAction<T> {

  // Shared with the nested sub-actions, which lock and update symbols or models through its symbol
  // and model stores.
  protected final MTStore store;
  protected final List<ModelExtension> modelExtensions;
  // Rules consulted before any change is written; only rules whose applyTo accepts the affected
  // model's type take part.
  protected final List<ModelingRules> modelingRules;

  // Returns a list holding at most one action: Symbols for a SYMBOL result type, Models for a
  // MODEL result type, and an empty list when the query has no result type or has any other type.
  // The raw values list is passed unchecked into the subclass constructors.
  public static List<TypeAction> getCompatible(final MTStore store,
          final Shell shell,
          final MTQueryActionProvider.Support support,
          final List<ModelExtension> modelExtensions,
          final List<ModelingRules> modelingRules,
          final List values,
          final boolean canEditApproved) {
    final List<TypeAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case SYMBOL:
          result.add(new Symbols(store, shell, support, modelExtensions, modelingRules, values, canEditApproved));
          break;
        case MODEL:
          result.add(new Models(store, shell, support, modelExtensions, modelingRules, values, canEditApproved));
          break;
        default: // Do nothing
          break;
      }
    });
    return result;
  }

  // Private, so only the nested subclasses can extend it; all of them share the same exchange
  // icon.
  private TypeAction(final MTStore store,
          final Shell shell,
          final String name,
          final MTQueryActionProvider.Support support,
          final List<ModelExtension> modelExtensions,
          final List<ModelingRules> modelingRules,
          final List<T> values) {
    super(shell,
            name,
            new HiDpiIcon(URLS.createURL("icon:t24/objects_exchange.png")),
            support,
            values);
    this.store = store;
    this.modelExtensions = modelExtensions;
    this.modelingRules = modelingRules;
  }

  // Each subclass answers true only for its own query type, so a stale action on a query of
  // another kind stays disabled.
  abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

  MTStore getStore() {
    return store;
  }

  // Lazy, so the menu asks for loadLazyActions and the real work happens in the sub-actions, not
  // in this class's performAction.
  @Override
  public boolean isLazy() {
    return true;
  }

  @Override
  public boolean isToolbarAction() {
    return false;
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.NORMAL;
  }

  @Override
  public boolean isEnabled() {
    // Enabled only when the query has a result type, the subclass accepts it and at least one
    // value is left after the writable filter. For example, a symbol query whose three results are
    // all read-only leaves an empty list, so the action is disabled.
    return getResultType(getSupport().getQuery()).map(type -> isEnabled(type) && getValues().size() > 0).orElse(false);
  }

  @Override
  public void performAction(final Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    // Nothing to do here; the lazily loaded sub-actions perform the change
  }

  private static class Symbols extends TypeAction<MTSymbol> {

    /**
     * Forwarded to the revision popup, which decides from it what may be done with approved,
     * locked symbols.
     */
    private final boolean canEditApproved;

    public Symbols(final MTStore store,
            final Shell shell,
            final MTQueryActionProvider.Support support,
            final List<ModelExtension> modelExtensions,
            final List<ModelingRules> modelingRules,
            final List<MTSymbol> values,
            final boolean canEditApproved) {
      // Filters to symbols the user may write before handing them on; Stream.toList yields an
      // unmodifiable list.
      super(store,
              shell,
              Babel.getInstance().getString("TypeAction.symbol.title"),
              support,
              modelExtensions,
              modelingRules,
              values.stream().filter(MTSymbol::canUserWrite).toList());
      this.canEditApproved = canEditApproved;
    }

    @Override
    boolean isEnabled(QueryBuilderFactory.QueryType type) {
      return type == QueryBuilderFactory.QueryType.SYMBOL;
    }

    @Override
    public Optional<String> getToolTip() {
      return Optional.of(Babel.getInstance().getString("TypeAction.symbol.shortDescription"));
    }

    @Override
    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
      // Flattens every extension's symbol types into their variants and sorts them by name
      // ignoring case, so "beta" and "Alpha" appear as "Alpha", "beta". Each sub-action gets the
      // same writable values.
      return modelExtensions.stream()
              .flatMap(ext -> ext.getSymbolTypes().stream())
              .flatMap(type -> type.getVariants().stream())
              .sorted((final SymbolVariant a, final SymbolVariant b) -> a.getName().compareToIgnoreCase(b.getName()))
              .map(v -> new SymbolTypeAction(store, getShell(), getSupport(), getValues(), v))
              .collect(Collectors.toList());
    }

    /**
     * Inner, not static, so it reads canEditApproved and modelingRules of the enclosing Symbols
     * instance.
     */
    private class SymbolTypeAction extends AbstractQueryAction<MTSymbol> {

      private final SymbolVariant variant;
      private final MTStore store;
      private final Shell shell;

      public SymbolTypeAction(final MTStore store,
              final Shell shell,
              final MTQueryActionProvider.Support support,
              final List<MTSymbol> values,
              final SymbolVariant variant) {
        super(shell,
                variant.getName(),
                new HiDpiIcon(URLS.createURL("icon:symbol/24/" + variant.getID())),
                support,
                values);
        this.variant = variant;
        this.store = store;
        this.shell = shell;
      }

      @Override
      public boolean isEnabled() {
        // Always true; whether the menu shows at all is decided by the enclosing TypeAction.
        return true;
      }

      @Override
      public void performAction(final Component invoker, final Point p, MTRemoteChangeHandler errorHandler) {
        // A mutable copy, because the popup choice below removes and adds entries.
        final List<MTSymbol> selectedSymbols = new ArrayList<>(getValues());
        Set<MTSymbol> lockedSymbols =
                getValues().stream().filter(MTDataObject::isRevisionLocked).collect(Collectors.toSet());
        // When any symbol is revision-locked, the revision operations are fetched off the event
        // thread; the shell stays busy until done runs.
        if (!lockedSymbols.isEmpty()) {
          getShell().setBusy(true);
          new SwingWorker<Optional<Map<MTRevisionOperation, MTSymbol>>, Void>() {
            @Override
            protected Optional<Map<MTRevisionOperation, MTSymbol>> doInBackground() throws Exception {
              return DefaultQueryActions.getRevisionOperationMap(lockedSymbols);
            }

            @Override
            protected void done() {
              // Cleared first so the shell is not left busy if get throws.
              getShell().setBusy(false);
              try {
                Optional<Map<MTRevisionOperation, MTSymbol>> revisionOperationMap = get();
                // If the map is empty, nothing is updated and no message is shown.
                if (revisionOperationMap.isPresent()) {

                  UIRevisionTransitionPopup.Symbols lockedItemSymbols =
                          new UIRevisionTransitionPopup.Symbols(revisionOperationMap.get(),
                                  lockedSymbols, shell, store, false);
                  UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                          shell.getShellFrame(),
                          lockedItemSymbols,
                          canEditApproved,
                          true,
                          false);
                  ui.show(invoker, p.x, p.y);
                  // The choice is read right after show returns.
                  UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();

                  // SKIP_APPROVED drops the locked symbols, CREATE_NEW_VERSIONS swaps them for the
                  // new symbols the popup made, CANCEL stops, and any other option keeps them. For
                  // example, with A and locked B selected, SKIP_APPROVED updates only A.
                  if (pickedOption == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                    selectedSymbols.removeAll(lockedSymbols);
                  } else if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
                    selectedSymbols.removeAll(lockedSymbols);
                    selectedSymbols.addAll(lockedItemSymbols.getNewSymbols());
                  } else if (pickedOption == UIRevisionTransitionPopup.Option.CANCEL) {
                    return;
                  }
                  // Built and started from done, so the update runs only after the user has
                  // answered the popup.
                  SwingWorker<Void, Void> setVariantWorker = getVariantWorker(selectedSymbols, errorHandler);
                  getShell().showProgress(setVariantWorker, Babel.getInstance().getString("TypeAction.updating"));
                  setVariantWorker.execute();
                }
              } catch (InterruptedException | ExecutionException e) {
                // Failures of the background step surface as an unchecked exception on the event
                // thread.
                throw new RuntimeException(e);
              }
            }
          }.execute();
        } else {
          // With nothing locked, all values are updated without asking.
          SwingWorker<Void, Void> setVariantWorker = getVariantWorker(getValues(), errorHandler);
          getShell().showProgress(setVariantWorker, Babel.getInstance().getString("TypeAction.updating"));
          setVariantWorker.execute();
        }
      }

      /**
       * Runs setVariant in the background; done calls get so a failure is rethrown, and only after
       * success asks the support to reload the result.
       */
      private SwingWorker<Void, Void> getVariantWorker(List<MTSymbol> symbolsToUpdate, MTRemoteChangeHandler errorHandler) {
        return new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            setVariant(symbolsToUpdate, variant, errorHandler);
            return null;
          }

          @Override
          protected void done() {
            try {
              get();
              // TODO: would be better to patch the models than to reload them all
              getSupport().resultUpdated();
            } catch (ExecutionException | InterruptedException ex) {
              throw new RuntimeException(ex);
            }
          }
        };
      }

      /**
       * Runs on the worker thread: locks the symbols, loads every model that uses them, checks the
       * new variant against each affected vertex, and only then writes.
       */
      private void setVariant(final List<MTSymbol> symbols, final SymbolVariant variant, MTRemoteChangeHandler errorHandler) {
        final Set<MTModelHeader> models = new HashSet<>();
        final Map<MTModelHeader, List<MTCompleteVertex>> affectedVertices = new HashMap<>();
        final long ts = System.currentTimeMillis();

        // An access failure here is only logged and the method goes on; a remote change is
        // reported and ends the method; any other throwable is reported and rethrown.
        try {
          store.getSymbolStore().batchLock(symbols);
        } catch (MTAccessException ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (MTRemoteChangeException ex) {
          errorHandler.remoteChangeException(ex);
          return;
        } catch (Throwable t) {
          errorHandler.unknownError(t);
          throw t;
        }

        // A set, so a model shared by several symbols is loaded once.
        for (final MTSymbol symbol : symbols) {
          models.addAll(symbol.findParticipatesInModels().keySet());
        }

        // Each model is loaded in full, and its vertices are grouped by model when their symbol is
        // one of those being changed.
        for (final MTModelHeader m : models) {
          final MTCompleteModel loaded = m.load();
          for (final MTCompleteVertex v : loaded.getVertices()) {
            // Note, this check is very inefficient. It's O(n) on symbols.
            if (symbols.contains(v.getSymbol())) {
              List<MTCompleteVertex> modelVertices = affectedVertices.get(m);
              if (modelVertices == null) {
                modelVertices = new ArrayList<>();
                affectedVertices.put(m, modelVertices);
              }
              modelVertices.add(v);
            }
          }
        }

        // Test the variant change on all vertices
        boolean accepted = true;
        // Once accepted becomes false it stays false; the breaks cut the rule and vertex loops
        // short.
        for (final MTModelHeader modelToTest : models) {
          for (final MTCompleteVertex v : affectedVertices.get(modelToTest)) {
            for (final ModelingRules rules : modelingRules) {
              if (!rules.applyTo(modelToTest.getType())) {
                continue;
              }
              // Each applicable rule judges the new variant on one concrete vertex, so one
              // rejection on any vertex blocks the whole batch.
              final ModelingRules.Result r = rules.acceptTypeChange(variant, v);
              if (!r.isOk()) {
                accepted = false;
                break;
              }
            }
            if (!accepted) {
              break;
            }
          }
        }

        if (accepted) {
          // Update the symbols
          try {
            // Locked again just before writing; the variant is set and saved symbol by symbol.
            store.getSymbolStore().batchLock(symbols);
            for (final MTSymbol symbol : symbols) {
              symbol.setVariant(variant);
              symbol.save();
            }
          } catch (MTAccessException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
          } catch (MTRemoteChangeException ex) {
            errorHandler.remoteChangeException(ex);
          } catch (Throwable t) {
            errorHandler.unknownError(t);
            throw t;
          }

          // It would be better to update the models, if they have been loaded

        } else {
          // A rule rejection changes no symbol and shows the same generic update error.
          getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
        }
      }
    }
  }

  private static class Models extends TypeAction<MTModel> {

    /**
     * Forwarded to the revision popup for models, as in Symbols.
     */
    private final boolean canEditApproved;

    public Models(final MTStore store,
            final Shell shell,
            final MTQueryActionProvider.Support support,
            final List<ModelExtension> modelExtensions,
            final List<ModelingRules> modelingRules,
            final List<MTModel> values,
            boolean canEditApproved) {
      // Keeps only models the user may write.
      super(store,
              shell,
              Babel.getInstance().getString("TypeAction.model.title"),
              support,
              modelExtensions,
              modelingRules,
              values.stream().filter(MTModel::canUserWrite).toList());
      this.canEditApproved = canEditApproved;
    }

    @Override
    boolean isEnabled(QueryBuilderFactory.QueryType type) {
      return type == QueryBuilderFactory.QueryType.MODEL;
    }

    @Override
    public Optional<String> getToolTip() {
      return Optional.of(Babel.getInstance().getString("TypeAction.model.shortDescription"));
    }

    @Override
    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
      // Collects every extension's model types and sorts them by name ignoring case; each becomes
      // one sub-action over the same models.
      return modelExtensions.stream()
              .flatMap(ext -> ext.getModelTypes().stream())
              .sorted((final ModelType a, final ModelType b) -> a.getName().compareToIgnoreCase(b.getName()))
              .map(v -> new ModelTypeAction(store, getShell(), getSupport(), getValues(), v))
              .collect(Collectors.toList());
    }

    /**
     * Inner, so it reads canEditApproved and modelingRules of the enclosing Models instance and
     * store of the enclosing TypeAction.
     */
    private class ModelTypeAction extends AbstractQueryAction<MTModel> {

      private final ModelType type;
      private final Shell shell;

      public ModelTypeAction(final MTStore store,
              final Shell shell,
              final MTQueryActionProvider.Support support,
              final List<MTModel> values,
              final ModelType type) {
        super(shell,
                type.getName(),
                new HiDpiIcon(URLS.createURL("icon:model/24/" + type.getID())),
                support,
                values);
        this.type = type;
        this.shell = shell;
      }

      @Override
      public boolean isEnabled() {
        return true;
      }

      @Override
      public void performAction(final Component invoker, final Point p, MTRemoteChangeHandler errorHandler) {
        // A mutable copy that the popup choice edits.
        final List<MTModel> selectedModels = new ArrayList<>(getValues());
        Set<MTModel> lockedModels = getValues().stream().filter(MTDataObject::isRevisionLocked).collect(Collectors.toSet());
        if (!lockedModels.isEmpty()) {
          // A revision is created for each locked model in the background, keyed by the returned
          // operation; the Optional is always filled here, and the shell busy flag is not set on
          // this path.
          new SwingWorker<Optional<Map<MTRevisionOperation, MTModel>>, Void>() {
            @Override
            protected Optional<Map<MTRevisionOperation, MTModel>> doInBackground() throws Exception {
              Map<MTRevisionOperation, MTModel> revisionOperationMap = new HashMap<>();
              for (MTModel lockedModel : lockedModels) {
                revisionOperationMap.put(lockedModel.createRevision(), lockedModel);
              }
              return Optional.of(revisionOperationMap);
            }

            @Override
            protected void done() {
              try {
                Optional<Map<MTRevisionOperation, MTModel>> revisionOperationMap = get();
                if (revisionOperationMap.isPresent()) {

                  UIRevisionTransitionPopup.Models lockedItemModels =
                          new UIRevisionTransitionPopup.Models(revisionOperationMap.get(),
                                  shell,
                                  store,
                                  false);
                  UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                          shell.getShellFrame(),
                          lockedItemModels,
                          canEditApproved,
                          true,
                          false);
                  ui.show(invoker, p.x, p.y);
                  UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();

                  // Same choices as for symbols: skip the locked models, replace them with new
                  // versions, cancel, or keep them for any other option.
                  if (pickedOption == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                    selectedModels.removeAll(lockedModels);
                  } else if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
                    selectedModels.removeAll(lockedModels);
                    selectedModels.addAll(lockedItemModels.getNewModels());
                  } else if (pickedOption == UIRevisionTransitionPopup.Option.CANCEL) {
                    return;
                  }
                  // Started from done, after the user's choice.
                  changeTypeWorker(errorHandler, selectedModels);
                }
              } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
              }
            }
          }.execute();
        } else {
          changeTypeWorker(errorHandler, selectedModels);
        }
      }

      /**
       * Shows progress for the worker and starts it; done reloads the result only when get does
       * not throw.
       */
      private void changeTypeWorker(MTRemoteChangeHandler errorHandler, List<MTModel> models) {
        SwingWorker w = new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            // Filters again to writable models and drops those already of the target type. For
            // example, three models of which one already has the target type leave two to change.
            List<MTModel> updated = models.stream()
                    .filter(m -> m.canUserWrite())
                    .filter(m -> !type.equals(m.getType()))
                    .collect(Collectors.toList());
            setType(updated, type, errorHandler);
            return null;
          }

          @Override
          protected void done() {
            try {
              get();
              // TODO: would be better to patch the models than to reload them all
              getSupport().resultUpdated();
            } catch (ExecutionException | InterruptedException ex) {
              throw new RuntimeException(ex);
            }
          }
        };
        getShell().showProgress(w, Babel.getInstance().getString("TypeAction.updating"));
        w.execute();
      }

      /**
       * Each rule that applies to a model's current type judges the change to the new type; the
       * first rejection stops the check and nothing is written.
       */
      private void setType(final List<MTModel> models, final ModelType type, MTRemoteChangeHandler errorHandler) {
        // Test the model type change
        boolean accepted = true;
        for (final MTModelHeader modelToTest : models) {
          for (final ModelingRules rules : modelingRules) {
            if (!rules.applyTo(modelToTest.getType())) {
              continue;
            }
            final ModelingRules.Result r = rules.acceptTypeChange(modelToTest, type);
            if (!r.isOk()) {
              accepted = false;
              break;
            }
          }
          if (!accepted) {
            break;
          }
        }

        if (accepted) {
          // Update the models
          try {
            // Unlike the symbol path there is no lock before the rule check; models are locked
            // only here, then each gets the new type and is saved.
            store.getModelStore().batchLock(models);
            for (final MTModel model : models) {
              model.setType(type);
              model.save();
            }
          } catch (MTAccessException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
          } catch (MTRemoteChangeException ex) {
            errorHandler.remoteChangeException(ex);
          } catch (Throwable t) {
            errorHandler.unknownError(t);
            throw t;
          }
        } else {
          // A rejection by any rule shows the generic update error and leaves every model
          // unchanged.
          getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
        }
      }
    }
  }
}
