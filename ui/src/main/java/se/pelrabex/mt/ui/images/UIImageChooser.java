package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A popup for choosing an image: the images of the repository on the first page, and a page of
 * bundled icons for each tag.
 */
public abstract class UIImageChooser extends UIPopup {

    /**
     * A set of bundled icons, shown as one page of the chooser.
     */
    public enum ImageTag {
        BREAKDOWNS("nav_down_red.png", "arrow_down_red.png", "arrow_down_blue.png", "sort_down.png",
                "view.png", "nav_down_blue.png", "down_plus.png", "sort_down1.png", "arrow_down_green.png",
                "navigate_close.png", "navigate_close1.png", "view_2.png", "arrow2_down_red.png",
                "nav_down_yellow.png", "nav_down_green.png", "nav_down_green1.png", "breakdown.png"),
        DOCUMENTS("word.png", "document.png", "document1.png", "document2.png", "printer_2.png",
                "printer_3.png", "printer_4.png", "printer_5.png", "printer_6.png", "printer.png"),
        INFORMATION("scroll_information.png", "document_plain_red.png", "symbol_exclamationmark.png",
                "document_notebook.png", "document_information.png", "scroll.png", "information.png",
                "text.png", "paperclip.png", "document_text.png", "notebook.png", "view.png",
                "document_plain_blue.png", "document1.png", "document_plain_yellow.png", "note.png",
                "document.png", "about.png", "document_view.png", "scroll2.png", "view_2.png",
                "document2.png", "information2.png", "text_binary.png", "document_info.png",
                "document_plain_green.png", "add2.png", "document_plain.png", "notebook2.png", "add.png",
                "document_dirty.png", "note_plain.png", "symbol_sum.png", "text_sum.png",
                "text_formula.png", "pencil.png"),
        LAYERS("back.png", "eye_2.png", "funnel.png", "front_2.png", "element_copy_2.png", "front.png",
                "element_copy.png", "funnel_2.png", "back_2.png", "eye.png", "layers.png");

        private final List<String> iconNames;

        ImageTag(String... iconNames) {
            this.iconNames = List.of(iconNames);
        }

        List<String> getIconNames() {
            return iconNames;
        }
    }

    private static final int DEFAULT_SIZE = 16;

    private final URL initialImage;
    private final JTabbedPane pages = new JTabbedPane();
    private final List<ImageSource> sources = new ArrayList<>();

    /**
     * A chooser with the repository's images and pages for the given tags, at 16 pixels.
     *
     * @param repository the repository whose images are offered
     * @param selectedImage the image chosen at the start, or null
     * @param tags the tags to show pages for
     */
    public UIImageChooser(MTRepository repository, URL selectedImage, ImageTag... tags) {
        this(repository, null, selectedImage, null, tags);
    }

    /**
     * @param repository the repository whose images are offered
     * @param size the size of the images, or null for 16 pixels
     * @param selectedImage the image chosen at the start, or null
     * @param selectedTag the tag whose page is shown first, or null for the repository's page; it
     *                    gets a page even if it is not among the tags
     * @param tags further tags to show pages for
     */
    public UIImageChooser(MTRepository repository, Integer size, URL selectedImage, ImageTag selectedTag,
            ImageTag... tags) {
        super(null, true, true);
        this.initialImage = selectedImage;
        int iconSize = size == null ? DEFAULT_SIZE : size;

        addSource(new ImagePanel(this::setBusy, repository, selectedImage, size));
        Set<ImageTag> shown = new LinkedHashSet<>();
        if (selectedTag != null) {
            shown.add(selectedTag);
        }
        shown.addAll(Arrays.asList(tags));
        for (ImageTag tag : ImageTag.values()) {
            if (shown.contains(tag)) {
                TagSource source = new TagSource(tag, iconSize);
                addSource(source);
                source.setSelectedImage(selectedImage);
                if (tag == selectedTag) {
                    pages.setSelectedComponent(source.getUIComponent());
                }
            }
        }
        setLayout(new BorderLayout());
        add(pages, BorderLayout.CENTER);
        setPreferredSize(new Dimension(460, 380));
    }

    private void addSource(ImageSource source) {
        sources.add(source);
        pages.addTab(source.getSourceName(), source.getUIComponent());
    }

    private ImageSource currentSource() {
        int index = pages.getSelectedIndex();
        return index < 0 ? null : sources.get(index);
    }

    /**
     * @return the image chosen on the current page, or null if none is chosen
     */
    public URL getSelectedImage() {
        ImageSource source = currentSource();
        return source == null ? null : source.getSelectedImage();
    }

    /**
     * @return the image chosen on the current page, or empty if none is chosen or it is the
     *         image the chooser started with
     */
    public Optional<URL> getImageURL() {
        ImageSource source = currentSource();
        URL url = source == null ? null : source.getSelectedImage();
        if (url == null || (initialImage != null && Objects.equals(url.toExternalForm(), initialImage.toExternalForm()))) {
            return Optional.empty();
        }
        return Optional.of(url);
    }

    @Override
    protected boolean isInputValid() {
        ImageSource source = currentSource();
        return source != null && source.isInputValid();
    }

    @Override
    public void dispose() {
        sources.forEach(ImageSource::dispose);
        super.dispose();
    }

    /**
     * A page of the bundled icons of one tag, served by the "icon:" scheme.
     */
    private static class TagSource implements ImageSource {

        private final ImageTag tag;
        private final int size;
        private final DefaultListModel<String> model = new DefaultListModel<>();
        private final JList<String> list = new JList<>(model);
        private final JScrollPane scrollPane = new JScrollPane(list);

        TagSource(ImageTag tag, int size) {
            this.tag = tag;
            this.size = size;
            // An icon that is listed twice is shown once.
            new LinkedHashSet<>(tag.getIconNames()).forEach(model::addElement);
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            list.setVisibleRowCount(-1);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer((l, name, index, selected, focus) -> {
                JLabel label = new JLabel(new HiDpiIcon(url(name)));
                label.setToolTipText(name);
                label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                label.setOpaque(true);
                label.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
                return label;
            });
            scrollPane.setBorder(null);
        }

        private URL url(String name) {
            return URLS.createURL("icon:t" + size + "/" + name);
        }

        @Override
        public String getSourceName() {
            return UIBabel.getInstance().getString("UIImageChooser.tag." + tag.name());
        }

        @Override
        public JComponent getUIComponent() {
            return scrollPane;
        }

        @Override
        public URL getSelectedImage() {
            String name = list.getSelectedValue();
            return name == null ? null : url(name);
        }

        @Override
        public void setSelectedImage(URL imageURL) {
            if (imageURL == null) {
                list.clearSelection();
                return;
            }
            String path = imageURL.toExternalForm();
            for (int i = 0; i < model.size(); i++) {
                if (path.equals(url(model.get(i)).toExternalForm())) {
                    list.setSelectedIndex(i);
                    list.ensureIndexIsVisible(i);
                    return;
                }
            }
        }

        @Override
        public boolean isInputValid() {
            return list.getSelectedIndex() >= 0;
        }

        @Override
        public void dispose() {
            // nothing held
        }
    }
}
