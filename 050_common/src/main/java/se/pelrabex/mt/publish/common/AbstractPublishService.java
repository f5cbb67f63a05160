package se.pelrabex.mt.publish.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Default implementation of the <tt>PublishService</tt> interface.
 *
 * This a base-class that implements the <tt>PublishService</tt> interface.
 * It provides default implementations (and/or helper methods) for many of
 * the methods in the interface.
 *
 * During export, this implementation writes information about the profile
 * into an 'info.xml'-file. The file contains the <i>title</i>, <i>description</i>
 * and the <i>profileType</i> of this service. It also gives subclasses
 * a chance to add their own files to the exported profile.
 *
 * During import, such a profile can easily be re-created.
 *
 * Finally, a few helper functions are provided to aid in unpacking
 * profile definitions or otherwise manipulating the file that gets
 * generated or consumed.
 *
 */
public abstract class AbstractPublishService implements PublishService
{
    private File debugDirectory = null;

    /**
     * {@inheritDoc}
     */
    public boolean isImportCompatible( File zipFile )
        throws PublishProfileException
    {
        try {
            Document doc = getInfoFromProfile( zipFile );
            String type = getTextContent( doc.getDocumentElement(), "profileType" );
            // An empty profileType yields "" and compares unequal, so such a file is reported as
            // incompatible.
            return getProfileType().equals( type );
        } catch( IOException ex ) {
            throw new PublishProfileException( "Failed to read profile", ex );
        }
    }

    /**
     * {@inheritDoc}
     *
     * The default implementation copies the <tt>ProfileData</tt> from the
     * given <tt>PublishProfile</tt> object and then calls the
     * <tt>updateProfileExport()</tt> method that subclasses may override to
     * add their own files.
     *
     * The resulting file is zip-compatible.
     */
    public void exportProfile( PublishProfile profile, File toFile )
        throws IOException, PublishProfileException
    {
        // Order matters. The profile data is unpacked first, and info.xml is written after it, so
        // it replaces any info.xml in the data. The subclass hook runs before packing, so its
        // files end up in the archive. The temporary directory is removed even if a step fails.
        File tmpDir = createUnpackDirectory();
        try {
            FileUtil.unpack( profile.getProfileData(), tmpDir );
            writeInfoXML( profile, new File( tmpDir, "info.xml" ) );
            updateProfileExport( profile, tmpDir );
            FileUtil.pack( tmpDir, toFile );
        } finally {
            FileUtil.deltree( tmpDir );
        }
    }

    /**
     * {@inheritDoc}
     * @param profile {@inheritDoc}
     * @param target {@inheritDoc}
     * @param properties {@inheritDoc}
     * @return {@inheritDoc}
     */
    public JComponent getPublishSettingsEditor( PublishProfile profile, UploadProfile target, Map<String, Object> properties )
    {
        // null means this service offers no settings editor.
        return null;
    }

    /**
     * This method can be overridden by sub-classes to add stuff to the
     * export output.
     *
     * The default implementation is a no-op.
     *
     * @param profile the profile that was exported
     * @param unpackedDir the directory containing the unpacked export
     * @throws java.io.IOException if there is a problem
     * @throws se.pelrabex.extensions.publish.PublishProfileException  if there is a problem
     */
    protected void updateProfileExport( PublishProfile profile, File unpackedDir )
        throws IOException, PublishProfileException
    {
        // NOP-implementation
    }

    /**
     * This method can be overridden by sub-classes to modify the import.
     *
     * The provided implementation simply unzips the file to a temporary
     * directory, removes the info.xml file, and then rezips the file
     * again, returning its contents as a byte array.
     *
     * @param zipFile the .zip-file that was given in <tt>importProfile()</tt>
     * @return an array of bytes containing the profile data
     * @throws IOException if there is a problem reading or creating the data
     * @throws PublishProfileException if there is a problem
     */
    protected byte[] updateProfileImport( final File zipFile )
        throws IOException, PublishProfileException
    {
        File unpackDir = createUnpackDirectory();
        try {
            FileUtil.unpack( zipFile, unpackDir );
            // Dropping info.xml keeps export metadata out of the stored profile data, because
            // export writes it fresh each time. The delete result is ignored, so a missing
            // info.xml is not an error.
            new File( unpackDir, "info.xml" ).delete();
            return FileUtil.packToBytes( unpackDir );
        } finally {
            FileUtil.deltree( unpackDir );
        }
    }

    /**
     * Imports a profile from an exported profile file.
     *
     * @param repo a handle to the active repository
     * @param zipFile the exported profile
     * @return the imported profile
     * @throws PublishProfileException if the profile is incompatible or its info.xml cannot be parsed
     * @throws IOException if the file can't be read
     */
    protected PublishProfile importProfile( MTRepository repo, File zipFile )
        throws PublishProfileException, IOException
    {
        try {
            MutablePublishProfile profile = createProfileForImport( repo, zipFile );
            // Compatibility is checked before updateProfileImport, so an incompatible file is
            // never unpacked.
            if( !isCompatible( profile ) ) {
                throw new IncompatibleProfileException( getProfileType(), profile.getType() );
            }

            profile.setProfileData( updateProfileImport( zipFile ) );
            return profile;
        } catch( SAXException ex ) {
            throw new PublishProfileException( "Failed to parse info.xml in profile", ex );
        }
    }

    /**
     * Creates a MutablePublishProfile that can be imported into the repository.
     *
     * @param repository a handle to the active repository
     * @param profileZipFile an open file handle to the file being imported
     * @return a new profile
     * @throws IOException if the file can't be read
     * @throws SAXException if the info.xml cannot be parsed
     */
    protected MutablePublishProfile createProfileForImport( MTRepository repository, File profileZipFile )
        throws IOException, SAXException
    {
        Document doc = getInfoFromProfile( profileZipFile );
        String type = getTextContent( doc.getDocumentElement(), "profileType" );
        String title = getTextContent( doc.getDocumentElement(), "title" );
        String description = getTextContent( doc.getDocumentElement(), "description" );

        MutablePublishProfile profile = repository.createPublishProfile( type );
        profile.setTitle( title );
        profile.setDescription( description );
        return profile;
    }

    /**
     * Reads the information from the info.xml file in an exported profile.
     *
     * @param profileZipFile the profile
     * @return the info.xml document
     * @throws IOException if there is a problem
     * @throws PublishProfileException if there is a problem
     */
    protected Document getInfoFromProfile( File profileZipFile )
        throws IOException, PublishProfileException
    {
        // The entry check sits outside the try, so the ZipFile must be closed here before
        // throwing; the finally below only covers the parse.
        ZipFile zf = new ZipFile( profileZipFile );
        ZipEntry entry = zf.getEntry( "info.xml" );
        if( entry == null ) {
            zf.close();
            throw new PublishProfileException( "Profile does not contain info.xml" );
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Imported profiles are untrusted: do not resolve external entities
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // This feature name is parser-specific. If the parser does not support it, setFeature
            // throws ParserConfigurationException, which the catch below wraps like a parse
            // failure.
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            dbf.setExpandEntityReferences( false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse reads the entry stream to the end before returning, so closing the ZipFile in
            // the finally does not cut the read short.
            return db.parse( zf.getInputStream( entry ) );
        } catch( Exception ex ) {
            throw new PublishProfileException( "Failed to parse info.xml", ex );
        } finally {
            zf.close();
        }
    }

    /**
     * Unpacks the given zip-file stored as a resource in the jar file.
     *
     * @param zipResource the name of the zip-file as a resource
     * @param target the target directory where the file should be unpacked
     * @throws java.io.IOException is there is an error unzipping the profile.
     */
    protected void unpackFromResources( String zipResource, File target )
        throws IOException
    {
        ZipInputStream zis = new ZipInputStream( getClass().getResourceAsStream( zipResource ) );
        FileUtil.unpack( zis, target );
    }

    /**
     * Creates a directory where files can be unpacked from import, or where
     * content can be gathered for export.
     *
     * @return a File that points to the given directory
     * @throws java.io.IOException if there is a problem creating the directory
     */
    protected File createUnpackDirectory()
        throws IOException
    {
        // When set, every call returns this same directory, so export and import share it, and the
        // callers' finally blocks remove it with deltree.
        if( debugDirectory != null ) {
            Logger.getLogger( this.getClass().getName() ).log( Level.SEVERE, "Using static unpack directory in AbstractProfileFactory. ONLY FOR DEBUG USE, DO NOT USE THIS IN A REAL RELEASE!!!" );
            return debugDirectory;
        }
        // createTempFile reserves a unique name by creating a plain file, so it is deleted and
        // recreated as a directory under the same name. If another process takes the name in
        // between, mkdir fails and an IOException is thrown.
        File dir = File.createTempFile( "publish-profile", ".tmp" );
        dir.delete();
        if( !dir.mkdir() ) {
            throw new IOException( "Failed to create temporary directory for profile" );
        }
        return dir;
    }

    private String getTextContent( Element parent, String tagName )
    {
        // This takes the first element with this name anywhere below parent. If there is none,
        // item(0) is null and the call throws NullPointerException. An empty element gives "".
        return ((Element) parent.getElementsByTagName( tagName ).item( 0 )).getTextContent();
    }

    private void writeInfoXML( PublishProfile profile, File file )
        throws IOException
    {
        Writer w = new BufferedWriter( new OutputStreamWriter(
                     new FileOutputStream( file ), "UTF-8" ) );
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter( w );
            // No encoding is declared. The writer emits UTF-8, which is what XML readers assume
            // without a declaration.
            writer.writeStartDocument( "1.0" );

            writer.writeStartElement( "info" );

            writer.writeStartElement( "profileType" );
            writer.writeCharacters( profile.getType() );
            writer.writeEndElement();

            writer.writeStartElement( "title" );
            writer.writeCharacters( profile.getTitle() );
            writer.writeEndElement();

            writer.writeStartElement( "description" );
            writer.writeCharacters( profile.getDescription() );
            writer.writeEndElement();

            writer.writeEndElement();
            writer.writeEndDocument();
            // The stream writer does not close w, so this flush pushes its buffered output into w
            // before the finally closes it.
            writer.flush();
        } catch( XMLStreamException ex ) {
            // This method only declares IOException, so write errors leave unchecked.
            throw new RuntimeException( "Failed to write xml document (info.xml)", ex );
        } finally {
            w.close();
        }
    }
}
