/*
 * Lets the user search the titles of documents, models and symbols in the current store for a
 * literal text, preview each title with the hits replaced, tick which entries to change, and then
 * rewrite and save those titles. A search click builds a SearchTask, a SwingWorker that queries by
 * name in a background thread, gathers the headers, filters and sorts them on the event thread,
 * and hands them to ReplaceTableHandler, the table model holding the list and a checked flag per
 * entry. A replace click gathers the checked entries into a ReplaceTask, a second worker that
 * expands each header, applies the same regular expression, saves it and reports each outcome to a
 * result dialog. The searchTask field is shared by the renderer, the replace-field listener and
 * the replace step, so a search must run before a replace. After every replace the table is
 * emptied and the optional callback runs.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class SearchReplacePanel extends JPanel {
	
	/**
	 * Supplies the store queried by SearchTask and the icon factory used by the renderer.
	 */
	private Context ctx;
	/**
	 * Created anew for each search with the running SearchTask and disposed by that task's done().
	 */
	private LoadingDialog loadDialog;
	/**
	 * Created anew for each replace; ReplaceTask calls start, addResult, finish or cancel on it.
	 */
	private ReplaceResultDialog replaceDialog;
	
	/**
	 * Model of tableResult; installed in the constructor through initTable.
	 */
	private ReplaceTableHandler symbolTableHandler = new ReplaceTableHandler();
	/**
	 * Latest search, null until the first valid one; its search, replace and flag values drive the
	 * preview renderer and the next replace.
	 */
	private SearchTask searchTask;
	/**
	 * Optional hook run on the event thread at the end of every replace, whether it succeeded, was
	 * cancelled or failed.
	 */
	private Runnable replaceCallback;
	
	/** Creates new form SearchReplacePanel */
	public SearchReplacePanel(Context ctx) {
		this.ctx = ctx;
		// initComponents must come first because initTable and the listeners below use the
		// components it creates.
		initComponents();
		this.symbolTableHandler.initTable();
		// Editing the replacement after a search updates the task's replace text and repaints the
		// table, so the new-title column previews the change without searching again.
		this.txtReplace.getDocument().addDocumentListener(new UIDocumentAdapter() {
			
			@Override
			protected void onChange(DocumentEvent e) {
				if (searchTask != null) {
					searchTask.setReplace(txtReplace.getText());
					symbolTableHandler.fireTableDataChanged();
				}
			}
		});
		
		// Any edit to the search text makes the shown results stale, so replace and the table are
		// disabled until the next search; the two-character rule matches the check in
		// btnSearchActionPerformed.
		this.txtSearch.getDocument().addDocumentListener(new UIDocumentAdapter() {
			
			@Override
			protected void onChange(DocumentEvent e) {
				btnSearch.setEnabled(txtSearch.getText().length() >= 2);
				btnReplace.setEnabled(false);
				tableResult.setEnabled(false);
			}
		});
		
		// Toggling either match option changes what would be matched, so it disables replace and
		// the table in the same way.
		ActionListener al = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				btnReplace.setEnabled(false);
				tableResult.setEnabled(false);
			}
		};
		this.cbMatchCase.addActionListener(al);
		this.cbMatchEntireWord.addActionListener(al);
	}
	
	public void setReplaceCallback(Runnable callback) {
		this.replaceCallback = callback;
	}
	
	/**
	 * Wraps the literal pattern in lookarounds so a hit may not touch a word character on either
	 * side, and copies the flags so case-insensitivity is kept. Example: whole-word "cat" matches
	 * in "the cat sat" but not in "concatenate".
	 */
	private Pattern createPattern(String search, boolean matchCase, boolean exactMatch) {
		Pattern p = createPattern(search, matchCase);
		return exactMatch ? Pattern.compile("(?<!\\w)" + p.pattern() + "(?!\\w)", p.flags()) : p;
	}
	
	/**
	 * Pattern.quote makes the search text literal, and the surrounding group 1 lets the renderer
	 * reuse the matched text as $1. Without matchCase the pattern gets CASE_INSENSITIVE, so "Foo"
	 * also matches "foo" and "FOO".
	 */
	private Pattern createPattern(String search, boolean matchCase) {
		if (!matchCase) {
			search = search.toLowerCase();
		}
		return matchCase ? Pattern.compile("(" + Pattern.quote(search) + ")") : Pattern.compile("(" + Pattern.quote(search) + ")",
				Pattern.CASE_INSENSITIVE);
	}
	
	/** This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		
		// Generated form code; every component is created here before listeners or the real table
		// model are attached.
		lblSearchFor = new javax.swing.JLabel();
		txtSearch = new javax.swing.JTextField();
		lblReplaceWith = new javax.swing.JLabel();
		txtReplace = new javax.swing.JTextField();
		cbMatchCase = new javax.swing.JCheckBox();
		cbMatchEntireWord = new javax.swing.JCheckBox();
		btnSearch = new javax.swing.JButton();
		scrollPaneResult = new javax.swing.JScrollPane();
		tableResult = new javax.swing.JTable();
		btnReplace = new javax.swing.JButton();
		
		lblSearchFor.setText(Babel.getInstance().getString("SearchReplacePanel.searchFor"));
		
		lblReplaceWith.setText(Babel.getInstance().getString("SearchReplacePanel.replaceWith"));
		this.cbMatchCase.setText(Babel.getInstance().getString("SearchReplacePanel.matchCase"));
		
		this.cbMatchEntireWord.setText(Babel.getInstance().getString("SearchReplacePanel.matchWholeWords"));
		
		btnSearch.setText(Babel.getInstance().getString("SearchReplacePanel.search"));
		// Stays disabled until txtSearch holds at least two characters.
		btnSearch.setEnabled(false);
		btnSearch.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSearchActionPerformed(evt);
			}
		});
		
		// Placeholder model with four empty rows; initTable replaces it with ReplaceTableHandler.
		tableResult.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
						{ null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		tableResult.setEnabled(false);
		scrollPaneResult.setViewportView(tableResult);
		
		btnReplace.setText(Babel.getInstance().getString("SearchReplacePanel.replace"));
		// Enabled later only by setResult with a non-empty list or by ticking an entry in the
		// table.
		btnReplace.setEnabled(false);
		btnReplace.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnReplaceActionPerformed(evt);
			}
		});
		
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// Labels sit left of two 386-pixel text fields, followed by the two check boxes, the
		// button row and a table that takes the remaining width.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
										.addComponent(scrollPaneResult, javax.swing.GroupLayout.Alignment.LEADING,
												javax.swing.GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE)
										.addGroup(
												javax.swing.GroupLayout.Alignment.LEADING,
												layout
														.createSequentialGroup()
														.addGroup(
																layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(lblReplaceWith).addComponent(lblSearchFor))
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(
																layout
																		.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(txtSearch,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 386,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(txtReplace,
																				javax.swing.GroupLayout.PREFERRED_SIZE, 386,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))
										.addComponent(cbMatchCase, javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(cbMatchEntireWord, javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(
												javax.swing.GroupLayout.Alignment.LEADING,
												layout
														.createSequentialGroup()
														.addComponent(btnSearch, javax.swing.GroupLayout.PREFERRED_SIZE, 99,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(btnReplace, javax.swing.GroupLayout.PREFERRED_SIZE, 107,
																javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		
		// Gives the search and replace buttons the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { btnReplace, btnSearch });
		
		// Rows run top to bottom in the same order, with the table stretching to fill the
		// remaining height from a preferred 179 pixels.
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblSearchFor)
										.addComponent(txtSearch, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblReplaceWith)
										.addComponent(txtReplace, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(cbMatchCase)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cbMatchEntireWord)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(btnSearch)
										.addComponent(btnReplace))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(scrollPaneResult, javax.swing.GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
						.addContainerGap()));
	}// </editor-fold>//GEN-END:initComponents
	
	/**
	 * Validates the input, puts the table in its loading state, then starts a new SearchTask and
	 * shows the loading dialog while it runs.
	 */
	private void btnSearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSearchActionPerformed
		String search = txtSearch.getText();
		String replace = txtReplace.getText();
		boolean exactMatch = cbMatchEntireWord.isSelected();
		boolean matchCase = cbMatchCase.isSelected();
		if (searchTask != null) {
			// Blanks the previous task's texts and counters before the reference is replaced.
			searchTask.clear();
		}
		
		// Runs before validation, so the earlier results are dropped even when the input is then
		// rejected.
		symbolTableHandler.setLoading();
		if (search.length() < 2) {
			JOptionPane.showMessageDialog(this, Babel.getInstance().getString("SearchReplacePanel.atLeastTwoChars"),
					Babel.getInstance().getString("SearchReplacePanel.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A replacement equal to the search text would change nothing.
		if (search.equals(replace)) {
			JOptionPane.showMessageDialog(this, Babel.getInstance().getString("SearchReplacePanel.notEqual"),
					Babel.getInstance().getString("SearchReplacePanel.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		searchTask = new SearchTask(search, replace, exactMatch, matchCase);
		// The dialog is assigned before execute because the task's process and done use
		// loadDialog.
		loadDialog = new LoadingDialog(SwingUtilities.getWindowAncestor(this),
				Babel.getInstance().getString("SearchReplacePanel.searching"), searchTask);
		searchTask.execute();
		
		loadDialog.setVisible(true);
	}//GEN-LAST:event_btnSearchActionPerformed
	
	/**
	 * Uses the values stored in searchTask rather than the current fields: the replace text is
	 * kept current by the txtReplace listener, while the match options are those in force at
	 * search time.
	 */
	private void btnReplaceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnReplaceActionPerformed
		if (searchTask == null) {
			throw new UnsupportedOperationException("Can not replace without searching first!");
		}
		String replace = searchTask.replace;
		boolean exactMatch = searchTask.exactMatch;
		boolean matchCase = searchTask.matchCase;
		
		// Checked again because the replace field may have been edited to equal the search text
		// after searching.
		if (searchTask.search.equals(replace)) {
			JOptionPane.showMessageDialog(this, Babel.getInstance().getString("SearchReplacePanel.notEqual"),
					Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Create list of checked entries only
		List<Object> replaceList = new ArrayList<Object>();
		// Order follows HashMap iteration, not the row order shown in the table.
		for (Map.Entry<Object, Boolean> entry : symbolTableHandler.resultMap.entrySet()) {
			if (entry.getValue().booleanValue()) {
				replaceList.add(entry.getKey());
			}
		}
		
		// The number of checked entries is formatted into the warning text before the user
		// confirms.
		int res = JOptionPane.showConfirmDialog(this,
				String.format(Babel.getInstance().getString("SearchReplacePanel.warningMsg"), replaceList.size()),
				Babel.getInstance().getString("SearchReplacePanel.warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (res != JOptionPane.YES_OPTION) {
			return;
		}
		ReplaceTask replaceTask = new ReplaceTask(replaceList, searchTask.search, replace, exactMatch, matchCase);
		
		replaceDialog = new ReplaceResultDialog(SwingUtilities.getWindowAncestor(this), replaceTask);
		replaceTask.execute();
		replaceDialog.setVisible(true);
	}//GEN-LAST:event_btnReplaceActionPerformed
	
	/**
	 * Worker that rewrites the titles of the given headers, publishing one ReplaceResult per
	 * entry; it returns false when cancelled between entries and true once the loop ends.
	 */
	private class ReplaceTask extends SwingWorker<Boolean, ReplaceResult> {
		
		/**
		 * Entries to be replaced
		 */
		List<Object> objects;
		String search;
		String replace;
		boolean exactMatch;
		boolean matchCase;
		
		int totalHits = 0;
		int currentHits = 0;
		
		public ReplaceTask(List<Object> objects, String search, String replace, boolean exactMatch, boolean matchCase) {
			this.objects = objects;
			this.search = search;
			this.replace = replace;
			this.exactMatch = exactMatch;
			this.matchCase = matchCase;
		}
		
		/**
		 * Runs on the event thread; the finally block always empties the table and runs the
		 * callback, so headers whose titles were just changed are not shown or reused.
		 */
		@Override
		protected void done() {
			try {
				if (isCancelled()) {
					replaceDialog.cancel();
				} else {
					get();
					replaceDialog.finish();
				}
			} catch (InterruptedException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (ExecutionException ex) {
				replaceDialog.cancel();
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} finally {
				symbolTableHandler.setResult(Collections.EMPTY_LIST);
				if (replaceCallback != null) {
					replaceCallback.run();
				}
			}
		}
		
		@Override
		protected Boolean doInBackground() throws Exception {
			replaceDialog.start();
			setProgress(0);
			// Built from the same values the renderer uses, so each saved title equals its
			// new-title preview.
			Pattern p = createPattern(search, matchCase, exactMatch);
			// The replacement text is taken literally
			String literalReplace = Matcher.quoteReplacement(replace);
			int i = 0;
			int size = objects.size();
			// For each entry: check cancellation, expand the header to the full object, replace
			// every hit in its title, save, and record it. Progress is i/size*100, e.g. 3 of 8
			// done gives 37.
			for (Object object : objects) {
				if (isCancelled()) {
					return false;
				}
				// An entry of any other type is published with neither object nor error.
				ReplaceResult result = new ReplaceResult();
				try {
					if (object instanceof MTSymbolHeader) {
						MTSymbol symbol = ((MTSymbolHeader) object).expand();
						Matcher m = p.matcher(symbol.getTitle());
						symbol.setTitle(m.replaceAll(literalReplace));
						symbol.save();
						result.setObject(symbol);
					} else if (object instanceof MTModelHeader) {
						MTModel model = ((MTModelHeader) object).expand();
						Matcher m = p.matcher(model.getTitle());
						model.setTitle(m.replaceAll(literalReplace));
						model.save();
						result.setObject(model);
					} else if (object instanceof MTDocumentHeader) {
						MTDocument document = ((MTDocumentHeader) object).expand();
						Matcher m = p.matcher(document.getTitle());
						document.expand().setTitle(m.replaceAll(literalReplace));
						document.save();
						result.setObject(document);
					}
					i++;
					setProgress((int) (((float) i / size) * 100));
				} catch (MTRemoteChangeException ex) {
					result.setError(ex);
				} finally {
					// Publishes the result whether the entry succeeded or failed with a remote
					// change.
					publish(result);
				}
			}
			return true;
		}
		
		@Override
		protected void process(List<ReplaceResult> list) {
			for (ReplaceResult replaceResult : list) {
				replaceDialog.addResult(replaceResult);
			}
		}
	}
	
	/**
	 * Worker that finds headers whose titles contain the search text, publishing status strings
	 * for the loading dialog; it yields the header list, or null when cancelled while fetching.
	 */
	private class SearchTask extends SwingWorker<Collection<Object>, String> {
		
		String search;
		String replace;
		boolean exactMatch;
		boolean matchCase;
		int totalHits = 0;
		int currentHits = 0;
		
		public SearchTask(String search, String replace, boolean exactMatch, boolean matchCase) {
			this.search = search;
			this.replace = replace;
			this.exactMatch = exactMatch;
			this.matchCase = matchCase;
		}
		
		/**
		 * Resets the texts and hit counters; called before a new search takes this task's place.
		 */
		public void clear() {
			search = "";
			replace = "";
			this.totalHits = 0;
			this.currentHits = 0;
		}
		
		/**
		 * Called by the replace-field listener; it affects only the preview and the next replace.
		 */
		public void setReplace(String replace) {
			this.replace = replace;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void done() {
			try {
				loadDialog.dispose();
				if (isCancelled()) {
					return;
				}
				// doInBackground builds an ArrayList, so in-place removal and sorting below are
				// supported.
				List<Object> res = (List<Object>) this.get();
				if (res == null) {
					return; // cancelled
				}
				
				// Filter out anything whose prefix contains the search term, case insensitive
				if (!exactMatch) {
					// Example: searching "ab" drops an entry whose prefix is "XAB-" even though
					// its title matched.
					Iterator<Object> it = res.iterator();
					while (it.hasNext()) {
						Object next = it.next();
						String prefix = next instanceof MTModelHeader ? ((MTModelHeader) next).getPrefix() : next instanceof MTSymbolHeader ? ((MTSymbolHeader) next).getPrefix() :
							next instanceof MTDocumentHeader ? ((MTDocumentHeader) next).getPrefix() : null;
						if (prefix != null && prefix.toLowerCase().contains(search.toLowerCase())) {
							it.remove();
						}
					}
				}
				
				// Sort on title
				Collections.sort(res, new Comparator<Object>() {
					
					// Uses String.compareTo, so the order is case-sensitive and "Zebra" sorts
					// before "apple".
					@Override
					public int compare(Object o1, Object o2) {
						return getTitle(o1).compareTo(getTitle(o2));
					}
					
					// Only the three header types are handled; any other object stops the sort
					// with IllegalArgumentException.
					private String getTitle(Object o) {
						if (o instanceof MTModelHeader) {
							return ((MTModelHeader) o).getTitle();
						} else if (o instanceof MTSymbolHeader) {
							return ((MTSymbolHeader) o).getTitle();
						} else if (o instanceof MTDocumentHeader) {
							return ((MTDocumentHeader) o).getTitle();
						} else {
							throw new IllegalArgumentException(o.toString());
						}
					}
				});
				
				// With no hits the table is left in its loading state with zero rows.
				if (res.isEmpty()) {
					JOptionPane.showMessageDialog(SearchReplacePanel.this,
							Babel.getInstance().getString("SearchReplacePanel.nothingFound"),
							Babel.getInstance().getString("SearchReplacePanel.searchComplete"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					symbolTableHandler.setResult(res);
				}
			} catch (InterruptedException ex) {
				// Failures are only logged, leaving the table in its loading state.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (ExecutionException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		@Override
		protected Collection<Object> doInBackground() throws Exception {
			List<Object> result = new ArrayList<Object>();
			List<MTLanguage> langs = new ArrayList<MTLanguage>();
			langs.add(ctx.getStore().getCurrentLanguage());
			
			setProgress(0);
			publish(Babel.getInstance().getString("SearchReplacePanel.searchingDocuments"));
			// Documents are looked up in the current repository, while models and symbols come
			// from the current workspace.
			List<Long> idList = ctx.getStore().getCurrentRepository().findDocumentsByName(search, langs, exactMatch,
					matchCase);
			MTIterator<MTDocumentHeader> documentHeaders = ctx.getStore().createBatchIterator(MTDocumentHeader.class,
					idList);
			
			publish(Babel.getInstance().getString("SearchReplacePanel.searchingModels"));
			idList = ctx.getStore().getCurrentWorkspace().findModelsByName(search, langs, exactMatch, matchCase);
			MTIterator<MTModelHeader> modelHeaders = ctx.getStore().createBatchIterator(MTModelHeader.class, idList);
			
			publish(Babel.getInstance().getString("SearchReplacePanel.searchingObjects"));
			idList = ctx.getStore().getCurrentWorkspace().findSymbolsByName(search, langs, exactMatch, matchCase);
			MTIterator<MTSymbolHeader> symbolHeaders = ctx.getStore().createBatchIterator(MTSymbolHeader.class, idList);
			
			// Example: 4 documents, 10 models and 6 symbols give 20, so each fetched entry adds 5
			// percent.
			totalHits = documentHeaders.getSize() + modelHeaders.getSize() + symbolHeaders.getSize();
			
			// The && chain stops at the first populate that sees cancellation, skipping the rest
			// and returning null.
			if (populate(documentHeaders, result, Babel.getInstance().getString("SearchReplacePanel.fetchingDocumentData"))
					&& populate(modelHeaders, result, Babel.getInstance()
							.getString("SearchReplacePanel.fetchingModelData"))
					&& populate(symbolHeaders, result, Babel.getInstance().getString(
							"SearchReplacePanel.fetchingObjectData"))) {
			} else {
				return null;
			}
			
			// If match case is requested, go through the result and remove any title that doesn't
			// match with exact case
			if (matchCase) {
				Iterator<Object> it = result.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					String title = null;
					if (o instanceof MTModelHeader) {
						title = ((MTModelHeader) o).getTitle();
					} else if (o instanceof MTDocumentHeader) {
						title = ((MTDocumentHeader) o).getTitle();
					} else if (o instanceof MTSymbolHeader) {
						title = ((MTSymbolHeader) o).getTitle();
					}
					// contains is case-sensitive here; whole-word matching is not rechecked, and
					// objects of other types are kept.
					if (title != null && !title.contains(search)) {
						it.remove();
					}
				}
			}
			return result;
		}
		
		@Override
		protected void process(List<String> list) {
			loadDialog.setStatus(list.get(list.size() - 1));
		}
		
		/**
		 * Publishes the status, then appends every header from the iterator while advancing the
		 * shared currentHits counter for progress; returns false as soon as the task is cancelled.
		 */
		private boolean populate(MTIterator iterator, List<Object> result, String status) {
			publish(status);
			for (Object object : iterator) {
				if (isCancelled()) {
					return false;
				}
				result.add(object);
				setProgress((int) (((float) (++currentHits)) / totalHits * 100));
			}
			return true;
		}
	}
	
	/**
	 * Table model with a check-box column and two title columns. Both title columns return the
	 * header itself and the renderer derives the text. resultMap holds each header's checked flag
	 * keyed by the header, so headers that are equal share one flag.
	 */
	private class ReplaceTableHandler extends AbstractTableModel {
		
		private static final int COL_COUNT = 3;
		private static final int COL_REPLACE = 0;
		private static final int COL_OLD_TITLE = 1;
		private static final int COL_NEW_TITLE = 2;
		/**
		 * Null before any result and during loading; the current hits otherwise.
		 */
		private List<Object> resultList = null;
		private Map<Object, Boolean> resultMap;
		/**
		 * While true the table reports zero rows.
		 */
		private boolean isLoading = false;
		
		public ReplaceTableHandler() {
			this.resultMap = new HashMap<Object, Boolean>();
		}
		
		@Override
		public int getColumnCount() {
			return COL_COUNT;
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			// These placeholder values only show for a row index asked for while no list is set,
			// since getRowCount is zero then.
			if (isLoading) {
				return col == COL_OLD_TITLE ? Babel.getInstance().getString(
						"SearchReplacePanel.loadingEntries") : col == COL_REPLACE ? Boolean.FALSE : "";
			}
			if (resultList == null) {
				return col == COL_OLD_TITLE ? Babel.getInstance().getString(
						"SearchReplacePanel.noEntriesLoaded") : col == COL_REPLACE ? Boolean.FALSE : "";
			}
			Object o = getObject(row);
			if (col == COL_REPLACE) {
				return resultMap.get(o);
			}
			
			if (col == COL_OLD_TITLE) {
				return o;
			}
			if (col == COL_NEW_TITLE) {
				return o;
			}
			throw new IllegalArgumentException("Invalid column number:" + col);
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int col) {
			// Only the check-box column is editable, matching isCellEditable.
			if (col != COL_REPLACE)
				throw new UnsupportedOperationException("No editing allowed");
			boolean newValue = (Boolean) aValue;
			Object o = getObject(row);
			// After storing the flag, every flag is rescanned so replace is enabled exactly when
			// at least one entry is ticked.
			boolean oldValue = resultMap.put(o, newValue);
			boolean anySelected = false;
			for (Boolean b : resultMap.values()) {
				anySelected |= b;
			}
			if (anySelected != btnReplace.isEnabled()) {
				btnReplace.setEnabled(anySelected);
			}
		}
		
		@Override
		public String getColumnName(int col) {
			if (col == COL_REPLACE) {
				return Babel.getInstance().getString("SearchReplacePanel.replace");
			}
			if (col == COL_OLD_TITLE) {
				return Babel.getInstance().getString("SearchReplacePanel.currentTitle");
			}
			if (col == COL_NEW_TITLE) {
				return Babel.getInstance().getString("SearchReplacePanel.newTitle");
			}
			throw new IllegalArgumentException("Invalid column number:" + col);
		}
		
		@Override
		public int getRowCount() {
			// Zero rows while loading or before any result.
			return isLoading || resultList == null ? 0 : resultList.size();
		}
		
		public Object getObject(int row) {
			return resultList == null ? null : resultList.get(row);
		}
		
		/**
		 * Drops the list and flags, enters the loading state, and queues the repaint on the event
		 * thread.
		 */
		public void setLoading() {
			this.resultList = null;
			resultMap.clear();
			isLoading = true;
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					fireTableDataChanged();
				}
			});
		}
		
		/**
		 * Ticks every entry by default and enables replace and the table only for a non-empty
		 * list. ReplaceTask.done passes an empty list, which leaves zero rows with both disabled.
		 */
		public void setResult(List<Object> results) {
			isLoading = false;
			this.resultList = results;
			resultMap.clear();
			for (Object object : resultList) {
				resultMap.put(object, true); // default to checked
			}
			if (resultList.size() > 0) {
				btnReplace.setEnabled(true);
				tableResult.setEnabled(true);
			} else {
				btnReplace.setEnabled(false);
				tableResult.setEnabled(false);
			}
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					fireTableDataChanged();
				}
			});
		}
		
		/**
		 * Installs this model, fixes the check-box column at 125 pixels, and registers the
		 * renderer for Object so both title columns use it while the Boolean column keeps the
		 * standard check-box renderer.
		 */
		public void initTable() {
			tableResult.setModel(this);
			scrollPaneResult.getViewport().setBackground(Color.WHITE);
			tableResult.getColumnModel().getColumn(COL_REPLACE).setMaxWidth(125);
			tableResult.getColumnModel().getColumn(COL_REPLACE).setMinWidth(125);
			tableResult.getColumnModel().getColumn(COL_OLD_TITLE).setMinWidth(125);
			tableResult.setDefaultRenderer(Object.class, new SearchReplaceRenderer());
		}
		
		@Override
		public boolean isCellEditable(int row, int col) {
			if (col == COL_REPLACE) {
				return true;
			}
			return false;
		}
		
		@Override
		public Class<?> getColumnClass(int col) {
			if (col == COL_REPLACE) {
				return Boolean.class;
			}
			if (col == COL_OLD_TITLE) {
				return Object.class;
			}
			if (col == COL_NEW_TITLE) {
				return Object.class;
			}
			throw new IllegalArgumentException("Invalid column number:" + col);
		}
		
		/**
		 * Builds an HTML label per header. The current-title column wraps each hit in bold through
		 * $1; the new-title column replaces each hit with the bold replacement. Example: search
		 * "cat", replace "dog", title "Black cat" gives "Black <b>cat</b>" and "Black <b>dog</b>".
		 */
		private class SearchReplaceRenderer extends DefaultTableCellRenderer {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
				// The renderer is reused for every cell, so the icon from the previous cell must
				// be cleared.
				label.setIcon(null);
				
				// Show the search word in bold
				Pattern p = createPattern(searchTask.search, searchTask.matchCase, searchTask.exactMatch);
				// The replacement text is taken literally
				String literalReplace = Matcher.quoteReplacement(searchTask.replace);
				
				// Any other value keeps the text set by the superclass and no icon.
				if (value instanceof MTSymbolHeader) {
					MTSymbolHeader symbol = (MTSymbolHeader) value;
					String title = symbol.getTitle();
					Matcher m = p.matcher(title);
					if (column == COL_OLD_TITLE) {
						title = "<html>" + m.replaceAll("<b>$1</b>") + "</html>";
					} else if (column == COL_NEW_TITLE) {
						title = "<html>" + m.replaceAll("<b>" + literalReplace + "</b>") + "</html>";
					}
					label.setText(title);
					// Symbols and models get a 16 by 16 icon from the icon factory; documents use
					// their own icon image.
					label.setIcon(ctx.getIconFactory().createDrawableIcon(symbol.getVariant(), new Dimension(16, 16)));
				} else if (value instanceof MTModelHeader) {
					MTModelHeader model = (MTModelHeader) value;
					ModelType type = model.getType();
					String title = model.getTitle();
					Matcher m = p.matcher(title);
					if (column == COL_OLD_TITLE) {
						title = "<html>" + m.replaceAll("<b>$1</b>") + "</html>";
					} else if (column == COL_NEW_TITLE) {
						title = "<html>" + m.replaceAll("<b>" + literalReplace + "</b>") + "</html>";
					}
					label.setText(title);
					label.setIcon(ctx.getIconFactory().createDrawableIcon(type, new Dimension(16, 16)));
				} else if (value instanceof MTDocumentHeader) {
					MTDocumentHeader document = (MTDocumentHeader) value;
					String title = document.getTitle();
					Matcher m = p.matcher(title);
					if (column == COL_OLD_TITLE) {
						title = "<html>" + m.replaceAll("<b>$1</b>") + "</html>";
					} else if (column == COL_NEW_TITLE) {
						title = "<html>" + m.replaceAll("<b>" + literalReplace + "</b>") + "</html>";
					}
					label.setText(title);
					label.setIcon(new ImageIcon(document.getIcon()));
				}
				
				return label;
			}
		}
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton btnReplace;
	private javax.swing.JButton btnSearch;
	private javax.swing.JCheckBox cbMatchCase;
	private javax.swing.JCheckBox cbMatchEntireWord;
	private javax.swing.JLabel lblSearchFor;
	private javax.swing.JLabel lblReplaceWith;
	private javax.swing.JScrollPane scrollPaneResult;
	/**
	 * Disabled until a non-empty result arrives; its model becomes ReplaceTableHandler in
	 * initTable.
	 */
	private javax.swing.JTable tableResult;
	private javax.swing.JTextField txtReplace;
	/**
	 * Its listener keeps btnSearch enabled only while it holds two or more characters.
	 */
	private javax.swing.JTextField txtSearch;
	// End of variables declaration//GEN-END:variables
	
}
