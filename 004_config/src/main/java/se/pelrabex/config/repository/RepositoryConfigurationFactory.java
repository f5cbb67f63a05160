/*
 * Builds repository configurations from bundled resources or from supplied streams. Every load
 * starts from the bundled extended configuration, which is parsed against the schema, frozen as
 * defaults and given a random UUID. A supplied stream is then version-checked, upgraded through
 * the update factory when it is older, and parsed over that base profile. The class also returns
 * the raw text of the two bundled configurations and can read a configuration's name without a
 * full load.
 */
package se.pelrabex.config.repository;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import se.pelrabex.config.repository.update.ConfigUpdateFactory;
import se.pelrabex.config.repository.xml.RepositoryProfileParser;
import se.pelrabex.config.xml.UpdateFactory;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.file.FileUtil;

public class RepositoryConfigurationFactory {
    /**
     * Type selectors for loadWritableConfiguration. Any value other than TYPE_EXTENDED loads the
     * standard resource.
     */
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_EXTENDED = 1;

    /**
     * Loads as usual, then gives the result a new random UUID after parsing.
     */
    public static RepositoryConfigurationImpl copyWritableConfiguration(int type)
            throws SAXException, ParserConfigurationException, IOException {
        RepositoryConfigurationImpl config = loadWritableConfiguration(type);
        config.setUuid(UUID.randomUUID().toString());
        return config;
    }

    public static RepositoryConfigurationImpl loadWritableConfiguration(int type)
            throws SAXException, ParserConfigurationException, IOException {
        if (type == TYPE_EXTENDED) {
            return createWritableConfiguration();
        } else {
            return loadWritableConfiguration(RepositoryConfigurationFactory.class.
                    getResourceAsStream("/default_config.mtc"));
        }
    }

    /**
     * Closes the given stream after reading it fully. The bytes are buffered because they are read
     * up to three times: once for the version, once for the optional upgrade and once for the
     * final parse.
     */
    public static RepositoryConfigurationImpl loadWritableConfiguration(InputStream stream)
            throws SAXException, ParserConfigurationException, IOException {
        byte[] bytes = FileUtil.readBytes(stream);
        stream.close();
        //create the default repository configuration
        //then parse the stored configuration
        RepositoryConfigurationImpl profile = createWritableConfiguration();
        RepositoryProfileParser parser = new RepositoryProfileParser();
        //first check the stored configuration's version
        Version version = parser.readConfigurationVersion(new ByteArrayInputStream(bytes));
        // A positive result means the stored version is older than VERSION, so the bytes are
        // upgraded and the profile is marked updated. Equal versions are parsed as they are. A
        // newer stored version is rejected.
        int comparison = RepositoryConfigurationImpl.VERSION.compareTo(version);
        if (comparison > 0) {
            UpdateFactory updateFactory = new ConfigUpdateFactory();
            bytes = updateFactory.update(version, new ByteArrayInputStream(bytes));
            profile.setUpdated(true);
        } else if (comparison < 0) {
            throw new ParserConfigurationException("Unsupported version: \"" +
                    version.toString() + "\"");
        }
        // Parses the bytes, upgraded or not, over the default-initialised profile and validates
        // them against the bundled schema.
        parser = new RepositoryProfileParser(new ByteArrayInputStream(bytes), profile);
        parser.parseSAX(RepositoryConfigurationFactory.class.getResourceAsStream("/repository.xsd"));
        return profile;
    }

    /**
     * Closes the stream after reading the name.
     */
    public static String readConfigurationName(InputStream stream) throws SAXException,
            ParserConfigurationException, IOException {
        RepositoryProfileParser parser = new RepositoryProfileParser();
        String name = parser.readConfigurationName(stream);
        stream.close();
        return name;
    }

    /**
     * Resource read failures come out as an unchecked RuntimeException. InputStreamReader here
     * uses the platform default charset.
     */
    public static String getStandardConfiguration() {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        RepositoryConfigurationFactory.class.getResourceAsStream("/default_config.mtc")));
        try {
            return readToString(reader);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String getExtendedConfiguration() {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        RepositoryConfigurationFactory.class.
                                getResourceAsStream("/extended_config.mtc")));
        try {
            return readToString(reader);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses the bundled extended configuration, then stores each current value as its default
     * before assigning a random UUID. setAsDefaults must come after the parse so that the stored
     * defaults come from the file.
     */
    private static RepositoryConfigurationImpl createWritableConfiguration()
            throws SAXException, ParserConfigurationException, IOException, IllegalArgumentException {
        RepositoryConfigurationImpl profile = new RepositoryConfigurationImpl();
        InputStream stream = RepositoryConfigurationFactory.class.getResourceAsStream("/extended_config.mtc");
        RepositoryProfileParser parser = new RepositoryProfileParser(stream, profile);
        parser.parseSAX(RepositoryConfigurationFactory.class.getResourceAsStream("/repository.xsd"));
        profile.setAsDefaults();
        profile.setUuid(UUID.randomUUID().toString());
        return profile;
    }

    /**
     * Each line, the last one included, is followed by the platform line separator, so the
     * original line endings are normalised. The reader is closed even when reading fails.
     */
    private static String readToString(BufferedReader reader) throws IOException {
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }
}
