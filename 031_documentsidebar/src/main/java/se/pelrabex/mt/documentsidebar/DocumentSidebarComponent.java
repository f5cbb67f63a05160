/*
 * Provides a document sidebar panel and keeps it wired to the shell, widget factory, editor
 * factories and document store as these are bound and unbound by dependency injection. Each bind
 * or unbind records the value in a field and then pushes it to the sidebar on the Swing event
 * thread through invokeAndWait, so the call returns only after the panel is updated. The sidebar
 * and its three models exist only after the first bindStore; before that getContent hands out an
 * empty placeholder panel. Document events from the store update the documents model and refilter,
 * but only for the store's current repository. Drops of the document list flavor onto models and
 * symbols go to the shared transfer handler.
 */
package se.pelrabex.mt.documentsidebar;

import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.DropResult;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;

public class DocumentSidebarComponent implements Sidebar, DropImport, MTDocumentListener 
{
	/**
	 * Resource bundle named "i18n", read for the sidebar title.
	 */
	private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	
    private ImageIcon icon = new ImageIcon(
            URLS.createURL("icon:o24/document_empty.png"));
    
    private ImageIcon smallIcon = new ImageIcon(
            URLS.createURL("icon:o16/document_empty.png"));
    
	/**
	 * The three models are rebuilt on every bindStore and disposed in unbindStore.
	 */
	private DocumentsModel model;
	
	private FilterModel filter;
	
	private TypeListModel typeModel;

	/**
	 * Stays null until the first bindStore; no code here sets it back to null.
	 */
	private DocumentSidebar sidebar;
	
    private WidgetFactory widgets;
    
	private Shell shell;
    
	/**
	 * Holds the editor factories so that a sidebar created later by bindStore still receives
	 * factories that were bound before it existed.
	 */
	private List<EditorFactory> editorFactories = new ArrayList<EditorFactory>();
    
	private MTStore store;
	
	/**
	 * One handler for the component's lifetime: it is attached to the sidebar once and also serves
	 * the importData calls, and its store follows bindStore and unbindStore.
	 */
	private DocumentTransferHandler transferHandler = new DocumentTransferHandler();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SidebarSettings getSettings() 
	{
		// No settings object is offered; callers get null.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() 
	{
		return langBundle.getString("sidebar.title");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon() 
	{
		return icon;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getSmallIcon() 
	{
		return smallIcon;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getContent() 
	{
		// Before the first store bind, each call returns a new empty panel rather than a shared
		// one.
		if (sidebar == null)
		{
			return new JPanel();
		}
		return sidebar;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() 
	{
	}

	/**
	 * Dependency injection
	 * 
	 * @param theShell the shell object
	 */
    protected void bindShell(final Shell theShell)	
    {
    	// The field is set before the runnable is queued, so the runnable and any sidebar created
    	// later by bindStore read the new shell.
    	this.shell = theShell;
    	Runnable swingRunner = new Runnable()
    	{	
			@Override
			public void run() {
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.setShell(DocumentSidebarComponent.this.shell);
				}
			}
    	};
    	// Blocks until the sidebar has the new shell.
    	invokeAndWait(swingRunner);
    }
	
    /**
     * Dependency injection
     * 
     * @param shell the shell object
     */
	protected void unbindShell(Shell shell) 
	{
		// The argument is ignored: the shell field is cleared whatever shell is passed.
		this.shell = null;
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.setShell(null);
				}
			}
		};
		invokeAndWait(swingRunner);
	}

	/**
	 * Dependency injection
	 * 
	 * @param editorFactory the editor factory to add
	 */
	protected void addEditorFactory(final EditorFactory editorFactory) 
	{
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				// The list is changed on the event thread, the same thread on which bindStore
				// reads it while creating the sidebar, so a factory is never missed between the
				// two.
				DocumentSidebarComponent.this.editorFactories.add(editorFactory);
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.addEditorFactory(editorFactory);
				}
			}
		};
		invokeAndWait(swingRunner);
	}

	/**
     * Dependency injection
     * 
     * @param editorFactory the editor factory to remove
     */
	protected void removeEditorFactory(final EditorFactory editorFactory) 
	{
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				// Removes the first equal entry; a factory that was never added leaves the list
				// unchanged.
				DocumentSidebarComponent.this.editorFactories.remove(editorFactory);
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.removeEditorFactory(editorFactory);
				}
			}
		};
		invokeAndWait(swingRunner);
	}

	/**
     * Dependency injection
     * 
     * @param widgetFactory widget factory
     */
	protected void bindWidgets(WidgetFactory widgetFactory)
	{
		// Field first, for the same reason as in bindShell.
		this.widgets = widgetFactory;
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.setWidgetFactory(DocumentSidebarComponent.this.widgets);
				}
			}
		};
		invokeAndWait(swingRunner);
	}

	/**
     * Dependency injection
     * 
     * @param widgetFactory the widget factory to remove
     */
	protected void unbindWidgets(WidgetFactory widgetFactory) 
	{
		// Cleared regardless of which factory is passed.
		this.widgets = null;
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					DocumentSidebarComponent.this.sidebar.setWidgetFactory(null);
				}
			}
		};
		invokeAndWait(swingRunner);
	}
	
	/**
     * Dependency injection
     * 
     * @param store the store to bind
     */
	protected void bindStore(final MTStore store)
	{
		// The store is recorded on this component and on the transfer handler, and the listener is
		// registered, before the sidebar models are built on the event thread.
		this.store = store;
		transferHandler.setStore(store);
		store.addMTDocumentListener(this);
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				// The sidebar is created only on the first store bind and the transfer handler is
				// attached to it once. Later binds reuse the same sidebar and only swap its
				// models. It gets the shell, widget factory and editor factories bound before it.
				if (DocumentSidebarComponent.this.sidebar == null)
				{
					DocumentSidebarComponent.this.sidebar = new DocumentSidebar();
					DocumentSidebarComponent.this.sidebar.setDocumentTransferHandler(DocumentSidebarComponent.this.transferHandler);
					DocumentSidebarComponent.this.sidebar.setShell(DocumentSidebarComponent.this.shell);
					DocumentSidebarComponent.this.sidebar.setWidgetFactory(DocumentSidebarComponent.this.widgets);
					DocumentSidebarComponent.this.editorFactories.forEach(DocumentSidebarComponent.this.sidebar::addEditorFactory);
				}
	        	
	        	// Each bind builds fresh models over the new store; the previous ones are disposed
	        	// only in unbindStore.
	        	DocumentSidebarComponent.this.typeModel = new TypeListModel(store);
				DocumentSidebarComponent.this.model = new DocumentsModel(store);
				DocumentSidebarComponent.this.filter = new FilterModel("root", store);
				DocumentSidebarComponent.this.sidebar.setDocumentModel(DocumentSidebarComponent.this.model);
				DocumentSidebarComponent.this.sidebar.setFilterModel(DocumentSidebarComponent.this.filter);
				DocumentSidebarComponent.this.sidebar.setTypeModel(DocumentSidebarComponent.this.typeModel);
			}
		};
		invokeAndWait(swingRunner);
	}
	
		/**
     * Dependency injection
     * 
     * @param store the store to unbind
     */
	protected void unbindStore(final MTStore store)
	{
		// Deregistering first means this store no longer delivers document events that would queue
		// work against the models being disposed.
		store.removeMTDocumentListener(this);
		// The filter is disposed on the event thread, together with the other two models.
		
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				if (DocumentSidebarComponent.this.model != null)
				{
					DocumentSidebarComponent.this.model.dispose();
				}
				if (DocumentSidebarComponent.this.typeModel != null)
				{
					DocumentSidebarComponent.this.typeModel.dispose();
				}
				if (DocumentSidebarComponent.this.filter != null)
				{
					DocumentSidebarComponent.this.filter.dispose();
				}
				if (DocumentSidebarComponent.this.sidebar != null)
				{
					// The sidebar itself is kept, but it is left without any models until the next
					// bindStore.
					DocumentSidebarComponent.this.sidebar.setDocumentModel(null);
					DocumentSidebarComponent.this.sidebar.setTypeModel(null);
					DocumentSidebarComponent.this.sidebar.setFilterModel(null);
				}
			}
		};
		invokeAndWait(swingRunner);
		
		// These fields are cleared only after invokeAndWait returns, so the event-thread cleanup
		// runs before the store reference is dropped.
		this.store = null;
		transferHandler.setStore(null);
	}

	/**
	 * Executes the runnable in the event dispatch thread and awaits completion, or runs it 
	 * directly if already in the event dispatch thread.
	 * 
	 * @param swingRunner the runnable to evaluate
	 */
	private void invokeAndWait(Runnable swingRunner)
	{
		// Runs the task inline on the event thread, because SwingUtilities.invokeAndWait cannot be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			swingRunner.run();
		}
		else
		{
			try 
			{
				SwingUtilities.invokeAndWait(swingRunner);
			} 
			catch (InterruptedException ex) 
			{
				// An interrupted wait is logged and not rethrown, so the bind or unbind call
				// returns even though the runnable may not have finished.
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
			} 
			catch (InvocationTargetException ex) 
			{
				// Wraps an exception thrown by the runnable; it is logged, and the caller carries
				// on.
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget)
	{
		// Vertices and edges never accept drops; only models and symbols accept the document list
		// flavor.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImport(DataFlavor flavor, MTCompleteEdge edge)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImport(DataFlavor flavor, MTCompleteModel model) 
	{
		// Accepts only flavors matching the document list flavor shared with the sidebar's drag
		// source.
		return flavor.match(DocumentList.getFlavor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImport(DataFlavor flavor, MTCompleteSymbol symbol)
	{
		return flavor.match(DocumentList.getFlavor());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImportContextless(DataFlavor flavor)
	{
		// Drops without a target are refused, matching importData(Object, DataFlavor) below.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel model)
	{
		// The handler adds each document not already present on a background executor, saves the
		// model, and reports the outcome through the Future.
		return transferHandler.importData(data, flavor, model);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteEdge edge)
	{
		// Edge, vertex and contextless drops get an immediate negative result, consistent with
		// their canImport refusing them.
		return new DropResult(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex vertex)
	{
		return new DropResult(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol)
	{
		// Same as the model case, but for a symbol; a failure inside the background task yields
		// false.
		return transferHandler.importData(data, flavor, symbol);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Boolean> importData(Object data, DataFlavor flavor)
	{
		return new DropResult(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void documentAdded(final MTDocumentHeader added, MTRepository repository) 
	{
		Runnable swingRunner = new Runnable() 
		{
			@Override
			public void run() 
			{
				// A new document is shown only while a shell is bound and in modeling state;
				// otherwise the event is dropped. The last filter is rerun so that the added
				// document is either shown or hidden under it.
				if (shell != null && shell.getState() == Shell.ShellState.MODELING)
				{
					model.addDocument(added);
					filter.redoLastFiltering();
				}
			}
		};
		// The repository check runs on the calling thread, so events for any other repository
		// never reach the event thread.
		if (store != null && repository.equals(store.getCurrentRepository()))
		{
			invokeAndWait(swingRunner);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void documentRemoved(final MTDocumentHeader removed, MTRepository repository) 
	{
		Runnable swingRunner = new Runnable() 
		{
			@Override
			public void run() 
			{
				if (shell != null && shell.getState() == Shell.ShellState.MODELING)
				{
					// The single header is wrapped in a list for the model, and the filter is told
					// about it separately.
					model.removeDocuments(Arrays.asList(removed));
					filter.documentRemoved(removed);
				}
			}
		};
		if (store != null && repository.equals(store.getCurrentRepository()))
		{
			invokeAndWait(swingRunner);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void documentChanged(final DocumentChangeEvent event) 
	{
		Runnable swingRunner = new Runnable()
		{
			@Override
			public void run() {
				// Holds a single entry, keyed by the document's ID, so only the changed header is
				// updated. Unlike add and remove, no shell state is checked here.
				Map<Long, MTDocumentHeader> data = new HashMap<Long, MTDocumentHeader>();
				data.put(event.getSource().getID(), event.getSource());
				model.updateDocuments(data);
				filter.redoLastFiltering();
			}
		};
		// Only changes in the store's current repository are applied; the accessor name
		// getRepsitory is kept as declared.
		if (store != null && event.getRepsitory().equals(store.getCurrentRepository()))
		{
			invokeAndWait(swingRunner);
		}
	}
}
