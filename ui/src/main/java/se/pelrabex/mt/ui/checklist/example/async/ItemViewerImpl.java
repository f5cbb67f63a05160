package se.pelrabex.mt.ui.checklist.example.async;

import javax.swing.Icon;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the example subscribers with their name, a person icon and their number.
 */
class ItemViewerImpl implements UIChecklistItemViewer<DAOImpl> {

    private final Icon icon = new HiDpiIcon(ItemViewerImpl.class.getResource("/icons/small/user.png"));

    @Override
    public String getTitle(DAOImpl item) {
        return item.getTitle();
    }

    @Override
    public Icon getIcon(DAOImpl item) {
        return icon;
    }

    @Override
    public String getDescription(DAOImpl item) {
        return "#" + item.getID();
    }
}
