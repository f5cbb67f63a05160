package se.pelrabex.extensions.activation;

import java.util.Set;

/**
 * The plug-ins that a licence key authorizes.
 */
public interface AuthorizedPlugins {

    String getLicenseKey();

    Set<String> getAuthorizedPlugins();
}
