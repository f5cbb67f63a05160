/*
 * Shows a file chooser for the installation directory and returns the chosen path, or null when
 * cancelled. The chooser starts at the directory saved in user preferences, or at a fixed default
 * path. It only accepts a directory whose direct children include config.exe, and it saves the
 * chosen absolute path under "install-dir" for the next run.
 */
package se.pelrabex.mt.server.installer.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FindRootDialog {
	private static final Logger LOG = Logger.getLogger(FindRootDialog.class
			.getName());
	public static Path selectDirectory() {
		File prevFile = new File("C:\\Program Files\\2conciliate\\2c8 Server");
		Preferences prefs = Preferences.userNodeForPackage(FindRootDialog.class);
		// Without a saved value, the fixed default above stays selected.
		final String dir = prefs.get("install-dir", null);
        LOG.info("Found previous dir: "+dir);
		if (dir != null) {
			prevFile = new File(dir);
		}
		JFileChooser chooser = new JFileChooser() {
			@Override
			public void approveSelection() {
				// On a failed check the dialog stays open with an error, so showOpenDialog only
				// returns APPROVE_OPTION for a valid choice. A selected file always fails the
				// isDirectory check.
				if (isValidDirectory(getSelectedFile().toPath())) {
					super.approveSelection();
				} else {
					JOptionPane.showMessageDialog(this,
							"Not a valid 2c8 Server installation directory",
							"Invalid directory", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		chooser.setDialogTitle("Select 2c8 Server installation directory");
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setSelectedFile(prevFile);
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			Path path = chooser.getSelectedFile().toPath();
			prefs.put("install-dir", path.toAbsolutePath().toString());
            System.out.println("Saved previous dir: "+path);
			return path;
		}
		return null;
	}

	private static boolean isValidDirectory(Path path) {
		try {
			if (!Files.isDirectory(path)) {
				return false;
			}
			// Files.list looks only at direct children and the name must match case exactly. The
			// stream is closed by try-with-resources, and any failure is logged and counts as
			// invalid.
			try (Stream<Path> stream = Files.list(path)){
				return stream
					.map(Path::getFileName)
					.map(Path::toString)
					.filter(name -> name.equals("config.exe"))
					.findAny().isPresent();
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to select root directory",ex);
		}
		return false;
	}

}
