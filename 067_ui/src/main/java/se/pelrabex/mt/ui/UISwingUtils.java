/*
 * Configures the Swing look and feel and provides dialog, window and tree helpers for the UI.
 * initLAF installs a platform or Metal look and feel, replaces it with PelrabexLookAndFeel, sets
 * option-pane icons, and stores the international-font flag in the "2c8.i18n" system property that
 * i18n later reads. selectFile and selectDirectory use a native AWT FileDialog on macOS and a
 * JFileChooser elsewhere, and share previousLocations so each mode reopens where the last pick of
 * that mode was. setMaximized, the dialog queries and expandAll act only on the window or tree
 * they are given.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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

	private static final String OS_NAME = System.getProperty("os.name");
	/**
	 * Computed once at class load by a lower-cased prefix match on os.name, so each flag is fixed
	 * for the life of the JVM.
	 */
	public static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x") || OS_NAME.toLowerCase().startsWith("darwin");
	public static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
	public static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

	/**
	 * LOAD and SAVE are passed straight to the FileDialog constructor as its mode, so they must
	 * keep the same values as FileDialog.LOAD and FileDialog.SAVE. SELECT_DIRECTORY is used only
	 * as a key into previousLocations.
	 */
	public static final int LOAD = 0;
	public static final int SAVE = 1;
	public static final int SELECT_DIRECTORY = 2;

	/**
	 * Remembers the parent directory of the last selection per mode; it is consulted only when a
	 * caller passes a null initial directory. This static map is not synchronized.
	 */
	private static final Map<Integer, File> previousLocations = new HashMap<>();

	/**
	 * Loaded during class initialization, so a missing LAFStrings bundle makes
	 * ResourceBundle.getBundle throw and the whole class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle("LAFStrings", Locale.getDefault());

	public static void initLAF(boolean internationalFont) {
		try {
			if (LINUX) {
				// The theme is set before Metal is installed so that Metal picks up these colors
				// when it is installed.
				MetalLookAndFeel.setCurrentTheme(new PelrabexMetalTheme());
				UIManager.setLookAndFeel(new MetalLookAndFeel());
			}
			else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}

			// PelrabexLookAndFeel is always installed last and replaces the platform or Metal
			// look and feel chosen above.
			UIManager.setLookAndFeel(new PelrabexLookAndFeel());

			// getIcon throws an unchecked exception that this catch does not list, so a failed
			// icon load escapes initLAF and initLAFImpl never runs.
			UIManager.put("OptionPane.errorIcon", getIcon("/errorIcon.png"));
			UIManager.put("OptionPane.informationIcon", getIcon("/informationIcon.png"));
			UIManager.put("OptionPane.questionIcon", getIcon("/questionIcon.png"));
			UIManager.put("OptionPane.warningIcon", getIcon("/warningIcon.png"));

			initLAFImpl(internationalFont);
		}
		catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException ex) {
			// Only logged, so a look-and-feel failure leaves later steps, including the font setup
			// and window decoration, undone.
			Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private static HiDpiIcon getIcon(String resource) {
		try (InputStream input = UISwingUtils.class.getResourceAsStream(resource)) {
			// The resource path is resolved from the classpath root because it starts with a
			// slash.
			return new HiDpiIcon(ImageIO.read(input));
		}
		catch (IOException ex) {
			// The IOException is not attached as the cause, so its detail is lost.
			throw new RuntimeException("Failed to load icon resource: " + resource);
		}
	}

	/**
	 * Returns a "Dialog" logical font with the same style and size when "2c8.i18n" is true,
	 * otherwise the same Font object. The property is written by initLAFImpl, so before initLAF
	 * runs the font is returned unchanged unless the property was set elsewhere.
	 */
	public static Font i18n(Font font) {
		if (Boolean.parseBoolean(System.getProperty("2c8.i18n"))) {
			return new Font("Dialog", font.getStyle(), font.getSize());
		}
		else {
			return font;
		}
	}

	@SuppressWarnings("deprecation")
	public static Icon getArrowIcon(AbstractButton button, int orientation) {
		try {
			switch (orientation) {
				case SwingConstants.NORTH:
					return new HiDpiIcon(new URL("icon:16/arrow_up_green.png"));
				case SwingConstants.EAST:
					return new HiDpiIcon(new URL("icon:16/arrow_right_green.png"));
				case SwingConstants.SOUTH:
					return new HiDpiIcon(new URL("icon:16/arrow_down_green.png"));
				case SwingConstants.WEST:
					return new HiDpiIcon(new URL("icon:16/arrow_left_green.png"));
				default:
					return new HiDpiIcon(new URL("icon:16/arrow_up_green.png"));
			}
		}
		catch (MalformedURLException ex) {
			return null;
		}
	}

	public static File selectFile(Component parent, int mode,
			File initialDir, String dialogTitle, String approveButtonText,
			String descrText, String... suffixes) {

		// No filtering applies when suffixes is null, empty or exactly {"*.*"}. For example,
		// {"*.*"} or no arguments accepts every file, while {"csv"} does not.
		final boolean allFiles = (suffixes == null || suffixes.length == 0) || (suffixes.length == 1 && suffixes[0].equals("*.*"));

		// Only LOAD and SAVE get a default title and button text; any other mode keeps the null or
		// empty value it was given.
		if (dialogTitle == null || dialogTitle.isEmpty()) {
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

		// Normalizes the caller's array in place, for example "txt" becomes ".txt", so that the
		// endsWith checks below match real extensions.
		if (!allFiles) {
			for (int i = 0; i < suffixes.length; i++) {
				if (!suffixes[i].startsWith(".")) {
					suffixes[i] = "." + suffixes[i];
				}
			}
		}

		// With descrText "Text" and suffixes {"txt", "csv"} this builds "Text (.txt, .csv)". It is
		// shown only by the JFileChooser filter, not by the macOS dialog.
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

		if (MAC_OS_X) {
			// Makes the native dialog choose files. selectDirectory sets this process-wide
			// property to true while its own dialog is open.
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			FileDialog fd;
			// The dialog is owned by the parent only when the parent itself is a Dialog or Frame.
			// A component inside a window gets an ownerless dialog.
			if (parent instanceof Dialog) {
				fd = new FileDialog((Dialog) parent, dialogTitle, mode);
			}
			else if (parent instanceof Frame) {
				fd = new FileDialog((Frame) parent, dialogTitle, mode);
			}
			else {
				fd = new FileDialog((Frame) null, dialogTitle, mode);
			}

			// Directories always pass so the user can still navigate. Files match a suffix
			// case-insensitively, so "DATA.CSV" passes ".csv".
			fd.setFilenameFilter((File dir, String name) -> {

				if(new File(dir, name).isDirectory()) {
					return true;
				}

				if (allFiles) {
					return true;
				}

				for (String suffix : suffixes) {
					if(name.toLowerCase().endsWith(suffix.toLowerCase())) {
						return true;
					}
				}
				return false;
			});

			initialDir = getInitialLocation(mode, initialDir);
			if (initialDir != null) {
				fd.setDirectory(initialDir.getAbsolutePath());
			}
			fd.setMultipleMode(false);
			// FileDialog is modal, so this call blocks until the user closes the dialog.
			fd.setVisible(true);

			String fileName = fd.getFile();
			String dirName = fd.getDirectory();

			// A cancelled dialog leaves the file or directory null, and nothing is remembered.
			if (fileName == null || dirName == null) {
				return null;
			}
			else {
				// A missing extension is appended only when exactly one suffix is allowed. For
				// example, "report" with {".csv"} becomes "report.csv"; with two suffixes the name
				// is kept as typed.
				if (!allFiles && suffixes.length == 1 && !fileName.toLowerCase().endsWith(suffixes[0].toLowerCase())) {
					fileName += suffixes[0];
				}
				final File selected = new File(dirName + fileName);
				storePreviousLocation(mode, selected.getParentFile());
				return selected;
			}
		}
		else {

			initialDir = getInitialLocation(mode, initialDir);

			final JFileChooser chooser = new JFileChooser(initialDir);
			// Every mode other than LOAD, including SELECT_DIRECTORY, opens as a save dialog here.
			chooser.setDialogType(mode == LOAD ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
			chooser.setDialogTitle(dialogTitle);
			chooser.setApproveButtonText(approveButtonText);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Turning off the accept-all filter leaves the custom filter below as the only choice.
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

			// A null text in showDialog keeps the dialog type and the approve text set above; a
			// non-null text would switch the chooser to a custom dialog.
			File file = chooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;

			if (!allFiles && file != null && suffixes.length == 1 && !file.getName().toLowerCase().endsWith(suffixes[0].toLowerCase())) {
				file = new File(file.getParentFile(), file.getName() + suffixes[0]);
			}

			if (file != null) {
				storePreviousLocation(mode, file.getParentFile());
			}

			return file;
		}
	}

	public static File selectDirectory(Component parent, File initialDir, String dialogTitle, String approveButtonText) {
		if (MAC_OS_X) {
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog fd;
			if (parent instanceof Dialog) {
				fd = new FileDialog((Dialog) parent, dialogTitle, FileDialog.LOAD);
			}
			else if (parent instanceof Frame) {
				fd = new FileDialog((Frame) parent, dialogTitle, FileDialog.LOAD);
			}
			else {
				fd = new FileDialog((Frame) null, dialogTitle, FileDialog.LOAD);
			}
			// Hides plain files so that only folders can be picked.
			fd.setFilenameFilter((File directory, String name) -> {
				// We want to allow only directory selection so let's make sure that files (in the sense of not directories) aren't visible
				return (new File(directory, name)).isDirectory();	
			});

			initialDir = getInitialLocation(SELECT_DIRECTORY, initialDir);
			if (initialDir != null) {
				fd.setDirectory(initialDir.getAbsolutePath());
			}
			fd.setMultipleMode(false);
			fd.setVisible(true);

			String fileName = fd.getFile();
			String dirName = fd.getDirectory();

			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			if (fileName == null || dirName == null) {
				return null;
			}
			else {
				// The chosen folder is dirName plus fileName. Its parent is stored, so the next
				// directory dialog opens one level above, with the last choice visible as an
				// entry.
				final File selected = new File(dirName, fileName);
				storePreviousLocation(SELECT_DIRECTORY, selected.getParentFile());
				return selected;
			}
		}
		else {

			initialDir = getInitialLocation(SELECT_DIRECTORY, initialDir);

			JFileChooser chooser = new JFileChooser(initialDir);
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

			// A non-null approveButtonText makes this a custom dialog with that button text. With
			// null, the chooser keeps its default dialog type.
			int result = chooser.showDialog(parent, approveButtonText);
			if (result == JFileChooser.APPROVE_OPTION) {
				storePreviousLocation(SELECT_DIRECTORY, chooser.getSelectedFile().getParentFile());
				return chooser.getSelectedFile();
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Maximizes or restores the frame while keeping its other state bits, then refreshes the
	 * root-pane border to match the new state.
	 */
	public static void setMaximized(Frame f, boolean maximized) {
		final int currentState = f.getExtendedState();

		if (maximized) {
			// Set the maximized bounds so that the window is not resized beyond the viewable area on screen

			if (!"true".equals(System.getProperty("mt.safeMaximize"))) {
				final GraphicsConfiguration gc = f.getGraphicsConfiguration();
				Double scale = null;
				// Outside macOS, a non-identity default transform means display scaling. The
				// screen size and horizontal insets are multiplied by the X scale, while the top
				// and bottom insets are used as reported.
				if (!MAC_OS_X) {
					if (!gc.getDefaultTransform().isIdentity()) {
						scale = gc.getDefaultTransform().getScaleX();
					}
				}
				Rectangle bounds = gc.getBounds();
				Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				Rectangle clientScreenArea = new Rectangle();
				if (scale != null) {
					bounds.width = (int) Math.round(scale * bounds.width);
					bounds.height = (int) Math.round(scale * bounds.height);
					ins.left = (int) Math.round(scale * ins.left);
					ins.right = (int) Math.round(scale * ins.right);
				}
				// For example, with 1920x1080 bounds, a 40-pixel bottom inset and no other insets,
				// the area is x 0, y 0, 1920x1040.
				clientScreenArea.x = ins.left;
				clientScreenArea.y = ins.top;
				clientScreenArea.width = bounds.width - ins.left - ins.right;
				clientScreenArea.height = bounds.height - ins.top - ins.bottom;
				f.setMaximizedBounds(clientScreenArea);
			}

			// OR-ing keeps any other state bits, such as ICONIFIED, already in the frame's state.
			f.setExtendedState(currentState | JFrame.MAXIMIZED_BOTH);
		}
		else {
			// Clears both the horizontal and vertical maximized bits and leaves the rest of the
			// state unchanged.
			f.setExtendedState(currentState & ~JFrame.MAXIMIZED_BOTH);
		}

		PelrabexRootPaneUI.updateBorder(f);
	}

	/**
	 * Returns true if any of the Dialogs directly owned by this window are showing.
	 *
	 * @param win The window holding the dialog, or null
	 *
	 * @return True if a dialog owned by the window is showing, otherwise false. If the window is null, false will be
	 *         returned.
	 */
	public static boolean isShowingDialog(final Window win) {
		return isShowingDialog(win, (dlg) -> true);
	}

	/**
	 * Returns true if any of the Dialogs directly owned by this window are showing and pass the specified filter. It is
	 * assumed that all relevant dialogs are modal.
	 *
	 * @param win          The window holding the dialog, or null
	 * @param dialogFilter Only dialogs that pass this filter will be considered
	 *
	 * @return True if a dialog owned by the window is showing, otherwise false. If the window is null, false will be
	 *         returned.
	 */
	public static boolean isShowingDialog(final Window win, Predicate<Dialog> dialogFilter) {
		return (!getModalDialogs(win, dialogFilter).isEmpty());
	}

	/**
	 * Returns a new collection containing all shown dialogs directly owned by the given window (if any) matching the
	 * specified filter.
	 *
	 * @param win          The window holding the dialog, or null
	 * @param dialogFilter Only dialogs that pass this filter will be considered
	 *
	 * @return A new collection with any showing dialogs directly owned by the given Window. If the window is null, an
	 *         empty collection will be returned.
	 */
	private static Collection<Window> getModalDialogs(final Window win, Predicate<Dialog> dialogFilter) {
		if (win == null) {
			return new ArrayList<>();
		}

		// Window.getWindows lists every window of the application. For a Window, getParent returns
		// its owner, so only dialogs directly owned by win are counted, not dialogs owned by those
		// dialogs.
		return Stream.of(Window.getWindows())
			.filter(Component::isVisible)
			.filter(w -> w.getParent() == win) // Owned by the specified window?
			.filter(w -> (w instanceof Dialog)) // The window is actually a dialog?
			.map(Dialog.class::cast)
			.filter(dialogFilter)
			.collect(Collectors.toList());
	}

	private static File getInitialLocation(int type, File fromClient) {
		// A caller-supplied directory always wins; otherwise the remembered one is used, which is
		// null until a selection of that type has been stored.
		return fromClient == null ? previousLocations.get(type) : fromClient;
	}

	private static void storePreviousLocation(int type, File location) {
		previousLocations.put(type, location);
	}

	/**
	 * Starts the recursive walk at the model's root so that every node in the tree is visited.
	 */
	public static void expandAll(JTree tree, boolean expand) {
		final Object root = tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), expand);
	}

	/**
	 * Walks the tree depth first and handles children before the node itself, so when collapsing,
	 * the descendants collapse first and the node ends collapsed. Calls on leaf paths have no
	 * effect in JTree.
	 */
	private static void expandAll(JTree tree, TreePath parent, boolean expand) {
		final TreeModel model = tree.getModel();
		final Object node = parent.getLastPathComponent();
		if (model.getChildCount(node) > 0) {
			for (int i = 0; i < model.getChildCount(node); i++) {
				Object child = model.getChild(node, i);
				TreePath path = parent.pathByAddingChild(child);
				expandAll(tree, path, expand);
			}
		}
		if (expand) {
			tree.expandPath(parent);
		}
		else {
			tree.collapsePath(parent);
		}	
	}

	private static void initLAFImpl(final boolean internationalFont) {

		// Publishes the flag as a system property so that i18n can read it later without holding
		// any state here.
		System.setProperty("2c8.i18n", Boolean.toString(internationalFont));

		UIManager.put("ColumnHeaderRenderer.vistaBorderHack", BorderFactory.createEmptyBorder(2, 2, 2, 2));

		try {
			// Runs the font replacement on the event dispatch thread and waits for it. Calling
			// initLAF from that thread makes invokeAndWait throw an Error, which this catch does
			// not handle.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					if (internationalFont) {
						setInternationalFont();
					}
				}
			});
		}
		catch (Exception ex) {
			Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null, ex);
		}

		// These defaults apply only to frames and dialogs created after this point, so the look
		// and feel must be set up before any window is built.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
	}

	private static void setInternationalFont() {
		// Keys come from the look-and-feel defaults, but each value is read through UIManager.get,
		// so overrides put earlier are included. Every Font under a key ending in ".font" is
		// replaced with a "Dialog" font of the same style and size.
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object value = UIManager.get(key);
			if (key.endsWith(".font") && value instanceof Font) {
				Font current = (Font) value;
				UIManager.put(key, new Font("Dialog", current.getStyle(), current.getSize()));
			}
		}
	}

	/**
	 * A Metal theme used only on Linux, in which all six palette slots map to just two grays,
	 * medium and light.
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
