/*
 * Wraps whichever look and feel is installed when an instance is constructed, forwarding names,
 * layout style, error feedback and the initialize and uninitialize lifecycle to it. getDefaults
 * takes the wrapped look and feel's UIDefaults and overwrites colors, fonts, borders, icons and UI
 * delegate class names. Some entries go into that returned table and others go through
 * UIManager.put into the developer defaults, which outlive the look and feel and shadow table
 * entries with the same key. Disabled icons for ImageIcon and HiDpiIcon sources are built here by
 * redrawing the image at half opacity. Whether the root pane comes from FlatLaf or from the
 * project's own root pane UI is decided once per JVM, and both getDefaults and
 * getSupportsWindowDecorations read that cached answer. A base look and feel must already be
 * installed before construction, as main shows by installing the system look and feel first.
 */
package se.pelrabex.mt.ui.laf;

import com.formdev.flatlaf.ui.FlatRootPaneUI;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.custom.BasicOnOffButtonUI;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;

public class PelrabexLookAndFeel extends javax.swing.LookAndFeel {
    
    /**
     * Margin installed as Button.margin in getDefaults: 2 px top and bottom, 14 px left and right.
     * Being an InsetsUIResource marks it as look-and-feel supplied, so Swing's button UI may
     * replace it on updateUI, while a margin set by application code is left alone.
     */
    static final InsetsUIResource BUTTON_MARGIN = new InsetsUIResource(2, 14, 2, 14);
    /**
     * Package-visible; each side is one pixel smaller than BUTTON_MARGIN (1, 13, 1, 13 against 2,
     * 14, 2, 14).
     */
    static final InsetsUIResource DEFAULT_BUTTON_MARGIN = new InsetsUIResource(1, 13, 1, 13);
    
    /**
     * Public point sizes for other code to derive fonts from. The 14 pt default equals the size of
     * the standard font built in initComponentDefaults, and FONT_SIZE_MEDIUM is the size given to
     * the bold TitledBorder font there.
     */
    public static final float FONT_SIZE_DEFAULT = 14f;
    public static final float FONT_SIZE_TINY    = 11f;
    public static final float FONT_SIZE_SMALL   = 12f;
    
    public static final float FONT_SIZE_MEDIUM =  15f;
    public static final float FONT_SIZE_BIG = 16f;
    public static final float FONT_SIZE_HUGE = 18f;
    
    /**
     * A Java logical font family, which the runtime maps to a physical font; initComponentDefaults
     * uses the same family as a literal.
     */
    public static final String FONT_DEFAULT = "SansSerif";
    
    /**
     * Pixel width, used as the minimum width of option pane buttons.
     */
    public static final int BUTTON_WIDTH = 85;
    
    /**
     * The look and feel that was current at construction; every method here without its own logic
     * forwards to it, and getDefaults starts from its table.
     */
    private final LookAndFeel delegate;
    
    /**
     * Set to true after the first useFlatLafNativeRootPane call has computed its answer. It is
     * only read and written while holding the lock on useFlatLafNativeRootPane, which makes the
     * change visible to other threads.
     */
    private static boolean isNativeRootPaneInitialized = false;
    /**
     * Holds the cached root pane decision and also serves as the lock object for computing it.
     */
    private static final AtomicBoolean useFlatLafNativeRootPane = new AtomicBoolean(false);
    
    /**
     * Captures whatever look and feel is installed at construction. Every method without its own
     * logic forwards to it. Constructing this while another PelrabexLookAndFeel is installed
     * wraps it, and the overrides are then applied twice.
     */
    public PelrabexLookAndFeel() {
        this.delegate = UIManager.getLookAndFeel();
    }
    
    @Override
    public LayoutStyle getLayoutStyle() {
        return delegate.getLayoutStyle();
    }
    
    @Override
    public void provideErrorFeedback(Component cmpnt) {
        delegate.provideErrorFeedback(cmpnt);
    }
    
    @Override
    public Icon getDisabledIcon(JComponent component, Icon icon) {
        // Only ImageIcon and HiDpiIcon sources are handled locally. A null icon matches neither
        // test and goes to the delegate.
        if (!(icon instanceof ImageIcon) && !isHiDpiIcon(icon)) {
            return delegate.getDisabledIcon(component, icon);
        } else {
            // The half-opacity copy is wrapped as a UIResource so Swing treats it as look-and-feel
            // supplied, like the icons the base LookAndFeel.getDisabledIcon returns.
            return createUIResourceIcon(createDisabledIcon(icon));
        }
    }
    
    /**
     * Three cases. An ImageIcon is redrawn directly. A HiDpiIcon is first unwrapped reflectively
     * to its ImageIcon and redrawn with bicubic painting. Any other icon, including null, is
     * returned unchanged. A reflective failure surfaces as a RuntimeException from
     * hiDpiToImageIcon.
     */
    public static final Icon createDisabledIcon(Icon icon) {
        if (icon instanceof ImageIcon) {
            return createDisabledImageIcon((ImageIcon)icon, false);
        } else if (isHiDpiIcon(icon)) {
            return createDisabledImageIcon(hiDpiToImageIcon(icon), true);
        } else {
            return icon;
        }
    }
    
    /**
     * Returns an anonymous ImageIcon subclass whose image comes from createDisabledImage. The
     * anticipateScaling flag is captured by the subclass and checked on every paint.
     */
    public static final ImageIcon createDisabledImageIcon(ImageIcon icon, boolean anticipateScaling) {
        return new ImageIcon(createDisabledImage(icon.getImage())) {
            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                // If the original icon is a HiDpi-aware icon, the image here is
                // scaled later in super.paintIcon, so apply bicubic interpolation
                // up front.
                if (anticipateScaling) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                }
                super.paintIcon(c, g, x, y);
            }
        };
    }

    /**
     * A multi-resolution image with exactly two variants keeps both: each variant is redrawn at
     * half opacity and the pair is rebuilt in the same order, so variant 0 stays the base image.
     * For example, 16 px and 32 px variants give 16 px and 32 px half-transparent copies. A plain
     * image, or a multi-resolution image with any other number of variants, is passed whole to
     * createGrayImage, which produces a single image at the size it reports.
     */
    public static final Image createDisabledImage(Image image) {
        if (image instanceof MultiResolutionImage) {
            List<Image> imgs = ((MultiResolutionImage)image).getResolutionVariants();
            
            // Exactly two variants are expected here, which matches a base image plus one
            // higher-resolution image.
            if (imgs.size() == 2) {
                Image[] grayImgs = new Image[2];
                
                for (int i = 0; i < 2; i++) {
                    grayImgs[i] = createGrayImage(imgs.get(i));
                }
                
                return new BaseMultiResolutionImage(grayImgs[0], grayImgs[1]);
            }
        }

        return createGrayImage(image);
    }
    
    /**
     * Goes through the delegate, so the half-opacity copy built by getDisabledIcon here is not
     * used for selected disabled icons.
     */
    @Override
    public Icon getDisabledSelectedIcon(JComponent jc, Icon icon) {
        return delegate.getDisabledSelectedIcon(jc, icon);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getID() {
        return delegate.getID();
    }
    
    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public boolean getSupportsWindowDecorations() {
        // Decorations are offered only when the native root pane is off. A frame built after
        // JFrame.setDefaultLookAndFeelDecorated(true) then gets Swing-drawn decorations from
        // PelrabexRootPaneUI. With the native root pane it keeps its platform frame and
        // FlatRootPaneUI draws the title pane.
        return !useFlatLafNativeRootPane();
    }
    
    @Override
    public boolean isNativeLookAndFeel() {
        return delegate.isNativeLookAndFeel();
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return delegate.isSupportedLookAndFeel();
    }
    
    @Override
    public void initialize() {
        // When main replaces the delegate with this wrapper, UIManager.setLookAndFeel first
        // uninitializes the old look and feel, which is the delegate, and then calls this, so the
        // delegate is initialized again and stays live while wrapped.
        delegate.initialize();
    }
    
    @Override
    public void uninitialize() {
        delegate.uninitialize();
    }

    @Override
    public UIDefaults getDefaults() {
        // The delegate's table is edited in place and then returned. UIManager.setLookAndFeel
        // calls this after initialize and installs the result as the look-and-feel defaults.
        UIDefaults defaults = delegate.getDefaults();
        initComponentDefaults(defaults);
        return defaults;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
    
    /**
     * Matches on the simple class name only, so a class called HiDpiIcon in any package qualifies.
     * A null icon returns false.
     */
    private static boolean isHiDpiIcon(Icon icon) {
        return icon != null && icon.getClass().getSimpleName().equals("HiDpiIcon");
    }
    
    /**
     * Calls the public no-argument getImageIcon method reflectively, because the icon is only
     * known by its simple class name. Any reflective failure is rethrown unchecked and reaches
     * whoever asked for the disabled icon.
     */
    private static ImageIcon hiDpiToImageIcon(Icon icon) {
        try {
            Method m = icon.getClass().getMethod("getImageIcon");

            return (ImageIcon)m.invoke(icon);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * getWidth and getHeight return -1 while an image's size is not yet known. In that case the
     * original image is returned and shows at full opacity. Otherwise the image is drawn onto a
     * transparent ARGB buffer of the same size with SRC_OVER at alpha 0.5. For a 16x16 opaque
     * icon, each pixel keeps its color and its alpha drops from 255 to about 128; no color
     * conversion takes place.
     */
    private static Image createGrayImage(Image img) {
        int width = img.getWidth(null);
        int height = img.getHeight(null);

        if (width == -1 || height == -1) {
            return img;
        }

        BufferedImage bImg = new BufferedImage(img.getWidth(null),
                img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bImg.createGraphics();
        float transparency = 0.5f;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                transparency));
        g.drawImage(img, 0, 0, null);
        // Releases the Graphics created for the buffer; the buffer keeps the drawn pixels.
        g.dispose();

        return bImg;
    }

    
    /**
     * Writes to two stores. UIManager.put entries are developer defaults: they persist across look
     * and feel changes and take precedence over table entries with the same key. defaults.put
     * entries go into the delegate's table returned by getDefaults. The FontUIResource loop runs
     * after the fixed font list, and the font entries placed in the table later are not touched by
     * it.
     */
    private void initComponentDefaults(UIDefaults defaults) {
        // A plain Font, not a FontUIResource. LookAndFeel.installColorsAndFont only replaces a
        // component font that is null or a UIResource, so once a component gets this font it keeps
        // it across later updateUI calls. Its family and size match FONT_DEFAULT and
        // FONT_SIZE_DEFAULT.
        Font standardFont = new Font("SansSerif", Font.PLAIN, 14);
        
        // If a Runnable is stored under this UIManager key, it runs every time the defaults are
        // built, before any override below. A value of another type fails the cast with a
        // ClassCastException.
        Runnable r = (Runnable)UIManager.get("use.javafx");
        if (r != null) {
            r.run();
        }
        
        // Default foreground colors for all components.
        UIManager.put("Button.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Button.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("CheckBox.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("CheckBoxMenuItem.acceleratorForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("CheckBoxMenuItem.acceleratorSelectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("CheckBoxMenuItem.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("CheckBoxMenuItem.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("CheckBoxMenuItem.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ColorChooser.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ComboBox.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("ComboBox.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ComboBox.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("EditorPane.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("EditorPane.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("EditorPane.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("EditorPane.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("FormattedTextField.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("FormattedTextField.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("FormattedTextField.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("FormattedTextField.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("InternalFrame.activeTitleForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("InternalFrame.inactiveTitleForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Label.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("Label.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("List.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("List.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Menu.acceleratorForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Menu.acceleratorSelectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Menu.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("Menu.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuBar.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("MenuBar.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuBar.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuItem.acceleratorForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuItem.acceleratorSelectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuItem.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("MenuItem.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("MenuItem.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("OptionPane.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("OptionPane.messageForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Panel.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PasswordField.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PasswordField.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PasswordField.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PasswordField.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PopupMenu.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("PopupMenu.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ProgressBar.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ProgressBar.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("RadioButton.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("RadioButtonMenuItem.acceleratorForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("RadioButtonMenuItem.acceleratorSelectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("RadioButtonMenuItem.disabledForeground", UIColorScheme.PELRABEX_TEXT_DISABLED_COLOR);
        UIManager.put("RadioButtonMenuItem.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("RadioButtonMenuItem.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ScrollBar.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ScrollPane.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        // Separators take the border color rather than the text color used for the surrounding
        // foreground keys.
        UIManager.put("Separator.foreground", UIColorScheme.PELRABEX_BORDER_COLOR);
        UIManager.put("Slider.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Spinner.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TabbedPane.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Table.focusCellForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Table.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Table.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TableHeader.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextArea.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextArea.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextArea.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextArea.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextField.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextField.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextField.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextField.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextPane.caretForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextPane.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextPane.inactiveForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("TextPane.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ToggleButton.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ToolBar.dockingForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ToolBar.floatingForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ToolBar.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("ToolTip.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Tree.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Tree.selectionForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Tree.textForeground", UIColorScheme.PELRABEX_TEXT_COLOR);
        UIManager.put("Viewport.foreground", UIColorScheme.PELRABEX_TEXT_COLOR);
        
        // Setup fonts.
        // Default fonts for all components.
        UIManager.put("Button.font", standardFont);
        UIManager.put("CheckBox.font", standardFont);
        UIManager.put("CheckBoxMenuItem.acceleratorFont", standardFont);
        UIManager.put("CheckBoxMenuItem.font", standardFont);
        UIManager.put("ColorChooser.font", standardFont);
        UIManager.put("ComboBox.font", standardFont);
        UIManager.put("EditorPane.font", standardFont);
        UIManager.put("FormattedTextField.font", standardFont);
        UIManager.put("IconButton.font", standardFont);
        UIManager.put("InternalFrame.optionDialogTitleFont", standardFont);
        UIManager.put("InternalFrame.paletteTitleFont", standardFont);
        UIManager.put("InternalFrame.titleFont", standardFont);
        UIManager.put("Label.font", standardFont);
        UIManager.put("List.font", standardFont);
        UIManager.put("Menu.acceleratorFont", standardFont);
        UIManager.put("Menu.font", standardFont);
        UIManager.put("MenuBar.font", standardFont);
        UIManager.put("MenuItem.acceleratorFont", standardFont);
        UIManager.put("MenuItem.font", standardFont);
        UIManager.put("OptionPane.buttonFont", standardFont);
        UIManager.put("OptionPane.font", standardFont);
        UIManager.put("OptionPane.messageFont", standardFont);
        UIManager.put("Panel.font", standardFont);
        UIManager.put("PasswordField.font", standardFont);
        UIManager.put("PopupMenu.font", standardFont);
        UIManager.put("ProgressBar.font", standardFont);
        UIManager.put("RadioButton.font", standardFont);
        UIManager.put("RadioButtonMenuItem.acceleratorFont", standardFont);
        UIManager.put("RadioButtonMenuItem.font", standardFont);
        UIManager.put("ScrollPane.font", standardFont);
        UIManager.put("Slider.font", standardFont);
        UIManager.put("Spinner.font", standardFont);
        UIManager.put("TabbedPane.font", standardFont);
        UIManager.put("TabbedPane.smallFont", standardFont);
        UIManager.put("Table.font", standardFont);
        UIManager.put("TableHeader.font", standardFont);
        UIManager.put("TextArea.font", standardFont);
        UIManager.put("TextField.font", standardFont);
        UIManager.put("TextPane.font", standardFont);
        UIManager.put("ToggleButton.font", standardFont);
        UIManager.put("ToolBar.font", standardFont);
        UIManager.put("ToolTip.font", standardFont);
        UIManager.put("Tree.font", standardFont);
        UIManager.put("Viewport.font", standardFont);
        // Replaced further down by a bold FONT_SIZE_MEDIUM derivation under the same UIManager
        // key; the later put wins, so titled borders show the bold 15 pt font.
        UIManager.put("TitledBorder.font", standardFont);
        UIManager.put("FileChooser.listFont", standardFont);

        // Replaces every FontUIResource value in the delegate's table with the plain standard
        // font, which covers font keys missing from the list above. For example, a FontUIResource
        // entry of Dialog 12 pt becomes SansSerif 14 pt plain. Putting a value for an existing key
        // only swaps the value, so iterating the entry set is not disturbed. Entries stored as
        // lazy or active values are not FontUIResource objects in the raw table and keep their
        // values.
        UIDefaults uidef = defaults;
        for (Map.Entry<Object, Object> e : uidef.entrySet())
        {
            Object val = e.getValue();
            if(val != null && val instanceof FontUIResource)
            {
                uidef.put(e.getKey(), standardFont);
            }
        }
        
        /**
         * Defaults for OnOffButtonUI.
         */
        defaults.put("OnOffButtonUI", BasicOnOffButtonUI.class.getName());
        // Stored in both places. UIDefaults.getUI resolves the class name under this key for
        // components whose UI class ID is "OnOffButtonUI", and the UIManager copy stays visible
        // after a look and feel switch.
        UIManager.put("OnOffButtonUI", BasicOnOffButtonUI.class.getName());
        
        /**
         * Button defaults.
         */
        defaults.put("ButtonUI", PelrabexButtonUI.class.getName());
        defaults.put("Button.background", UIColorScheme.PELRABEX_BACKGROUND);
        // Shadowed by the Button.foreground entry put into UIManager above, so buttons show
        // PELRABEX_TEXT_COLOR, not black. The same holds for the CheckBoxMenuItem, MenuItem,
        // Menu, List, Table, ComboBox and text selection foregrounds set further down.
        defaults.put("Button.foreground", Color.BLACK);
        // The shared InsetsUIResource instance, so application-set button margins are not
        // overwritten on updateUI.
        defaults.put("Button.margin", BUTTON_MARGIN);
        
        /**
         * CheckBox defaults.
         */
        if (!UISwingUtils.MAC_OS_X) {
            // Only when not running on Mac OS X.
            defaults.put("CheckBoxUI", PelrabexCheckboxUI.class.getName());
        
            defaults.put("CheckBox.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("CheckBox.icon", new PelrabexCheckBoxIcon());
            // Ten pixels between the check box icon and its text, stored as a boxed Integer.
            defaults.put("CheckBox.textIconGap", 10);
        }

        /**
         * CheckBoxMenuItem defaults.
         */
        defaults.put("CheckBoxMenuItemUI", PelrabexCheckBoxMenuItemUI.class.getName());

        // Opaque, so the item paints the background and selection colors set below.
        defaults.put("CheckBoxMenuItem.opaque", true);
        defaults.put("CheckBoxMenuItem.background", UIColorScheme.PELRABEX_MENU_ITEM_BACKGROUND);
        defaults.put("CheckBoxMenuItem.foreground", UIColorScheme.PELRABEX_MENU_ITEM_FOREGROUND);
        defaults.put("CheckBoxMenuItem.selectionBackground", UIColorScheme.PELRABEX_MENU_ITEM_BACKGROUND_SELECTED);
        defaults.put("CheckBoxMenuItem.selectionForeground", UIColorScheme.PELRABEX_MENU_ITEM_FOREGROUND_SELECTED);
        // Two pixels of empty space left and right, the same as the Menu and MenuItem borders
        // below.
        defaults.put("CheckBoxMenuItem.border", 
                BorderFactory.createEmptyBorder(0, 2, 0, 2));
        
        // Color chooser swatches are 12 by 12 px, both in the main grid and in the recent list.
        defaults.put("ColorChooser.swatchesSwatchSize", new Dimension(12, 12));
        defaults.put("ColorChooser.swatchesRecentSwatchSize", new Dimension(12, 12));
        
        /**
         * ComboBox defaults.
         */
        defaults.put("ComboBoxUI", PelrabexComboBoxUI.class.getName());
        // Colors for the combo box arrow button; the selection foreground below is shadowed by the
        // UIManager entry set earlier.
        defaults.put("ComboBox.buttonBackground", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("ComboBox.buttonShadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("ComboBox.buttonDarkShadow", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("ComboBox.buttonHighlight", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("ComboBox.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("ComboBox.selectionForeground", Color.BLACK);
        
        /**
         * FormattedTextField defaults.
         */
        defaults.put("FormattedTextField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);

        /**
         * List defaults.
         */
        defaults.put("ListUI", PelrabexListUI.class.getName());
        defaults.put("List.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("List.selectionForeground", Color.BLACK);
        
        /**
         * Menu defaults.
         */
        defaults.put("MenuUI", PelrabexMenuUI.class.getName());
        defaults.put("Menu.opaque", true);
        defaults.put("Menu.background", UIColorScheme.PELRABEX_MENU_BACKGROUND);
        defaults.put("Menu.foreground", UIColorScheme.PELRABEX_MENU_FOREGROUND);
        defaults.put("Menu.selectionBackground", UIColorScheme.PELRABEX_MENU_BACKGROUND_SELECTED);
        defaults.put("Menu.selectionForeground", UIColorScheme.PELRABEX_MENU_FOREGROUND_SELECTED);
        defaults.put("Menu.border", BorderFactory.createEmptyBorder(0, 2, 0, 2));
        // The leading slash resolves the resource from the classpath root. A new icon object is
        // created each time the defaults are built.
        defaults.put("Menu.arrowIcon", new HiDpiIcon(getClass().getResource("/icons/tiny/menu.arrow.png")));

        /**
         * MenuBar defaults.
         */
        defaults.put("MenuBarUI", PelrabexMenuBarUI.class.getName());
        defaults.put("MenuBar.background", UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND);
        defaults.put("MenuBar.border", BorderFactory.createEmptyBorder());

        // Menu items use Swing's basic UI class instead of whichever one the delegate supplies.
        defaults.put("MenuItemUI", BasicMenuItemUI.class.getName());
        
        // Drop the check icon defaults for menu items under the Windows look and feel.
        if ("Windows".equals(delegate.getID())) {
            // The test is on the wrapped look and feel's ID, not on the operating system, so it
            // applies only when the delegate reports "Windows".
            defaults.remove("MenuItem.checkIconFactory");
            defaults.remove("MenuItem.checkIcon");
        }
        defaults.put("MenuItem.opaque", true);
        defaults.put("MenuItem.background", UIColorScheme.PELRABEX_MENU_ITEM_BACKGROUND);
        defaults.put("MenuItem.foreground", UIColorScheme.PELRABEX_MENU_ITEM_FOREGROUND);
        defaults.put("MenuItem.selectionBackground", UIColorScheme.PELRABEX_MENU_ITEM_BACKGROUND_SELECTED);
        defaults.put("MenuItem.selectionForeground", UIColorScheme.PELRABEX_MENU_ITEM_FOREGROUND_SELECTED);
        defaults.put("MenuItem.border", BorderFactory.createEmptyBorder(0, 2, 0, 2));

        /**
         * OptionPane defaults.
         */
        defaults.put("OptionPaneUI", PelrabexOptionPaneUI.class.getName());
        defaults.put("OptionPane.background", UIColorScheme.PELRABEX_BACKGROUND);
        // Option pane buttons are at least BUTTON_WIDTH, 85 px, wide.
        defaults.put("OptionPane.buttonMinimumWidth", BUTTON_WIDTH);
        
        /**
         * Panel defaults.
         */
        defaults.put("Panel.background", UIColorScheme.PELRABEX_BACKGROUND);
        
        /**
         * PasswordField defaults.
         */
        defaults.put("PasswordField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        // Password characters are shown as the bullet U+2022, stored as a boxed Character.
        defaults.put("PasswordField.echoChar", '\u2022');
        
        /**
         * PopupMenu defaults.
         */
        defaults.put("PopupMenuUI", PelrabexPopupMenuUI.class.getName());
        defaults.put("PopupMenu.background", UIColorScheme.PELRABEX_POPUP_BACKGROUND);
        defaults.put("PopupMenu.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_POPUP_BORDER_COLOR));
        // With false, a mouse press outside an open popup closes it and is still delivered to the
        // component under the pointer.
        defaults.put("PopupMenu.consumeEventOnClose", false);
        
        /**
         * ProgressBar defaults.
         */
        defaults.put("ProgressBarUI", PelrabexProgressBarUI.class.getName());
        
        /**
         * RadioButton defaults.
         */
        if (!UISwingUtils.MAC_OS_X) {
            // Only when not running on Mac OS X.
            defaults.put("RadioButton.background", UIColorScheme.PELRABEX_BACKGROUND);
            // As with the check box block, on Mac OS X the delegate's radio button background and
            // icon stay in place.
            defaults.put("RadioButton.icon", new PelrabexRadioButtonIcon());
        }

        /**
         * RootPane defaults.
         */
        if (useFlatLafNativeRootPane()) {
            // Configure the native library path to be within the config directory.
            System.setProperty("flatlaf.nativeLibraryPath", 
                    Path.of(System.getProperty("user.dir")).resolve("config").toString());

            // Configure the RootPaneUI defaults. 
            defaults.put("RootPaneUI", FlatRootPaneUI.class.getName());
            // Spacing and size for the FlatLaf title pane: a 24 by 24 px window icon with 8 px
            // left and right margins, and 3 px above and below the icon and the title.
            defaults.put("TitlePane.iconMargins", new Insets(3, 8, 3, 8));
            defaults.put("TitlePane.titleMargins", new Insets(3, 0, 3, 0));
            defaults.put("TitlePane.iconSize", new Dimension(24, 24));

            defaults.put("TitlePane.background", UIColorScheme.PELRABEX_WINDOW_HEADER);
            defaults.put("TitlePane.inactiveBackground", UIColorScheme.PELRABEX_WINDOW_HEADER_INACTIVE);
            defaults.put("TitlePane.foreground", UIColorScheme.PELRABEX_WINDOW_TITLE_COLOR);
            defaults.put("TitlePane.embeddedForeground", UIColorScheme.PELRABEX_WINDOW_TITLE_COLOR);
            defaults.put("TitlePane.inactiveForeground", UIColorScheme.PELRABEX_WINDOW_TITLE_COLOR_INACTIVE);

            // Process-wide system properties set while the defaults are built. They stay set for
            // the rest of the run and apply to any FlatLaf root pane installed afterwards.
            System.setProperty("flatlaf.useWindowDecorations", "true");
            System.setProperty("flatlaf.menuBarEmbedded", "true");
            System.setProperty("flatlaf.uiScale.enabled", "false");
            
            // Fix the paddings on the title pane buttons. 
            Function<Icon, Icon> iconifier = icon -> new Icon() {
                @Override
                public void paintIcon(Component cmpnt, Graphics grphcs, int x, int y) {
                    icon.paintIcon(cmpnt, grphcs, x + 10, y + 10);
                }

                @Override
                public int getIconWidth() {
                    return 36; 
                }

                @Override
                public int getIconHeight() {
                    return 36;
                }
            };
            
            defaults.put("TitlePane.closeIcon", iconifier.apply(new HiDpiIcon(getClass().getResource("/icons/tiny/close_white_thin.png"))));
            defaults.put("TitlePane.iconifyIcon", iconifier.apply(new HiDpiIcon(getClass().getResource("/icons/tiny/navigate_minus_white_thin.png"))));
            defaults.put("TitlePane.maximizeIcon", iconifier.apply(new HiDpiIcon(getClass().getResource("/icons/tiny/window_white_thin.png"))));
            defaults.put("TitlePane.restoreIcon", iconifier.apply(new HiDpiIcon(getClass().getResource("/icons/tiny/windows_white_thin.png"))));
            defaults.put("TitlePane.buttonSize", new Dimension(36, 36));
        } else {
            // Without the native root pane, frames decorated by Swing use the project's own root
            // pane UI, matching the true returned by getSupportsWindowDecorations.
            defaults.put("RootPaneUI", PelrabexRootPaneUI.class.getName());
        }
        
        /**
         * ScrollBar defaults.
         */
        defaults.put("ScrollBarUI", PelrabexScrollBarUI.class.getName());
        // Scroll panes get a one-pixel line border in the shared border color.
        defaults.put("ScrollPane.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        
        /**
         * Slider defaults.
         */
        defaults.put("Slider.background", Color.WHITE);
        
        /**
         * Divider defaults.
         */
        defaults.put("SplitPaneUI", PelrabexSplitPaneUI.class.getName());
        // Color of the divider while it is being dragged.
        defaults.put("SplitPaneDivider.draggingColor", UIColorScheme.PELRABEX_GRAY_MEDIUM);
        defaults.put("SplitPane.background", Color.WHITE);

        /**
         * TabbedPane defaults.
         */
        defaults.put("TabbedPane.selected", Color.WHITE);
        defaults.put("TabbedPane.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("TabbedPane.light", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("TabbedPane.highlight", UIColorScheme.PELRABEX_GRAY_MEDIUM);
        defaults.put("TabbedPane.shadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("TabbedPane.darkShadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("TabbedPane.contentBorderInsets", new Insets(1, 1, 1, 1));
        // Tab moving and closing are both off. Every tab font is the standard font except the
        // dirty font, which is its bold italic derivation at the same 14 pt size.
        defaults.put("TabbedPaneUI", NiceTabbedPaneUI.class.getName());
        defaults.put("__nice_tabbed_pane_can_move_tabs__", false);
        defaults.put("__nice_tabbed_pane_can_close_tabs__", false);
        defaults.put("__nice_tabbed_pane_font__", standardFont);
        defaults.put("__nice_tabbed_pane_selected_font__", standardFont);
        defaults.put("__nice_tabbed_pane_dirty_font__", standardFont.deriveFont(Font.BOLD | Font.ITALIC));
        defaults.put("__nice_tabbed_pane_selected_text_color__", 
                UIColorScheme.PELRABEX_TAB_SELECTED_TEXT_COLOR);
        defaults.put("__nice_tabbed_pane_tab_hover_bg_color", 
                UIColorScheme.PELRABEX_TAB_HOVER_STRIPE_COLOR);
        defaults.put("__nice_tabbed_pane_selected_tab_bg_color__", 
                UIColorScheme.PELRABEX_TAB_SELECTED_BACKGROUND);
        defaults.put("__nice_tabbed_pane_selected_tab_color__", 
                UIColorScheme.PELRABEX_TAB_SELECTED_STRIPE_COLOR);
        defaults.put("__nice_tabbed_pane_tab_bg_color__", 
                UIColorScheme.PELRABEX_TAB_BACKGROUND);
        defaults.put("__nice_tabbed_pane_hover_tab_bg_color__", 
                UIColorScheme.PELRABEX_TAB_HOVER_BACKGROUND);
        defaults.put("__nice_tabbed_pane_ui_border_color", 
                UIColorScheme.PELRABEX_TAB_BORDER);
        
        /**
         * Table defaults.
         */
        defaults.put("TableUI", PelrabexTableUI.class.getName());
        // Light gray grid lines, RGB 230, 230, 230.
        defaults.put("Table.gridColor", new Color(230, 230, 230));
        defaults.put("Table.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("Table.selectionForeground", Color.BLACK);
        // The focused cell gets an empty border with one pixel on each side: it takes up space but
        // draws no outline.
        defaults.put("Table.focusCellHighlightBorder", new EmptyBorder(1, 1, 1, 1));
        
        defaults.put("TableHeaderUI", PelrabexTableHeaderUI.class.getName());
        
        /**
         * Text component defaults.
         */
        defaults.put("TextArea.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextArea.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);
        defaults.put("TextField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextField.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);
        defaults.put("TextPane.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextPane.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);
        
        /**
         * TitledBorder defaults.
         */
        UIManager.put("TitledBorder.font", standardFont.deriveFont(Font.BOLD, FONT_SIZE_MEDIUM));
        // An empty border, so titled borders show only their title text, in the text color set
        // below.
        defaults.put("TitledBorder.border", BorderFactory.createEmptyBorder());
        defaults.put("TitledBorder.titleColor", UIColorScheme.PELRABEX_TEXT_COLOR);
        
        /**
         * ToggleButton defaults.
         */
        defaults.put("ToggleButtonUI", PelrabexToggleButtonUI.class.getName());
        defaults.put("ToggleButton.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("ToggleButton.foreground", Color.BLACK);
        // Same values as BUTTON_MARGIN, but as a separate InsetsUIResource instance.
        defaults.put("ToggleButton.margin", new InsetsUIResource(2, 14, 2, 14));
        
        /**
         * ToolBar defaults.
         */
        defaults.put("ToolBar.background", UIColorScheme.PELRABEX_BACKGROUND);
        
        /**
         * ToolTip defaults.
         */
        defaults.put("ToolTip.background", UIColorScheme.PELRABEX_TOOLTIP_BACKGROUND);
        // Tooltips get a one-pixel line border in their own border color.
        defaults.put("ToolTip.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_TOOLTIP_BORDER_COLOR));
        
        /**
         * Tree defaults.
         */
        defaults.put("TreeUI", PelrabexTreeUI.class.getName());
        // No connecting lines between tree nodes; expansion is shown only by the two icons below.
        defaults.put("Tree.paintLines", false);
        defaults.put("Tree.editorBorder", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        defaults.put("Tree.collapsedIcon", new HiDpiIcon(getClass().getResource("/icons/tiny/expand_small_flat.png")));
        defaults.put("Tree.expandedIcon", new HiDpiIcon(getClass().getResource("/icons/tiny/collapse_small_flat.png")));
        
        /**
         * Viewport defaults.
         */
        defaults.put("Viewport.background", UIColorScheme.PELRABEX_BACKGROUND);
        
        /**
         * Windows specific defaults.
         */
        if (UISwingUtils.WINDOWS) {
            // Windows specific configurations.
            defaults.put("FileChooserUI", PelrabexFileChooserUI.class.getName());
        }

        /**
         * Linux specific defaults.
         */
        if (UISwingUtils.LINUX) {
            // Linux specific configurations.
            defaults.put("Panel.foreground", UIColorScheme.PELRABEX_ORANGE_DARK);
            
            // On Linux, radio buttons use Swing's basic UI with a 2 px margin on every side.
            defaults.put("RadioButtonUI", BasicRadioButtonUI.class.getName());
            defaults.put("RadioButton.margin", new InsetsUIResource(2, 2, 2, 2));
            
            // The tab border highlight and the content area are painted in the general background
            // color.
            defaults.put("TabbedPane.borderHighlightColor", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("TabbedPane.contentAreaColor", UIColorScheme.PELRABEX_BACKGROUND);
            
            // On Linux, tool bars use Swing's basic UI with no border.
            defaults.put("ToolBarUI", BasicToolBarUI.class.getName());
            defaults.put("ToolBar.border", BorderFactory.createEmptyBorder());
        }
    }
    
    /**
     * See if native root pane is possible to use with this platform.
     */
    private static boolean useFlatLafNativeRootPane() {
        // The first caller computes the answer while holding the lock, and any caller that comes
        // in meanwhile waits for it. After that the cached value is returned, so changing
        // RootPane.Native or the DLL file later has no effect within the same run.
        synchronized (useFlatLafNativeRootPane) {
            if (!isNativeRootPaneInitialized) {
                // "true" or an absent property allows the native root pane; any other value, such
                // as "false" or "yes", turns it off, because Boolean.parseBoolean accepts only
                // "true" in any case.
                String systemPropertyRootPaneNative = System.getProperty("RootPane.Native");

                // The system property RootPane.Native can be used to disable or
                // enable the native root pane. If it is absent, then the system 
                // will dynamically determine if it should use native 
                // root pane or not. 
                boolean useNativeRootPaneProperty = 
                        systemPropertyRootPaneNative == null || 
                        Boolean.parseBoolean(systemPropertyRootPaneNative);

                // A case-insensitive prefix match, so an os.name of "Windows 10" counts as
                // Windows.
                boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
                // The os.version value must equal "10.0" or "11.0" exactly; any other version
                // string gives false.
                boolean isWindows10OrLater = isWindows && 
                    (System.getProperty("os.version").equals("10.0") || 
                    System.getProperty("os.version").equals("11.0"));
                // Only the 64-bit x86 architecture names "x86_64" and "amd64" are accepted.
                boolean isSupportedArchitecture = 
                        System.getProperty("os.arch").equals("x86_64") || 
                        System.getProperty("os.arch").equals("amd64");
                // The same config directory under user.dir that getDefaults passes to FlatLaf as
                // flatlaf.nativeLibraryPath.
                Path dllPath = Path.of(System.getProperty("user.dir"))
                        .resolve("config")
                        .resolve("flatlaf-windows-x86_64.dll");
                boolean hasDLL = dllPath.toFile().exists();

                // All four conditions must hold. For example: property absent, os.name "Windows
                // 10", os.version "10.0", os.arch "amd64" and the DLL present give true; a missing
                // DLL alone gives false.
                boolean useNativeRootPane = 
                        useNativeRootPaneProperty && 
                        isWindows10OrLater && 
                        isSupportedArchitecture && 
                        hasDLL;

                useFlatLafNativeRootPane.set(useNativeRootPane);
                isNativeRootPaneInitialized = true;
            }

            return useFlatLafNativeRootPane.get();
        }
    }
    
    /**
     * Used by getDisabledIcon to mark the half-opacity copy as a UIResource.
     */
    private Icon createUIResourceIcon(Icon icon) {
        return new UIResourceIcon(icon);
    }
    
    /**
     * Forwards painting and size to the wrapped icon. UIResource is only a marker interface, so
     * the wrapper adds no behavior of its own.
     */
    private static class UIResourceIcon implements Icon, UIResource {
        private final Icon icon;
        
        public UIResourceIcon(Icon icon) {
            this.icon = icon;
        }
        
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
        }

        @Override
        public int getIconWidth() {
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }
       
    }
    
    public static void main(String[] args) {
        // Runs the demo on the event dispatch thread, where Swing components are meant to be
        // created.
        SwingUtilities.invokeLater(() -> {
            try {
                // The system look and feel goes in first so that the wrapper constructed next
                // captures it as its delegate.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                UIManager.setLookAndFeel(new PelrabexLookAndFeel());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                throw new RuntimeException(ex);
            }
            
            CardLayout cl = new CardLayout();
            JPanel showRoom = new JPanel(cl);
            
            // Builds a navigation button whose action shows the card with the same title, so each
            // button title must match a card name added to showRoom, such as "Progress Bars".
            // setAction also sets the button text to the action's name, which is the same title.
            Function<String, JButton> buttons = title -> {
                JButton b = new JButton(title);
                
                b.setName(title);
                b.setAction(new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                       cl.show(showRoom, title);    
                    }
                });
                
                return b;
            };
            
            // One column whose components fill its width.
            JPanel navigation = new JPanel(new MigLayout("", "[fill]", "[]"));
            JSplitPane splitPane = new JSplitPane();
            // The navigation pane starts 120 px wide.
            splitPane.setDividerLocation(120);
            splitPane.setLeftComponent(navigation);
            splitPane.setRightComponent(showRoom);
            
            navigation.add(buttons.apply("Buttons"), "cell 0 0");
            navigation.add(buttons.apply("Tabs"), "cell 0 1");
            navigation.add(buttons.apply("Progress Bars"), "cell 0 2");

            JPanel buttonRoom = new JPanel(new MigLayout("", "[fill, grow]", "[]"));
            JButton button = new JButton("Button");
            JButton armed = new JButton("Armed");
            // Arms the button model directly, so the armed look shows without the mouse being
            // pressed.
            armed.getModel().setArmed(true);
            JButton selected = new JButton("Selected");
            // Sets the model's selected flag to show the selected look on a plain button.
            selected.setSelected(true);

            buttonRoom.add(button, "cell 0 0");
            buttonRoom.add(armed, "cell 0 1");
            buttonRoom.add(selected, "cell 0 2");
            showRoom.add(buttonRoom, "Buttons");
            
            // A single cell that fills the panel, so the tabbed pane grows with the window.
            JPanel tabsRoom = new JPanel(new MigLayout("fill", "[fill, grow]", "[fill]"));
            JTabbedPane tabs = new JTabbedPane();
            
            tabs.insertTab("A panel tab", null, new JPanel(), "Tooltip", 0);
            tabs.insertTab("A button tab", null, new JButton("A button"), "Tooltip", 1);
            tabs.insertTab("A label tab", null, new JLabel("This is a label"), "Tooltip", 2);
            
            tabsRoom.add(tabs, "cell 0 0");
            showRoom.add(tabsRoom, "Tabs");
            
            JPanel progressRoom = new JPanel(new MigLayout("", "[fill, grow]", "[]"));
            JProgressBar determinateH = new JProgressBar(0, 100);
            JProgressBar determinateHRTL = new JProgressBar(0, 100);
            JProgressBar determinateV = new JProgressBar(0, 100);
            JProgressBar indeterminateH = new JProgressBar(0, 100);
            JProgressBar indeterminateV = new JProgressBar(0, 100);
            
            // A single background thread drives the three determinate progress bars. Each task
            // only posts an update to the event dispatch thread, because the bars must be changed
            // there.
            ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
            
            int time = 100;
            
            // Adds 10 every 100 ms after an initial 100 ms delay. The value runs 0, 10, ..., 100,
            // and the next step gives 110 > 100, which wraps to 0, so one full cycle takes 11
            // ticks, or 1.1 s.
            exec.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(() -> {
                int value = determinateH.getValue() + 10;
                value = value > determinateH.getMaximum() ? 0 : value;
                determinateH.setValue(value);
            }), time, time, TimeUnit.MILLISECONDS);
            // This runs on the event dispatch thread before the current task ends, so it comes
            // before any update the scheduler posts.
            determinateH.setValue(0);
            exec.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(() -> {
                int value = determinateHRTL.getValue() + 10;
                value = value > determinateHRTL.getMaximum() ? 0 : value;
                determinateHRTL.setValue(value);
            }), time, time, TimeUnit.MILLISECONDS);
            determinateHRTL.setValue(0);
            // Right to left, so this bar fills from the right edge.
            determinateHRTL.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            exec.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(() -> {
                // Steps by 1, so the vertical bar takes 101 ticks, about 10.1 s, to go from 0 past
                // 100 and back to 0.
                int value = determinateV.getValue() + 1;
                value = value > determinateV.getMaximum() ? 0 : value;
                determinateV.setValue(value);
            }), time, time, TimeUnit.MILLISECONDS);
            determinateV.setValue(0);
            determinateV.setOrientation(JProgressBar.VERTICAL);
            // Indeterminate bars animate on their own and need no scheduled updates.
            indeterminateH.setIndeterminate(true);
            indeterminateV.setIndeterminate(true);
            indeterminateV.setOrientation(JProgressBar.VERTICAL);
            
            progressRoom.add(determinateH, "cell 0 0");
            progressRoom.add(determinateHRTL, "cell 0 1");
            progressRoom.add(indeterminateH, "cell 0 2");
            // Both vertical bars share cell 0 3 and sit side by side; "w pref!" fixes each to its
            // preferred width instead of letting the column fill stretch it.
            progressRoom.add(determinateV, "cell 0 3, w pref!");
            progressRoom.add(indeterminateV, "cell 0 3, w pref!");
            showRoom.add(progressRoom, "Progress Bars");
            
            // The demo opens on the progress bar card.
            cl.show(showRoom, "Progress Bars");
            
            // Set before the frame is constructed, because a JFrame reads this flag when it is
            // created.
            JFrame.setDefaultLookAndFeelDecorated(true);
            
            JFrame frame = new JFrame();
            frame.setTitle("2c8 Modeling Tool");
            frame.getContentPane().add(splitPane);
            
            // Ending the JVM on close also stops the scheduler thread, which would otherwise keep
            // running.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(500, 500);
            // A null reference component centers the frame on the screen.
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
    
}
