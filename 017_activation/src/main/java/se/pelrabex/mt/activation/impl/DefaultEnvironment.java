/*
 * Gathers the current user name, machine name and domain once, at construction, from environment
 * variables and the local host name. Linux and macOS read USER and HOSTNAME and resolve the host
 * name through the network API, while other systems read the Windows-style USERNAME, COMPUTERNAME
 * and USERDOMAIN.
 */
package se.pelrabex.mt.activation.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultEnvironment implements Environment {

    private String username;
    private String computer;
    private String domain;

    public DefaultEnvironment() {
        if (System.getProperty("os.name").toLowerCase().contains("linux") || System.getProperty("os.name").toLowerCase().contains("mac os x")) {

            username = getenv("USER");
            domain = getenv("HOSTNAME");
            try {
                // If the local host cannot be resolved, the error is logged and the machine name
                // falls back to "n/a".
                computer = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                Logger.getLogger(ActivationValidator.class.getName()).log(Level.SEVERE, null, ex);
                computer = "n/a";
            }
        } else {
            username = getenv("USERNAME");
            computer = getenv("COMPUTERNAME");
            domain = getenv("USERDOMAIN");
        }
    }

    @Override
    public String getComputer() {
        return computer;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    static long debug = (long) (Math.random() * 1000.0);


    @Override
    public String getUniqueComputerIdentifier() {
        // Returns the same value as getComputer.
        return computer;
    }

    private static String getenv(String key) {
        String value = System.getenv(key);
        // Unset variables become "n/a", so the getters never return null for them.
        return value != null ? value : "n/a";
    }
}
