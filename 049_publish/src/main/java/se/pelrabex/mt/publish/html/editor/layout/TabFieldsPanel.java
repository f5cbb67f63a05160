/*
 * Shows the HTML fields of one tab of an info panel layout as a vertical or horizontal row of
 * draggable field panels, keeping the field list and the child components in the same order. Drag
 * handling uses getField to find the field under a point, paintInsertLocation to draw a
 * translucent insertion bar on a glass pane, and dropField to reorder fields here or take a copy
 * from another source. Each FieldPanel loads its field's default settings on a background worker,
 * showing a spinner until that finishes and then adding edit and remove buttons. Index i in fields
 * must match child component i, because moves and deletes use one index for both.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.html.editor.fields.FieldEditor;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.layout.InfoPanelLayout;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class TabFieldsPanel extends JPanel{
	
	// 1 = vertical, 0 = horizontal
	private int layout;
	/**
	 * Edited in place by dropField and deleteField; its order mirrors the child components.
	 */
	private List<HTMLField> fields;
	
	public TabFieldsPanel(final InfoPanelLayout panelLayout,final String tabKey,int layout){
		this.layout =layout;
		this.fields = panelLayout.getContent(tabKey);
		// layout for all fields
		if (layout==1) {
			setLayout(new VerticalLayout());
		}else {
			setLayout(new HorizontalLayout());
		}
		
		// make fields panels with components
		setBackground(Color.WHITE);
		for (HTMLField field:this.fields){
			add(new FieldPanel(field));
		}	
	}

	/**
	 * The point is in this panel's coordinates; gaps between or after panels give null.
	 */
	public HTMLField getField(final Point l){
		for (Component c:getComponents()){
			if (c.getBounds().contains(l)){
				return ((FieldPanel)c).field;
			}
		}
		return null;
	}
	
	/**
	 * A move within this panel adjusts the index for the removed slot. For example, with [A,B,C],
	 * dragging A (old index 0) to insert index 3 gives index 2, then remove leaves [B,C] and add
	 * gives [B,C,A]. Dropping on index 0 or 1 leaves A in place.
	 */
	public void dropField(final Object source,final Point dropLocation,final HTMLField field){
		 
	        Integer index = getInsertIndex(dropLocation);
	 
	        // Null means the point is outside the visible area; a larger index would not be a
	        // valid insert position.
	        if (index == null || index>fields.size()) return;
	 
	        if (source==this){

	        	if (fields.contains(field)){
			        int oldIndex = fields.indexOf(field);
			        
			        if (index < oldIndex || index > oldIndex + 1) {
			            if (oldIndex < index) index -= 1;
			            
			            
			            fields.remove(oldIndex);
			            fields.add(index,field);
			            
						// The existing panel is moved rather than rebuilt, so its loaded header
						// and buttons are kept.
						Component panel = getComponent(oldIndex);
			            
			            remove(oldIndex);
			            
			            add(panel, index);
			            
			            revalidate();
			            repaint();
			        }
		       }
	        }else{
		       // A field already in this list is ignored. Otherwise a copy is inserted and gets
		       // its own FieldPanel, which loads settings again, and the original is removed from
		       // a source panel.
		       if (!fields.contains(field)){
	    	   HTMLField copy = field.copy();  
			   fields.add(index,copy);
			   add(new FieldPanel(copy), index);
			   
	            
			   revalidate();
			   repaint();
			   
			   // delete field from origin panel
			   if (source instanceof TabFieldsPanel){
				   ((TabFieldsPanel)source).deleteField(field);
			   }
		       }
	    }
	}
	
	/**
	 * Changes the color and composite of g, so callers should pass a Graphics they do not reuse
	 * unchanged. In vertical mode the bar is 2 px high at y = loc and runs from x = 5 to width -
	 * 5; in horizontal mode it is 2 px wide. The bar is converted to glass-pane coordinates and
	 * drawn at 50% alpha.
	 */
	public void paintInsertLocation(final Component glassPane,final Point p,final Graphics g){

        Integer index = getInsertIndex(p);

        if (index == null) return;

        Integer loc = getInsertLocation(index);

        if (loc == null) return;

        Point p1,p2;
        if (layout == 1) {
            p1 = new Point(5, loc);
            p2 = new Point(getWidth()-5, loc);
        } else {
            p1 = new Point(loc, 5);
            p2 = new Point(loc, getHeight()-5);
        }
        p1 = SwingUtilities.convertPoint(this, p1, glassPane);

        p2 = SwingUtilities.convertPoint(this, p2, glassPane);

        g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
        ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        g.fillRect(p1.x, p1.y, layout == 1 ? p2.x - p1.x : 2,
                layout == 1 ? 2 : p2.y - p1.y);
    }
		
	
	private void deleteField(final HTMLField field){
		int index = this.fields.indexOf(field);
		if (index>=0){
			this.fields.remove(index);
			this.remove(index);
			
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Picks the first child whose midpoint lies past the point. For example, vertically, with
	 * children at y=0 and y=40 (each 40 high), a drop at y=30 fails 30<20, passes 30<60, and
	 * returns 1. Past every midpoint it returns the child count. It gives null outside the visible
	 * rect or when layout is neither 0 nor 1.
	 */
	private Integer getInsertIndex(final Point dropLocation) {

        Rectangle visibleRect = getVisibleRect();

        if (dropLocation.x < visibleRect.x || dropLocation.x > visibleRect.x + visibleRect.getWidth()) return null;

        if (dropLocation.y < visibleRect.y || dropLocation.y > visibleRect.y + visibleRect.getHeight()) return null;

        if (layout == 1){
            int y = dropLocation.y;
            for (int i=0; i<getComponentCount(); ++i) {
                Component c = getComponent(i);
                if (y < c.getY() + c.getHeight()/2) return i;
            }
            return getComponentCount();
        }
        else if (layout == 0){
            int x = dropLocation.x;
            for (int i=0; i<getComponentCount(); ++i) {
                Component c = getComponent(i);
                if (x < c.getX() + c.getWidth()/2) return i;
            }
            return getComponentCount();
        }
        
        return null;
    }
	
	/**
	 * Index 0 always maps to a fixed offset of 5, which also covers an empty panel before
	 * getComponent(index-1) could be reached. An index in the middle maps to the start of that
	 * child, and the count maps to the far edge of the last child.
	 */
	private Integer getInsertLocation(final int index) {
        if (index == 0) return 5;
        else if (index < getComponentCount()){
            return layout == 1 ? getComponent(index).getY() : getComponent(index).getX();
        }
        else if (index == getComponentCount()){
            return layout == 1 ?
                   getComponent(index-1).getY() + getComponent(index-1).getHeight() :
                   getComponent(index-1).getX() + getComponent(index-1).getWidth();
        }

        return null;
    }
	
	/**
	 * Visual wrapper for one field: a move-cursor header with title, icon and buttons above the
	 * field's content area, inside a padded line border.
	 */
	private class FieldPanel extends JPanel{
		
		private final HTMLField field;
		private JPanel header;
		private JLabel titleLabel;
		
		private final Color BORDER =  UIColorScheme.PELRABEX_PUBLISH_FIELD_BORDER_COLOR; 
		private final Color HEADER_BACKGROUND = UIColorScheme.PELRABEX_PUBLISH_FIELD_HEADER_BACKGROUND;
		private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(16,16), 3);
		
		/**
		 * beforeLoad must run first so the header and label exist when afterLoad fills them on the
		 * event thread.
		 */
		public FieldPanel(final HTMLField field){
			super();
			this.field = field;
			setOpaque(false);
			setLayout(new VerticalLayout());
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),BorderFactory.createLineBorder(BORDER)));
			
			// before load
			beforeLoad();
			
			// load asynchronously
			SwingWorker loadFieldSettings =  new SwingWorker<Object,Object>(){
				@Override
				protected Object doInBackground() throws Exception {
					// Runs off the event thread, so it must not touch Swing components.
					FieldPanel.this.field.loadDefaultSettings();
					return null;
				}
				
				@Override
				protected void done(){
		            try
		            {
		                get();
		            }
		            catch (InterruptedException | ExecutionException ex)
		            {
		                throw new RuntimeException(ex);
		            }
		            finally
		            {
		                // after load
		                afterLoad();
		            }
				}
				
		       };
		       loadFieldSettings.execute();
			
		}
		
		/**
		 * The header acts as the drag handle, marked by the move cursor; the animated ticker
		 * stands in for the title while loading.
		 */
		private void beforeLoad(){
			header = new JPanel(new BorderLayout());
			header.setBackground(HEADER_BACKGROUND);
			header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			titleLabel = new JLabel();
			titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			header.add(titleLabel,BorderLayout.CENTER);
			titleLabel.setIcon(ticker);
			ticker.start(titleLabel);
			titleLabel.setText("");
			
			add(header);
		}
		
		/**
		 * Replaces the spinner with the field's own icon and title.
		 */
		private void afterLoad(){
			ticker.stop();
			// buttons on the right side of the header
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.setOpaque(false);
			header.add(buttonPanel,BorderLayout.EAST);
			
			titleLabel.setText(field.getPanelTitle());
			titleLabel.setIcon(field.getTinyIcon());							

			JButton button = new JButton(new AbstractAction("",new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"))) {
				@Override
		  		  public void actionPerformed(ActionEvent e) {
					// Expects this panel's window ancestor to be a JDialog; otherwise the cast
					// fails.
					JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(TabFieldsPanel.this);
					FieldEditor editor = new FieldEditor(parent,true,field);
					// align it to the main tab
					editor.setLocationRelativeTo(parent);
					editor.setVisible(true);
							
					// The title is re-read after setVisible returns, since the editor may have
					// changed it.
					updateFieldPanel();
		  		  }	                	  
	        });
	        button.setBorderPainted(false);
	        button.setCursor(Cursor.getDefaultCursor());
	        button.setPreferredSize(new Dimension(20,20));
	        buttonPanel.add(button);
			
	        // button to remove field
	        button = new JButton(new AbstractAction("",new HiDpiIcon(URLS.createURL("icon:t16/trash.png"))) {
				@Override
		  		  public void actionPerformed(ActionEvent e) {
					// removing field
					TabFieldsPanel.this.deleteField(field);
							
		  		  }	                	  
	        });
	        button.setBorderPainted(false);
	        button.setCursor(Cursor.getDefaultCursor());
	        button.setPreferredSize(new Dimension(20,20));
	        buttonPanel.add(button);
	        
	        revalidate();
		}
		
		public void updateFieldPanel(){
			titleLabel.setText(field.getPanelTitle());
			repaint();
		}
		
	}

}
