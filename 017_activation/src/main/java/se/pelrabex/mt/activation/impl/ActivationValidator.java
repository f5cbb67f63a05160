/*
 * Checks an activation file against this computer, user and product, and registers the result as
 * OSGi services. `validate` runs its checks in order and throws a `ValidationException` on the
 * first one that fails. Only when every check passes does it register the services. These are an
 * `Activation` service carrying authorized plugin ids as service properties, and an
 * `AuthorizedPlugins` service when a matching plugins file exists. The registration fields are
 * kept across calls so that a later `validate` first unregisters what an earlier call or
 * `validateLegacy` registered. When the command-line system property is set, all checks are
 * skipped and fixed command-line services are registered instead.
 */
package se.pelrabex.mt.activation.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.activation.AuthorizedPlugins;
import se.pelrabex.mt.activation.ActivationBundleActivator;
import se.pelrabex.mt.activation.ValidationException;
import se.pelrabex.mt.activation.ValidationException.Type;
import se.pelrabex.mt.activation.impl.legacy.LegacyActivation;
import se.pelrabex.mt.activation.impl.legacy.LegacyLicense;
import se.pelrabex.mt.activation.impl.legacy.LegacyTimeLeft;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.SLASClient;
import se.pelrabex.slasclient.UnexpectedRequestException;

public class ActivationValidator
{
	private final Environment	environment;
	private final BundleContext	ctx;
	private final String		product;

	/**
	 * Kept so that the next `validate` call can unregister the previous `Activation` and
	 * `AuthorizedPlugins` services before registering new ones.
	 */
	protected ServiceRegistration	activationRegistration;
	protected ServiceRegistration	pluginsRegistration;

	/**
	 * Set by `validateLegacy`. A `validate` call that passes all checks unregisters it and resets
	 * it to null.
	 */
	protected ServiceRegistration	legacyActivationRegistration;

	public ActivationValidator(Environment env, BundleContext ctx, String product)
	{
		this.ctx = ctx;
		this.environment = env;
		this.product = product;
	}

	public void validateLegacy(LegacyLicense lic, LegacyTimeLeft timeLeft, String version)
	{
		Activation activation = new LegacyActivation( lic, timeLeft, System.getProperty( "2c8.version" ));
		// Registered with no service properties, so, unlike `validate`, no plugin ids are attached
		// to this `Activation`.
		legacyActivationRegistration = ctx.registerService( Activation.class.getName(), activation, null );

		Logger.getLogger( ActivationBundleActivator.class.getName() ).log( Level.INFO, "Legacy license registered" );
	}

	public void validate(String version, File confDir) throws ValidationException
	{
		validate( version, confDir, null );
	}

	/**
	 * With a null `slasClient` no network calls are made and the removal check is skipped
	 * entirely; the plugins file already on disk is still loaded. Any throw happens before a
	 * service is registered or unregistered.
	 */
	public void validate(String version, File confDir, SLASClient slasClient) throws ValidationException
	{
		// When the system property se.pelrabex.commandline is exactly "true", no activation file
		// is read and none of the checks below run. activateCLI registers fixed services instead.
		if("true".equals( System.getProperty( "se.pelrabex.commandline")))
		{
			activateCLI();
			return;
		}
		
		// Check for activation file
		String activationFileName = String.format( "activation-%s.xml", version );
		// The file name is tied to the version; for example, version 7.2 gives
		// `activation-7.2.xml` inside `confDir`, the same name `Activator.commit` writes.
		File activationFile = new File( confDir, activationFileName );
		if( !activationFile.exists() )
		{
			throw new ValidationException( Type.NO_ACTIVATION_FOUND );
		}

		// Check activation file
		Activation activation;
		try
		{
			activation = new ActivationImpl( activationFile );
		}
		catch( ActivationFileException ex )
		{
			throw new ValidationException( Type.CORRUPT_ACTIVATION_FILE, ex );
		}

		// Verify product
		if( !product.equals( activation.getProduct() ) )
		{
			throw new ValidationException( Type.WRONG_PRODUCT );
		}

		// Has expired
		if( activation.getExpires() != null )
		{
			// A null expiry date means the activation never expires. Otherwise the current clock
			// must not be past the stored date.
			Date now = new Date();
			if( now.compareTo( activation.getExpires() ) > 0 )
			{
				throw new ValidationException( Type.ACTIVATION_HAS_EXPIRED );
			}
		}

		// Verify the user
		if( !environment.getUsername().toLowerCase().equals( activation.getUsername().toLowerCase() ) )
		{
			// Both names are lowercased before comparing, so a difference in case alone does not
			// fail the check.
			throw new ValidationException( Type.WRONG_USERNAME );
		}

		// Verify the computer(s)
		if( activation.getUniqueComputerIdentifier().isEmpty() )
		{
			// Demo
			if( !environment.getUniqueComputerIdentifier().isEmpty() )
			{
				// An empty identifier in the file marks a demo activation, which validates only on
				// a computer whose own identifier is also empty.
				throw new ValidationException( Type.WRONG_NIC );
			}
		}
		else
		{
			// The stored identifier can hold several space-separated ids, as
			// `Activator.getAllComputerIdentifiers` builds it, so a substring match accepts any of
			// them; for example, "aa bb" contains "bb".
			String uciInActivation = activation.getUniqueComputerIdentifier().toLowerCase();
			String uciOfThisComputer = environment.getUniqueComputerIdentifier().toLowerCase();
			if( !uciInActivation.contains( uciOfThisComputer ))
			{
				throw new ValidationException( Type.WRONG_NIC );
			}
		}

		// Check if activation has been removed
		RemovedActivationTracker tracker = new RemovedActivationTracker( confDir.toPath() );
		// When the server reports the activation as removed, its id is written to the tracker
		// before failing. A later run that cannot reach the server then still rejects it through
		// the catch branch below.
		try
		{
			if( slasClient != null && slasClient.isRemoved( activation.getId(), activation.getVersion(), product ))
			{
				tracker.writeRemovedActivationTrackID( activation.getId() );
				throw new ValidationException( Type.ACTIVATION_REMOVED );
			}
		}
		catch( IOException | InvalidRequestException | UnexpectedRequestException ex )
		{
			Logger.getLogger( ActivationValidator.class.getName() ).log( Level.INFO, "Failed to check if activation is removed", ex );
			
			// Offline fallback: the activation is rejected only when the tracker's stored id
			// equals this activation's id. A null stored id lets it pass.
			Long removedActivationTrackID = tracker.readActivationID();
			if( removedActivationTrackID != null && removedActivationTrackID == activation.getId() )
			{
				throw new ValidationException( Type.ACTIVATION_REMOVED );
			}
		}

		// Fetch and write the plugins descriptor
		if( slasClient != null )
		{
			// Refreshes the plugins file from the server. Failures are only logged, so the loading
			// step below falls back to whatever plugins file is already on disk.
			try
			{
				Document pluginsDoc = slasClient.createPlugins( activation.getLicenseKey(), product );
				File pluginsFile = new File( confDir, String.format( "plugins-%s.xml", version ) );
				try( OutputStream outputstream = new FileOutputStream( pluginsFile ) )
				{
					Transformer transf = TransformerFactory.newDefaultInstance().newTransformer();
					transf.transform( new DOMSource( pluginsDoc ), new StreamResult( outputstream ) );
				}
			}
			catch( IOException | InvalidRequestException | UnexpectedRequestException | TransformerException ex )
			{
				Logger.getLogger( ActivationValidator.class.getName() ).log( Level.INFO, "Failed to check for available components", ex );
			}
		}

		
		// Load plugins
		String pluginsFileName = String.format( "plugins-%s.xml", version );
		File pluginsFile = new File( confDir, pluginsFileName );
		AuthorizedPlugins authorizedPlugins = null;
		// The plugins file is registered only when its license key matches the activation. On a
		// mismatch `authorizedPlugins` stays non-null but unregistered. The same key check at the
		// final registration keeps its ids off the `Activation` properties.
		if( pluginsFile.exists() )
		{
			try
			{
				authorizedPlugins = new AuthorizedPluginsImpl( pluginsFile );
				if( activation.getLicenseKey().equals( authorizedPlugins.getLicenseKey() ) )
				{
					if( pluginsRegistration != null )
					{
						try
						{
							// OSGi's `unregister` throws `IllegalStateException` when the
							// registration was already unregistered. Ignoring it lets the new
							// registration proceed.
							pluginsRegistration.unregister();
						}
						catch( IllegalStateException ise )
						{
						}
					}

					pluginsRegistration = ctx.registerService( AuthorizedPlugins.class.getName(), authorizedPlugins, null );
				}
				else
				{
					Logger.getLogger( ActivationValidator.class.getName() ).log( Level.SEVERE, "plugins are not authorized for this license key (" + authorizedPlugins.getLicenseKey() + ")" );
				}
			}
			catch( ValidationException ex )
			{
				Logger.getLogger( ActivationValidator.class.getName() ).log( Level.SEVERE, null, ex );
			}
		}
		else
		{
			Logger.getLogger( this.getClass().getName() ).log( Level.SEVERE, String.format( "%s not found", pluginsFileName ) );
		}

		// Remove old registration (if any)
		if( activationRegistration != null )
		{
			try
			{
				activationRegistration.unregister();
			}
			catch( IllegalStateException ise )
			{
			}
		}

		if( legacyActivationRegistration != null )
		{
			try
			{
				legacyActivationRegistration.unregister();
			}
			catch( IllegalStateException ise )
			{
			}
			legacyActivationRegistration = null;
		}

		// Finally register activation
		Dictionary dict = new java.util.Hashtable();
		// Each id from a plugins file whose key matches becomes a service property with the value
		// "authorized". Without such a file, the `Activation` is registered with an empty
		// dictionary.
		if( authorizedPlugins != null && activation.getLicenseKey().equals( authorizedPlugins.getLicenseKey() ))
		{
			for( String id : authorizedPlugins.getAuthorizedPlugins() )
			{
				dict.put( id, "authorized" );
			}
		}
		activationRegistration = ctx.registerService( Activation.class.getName(), activation, dict );
	}
	
	/**
	 * Replaces file validation with one fixed plugin list. That list is used both as the
	 * `AuthorizedPlugins` service, tied to the command-line license key, and as the "authorized"
	 * properties on the `Activation` service.
	 */
	private void activateCLI()
	{
		Activation cliActivation = new CommandLineActivation();
		
		// Register a authoriezed plugins descriptor as well
		Collection<String> knownPlugins = Arrays.asList(new String[] { 
			"ifs-scope-tool", 
			"ifs-scope-tool-partner",			
			"information-modeling", 
			"stratsys", 
			"ifs-rnd-modeling", 
			"flexite", 
			"CenturiDocumentBundle",
			"Sharepoint"});
		
		// The descriptor is built from the `Activation`'s own license key. This matches the key
		// comparison `validate` applies to file-based plugins.
		pluginsRegistration = ctx.registerService(AuthorizedPlugins.class.getName(), 
			new AuthorizedPluginsImpl(cliActivation.getLicenseKey(), knownPlugins), null );
		
		// Prepare the properties
		Dictionary dict = new java.util.Hashtable();
		for( String id : knownPlugins )
		{
			dict.put( id, "authorized" );
		}

		// And register
		activationRegistration = ctx.registerService( Activation.class.getName(), cliActivation, dict );
	}
	
	
	/**
	 * Fixed values for command-line runs. The id and all limit getters return -1, and the identity
	 * fields are constants.
	 */
	private static class CommandLineActivation implements Activation
	{
		@Override
		public long getId()
		{
			return -1;
		}

		public boolean isDemoLicense()
		{
			return false;
		}

		public int getRepositoryLimits()
		{
			return -1;
		}

		public int getModelLimits()
		{
			return -1;
		}

		public int getSymbolLimits()
		{
			return -1;
		}

		@Override
		public String getLicenseKey()
		{
			return "0000-0000-0000-0000-00";
		}

		@Override
		public String getVersion()
		{
			// Falls back to "1.0" when the system property is unset.
			return Objects.toString( System.getProperty( "2c8.version" ), "1.0");
		}

		@Override
		public String getUsername()
		{
			return "cli-user";
		}

		@Override
		public String getUniqueComputerIdentifier()
		{
			return "CLI";
		}

		public Date getActivated()
		{
			return new Date();
		}

		@Override
		public Date getExpires()
		{
			// Always one day after the moment of the call, so an expiry check run at any time sees
			// this activation as unexpired.
			return new Date(Instant.now().plus(Duration.ofDays( 1 )).toEpochMilli());
		}

		@Override
		public String getCompany()
		{
			return "Example Corp";
		}

		@Override
		public String getDepartment()
		{
			return "CLI";
		}

		@Override
		public String getFirstName()
		{
			return "CLI";
		}

		@Override
		public String getLastName()
		{
			return "User";
		}

		@Override
		public String getEmail()
		{
			return "cli@vendor.example";
		}

		@Override
		public String getPhone()
		{
			return "+00000000000";
		}

		@Override
		public String getCountry()
		{
			return "SE";
		}

		@Override
		public String getReference()
		{
			return "";
		}

		@Override
		public String getProduct()
		{
			return "modeling-tool";
		}

		public List<URL> getRssFeeds() throws MalformedURLException, IOException
		{
			return Collections.EMPTY_LIST;
		}
	}
}
