/*
 * Edits a URL-valued metadata entry as a 32-pixel icon button that opens a repository image
 * chooser below itself. The chosen URL is kept in url, which getCurrentValue returns and
 * updateCurrentValue replaces, and each change of url also resets the button icon. iconSelected
 * records that the chooser was confirmed at least once. setValidationResult tints the button and
 * swaps its tooltip depending on whether validation succeeded.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ImageEditor extends MetaDataEditor<URL> {
    private final JButton btn;
    private final MTRepository repository;
    private final Color defaultBackground;
    /**
     * Becomes true on any confirm, even when the chooser reports no new URL, and is not set back
     * to false anywhere here.
     */
    private boolean iconSelected;
    private URL url;

    ImageEditor(Document document,
                MetaData<URL> metaData, MTRepository repository,
                BiConsumer<MetaDataEditor, Boolean> invalidator, Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        this.repository = repository;
        btn = new JButton();
        url = this.data.getData();
        // Captured before any tinting, so a failed validation can restore the look-and-feel
        // background.
        defaultBackground = btn.getBackground();
        iconSelected = false;
        btn.setName("ImageChooserButton");
        init();
    }

    @Override
    void updateCurrentValue(URL data) {
        url = data;
        btn.setIcon(new HiDpiIcon(url));
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
        // Success shows the standard icon tooltip on an orange background; any other result shows
        // its validation message on the original background.
        if (vr instanceof ValidationResult.SuccessValidation) {
            btn.setToolTipText(ResourceBundle.getBundle("DocumentEditorStrings").getString("DocumentPanel.icon"));
            btn.setBackground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        } else {
            btn.setToolTipText(vr.getValidationMessage());
            btn.setBackground(defaultBackground);
        }
    }

    @Override
    protected URL getCurrentValue() {
        return url;
    }

    private void init() {
        btn.setAction(new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectIcon();
            }
        });
        btn.setIcon(new HiDpiIcon(this.data.getData()));
        btn.setToolTipText(ResourceBundle.getBundle("DocumentEditorStrings").getString("DocumentPanel.icon"));
        btn.setBorderPainted(false);
        if (!this.data.getType().isEditable(document)) {
            btn.setEnabled(false);
        }
        setLayout(new MigLayout("fill, ins 0",
                "[]",
                "[]"
        ));
        // The w 32! and h 32! constraints fix the button at 32x32 pixels whatever the icon size.
        add(btn, "cell 0 0, w 32!, h 32!");
    }

    private void selectIcon() {
        // A new chooser is built on every click and is given the current url and the repository
        // passed to the constructor.
        UIImageChooser chooser = new UIImageChooser(repository, 16, url, UIImageChooser.ImageTag.DOCUMENTS) {
            @Override
            protected void onConfirm() {
                // The image URL may be empty if nothing changed
                getImageURL().ifPresent(url -> {
                    ImageEditor.this.url = url;
                    btn.setIcon(new HiDpiIcon(url));
                });
                iconSelected = true;
            }

            @Override
            protected void onCancel() {

            }

            @Override
            protected void onHide() {

            }
        };
        chooser.setPreferredArrowDirection(ShapeTools.Direction.UP_LEFT);
        // The popup is anchored at the bottom centre of the button; for the fixed 32x32 button
        // that is point (16, 32), with the arrow pointing up-left.
        chooser.show(btn, btn.getWidth() / 2, btn.getHeight());
    }

    public boolean getIconSelected() {
        return iconSelected;
    }

    @Override
    public int getPreferredLabelWidth() {
        return 0;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
    }
}
