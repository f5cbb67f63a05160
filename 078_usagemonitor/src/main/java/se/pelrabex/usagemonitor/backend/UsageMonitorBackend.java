/*
 * Keeps anonymous usage records as JSON text in a registry file under the directory named by the
 * roaming property, and later posts them to a host. storeLocally appends each record, and
 * sendUsage wraps the whole file in brackets, posts it to the host under "usage/<id>", then
 * empties the file. The id is a random UUID kept in a token file that is created on first use.
 * Consent is stored as "true" or "false" text in a settings file: getCurrentConsentInfo reads it
 * and writeConsent writes it.
 */
package se.pelrabex.usagemonitor.backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientConfig;

import se.pelrabex.usagemonitor.Usage;

public class UsageMonitorBackend {

  private static final String ROAMING_PROPERTY = "2c8.appdata.roaming";
  private static final String SETTINGS_PROPERTY = "2c8.appdata.settings";
  /**
   * Shared across sendUsage calls: set on failure, cleared on success, so only the first of
   * several failures in a row is logged.
   */
  private final AtomicBoolean failed = new AtomicBoolean(false);

  public UsageMonitorBackend() {
  }

  public void sendUsage (String hostName) {
    // If the roaming property is unset, new File(null) throws NullPointerException here, before
    // the try block.
    final File roamingRoot = new File(System.getProperty(ROAMING_PROPERTY));
    final File registryFile
        = roamingRoot.toPath().resolve(Paths.get("usage", "registry")).toFile();

    // No registry means nothing was ever stored, so there is nothing to send.
    if (!registryFile.exists())
      return;

    try {
      final String fileContent = Files.readString(registryFile.toPath());

      // A previous successful send leaves the file empty.
      if (fileContent.isEmpty())
        return;

      // The registry holds comma-separated JSON objects; wrap them into an array
      final String json = "[" + fileContent + "]";
      final Client client = ClientBuilder.newClient(new ClientConfig());
      try {
        final Entity<String> data = Entity.entity(json, MediaType.APPLICATION_JSON_TYPE);
        // A thrown exception from the id lookup or the post is caught below, leaving the registry
        // intact for the next attempt.
        client
            .target(hostName)
            .path("usage")
            .path(getAnonymousUserId())
            .request(MediaType.APPLICATION_JSON_TYPE)
            .post(data, String.class);
      } finally {
        // Closing in finally releases the client even when the post throws.
        client.close();
      }
      // Truncating only after the post returns means records are not discarded when sending fails.
      Files.writeString(registryFile.toPath(), "", StandardOpenOption.TRUNCATE_EXISTING);
      failed.set(false);
    } catch (Exception x) {
      // Example: the first failure finds false and logs; a second finds true and stays silent; a
      // success resets the flag.
      if (!failed.getAndSet(true))
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", x);
    }
  }

  private String getAnonymousUserId ()
      throws IOException, IllegalArgumentException {
    File roamingRoot = new File(System.getProperty(ROAMING_PROPERTY));
    // The token sits beside the roaming directory, so a roaming root of /a/b gives /a/usage/token.
    roamingRoot = roamingRoot.getParentFile();
    final File userToken
        = roamingRoot.toPath().resolve(Paths.get("usage", "token")).toFile();

    if (!userToken.exists()) {
      userToken.getParentFile().mkdirs();
      userToken.createNewFile();
      Files.writeString(userToken.toPath(), UUID.randomUUID().toString());
    }

    final String uuid = Files.readString(userToken.toPath());
    // Parsing the content and reformatting it lowercases the UUID; malformed content throws
    // IllegalArgumentException, which makes sendUsage fail.
    return UUID.fromString(uuid).toString();
  }

  public void storeLocally (final Usage usage) {
    final File roamingRoot = new File(System.getProperty(ROAMING_PROPERTY));
    final File registryFile
        = roamingRoot.toPath().resolve(Paths.get("usage", "registry")).toFile();

    if (!registryFile.exists()) {
      registryFile.getParentFile().mkdirs();
      try {
        registryFile.createNewFile();
      } catch (final IOException x) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", x);
      }
    }

    final ConsentedFile consentedFile;

    // Both branches pass true for consent, so only whether the file exists decides between the two
    // branches below.
    if (registryFile.exists()) {
      consentedFile = new ConsentedFile(Optional.of(registryFile), true);
    } else {
      consentedFile = new ConsentedFile(Optional.empty(), true);
    }

    if (consentedFile.hasConsent && consentedFile.file.isEmpty()) {
      Logger.getLogger(getClass().getName()).
          log(Level.SEVERE, "Could not create usage file");
    } else if (consentedFile.hasConsent && consentedFile.file.isPresent()) {
      try {
        final Path path = consentedFile.file.get().toPath();
        String newUsage = usage.toJson();

        // The separator keeps the file a comma-separated list; records A then B become "A,\nB",
        // which sendUsage sends as "[A,\nB]".
        if (Files.size(path) != 0)
          newUsage = ",\n" + newUsage;

        Files.writeString(path, newUsage, StandardOpenOption.APPEND);
      } catch (final IOException x) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", x);
      }
    }
  }

  private static class ConsentedFile {
    final Optional<File> file;
    final Boolean hasConsent;

    public ConsentedFile (final Optional<File> file, final Boolean hasConsent) {
      this.file = file;
      this.hasConsent = hasConsent;
    }
  }

  /**
   * consentSource must be a File or the cast throws; ASK and NO_CONSENT are both written as
   * "false".
   */
  public Boolean writeConsent (final ConsentInfo consent) {
    Boolean hasGivenConsent = consent.consent == ConsentInfo.Consent.HAS_CONSENT;
    try {
      Files.writeString(((File) consent.consentSource).toPath(), hasGivenConsent.toString());
      return hasGivenConsent;
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public ConsentInfo getCurrentConsentInfo() {
    // Callers get null, not a ConsentInfo, when the settings property is missing.
    if (System.getProperty(SETTINGS_PROPERTY) == null) {
       Logger.getLogger(getClass().getName()).
          log(Level.WARNING, "SatisticsCollector could not find appdata.settings directory. We will assume that the user does NOT consent to sending anonymous usage statistics. This is and should be the default.");
       return null;
    }
    final File settingsDir = new File(System.getProperty(SETTINGS_PROPERTY));
    final File consentFile = new File(settingsDir, "usageStatisticsConsent.txt");
    ConsentInfo ci = new ConsentInfo<File> (consentFile);
  
    // A newly created file is empty, so the read below also yields ASK.
    if (!consentFile.exists()) {
      consentFile.getParentFile().mkdirs();
      try {
        consentFile.createNewFile();
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
      ci.consent = ConsentInfo.Consent.ASK;
    }
  
    try {
      String consentString = Files.readString(consentFile.toPath());
      // parseBoolean is case-insensitive, so "TRUE" gives HAS_CONSENT, while "yes" or "true\n"
      // give NO_CONSENT.
      if (consentString == null || consentString.isEmpty())
        ci.consent = ConsentInfo.Consent.ASK;
      else if (Boolean.parseBoolean(consentString))
        ci.consent = ConsentInfo.Consent.HAS_CONSENT;
      else
        ci.consent = ConsentInfo.Consent.NO_CONSENT;
  
      return ci;
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
}
