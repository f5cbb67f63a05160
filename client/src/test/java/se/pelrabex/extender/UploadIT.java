/*
 * Runs each upload service against a real target: every test seeds the target with a stale
 * old.html, uploads a freshly built site with REPLACE, and checks that the three site files
 * arrived and old.html is gone. start points user.home into the test's temporary folder before
 * ModellingIT.start, and stop closes the framework before putting user.home back. Most tests open
 * a local repository first, then look up one upload service by its implementation class and create
 * or load a profile. The FTP and SFTP tests start their own servers on free ports and stop them in
 * finally blocks. Plug-in settings go through set by reflection, and upload failures reach the
 * shared errors list through the progress callback.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.standin.WebFolderStandIn;

/**
 * Uploads a published site (a few files and a subfolder) through the upload services as the
 * framework binds them: to a folder, to an FTP and an SFTP server on localhost, and to a web folder
 * of the web folder service's stand-in. Each target holds a stale file first, which the upload
 * removes.
 */
class UploadIT {

    /**
     * Implementation class names, passed with the UploadService interface name to
     * ModellingIT.service to pick one of the upload services.
     */
    private static final String FILE_COPY = "se.pelrabex.mt.upload.filecopy.FileCopyUploadService";
    private static final String FTP = "se.pelrabex.mt.upload.ftp.FTPUploadService";
    private static final String WEB_FOLDER = "se.pelrabex.mt.upload.webfolder.WebFolderUploadService";
    /** Removes everything at the target before the upload, as a publication that replaces a site. */
    private static final BiFunction<Path, String, Boolean> REPLACE = (source, name) -> true;

    /**
     * A fresh folder per test, holding the home folder, the repository, the servers' roots and
     * every generated site.
     */
    @TempDir
    Path folder;

    /**
     * The JVM's own user.home, kept so that stop can restore it for later tests.
     */
    private String userHome;

    /**
     * Set by openRepository; the FTP and SFTP test closes it and replaces it with a new connection
     * to read the profiles back from the repository.
     */
    private MTLocalRepositoryConnection connection;

    private final List<Exception> errors = new ArrayList<>();

    /**
     * Ignores step updates and records exceptions instead of throwing them, so a failing upload
     * shows up in assertSite or in the non-empty errors list that the web folder test checks.
     */
    private final ProgressCallback progress = new ProgressCallback() {

        @Override
        public void stepProgress(int percent) {
        }

        @Override
        public void exception(Exception ex) {
            errors.add(ex);
        }
    };

    @BeforeEach
    void start() throws Exception {
        // The home folder holds the default folder of a new folder target and the SSH known hosts.
        userHome = System.getProperty("user.home");
        // Set before ModellingIT.start so the home is in place before anything starts; the known
        // hosts file written by the SFTP test lies under this same folder.
        System.setProperty("user.home", folder.resolve("home").toString());
        // The debug log of the servers and the HTTP client would fill the build's output.
        ((Logger) LoggerFactory.getLogger("org.apache")).setLevel(Level.INFO);
        ModellingIT.start(folder);
    }

    @AfterEach
    void stop() {
        // Closed before user.home is restored, so nothing still running reads the restored home.
        ExtensionFramework.close();
        System.setProperty("user.home", userHome);
    }

    @Test
    void siteIsCopiedToFolder() throws Exception {
        openRepository();
        UploadService files = ModellingIT.service(UploadService.class.getName(), FILE_COPY);
        // createProfile returns an unsaved profile, and save stores it so that loadProfiles can
        // return it; get(0) relies on the new repository holding only this profile.
        files.createProfile("Intranet", "Published for the intranet").save();
        UploadProfile profile = files.loadProfiles().get(0);
        assertEquals("Intranet", profile.getTitle());
        // Path.of(URI) accepts only URIs of an installed file system, so this line also requires
        // the folder target's browsable URL to be a file URL.
        Path target = Path.of(profile.getBrowsableURL().toURI());
        stale(target);

        profile.upload(site(), REPLACE, progress);
        assertSite(target);
    }

    @Test
    void zipOfAnEarlierUploadIsReplaced() throws Exception {
        openRepository();
        UploadService files = ModellingIT.service(UploadService.class.getName(), FILE_COPY);
        UploadProfile created = files.createProfile("Intranet", "Published for the intranet");
        set(created, "setZipped", true);
        set(created, "setZipFileName", "site");
        created.save();
        UploadProfile profile = files.loadProfiles().get(0);
        Path target = Path.of(profile.getBrowsableURL().toURI());
        stale(target);
        // An older archive at the target; the test expects site.zip to be rewritten with the
        // site's entries and the plain files to be there as well.
        Files.writeString(target.resolve("site.zip"), "the zip of an earlier upload");

        profile.upload(site(), REPLACE, progress);
        assertSite(target);
        // Zip entry names use forward slashes, so the style sheet's entry is css/site.css on every
        // platform.
        try (ZipFile zip = new ZipFile(target.resolve("site.zip").toFile())) {
            assertNotNull(zip.getEntry("css/site.css"));
        }
    }

    @Test
    void siteIsSentOverFtpIntoANewFolderOfAnExistingOne() throws Exception {
        // The target's parent folder exists, the target itself does not.
        Path ftpRoot = Files.createDirectories(folder.resolve("ftp/www"));
        int port = freePort();
        // The FTP root is folder/ftp, the parent of www, so the profile path /www/site maps to
        // folder/ftp/www/site, a folder the upload has to create.
        FtpServer ftpServer = ftpServer(ftpRoot.getParent(), port);
        ftpServer.start();
        try {
            openRepository();
            UploadService ftp = ModellingIT.service(UploadService.class.getName(), FTP);
            ftp.loadProfiles();
            // The profile is uploaded without being saved.
            UploadProfile profile = ftpProfile(ftp, "FTP", port);
            set(profile, "setPath", "/www/site");

            profile.upload(site(), REPLACE, progress);
            assertSite(ftpRoot.resolve("site"));
        } finally {
            ftpServer.stop();
        }
    }

    @Test
    void siteIsSentOverFtpAndSftp() throws Exception {
        Path ftpRoot = Files.createDirectories(folder.resolve("ftp"));
        Path sftpRoot = Files.createDirectories(folder.resolve("sftp"));
        int ftpPort = freePort();
        FtpServer ftpServer = ftpServer(ftpRoot, ftpPort);
        // Listens on loopback at a free port, lets in only publisher with password secret (the
        // same account as the FTP server), and serves SFTP from a virtual file system rooted at
        // sftpRoot, so that the path /site maps to sftp/site.
        SshServer sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(freePort());
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((name, password, session) -> "publisher".equals(name) && "secret".equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        ftpServer.start();
        sshServer.start();
        try {
            // The client trusts the SFTP server by its key in the known hosts of the client.
            Path knownHosts = folder.resolve("home/.2conciliate/ssh/known_hosts");
            Files.createDirectories(knownHosts.getParent());
            // Uses the known hosts form [host]:port key for a non-default port, and names
            // localhost because the profiles connect to localhost even though the server is bound
            // to 127.0.0.1.
            Files.writeString(knownHosts, "[localhost]:" + sshServer.getPort() + " " + PublicKeyEntry.toString(
                    sshServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
            File repository = openRepository();
            UploadService ftp = ModellingIT.service(UploadService.class.getName(), FTP);
            ftp.loadProfiles();
            // Both targets come from the FTP service; set turns the strings FTP and SFTP into the
            // plug-in's protocol enum, and each title matches its protocol.
            ftpProfile(ftp, "FTP", ftpPort).save();
            ftpProfile(ftp, "SFTP", sshServer.getPort()).save();
            // The targets are read again from the repository.
            connection.close();
            connection = ModellingIT.connect(repository);
            List<? extends UploadProfile> profiles = ftp.loadProfiles();
            // Sorted, because the test does not depend on the order in which the profiles load.
            assertEquals(List.of("FTP", "SFTP"), profiles.stream().map(UploadProfile::getTitle).sorted().toList());
            stale(ftpRoot.resolve("site"));
            stale(sftpRoot.resolve("site"));

            for (UploadProfile profile : profiles) {
                profile.upload(site(), REPLACE, progress);
            }
            assertSite(ftpRoot.resolve("site"));
            assertSite(sftpRoot.resolve("site"));
        } finally {
            // Passing true stops the SSH server at once, without waiting for open sessions to
            // close.
            sshServer.stop(true);
            ftpServer.stop();
        }
    }

    @Test
    void siteIsSentToWebFolder() throws Exception {
        int port = freePort();
        // Serves the web folders from folder/webfolders on the chosen port, so the folder named
        // site is stored under folder/webfolders/site.
        WebFolderStandIn service = new WebFolderStandIn(port, folder.resolve("webfolders"));
        service.start();
        try {
            // The web folder of the signed-in user, as the sign-in registers it with its tickets.
            WebFolder webFolder = new TestFolder("/webfolders/site", "Web site", "",
                    new URL("http://localhost:" + port + "/acme/site"), false, null, null, () -> service.ticket("site"));
            // The web folder upload service is expected to build its profile from the web folders
            // that this AuthService lists; the test opens no repository before that.
            ExtensionFramework.getContext().registerService(AuthService.class, new TestAuth(webFolder), null);
            UploadService webFolders = ModellingIT.service(UploadService.class.getName(), WEB_FOLDER);
            UploadProfile profile = webFolders.loadProfiles().get(0);
            // The expected address is the web folder's address with /published inserted after the
            // port and a trailing slash added: localhost:port/acme/site becomes
            // localhost:port/published/acme/site/.
            assertEquals("http://localhost:" + port + "/published/acme/site/", profile.getURL().toString());
            stale(folder.resolve("webfolders/site"));

            profile.upload(site(), REPLACE, progress);
            assertEquals(List.of(), errors);
            assertSite(folder.resolve("webfolders/site"));
        } finally {
            service.stop();
        }
    }

    private File openRepository() throws Exception {
        // The user identity is registered before the repository is created and connected.
        ExtensionFramework.getContext().registerService(UserIdentity.class, new ModellingIT.TestUser(), null);
        File directory = ModellingIT.createRepository(folder.resolve("repository").toFile(), "Published",
                ModellingIT.configuration());
        connection = ModellingIT.connect(directory);
        return directory;
    }

    /** An FTP server on localhost whose user publisher may write to root. */
    private static FtpServer ftpServer(Path root, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // The listener is bound to loopback only, on the given port.
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("publisher");
        user.setPassword("secret");
        // The home directory makes every client path relative to root, so /site means root/site.
        user.setHomeDirectory(root.toString());
        // Without WritePermission, the user may not store files or make folders, and every upload
        // would fail.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        return factory.createServer();
    }

    /** A new target of the FTP service, set as its editor sets it, for the user publisher. */
    private static UploadProfile ftpProfile(UploadService ftp, String protocol, int port) throws Exception {
        // The protocol doubles as the title, which the FTP and SFTP test uses to tell the loaded
        // profiles apart.
        UploadProfile profile = ftp.createProfile(protocol, "");
        set(profile, "setProtocol", protocol);
        set(profile, "setServer", "localhost");
        set(profile, "setPort", port);
        set(profile, "setUsername", "publisher");
        set(profile, "setPassword", "secret");
        set(profile, "setPath", "/site");
        // Returned unsaved, so the caller decides whether to save it.
        return profile;
    }

    /** Calls a setter of a plug-in's class, whose classes only its bundle loads; enums by name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(Object target, String setter, Object value) throws ReflectiveOperationException {
        // Only public methods, inherited ones included, are searched; the first one-argument
        // method with that name is called.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class type = method.getParameterTypes()[0];
                // For an enum parameter the value must be the constant's name (for example
                // "SFTP"); any other value is passed as it is, and invoke unboxes an Integer port
                // into an int parameter.
                method.invoke(target, type.isEnum() ? Enum.valueOf(type, (String) value) : value);
                return;
            }
        }
        throw new NoSuchMethodException(setter);
    }

    /** A published site: two pages and a style sheet in a subfolder. */
    private File site() throws Exception {
        // A new folder on each call, created inside the test folder so that it is removed with it;
        // the FTP and SFTP test uploads the same content once for each profile.
        Path site = Files.createTempDirectory(folder, "site");
        Files.createDirectories(site.resolve("css"));
        Files.writeString(site.resolve("index.html"), "<html>Start</html>");
        Files.writeString(site.resolve("model.html"), "<html>Model</html>");
        Files.writeString(site.resolve("css/site.css"), "body {}");
        return site.toFile();
    }

    private static void stale(Path target) throws Exception {
        // Creating the folder also means the target exists before the upload, so the upload must
        // replace its content rather than create the folder.
        Files.createDirectories(target);
        Files.writeString(target.resolve("old.html"), "<html>Old</html>");
    }

    private static void assertSite(Path target) throws Exception {
        assertEquals("<html>Start</html>", Files.readString(target.resolve("index.html")), "index.html in " + target);
        assertEquals("<html>Model</html>", Files.readString(target.resolve("model.html")), "model.html in " + target);
        assertEquals("body {}", Files.readString(target.resolve("css/site.css")), "css/site.css in " + target);
        assertFalse(Files.exists(target.resolve("old.html")), "stale old.html in " + target);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed before the server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Only getWebFolders carries test data; the avatar and the product ticket are null.
     */
    private record TestAuth(WebFolder webFolder) implements AuthService {

        @Override
        public UserIdentity getUserIdentity() {
            return new ModellingIT.TestUser();
        }

        @Override
        public UserAvatar getUserAvatar() {
            return null;
        }

        @Override
        public ProductTicket getProductTicket() {
            return null;
        }

        @Override
        public List<WebFolder> getWebFolders() {
            return List.of(webFolder);
        }
    }

    /** The web folder of the account, as the sign-in gives it; the accessors are the record's. */
    private record TestFolder(String getID, String getName, String getDescription, URL getURL,
            boolean isNotifySubscribers, String getSourceServer, String getSourceRepository, Supplier<String> ticket)
            implements WebFolder {
    }
}
