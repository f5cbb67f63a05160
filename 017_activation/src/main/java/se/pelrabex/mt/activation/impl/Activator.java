/*
 * Drives an activation step by step and writes its results as files that `ActivationValidator`
 * later reads. The constructor may look up the newest earlier activation, first in the current
 * conf dir and then in the previous one. Its license key, id and computer identifiers are reused
 * in every server request. Callers must call `setLicenseKey` before the reference getters and
 * before `commit`, since those read fields it fills. `commit` asks the server for a demo or a full
 * activation, writes `activation-<version>.xml`, resets the removed-activation tracker, then
 * fetches and writes `plugins-<version>.xml`.
 */
package se.pelrabex.mt.activation.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.ActivationException;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.LicenseKey;
import se.pelrabex.slasclient.LicenseType;
import se.pelrabex.slasclient.ReferenceDocument;
import se.pelrabex.slasclient.SLASClient;
import se.pelrabex.slasclient.UnexpectedRequestException;

public class Activator
{
	private final Activation		previousActivation;
	private final String			version;
	private final File				confDir;
	private final Environment		env					= new DefaultEnvironment();

	/**
	 * Lives in `confDir`, the same directory whose tracker `ActivationValidator` consults when the
	 * server is unreachable.
	 */
	private final RemovedActivationTracker	removedTracker;

	private final boolean			usePreviousActivation;
	private final String			product;

	private SLASClient				slas;
	private ReferenceDocument		refDoc;

	private String					licenseKey;
	private LicenseType				licenseType;

	private String					firstName;
	private String					lastName;
	private String					email;
	private String					phone;
	private String					country;
	/**
	 * Default to the empty string, so `commit` sends "" when `setReference` or `setDetails` was
	 * never called.
	 */
	private String					reference			= "";
	private String					department			= "";

	public Activator(List<String> rootURL, String version, File confDir, File previousConfDir,
			boolean usePreviousActivation, String product)
	{
		this.version = version;
		this.confDir = confDir;
		this.removedTracker = new RemovedActivationTracker( confDir.toPath() );
		this.usePreviousActivation = usePreviousActivation;
		this.product = product;
		// The directory search runs only when the flag is set; otherwise the activation id sent is
		// always 0 and the current identifier is used alone.
		if( usePreviousActivation )
		{
			// Try to find previous activation first in the current conf dir,
			// and next in the previous conf dir.
			Activation current = findLatestActivation( confDir );
			this.previousActivation = current != null ? current : findLatestActivation( previousConfDir );
		}
		else
		{
			this.previousActivation = null;
		}

		slas = new SLASClient( rootURL );
	}

	public boolean isUsePreviousActivation()
	{
		return usePreviousActivation;
	}

	public boolean isLegacyLicenseAvaliable()
	{
		File dir = new File( System.getProperty("user.home"), ".2conciliate");
		File lic = new File( dir, "license.key" );
		
		return lic.exists();
	}
	
	public Activation getPreviousActivation()
	{
		return previousActivation;
	}

	public String getURLForActivationByFile(String key)
	{
		String username = env.getUsername();
		String computer = env.getComputer();
		String domain = env.getDomain();
		String uniqueComputerId = getAllComputerIdentifiers();
		String id = "0";
		// The earlier id is sent only when the earlier activation has the same license key; any
		// other key keeps `activationTrackId` at "0".
		if( previousActivation != null )
		{
			if(previousActivation.getLicenseKey().equals( key ))
			{
				id = Long.toString( previousActivation.getId() );
			}
		}

		String params = SLASClient.createQueryString( //
				"licenseKey", key, //
				"activationTrackId", id, //
				"username", username, //
				"uniqueComputerIdentifier", uniqueComputerId, //
				"computer", computer, //
				"domain", domain, //
				"version", version, //
				"product", System.getProperty( "2c8.product" )); //
		return "https://licensing.vendor.example/web-activation/index.jsp" + params;
	}

	public boolean isValidLicenseKey(String licenseKey)
	{
		return LicenseKey.isValid( licenseKey );
	}

	/**
	 * An invalid key throws `IllegalArgumentException` before any network call. On success, the
	 * reference document fetched here backs `getCompany` and the other reference getters, which
	 * would hit a null `refDoc` if called first.
	 */
	public void setLicenseKey(String licenseKey) throws InvalidRequestException, UnexpectedRequestException, IOException
	{
		if( !isValidLicenseKey( licenseKey ) )
		{
			throw new IllegalArgumentException( "Invalid license key '" + licenseKey + "'" );
		}

		this.licenseKey = licenseKey;
		this.licenseType = new LicenseKey( licenseKey ).getType();

		// The activation id passed is the earlier one for the same key, or 0, as `getActivationID`
		// decides.
		this.refDoc = new ReferenceDocument( slas.createReference( licenseKey, getActivationID( licenseKey ), version, product ) );
	}

	public String getCompany()
	{
		return refDoc.getCompany();
	}

	public boolean isDepartmentRequired()
	{
		return refDoc.isDepartmentRequired();
	}

	/**
	 * Reads the type set by `setLicenseKey`. Before that call it is null, which is not DEMO, so
	 * this returns true.
	 */
	public boolean isDetailsRequired()
	{
		return licenseType != LicenseType.DEMO;
	}

	public boolean isReferenceRequired()
	{
		return refDoc.isReferenceRequired();
	}

	public String getReferenceTitle()
	{
		return refDoc.getReferenceTitle();
	}

	public String getReferenceDescription()
	{
		return refDoc.getReferenceDescription();
	}



	public void setDetails(String department, String firstName, String lastName, String email, String phone,
			String country)
	{
		this.department = department;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phone = phone;
		this.country = country;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	/**
	 * `setLicenseKey` must have succeeded first. Non-demo keys also need `setDetails` with a
	 * non-null first name, or an `IllegalStateException` is thrown before any server call.
	 */
	public void commit() throws ActivationException, InvalidRequestException, UnexpectedRequestException, IOException
	{
		if( licenseKey == null )
		{
			throw new IllegalStateException( "licenseKey can not be null" );
		}

		String username = env.getUsername();
		String computer = env.getComputer();
		String domain = env.getDomain();

		String uniqueComputerId = getAllComputerIdentifiers();

		Document activationDoc = null;
		if( isDetailsRequired() )
		{
			if( firstName == null )
			{
				throw new IllegalStateException( "firstName can not be null" );
			}

			// The same rule as `getActivationID`: the earlier id is reused for the same license
			// key, otherwise 0.
			long activationId = 0;
			if( previousActivation != null && licenseKey.equals( previousActivation.getLicenseKey() ) )
			{
				activationId = previousActivation.getId();
			}

			activationDoc = slas.createGenericActivation( licenseKey, activationId, version, username, computer, domain,
					uniqueComputerId, department, firstName, lastName, email, phone, country, reference, product, 2 );
		}
		else
		{
			activationDoc = slas.createDemoActivation( licenseKey, username, uniqueComputerId, version, product, 2 );
		}

		// This is the exact name `ActivationValidator.validate` looks for, so the next validation
		// with the same version finds this file.
		File activationFile = new File( confDir, String.format( "activation-%s.xml", version ) );
		FileOutputStream outputstream = null;
		// Failures in opening or transforming are wrapped in `ActivationException`. A close
		// failure in `finally` throws too, and in Java that replaces any exception already thrown
		// from the catch.
		try
		{
			outputstream = new FileOutputStream( activationFile );
			Transformer transf = TransformerFactory.newInstance().newTransformer();
			transf.transform( new DOMSource( activationDoc ), new StreamResult( outputstream ) );
		}
		catch( Exception ex )
		{
			throw new ActivationException( "Failed to serialize result", ex );
		}
		finally
		{
			try
			{
				if( outputstream != null )
				{
					outputstream.close();
				}
			}
			catch( IOException ex )
			{
				throw new ActivationException( "Failed to close stream", ex );
			}
		}

		// Reset the removed activation tracker
		
		removedTracker.createEmptyTracker();

		// Create plugins descriptor file

		Document pluginsDoc = slas.createPlugins( licenseKey, product );

		// By here the activation file is already on disk and the tracker has been reset. A failing
		// `createPlugins` call or plugins write still throws, but that file stays written.
		File pluginsFile = new File( confDir, String.format( "plugins-%s.xml", version ) );
		outputstream = null;
		try
		{
			outputstream = new FileOutputStream( pluginsFile );
			Transformer transf = TransformerFactory.newInstance().newTransformer();
			transf.transform( new DOMSource( pluginsDoc ), new StreamResult( outputstream ) );
		}
		catch( Exception ex )
		{
			throw new ActivationException( "Failed to serialize result", ex );
		}
		finally
		{
			try
			{
				if( outputstream != null )
				{
					outputstream.close();
				}
			}
			catch( IOException ex )
			{
				throw new ActivationException( "Failed to close stream", ex );
			}
		}
	}

	private long getActivationID(String licenseKey)
	{
		return (previousActivation != null && previousActivation.getLicenseKey().equals( licenseKey )) ? previousActivation.getId() : 0;
	}

	/**
	 * Merges the earlier activation's space-separated ids with this computer's id into a set, so
	 * duplicates appear once. For example, earlier "aa bb" plus current "bb" gives "aa bb" or "bb
	 * aa", since the `HashSet` order is not fixed.
	 */
	private String getAllComputerIdentifiers()
	{
		if( previousActivation != null )
		{
			String prev = previousActivation.getUniqueComputerIdentifier();
			Set<String> computerIdSet = new HashSet<>();
			// Splits on single whitespace characters, matching the single-space joins built below.
			computerIdSet.addAll( Arrays.asList( prev.split( "\\s" ) ) );
			computerIdSet.add( env.getUniqueComputerIdentifier() );

			StringBuilder builder = new StringBuilder();

			for( String uid : computerIdSet )
			{
				if( builder.length() > 0 )
				{
					builder.append( " " );
				}
				builder.append( uid );
			}

			return builder.toString();
		}

		return env.getUniqueComputerIdentifier();
	}

	// Try to find latest activation file from config dir
	protected static Activation findLatestActivation(File confDir)
	{
		// Any exception while parsing is logged and turned into null, so a broken file counts as
		// no earlier activation.
		File activationFile = findLatestActivationFile( confDir );
		if( activationFile != null )
		{
			try
			{
				return new ActivationImpl( activationFile );
			}
			catch( Exception ex )
			{
				Logger.getLogger( Activator.class.getName() ).log( Level.SEVERE, "Tried to load previous activation " + activationFile.getName() + " but it failed", ex );
				return null;
			}
		}
		return null;
	}

	// Find latest activation file from config dir
	protected static File findLatestActivationFile(File confDir)
	{
		// A null, missing or non-directory path yields null rather than an error.
		if( confDir == null || !confDir.exists() || !confDir.isDirectory() )
		{
			return null;
		}

		List<File> previousActivationFiles = new ArrayList<>();
		for( File file : confDir.listFiles() )
		{
			String name = file.getName();
			if( name.startsWith( "activation-" ) && name.endsWith( ".xml" ) )
			{
				previousActivationFiles.add( file );
			}
		}

		// Sorts ascending by the version in each name. For example, "activation-7.2 beta.xml",
		// "activation-7.2.xml" and "activation-7.2.1.xml" sort in that order. Names without digits
		// sort first.
		Collections.sort( previousActivationFiles, new ActivationVersionComparator() );

		// The last element has the highest version, or null when no file matched.
		return previousActivationFiles.isEmpty() ? null : previousActivationFiles.get( previousActivationFiles.size() - 1 );
	}
}
