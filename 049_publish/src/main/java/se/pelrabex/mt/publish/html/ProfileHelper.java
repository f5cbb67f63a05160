/*
 * Imports publish profiles from zip archives and gives subclasses helpers to unpack, edit and
 * repack profile contents. importProfile first builds a profile from the archive's info.xml
 * through createProfileSkeleton and checks it against the target service. Only then does it let
 * the subclass read the profile data. For editing, getUnpackDirectory yields a working directory
 * and packToBytes zips it and then deletes it. The shared flag removeUnpackDirOnExit links the
 * two, so a debug directory handed out by the first is never deleted by the second.
 */
package se.pelrabex.mt.publish.html;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.file.FileUtil;

public abstract class ProfileHelper
{
  /**
   * Cleared by getUnpackDirectory when the debug directory is used; once false, it stays false for
   * the life of this object.
   */
  private boolean removeUnpackDirOnExit = true;
  /**
   * Private and not assigned anywhere in this class, so it stays null and getUnpackDirectory takes
   * the temporary directory path.
   */
  private File debugDirectory = null;

  /**
   * Supplies the raw bytes stored on the imported profile; importProfile calls it only after the
   * compatibility check has passed.
   */
  public abstract byte[] readProfileDataFromZipFile(File zipFile)
    throws IOException;

  public PublishProfile importProfile(PublishService service, MTStore store, File zipFile)
  {
    MutablePublishProfile profile = null;
    try
    {
      profile = createProfileSkeleton(store, zipFile);

      // The check runs before the profile data is read, so an incompatible archive is rejected
      // without its payload being read.
      if ( service.isCompatible(profile) == false )
        throw new IncompatibleProfileException(service.getProfileType(), profile.getType());

      profile.setProfileData(readProfileDataFromZipFile(zipFile));
      return profile;
    }
    catch(IncompatibleProfileException ex)
    {
      // Rethrown unchanged so callers can tell an incompatible profile apart from other failures;
      // the handler below wraps every other exception, including IOException and SAXException, in
      // RuntimeException.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  protected MutablePublishProfile createProfileSkeleton(MTStore store, File zipFile)
    throws IOException, SAXException
  {
    // The archive is closed on every path: directly when info.xml is missing, and otherwise in the
    // finally block once parsing has been tried.
    ZipFile zf = new ZipFile(zipFile);
    ZipEntry entry = zf.getEntry("info.xml");
    if ( entry == null )
    {
      zf.close();
      throw new IOException("Profile does not contain info.xml");
    }

    Document doc = null;

    try
    {
      DocumentBuilderFactory dbf =
        DocumentBuilderFactory.newInstance();
      // imported files must not resolve external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      doc = db.parse(zf.getInputStream(entry));

    }
    // Indicates a serious configuration error.
    catch (ParserConfigurationException ex)
    {
      throw new RuntimeException(ex);
    }
    catch(Exception ex)
    {
      // Any other reading or parsing failure is reported as SAXException with the original cause
      // attached.
      throw new SAXException("Failed to parse info.xml", ex);
    }
    finally
    {
      zf.close();
    }

    // Each value is the text of the first element with that tag anywhere below the root. A missing
    // tag makes item(0) null and causes a NullPointerException, which importProfile wraps in
    // RuntimeException.
    String type = getTextContent(doc.getDocumentElement(), "profileType");
    String title = getTextContent(doc.getDocumentElement(), "title");
    String description = getTextContent(doc.getDocumentElement(), "description");

    MutablePublishProfile profile = store.getCurrentRepository().createPublishProfile(type);
    profile.setTitle(title);
    profile.setDescription(description);

    return profile;
  }


  protected void unpackFromResources(String zipResource, File target)
    throws IOException
  {
    // The resource name is resolved against the runtime class of this object, so a name without a
    // leading slash points into the subclass's package.
    ZipInputStream zis = new ZipInputStream(getClass().getResourceAsStream(zipResource));
    FileUtil.unpack(zis, target);
  }

  protected File getUnpackDirectory()
    throws IOException
  {
    if (debugDirectory != null)
    {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Using static unpack directory in html-profile-editor. ONLY FOR DEBUG USE, DO NOT USE THIS IN A REAL RELEASE!!!");
      removeUnpackDirOnExit = false;
      return debugDirectory;
    }

    // createTempFile reserves a unique name; the file is then deleted and a directory is made
    // under that same name.
    File profile = File.createTempFile("export-profile", ".tmp");

    // retry deleting the temp file before turning it into a directory
    int count = 0;
    // Short-circuit order matters, because count only rises after a failed delete. If delete fails
    // every time, the loop sleeps five times and tries delete six times, about 2.5 seconds in all.
    // mkdir then fails on the file that still exists, and the IOException below is thrown.
    while ( profile.delete() == false && count++ < 5 )
    {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE,
        "Failed to delete temp file: {0}", profile.getAbsolutePath());
      try
      {
        Thread.sleep(500);
      }
      catch(Exception ex)
      {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
      }
    }

    if ( profile.mkdir() == false )
      throw new IOException("Failed to create temporary directory: " + profile.getAbsolutePath());

    return profile;
  }

  protected byte[] packToBytes(File unpackDir)
    throws IOException
  {
    byte[] bytes = FileUtil.packToBytes(unpackDir);

    // Packing finishes before deletion, so the bytes are complete even though the directory is
    // removed; a debug directory survives because getUnpackDirectory cleared this flag.
    if (removeUnpackDirOnExit)
      FileUtil.deltree(unpackDir);

    return bytes;

  }

  private String getTextContent(Element parent, String tagName)
  {
    return ((Element)parent.getElementsByTagName(tagName).item(0)).getTextContent();
  }
}
