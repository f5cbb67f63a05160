/*
 * Static Swing helpers that install the look and feel, show file and directory choosers, move,
 * center, maximize and restore windows across screens, find visible child dialogs and expand
 * trees. The choosers share a static map of the last parent folder for each mode, so a later call
 * with a null start directory reopens there. Placing a window on a screen takes two stages:
 * setScreen first parks the window as a 1x1 rectangle at a point that only the target screen
 * covers, then sets the real bounds in a later event-queue task and returns a future that
 * centerOnScreen chains onto. Maximize and restore choose between the frame's extended state and
 * manually set bounds, based on the platform flags and the Java version parsed at class load.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;

public class UISwingUtils {

    /**
     * Root pane client property key holding the Rectangle to return to after a manual maximize.
     * The manual branch of maximize writes it, and restore and setScreen read it back.
     */
    private static final String PREVIOUS_BOUNDS_PROPERTY = "mt.previous.bounds";
    /**
     * Client property flag kept on a JFrame's root pane while a centerOnScreen placement is in
     * flight. A second call in that window of time returns at once instead of starting a competing
     * move.
     */
    private static final String WINDOW_IS_CENTERING = "mt.window.is.centering";

    /**
     * Read once at class load. Each platform flag below is a lowercase prefix match on this value,
     * and the prefixes are disjoint, so at most one flag is true; any other system leaves all
     * three false and takes the non-Linux branches.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    public static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x") || OS_NAME.toLowerCase().startsWith("darwin");
    public static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
    public static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

    /**
     * LOAD and SAVE are handed directly to FileDialog as its mode, so their values 0 and 1 line up
     * with FileDialog.LOAD and FileDialog.SAVE. Together with SELECT_DIRECTORY they also key
     * previousLocations.
     */
    public static final int LOAD = 0;
    public static final int SAVE = 1;
    public static final int SELECT_DIRECTORY = 2;

    /**
     * Holds one entry per mode constant, and each successful selection overwrites it. A missing or
     * null entry makes getInitialLocation return null, so the dialog opens at its platform
     * default.
     */
    private static final Map<Integer, File> previousLocations = new HashMap<>();
    /**
     * Loaded when the class initializes, for the default locale; a missing LAFStrings bundle makes
     * that initialization fail with MissingResourceException.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle("LAFStrings", Locale.getDefault());

    /**
     * Works in a fixed order: first a base look and feel (Metal with the custom gray theme on
     * Linux, the system one elsewhere), then the custom look and feel on top of it, then the
     * option pane icons and initLAFImpl. A checked look-and-feel exception is logged and the
     * remaining steps are skipped, which leaves whichever look and feel was installed last.
     */
    public static void initLAF(boolean internationalFont) {
        // must not be called on the event dispatch thread when internationalFont is set, see initLAFImpl
        try {
            // set a good default LAF before we go over to our own
            if (LINUX) {
                // this wants a custom theme to look good by default, it's ugly otherwise!
                MetalLookAndFeel.setCurrentTheme(new PelrabexMetalTheme());
                // Metal reads its current theme when it is installed, so setCurrentTheme has to
                // come before this call.
                UIManager.setLookAndFeel(new MetalLookAndFeel());
            } else {
                // for OS X and Windows the system LAF is used as the base
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            // at this point the components that will be installed will probably be obtained from the base LAF

            UIManager.setLookAndFeel(new PelrabexLookAndFeel());
            // The option pane icons are set after PelrabexLookAndFeel is installed. A failed
            // read in getIcon throws an unchecked exception, which the catch below does not cover.
            UIManager.put("OptionPane.errorIcon", getIcon("/errorIcon.png"));
            UIManager.put("OptionPane.informationIcon", getIcon("/informationIcon.png"));
            UIManager.put("OptionPane.questionIcon", getIcon("/questionIcon.png"));
            UIManager.put("OptionPane.warningIcon", getIcon("/warningIcon.png"));

            // Runs only after every put above has succeeded. It writes the i18n property, swaps
            // fonts if asked to, and turns on look-and-feel decoration for frames and dialogs
            // created afterwards.
            initLAFImpl(internationalFont);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Loads a classpath resource with an absolute path, such as "/errorIcon.png", into a HiDpiIcon
     * holding one image. An IOException is rethrown as a RuntimeException that names the resource.
     * A missing resource yields a null stream, which ImageIO.read rejects with an
     * IllegalArgumentException that is not caught here.
     */
    private static HiDpiIcon getIcon(String resource) {
        try (InputStream input = UISwingUtils.class.getResourceAsStream(resource)) {
            return new HiDpiIcon(new Image[]{ImageIO.read(input)});
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load icon resource: " + resource);
        }
    }

    /**
     * Calls
     * <code>new Font("Dialog", font.getStyle(), font.getSize())</code> if the
     * system property <code>2c8.i18n</code> is set to <code>true</code>,
     * otherwise returns the original font
     *
     * @param font a font that possibly can't represent international names such
     * as Chinese
     * @return a font that can handle international characters
     */
    public static Font i18n(Font font) {
        // The property is read on every call, so the result follows whatever initLAFImpl last
        // wrote; parseBoolean treats an unset property as false. For example, a bold 12 point font
        // becomes Dialog, bold, 12.
        if (Boolean.parseBoolean(System.getProperty("2c8.i18n"))) {
            return new Font("Dialog", font.getStyle(), font.getSize());
        } else {
            return font;
        }
    }

    /**
     * Maps a SwingConstants compass direction to a green arrow icon loaded through an icon: URL;
     * any other value, such as CENTER, gets the up arrow. The URL constructor throws
     * MalformedURLException when no handler for that protocol is registered, and the method then
     * returns null.
     */
    public static Icon getArrowIcon(AbstractButton button, int orientation) {
        try {
            Icon ret;
            switch (orientation) {
                case SwingConstants.NORTH:
                    ret = new HiDpiIcon(new URL("icon:16/arrow_up_green.png"));
                    break;
                case SwingConstants.SOUTH:
                    ret = new HiDpiIcon(new URL("icon:16/arrow_down_green.png"));
                    break;
                case SwingConstants.EAST:
                    ret = new HiDpiIcon(new URL("icon:16/arrow_right_green.png"));
                    break;
                case SwingConstants.WEST:
                    ret = new HiDpiIcon(new URL("icon:16/arrow_left_green.png"));
                    break;
                default:
                    ret = new HiDpiIcon(new URL("icon:16/arrow_up_green.png"));
                    break;
            }
            return ret;
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Shows a file selector for either loading or saving a file and returns
     * the selected file.
     *
     * @param mode one of {@code LOAD} or {@code SAVE}
     * @param initialDir the directory to start with, if {@code null} will
     * default to a previous dialog location
     * @param dialogTitle a custom text for the dialog title, or {@code null} to
     * use the standard text
     * @param approveButtonText a custom text for the approve button text, or
     * {@code null} to use the standard text
     * @param descrText the description of the file filter
     * @param suffixes the files to filter on, a '.' is prepended if missing
     * @return the file or {@code null} if the dialog was cancelled
     */
    public static File selectFile(Component parent, int mode, File initialDir, String dialogTitle, String approveButtonText, String descrText, final String... suffixes) {
        // allFiles is true for null, for an empty array and for a lone "*.*", and it turns off
        // both suffix filtering and suffix appending. A "*.*" mixed with other suffixes is kept as
        // a literal suffix, so {"*.*", "txt"} becomes {".*.*", ".txt"}.
        final boolean allFiles = suffixes == null || suffixes.length == 0 || suffixes.length == 1 && suffixes[0].equals("*.*");
        if (dialogTitle == null || dialogTitle.isEmpty()) {
            // Default texts exist only for LOAD and SAVE; any other mode keeps the caller's null
            // or empty title, and the same holds for the approve button text below.
            switch (mode) {
                case LOAD:
                    dialogTitle = RESOURCE.getString("UISwingUtils.loadFile.title");
                    break;
                case SAVE:
                    dialogTitle = RESOURCE.getString("UISwingUtils.saveFile.title");
                    break;
            }
        }

        if (approveButtonText == null || approveButtonText.isEmpty()) {
            switch (mode) {
                case LOAD:
                    approveButtonText = RESOURCE.getString("UISwingUtils.loadFile.approveButtonText");
                    break;
                case SAVE:
                    approveButtonText = RESOURCE.getString("UISwingUtils.saveFile.approveButtonText");
                    break;
            }
        }

        // The dot is added in place in the varargs array, so a caller that passes its own array
        // sees it change. For example, {"csv", ".xml"} becomes {".csv", ".xml"}.
        if (!allFiles) {
            for (int i = 0; i < suffixes.length; i++) {
                if (!suffixes[i].startsWith(".")) {
                    suffixes[i] = "." + suffixes[i];
                }
            }
        }

        // The filter label is built as the description plus the suffixes in parentheses. For
        // example, "Data" with {".csv", ".txt"} gives "Data (.csv, .txt)"; a null description with
        // no suffixes gives " ()".
        final StringBuilder description = new StringBuilder();
        if (descrText != null && !descrText.isEmpty()) {
            description.append(descrText);
        }
        description.append(" (");
        boolean virgin = true;
        for (String suffix : suffixes == null ? new String[0] : suffixes) {
            if (!virgin) {
                description.append(", ");
            }
            virgin = false;
            description.append(suffix);
        }
        description.append(")");

        // The native AWT dialog picks folders while this property is "true", and selectDirectory
        // sets it that way, so it is forced back to "false" before every file selection.
        if (MAC_OS_X) {
            // use the native file dialog on OS X
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            final FileDialog fd;
            if (parent instanceof Dialog) {
                // mode becomes the FileDialog mode, and FileDialog rejects any value other than
                // LOAD or SAVE with IllegalArgumentException. A parent that is neither a Dialog
                // nor a Frame gives an ownerless dialog.
                fd = new FileDialog((Dialog) parent, dialogTitle, mode);
            } else if (parent instanceof Frame) {
                fd = new FileDialog((Frame) parent, dialogTitle, mode);
            } else {
                fd = new FileDialog((Frame) null, dialogTitle, mode);
            }
            // Directories always pass so the user can navigate into them. Suffixes are compared
            // without regard to case, so "DATA.CSV" matches ".csv".
            fd.setFilenameFilter((File dir, String name) -> {
                if (new File(dir, name).isDirectory()) {
                    return true;
                }
                if (allFiles) {
                    return true;
                }
                for (String suffix : suffixes) {
                    if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            });

            // An explicit initialDir always wins; otherwise the last location stored for this mode
            // is used, and with none the directory is left unset.
            initialDir = getInitialLocation(mode, initialDir);
            if (initialDir != null) {
                fd.setDirectory(initialDir.getAbsolutePath());
            }
            fd.setMultipleMode(false);
            fd.setVisible(true);
            String f, d;
            // getFile returns null when the dialog is cancelled, and the method then returns null
            // without storing a location.
            if (((f = fd.getFile()) != null) && ((d = fd.getDirectory()) != null)) {
                // With exactly one suffix, a name typed without it gets it appended: "report" with
                // {".csv"} becomes "report.csv". With two or more suffixes the name is kept as
                // typed.
                if (!allFiles && suffixes.length == 1 && !f.toLowerCase().endsWith(suffixes[0].toLowerCase())) {
                    f = f + suffixes[0];
                }
                File selected = new File(d + f);
                // The stored value is the chosen file's folder, so the next dialog for the same
                // mode opens next to it.
                storePreviousLocation(mode, selected.getParentFile());
                return selected;
            }
            return null;
        }
        // On every other platform JFileChooser is used; any mode other than LOAD, SELECT_DIRECTORY
        // included, becomes a save dialog.
        initialDir = getInitialLocation(mode, initialDir);
        final JFileChooser chooser = new JFileChooser(initialDir);
        chooser.setDialogType(mode == LOAD ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle(dialogTitle);
        chooser.setApproveButtonText(approveButtonText);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter turned off, the anonymous filter below is the only one
        // offered, and its accept repeats the FileDialog rules.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                if (allFiles) {
                    return true;
                }
                for (String suffix : suffixes) {
                    if (f.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return description.toString();
            }
        });

        // Passing null to showDialog keeps the approve text set a few lines above instead of
        // replacing it.
        File file = JFileChooser.APPROVE_OPTION == chooser.showDialog(parent, null) ? chooser.getSelectedFile() : null;
        if (!allFiles) {
            // Applies the same single-suffix rule as the native branch: a chosen "notes" with
            // {".txt"} comes back as "notes.txt" in the same folder.
            if (file != null && suffixes.length == 1 && !file.getName().toLowerCase().endsWith(suffixes[0].toLowerCase())) {
                file = new File(file.getParentFile(), file.getName() + suffixes[0]);
            }
        }
        if (file != null) {
            storePreviousLocation(mode, file.getParentFile());
        }
        return file;
    }

    /**
     * Returns one chosen directory or null on cancel. On macOS the native dialog is switched into
     * folder mode through a system property, and on other platforms JFileChooser runs in
     * DIRECTORIES_ONLY mode. The location is remembered under SELECT_DIRECTORY. Unlike selectFile,
     * there are no default title or button texts, and approveButtonText is not applied on macOS.
     */
    public static File selectDirectory(Component parent, File initialDir, String dialogTitle, String approveButtonText) {

        if (MAC_OS_X) {
            // use the native file dialog on OS X, switched to directory selection
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            final FileDialog fd;
            if (parent instanceof Dialog) {
                fd = new FileDialog((Dialog) parent, dialogTitle, LOAD);
            } else if (parent instanceof Frame) {
                fd = new FileDialog((Frame) parent, dialogTitle, LOAD);
            } else {
                fd = new FileDialog((Frame) null, dialogTitle, LOAD);
            }
            // This filter shows only directories, so plain files are never listed as choices.
            fd.setFilenameFilter((File dir, String name) -> new File(dir, name).isDirectory());
            initialDir = getInitialLocation(SELECT_DIRECTORY, initialDir);
            if (initialDir != null) {
                fd.setDirectory(initialDir.getAbsolutePath());
            }
            fd.setMultipleMode(false);
            fd.setVisible(true);
            String f = fd.getFile();
            String dir = fd.getDirectory();
            // The property is reset after the dialog closes, whether a folder was chosen or the
            // dialog was cancelled.
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            if (f != null && dir != null) {
                // The chosen folder is f inside dir, and the stored location is its parent:
                // choosing /home/u/proj stores /home/u, so the next dialog opens one level above
                // the last choice.
                File selected = new File(dir, f);
                storePreviousLocation(SELECT_DIRECTORY, selected.getParentFile());
                return selected;
            }
            return null;
        }
        initialDir = getInitialLocation(SELECT_DIRECTORY, initialDir);
        final JFileChooser chooser = new JFileChooser(initialDir);
        chooser.setDialogTitle(dialogTitle);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Directories";
            }
        });

        // approveButtonText is passed directly; a null value keeps the look and feel's default
        // text.
        int result = chooser.showDialog(parent, approveButtonText);
        if (JFileChooser.APPROVE_OPTION == result) {
            // The parent of the chosen directory is stored, which matches the native branch.
            storePreviousLocation(SELECT_DIRECTORY, chooser.getSelectedFile().getParentFile());
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Interactive harness: two frames plus buttons that toggle a manual maximize, hide one frame
     * and show the other on the same screen, and move the frame from placement values read from a
     * properties file.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            initLAF(false);
            final JFrame frameA = new JFrame("Repository Viewer");
            frameA.setLayout(new FlowLayout());
            frameA.add(new JLabel("This is a pretty model!"));
            frameA.setBounds(new Rectangle(400, 400, 640, 400));
            frameA.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            final JFrame frame = new JFrame("Repository Manager");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new FlowLayout());
            frame.add(new JButton(new AbstractAction("maximize") {

                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // This toggle keeps its own state in the "is.maximized" and "restore.bounds"
                    // client properties, which are separate from the keys used by maximize and
                    // restore.
                    Object isMaximized = frame.getRootPane().getClientProperty("is.maximized");
                    Object restoreBoundsObj = frame.getRootPane().getClientProperty("restore.bounds");
                    boolean maximized;
                    if (isMaximized instanceof Boolean) {
                        maximized = (Boolean) isMaximized;
                    } else {
                        maximized = false;
                    }

                    Rectangle restoreBounds;

                    if (restoreBoundsObj instanceof Rectangle) {
                        restoreBounds = (Rectangle) restoreBoundsObj;
                    } else {
                        restoreBounds = null;
                    }

                    if (maximized) {
                        // When no restore bounds are saved, the frame falls back to 800x640
                        // centered on its screen. On a screen at 0,0 that is 1920x1080, the center
                        // is 960,540 and the frame lands at 560,220.
                        if (restoreBounds == null) {
                            Rectangle screenBounds = frame.getGraphicsConfiguration().getBounds();
                            final int newWidth = 800;
                            final int newHeight = 640;
                            int screenCenterX = (int) (screenBounds.x + screenBounds.width / 2.0);
                            int screenCenterY = (int) (screenBounds.y + screenBounds.height / 2.0);
                            Point centerPoint = new Point(screenCenterX, screenCenterY);
                            int x = centerPoint.x - newWidth / 2;
                            int y = centerPoint.y - newHeight / 2;
                            frame.setBounds(x, y, newWidth, newHeight);
                        } else {
                            frame.setBounds(restoreBounds.x, restoreBounds.y, restoreBounds.width, restoreBounds.height);
                        }
                        frame.getRootPane().putClientProperty("is.maximized", false);
                    } else {

                        // The screen insets come from the default screen and are divided by that
                        // screen's scale, then applied to the bounds of the screen the frame is
                        // on.
                        GraphicsConfiguration mainGC = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
                        GraphicsConfiguration frameGC = frame.getGraphicsConfiguration();
                        Rectangle displayBounds = frameGC.getBounds();
                        Rectangle usableScreenArea = new Rectangle();
                        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(mainGC);

                        // the following is hopelessly vague but seems to be the
                        // only way to make the numbers work with actual use cases
                        double scaleX = mainGC.getDefaultTransform().getScaleX();
                        double scaleY = mainGC.getDefaultTransform().getScaleY();
                        // The compound division truncates back to int: a bottom inset of 61 at
                        // scale 1.5 gives 40.
                        insets.left /= scaleX;
                        insets.top /= scaleY;
                        insets.right /= scaleX;
                        insets.bottom /= scaleY;

                        // put the insets on to the screen bounds
                        usableScreenArea.x = displayBounds.x + insets.left;
                        usableScreenArea.y = displayBounds.y + insets.top;
                        usableScreenArea.width = displayBounds.width - insets.left - insets.right;
                        usableScreenArea.height = displayBounds.height - insets.top - insets.bottom;

                        // The current bounds are saved before the frame grows, so the next click
                        // can return to them.
                        Rectangle newRestoreBounds = frame.getBounds();
                        frame.getRootPane().putClientProperty("restore.bounds", newRestoreBounds);
                        frame.getRootPane().putClientProperty("is.maximized", true);
                        frame.setBounds(usableScreenArea);
                    }

                }
            }));
            frame.add(new JButton(new AbstractAction("emulate repo->MT") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The frame is hidden first, and the other frame is moved onto the same screen
                    // before it becomes visible.
                    frame.setVisible(false);
                    UISwingUtils.setScreen(frameA, getScreen(frame));
                    frameA.setVisible(true);
                    // The closing handler is added only while frameA reports exactly one window
                    // listener. Once this adds one, the count is no longer one, so later clicks
                    // add no more.
                    if (frameA.getWindowListeners().length == 1) {
                        frameA.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent e) {
                                frameA.setVisible(false);
                                setScreen(frame, getScreen(frameA));
                                frame.setVisible(true);
                            }
                        });
                    }
                }
            }));
            frame.add(new JButton(new AbstractAction("Move") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("parent: " + frame.getParent());

                    try (FileInputStream fis = new FileInputStream("C:\\Users\\demo\\Desktop\\window-settings.properties");) {
                        Properties p = new Properties();
                        p.load(fis);
                        // A "display" key takes priority: a valid index moves the frame to that
                        // device and returns. An out-of-range index throws, and the catch below
                        // logs the exception.
                        String displayStr = p.getProperty("display");
                        if (displayStr != null) {
                            int display = Integer.parseInt(displayStr);
                            GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                            if (display >= 0 && display < devices.length) {
                                setScreen(frame, new Screen(devices[display]));
                                return;
                            } else {
                                throw new IllegalStateException("The display " + display + "doesn't exist");
                            }
                        }
                        String xStr = p.getProperty("x");
                        String yStr = p.getProperty("y");
                        // A missing x or y key makes parseInt throw NumberFormatException, which
                        // the same catch logs.
                        int x = Integer.parseInt(xStr);
                        int y = Integer.parseInt(yStr);
                        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                            System.out.println(device.getIDstring() + ": " + device.getDefaultConfiguration().getBounds() + " ::" + device.getDefaultConfiguration().getDefaultTransform());
                        }
                        Rectangle newBounds = new Rectangle(x, y, frame.getWidth(), frame.getHeight());
                        // The screen is captured before setBounds so the printout can compare the
                        // display before and after the move. The invokeLater printout shows the
                        // bounds once pending events have run.
                        Screen screen = getScreen(frame);
                        frame.setBounds(newBounds);

                        System.out.println("setting bounds to: " + newBounds
                                + "\n  on display:               " + screen
                                + "\n  getBounds gives: " + frame.getBounds()
                                + "\n  on display:               " + getScreen(frame));
                        SwingUtilities.invokeLater(() -> {
                            System.out.println("a pulse later" + "\n  getBounds gives: " + frame.getBounds()
                                    + "\n  on display:               " + getScreen(frame));
                        });
                    } catch (Exception ex) {
                        Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, "", ex);
                    }
                }
            }));
            frame.setSize(new Dimension(640, 387));
            frame.setVisible(true);
        });
    }

    /**
     * Moves a window to the given screen in two steps. Synchronously, it clears the maximized
     * state of a maximized JFrame and shrinks the window to 1x1 at a point that only the target
     * device covers. Then, in a task queued with SwingUtilities.invokeLater, it either maximizes
     * the window again or scales its old position and size in proportion to the target screen's
     * usable area and clamps them into it. The returned future completes after that task, so
     * callers needing the final bounds must chain on it.
     */
    public static CompletableFuture<Void> setScreen(Window window, Screen screen) {
        // The source configuration is captured before any move, because the proportional scaling
        // measures from it.
        GraphicsConfiguration currentGC = getScreen(window).device.getDefaultConfiguration();
        GraphicsConfiguration newGC = screen.device.getDefaultConfiguration();
        Point uniquePoint = findUniquePointOn(screen);
        // When no whole-pixel point is found, the screen origin is used instead, even if another
        // screen overlaps it.
        if (uniquePoint == null) {
            uniquePoint = newGC.getBounds().getLocation();
        }
        final boolean wasMaximized;
        // Only a JFrame counts as maximized here. On Java 17 and later, or on macOS, the extended
        // state bit is cleared; otherwise only the manual flag is cleared, and the stored previous
        // bounds stay for re-maximizing.
        if (window instanceof JFrame && isMaximized((Frame) window)) {
            wasMaximized = true;

            if (JDK_IS_BUG_FREE || MAC_OS_X) {
                int currentState = ((Frame) window).getExtendedState();
                ((Frame) window).setExtendedState(currentState & ~Frame.MAXIMIZED_BOTH);
            } else {
                ((JFrame) window).getRootPane().putClientProperty("mt.isMaximized", false);
            }
        } else {
            wasMaximized = false;
        }
        // The bounds are taken before the 1x1 park because everything computed later scales from
        // them.
        Rectangle oldBounds = window.getBounds();
        window.setBounds(uniquePoint.x, uniquePoint.y, 1, 1);

        // This runs on the event thread after the park. A maximized window is maximized again on
        // the new screen with its stored restore bounds, which may be null.
        Supplier<Void> prettifyBounds = () -> {

            if (wasMaximized) {
                Rectangle previousBoundsProperty = (Rectangle) ((JFrame) window).getRootPane().getClientProperty(PREVIOUS_BOUNDS_PROPERTY);
                maximize((Frame) window, previousBoundsProperty);
            } else {
                Dimension currentScreenSize = getGCSize(currentGC);
                Dimension newScreenSize = getGCSize(newGC);

                // lets calculate the best upper left position for window
                Point newLocation;
                // Comparing the configurations by identity keeps the location unchanged when the
                // target is the screen the window already occupies.
                if (newGC == currentGC) {
                    // if the window stays on the same screen we don't want drastic changes
                    newLocation = new Point(oldBounds.getLocation());
                } else {
                    // The offset is measured from the raw origin of the source screen and scaled
                    // by the ratio of the usable widths and heights. For example, a window 480
                    // pixels into a 1920-wide area, moved to a 2560-wide area, gets 480/1920*2560
                    // = 640 added to the target origin.
                    Point windowLocationRelativeToScreen = oldBounds.getLocation();
                    windowLocationRelativeToScreen.x -= currentGC.getBounds().x;
                    windowLocationRelativeToScreen.y -= currentGC.getBounds().y;
                    Point relativePosition = new Point(
                            (int) Math.round((double) windowLocationRelativeToScreen.x / (double) currentScreenSize.width * (double) newScreenSize.width),
                            (int) Math.round((double) windowLocationRelativeToScreen.y / (double) currentScreenSize.height * (double) newScreenSize.height));
                    // now we have the relative position, adjust for the new screen position
                    newLocation = new Point(newGC.getBounds().x + relativePosition.x,
                            newGC.getBounds().y + relativePosition.y);
                }
                Point[] screenBoundingBox = getScreenUpperLeftLowerRight(screen);
                Point screenUpperLeft = screenBoundingBox[0];
                Point screenLowerRight = screenBoundingBox[1];
                // A location outside the usable box is pulled to 10 pixels inside the box's
                // upper-left corner, for each axis on its own.
                if (newLocation.x < screenUpperLeft.x || newLocation.x > screenLowerRight.x) {
                    newLocation.x = screenUpperLeft.x + 10;
                }
                if (newLocation.y < screenUpperLeft.y || newLocation.y > screenLowerRight.y) {
                    newLocation.y = screenUpperLeft.y + 10;
                }

                Dimension windowSize = oldBounds.getSize();

                // calculate the best future window size
                Dimension newWindowSize;
                if (newGC == currentGC) {
                    // if the window stays on the same screen we don't want drastic changes
                    newWindowSize = windowSize;
                } else {
                    // The size scales the same way: 960x540 going from a 1920x1040 usable area to
                    // 2560x1400 becomes 1280x727, since 540/1040*1400 = 726.9 rounds up.
                    newWindowSize = new Dimension(
                            (int) Math.round((double) windowSize.width / (double) currentScreenSize.width * (double) newScreenSize.width),
                            (int) Math.round((double) windowSize.height / (double) currentScreenSize.height * (double) newScreenSize.height));
                }
                // On overflow the window first moves to the left edge plus 10; only if it still
                // overflows does the width shrink. For example, with a box from 0 to 1920 and
                // width 2000, x becomes 10, then width becomes 1920-10-10 = 1900. The height is
                // handled the same way below.
                if (newLocation.x + newWindowSize.width > screenLowerRight.x) {
                    newLocation.x = screenUpperLeft.x + 10;
                }
                // if still out of right bound, shrink to fit and avoid overlapping other monitors
                if (newLocation.x + newWindowSize.width > screenLowerRight.x) {
                    newWindowSize.width = screenLowerRight.x - newLocation.x - 10;
                }

                if (newLocation.y + newWindowSize.height > screenLowerRight.y) {
                    newLocation.y = screenUpperLeft.y + 10;
                }
                // if still out of bottom bound, shrink to fit and avoid overlapping other monitors
                if (newLocation.y + newWindowSize.height > screenLowerRight.y) {
                    newWindowSize.height = screenLowerRight.y - newLocation.y - 10;
                }
                Rectangle newWindowBounds = new Rectangle(newLocation.x, newLocation.y, newWindowSize.width, newWindowSize.height);
                window.setBounds(newWindowBounds);
            }
            return null;
        };
        // Using invokeLater as the executor runs the task on the event thread after the events
        // already queued, including those from the 1x1 setBounds.
        return CompletableFuture.supplyAsync(prettifyBounds, SwingUtilities::invokeLater);

    }

    /**
     * Subtracts every other device's bounds from this screen's rectangle, asks PolygonHelper for a
     * point in what remains, then tries whole-pixel points around it. The offsets are tried in the
     * order 0, +1, -1 for x and, inside that, for y. For example, (100.7, 50.2) tries (100,50),
     * (100,51), (100,49), (101,50) and so on, and the first point the area contains is returned.
     * The method returns null if none of the nine is inside.
     */
    static Point findUniquePointOn(Screen screen) {
        Rectangle screenRect = new Rectangle(screen.device.getDefaultConfiguration().getBounds());
        Area uniqueArea = new Area(screenRect);
        for (GraphicsDevice other : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            if (other != screen.device) {
                Rectangle otherArea = other.getDefaultConfiguration().getBounds();
                uniqueArea.subtract(new Area(otherArea));
            }
        }
        Point2D p2d = PolygonHelper.findAnyPointInPolygonalArea(uniqueArea);
        double x = p2d.getX();
        double y = p2d.getY();
        Point intPoint = new Point((int) x, (int) y);
        int[] xFactors = new int[]{0, 1, -1};
        int[] yFactors = new int[]{0, 1, -1};
        for (int i = 0; i < xFactors.length; i++) {
            for (int j = 0; j < yFactors.length; j++) {
                intPoint.x = (int) x + xFactors[i];
                intPoint.y = (int) y + yFactors[j];
                if (uniqueArea.contains(intPoint)) {
                    return intPoint;
                }
            }
        }
        return null;
    }

    /**
     * Wraps a GraphicsDevice. The constructor is private, so instances come only from
     * defaultScreen, getScreen and other code in this class, and the outer class reads device
     * directly. There is no equals override, so two Screen objects are compared by their devices.
     */
    public static class Screen {

        private final GraphicsDevice device;

        private Screen(GraphicsDevice device) {
            this.device = device;
        }

        @Override
        public String toString() {
            return toString(device);
        }

        /**
         * The index is the device's position in the current device array, matched by identity, for
         * example "Screen[1][x=1920,y=0,width=2560,height=1440]" followed by the ID string. A
         * device that is no longer listed reports index -1.
         */
        public static String toString(GraphicsDevice screen) {
            final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for (int i = 0; i < devices.length; i++) {
                if (devices[i] == screen) {
                    Rectangle bounds = screen.getDefaultConfiguration().getBounds();
                    return "Screen[" + i + "]" + "[x=" + bounds.x + ",y=" + bounds.y + ",width=" + bounds.width + ",height=" + bounds.height + "]" + screen.getIDstring();
                }
            }
            return "Screen[" + -1 + "][screen is no longer connected" + "]";
        }
    }

    public static Screen defaultScreen() {
        return new Screen(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice());
    }

    /**
     * Returns the device of the window's current graphics configuration, wrapped in a new Screen
     * on each call.
     */
    public static Screen getScreen(Window window) {
        GraphicsConfiguration gc = window.getGraphicsConfiguration();
        return new Screen(gc.getDevice());
    }

    /**
     * Puts the window on the screen through setScreen and then centers it in the usable area,
     * unless it is maximized afterwards. For example, a usable box from 0,0 to 1920,1040 has its
     * center at 960,520, so an 800x600 window moves to 560,220. A JFrame that is already centering
     * gets a future that completes on the event thread with no move at all.
     */
    public static CompletableFuture<Void> centerOnScreen(Window window, Screen screen) {
        Objects.requireNonNull(window);
        Objects.requireNonNull(screen);
        if (window instanceof JFrame) {
            final Boolean isAlreadyCentering = (Boolean) ((JFrame) window).getRootPane().getClientProperty(WINDOW_IS_CENTERING);
            if (isAlreadyCentering != null && isAlreadyCentering) {
                // completeAsync with the invokeLater executor completes this fresh future on the
                // event thread, keeping the return asynchronous like the normal path.
                return new CompletableFuture<Void>().completeAsync(() -> null, SwingUtilities::invokeLater);
            }
            ((JFrame) window).getRootPane().putClientProperty(WINDOW_IS_CENTERING, Boolean.TRUE);
        }
        final CompletableFuture<Void> future = setScreen(window, screen);
        final CompletableFuture<Void> result = future.whenComplete((nil, ex) -> {
            // The maximized check runs after setScreen has finished, so a window that was
            // maximized again on the new screen keeps those bounds.
            if (window instanceof Frame && isMaximized((Frame) window)) {
                // a maximized window fills the screen, nothing to center
            } else {
                Point[] upperLeftLowerRight = getScreenUpperLeftLowerRight(screen);
                final int screenCenterX = upperLeftLowerRight[0].x + (upperLeftLowerRight[1].x - upperLeftLowerRight[0].x) / 2;
                final int screenCenterY = upperLeftLowerRight[0].y + (upperLeftLowerRight[1].y - upperLeftLowerRight[0].y) / 2;
                Point centerPoint = new Point(screenCenterX, screenCenterY);
                final Dimension windowSize = window.getSize();
                final int x = centerPoint.x - windowSize.width / 2;
                final int y = centerPoint.y - windowSize.height / 2;
                window.setLocation(x, y);
            }
        }).whenComplete((nil, ex) -> {
            if (window instanceof JFrame) {
                ((JFrame) window).getRootPane().putClientProperty(WINDOW_IS_CENTERING, Boolean.FALSE);
            }
            if (ex != null) {
                Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, "", ex);
            }
        });
        return result;
    }

    /**
     * Returns the usable size, meaning the screen bounds minus the default screen's scaled insets,
     * and not the raw device size.
     */
    private static Dimension getGCSize(GraphicsConfiguration graphicsConfiguration) {
        Point[] upperLeftLowerRight = getScreenUpperLeftLowerRight(new Screen(graphicsConfiguration.getDevice()));
        return new Dimension(upperLeftLowerRight[1].x - upperLeftLowerRight[0].x,
                upperLeftLowerRight[1].y - upperLeftLowerRight[0].y);
    }

    /**
     * After the state changes, the root pane UI is asked to update the frame border.
     */
    public static void setMaximized(Frame f, boolean maximized) {
        if (maximized) {
            maximize(f, null);
        } else {
            restore(f);
        }
        PelrabexRootPaneUI.updateBorder(f);
    }

    public static boolean isMaximized(Frame f) {
        // the root pane UI keeps track of the maximized state
        return PelrabexRootPaneUI.isMaximized(f);
    }

    /**
     * Parsed once at class load, for example "11.0.13" gives {11, 0, 13} and "17" gives {17}.
     */
    private static final int[] JDK_VERSION = getJDKVersion();

    /**
     * Examples: 1.8.0 is unsupported because 1 < 11; 11.0.2 is unsupported; 11.0.6 is supported. A
     * bare "11" has only one part, so the third clause does not apply, and 12 or later never
     * matches any clause.
     */
    private static final boolean JDK_IS_UNSUPPORTED = JDK_VERSION.length == 0 // dunno if supported or not
            || JDK_VERSION[0] < 11 // unsupported
            || // 11.0.x is unsupported except 11.0.1, 11.0.6 and 11.0.13
            (JDK_VERSION.length >= 3 && JDK_VERSION[0] == 11 && JDK_VERSION[1] == 0
            && !(JDK_VERSION[2] == 1 || JDK_VERSION[2] == 6 || JDK_VERSION[2] == 13));

    /**
     * Only the major version is checked, so 17.0.1 and 21 both take the plain extended-state path.
     */
    private static final boolean JDK_IS_BUG_FREE = JDK_VERSION[0] >= 17;

    /**
     * Java 13 and the three listed 11.0.x releases take the manual bounds path in maximize on
     * platforms other than macOS. Versions such as 12 or 14 to 16 are neither broken nor bug free,
     * so on those platforms maximize changes nothing unless mt.safeMaximize is "true".
     */
    private static final boolean JDK_IS_BROKEN = JDK_VERSION[0] == 13
            || JDK_VERSION[0] == 11 && (
            // 11.0.13
            (JDK_VERSION.length >= 3 && JDK_VERSION[1] == 0 && JDK_VERSION[2] == 13)
            // 11.0.6
            || (JDK_VERSION.length >= 3 && JDK_VERSION[1] == 0 && JDK_VERSION[2] == 6)
            // 11.0.1
            || (JDK_VERSION.length >= 3 && JDK_VERSION[1] == 0 && JDK_VERSION[2] == 1));

    /**
     * Has three paths: log and do nothing on unsupported versions; clear MAXIMIZED_BOTH on Java 17
     * and later or on macOS; otherwise, for a JFrame, clear the manual flag and bring back the
     * stored bounds. A restore that falls back to centering is asynchronous, so the method can
     * return before the window reaches its final place.
     */
    private static void restore(Frame f) {
        if (JDK_IS_UNSUPPORTED) {
            // unsupported JDKs are refused instead of risking broken window handling
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, "This version of the JDK is not supported. "
                    + "If you see this in a customer log file, shoot whoever made the build. If this happens in a dev environment, switch to a JDK that is supported. Supported versions are 11.0.1, 11.0.6, 11.0.13 and 17 onwards.");
        } else if (JDK_IS_BUG_FREE || MAC_OS_X) {
            int currentState = f.getExtendedState();
            f.setExtendedState(currentState & ~Frame.MAXIMIZED_BOTH);
        } else if (f instanceof JFrame) {
            Rectangle bounds = (Rectangle) ((JFrame) f).getRootPane().getClientProperty(PREVIOUS_BOUNDS_PROPERTY);
            ((JFrame) f).getRootPane().putClientProperty("mt.isMaximized", false);
            if (bounds != null) {
                Screen screen = getScreen(f);
                Point[] upperLeftLowerRight = getScreenUpperLeftLowerRight(screen);
                // Only the stored top-left corner is checked against the usable box. Saved bounds
                // at x=-1500 on a screen spanning 0 to 1920 keep only their size, and the window
                // is then centered.
                if (bounds.x >= upperLeftLowerRight[0].x
                        && bounds.x <= upperLeftLowerRight[1].x
                        && bounds.y >= upperLeftLowerRight[0].y
                        && bounds.y <= upperLeftLowerRight[1].y) {
                    f.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
                } else {
                    f.setSize(bounds.getSize());
                    centerOnScreen(f, screen);
                }
            } else {
                centerOnScreen(f, getScreen(f));
            }
        }
    }

    /**
     * On older non-macOS versions without mt.safeMaximize, only the versions flagged as broken get
     * a manual maximize. There the window's bounds become the usable area, and the pre-maximize
     * bounds and flag are stored on the root pane for restore and setScreen.
     */
    private static void maximize(Frame f, Rectangle restoreBounds) {
        int currentState = f.getExtendedState();
        if (JDK_IS_UNSUPPORTED) {
            // unsupported JDKs are refused instead of risking broken window handling
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, "This version of the JDK is not supported. "
                    + "If you see this in a customer log file, shoot whoever made the build. If this happens in a dev environment, switch to a JDK that is supported. Supported versions are 11.0.1, 11.0.6, 11.0.13 and 17 onwards.");
        } else if (!JDK_IS_BUG_FREE && !"true".equals(System.getProperty("mt.safeMaximize"))) {
            if (MAC_OS_X) {
                GraphicsConfiguration gc = f.getGraphicsConfiguration();
                Rectangle bounds = gc.getBounds();
                Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                Rectangle clientScreenArea = new Rectangle();
                // The maximized bounds are built from the insets alone, with the screen origin not
                // added, and are then passed to setMaximizedBounds before the state bit is set.
                clientScreenArea.x = ins.left;
                clientScreenArea.y = ins.top;
                clientScreenArea.width = bounds.width - ins.left - ins.right;
                clientScreenArea.height = bounds.height - ins.top - ins.bottom;
                f.setMaximizedBounds(clientScreenArea);
                f.setExtendedState(currentState | Frame.MAXIMIZED_BOTH);
            } else if (JDK_IS_BROKEN) {
                // on these JDKs setExtendedState misbehaves with HiDPI, so the window is
                // maximized manually by setting its bounds to the usable screen area
                GraphicsConfiguration gc = f.getGraphicsConfiguration();
                GraphicsConfiguration defaultDeviceConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
                Rectangle usableScreenArea = new Rectangle();
                Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(defaultDeviceConfiguration);

                // normalize the insets by the scale of the default screen
                double[] actualScale = new double[]{
                    defaultDeviceConfiguration.getDefaultTransform().getScaleX(),
                    defaultDeviceConfiguration.getDefaultTransform().getScaleY()
                };
                // The insets come from the default screen and are scaled by its transform. For
                // example, a bottom inset of 72 at scale 1.5 becomes 48, which gives a usable area
                // of 1920x1032 on a 1920x1080 screen at 0,0.
                ins.left = (int) Math.round(ins.left / actualScale[0]);
                ins.right = (int) Math.round(ins.right / actualScale[0]);
                ins.top = (int) Math.round(ins.top / actualScale[1]);
                ins.bottom = (int) Math.round(ins.bottom / actualScale[1]);
                Rectangle screenBounds = gc.getBounds();
                usableScreenArea.x = screenBounds.x + ins.left;
                usableScreenArea.y = screenBounds.y + ins.top;
                usableScreenArea.width = screenBounds.width - ins.left - ins.right;
                usableScreenArea.height = screenBounds.height - ins.bottom - ins.top;
                if (f instanceof JFrame) {
                    // A null restoreBounds is replaced by the frame's current bounds, so a plain
                    // setMaximized(true) remembers where the frame was.
                    restoreBounds = restoreBounds == null ? f.getBounds() : restoreBounds;
                    ((JFrame) f).getRootPane().putClientProperty(PREVIOUS_BOUNDS_PROPERTY, restoreBounds);
                    ((JFrame) f).getRootPane().putClientProperty("mt.isMaximized", true);
                }
                f.setBounds(usableScreenArea.x, usableScreenArea.y, usableScreenArea.width, usableScreenArea.height);
            }
        } else {
            // Reached on Java 17 and later, or when mt.safeMaximize is "true" on an older
            // supported version.
            f.setExtendedState(currentState | Frame.MAXIMIZED_BOTH);
        }
    }

    /**
     * @return A point consisting of the top left corner and a point consisting
     * of the bottom right corner: {topleft, bottomright}
     */
    private static Point[] getScreenUpperLeftLowerRight(Screen screen) {
        GraphicsConfiguration gc = screen.device.getDefaultConfiguration();
        // A null configuration gives an empty array instead of two corners.
        if (gc == null) {
            return new Point[0];
        }
        // The insets always come from the default device and are scaled by its transform, then
        // applied to the requested screen's bounds. For a screen at 1920,0 that is 2560x1440, with
        // a default bottom inset of 40 at scale 1, the result is (1920,0) and (4480,1400).
        GraphicsConfiguration defaultDeviceConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(defaultDeviceConfiguration);
        double sx = defaultDeviceConfiguration.getDefaultTransform().getScaleX();
        double sy = defaultDeviceConfiguration.getDefaultTransform().getScaleY();
        // scale the insets and round them to whole pixels
        ins.left = (int) Math.round(ins.left / sx);
        ins.right = (int) Math.round(ins.right / sx);
        ins.top = (int) Math.round(ins.top / sy);
        ins.bottom = (int) Math.round(ins.bottom / sy);

        Point screenOrigin = gc.getBounds().getLocation();
        Point screenUpperLeft = new Point(screenOrigin);
        screenUpperLeft.x += ins.left;
        screenUpperLeft.y += ins.top;
        Dimension screenSize = gc.getBounds().getSize();
        Point screenLowerRight = new Point(screenOrigin.x + screenSize.width - ins.right, screenOrigin.y + screenSize.height - ins.bottom);
        return new Point[]{screenUpperLeft, screenLowerRight};
    }

    /**
     * True when at least one visible dialog has win as its direct parent.
     */
    static public boolean isShowingDialog(Window win) {
        return isShowingDialog(win, dlg -> true);
    }

    static public boolean isShowingDialog(Window win, Predicate<Dialog> dialogFilter) {
        return !getModalDialogs(win, dialogFilter).isEmpty();
    }

    /**
     * Collects every visible Window whose parent is exactly win and that is a Dialog, then applies
     * the filter. Dialogs owned by those dialogs are not included, and a null win gives an empty
     * list.
     */
    static private Collection<Window> getModalDialogs(Window win, Predicate<Dialog> dialogFilter) {
        if (win == null) {
            return new ArrayList<>();
        } else {
            return Stream.of(Window.getWindows())
                    .filter(Component::isVisible)
                    .filter(w -> w.getParent() == win)
                    .filter(w -> w instanceof Dialog)
                    .map(Dialog.class::cast)
                    .filter(dialogFilter)
                    .collect(Collectors.toList());
        }
    }

    /**
     * An explicit directory from the caller always wins; otherwise the value stored for this type
     * is used, which may be null.
     */
    private static File getInitialLocation(int type, File fromClient) {
        return fromClient == null
                ? previousLocations.get(type)
                : fromClient;
    }

    /**
     * A null location, such as the parent of a root directory, is stored as is, and the next
     * lookup for that type then returns null.
     */
    private static void storePreviousLocation(int type, File location) {
        previousLocations.put(type, location);
    }

    /**
     * Recursively expands all tree nodes of the children, configured by the
     * specified boolean value.
     *
     * @param tree is the Swing JTree to process.
     * @param expand specifies true to expand all nodes or false to close them.
     */
    public static void expandAll(JTree tree, boolean expand) {
        Object root = tree.getModel().getRoot();

        // Traverse children
        expandAll(tree, new TreePath(root), expand);
    }

    /**
     * Recursively expands all nodes of the child nodes in the tree.
     *
     * @param tree is the Swing JTree to process.
     * @param parent specifies the current TreePath to the parent.
     * @param expand specifies true to expand or false to close the node.
     */
    private static void expandAll(JTree tree, TreePath parent, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = parent.getLastPathComponent();

        // Descend to the children of this node recursively
        if (model.getChildCount(node) > 0) {
            for (int i = 0; i < model.getChildCount(node); i++) {
                Object child = model.getChild(node, i);
                TreePath path = parent.pathByAddingChild(child);
                expandAll(tree, path, expand);
            }
        }

        // Handle the expansion operation at this existing node
        if (expand) {
            // expandPath has no effect on a leaf, so the calls made for leaf nodes change nothing.
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /**
     * Writes the property that i18n reads, registers an empty border of 2 pixels on each side
     * under this key, and swaps all UI fonts on the event thread when asked to. Frame and dialog
     * decoration by the look and feel is switched on last, and it applies to windows created after
     * this call.
     */
    private static void initLAFImpl(boolean internationalFont) {
        System.setProperty("2c8.i18n", Boolean.toString(internationalFont));
        UIManager.put("ColumnHeaderRenderer.vistaBorderHack", BorderFactory.createEmptyBorder(2, 2, 2, 2));
        if (internationalFont) {
            try {
                // invokeAndWait blocks until the font swap has run on the event thread, so the
                // fonts are replaced before the method returns; a failure is logged and setup goes
                // on.
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        setInternationalFont();
                    }
                });
            } catch (Exception ex) {
                Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
        }

        // let the look and feel decorate frames and dialogs
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
    }

    /**
     * Replaces the value of every UIManager default whose key ends in ".font" and holds a Font
     * with a Dialog font of the same style and size. For example, a plain 12 point "Label.font"
     * becomes Dialog, plain, 12.
     */
    private static void setInternationalFont() {
        for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
            String key = keys.nextElement().toString();
            Object value = UIManager.get(key);
            if (key.endsWith(".font") && (value instanceof Font)) {
                Font current = (Font) value;
                UIManager.put(key, new Font("Dialog", current.getStyle(),
                        current.getSize()));
            }
        }
    }

    /**
     * Returns the numeric parts of the Java version, e.g. for 1.8.0_221:
     * {1, 8, 0}, for JDK 11.0.13: {11, 0, 13}
     *
     * @return array of the version numbers
     */
    private static int[] getJDKVersion() {
        // The regex takes the first run of digits and dots, so "17.0.2-ea" gives "17.0.2" and
        // "1.8.0_221" gives "1.8.0". A trailing dot, as in "18.", leaves no empty part because
        // split drops trailing empty strings. When nothing matches, the whole string is split, and
        // a non-numeric part makes parseInt throw during class initialization.
        String versionString = System.getProperty("java.version");
        Pattern pattern = Pattern.compile("([0-9]+[.0-9]*)");
        Matcher m = pattern.matcher(versionString);
        if (m.find()) {
            versionString = versionString.substring(m.start(), m.end());
        }
        return Arrays.stream(versionString.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Metal theme installed only on Linux by initLAF. It keeps Ocean's behavior but returns two
     * gray tones from UIColorScheme for all six primary and secondary colors: medium gray for the
     * first of each set, light gray for the rest.
     */
    private static class PelrabexMetalTheme extends OceanTheme {

        @Override
        public String getName() {
            return "2c8 Linux Theme";
        }

        private final ColorUIResource primary1 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_MEDIUM);
        private final ColorUIResource primary2 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_LIGHT);
        private final ColorUIResource primary3 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_LIGHT);
        private final ColorUIResource secondary1 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_MEDIUM);
        private final ColorUIResource secondary2 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_LIGHT);
        private final ColorUIResource secondary3 = new ColorUIResource(UIColorScheme.PELRABEX_GRAY_LIGHT);

        @Override
        protected ColorUIResource getPrimary1() {
            return primary1;
        }

        @Override
        protected ColorUIResource getPrimary2() {
            return primary2;
        }

        @Override
        protected ColorUIResource getPrimary3() {
            return primary3;
        }

        @Override
        protected ColorUIResource getSecondary1() {
            return secondary1;
        }

        @Override
        protected ColorUIResource getSecondary2() {
            return secondary2;
        }

        @Override
        protected ColorUIResource getSecondary3() {
            return secondary3;
        }
    }
}
