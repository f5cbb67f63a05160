/*
 * Validates the product's activation when the OSGi bundle starts and, on failure, picks a recovery
 * path: silent reactivation from a previous activation, a legacy license check, or the GUI
 * activation wizard. A background thread builds the shared ActivationContext and then registers an
 * ActivationHelper service that opens the wizard as a dialog. stop disposes whichever wizard
 * windows were stored on the event thread. VersionComparator orders files by the version number in
 * their names.
 */
package se.pelrabex.mt.activation;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.activation.ActivationHelper;
import se.pelrabex.mt.activation.impl.Activator;
import se.pelrabex.mt.activation.impl.DefaultEnvironment;
import se.pelrabex.mt.activation.impl.gui.ActivationWizardDialog;
import se.pelrabex.mt.activation.impl.gui.ActivationWizardFrame;
import se.pelrabex.mt.activation.impl.legacy.LegacyLicense;
import se.pelrabex.mt.activation.impl.legacy.LegacyTimeLeft;
import se.pelrabex.mt.activation.impl.legacy.LegacyTimeOutFrame;
import se.pelrabex.mt.activation.impl.legacy.LegacyWarningFrame;
import se.pelrabex.slasclient.LicenseKey;

public class ActivationBundleActivator implements BundleActivator {

	/**
	 * Server roots handed to ActivationContext and, through getDefaultRootURL, to the Activator
	 * used for reactivation.
	 */
	private final static List<String> rootURL =
		Arrays.asList("https://lic.license-host.example/slas/", "https://lic-alt.license-host.example/slas/");

	/**
	 * The fields are volatile because they are written on the start thread or the Swing event
	 * thread and read by stop on the framework's thread.
	 */
	private volatile ActivationWizardFrame activationWizardFrame;
	private volatile ActivationWizardDialog activationWizardDialog;
	private volatile BundleContext bc;
	private volatile ActivationContext ctx;

	public void start(final BundleContext bc) throws Exception {
		// start returns at once; validation, which may contact the license servers, runs on its
		// own thread. The helper service is registered after either outcome, once
		// failedInitialValidation returns.
		new Thread(() -> {
			ActivationBundleActivator.this.bc = bc;
			ctx = new ActivationContext(new DefaultEnvironment(), bc, rootURL);
			try {
				ctx.validate();
			} catch (ValidationException ex) {
				Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.INFO, "Failed to activate: " + ex.getMessage());
				failedInitialValidation(ex);
			}

			bc.registerService(ActivationHelper.class.getName(), new ActivationHelperImpl(), null);
		}).start();
	}

	public void stop(BundleContext bc) throws Exception {
		Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.INFO, "Stopping activation...");
		if (activationWizardFrame != null) {
			// invokeAndWait makes sure the frame is hidden and disposed before stop returns.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					activationWizardFrame.setVisible(false);
					activationWizardFrame.dispose();
				}
			});
		}
		if (activationWizardDialog != null) {
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					activationWizardDialog.setVisible(false);
					activationWizardDialog.dispose();
				}
			});
		}
	}

	/**
	 * Only NO_ACTIVATION_FOUND gets special handling: with a previous activation it tries silent
	 * reactivation, without one it checks for a legacy license unless mt.profile-license-key holds
	 * a valid key. Every other reason goes straight to the wizard.
	 */
	private void failedInitialValidation(final ValidationException reason) {

		boolean noActivationFound = reason.getType() == ValidationException.Type.NO_ACTIVATION_FOUND;
		if (noActivationFound) {
			final Activator activator = new Activator(ctx.getDefaultRootURL(), ctx.getVersion(), ctx.getConfDir(), ctx.getPrevConfDir(), true, ctx.getProduct());
			Activation prev = activator.getPreviousActivation();
			if (prev != null) {
				startReactivation(activator, reason, prev);
			} else {
				final String lic = System.getProperty("mt.profile-license-key");
				if (lic == null || !LicenseKey.isValid(lic)) {
					checkLegacyLicenseAndThenStartActivation(reason);
				} else {
					startActivation(reason);
				}
			}
		} else {
			// Something went really wrong - start an activation
			startActivation(reason);
		}
	}

	/**
	 * Preconditions: the reason must be NO_ACTIVATION_FOUND and previous must be non-null.
	 */
	private void startReactivation(final Activator activator, final ValidationException reason, final Activation previous) {
		if (reason.getType() != ValidationException.Type.NO_ACTIVATION_FOUND) {
			throw new IllegalArgumentException("The supplied reason" + reason.getType() + " is not a valid reason to reactivate.");
		}
		if (previous == null) {
			throw new NullPointerException("Can't reactivate without a previous activation.");
		}

		// Copies the previous activation's key, reference and contact details into the activator,
		// commits, and revalidates off the event thread. done runs on the event thread, where get
		// rethrows any failure, and the wizard is then opened with the original reason.
		new SwingWorker<Object, Object>() {

			@Override
			protected Object doInBackground() throws Exception {
				activator.setLicenseKey(previous.getLicenseKey());
				activator.setReference(previous.getReference());
				activator.setDetails(previous.getDepartment(), previous.getFirstName(), previous.getLastName(), previous.getEmail(), previous.getPhone(),
						previous.getCountry());
				activator.commit();
				ctx.validate();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							"Automatic reactivation of license failed, starting GUI-activation.", ex);
					startActivation(reason);
				}
			}
		}.execute();
	}

	/**
	 * Looks for a legacy key file in the user's home directory. A missing or date-expired file, or
	 * a LegacyTimeLeft that cannot be loaded, leads straight to the wizard. Otherwise a frame is
	 * shown whose callbacks decide what follows. An IOException or any other Throwable is only
	 * logged, and no wizard is opened.
	 */
	private void checkLegacyLicenseAndThenStartActivation(final ValidationException reason) {
		try {
			Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.INFO, "Looking for legacy license...");
			File file = new File(System.getProperty("user.home"), ".2conciliate/license.key");
			if (!file.exists()) {
				Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.INFO, "Legacy license not found");
				// No legacy product found
				startActivation(reason);
				return;
			}

			final LegacyLicense lic = new LegacyLicense(file);
			// A null expiry date skips this check; compareTo > 0 means the current time is past
			// the expiry.
			if (lic.getExpires() != null && new Date().compareTo(lic.getExpires()) > 0) {
				Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.INFO, "Legacy license has expired");
				startActivation(reason);
				return;
			}

			LegacyTimeLeft loadedTimeLeft;
			try {
				loadedTimeLeft = new LegacyTimeLeft();
			} catch (Exception ex) {
				Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.SEVERE, "failed to load/create legacy.txt", ex);
				startActivation(reason);
				return;
			}

			final LegacyTimeLeft timeLeft = loadedTimeLeft;

			// When the time left has run out, the time-out frame's only callback opens the wizard.
			// Otherwise the warning frame can keep the legacy license through validateLegacy or
			// open the wizard.
			if (timeLeft.isExpired()) {
				LegacyTimeOutFrame frame = new LegacyTimeOutFrame(lic, new Runnable() {

					@Override
					public void run() {
						startActivation(reason);
					}
				});
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			} else {
				LegacyWarningFrame frame = new LegacyWarningFrame(lic, timeLeft, new Runnable() {

					@Override
					public void run() {
						ctx.getValidator().validateLegacy(lic, timeLeft, System.getProperty("2c8.version"));
					}
				}, new Runnable() {

					@Override
					public void run() {
						// Unlike the other paths, this passes null as the reason.
						startActivation(null);
					}
				});
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		} catch (IOException ex) {
			Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.SEVERE, "Failed to parse legacy license", ex);
		} catch (Throwable th) {
			Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.SEVERE, "Failed to parse legacy license", th);
		}
	}

	/**
	 * Boolean.valueOf is true only for a case-insensitive "true", so an unset 2c8.gui property
	 * means the failure is just logged and no activation UI appears.
	 */
	private void startActivation(final ValidationException reason) {
		boolean isGUI = Boolean.valueOf(System.getProperty("2c8.gui"));
		if (!isGUI) {
			Logger.getLogger(ActivationBundleActivator.class.getName()).log(Level.SEVERE, "No activation found, please start in GUI mode to activate");
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Built on the event thread and stored so stop can dispose it; a later call
				// replaces the stored reference.
				ActivationBundleActivator.this.activationWizardFrame = new ActivationWizardFrame(reason, ctx);
				activationWizardFrame.setLocationRelativeTo(null);
				activationWizardFrame.setVisible(true);
			}
		});
	}

	/**
	 * Each showActivationDialog call builds a new dialog on the event thread, centred on parent,
	 * and keeps the latest one for stop.
	 */
	private class ActivationHelperImpl implements ActivationHelper {

		public ActivationHelperImpl() {
		}

		@Override
		public void showActivationDialog(final Window parent) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					activationWizardDialog = new ActivationWizardDialog(parent, ctx);
					activationWizardDialog.setLocationRelativeTo(parent);
					activationWizardDialog.setVisible(true);
				}
			});
		}
	}

	/**
	 * Splits each file name into its first run of digits and dots plus the trimmed text after it.
	 * For example, "8.1 beta" becomes [8, 1, beta] and "8.1" becomes [8, 1, ""]. Names without a
	 * digit or dot sort before all others.
	 */
	protected static class VersionComparator implements Comparator<File> {

		private static final Pattern numericalPattern = Pattern.compile("(\\d|\\.)+");

		@Override
		public int compare(File o1, File o2) {

			List<String> s1 = split(o1);
			List<String> s2 = split(o2);

			if (s1 == null && s2 != null) { return -1; }
			if (s1 != null && s2 == null) { return 1; }
			if (s1 == null && s2 == null) { return 0; }

			return compare(s1, s2);
		}

		/**
		 * Parts are compared as strings, so "10" sorts before "9". When only one list is at its
		 * last element, that list is smaller, so [8, ""] < [8, 1, ""]. When both are, an empty
		 * extra sorts last: [8, 1, ""] > [8, 1, beta]. The lists must be non-empty, which split
		 * guarantees.
		 */
		public int compare(List<String> path1, List<String> path2) {

			String n1 = path1.get(0);
			String n2 = path2.get(0);

			if (path1.size() == 1 || path2.size() == 1) {
				if (path1.size() == 1 && path2.size() == 1) {
					if (n1.isEmpty() && n2.isEmpty()) { return 0; }
					if (n1.isEmpty()) { return 1; }
					if (n2.isEmpty()) { return -1; }
					return n1.compareTo(n2);
				} else {
					return path1.size() == 1 ? -1 : 1;
				}
			}

			int c = n1.compareTo(n2);
			if (c == 0) {
				return compare(path1.subList(1, path1.size()), path2.subList(1, path2.size()));
			} else {
				return c;
			}

		}

		private List<String> split(File file) {
			String version = file.getName();

			String numerical = getNumerical(version);
			String extra = getExtra(version);

			// A null here makes the File comparison order this name first.
			if (numerical == null) { return null; }

			// String.split drops trailing empty parts, so "8.1." gives the same parts as "8.1".
			String[] digits = numerical.split("\\.");
			List<String> result = new ArrayList<>(Arrays.asList(digits));
			result.add(extra);

			return result;
		}

		private String getNumerical(String version) {
			if (version == null) { return null; }

			Matcher matcher = numericalPattern.matcher(version);
			if (matcher.find()) { return matcher.group(); }

			return null;
		}

		private String getExtra(String version) {

			if (version == null) { return null; }

			Matcher matcher = numericalPattern.matcher(version);
			// Text after the first numeric run only; "8.1 rc 2" yields "rc 2".
			if (matcher.find()) { return version.substring(matcher.end()).trim(); }
			return "";
		}
	}
}
