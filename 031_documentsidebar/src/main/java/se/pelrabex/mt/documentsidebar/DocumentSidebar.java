/*
 * Presents modeling tool documents in a JTree with a toolbar for add, edit, remove, open, document
 * manager and refresh, plus a filter field below the tree. The tree's model swaps between the
 * document model and the filter model as the filter model calls back through the search listener
 * methods. The selection decides which actions are enabled. Add, edit, remove and link opening do
 * their slow part in a SwingWorker and finish on the event thread. Collaborators come in through
 * setters after construction, and setTypeModel and setFilterModel may be called in either order
 * because each attaches the type filter panel once both exist.
 */
package se.pelrabex.mt.documentsidebar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;

public class DocumentSidebar extends JPanel implements UISearchListener
{
    /**
     * Unfiltered tree model; searchReset and searchFinished switch the tree back to it, and it
     * also creates documents and resolves link URLs.
     */
    private DocumentsModel model;
    private TypeListModel typeModel;
    private WidgetFactory widgets;
    /**
     * Alternate tree model shown while a filter is active; the sidebar is registered as its search
     * listener while it is set.
     */
    private FilterModel filterModel;
    /**
     * Kept so setWidgetFactory can hand the widget factory on to the renderer.
     */
    private DocumentTreeCellRenderer renderer;
    private Shell shell;
    /**
     * Loaded when the panel is constructed; a missing bundle, or any key passed to getString that
     * it lacks, throws MissingResourceException.
     */
    private ResourceBundle langBundle = ResourceBundle.getBundle( "i18n" );
    /**
     * Created lazily, on the first non-null filter model, and then reused for later models.
     */
    private UISearchField searchField;
    /**
     * Consulted in insertion order, and the first factory that supports a document wins.
     */
    private Collection<EditorFactory> editorFactories = new ArrayList<>();
    /**
     * These three actions are enabled and disabled by the tree selection listener according to how
     * many documents are selected.
     */
    private Action openAction;
    private Action editAction;
    private Action removeAction;

    public DocumentSidebar() {
        // Must run first, since every line below uses the tree, scroll pane or toolbar it creates.
        initComponents();
        
        this.documentTree.setShowsRootHandles( true );
        this.documentTree.setRootVisible( false );
        this.documentTree.setCellRenderer( this.renderer = new DocumentTreeCellRenderer() );
        this.documentTree.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseReleased( MouseEvent e ) {
                // Acts on the current selection, not on the row under the pointer, which the first
                // click of the double click has already selected.
                if ( e.getClickCount() == 2 ) {
                    MTDocumentHeader doc = getDocumentFromSelection();
                    if ( doc != null ) {
                        editDocument( doc );
                    }
                }
            }
            
        });
        
        this.documentTree.addTreeSelectionListener( new TreeSelectionListener() {
            @Override
            public void valueChanged( TreeSelectionEvent e ) {
                // Only selected paths that resolve to a document header count; for example, two
                // headers plus one other node give 2, enabling remove but disabling edit and open.
                int selectionCount = getAllDocumentsFromSelection().size();
                removeAction.setEnabled( selectionCount > 0 );
                editAction.setEnabled( selectionCount == 1 );
                openAction.setEnabled( selectionCount == 1 );
            }
        });
        
        this.documentTree.addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // Linear scan of the row bounds; -1 remains when the pointer lies below the last
                // row or between rows, and the tooltip is then cleared.
                int row = -1;
                for ( int i = 0; i < documentTree.getRowCount(); i++ ) {
                    Rectangle r = documentTree.getRowBounds(i);
                    if ( r.contains( e.getPoint() ) ) {
                        row = i;
                        break;
                    }
                }
                TreePath path = null;
                if ( row != -1 ) {
                    path = documentTree.getPathForRow( row );
                }
                if ( path != null ) {
                    // createToolTip returns null for nodes that are not documents, which also
                    // clears the tooltip.
                    String toolTip = createToolTip(path);
                    documentTree.setToolTipText( toolTip );
                } else {
                    documentTree.setToolTipText( null );
                }
            }
            
        });
        
        // Always remove the default transfer handler
        this.documentTree.setTransferHandler( null );

        this.documentTreeScrollPane.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );
  
        // Creates the actions that the selection listener registered above relies on; the listener
        // only fires after this has run.
        setupToolBar();
    }
    
    /**
     * Drag is switched on only when a handler is given; passing null removes the handler and
     * leaves the drag flag as it was.
     */
    public void setDocumentTransferHandler( DocumentTransferHandler handler ) {
        if ( handler != null ) {
            this.documentTree.setDragEnabled( true );
        }
        this.documentTree.setTransferHandler( handler );
    }
    
    public void setTypeModel( TypeListModel typeModel ) {
        this.typeModel = typeModel;
        // The filter panel needs the search field, so it is attached here only if setFilterModel
        // has already run; otherwise setFilterModel attaches it. A null type model leaves any
        // existing panel in place.
        if ( this.typeModel != null && this.searchField != null ) {
            this.searchField.setContextPanel( new FilterContextPanel(typeModel, this.langBundle) );
        }
    }
    
    public void setFilterModel( FilterModel model ) {
        // Unregister from the old model first, so search callbacks come only from the model
        // currently held in filterModel.
        if ( this.filterModel != null ) {
            this.filterModel.removeSearchListener( this );
        }
        this.filterModel = model;
        if ( this.filterModel != null ) {
            this.filterModel.addSearchListener( this );
            if ( this.searchField == null ) {
                // Builds the icon handed to setRunnableIcon below.
                UIBarsLoadIcon bli = new UIBarsLoadIcon( new Dimension(16, 16), 3 );
                Color fill = new Color(147,159,30);
                Color fill2 = new Color(57,73,0);
                Color border = new Color(80,80,80);
                for ( int i = 0; i < bli.getNumBars(); i++ ) {
                    // Each later bar gets a factor 0.1 lower; for three bars the factors are 1.0,
                    // 0.9 and 0.8.
                    Color col = bli.interpolate( fill, fill2, 1 - i * .1f );
                    bli.setPaint( col, border, i );
                }
                this.searchField = new UISearchField(this.filterModel);
                // Forbid context (type filtering) to be closed on
                // "context change" - this allows OK/Cancel-less type selection.
                this.searchField.setCloseContextPanelOnContextChange( false );
                this.searchField.setFilterColor( new Color(253,202,48) );
                this.searchField.setRefinedSearchHelp( this.langBundle.getString( "filter.further" ) );
                this.searchField.setSearchHelp( this.langBundle.getString( "filter" ) );
                this.searchField.setRunnableIcon( bli );
                // Placed in the container laid out below the tree area.
                this.searchPanelContainer.add( this.searchField, BorderLayout.CENTER );
                if ( this.typeModel != null ) {
                    this.searchField.setContextPanel( new FilterContextPanel(this.typeModel, this.langBundle) );
                }
            } else {
                // A later filter model is swapped into the existing field instead of building a
                // new one.
                this.searchField.setModel( model );
            }
        }
    }

    public void setDocumentModel( DocumentsModel model )
    {
        this.model = model;
        if ( this.model != null )
        {
            this.documentTree.setModel( model );
        }
        else
        {
            // A null model gets an empty placeholder whose single root is hidden, so the tree
            // shows no rows; the model field itself stays null.
            this.documentTree.setModel( new DefaultTreeModel( new DefaultMutableTreeNode("") ) );
        }
    }

    public void setWidgetFactory( WidgetFactory widgets )
    {
        // The renderer and the sidebar share the same factory; a null factory turns the document
        // manager action into a no-op.
        this.renderer.setWidgets( widgets );
        this.widgets = widgets;
    }
    
    public void setShell( Shell shell ) {
        this.shell = shell;
    }
    
    protected void addEditorFactory( EditorFactory editorFactory ) {
        // Duplicates are allowed, and removal drops only the first matching entry.
        this.editorFactories.add( editorFactory );
    }
    
    protected void removeEditorFactory( EditorFactory editorFactory ) {
        this.editorFactories.remove( editorFactory );
    }

    private void setupToolBar()
    {
        // The cast holds because initComponents creates documentToolBar as a UIToolBar.
        UIToolBar toolBar = (UIToolBar)this.documentToolBar;
        // Add is never disabled; edit, remove and open below start disabled until a selection
        // enables them.
        Action addAction = new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e ) {
                addDocument();
            }
        };
        addAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/plus.png")) );
        addAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "add" ) );
        toolBar.addLeft( addAction );
        
        this.editAction = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                editDocument();
            }
        };
        this.editAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/pencil.png")) );
        this.editAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "edit" ) );
        this.editAction.setEnabled( false );
        toolBar.addLeft( this.editAction );
        
        this.removeAction = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                removeDocument();
            }
        };
        this.removeAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/delete.png")) );
        this.removeAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "remove" ) );
        this.removeAction.setEnabled( false );
        toolBar.addLeft( this.removeAction );
        
        this.openAction = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                openDocument();
            }
        };
        this.openAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/document_empty_view.png")) );
        this.openAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "test.and.open" ) );
        this.openAction.setEnabled( false );
        // Separates the open action from the add, edit and remove group.
        toolBar.addSpaceLeft();
        toolBar.addLeft( this.openAction );
        
        Action managerAction = new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e ) {
                openDocumentManager();
            }
        };
        managerAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/cabinet.png")) );
        managerAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "open.document.manager" ) );
        toolBar.addLeft( managerAction );
        
        Action refreshAction = new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e ) {
                refresh();
            }
        };
        refreshAction.putValue( Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/refresh.png")) );
        refreshAction.putValue( Action.SHORT_DESCRIPTION, langBundle.getString( "refresh" ) );
        // Refresh is the only action placed on the right side of the toolbar.
        toolBar.addRight( refreshAction );
    }
    
    /**
     * Opens the selected document: managed documents in an editor,
     * linked documents in the desktop browser
     */
    private void openDocument() {
        MTDocumentHeader doc = getDocumentFromSelection();
        if ( doc != null ) {
            if ( doc.getContentSource().equals("MANAGED") ) {
                editDocument( doc );
            } else {
                // The URL is resolved off the event thread, then opened in the desktop browser.
                new TestLinkWorker( doc ).execute();
            }
        }
    }

    private void openDocumentManager()
    {
        // Without a widget factory there is nothing to build the dialog with, so the action does
        // nothing.
        if ( this.widgets == null )
        {
            return;
        }
        JDialog manager = this.widgets.createDocumentManagerWidget();
        manager.setVisible( true );
    }
    
    /**
     * Method for editing document
     */
    private void editDocument() {
        MTDocumentHeader doc = getDocumentFromSelection();
        if ( doc != null ) {
            editDocument( doc );
        }
    }
    
    /**
     * Method for adding new document
     */
    private void addDocument() {
        if ( this.shell != null ) {
            // Busy is set before the worker starts and cleared in done's finally block, so it is
            // reset even when creation fails.
            this.shell.setBusy( true );
        }
        new SwingWorker<MTDocument, Void>() {

            @Override
            protected MTDocument doInBackground() throws Exception {
                // Without a document model no document is created and nothing opens.
                if (model == null) return null;
                return model.createDocument();
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from createDocument as ExecutionException, which is
                    // only logged.
                    MTDocument doc = get();
                    if ( doc != null ) {
                        // The new document goes through the same path as an existing one, so it is
                        // expanded again in the background before an editor opens.
                        editDocument( doc );
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DocumentSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(DocumentSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if ( shell != null ) {
                        shell.setBusy( false );
                    }
                }
            }
            
        }.execute();
    }
    
    /**
     * Method for removing document(s)
     */
    private void removeDocument() {
        // The user must confirm before anything is removed.
        int result = JOptionPane.showConfirmDialog( this,
                this.langBundle.getString( "DocumentSidebar.removeMsg" ),
                this.langBundle.getString( "DocumentSidebar.removeTitle" ),
                JOptionPane.YES_NO_OPTION );
        if ( result != JOptionPane.YES_OPTION ) {
            // No document removal for you
            return;
        }
        if ( this.shell != null ) {
            this.shell.setBusy( true );
        }
        // The selection is captured on the event thread before the worker starts, because the
        // background thread must not touch the tree and the selection may change meanwhile.
        final List<MTDocumentHeader> toRemove = this.getAllDocumentsFromSelection();
        new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                // Documents are removed in selection order; an exception stops the loop, leaving
                // the rest in place, and is logged in done.
                for ( MTDocumentHeader doc : toRemove ) {
                    doc.remove();
                }
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DocumentSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(DocumentSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if ( shell != null ) {
                        shell.setBusy( false );
                    }
                }
            }
            
        }.execute();
    }
    
    /**
     * Method refreshing document list
     */
    private void refresh() {
        // While a filter is active the last filtering is rerun, so the filtered view picks up
        // changes; otherwise the base model reloads.
        if ( this.filterModel != null && this.filterModel.isFiltered() ) {
            this.filterModel.redoLastFiltering();
        } else if ( this.model != null ) {
            this.model.reload();
        }
        // Sync types
        this.typeModel.load();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        contentPanel = new JPanel();
        documentTreeScrollPane = new JScrollPane();
        documentTree = new JTree();
        searchPanelContainer = new JPanel();
        documentToolBar = new UIToolBar(SwingConstants.HORIZONTAL);

        // The content panel holds a single card, the scroll pane around the tree.
        contentPanel.setLayout(new CardLayout());

        documentTreeScrollPane.setViewportView(documentTree);

        contentPanel.add(documentTreeScrollPane, "card2");

        searchPanelContainer.setLayout(new BorderLayout());

        documentToolBar.setFloatable(false);
        documentToolBar.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Toolbar, tree area and search container share one column; each stretches to the full
        // width, with the tree and search areas preferring 218 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                    .addComponent(searchPanelContainer, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                    .addComponent(documentToolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Top to bottom: toolbar fixed at 28 pixels, then the tree area, which takes all extra
        // height, then the search container at its preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(documentToolBar, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(searchPanelContainer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Builds an HTML table with a title row, a source row only for documents whose content source
     * is not "MANAGED", and a types row only when there are type titles; every value is escaped.
     */
    private String createToolTip(TreePath path) {
        Object child = this.getValueAtPath(path);
        if ( child instanceof MTDocument ) {
            MTDocument doc = (MTDocument) child;
            StringBuilder builder = new StringBuilder();
            builder.append("<html>");
            builder.append("<table border='0px' cellpadding='0px' cellspacing='0px'>");
            builder.append("<tr>");
            builder.append("<td align='right' style='padding-right:5px;'>");
            builder.append( this.langBundle.getString( "title" ) );
            builder.append("</td>");
            builder.append("<td>");
            builder.append( DocumentTreeCellRenderer.escapeHtml( doc.getTitle() ) );
            builder.append("</td>");
            builder.append("</tr>");
            if ( !doc.getContentSource().equals("MANAGED") ) {
                builder.append("<tr>");
                builder.append("<td align='right' style='padding-right:5px;'>");
                builder.append( this.langBundle.getString( "document.source" ) );
                builder.append("</td>");
                builder.append("<td>");
                builder.append( DocumentTreeCellRenderer.escapeHtml( doc.getContent() ) );
                builder.append("</td>");
                builder.append("</tr>");
            }
            List<String> typeTitles = doc.getTypeTitles();
            if ( !typeTitles.isEmpty() ) {
                builder.append("<tr>");
                builder.append("<td align='right' style='padding-right:5px;'>");
                builder.append( this.langBundle.getString( "document.types" ) );
                builder.append("</td>");
                builder.append("<td>");
                // Types are comma-joined with no trailing separator; for example, titles "A" and
                // "B" give "A, B".
                for ( int i = 0; i < typeTitles.size(); i++ ) {
                    String type = typeTitles.get( i );
                    builder.append( DocumentTreeCellRenderer.escapeHtml( type ) );
                    if ( i < doc.getTypeTitles().size() - 1 ) {
                        builder.append(", ");
                    }
                }
                builder.append("</td>");
                builder.append("</tr>");
            }
            builder.append("</table>");
            builder.append("</html>");
            return builder.toString();
        } else {
            // Nodes that are not documents get no tooltip.
            return null;
        }
    }
    
    /**
     * Resolves a path against the tree's current model by asking the parent for the child's index,
     * then fetching the child at that index. A path whose last node is no longer under its parent,
     * for example after a model swap, yields null. The path must have a parent, which holds for
     * every row because the root is hidden.
     */
    private Object getValueAtPath( TreePath path ) {
        if ( this.documentTree.getModel() == null ) {
            return null;
        }
        int index = this.documentTree.
                getModel().
                getIndexOfChild( path.getParentPath().getLastPathComponent(), 
                                 path.getLastPathComponent() );
        if ( index < 0 ) {
            return null;
        }
        return this.documentTree.
                getModel().
                getChild( path.getParentPath().getLastPathComponent(), index );
    }
    
    /**
     * Returns an empty list, never null, when nothing is selected or no selected path holds a
     * header.
     */
    private List<MTDocumentHeader> getAllDocumentsFromSelection() {
        List<MTDocumentHeader> result = new ArrayList<>();
        TreePath[] paths = this.documentTree.getSelectionModel().getSelectionPaths();
        if ( paths != null ) {
            for ( TreePath aPath : paths ) {
                if ( getValueAtPath(aPath) instanceof MTDocumentHeader ) {
                    result.add( (MTDocumentHeader) getValueAtPath(aPath) );
                }
            }
        }
        return result;
    }
    
    /**
     * Prefers the lead selection path. If there is none, or it does not hold a document, it falls
     * back to the first selected path holding a header. Only an MTDocumentHeader is ever returned;
     * anything else gives null.
     */
    private MTDocumentHeader getDocumentFromSelection() {
        TreePath path = this.documentTree.getSelectionModel().getLeadSelectionPath();
        if ( path == null || !(getValueAtPath(path) instanceof MTDocumentHeader) ) {
            TreePath[] paths = this.documentTree.getSelectionPaths();
            if ( paths != null ) {
                for ( TreePath aPath : paths ) {
                    if ( getValueAtPath(aPath) instanceof MTDocumentHeader ) {
                        path = aPath;
                        break;
                    }
                }
            }
        }
        // The path is checked again because the lead path is kept when it exists but is not a
        // document and no selected path holds one; that case returns null.
        if ( path != null ) {
            Object selectedNode = getValueAtPath( path );
            if ( selectedNode instanceof MTDocumentHeader ) {
                return (MTDocumentHeader) selectedNode;
            }
        }
        return null;
    }
    
    /**
     * Expands the header into a full document off the event thread, then offers it to the editor
     * factories on the event thread.
     */
    private void editDocument( final MTDocumentHeader doc ) {
        new SwingWorker<MTDocument, Void>()
        {

            @Override
            protected MTDocument doInBackground() throws Exception {
                return doc.expand();
            }

            @Override
            protected void done()
            {
                try
                {
                    MTDocument doc = get();
                    // Edit with the first factory that supports the document
                    for ( EditorFactory factory : editorFactories ) {
                        EditSupport support = factory.getSupport( doc, "" );
                        if ( support.isSupporting() ) {
                            factory.getEditor( support ).startEdit( support, 0, 0 );
                            // Only the first supporting factory starts an edit; if none supports
                            // the document, nothing happens.
                            break;
                        }
                    }
                }
                catch ( Exception ex )
                {
                    // Any failure, including one from expand wrapped in ExecutionException, is
                    // rethrown on the event thread.
                    throw new RuntimeException( ex );
                }
            }

        }.execute();
        
    }

    @Override
    public void searchStarted() {
        // Only called by the registered filter model, so filterModel is non-null here; the tree
        // switches only once the model reports it is filtered.
        if ( this.filterModel.isFiltered() ) {
            this.documentTree.setModel( this.filterModel );
        }
    }

    @Override
    public void searchFinished() {
        // Falls back to the base model only when the filter produced no children and is not
        // filtered; a filter with zero hits keeps the empty filtered view.
        if ( this.filterModel.getChildCount( this.filterModel.getRoot() ) == 0 && !this.filterModel.isFiltered() ) {
            this.documentTree.setModel( this.model );
        }
    }

    @Override
    public void searchReset() {
        // A reset always returns the tree to the unfiltered model.
        this.documentTree.setModel( this.model );
    }
    
    private class TestLinkWorker extends SwingWorker<String, Void> {

        /**
         * The header is fixed when the worker is created, so later selection changes do not affect
         * which link opens.
         */
        private MTDocumentHeader document;
        
        public TestLinkWorker( MTDocumentHeader document ) {
            this.document = document;
        }
        
        @Override
        protected String doInBackground() throws Exception {
            // Runs off the event thread; a failure here surfaces from get in done.
            return model.getURL( this.document );
        }

        @Override
        protected void done() {
            try {
                String urlString = get();
                URI uri;
                try {
                    // An unparseable URL shows an error dialog and stops before the browser is
                    // tried.
                    URL url = new URL(urlString);
                    uri = url.toURI();
                } catch (MalformedURLException | URISyntaxException ex) {
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("invalid.url"),
                            langBundle.getString("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    // Every failure to browse, whatever its cause, is logged and reported in a
                    // dialog.
                    Desktop.getDesktop().browse(uri);
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(null,
                            String.format(langBundle.getString("file.access.denied"), urlString),
                            langBundle.getString("error"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (InterruptedException | ExecutionException ex) {
                // A failure to resolve the URL is only logged, and no dialog is shown.
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, null, ex);
            }
        }
        
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel contentPanel;
    private JTree documentTree;
    private JScrollPane documentTreeScrollPane;
    /**
     * Declared as JToolBar but always created as a UIToolBar, which setupToolBar casts to.
     */
    private JToolBar documentToolBar;
    private JPanel searchPanelContainer;
    // End of variables declaration//GEN-END:variables

}
