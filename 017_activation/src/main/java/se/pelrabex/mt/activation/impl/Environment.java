/*
 * Supplies user, host and domain names identifying the running machine.
 */
package se.pelrabex.mt.activation.impl;

public interface Environment {
    String getComputer();
    public String getUsername();
    public String getDomain();
    public String getUniqueComputerIdentifier();
}
