package se.pelrabex.extensions.activation;

import java.util.Date;

/**
 * The activation of a licence key on this computer.
 */
public interface Activation {

    long getId();

    String getLicenseKey();

    String getProduct();

    String getVersion();

    String getUsername();

    String getUniqueComputerIdentifier();

    /**
     * @return when the activation expires, or null if it does not
     */
    Date getExpires();

    boolean isDemoLicense();

    /**
     * @return how many models a repository may hold, -1 for no limit
     */
    int getModelLimits();

    /**
     * @return how many symbols a repository may hold, -1 for no limit
     */
    int getSymbolLimits();

    String getCompany();

    String getDepartment();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getPhone();

    String getCountry();

    String getReference();
}
