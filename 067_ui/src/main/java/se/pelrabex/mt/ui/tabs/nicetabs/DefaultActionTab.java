/*
 * Tab component that works as a button: pressing the mouse anywhere on it calls the subclass's
 * actionPerformed, and it paints a three-bar menu glyph instead of a title. paintComponent fills
 * the background, draws the glyph over a one-pixel white shadow, colours the glyph by the
 * inherited hovering flag, and draws a border whose left edge depends on hasLeftBorder.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

abstract class DefaultActionTab extends DefaultTabComponent
{
    public DefaultActionTab(String title, String tooltip, Icon icon)
    {
        super(title, tooltip, icon, false, false);
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e) { actionPerformed(); }
        });
    } 

    public abstract void actionPerformed();
    
    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int x = 0;
        int y = 0;
        int w = getWidth();
        int h = getHeight();
        
        g2.setPaint(getBackgroundColor());
        g2.fillRect(x, y, w, h);
        
        int leftMargin = 2;
        int rightMargin = 2;
        // Example for a 30 by 30 tab: burgerWidth = 26/2 - 1 = 12, burgerX = 18/2 + 1 = 10, and
        // yOffset = 15 - 13/2 + 1 = 10, which puts the bars at y 10, 15 and 20.
        int burgerWidth = (getWidth() - leftMargin - rightMargin)/2 - 1;
        int burgerX = (getWidth() - burgerWidth)/2 + 1;
        int gap = 2;
        int stroke = 3;
        int yOffset = getHeight()/2 - (2*gap + 3*stroke)/2 + 1;
        
        g2.setPaint(Color.WHITE);
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10));
        g2.drawLine(burgerX, yOffset, burgerX+burgerWidth, yOffset);
        g2.drawLine(burgerX, gap+stroke+yOffset, burgerX+burgerWidth, gap+stroke+yOffset);
        g2.drawLine(burgerX, 2*(gap+stroke)+yOffset, burgerX+burgerWidth, 2*(gap+stroke)+yOffset);
        
        // The coloured bars are drawn one pixel up and left of the white ones, so the white set
        // shows as a shadow below and to the right.
        yOffset--;
        burgerX--;
        if(hovering)
            g2.setPaint(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        else
            g2.setPaint(UIColorScheme.PELRABEX_GRAY_DARK);
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10));
        g2.drawLine(burgerX, yOffset, burgerX+burgerWidth, yOffset);
        g2.drawLine(burgerX, gap+stroke+yOffset, burgerX+burgerWidth, gap+stroke+yOffset);
        g2.drawLine(burgerX, 2*(gap+stroke)+yOffset, burgerX+burgerWidth, 2*(gap+stroke)+yOffset);
        
        // draw the border:
        g2.setStroke(new BasicStroke(1f));
        // A colour stored in UIManager under this key overrides the colour scheme's default tab
        // border.
        Color c = UIManager.getColor("__nice_tabbed_pane_ui_border_color") == null
                ? UIColorScheme.PELRABEX_TAB_BORDER
                : UIManager.getColor("__nice_tabbed_pane_ui_border_color");
        g2.setPaint(c);
        g2.drawLine(x, y, w, y);
        g2.drawLine(x, h-1, w, h-1);
        g2.drawLine(w-1, y, w-1, h);
        if(hasLeftBorder)
            g2.drawLine(x, y, x, h);
    }
    
    @Override
    boolean isHoveringClose()
    {
        // The whole component counts as the close area, so hovering anywhere on the tab reports as
        // hovering close.
        return rectContains(0, 0, getWidth(), getHeight(), hoverX, hoverY);
    }
}
