package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.text.UITextRenderer;

/**
 * A list that shows its values as a wrapping grid of images, each with a caption below. The image
 * of a value is set with {@link #setImageFor(Object, Image)} and drawn at the image size; the
 * caption comes from the text renderer.
 */
public class UIImageList extends JList<Object> {

    private static final int PADDING = 4;

    private final Map<Object, Image> images = new HashMap<>();
    private Dimension imageSize = new Dimension(32, 32);
    private UITextRenderer textRenderer = o -> o == null ? "" : o.toString();

    public UIImageList() {
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(-1);
        setCellRenderer(new ImageCellRenderer());
    }

    /**
     * @param size the size every image is drawn at
     */
    public void setImageSize(Dimension size) {
        this.imageSize = new Dimension(size);
        revalidate();
        repaint();
    }

    public void setTextRenderer(UITextRenderer textRenderer) {
        this.textRenderer = textRenderer;
        repaint();
    }

    /**
     * @param value a value of the model
     * @param image the image shown for it, or null for none
     */
    public void setImageFor(Object value, Image image) {
        if (image == null) {
            images.remove(value);
        } else {
            images.put(value, image);
        }
        repaint();
    }

    private class ImageCellRenderer extends JPanel implements ListCellRenderer<Object> {

        private final JLabel imageLabel = new JLabel();
        private final JLabel textLabel = new JLabel();
        private Image image;

        ImageCellRenderer() {
            super(new BorderLayout(0, 2));
            setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            textLabel.setHorizontalAlignment(SwingConstants.CENTER);
            imageLabel.setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    if (image != null) {
                        g.drawImage(image, x, y, imageSize.width, imageSize.height, null);
                    }
                }

                @Override
                public int getIconWidth() {
                    return imageSize.width;
                }

                @Override
                public int getIconHeight() {
                    return imageSize.height;
                }
            });
            add(imageLabel, BorderLayout.CENTER);
            add(textLabel, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            image = images.get(value);
            String text = textRenderer.render(value);
            textLabel.setText(text);
            textLabel.setVisible(text != null && !text.isEmpty());
            textLabel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setOpaque(true);
            return this;
        }
    }
}
