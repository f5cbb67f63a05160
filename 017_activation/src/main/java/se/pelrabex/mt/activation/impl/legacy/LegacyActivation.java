/*
 * Adapts a verified legacy license and a locally tracked grace period to the Activation interface.
 * The constructor reads the license, the time-left record and the environment once, and caches
 * what it derives. The expiry date comes from the time-left record, not from the license file. The
 * computer identifier and country are fixed at construction, and the holder's name is split into
 * first and last parts. Getters the legacy license cannot supply return fixed values, and the
 * three limit getters throw UnsupportedOperationException.
 */
package se.pelrabex.mt.activation.impl.legacy;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.impl.DefaultEnvironment;
import se.pelrabex.mt.activation.impl.Environment;

public class LegacyActivation implements Activation {

	private final LegacyLicense lic;
	   
    private final String version;
    
    private final Environment env;
    
    private final String uniqueComputerId;
    
    private final String firstName;
    
    private final String lastName;
    
    private final String country;
    
    private final Date expires;

    public LegacyActivation(LegacyLicense lic, LegacyTimeLeft timeLeft, String version) {
        this.lic = lic;
        
        this.version = version;
        
        env = new DefaultEnvironment();
        
        expires = timeLeft.getExpires();
        
        uniqueComputerId = env.getUniqueComputerIdentifier();
        
        // Splits at the first space only, and the space stays at the start of the last name, so
        // "Anna Maria Berg" gives "Anna" and " Maria Berg". A name without a space becomes the
        // last name, with an empty first name.
        if (lic.getName().contains(" ")) {
        	int i = lic.getName().indexOf(" ");
        	firstName = lic.getName().substring(0, i);
        	lastName = lic.getName().substring(i);
        } else {
        	firstName = "";
        	lastName = lic.getName();
        }
        
        country = Locale.getDefault().getCountry();
    }

    public long getId() {
        return 0;
    }

    public boolean isDemoLicense() {
        return lic.isDemoLicense();
    }

    public String getLicenseKey() {
        return lic.getSerial();
    }

    public String getVersion() {
        return version;
    }

    public String getUsername() {
        return env.getUsername();
    }

    public String getUniqueComputerIdentifier() {
        return uniqueComputerId;
    }

    /**
     * A new Date is built on each call, so this reports the time of the call rather than a stored
     * activation time.
     */
    public Date getActivated() {
        return new Date();
    }

    public Date getExpires() {
        return expires;
    }

    public String getCompany() {
        return lic.getCompany();
    }

    public String getDepartment() {
        return "";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return "";
    }

    public String getPhone() {
        return "";
    }

    public String getCountry() {
        return country;
    }

    public String getReference() {
        return "";
    }

    public String getProduct() {
        return "modeling-tool";
    }
    
    public List<URL> getRssFeeds() {
    	return new ArrayList<URL>();
    }

    public int getRepositoryLimits() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getModelLimits() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getSymbolLimits() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
