/*
 * Shows a dialog listing icons by image only, and returns the icon name the user confirms, or
 * null. chooseIcon builds the dialog, shows it, and reads the selectedIcon field once setVisible
 * returns. The OK and Cancel handlers set that field and dispose the dialog. With modal true,
 * setVisible blocks until one of them runs or the window is closed.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.IconStore;
import se.pelrabex.mt.ui.UIImageList;
import se.pelrabex.mt.ui.text.UITextRenderer;

public class IconChooser extends JDialog {

	/**
	 * With modal false, setVisible returns at once, so this returns the field's initial null.
	 */
	public static String chooseIcon(JDialog parent, boolean modal,
			List<String> icons, String selectedIcon) {
		IconChooser chooser = new IconChooser(parent, modal, icons, selectedIcon);
		chooser.setLocationRelativeTo(parent);
		chooser.setVisible(true);
		return chooser.selectedIcon;
	}

	private String selectedIcon;

	private UIImageList iconList;

	/**
	 * The selectedIcon parameter shadows the field, which stays null until OK is pressed.
	 */
	private IconChooser(final JDialog parent, boolean modal, final List<String> iconNames, final String selectedIcon) {
		super(parent, modal);
		// Must run first, because it creates the buttons and scroll pane used below; the default
		// labels it sets are replaced here.
		initComponents();

		btnCancel.setText(Babel.getInstance().getString("cancelButton.text"));
		btnOk.setText(Babel.getInstance().getString("okButton.text"));
		setTitle(Babel.getInstance().getString("IconChooser.title"));

		iconList = new UIImageList();
		iconList.setImageSize(new Dimension(16, 16));
		// The true flag makes the top byte the alpha, so the selection highlight is translucent.
		iconList.setSelectionBackground(new Color(0x77bdbfb6, true));
		iconList.setTextRenderer(new UITextRenderer() {

			@Override
			public String render(Object o) {
				// An empty label for every item leaves only the images visible.
				return "";
			}
		});

		DefaultListModel model = new DefaultListModel();
		for (String iconName : iconNames) {
			model.addElement(iconName);
			// Each name's image is registered before the model is set, so every item has a picture
			// when the list first paints.
			iconList.setImageFor(iconName, IconStore.getTinyIcon(iconName).getImage());
		}
		iconList.setModel(model);
		// Preselects the icon passed in, if it is among the names.
		iconList.setSelectedValue(selectedIcon, true);
		sp.setViewportView(iconList);
	}

	private void initComponents() {

		sp = new JScrollPane();
		btnCancel = new JButton();
		btnOk = new JButton();

		// Closing the window runs neither handler, so the result stays null, as with Cancel.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnOk.setText("Ok");
		btnOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnOkActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(sp, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup()
							.addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
				);
		// Gives both buttons the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(sp, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnCancel)
						.addComponent(btnOk))
					.addContainerGap())
				);

		pack();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		selectedIcon = null;
		dispose();
	}

	private void btnOkActionPerformed(ActionEvent evt) {
		// The model holds only the name strings, so the cast holds; with nothing selected the
		// result is null.
		selectedIcon = (String) iconList.getSelectedValue();
		dispose();
	}

	private JButton btnCancel;
	private JButton btnOk;
	private JScrollPane sp;

}
