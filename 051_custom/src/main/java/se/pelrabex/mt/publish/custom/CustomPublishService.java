/*
 * Publishes profiles of a single fixed type by delegating to a bound CustomPublish. Profiles
 * cannot be created or edited here; they can only be imported from a zip into the store's current
 * repository. Publishing reads the profile's config, collects the current color scheme and
 * languages from the bound store, runs the export, and then finalizes the upload. The store and
 * CustomPublish come from bind/unbind methods, and display strings come from Babel.
 */
package se.pelrabex.mt.publish.custom;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublish;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.PublishResource;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.publish.common.AbstractPublishService;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CustomPublishService extends AbstractPublishService {
	private final AtomicReference<CustomPublish> customPublish = new AtomicReference<>();
	private final AtomicReference<MTStore> store = new AtomicReference<>();

	public boolean validateBeforePublish(final PublishProfile mtProfile,
			final PublishService.InvalidMessage msg,
			final Map<String, Object> session) {
		// Always accepts, so no profile is rejected before publishing starts.
		return true;
	}

	public boolean isCreatable() {
		return false;
	}

	public MutablePublishProfile createProfile(final String name) {
		throw new UnsupportedOperationException(
				"Cannot create a custom publish profile");
	}

	/**
	 * Needs a bound store, and it wraps the checked profile and I/O exceptions in an unchecked
	 * RuntimeException.
	 */
	public PublishProfile importProfile(final File zipFile) {
		try {
			final MTStore myStore = getStore();
			final MTRepository repo = myStore.getCurrentRepository();
			return importProfile(repo, zipFile);
		} catch (final PublishProfileException | IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean isEditable() {
		return false;
	}

	public int getDisplayPreference() {
		return 0;
	}

	public void editProfile(final Window parent,
			final MutablePublishProfile profile,
			final Runnable editCallBack) {
		throw new UnsupportedOperationException(
				"Cannot edit a custom publish profile");
	}

	public String getName() {
		// Text follows Babel's locale, which starts as Swedish.
		return Babel.getInstance().getString("serviceName");
	}

	public String getDescription() {
		return Babel.getInstance().getString("serviceDescription");
	}

	public boolean isCompatible(final PublishProfile profile) {
		// Compares against the same literal that getProfileType returns; a null type gives false.
		return "2conciliate_custom_profile".equals(profile.getType());
	}

	public String getProfileType() {
		return "2conciliate_custom_profile";
	}

	public Icon getSmallIcon() {
		// Builds a new icon object on each call, and the selected icon reuses this one.
		return new HiDpiIcon(URLS.createURL("icon:t24/box_out.png"));
	}

	public Icon getSmallIconSelected() {
		return getSmallIcon();
	}

	@Override
	protected Document getInfoFromProfile(final File profileZipFile) throws IOException, PublishProfileException {
		// Overrides only to delegate, so the inherited behaviour is kept unchanged.
		return super.getInfoFromProfile(profileZipFile);
	}

	public boolean isAlwaysOverwrite(final PublishProfile profile) {
		return false;
	}

	public void publish(final PublishProfile profile,
			final UploadProfile target,
			final ProgressCallback progress,
			final Map<String, Object> props, final boolean notifySubscribers,
			final Map<String, Object> session) throws PublishException,
					IOException {
		try {
			// The config is parsed first, so a profile without a root config.xml fails before any
			// export work begins.
			final CustomPublishConfig config = customPublish.get()
					.readConfig(profile.getProfileData());
			final MTColorScheme colorScheme = this.getStore()
					.getCurrentRepository()
					.getCurrentColorScheme();
			final Collection<MTLanguage> languages = this.getStore()
					.getCurrentLanguages();
			customPublish.get().run(config,
					languages,
					progress, target, this.getRemoveExistingFilter(),
					new HashMap<String, String>(),
					colorScheme, notifySubscribers,
					new PublishResource[0]);
			// Reached only when run returns normally, so the upload is not finalized after a
			// failure.
			target.finalizeUpload();
		} catch (final CustomPublishException ex) {
			// An IOException passes as it is, as the method declares it.
			throw new PublishException(ex);
		}
	}
	
	private BiFunction<Path, String, Boolean> getRemoveExistingFilter() {
		// Reports true when the named entry already exists under source, for example source "/out"
		// and name "index.html" checks "/out/index.html".
		return (source, name) -> {
			return Files.exists(source.resolve(name));
		};
	}

	protected MTStore getStore() {
		return this.store.get();
	}

	protected void bindStore(final MTStore store) {
		this.store.set(store);
	}

	protected void unbindStore(final MTStore store) {
		// Clears the reference whatever argument is passed, as does unbindCustomPublish.
		this.store.set(null);
	}

	protected void bindCustomPublish(final CustomPublish customPublish) {
		this.customPublish.set(customPublish);
	}

	protected void unbindCustomPublish(final CustomPublish customPublish) {
		this.customPublish.set(null);
	}

	/**
	 * Both lifecycle hooks are empty, so this service relies only on its bound references.
	 */
	protected void activate(final ComponentContext ctx) {
	}

	protected void deactivate(final ComponentContext ctx) {
	}


}
