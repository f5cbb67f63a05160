/*
 * Offers a popup that lets the user switch six read and write permission flags on a selection of
 * models or symbols from a remote store. getCompatible picks the Models or Symbols subclass from
 * the query's result type, and those subclasses only forward the abstract hooks to the model or
 * symbol. performAction builds a MultiUpdateUI over the selection, the six flag values and an
 * anonymous update model. That model translates each flag to and from the target's MTPermissions
 * as a packed int. Set and unset change targets in memory, and persist then saves them on a
 * SwingWorker thread, sending failures and revision-locked targets to the supplied handlers.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * "Permissions" query action for <code>MTModel</code>s and
 * <code>MTSymbol</code>s.
 * 
 */
public abstract class PermissionsAction<T> extends AbstractQueryAction<T> {

  /**
   * Each flag is a distinct power of two, so a whole permission set packs into one int where OR
   * adds a flag and AND tests or clears one; OWNER_READ, GROUP_READ and ALL_READ together give 1 +
   * 4 + 16 = 21.
   */
  private static final int OWNER_READ = 1;
  private static final int OWNER_WRITE = 2;
  private static final int GROUP_READ = 4;
  private static final int GROUP_WRITE = 8;
  private static final int ALL_READ = 16;
  private static final int ALL_WRITE = 32;

  /**
   * Creates a list of compatible query actions.
   **/
  public static List<PermissionsAction> getCompatible(MTStore store,
          Shell shell,
          WidgetFactory widgetFactory,
          MTQueryActionProvider.Support support,
          List values) {
    var result = new ArrayList<PermissionsAction>();
    // Only a remote store gets a permissions action. A local store, an absent result type or any
    // type other than MODEL and SYMBOL leaves the list empty. The raw values list is handed to the
    // chosen subclass unchecked, so its elements are taken to match the query's result type.
    if (store.isRemote()) {
      getResultType(support.getQuery()).ifPresent(type -> {
        switch (type) {
        case MODEL:
          result.add(new Models(store, shell, support, values));
          break;
        case SYMBOL:
          result.add(new Symbols(store, shell, support, values));
          break;
        }

      });
    }
    return result;
  }

  /**
   * Subclasses return true only for their own query type; isEnabled() combines this with a
   * non-empty selection and at least one editable value.
   */
  abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

  abstract String getDescription();

  abstract String getPermissionsMessage();

  /**
   * The shared update model calls these per target: getPermissions is read and packed by
   * toIntValue, setPermissions receives the packed int after a flag is added or cleared, and save
   * runs on the background thread in persist.
   */
  abstract MTPermissions getPermissions(T t);

  abstract void setPermissions(T t, int permissions);

  abstract void save(T t) throws MTRemoteChangeException;

  abstract boolean isOwner(T t);

  /**
   * When this returns true, set and unset leave the target unchanged and register it with the
   * revision handler instead.
   */
  abstract boolean isRevisionLocked(T t);

  private PermissionsAction(MTStore store, Shell shell,
          MTQueryActionProvider.Support support,
          List<T> values) {
    super(shell,
            Babel.getInstance().getString("PermissionsAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")), support,
            values);
    this.store = store;
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  MTStore getStore() {
    return store;
  }

  @Override
  public Optional<String> getToolTip() {
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance()
              .getString("AbstractQueryAction.noSelection"));
    }
    // For a user who is not an admin the tooltip is the owners-only text whatever the selection;
    // admins get the subclass description.
    if (!store.getCurrentUser().isAdmin()) {
      return Optional.of(Babel.getInstance()
              .getString("PermissionsAction.ownersOnly"));
    }
    return Optional.of(getDescription());
  }

  @Override
  public boolean isEnabled() {
    // True only when the query has a result type, the selection is non-empty, the subclass accepts
    // that type and at least one selected value is editable by the current user.
    return getResultType(getSupport().getQuery())
            .map(type -> !getValues().isEmpty() && isEnabled(type)
            && isAnyEditable())
            .orElse(false);
  }

  @Override
  public void performAction(Component invoker, Point p,
          MTRemoteChangeHandler errorHandler) {
    // The UI receives the selection, the six flags as its values, and an update model bound to a
    // revision handler created for the invoking component and point, so locked targets can be
    // reported there after saving.
    var ui = new MultiUpdateUI<T, Integer>(getValues(),
            getPermissionsValues(),
            createModel(getSupport().createRevisionHandler(invoker, p),
                    errorHandler),
            Optional.empty());
    getSupport().showPopup(ui,
            Optional.of(isAllEditable() ? getDescription()
                    : getPermissionsMessage()),
            ui::save,
            () -> {
            },
            ui::isInputValid,
            invoker, p, true);
  }

  private final MTStore store;

  private List<Integer> getPermissionsValues() {
    return Arrays.asList(new Integer[]{
      OWNER_READ,
      OWNER_WRITE,
      GROUP_READ,
      GROUP_WRITE,
      ALL_READ,
      ALL_WRITE
    });
  }

  /**
   * Adds each set flag's constant; because every flag is a different power of two, addition gives
   * the same result as OR. Owner read and write plus all read give 1 + 2 + 16 = 19.
   */
  private int toIntValue(MTPermissions permissions) {
    int result = 0;
    if (permissions.isAllRead()) {
      result = result + ALL_READ;
    }
    if (permissions.isAllWrite()) {
      result = result + ALL_WRITE;
    }
    if (permissions.isGroupRead()) {
      result = result + GROUP_READ;
    }
    if (permissions.isGroupWrite()) {
      result = result + GROUP_WRITE;
    }
    if (permissions.isOwnerRead()) {
      result = result + OWNER_READ;
    }
    if (permissions.isOwnerWrite()) {
      result = result + OWNER_WRITE;
    }
    return result;
  }

  private MultiUpdateUI.MultiUpdateModel<T, Integer> createModel(
          MTQueryActionProvider.RevisionHandler revisionHandler,
          MTRemoteChangeHandler errorHandler) {
    return new MultiUpdateUI.MultiUpdateModel<>() {

      // This lookup and getValueTitle accept only the six flag constants and throw
      // IllegalArgumentException for any other Integer.
      @Override
      public Icon getValueIcon(Integer value) {
        switch (value) {
        case OWNER_READ:
          return new HiDpiIcon(URLS.createURL("icon:t24/user_view.png"));
        case OWNER_WRITE:
          return new HiDpiIcon(URLS.createURL("icon:t24/user_edit.png"));
        case GROUP_READ:
          return new HiDpiIcon(URLS.createURL("icon:t24/users_view.png"));
        case GROUP_WRITE:
          return new HiDpiIcon(URLS.createURL("icon:t24/users_edit.png"));
        case ALL_READ:
          return new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"));
        case ALL_WRITE:
          return new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"));
        default:
          throw new IllegalArgumentException("Unknown permission value: "
                  + value);
        }
      }

      @Override
      public String getValueTitle(Integer value) {
        switch (value) {
        case OWNER_READ:
          return Babel.getInstance().getString("PermissionsAction.ownerRead");
        case OWNER_WRITE:
          return Babel.getInstance().getString("PermissionsAction.ownerWrite");
        case GROUP_READ:
          return Babel.getInstance().getString("PermissionsAction.groupRead");
        case GROUP_WRITE:
          return Babel.getInstance().getString("PermissionsAction.groupWrite");
        case ALL_READ:
          return Babel.getInstance().getString("PermissionsAction.allRead");
        case ALL_WRITE:
          return Babel.getInstance().getString("PermissionsAction.allWrite");
        default:
          throw new IllegalArgumentException("Unknown permission value: "
                  + value);
        }
      }

      @Override
      public boolean isSet(T target, Integer value) {
        // Correct because value is a single flag: with packed permissions 5 (owner and group
        // read), GROUP_READ gives 5 & 4 = 4, so it is set, and GROUP_WRITE gives 5 & 8 = 0, so it
        // is not.
        return (toIntValue(getPermissions(target)) & value) > 0;
      }

      @Override
      public boolean set(T target, Integer value) {
        // Returns true only when the target was changed in memory. A target that is not editable,
        // already has the flag, or is revision-locked returns false, and a locked one is queued
        // with the revision handler. Example: packed 5 with GROUP_WRITE becomes 5 | 8 = 13.
        if (isEditable(target) && !isSet(target, value)) {
          if (isRevisionLocked(target)) {
            revisionHandler.addLockedRevision(target);
            return false;
          } else {
            setPermissions(target, toIntValue(getPermissions(target)) | value);
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean unset(T target, Integer value) {
        // Mirror of set that clears the flag with AND of its complement, so 13 without GROUP_READ
        // becomes 13 & ~4 = 9.
        if (isEditable(target) && isSet(target, value)) {
          if (isRevisionLocked(target)) {
            revisionHandler.addLockedRevision(target);
            return false;
          } else {
            setPermissions(target,
                    toIntValue(getPermissions(target)) & (~value));
            return true;
          }
        }
        return false;
      }

      @Override
      public void persist(Collection<T> updatedTargets) {
        // The future drives the shell's progress display. done() completes it on the event thread
        // before reading the results, so the progress ends even when the background work failed.
        var f = new CompletableFuture<Void>();
        getShell().showProgress(f,
                Babel.getInstance().getString("PermissionsAction.updating"));

        new SwingWorker<List<Object>, Void>() {

          @Override
          protected List<Object> doInBackground() throws Exception {
            Thread.sleep(250);
            var updated = new ArrayList<>();
            // Targets are saved one at a time, and only those saved without an exception reach the
            // returned list. A remote change goes to the error handler and a revision conflict to
            // the revision handler; both let the loop continue. Any other throwable is reported
            // and rethrown, which ends the loop and fails the worker.
            updatedTargets.stream().forEach(t -> {
              try {
                save(t);
                updated.add(t);
              } catch (MTRemoteChangeException ex) {
                errorHandler.remoteChangeException(ex);
              } catch (MTRevisionException ex) {
                revisionHandler.addLockedRevision(t);
              } catch (Throwable tr) {
                errorHandler.unknownError(tr);
                throw tr;
              }
            });
            return updated;
          }

          @Override
          protected void done() {
            try {
              f.complete(null);
              // get() returns the saved targets. If the background work threw, it raises
              // ExecutionException, which is rethrown unchecked, so neither valuesUpdated nor
              // showLockedRevisions runs.
              getSupport().valuesUpdated(get());
              revisionHandler.showLockedRevisions();
            } catch (ExecutionException | InterruptedException ex) {
              throw new RuntimeException(ex);
            }
          }

        }.execute();
      }

    };
  }

  /**
   * isAllEditable decides the popup header and isAnyEditable the enabled state; on an empty
   * selection allMatch is true and anyMatch false.
   */
  private boolean isAllEditable() {
    return getValues().stream().allMatch(this::isEditable);
  }

  private boolean isAnyEditable() {
    return getValues().stream().anyMatch(this::isEditable);
  }

  /**
   * Admins may edit any value, other users only values whose owner equals the current user.
   */
  private boolean isEditable(T value) {
    return store.getCurrentUser().isAdmin() || isOwner(value);
  }

  /**
   * Binds the hooks to MTModel. Symbols below does the same for MTSymbol and differs only in its
   * type, its query type and its message keys.
   */
  private static class Models extends PermissionsAction<MTModel> {

    private Models(MTStore store, Shell shell,
            MTQueryActionProvider.Support support,
            List<MTModel> values) {
      super(store, shell, support, values);
    }

    @Override
    boolean isEnabled(QueryBuilderFactory.QueryType type) {
      return type == QueryBuilderFactory.QueryType.MODEL;
    }

    @Override
    boolean isOwner(MTModel value) {
      return getStore().getCurrentUser().equals(value.getOwner());
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
              .getString("PermissionsAction.modelDescription");
    }

    @Override
    String getPermissionsMessage() {
      return Babel.getInstance()
              .getString("PermissionsAction.modelPermissions");
    }

    @Override
    MTPermissions getPermissions(MTModel value) {
      return value.getPermissions();
    }

    @Override
    void setPermissions(MTModel value, int permissions) {
      value.setPermissions(permissions);
    }

    @Override
    void save(MTModel value) throws MTRemoteChangeException {
      value.save();
    }

    @Override
    boolean isRevisionLocked(MTModel target) {
      return target.isRevisionLocked();
    }

  }

  private static class Symbols extends PermissionsAction<MTSymbol> {

    private Symbols(MTStore store, Shell shell,
            MTQueryActionProvider.Support support,
            List<MTSymbol> values) {
      super(store, shell, support, values);
    }

    @Override
    boolean isEnabled(QueryBuilderFactory.QueryType type) {
      return type == QueryBuilderFactory.QueryType.SYMBOL;
    }

    @Override
    boolean isOwner(MTSymbol value) {
      return getStore().getCurrentUser().equals(value.getOwner());
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
              .getString("PermissionsAction.symbolDescription");
    }

    @Override
    String getPermissionsMessage() {
      return Babel.getInstance()
              .getString("PermissionsAction.symbolPermissions");
    }

    @Override
    MTPermissions getPermissions(MTSymbol value) {
      return value.getPermissions();
    }

    @Override
    void setPermissions(MTSymbol value, int permissions) {
      value.setPermissions(permissions);
    }

    @Override
    void save(MTSymbol value) throws MTRemoteChangeException {
      value.save();
    }

    @Override
    boolean isRevisionLocked(MTSymbol target) {
      return target.isRevisionLocked();
    }

  }

}
