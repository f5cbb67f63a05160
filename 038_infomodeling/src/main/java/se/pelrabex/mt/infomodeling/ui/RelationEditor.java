/*
 * A popup for one relation edge with a check box for each end symbol. Each box shows that symbol's
 * title and icon and is checked when the relation is required for that symbol. Nothing is written
 * while the boxes change. On confirm or hide, saveChanges copies any differing box state into the
 * relation and then saves the whole InfoModel on a SwingWorker thread. Cancel reverts the model in
 * the background instead, and remote-change conflicts during save are passed to
 * RemoteChangeHandler.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.EntityRelation;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.RemoteChangeHandler;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.search.UIIconCheckBox;

public class RelationEditor extends UIPopup  {

	private InfoModel model;
	/**
	 * The edge's from and to symbols drive the two check boxes.
	 */
	private EntityRelation relation;
	private JCheckBox cbFrom;
	private JCheckBox cbTo;
	private JLabel lblTitle;

	/**
	 * initComponents creates both boxes as UIIconCheckBox, which the casts below rely on. The From
	 * and To texts it sets are replaced here with the symbol titles.
	 */
	public RelationEditor(java.awt.Frame parent, InfoModel model, EntityRelation relation, DrawableIconFactory iconFactory) {
		super(parent, true, true);
		this.model = model;
		this.relation = relation;
		initComponents();
		setTitle(Babel.getInstance().getString("RelationEditor.title"));
		cbFrom.setText(relation.getEdge().getFrom().getSymbol().getTitle());
		((UIIconCheckBox)cbFrom).setStaticIcon(
			iconFactory.createDrawableIcon(relation.getEdge().getFrom().getSymbol().getVariant(), new Dimension(16, 16))
		);
		// The initial state mirrors the relation, and saveChanges compares the box against the
		// relation again before writing.
		cbFrom.setSelected(relation.isRequired(relation.getEdge().getFrom().getSymbol()));
		cbTo.setText(relation.getEdge().getTo().getSymbol().getTitle());
		((UIIconCheckBox)cbTo).setStaticIcon(
			iconFactory.createDrawableIcon(relation.getEdge().getTo().getSymbol().getVariant(), new Dimension(16, 16))
		);
		cbTo.setSelected(relation.isRequired(relation.getEdge().getTo().getSymbol()));
	}

	@Override
	protected void onCancel() {
		// Reverts the model in the background. Any failure is rethrown on the event thread,
		// wrapped in a RuntimeException.
		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				model.revertChanges();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.execute();
	}

	@Override
	protected void onHide() {
		saveChanges();
	}

	@Override
	protected void onConfirm() {
		saveChanges();
	}

	/**
	 * Writes box states into the relation on the event thread, then saves the model in the
	 * background. Only an enabled box whose state differs from the relation calls setRequired. For
	 * example, if the from end is required and its box is still checked, the relation is left
	 * alone.
	 */
	void saveChanges() {
		MTCompleteSymbol from = relation.getEdge().getFrom().getSymbol();
		MTCompleteSymbol to = relation.getEdge().getTo().getSymbol();
		if (cbFrom.isEnabled() && cbFrom.isSelected() != relation.isRequired(from)) {
			relation.setRequired(from, cbFrom.isSelected());
		}
		if (cbTo.isEnabled() && cbTo.isSelected() != relation.isRequired(to)) {
			relation.setRequired(to, cbTo.isSelected());
		}
		// model.save runs even when neither box changed.
		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				model.save();
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					// get reports failures as an ExecutionException, so its cause is inspected.
					// Anything but a remote-change conflict is rethrown.
					if (!(e.getCause() instanceof MTRemoteChangeException)) { throw new RuntimeException(e); }
					new RemoteChangeHandler().handleError((MTRemoteChangeException) e.getCause(), RelationEditor.this);
				}
			}
			
		}.execute();
	}

	/**
	 * Stacks the label above the two icon check boxes. pack then sizes the popup, with 242 as the
	 * label's preferred width.
	 */
	private void initComponents() {
        lblTitle = new JLabel();
        cbFrom = new UIIconCheckBox();
        cbTo = new UIIconCheckBox();

        // The popup is disposed when its window is closed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        lblTitle.setText(Babel.getInstance().getString("RelationEditor.requiredRelation"));
        cbFrom.setText("From");
        cbTo.setText("To");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(cbFrom, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbTo, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblTitle, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbFrom)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbTo)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

}
