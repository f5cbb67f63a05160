/*
 * A Swing list panel that shows import progress: a starting row, one row per entity type whose
 * text is updated as items are counted, and a closing row for done, aborted or failed. Calls must
 * follow this order: start() records the start time, startEntity(type, total) opens a type,
 * addEntity() is called once per item of that type, and done() reports elapsed time and memory in
 * use. warning() only sets a flag, which switches the wording and icon of the done row.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Component;
import java.util.Date;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.EntityResources;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ImportLog extends JPanel {

	private final EntityResources entityResources;
	
	private final DefaultListModel model = new DefaultListModel();
	
	/**
	 * The row being updated by addEntity. It stays null until the first startEntity, so addEntity
	 * before that throws a NullPointerException.
	 */
	private LogEntry currentEntry;
	
	private Class currentType;
	
	private int currentCount;
	
	private int totalCount;
	
	private boolean hasWarnings = false;
	
	private long startTime;
	
    /**
     * The EntityResources built here supplies the plural names and the normal and selected icons
     * for each entity type.
     */
    public ImportLog(Context ctx) {
    	this.entityResources = new EntityResources(ctx);
    	initComponents();
		model.addElement(new LogEntry(Babel.getInstance().getString("ImportLog.starting"), "media_play.png"));        
        this.lstLog.setModel(model);
        this.lstLog.setCellRenderer(new LogRenderer(ctx));
    }

    public void startEntity(Class type, int totalCount) {
    	this.totalCount = totalCount;
    	this.currentCount = 0;
    	this.currentType = type;
    	this.currentEntry = new LogEntry(getText(type, currentCount, totalCount), 
    			entityResources.getIcon(type, false), entityResources.getIcon(type, true));
    	this.model.addElement(currentEntry);
    }
    
    public void start() {
    	this.startTime = new Date().getTime();
    }
    
    /**
     * Changes the text of the shared LogEntry, then sets the same object back at the last index so
     * the list model sends a change event and the row repaints. This assumes the current entity
     * row is still the last row in the list.
     */
    public void addEntity() {
    	this.currentEntry.text = getText(this.currentType, ++this.currentCount, this.totalCount);
    	this.model.setElementAt(this.currentEntry, this.model.size()-1);
    }

    /**
     * Breaks the elapsed seconds into h/m/s and leaves out leading zero units. For example, 3725 s
     * gives "1h 2m 5s", 65 s gives "1m 5s", and 3605 s gives "1h 0m 5s". If start() was never
     * called, startTime is 0 and the elapsed time counts from the epoch.
     */
    public void done() {
    	long currentTime = new Date().getTime();
    	long seconds = (currentTime-startTime) / 1000;
    	long hours = seconds / 3600;
    	long minutes = (seconds%3600) / 60;
    	seconds = seconds%60;
    	StringBuilder sb = new StringBuilder();
    	if (hours > 0) {
    		sb.append(String.format("%sh ", hours));
    	}
    	if (hours > 0 || minutes > 0) {
    		sb.append(String.format("%sm ", minutes));
    	}
    	sb.append(String.format("%ss", seconds));
    	// Requests a garbage collection first so that total minus free, in whole MB by integer
    	// division, comes closer to the memory actually live after the import.
    	Runtime.getRuntime().gc();
    	long total = Runtime.getRuntime().totalMemory() / (1024*1024);
    	long free = Runtime.getRuntime().freeMemory() / (1024*1024);
    	long used = total - free;
    	sb.append(", ").append(used).append("MB");
    	String key = hasWarnings ? "ImportLog.doneWithWarnings" : "ImportLog.done";
    	String iconURL = hasWarnings ? "sign_warning.png" : "check.png";
    	this.model.addElement(new LogEntry(String.format(Babel.getInstance().getString(key), sb.toString()), iconURL));    	
    }
    
    public void aborted() {
		this.model.addElement(new LogEntry(Babel.getInstance().getString("ImportLog.aborted"), "sign_forbidden.png"));
    }

    public void error() {
		this.model.addElement(new LogEntry(Babel.getInstance().getString("ImportLog.failed"), "sign_forbidden.png"));
    }

    public void warning() {
    	this.hasWarnings = true;
    }
    
    /**
     * The localized pattern receives the lowercased plural name, the count and the total. " ..."
     * is added while count < total, so 3 of 10 gets it, while 10 of 10 and 0 of 0 do not.
     */
    private String getText(Class type, int count, int total) {
    	String s = Babel.getInstance().getString("ImportLog.importing");
    	s = String.format(s, this.entityResources.getNamePlural(type).toLowerCase(), count, total);
    	if (count < total) {
    		s += " ...";
    	}
    	return s;
    }
    
    /**
     * Text is mutable so addEntity can update the row in place; the icons stay fixed for the row's
     * lifetime.
     */
    private class LogEntry {
    	String text;
    	final Icon icon, selectedIcon;
    	
    	public LogEntry(String text, Icon icon, Icon selectedIcon) {
    		this.text = text;
    		this.icon = icon;
    		this.selectedIcon = selectedIcon;
    	}
    	
    	/**
    	 * Builds both icon variants from one file name, a normal one and a white-coloured one used
    	 * when the row is selected.
    	 */
    	public LogEntry(String text, String iconURL) {
    		this(text, 
    			new HiDpiIcon(URLS.createURL(String.format("icon:t16/%s", iconURL))),
    			new HiDpiIcon(URLS.createURL(String.format("icon:t16/color=white/%s", iconURL))));
    	}    	
    }
    
    private static class LogRenderer implements ListCellRenderer {

    	private final ListCellRenderer delegate;
    	
    	public LogRenderer(Context ctx) {
    		this.delegate = ctx.getWidgetFactory().createListRendererWidget();
    	}
    	
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The cast requires the factory renderer to return a JLabel. Values that are not
			// LogEntry objects keep the delegate's rendering.
			JLabel lbl = (JLabel)delegate.getListCellRendererComponent(list, value, index, 
					isSelected, cellHasFocus);
			if (value instanceof LogEntry) {
				LogEntry entry = (LogEntry)value;
				lbl.setText(entry.text);
				lbl.setIcon(isSelected ? entry.selectedIcon : entry.icon);
			}
			return lbl;
		}
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        spLog = new JScrollPane();
        lstLog = new JList<>();

        lstLog.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        spLog.setViewportView(lstLog);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spLog, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spLog, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane spLog;
    private JList lstLog;
    // End of variables declaration//GEN-END:variables
}
