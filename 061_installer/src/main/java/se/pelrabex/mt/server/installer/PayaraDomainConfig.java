/*
 * Holds a PayaraConfig and an installation directory, both fixed at construction, for updating a
 * Payara domain's configuration through a JAXP DocumentBuilderFactory.
 */
package se.pelrabex.mt.server.installer;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class PayaraDomainConfig
{
  private final PayaraConfig config;
  private final File installDir;

  public PayaraDomainConfig(PayaraConfig config, File installDir)
  {
    this.config = config;
    this.installDir = installDir;
  }

  public void updateDomainConfig()
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  }
}
