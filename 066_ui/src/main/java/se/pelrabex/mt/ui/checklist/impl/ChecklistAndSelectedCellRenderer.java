/*
 * Paints each checklist row, in a table or in a list, by filling one reused panel from a
 * ChecklistItem and returning it as a stamp, and gives back the screen rectangles of its edit and
 * remove icons so callers can hit-test clicks. The table path uses the CHECKLIST render context
 * and the item's own selected flag. The list path uses the SELECTED context and the list's
 * selected flag. Both ask the ChecklistRenderer for title, icon, description, editability,
 * removability and hover state, then pick one of six prebuilt rounded borders. Icon sizes are
 * measured once per context in the constructor, and the rectangle methods rebuild the docked icon
 * positions from those sizes plus fixed paddings.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.checklist.impl.ChecklistRenderer.RenderContext;
import se.pelrabex.mt.ui.icons.UIPreHoverIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A single instance serves every row, so each render call sets every label text, icon and border
 * in both branches; anything a call left untouched would keep the previous row's state.
 */
class ChecklistAndSelectedCellRenderer<T> extends JPanel implements TableCellRenderer,
		ListCellRenderer<ChecklistItem<?,T>> {

	/**
	 * Title on the left, text right of the item's icon, 16-point font; its border gains a right
	 * divider line only when a non-blank description follows.
	 */
	protected final DefaultTableCellRenderer titleLabel;
	/**
	 * Gray 12-point description to the right of the title; its text is reset to empty whenever no
	 * description is painted for the row.
	 */
	protected final DefaultTableCellRenderer infoLabel;
	/**
	 * Holds only the edit icon; docked east after the remove label, so it sits just left of the
	 * remove icon.
	 */
	protected final DefaultTableCellRenderer editIconLabel;
	/**
	 * Holds only the remove icon; docked east first, so it occupies the rightmost edge of the
	 * cell.
	 */
	protected final DefaultTableCellRenderer removeIconLabel;

	/**
	 * One context's icon set: the plain icons wrap the hover icons in UIPreHoverIcon, and the
	 * sizes are what a bare DefaultTableCellRenderer showing each hover icon prefers, later used
	 * to place icons inside a cell.
	 */
	protected static class IconHandler {
		public final Icon edit;
		public final Icon remove;
		public final Icon hoverEdit;
		public final Icon hoverRemove;
		public final int editWidth;
		public final int editHeight;
		public final int removeWidth;
		public final int removeHeight;

		/**
		 * An empty Optional falls back to a pencil or garbage-can image loaded from the classpath.
		 */
		public IconHandler( Optional<Icon> edit, Optional<Icon> remove ) {
			this.hoverEdit = edit.orElse( new ImageIcon( getClass().getResource("/icons/small/pencil.png") ) );
			this.hoverRemove = remove.orElse( new ImageIcon( getClass().getResource("/icons/small/garbage_can.png") ) );
			this.edit = new UIPreHoverIcon( this.hoverEdit );
			this.remove = new UIPreHoverIcon( this.hoverRemove );
			// The icon labels in the panel are also DefaultTableCellRenderer instances with no
			// text, so measuring through one gives the same preferred size those labels report.
			final DefaultTableCellRenderer prototype = new DefaultTableCellRenderer();
			prototype.setIcon( this.hoverEdit );
			this.editWidth = (int) prototype.getPreferredSize().getWidth() ;
			this.editHeight = (int) prototype.getPreferredSize().getHeight() ;
			// Setting the remove icon replaces the edit icon on the same prototype, so the second
			// size covers the remove icon alone.
			prototype.setIcon( this.hoverRemove );
			this.removeWidth = (int) prototype.getPreferredSize().getWidth() ;
			this.removeHeight = (int) prototype.getPreferredSize().getHeight() ;
		}
	}

	/**
	 * Filled for both CHECKLIST and SELECTED in the constructor; every lookup below assumes both
	 * keys are present.
	 */
	protected final EnumMap<RenderContext,IconHandler> icons;

	/**
	 * Supplies all per-item content and state; it is queried again on every render and rectangle
	 * call.
	 */
	protected final ChecklistRenderer<T> renderer;

	/**
	 * Selected row: a 3/2/3/3 outer gap, a 2-pixel rounded outline over a light fill, then a
	 * 0/1/1/1 inner pad, giving total insets of top 5, left 5, bottom 6, right 6. Swing paints the
	 * border before the children, so this fill shows behind the non-opaque labels as the row
	 * background.
	 */
	protected final Border selectedBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(2, UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR,
							UIColorScheme.PELRABEX_GRAY_LIGHT),
					BorderFactory.createEmptyBorder(0, 1, 1, 1)));

	/**
	 * Same geometry as selectedBorder with the hover fill, chosen when the renderer reports the
	 * pointer over the item.
	 */
	protected final Border selectedHoverBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(2, UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR,
							UIColorScheme.PELRABEX_ITEM_HOVER),
					BorderFactory.createEmptyBorder(0, 1, 1, 1)));

	/**
	 * Partial selection swaps the solid stroke for a dashed one (10 on, 5 off, phase 0) and
	 * otherwise matches the selected border.
	 */
	protected final Border partiallySelectedBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(2, UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR,
							UIColorScheme.PELRABEX_GRAY_LIGHT,
							new float[]{10, 5},0),
					BorderFactory.createEmptyBorder(0, 1, 1, 1)));

	protected final Border partiallySelectedHoverBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(2, UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR,
							UIColorScheme.PELRABEX_ITEM_HOVER,
							new float[]{10, 5},0),
					BorderFactory.createEmptyBorder(0, 1, 1, 1)));

	/**
	 * A 1-pixel outline with a 1/2/2/2 inner pad adds up to the same top 5, left 5, bottom 6,
	 * right 6 as the 2-pixel selected border, so content does not shift when selection changes.
	 * The vertical pad of 5 in the rectangle methods equals this top inset.
	 */
	protected final Border unselectedBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(1, UIColorScheme.PELRABEX_BORDER_COLOR,
							UIColorScheme.PELRABEX_GRAY_LIGHT),
					BorderFactory.createEmptyBorder(1, 2, 2, 2)));

	protected final Border unselectedHoverBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 2, 3, 3),
			BorderFactory.createCompoundBorder(
					new RoundedBorder(1, UIColorScheme.PELRABEX_BORDER_COLOR,
							UIColorScheme.PELRABEX_ITEM_HOVER),
					BorderFactory.createEmptyBorder(1, 2, 2, 2)));
	
	/**
	 * Three pixels of space left of the title, shared by both title borders.
	 */
	protected final Border internalComponentsBorder = BorderFactory.createEmptyBorder(0,3,0,0);
	/**
	 * With a description, the title ends in a 1-pixel divider followed by 7 pixels of space; the
	 * description then adds its own 8-pixel left pad.
	 */
	protected final Border nonEmptyInfoTitleBorder = BorderFactory.createCompoundBorder(
			internalComponentsBorder,
			BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 0, 1, UIColorScheme.PELRABEX_BORDER_COLOR),
					BorderFactory.createEmptyBorder(0,0,0,7) ));
	/**
	 * Without a description only the 3-pixel left gap remains; the inner empty border adds
	 * nothing.
	 */
	protected final Border emptyInfoTitleBorder = BorderFactory.createCompoundBorder(
			internalComponentsBorder,
			BorderFactory.createEmptyBorder(0,0,0,0) );

	/**
	 * Create a new instance of ChecklistAndSelectedCellRenderer.
	 */
	public ChecklistAndSelectedCellRenderer( ChecklistRenderer<T> renderer ) {
		this.renderer = renderer;
		this.titleLabel = new DefaultTableCellRenderer();
		this.infoLabel = new DefaultTableCellRenderer();
		this.editIconLabel = new DefaultTableCellRenderer();
		this.removeIconLabel = new DefaultTableCellRenderer();
		this.icons = new EnumMap<>(RenderContext.class);
		// Icons are asked for once per context here and kept in final fields, so later calls to
		// the renderer's icon getters have no effect on painting.
		final IconHandler source = new IconHandler(
				renderer.getEditIcon(RenderContext.CHECKLIST),
				renderer.getRemoveIcon(RenderContext.CHECKLIST) );
		final IconHandler selected = new IconHandler(
				renderer.getEditIcon(RenderContext.SELECTED),
				renderer.getRemoveIcon(RenderContext.SELECTED) );
		this.icons.put(RenderContext.CHECKLIST, source);
		this.icons.put(RenderContext.SELECTED, selected);
		// Places the title text to the right of the item's icon.
		this.titleLabel.setHorizontalTextPosition( SwingConstants.RIGHT );
		this.titleLabel.setForeground( UIColorScheme.PELRABEX_TEXT_COLOR );
		this.titleLabel.setFont( this.titleLabel.getFont().deriveFont(16.0f));
		this.titleLabel.setBorder( emptyInfoTitleBorder );
		this.titleLabel.setOpaque( false );
		this.infoLabel.setHorizontalTextPosition( SwingConstants.LEFT );
		this.infoLabel.setForeground( UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK );
		this.infoLabel.setFont( this.infoLabel.getFont().deriveFont(12.0f));
		this.infoLabel.setBorder( BorderFactory.createEmptyBorder(0, 8, 0, 0));
		this.infoLabel.setOpaque( false );
		this.editIconLabel.setOpaque( false );
		this.removeIconLabel.setOpaque( false );
		// No insets and one vertically centered row; the description column has the higher shrink
		// priority, so MigLayout narrows it before the title when space runs short.
		this.setLayout( new MigLayout("fill, insets 0", "0[shrinkprio 1]0[shrinkprio 10]0[align right, grow]0[align right, grow]0", "0[align center]0"));
		// Each label may shrink down to 10 pixels and otherwise takes its preferred width.
		this.add( titleLabel, "cell 0 0, w 10:pref:max");
		this.add( infoLabel, "cell 1 0, w 10:pref:max");
		// The order of these two dock calls fixes the icon layout that the getEditRect and
		// getRemoveRect methods rebuild.
		this.add( removeIconLabel, "dock east" );
		this.add( editIconLabel, "dock east" );
		// Default look until the first render call chooses a border.
		this.setBorder( this.unselectedBorder );
	}

	/**
	 * List path: every renderer query uses the SELECTED context, and selection comes from the list
	 * rather than from the item.
	 */
	@Override
	public Component getListCellRendererComponent( JList<? extends ChecklistItem<?,T>> list, ChecklistItem<?,T> value, int index, boolean selected, boolean cellHasFocus ) {
		// An empty value means the item is still loading; the second branch shows a placeholder
		// with no icons.
		value.getValue().ifPresentOrElse( item -> {
			this.titleLabel.setIcon( this.renderer.getIcon(item));
			this.titleLabel.setText( this.renderer.getTitle(item));
			if (this.renderer.isDescriptionPainted(item, RenderContext.SELECTED)) {
				final String info = this.renderer.getDescription( item );
				this.infoLabel.setText( info );
				// A blank description keeps the divider-free border so no lone separator line
				// appears.
				if (info.isBlank()) {
					this.titleLabel.setBorder( this.emptyInfoTitleBorder );
				} else {
					this.titleLabel.setBorder( this.nonEmptyInfoTitleBorder );
				}
			} else {
				this.infoLabel.setText( "" );
				this.titleLabel.setBorder( this.emptyInfoTitleBorder );
			}
			// Editable and hovered gets the hover icon, editable only gets the UIPreHoverIcon
			// variant, otherwise the label shows no icon.
			if (this.renderer.isEditable( item, RenderContext.SELECTED) &&
					this.renderer.isHoveringEdit(item, RenderContext.SELECTED)) {
				this.editIconLabel.setIcon( this.icons.get(RenderContext.SELECTED).hoverEdit );
			} else if (this.renderer.isEditable( item, RenderContext.SELECTED)) {
				this.editIconLabel.setIcon( this.icons.get(RenderContext.SELECTED).edit );
			} else {
				this.editIconLabel.setIcon( null );
			}
			if (this.renderer.isRemovable( item, RenderContext.SELECTED) &&
					this.renderer.isHoveringRemove( item, RenderContext.SELECTED)) {
				this.removeIconLabel.setIcon( this.icons.get(RenderContext.SELECTED).hoverRemove );
			} else if (this.renderer.isRemovable( item, RenderContext.SELECTED)) {
				this.removeIconLabel.setIcon( this.icons.get(RenderContext.SELECTED).remove );
			} else {
				this.removeIconLabel.setIcon( null );
			}
			// Partial selection takes precedence over selection, so a partially selected item
			// always gets a dashed border; hover only picks the variant within each case.
			final boolean hover = this.renderer.isHoverItem(item);
			if (this.renderer.isPartiallySelected(item)) {
				this.setBorder( hover ? this.partiallySelectedHoverBorder : this.partiallySelectedBorder );
			} else if ( selected ) {
				this.setBorder( hover ? this.selectedHoverBorder : this.selectedBorder );
			} else {
				this.setBorder( hover ? this.unselectedHoverBorder : this.unselectedBorder );
			}
		},
		() -> {
			// The placeholder resets title, description, both icons and the border so nothing from
			// the previous row remains.
			this.titleLabel.setText( "Loading..." );
			this.titleLabel.setIcon( null );
			this.titleLabel.setIcon( null );
			this.titleLabel.setBorder( this.emptyInfoTitleBorder );
			this.infoLabel.setText( "" );
			this.editIconLabel.setIcon( null );
			this.removeIconLabel.setIcon( null );
			this.setBorder( this.unselectedBorder );
		}
		);
		// Returns the shared panel; it is overwritten by the next call, so callers paint it right
		// away rather than keep it.
		return this;
	}

	/**
	 * Rebuilds where the edit icon sits inside the list cell at index, for hit-testing; empty when
	 * the value is not loaded or the item is not editable in the SELECTED context.
	 */
	public Optional<Rectangle> getEditRect( JList<ChecklistItem<?,T>> list, ChecklistItem<?, T> row, int index ) {
		final T item = row.getValue().orElse( null );
		if (item != null && this.renderer.isEditable( item, RenderContext.SELECTED )) {
			// index must name an existing row of list for the cell bounds to be usable.
			final Rectangle cellRect = list.getCellBounds( index, index );
			final int w = this.icons.get(RenderContext.SELECTED).editWidth;
			final int h = this.icons.get(RenderContext.SELECTED).editHeight;
			final int borderPadsW = 7;
			final int borderPadsH = 5;
			final int removeWidth;
			// A shown remove icon is docked at the far right, so the edit icon starts one
			// remove-width further left.
			if (this.renderer.isRemovable( item, RenderContext.SELECTED)) {
				removeWidth = this.icons.get(RenderContext.SELECTED).removeWidth + w;
			} else {
				removeWidth = w;
			}
			final int right = (cellRect.x + cellRect.width);
			// Example: cell x 0, width 300, edit 18 wide, remove 20 wide and removable gives
			// removeWidth 38 and x = 300 - 38 - 7 = 255; y is the cell top plus 5.
			final int x = right - removeWidth - borderPadsW;
			final int y = cellRect.y + borderPadsH;
			return Optional.of( new Rectangle(x, y, w, h));
		} else {
			return Optional.empty();
		}
	}
	
	/**
	 * The remove icon is rightmost, so only its own width is subtracted; with a 300-wide cell at x
	 * 0 and a 20-wide icon, x = 300 - 20 - 7 = 273.
	 */
	public Optional<Rectangle> getRemoveRect( JList<T> list, ChecklistItem<?, T> row, int index ) {
		final T item = row.getValue().orElse( null );
		if (item != null && this.renderer.isRemovable( item, RenderContext.SELECTED )) {
			final Rectangle cellRect = list.getCellBounds( index, index );
			final int w = this.icons.get(RenderContext.SELECTED).removeWidth;
			final int h = this.icons.get(RenderContext.SELECTED).removeHeight;
			final int borderPadsW = 7;
			final int borderPadsH = 5;
			final int right = (cellRect.x + cellRect.width);
			final int x = right - w - borderPadsW;
			final int y = cellRect.y + borderPadsH;
			return Optional.of( new Rectangle(x, y, w, h));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean selected, boolean hasFocus, int rowIndex, int columnIndex ) {
		// Sanity check
		if ( table.getRowHeight() != 36 ) {
			// Every table using this renderer ends up with 36-pixel rows; the check avoids calling
			// setRowHeight, which relayouts the table, on every painted cell.
			table.setRowHeight( 36 );
		}
		// value must be a non-null ChecklistItem; the cast checks only the raw type, not its
		// parameters.
		@SuppressWarnings("unchecked")
		final ChecklistItem<?,T> row = (ChecklistItem<?,T>) value;
		row.getValue().ifPresentOrElse( 
				item -> {
					this.titleLabel.setIcon( this.renderer.getIcon(item));
					this.titleLabel.setText( this.renderer.getTitle(item));
					// Same content rules as the list path, but every query uses the CHECKLIST
					// context.
					if (this.renderer.isDescriptionPainted(item, RenderContext.CHECKLIST)) {
						final String info = this.renderer.getDescription( item );
						this.infoLabel.setText( info );
						if (info.isBlank()) {
							this.titleLabel.setBorder( this.emptyInfoTitleBorder );
						} else {
							this.titleLabel.setBorder( this.nonEmptyInfoTitleBorder );
						}
					} else {
						this.infoLabel.setText( "" );
						this.titleLabel.setBorder( this.emptyInfoTitleBorder );
					}
					if (this.renderer.isEditable( item, RenderContext.CHECKLIST) &&
							this.renderer.isHoveringEdit(item, RenderContext.CHECKLIST)) {
						this.editIconLabel.setIcon( this.icons.get(RenderContext.CHECKLIST).hoverEdit );
					} else if (this.renderer.isEditable( item, RenderContext.CHECKLIST)) {
						this.editIconLabel.setIcon( this.icons.get(RenderContext.CHECKLIST).edit );
					} else {
						this.editIconLabel.setIcon( null );
					}
					if (this.renderer.isRemovable( item, RenderContext.CHECKLIST) &&
							this.renderer.isHoveringRemove( item, RenderContext.CHECKLIST)) {
						this.removeIconLabel.setIcon( this.icons.get(RenderContext.CHECKLIST).hoverRemove );
					} else if (this.renderer.isRemovable( item, RenderContext.CHECKLIST)) {
						this.removeIconLabel.setIcon( this.icons.get(RenderContext.CHECKLIST).remove );
					} else {
						this.removeIconLabel.setIcon( null );
					}
					final boolean hover = this.renderer.isHoverItem(item);
					if (this.renderer.isPartiallySelected(item)) {
						this.setBorder( hover ? this.partiallySelectedHoverBorder : this.partiallySelectedBorder );
					} else if ( row.isSelected() ) {
						this.setBorder( hover ? this.selectedHoverBorder : this.selectedBorder );
					} else {
						this.setBorder( hover ? this.unselectedHoverBorder : this.unselectedBorder );
					}
				},
				() -> {
					this.titleLabel.setText( "Loading..." );
					this.titleLabel.setIcon( null );
					this.titleLabel.setIcon( null );
					this.titleLabel.setBorder( this.emptyInfoTitleBorder );
					this.infoLabel.setText( "" );
					this.editIconLabel.setIcon( null );
					this.removeIconLabel.setIcon( null );
					this.setBorder( this.unselectedBorder );
				}
		);
		return this;
	}

	/**
	 * Takes the item directly along with view indices, so a sorted or reordered table must pass
	 * view coordinates; empty for a null or non-editable item.
	 */
	public Optional<Rectangle> getEditRect( 
			JTable table,
			T item,
			int viewRowIndex,
			int viewColumnIndex ) {
		if (item != null && this.renderer.isEditable( item, RenderContext.CHECKLIST )) {
			// Including spacing makes the rectangle cover the whole cell slot, matching the area
			// the panel is painted into.
			final Rectangle cellRect = table.getCellRect( viewRowIndex, viewColumnIndex, true );
			final int w = this.icons.get(RenderContext.CHECKLIST).editWidth;
			final int h = this.icons.get(RenderContext.CHECKLIST).editHeight;
			final int borderPadsW = 7;
			final int borderPadsH = 5;
			final int removeWidth;
			if (this.renderer.isRemovable( item, RenderContext.CHECKLIST)) {
				removeWidth = this.icons.get(RenderContext.CHECKLIST).removeWidth + w;
			} else {
				removeWidth = w;
			}
			final int right = (cellRect.x + cellRect.width);
			// Same arithmetic as the list version: the right edge minus the icon widths minus 7,
			// top plus 5.
			final int x = right - removeWidth - borderPadsW;
			final int y = cellRect.y + borderPadsH;
			return Optional.of( new Rectangle(x, y, w, h));
		} else {
			return Optional.empty();
		}
	}
	
	public Optional<Rectangle> getRemoveRect( 
			JTable table,
			T item,
			int viewRowIndex,
			int viewColumnIndex ) {
		// Mirrors the list getRemoveRect with the CHECKLIST icon set and the table's cell
		// rectangle.
		if (item != null && this.renderer.isRemovable( item, RenderContext.CHECKLIST )) {
			final Rectangle cellRect = table.getCellRect( viewRowIndex, viewColumnIndex, true );
			final int w = this.icons.get(RenderContext.CHECKLIST).removeWidth;
			final int h = this.icons.get(RenderContext.CHECKLIST).removeHeight;
			final int borderPadsW = 7;
			final int borderPadsH = 5;
			final int right = (cellRect.x + cellRect.width);
			final int x = right - w - borderPadsW;
			final int y = cellRect.y + borderPadsH;
			return Optional.of( new Rectangle(x, y, w, h));
		} else {
			return Optional.empty();
		}
	}

	// This panel is only used as a stamp for painting cells, so repaints
	// and most property change notifications are suppressed.
	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#isOpaque()
	 */
	@Override
	public boolean isOpaque() {
		// Always reported opaque whatever setOpaque was given, so Swing paints nothing behind the
		// stamp.
		return true;
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#repaint(long, int, int, int, int)
	 */
	@Override
	public void repaint( long tm, int x, int y, int width, int height ) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#repaint(java.awt.Rectangle)
	 */
	@Override
	public void repaint( Rectangle r ) {
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#repaint()
	 */
	@Override
	public void repaint() {
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
		// Forwards only text, labelFor and displayedMnemonic changes, plus font, foreground or
		// scale changes that differ while an HTML view is attached under the BasicHTML client key;
		// every other notification caused by reuse is dropped.
		if ((propertyName ==  "text")
				|| propertyName == "labelFor"
				|| propertyName == "displayedMnemonic"
				|| ((isScaleChanged(propertyName, oldValue, newValue) || propertyName == "font" || propertyName == "foreground")
						&& oldValue != newValue
						&& getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey) != null)) {

			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#firePropertyChange(java.lang.String, boolean, boolean)
	 */
	@Override
	public void firePropertyChange( String propertyName, boolean oldValue, boolean newValue ) {
	}

	/**
	 * Returns true if a graphics configuration change alters the default transform.
	 */
	public boolean isScaleChanged( String name, Object oldValue, Object newValue ) {
		// Only a graphicsConfiguration change between two different objects is examined; the
		// answer is true when their default transforms differ, a null configuration counting as a
		// null transform.
		if (oldValue != newValue  &&
				"graphicsConfiguration".equals(name)) {

			GraphicsConfiguration newGC = (GraphicsConfiguration)oldValue;
			GraphicsConfiguration oldGC = (GraphicsConfiguration)newValue;

			AffineTransform newTx = (newGC != null)
					? newGC.getDefaultTransform() : null;
					AffineTransform oldTx = (oldGC != null)
					? oldGC.getDefaultTransform() : null;

					return !Objects.equals(newTx, oldTx);
		}
		return false;
	}

	/**
	 * Border that fills its whole bounds with a background paint and then strokes a rounded
	 * outline with corner arcs of 5 over it.
	 */
	private static final class RoundedBorder implements Border {

		private final Insets insets;
		private final Paint paint;
		private final Paint backgroundPaint;
		private final Stroke stroke;

		public RoundedBorder( int thickness, Paint borderColor, Paint bgColor ) {
			// Solid stroke whose width equals the thickness.
			this( thickness, borderColor, bgColor, new BasicStroke( thickness ) );
		}

		public RoundedBorder( int thickness, Paint borderColor, Paint bgColor, float[] dash, float dashPhase ) {
			// Dashed stroke with square caps, miter joins and a miter limit of 10.
			this( thickness, borderColor, bgColor, new BasicStroke( thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash, dashPhase ) );
		}	

		private RoundedBorder( int thickness, Paint borderColor, Paint bgColor, Stroke stroke ) {
			this.paint = borderColor;
			this.backgroundPaint = bgColor;
			// Insets equal the stroke thickness on every side.
			this.insets = new Insets( thickness, thickness, thickness, thickness );
			this.stroke = stroke;
		}

		@Override
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setPaint( this.backgroundPaint );
			// Fill first so the outline stroke stays on top of the background.
			g2.fillRoundRect( x, y, width, height, 5, 5 );
			g2.setStroke( this.stroke );
			g2.setPaint( this.paint );
			g2.drawRoundRect( x, y, width, height, 5, 5 );
		}

		@Override
		public Insets getBorderInsets( Component c ) {
			return this.insets;
		}

		@Override
		public boolean isBorderOpaque() {
			// Not opaque because the rounded corners leave the corners of the bounding rectangle
			// unpainted.
			return false;
		}
	}
}
