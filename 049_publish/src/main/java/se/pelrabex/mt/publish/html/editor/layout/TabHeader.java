/*
 * Abstract tab header with a title label and, when showClose is set, a trash-icon button that
 * calls close. Subclasses provide getTitle and close. getTitle is called from this constructor
 * before subclass fields are set, so it must not depend on them; refreshTitle reads it again
 * later. NiceButton is a panel acting as a button: mouse events switch among three icon states,
 * and a press then release on it fires its single listener.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public abstract class TabHeader extends JPanel {
	
	private JLabel label;

    public TabHeader(final boolean showClose){
    	setOpaque(false);
    	label = new JLabel(getTitle());
    	label.setOpaque(false);
    	label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    	// Created even when showClose is false, but only added to the header when it is true.
    	NiceButton tabCloseButton = new NiceButton();
    	tabCloseButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					// close tab
					TabHeader.this.close();
				}
    		});
    	
    	setLayout(new BorderLayout());
    	add(label,BorderLayout.CENTER);
    	// can be closed
    	if (showClose){
    		add(tabCloseButton,BorderLayout.EAST);
    	}
    }
	
	public void refreshTitle(){
		 label.setText(getTitle());
	 }
	 
	 public abstract void close();
	 
	 public abstract String getTitle();
	 
	 /**
	  * A press then release without leaving the component counts as a click; mouseClicked is not
	  * used.
	  */
	 public static class NiceButton extends JPanel implements MouseListener{
			
			private ActionListener al;
			/**
			 * The three icon variants differ only in the color1 parameter, which is the hex form
			 * of a scheme color's getRGB value.
			 */
			private HiDpiIcon overIcon = new HiDpiIcon(
					URLS.createURL(
							String.format("icon:t16/%s/trash.png", "color1="+Integer.toString(UIColorScheme.MAIN_COLOR_MEDIUM.getRGB(),16))
							)
					);
			
			
			private HiDpiIcon pressedIcon =new HiDpiIcon(
					URLS.createURL(
							String.format("icon:t16/%s/trash.png", "color1="+Integer.toString(UIColorScheme.MAIN_COLOR_DARK.getRGB(),16))
							)
					);
			
			private HiDpiIcon inactiveIcon = new HiDpiIcon(
					URLS.createURL(
							String.format("icon:t16/%s/trash.png", "color1="+Integer.toString(UIColorScheme.PELRABEX_GRAY_LIGHT.getRGB(),16))
							)
					);
			
			/**
			 * Starts at 0, so the inactive icon shows until the mouse enters.
			 */
			private int status;
			private static final int STATUS_INACTIVE = 0;
			private static final int STATUS_OVER = 1;
			private static final int STATUS_PRESSED = 2;
			
			public NiceButton(){
				super();
				setOpaque(false);
				Dimension dim =  new Dimension(16,17);
				setMinimumSize(dim);
				setPreferredSize(dim);
				setMaximumSize(dim);
				
				// add listener to detect status
				addMouseListener(this);
			}

		    @Override
		    protected void paintComponent(Graphics g) {
		    	int iconWidth = overIcon.getIconWidth();
		    	int iconHeight = overIcon.getIconHeight();
		    	int buttonWidth = getWidth();
		    	int buttonHeight = getHeight();

		    	int x = buttonWidth/2 - iconWidth/2;
		    	// Centers the icon using the over icon's size and shifts it 1 px down. For
		    	// example, a 16x17 button with a 16x16 icon gives x = 0 and y = 1 + 8 - 8 = 1.
		    	int y = 1+buttonHeight/2 - iconHeight/2;
		    	
		    	
		    	switch(status){
		    		case STATUS_INACTIVE:{
		    			inactiveIcon.paintIcon(this, g, x, y);
		    			break;
		    		}
		    		
		    		case STATUS_OVER:{
		    			overIcon.paintIcon(this, g, x, y);
		    			break;
		    		}
		    		
		    		case STATUS_PRESSED:{
		    			pressedIcon.paintIcon(this, g, x, y);
		    			break;
		    		}
		    	}
		    }

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				status  = STATUS_OVER;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				status = STATUS_INACTIVE;
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				status = STATUS_PRESSED;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Leaving after a press resets the status to inactive, so releasing outside fires
				// nothing.
				if (status == STATUS_PRESSED){
					status = STATUS_OVER;
					repaint();
					
					// notify the listener
					if (al!=null){
						al.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"clicked"));
					}
				}
			}
			
			/**
			 * Holds only one listener; each call replaces the previous one.
			 */
			public void addActionListener(final ActionListener aListener){
				al = aListener;
			}
			
		    
		}
	
}
