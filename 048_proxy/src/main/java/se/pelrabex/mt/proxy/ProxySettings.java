/*
 * Supplies the configured proxy on/off switch, plus host, port, credentials and bypass hosts as
 * strings.
 */
package se.pelrabex.mt.proxy;

public interface ProxySettings {
    
    boolean isProxyEnabled();
    public String getProxyHost();
    public String getProxyPort();
    public String getProxyUser();
    public String getProxyPassword();
    public String getNonProxyHosts();
}
