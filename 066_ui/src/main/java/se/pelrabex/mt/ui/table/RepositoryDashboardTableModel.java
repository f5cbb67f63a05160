/*
 * Feeds a Swing table that lists the workspace models the current user maintains, reviews or
 * approves, one row per model with its title and state icon, a localized workflow status and its
 * joined roles. refresh queries the store on a background thread. On the event thread it then
 * replaces the three per-role lists, merges them into the shared RowData so a model reached
 * through several roles gets one row, and notifies listeners. Every read (row count, cell value,
 * header lookup) rebuilds the visible list from a snapshot of that data, keeping only rows with a
 * role in the current filter set and ordering them by the current sort settings. setFilters and
 * setSorterSettings replace that state and notify listeners, so the table reads it again.
 */
package se.pelrabex.mt.ui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryDashboardTableModel extends AbstractTableModel {

   /**
    * Latest models returned for each role by the last refresh that was applied; they are written
    * only inside refresh's event-thread callback and are then merged into rowData.
    */
   private final List<MTModelHeader> maintainedByMe = new ArrayList<>();
   private final List<MTModelHeader> reviewedByMe = new ArrayList<>();
   private final List<MTModelHeader> approvedByMe = new ArrayList<>();

   /**
    * Listeners are kept in this model's own list rather than the one inherited from
    * AbstractTableModel, so fireModelChanged is what reaches them.
    */
   private final EventListenerList listeners = new EventListenerList();

   public enum DashboardColumn {
      /**
       * getColumnCount is the number of constants and getColumnByIndex matches the stored index,
       * so indices are expected to run from 0 without gaps; titles come from the UIStrings bundle,
       * and SETTINGS has an empty header.
       */
      COLUMN_MODEL_NAME(0, langBundle.getString("RepositoryDashboardTableModel.name")),
      COLUMN_MAINTENANCE_FLOW_STATUS(1, langBundle.getString("RepositoryDashboardTableModel.status")),
      COLUMN_ROLE(2, langBundle.getString("RepositoryDashboardTableModel.role")),
      SETTINGS(3, "");

      private final int columnIndex;
      private final String title;

      DashboardColumn(int columIndex, String title) {
         this.columnIndex = columIndex;
         this.title = title;
      }

      public int getColumnIndex() {
         return columnIndex;
      }

      public String getTitle() {
         return title;
      }
   }

   private static final ResourceBundle langBundle = ResourceBundle.getBundle("UIStrings");

   /**
    * All rows merged from the role lists, one per model; it is shared between refresh's
    * event-thread callback and every read, and guards its list with its own lock.
    */
   private final RowData rowData = new RowData();

   /**
    * Roles whose rows are visible; the set starts empty, so no row shows until setFilters is
    * called with at least one role.
    */
   private final Set<UIRepositoryDashboardTable.Role> presetFilters = new HashSet<>();

   private UIRepositoryDashboardTable.SortSettings sortSettings;

   private final Map<WorkflowState, Icon> workflowStateIcons = new HashMap<>();

   /**
    * Incremented on each refresh call; a background result is applied only if no later refresh has
    * started since. For example, if refreshes 1 and 2 have started, result 1 arriving after the
    * counter reached 2 is dropped.
    */
   private final AtomicLong refreshGeneration = new AtomicLong();

   /**
    * Preloads one icon per listed workflow state from the "icon:t24/" URL scheme plus the state's
    * small icon name; getModelTitleCell looks them up by the header's state.
    */
   public RepositoryDashboardTableModel(UIRepositoryDashboardTable.SortSettings sortSettings) {
      this.sortSettings = sortSettings;
      this.workflowStateIcons.put(WorkflowState.DRAFT, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.DRAFT.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.NEW, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.NEW.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.EDITABLE, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.EDITABLE.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.UNDER_REVIEW, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_REVIEW.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.UNDER_APPROVAL, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_APPROVAL.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.UNDER_REVISION, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_REVISION.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.APPROVED, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.APPROVED.getSmallIconName())));
      this.workflowStateIcons.put(WorkflowState.ARCHIVED, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.ARCHIVED.getSmallIconName())));
   }

   /**
    * The index is a position in the filtered and sorted list, the same order getValueAt uses, so
    * the model at a given index changes whenever filters, sort or data change.
    */
   public MTModelHeader getModelHeaderAt(int index) {
      return getFilteredAndSortedRowValues().get(index).getModelHeader();
   }

   public void setFilters(Set<UIRepositoryDashboardTable.Role> filters) {
      this.presetFilters.clear();
      this.presetFilters.addAll(filters);
      fireModelChanged();
   }

   public void setSorterSettings(UIRepositoryDashboardTable.SortSettings sortSettings) {
      this.sortSettings = sortSettings;
      fireModelChanged();
   }

   /**
    * Finds the constant by its stored index rather than by ordinal; an index with no constant,
    * such as 4, throws IllegalArgumentException.
    */
   private DashboardColumn getColumnByIndex(int columnIndex) {
      return Arrays.stream(DashboardColumn.values())
         .filter(col -> col.getColumnIndex() == columnIndex)
         .findAny()
         .orElseThrow(() -> new IllegalArgumentException("Column " + columnIndex + " not found"));
   }

   /**
    * Rebuilt on every call from a fresh copy of rowData, so getRowCount and every getValueAt
    * filter and sort the whole data again.
    */
   private List<ModelRowValues> getFilteredAndSortedRowValues() {
      List<ModelRowValues> filteredRowValues = new ArrayList<>();
      // Sort keys are lowercased text: the title, the status string, or the title of the first
      // role the row's set yields. Asking to sort by SETTINGS throws.
      Comparator<ModelRowValues> comparator = Comparator.comparing(row -> {
         return switch (this.sortSettings.getSortColumn()) {
            case COLUMN_MODEL_NAME ->   row.getModelHeader().getTitle().toLowerCase();
            case COLUMN_MAINTENANCE_FLOW_STATUS -> row.getWorkflowStatus().toLowerCase();
            case COLUMN_ROLE -> row.getRoles().stream().findFirst().orElseThrow(() -> new RuntimeException("No roles")).getTitle().toLowerCase();
            case SETTINGS -> throw new RuntimeException("Should not sort by settings column");
         };
      });
      // Descending order reverses the whole comparator; for example, titles "b" and "A" sort as
      // "A","b" ascending and as "b","A" descending.
      if (!this.sortSettings.isAscending()) {
         comparator = comparator.reversed();
      }
      // A row passes if any of its roles is in presetFilters; for example, a row with MODELER and
      // REVIEWER shows when only REVIEWER is selected.
      this.rowData.getRawData().stream()
          .filter(data -> data.getRoles().stream().anyMatch(presetFilters::contains))
          .sorted(comparator)
          .forEach(filteredRowValues::add);

      return filteredRowValues;
   }

   @Override
   public int getRowCount() {
      return getFilteredAndSortedRowValues().size();
   }

   @Override
   public int getColumnCount() {
      return DashboardColumn.values().length;
   }

   @Override
   public String getColumnName(int columnIndex) {
      return getColumnByIndex(columnIndex).getTitle();
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      // Every cell value built in getValueAt is a JLabel, whatever the column.
      return JLabel.class;
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
   }

   /**
    * A state missing from the icon map yields a null icon, so the label shows text only.
    */
   private JLabel getModelTitleCell(MTModelHeader modelReference) {
      JLabel jLabel = new JLabel();
      jLabel.setText(modelReference.getTitle());
      jLabel.setIcon(this.workflowStateIcons.get(modelReference.getWorkflowState()));
      return jLabel;
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // Row lookup uses the same filtered and sorted list as getRowCount; an index past its end
      // throws IndexOutOfBoundsException.
      ModelRowValues values = getFilteredAndSortedRowValues().get(rowIndex);
      DashboardColumn dashboardColumn = getColumnByIndex(columnIndex);
      return switch (dashboardColumn) {
         case COLUMN_MODEL_NAME -> getModelTitleCell(values.modelHeader);
         case COLUMN_MAINTENANCE_FLOW_STATUS -> new JLabel(values.getWorkflowStatus());
         // Roles are shown as their titles joined by ", " in the set's iteration order.
         case COLUMN_ROLE -> new JLabel(
            values.getRoles()
            .stream()
            .map(UIRepositoryDashboardTable.Role::getTitle)
            .collect(Collectors.joining(", "))
         );
         case SETTINGS -> new JLabel("");
      };
   }

   /**
    * Cells are never editable, so there is no value to store here.
    */
   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

   }
   @Override
   public void addTableModelListener(TableModelListener l) {
      this.listeners.add(TableModelListener.class, l);
   }

   @Override
   public void removeTableModelListener(TableModelListener l) {
      this.listeners.remove(TableModelListener.class, l);
   }

   /**
    * Each listener gets its own event built with only the source, which tells a JTable that all
    * row data changed and that it must re-read the row count and values.
    */
   private void fireModelChanged() {
      for (TableModelListener listener : listeners.getListeners(TableModelListener.class)) {
         listener.tableChanged(new TableModelEvent(this));
      }
   }

   /**
    * The generation is taken on the calling thread before the worker starts, so a later call
    * invalidates this one even if this worker finishes last.
    */
   public void refresh(MTStore store) {
      long generation = refreshGeneration.incrementAndGet();
      new Thread(() -> {
         MTRepository repository = store.getCurrentRepository();
         MTWorkspace workspace = store.getCurrentWorkspace();
         MTUser user = store.getCurrentUser();
         // Access needs repository, workspace and user all present, plus an enabled repository
         // user whose id equals the current user's. Without it, all three lists are empty, so
         // applying them removes every row.
         boolean hasAccess = repository != null && workspace != null && user != null
            && repository.findAllUsersWithAccess().stream()
            .anyMatch(member -> member.isEnabled() && member.getUserId().equals(user.getUserId()));
         // Three separate queries each select all workspace models where the user holds one role;
         // a model in several results becomes one row with several roles.
         List<MTModelHeader> maintained = hasAccess
            ? workspace.createQuery()
               .models().selectAll()
               .withMaintainers(false, user)
               .execute().getHeaderIterator(MTModelHeader.class).stream().toList()
            : List.of();
         List<MTModelHeader> reviewed = hasAccess
            ? workspace.createQuery()
               .models().selectAll()
               .withReviewers(false, user)
               .execute().getHeaderIterator(MTModelHeader.class).stream().toList()
            : List.of();
         List<MTModelHeader> approved = hasAccess
            ? workspace.createQuery()
               .models().selectAll()
               .withApprovers(false, user)
               .execute().getHeaderIterator(MTModelHeader.class).stream().toList()
            : List.of();
         // Applying through invokeLater keeps the list updates and listener calls on the Swing
         // event thread.
         SwingUtilities.invokeLater(() -> {
            // Discard results of outdated refreshes or when the store context has changed
            if (refreshGeneration.get() != generation
               || store.getCurrentRepository() != repository
               || store.getCurrentWorkspace() != workspace
               || store.getCurrentUser() != user) {
               return;
            }
            this.maintainedByMe.clear();
            this.maintainedByMe.addAll(maintained);
            this.reviewedByMe.clear();
            this.reviewedByMe.addAll(reviewed);
            this.approvedByMe.clear();
            this.approvedByMe.addAll(approved);

            // Each call first strips that role from every row and then merges the new list, so a
            // model that left one role keeps its other roles, and one that left all of them loses
            // its row.
            this.rowData.addToRowData(maintainedByMe, UIRepositoryDashboardTable.Role.MODELER);
            this.rowData.addToRowData(reviewedByMe, UIRepositoryDashboardTable.Role.REVIEWER);
            this.rowData.addToRowData(approvedByMe, UIRepositoryDashboardTable.Role.APPROVER);

            fireModelChanged();
         });
      }, "Repository dashboard refresh").start();
   }

   /**
    * Holds one ModelRowValues per model header, matched by equals, and combines the roles a header
    * holds across the three lists.
    */
   private static class RowData {

      private final List<ModelRowValues> rawData = new ArrayList<>();

      /**
       * Suppose A is in both the maintained and reviewed lists. The MODELER pass leaves A as
       * {MODELER}. The REVIEWER pass removes no role from A, finds it, and rebuilds the row as
       * {REVIEWER, MODELER}.
       */
      public void addToRowData(List<MTModelHeader> models, UIRepositoryDashboardTable.Role role) {
         synchronized (this.rawData) {
            this.removeFromRowData(role);
            models.forEach(modelHeader -> {
               boolean found = false;
               for(ModelRowValues rowValues : this.rawData){
                  if (rowValues.getModelHeader().equals(modelHeader)){
                     ModelRowValues updated = new ModelRowValues(modelHeader, role, getWorkflowStatus(modelHeader));
                     rowValues.getRoles().forEach(updated::addRole);
                     this.rawData.set(this.rawData.indexOf(rowValues), updated);
                     found = true;
                     break;
                  }
               }
               if(!found){
                  // The status text is fixed when the row is created; a role merged into an
                  // existing row replaces that row with one built from the latest header.
                  this.rawData.add(new ModelRowValues(modelHeader, role, getWorkflowStatus(modelHeader)));
               }
            });
         }
      }

      /**
       * Returns a copy taken under the lock, so callers filter and sort a snapshot that a
       * concurrent addToRowData cannot change.
       */
      public List<ModelRowValues> getRawData(){
         synchronized (this.rawData){
            return new ArrayList<>(rawData);
         }
      }

      /**
       * Called only from addToRowData while its lock is held; a row left with no roles is dropped.
       */
      private void removeFromRowData(UIRepositoryDashboardTable.Role role) {
         this.rawData.forEach(row-> row.removeRole(role));
         this.rawData.removeIf(row-> row.getRoles().isEmpty());
      }

      /**
       * Maps each workflow state to localized status text; UNDER_REVISION uses the "rejected" key
       * and NEW the "sentForMaintenance" key.
       */
      public String getWorkflowStatus(MTModelHeader modelHeader) {
         return switch (modelHeader.getWorkflowState()) {
            case NEW -> langBundle.getString("RepositoryDashboardTableModel.sentForMaintenance");
            case DRAFT -> langBundle.getString("RepositoryDashboardTableModel.draft");
            case EDITABLE -> langBundle.getString("RepositoryDashboardTableModel.editable");
            case UNDER_REVIEW -> langBundle.getString("RepositoryDashboardTableModel.underReview");
            case UNDER_APPROVAL -> langBundle.getString("RepositoryDashboardTableModel.underApproval");
            case UNDER_REVISION -> langBundle.getString("RepositoryDashboardTableModel.rejected");
            case APPROVED -> langBundle.getString("RepositoryDashboardTableModel.approved");
            case ARCHIVED -> langBundle.getString("RepositoryDashboardTableModel.archived");
         };
      }
   }

   /**
    * One table row: a header, the roles it holds, and a status text fixed when the row is built.
    */
   private static class ModelRowValues {

      private final MTModelHeader modelHeader;

      private final Set<UIRepositoryDashboardTable.Role> roles = new HashSet<>();

      private final String workflowStatus;

      public ModelRowValues(MTModelHeader modelHeader,UIRepositoryDashboardTable.Role role, String workflowStatus) {
         this.modelHeader = modelHeader;
         this.roles.add(role);
         this.workflowStatus = workflowStatus;
      }

      public void addRole(UIRepositoryDashboardTable.Role role) {
         this.roles.add(role);
      }

      public void removeRole(UIRepositoryDashboardTable.Role role){
         this.roles.remove(role);
      }
      /**
       * Read-only view of the live set, so callers change roles only through addRole and
       * removeRole.
       */
      public Set<UIRepositoryDashboardTable.Role> getRoles(){
         return Collections.unmodifiableSet(roles);
      }

      public String getWorkflowStatus(){
         return this.workflowStatus;
      }

      public MTModelHeader getModelHeader(){
         return this.modelHeader;
      }
   }
}
