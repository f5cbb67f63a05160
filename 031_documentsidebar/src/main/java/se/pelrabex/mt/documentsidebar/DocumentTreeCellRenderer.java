package se.pelrabex.mt.documentsidebar;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

/**
 * Renders tree nodes. Documents appear as an HTML label with an optional bold prefix and the
 * document's icon.
 */
public class DocumentTreeCellRenderer implements TreeCellRenderer
{
	private JLabel renderLabel = new JLabel();
	
	private WidgetFactory widgets;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		// The label is replaced on every call, so the initial field value is never returned.
		renderLabel = createHostRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
		String nodeText;
		if (value instanceof MTDocument)
		{
			MTDocument doc = (MTDocument) value;
			nodeText = getText(doc);
			renderLabel.setIcon(new ImageIcon(doc.getIcon()));
		}
		else
		{
			// Any other node is shown by toString without an icon, so the value must not be null.
			nodeText = value.toString();
			renderLabel.setIcon(null);
		}
		renderLabel.setText(nodeText);
		return renderLabel;
	}
	
	/**
	 * Set the widgets
	 * 
	 * @param widgets the widget factory
	 */
	public void setWidgets(WidgetFactory widgets)
	{
		this.widgets = widgets;
	}
	
	/**
	 * Creates and initializes the host renderer
	 * 
	 * @param tree the tree to inspect
	 * @param value the value to render
	 * @param selected is selected
	 * @param expanded is expanded
	 * @param leaf is leaf
	 * @param row the row
	 * @param hasFocus has focus
	 * 
	 * @return the label with rendered text 
	 */
	private JLabel createHostRenderer(JTree tree, Object value, boolean selected,
	          boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The UI renderer is used only once a widget factory has been set, and a new one is
		// created per cell. Its component is assumed to be a JLabel.
		if (widgets != null)
		{
			TreeCellRenderer r = new UITreeCellRenderer();
			return (JLabel) r.getTreeCellRendererComponent(tree, value, selected, 
					expanded, leaf, row, hasFocus);
		}
		else
		{
			return new JLabel();
		}
	}

	/**
	 * Builds the HTML label text for the document
	 * 
	 * @param doc the document to describe
	 * @return the text string
	 */
	private String getText(MTDocument doc) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		// A null prefix is left out entirely. Otherwise the prefix is bold and followed by a
		// space.
		if (doc.getPrefix() != null)
		{
			sb.append("<b>").append(escapeHtml(doc.getPrefix())).append(" </b>");
		}
		sb.append(escapeHtml(doc.getTitle()));
		sb.append("</html>");
		return sb.toString();
	}
	
	/**
	 * Escapes characters that have a meaning in HTML
	 * 
	 * @param s the text to escape, may be null
	 * @return the escaped text, or null if the text is null
	 */
	static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
