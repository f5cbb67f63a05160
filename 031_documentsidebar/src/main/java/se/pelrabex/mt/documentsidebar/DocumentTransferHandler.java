package se.pelrabex.mt.documentsidebar;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * Handler for document list transfer objects
 */
public class DocumentTransferHandler extends TransferHandler
{
	private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	
	private MTStore store;
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private DataFlavor uriListFlavor;
	
	public DocumentTransferHandler()
	{
		 // Dropped files may arrive only as a text/uri-list string instead of a Java file list, so
		 // both flavors are accepted.
		 uriListFlavor = new DataFlavor(String.class, "text/uri-list");
	}
	
	/**
	 * Sets the store that is the target store for a import action
	 * 
	 * @param store the store to set
	 */
	public void setStore(MTStore store) 
	{
		this.store = store;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSourceActions(JComponent c) 
	{
		// Copy only: dragged documents are never removed from their source.
		return COPY;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canImport(TransferSupport support)
	{
		return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
				support.isDataFlavorSupported(uriListFlavor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean importData(TransferSupport support)
	{
		Transferable t = support.getTransferable();
		try
		{   
			List<File> files = null;
			// When both flavors are offered, the file list is preferred.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			}
			else if (t.isDataFlavorSupported(uriListFlavor))
			{
				files = importFilesFromURIList((String) t.getTransferData(uriListFlavor));
			}
			
			if (files == null)
			{
				return false;
			}
			
			List<File> result = new ArrayList<File>();
			for(File source : files)
			{
				// Directories are flattened recursively into the files they contain, so an empty
				// folder adds nothing.
				scanDirectories(source, result);
			}
			
			// With no files to create from, the drop is refused without asking the user.
			if (result.isEmpty())
			{
				return false;
			}
			
			if (allowCreateDocuments(result))
			{
				// The worker is run on the executor rather than started itself, so its
				// doInBackground runs there and queues behind pending document drops. The drop
				// reports success before any document exists.
				executor.execute(new CreateDocumentsWorker(result));
				return true;
			}
			return false;
		}
		catch(Exception ex)
		{
			// Any failure while reading the transfer data refuses the whole drop.
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Transferable createTransferable(final JComponent c) 
	{
		return new Transferable()
		{
			@Override
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] {DocumentList.getFlavor()};
			}
			
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return flavor.match(DocumentList.getFlavor());
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
			{
				if (!flavor.match(DocumentList.getFlavor()))
				{
					throw new UnsupportedFlavorException(flavor);
				}
				
				List<MTDocument> selectedDocs = new ArrayList<MTDocument>();
				// Only a JTree source yields a list, and any selected node that is not a document
				// is skipped. Other components yield null.
				if (c instanceof JTree)
				{
					JTree tree = (JTree) c;
					for (TreePath path : tree.getSelectionPaths())
					{
						Object selected = path.getLastPathComponent();
						if (selected instanceof MTDocument)
						{
							selectedDocs.add((MTDocument) selected);
						}
					}
					return new DocumentList(selectedDocs);
				}
				return null;
			}
		};
	}

	/**
	 * Adds the dropped documents to the model in the background and saves the model
	 * 
	 * @param data the dropped document list
	 * @param flavor the data flavor
	 * @param model the target model
	 * @return the result of the import
	 */
	public Future<Boolean> importData(final Object data, final DataFlavor flavor, final MTCompleteModel model) 
	{
		// Failures propagate through the Future. The model is saved once, after all documents are
		// added.
		Future<Boolean> result = executor.submit(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception {
				DocumentList docList = (DocumentList) data;
				for (MTDocument doc : docList)
				{
					addDocumentIfNotAlreadyExisting(doc, model);
				}
				model.save();
				return true;
			}
		});
		return result;
	}
	
	/**
	 * Adds the dropped documents to the symbol in the background and saves the symbol
	 * 
	 * @param data the dropped document list
	 * @param flavor the data flavor
	 * @param symbol the target symbol
	 * @return the result of the import
	 */
	public Future<Boolean> importData(final Object data, final DataFlavor flavor, final MTCompleteSymbol symbol) 
	{
		Future<Boolean> result = executor.submit(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception {
				// Failures are logged, and this Future then reports false.
				try
				{
					DocumentList docList = (DocumentList) data;
					for (MTDocument doc : docList)
					{
						addDocumentIfNotAlreadyExisting(doc, symbol);
					}
					symbol.save();
				}
				catch(Exception ex)
				{
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
					return false;
				}
				return true;
			}
		});
		return result;
	}
	
	/**
	 * Adds the document to the symbol if not already added
	 * 
	 * @param doc the document to add
	 * @param symbol the symbol where the document should be added
	 */
	private void addDocumentIfNotAlreadyExisting(MTDocument doc, MTCompleteSymbol symbol)
	{
		// The expanded document is the one that is both compared against the existing documents
		// and added.
		doc = doc.expand();
		if (!symbol.getDocuments().contains(doc))
		{
			symbol.addDocument(doc);
		}
	}
	
	/**
	 * Adds the document to the model if not already added
	 * 
	 * @param doc the document to add
	 * @param model the model where the document should be added
	 */
	private void addDocumentIfNotAlreadyExisting(MTDocument doc, MTCompleteModel model)
	{
		doc = doc.expand();
		if (!model.getDocuments().contains(doc))
		{
			model.addDocument(doc);
		}
	}
	
	/**
	 * Recursively go through the directories and search for files
	 * 
	 * @param source the File
	 * @param result the resulting list
	 */
	private void scanDirectories(File source, List<File> result)
	{
		if (source.isDirectory())
		{
			for(File subFile : source.listFiles())
			{
				scanDirectories(subFile, result);
			}
		}
		else
		{
			result.add(source);
		}
	}
	
	/**
	 * Build the file list from the drag and drop file list string
	 * 
	 * @param uriList the uri list
	 * @return list of files
	 */
	private List<File> importFilesFromURIList(String uriList) 
	{
		List<File> result = new ArrayList<File>();
		// Entries are separated by CRLF. Blank entries are skipped, and an entry that cannot be
		// turned into a file is logged and dropped without refusing the rest.
		for(String s : uriList.split("\\r\\n"))
		{
			if (!s.isEmpty())
			{
				try
				{
					result.add(new File(new URI(s)));
				}
				catch(Exception ex)
				{
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
				}
			}
		}
		return result;
	}

	/**
	 * Asks the user to confirm creating documents for the given files
	 * 
	 * @param files the files to create documents from
	 * @return true if the user confirmed
	 */
	private boolean allowCreateDocuments(List<File> files)
	{
		// Selects the singular or plural message, and both are formatted with the count. For
		// example, 3 files use "create.x.new.documents" with 3.
		String key = (files.size() == 1 ? "create.1.new.document" : "create.x.new.documents");
		String msg = String.format(langBundle.getString(key), files.size());
		int result = JOptionPane.showConfirmDialog(null, msg, 
				langBundle.getString("create.documents"), 
				JOptionPane.YES_NO_OPTION);
		return result == JOptionPane.YES_OPTION;
	}

	/**
	 * The worker that is creating the documents from the given file list
	 */
	private class CreateDocumentsWorker extends SwingWorker<List<MTDocument>, Void>
	{
		private List<File> files;

		/**
		 * Constructor saves values for a background importer
		 * 
		 * @param files the files to import
		 */
		public CreateDocumentsWorker(List<File> files) 
		{
			this.files = files;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected List<MTDocument> doInBackground() throws Exception 
		{
			List<MTDocument> result = new ArrayList<MTDocument>();
			// With no store bound, nothing is created and the result is empty.
			if (store != null)
			{
				for (File file : files)
				{
					importFile(file, result);
				}
			}
			return result;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void done()
		{
			// get() rethrows any failure from the background work. Rethrowing it on the event
			// thread keeps it from being lost silently.
			try
			{
				get();
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}
		
		/**
		 * Imports the file
		 * 
		 * @param file the file to import
		 * @param result the result list
		 * 
		 * @throws MalformedURLException the URL is malformed
		 */
		private void importFile(File file, List<MTDocument> result) throws MalformedURLException
		{
			// Each document gets a random UUID string as its identifier. Title and content are set
			// before the single save.
			MTDocument doc = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
			setTitle(doc, file);
			setContent(doc, file);
			doc.save();
			
			result.add(doc);
		}
		
		/**
		 * Sets the proper content for the document.
		 * @param doc the document where the content should be set
		 * @param file the file whose content should be set
		 * 
		 * @throws MalformedURLException the URL is malformed
		 */
		private void setContent(MTDocument doc, File file) throws MalformedURLException
		{
			String content = "";
			if (file.getName().toLowerCase().endsWith(".url") || file.getName().toLowerCase().endsWith(".website"))
			{
				doc.setContentSource("URL");
				try {
					content = Files.readAllLines(file.toPath())
									.stream()
									.filter(line -> line.startsWith("URL="))
									.findAny()
									.map(line -> line.substring(4))
									.orElse("");
				} 
				catch (IOException ex) 
				{
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
					throw new UncheckedIOException(ex);
				}
			}
			else
			{
				// Any other file has its own file URL as content.
				doc.setContentSource("FILE");
				URL url = file.toURI().toURL();
				content = fixJavaURL(url.toString());
			}
			// Every current language gets the same content.
			for (MTLanguage lang : store.getCurrentLanguages())
			{
				doc.setContent(lang, content);
			}
		}

		/**
		 * Sets the title in each language for the document
		 * 
		 * @param doc the document where the title should be created
		 * @param file the file to create the title from
		 */
		private void setTitle(MTDocument doc, File file) 
		{
			String title = file.getName();
			// Strips the text after the last dot, so "report.v2.pdf" becomes "report.v2".
			// Requiring idx > 0 keeps names that start with a dot, such as ".profile", whole.
			int idx = title.lastIndexOf(".");
			if (idx > 0)
			{
				title = title.substring(0, idx);
			}
			for (MTLanguage lang : store.getCurrentLanguages())
			{
				doc.setTitle(lang, title);
			}
		}
		
		/**
		 * Java may produce a malformed URL with only one slash after the scheme part,
		 * where a conformant URL has : file:///C:/path
		 * 
		 * This method tries to fix the problem, so other libraries can read the file at same location
		 * produced by java.net.URL
		 * 
		 * @param urlString the url to be used
		 * @return correct URL
		 */
		private String fixJavaURL(String urlString)
		{
			if (urlString.startsWith("file:/") && urlString.length() > 6 && urlString.charAt(6) != '/')
			{
				return "file:///" + urlString.substring(6);
			}
			if (urlString.startsWith("file:////") && urlString.length() > 9 && urlString.charAt(9) != '/')
			{
				return "file://///" + urlString.substring(9);
			}
			return urlString;
		}
	}
}
