/*
 * Splits one module's compiled classes into OSGi bundle jars plus one class-path jar. run keeps a
 * fixed order: read source folders from the pom, map each part's packages, assign every class file
 * either to the shell jar or to a unit found through the folder holding its source, merge units
 * that share a package, then add resources and descriptor-only library parts and write the jars.
 * Units form merge chains through their merged link, and unit(name) resolves to the chain's root,
 * so anything added after merging lands in the surviving bundle. Entries are first-come: addTree
 * never replaces a name already present.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lays out the client's plug-in bundles. The client module compiles all its part folders in one
 * javac run; this program sorts the compiled classes back into one OSGi bundle per part (by the
 * source file each class was compiled from), adds the part's own resources and writes the bundle
 * manifest. Parts that share a package become one bundle. The classes that the configuration names
 * stay on the application class path in the shell jar.
 *
 * <p>Usage: {@code java PartBundles.java <module folder> <configuration> <bundle version>}. The
 * source folders are the {@code add-source} folders of the module's pom; the classes are read from
 * {@code target/classes}; the bundles are written to {@code target/app/bundles}, the shell jar to
 * {@code target/app/lib}.
 */
public class PartBundles {

    /**
     * The trailing slash lets this serve both as an entry prefix and as the start of the
     * Service-Component pattern.
     */
    private static final String DESCRIPTORS = "OSGI-INF/";

    /** A folder of sources: a part ("003_bpmn") or a helper folder ("shell"). */
    record Folder(String name, Path sources, Path resources) {
        boolean isPart() {
            // More than four characters, a digit first and '_' fourth: "003_bpmn" is a part,
            // "shell" and "003_" are not.
            return name.length() > 4 && Character.isDigit(name.charAt(0)) && name.charAt(3) == '_';
        }
    }

    /** A bundle being laid out: its member folders, classes (entry name to file) and resources. */
    static final class Unit {
        final String name;
        /**
         * Folders folded into this bundle in joining order; the first is the unit's own name.
         * Feeds Bundle-Name and the activator lookup.
         */
        final Set<String> members = new LinkedHashSet<>();
        /**
         * Sorted by entry name, so jar contents come out in a stable order.
         */
        final Map<String, Path> entries = new TreeMap<>();
        final Set<String> packages = new TreeSet<>();
        /**
         * Set once this unit is folded into another; it is then never written itself.
         */
        Unit merged;

        Unit(String name) {
            this.name = name;
            members.add(name);
        }

        Unit root() {
            Unit unit = this;
            // A chain may be longer than one step, since a unit that absorbed others can be merged
            // later too.
            while (unit.merged != null) {
                unit = unit.merged;
            }
            return unit;
        }
    }

    private final Path module;
    private final Properties config = new Properties();
    private final String version;
    private final List<Folder> folders = new ArrayList<>();
    /**
     * Creation order is also the order bundles are written and printed.
     */
    private final Map<String, Unit> units = new LinkedHashMap<>();
    private final Map<String, Path> shellEntries = new TreeMap<>();

    PartBundles(Path module, Path configuration, String version) throws IOException {
        this.module = module;
        try (InputStream in = Files.newInputStream(configuration)) {
            config.load(in);
        }
        this.version = version;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: PartBundles <module folder> <configuration> <bundle version>");
            System.exit(2);
        }
        // Made absolute so module.getParent() names the folder of sibling modules even when the
        // argument is ".".
        Path module = Paths.get(args[0]).toAbsolutePath().normalize();
        new PartBundles(module, Paths.get(args[1]), osgiVersion(args[2])).run();
    }

    void run() throws Exception {
        readFolders();
        Path classes = module.resolve("target/classes");
        Map<String, Set<String>> partPackages = packagesOfParts();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // target/classes/a/b/C.class gives entry "a/b/C.class" and package "a.b"; an entry
                // without '/' is in the default package.
                String entry = classes.relativize(file).toString().replace('\\', '/');
                int slash = entry.lastIndexOf('/');
                String pkg = slash < 0 ? "" : entry.substring(0, slash).replace('/', '.');
                // The SourceFile attribute, not the class file name, picks the folder, so nested
                // and anonymous classes follow the file they were written in.
                Folder folder = sourceFolder(pkg, sourceFile(file));
                if (folder == null) {
                    throw new IllegalStateException("No source folder holds the source of " + entry);
                }
                if (onClassPath(folder, entry)) {
                    shellEntries.put(entry, file);
                    continue;
                }
                Unit unit = unit(folder.isPart() ? folder.name() : owner(folder, pkg, partPackages));
                unit.entries.put(entry, file);
                unit.packages.add(pkg);
            }
        }
        // Merging comes before resources, so a merged-away part's resources reach the surviving
        // bundle through unit().
        mergeSplitPackages();
        addResources();
        addLibraryParts();

        Path bundles = module.resolve("target/app/bundles");
        Path lib = module.resolve("target/app/lib");
        Files.createDirectories(bundles);
        Files.createDirectories(lib);
        // Old jars go first, so a bundle merged away or dropped since the last run does not
        // linger.
        try (Stream<Path> old = Files.list(bundles)) {
            for (Path jar : (Iterable<Path>) old.filter(f -> f.toString().endsWith(".jar"))::iterator) {
                Files.delete(jar);
            }
        }
        for (Unit unit : units.values()) {
            // Only roots are written; a merged unit's entries already live in its root.
            if (unit.merged == null) {
                writeJar(bundles.resolve(unit.name + ".jar"), manifest(unit), unit.entries);
                System.out.println("bundle " + unit.name + (unit.members.size() > 1 ? " " + unit.members : "")
                        + ": " + unit.entries.size() + " entries");
            }
        }
        // Gathered last, so a resource never displaces a class already in shellEntries.
        addShellResources();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, config.getProperty("main.class"));
        writeJar(lib.resolve(config.getProperty("shell.jar")), manifest, shellEntries);
        System.out.println("class path " + config.getProperty("shell.jar") + ": " + shellEntries.size() + " entries");
    }

    /**
     * The source folders: the {@code add-source} folders of the module's pom, in their order. A copy
     * under target/parts stands for the part folder of the same name.
     */
    private void readFolders() throws Exception {
        var document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(module.resolve("pom.xml").toFile());
        NodeList sources = document.getElementsByTagName("source");
        for (int i = 0; i < sources.getLength(); i++) {
            Element source = (Element) sources.item(i);
            // Only <source> elements directly under <sources> count; any other <source> is
            // skipped.
            if (!"sources".equals(source.getParentNode().getNodeName())) {
                continue;
            }
            // Only these three properties are expanded; any other placeholder stays in the path as
            // written.
            String text = source.getTextContent().trim()
                    .replace("${project.build.directory}", module.resolve("target").toString())
                    .replace("${project.basedir}", module.toString())
                    .replace("${basedir}", module.toString());
            Path path = module.resolve(text).normalize();
            String name;
            Path resources;
            if (path.endsWith(Paths.get("src/main/java"))) {
                // ".../003_bpmn/src/main/java" gives "003_bpmn", three levels up, and resources
                // from src/main/resources beside java.
                name = path.getParent().getParent().getParent().getFileName().toString();
                resources = path.getParent().resolve("resources");
            } else {
                name = path.getFileName().toString();
                resources = module.getParent().resolve(name).resolve("src/main/resources");
            }
            folders.add(new Folder(name, path, resources));
        }
    }

    /** @return for each package, the parts (not helper folders) that hold sources of it */
    private Map<String, Set<String>> packagesOfParts() throws IOException {
        // Sorted sets make owner's choice stable: it takes the first part by name.
        Map<String, Set<String>> packages = new TreeMap<>();
        for (Folder folder : folders) {
            if (!folder.isPart() || !Files.isDirectory(folder.sources())) {
                continue;
            }
            try (Stream<Path> files = Files.walk(folder.sources())) {
                files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
                    // The package is the source file's folder relative to the root; a file at the
                    // root gives "".
                    Path dir = folder.sources().relativize(f).getParent();
                    String pkg = dir == null ? "" : dir.toString().replace('\\', '/').replace('/', '.');
                    packages.computeIfAbsent(pkg, p -> new TreeSet<>()).add(folder.name());
                });
            }
        }
        return packages;
    }

    /** @return the first source folder that holds the source file of a class */
    private Folder sourceFolder(String pkg, String sourceFile) {
        // Package "a.b" and SourceFile "C.java" give "a/b/C.java"; folders are tried in pom order
        // and the first holding the file wins.
        String relative = (pkg.isEmpty() ? "" : pkg.replace('.', '/') + "/") + sourceFile;
        for (Folder folder : folders) {
            if (Files.isRegularFile(folder.sources().resolve(relative))) {
                return folder;
            }
        }
        return null;
    }

    private boolean onClassPath(Folder folder, String entry) {
        if (list("classpath.folders").contains(folder.name())) {
            return true;
        }
        // The name is cut at the first '$', so "a.b.C$1" is judged as "a.b.C" and inner classes
        // follow their outer class.
        String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
        int nested = name.indexOf('$');
        String outer = nested < 0 ? name : name.substring(0, nested);
        for (String pattern : list("classpath.classes")) {
            String pkg = pattern.endsWith(".*") ? pattern.substring(0, pattern.length() - 2) : null;
            // A ".*" pattern covers only classes directly in that package: for "a.b.*", "a.b.C"
            // has its last dot at index 3, the package's length, and matches; "a.b.c.D" does not.
            // Other patterns must equal the class name.
            if (pkg != null ? outer.lastIndexOf('.') == pkg.length() && outer.startsWith(pkg + ".") : outer.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The part that takes a class of a helper folder: the one named for its package in the
     * configuration, else a part that holds the package, else the part that holds its nearest
     * enclosing package, else the helper folder's home part.
     */
    private String owner(Folder helper, String pkg, Map<String, Set<String>> partPackages) {
        // Tries "a.b.c", then "a.b", then "a", so the most specific setting wins; the default
        // package skips both loops and goes straight to the home setting.
        for (String p = pkg; !p.isEmpty(); p = p.lastIndexOf('.') < 0 ? "" : p.substring(0, p.lastIndexOf('.'))) {
            String named = config.getProperty("package." + p);
            if (named != null) {
                return named;
            }
        }
        for (String p = pkg; !p.isEmpty(); p = p.lastIndexOf('.') < 0 ? "" : p.substring(0, p.lastIndexOf('.'))) {
            Set<String> parts = partPackages.get(p);
            if (parts != null) {
                // Of several parts holding the package, the first by name is taken.
                return parts.iterator().next();
            }
        }
        String home = config.getProperty("home." + helper.name());
        if (home == null) {
            throw new IllegalStateException("No part for package " + pkg + " of " + helper.name()
                    + ": name one with package." + pkg + " or home." + helper.name());
        }
        return home;
    }

    private Unit unit(String name) {
        // Creates the unit on first use and resolves merges, so callers get the bundle that will
        // actually be written.
        return units.computeIfAbsent(name, Unit::new).root();
    }

    /** Parts that hold classes of the same package load them with one class loader: one bundle. */
    private void mergeSplitPackages() {
        Map<String, Unit> byPackage = new TreeMap<>();
        // Copies are looped over because a merge adds packages to a unit whose set may be the one
        // being walked.
        for (Unit unit : new ArrayList<>(units.values())) {
            for (String pkg : new ArrayList<>(unit.packages)) {
                Unit other = byPackage.get(pkg);
                // A stored unit may have been merged since, so both sides are resolved to roots
                // before comparing.
                Unit into = other == null ? null : other.root();
                Unit from = unit.root();
                if (into == null) {
                    byPackage.put(pkg, from);
                } else if (into != from) {
                    // The name sorting first survives: if 003_bpmn and 010_x share a package,
                    // 010_x's members, classes and packages move into 003_bpmn, one bundle named
                    // "003_bpmn + 010_x". For an entry both hold, the second unit's file is kept.
                    Unit first = into.name.compareTo(from.name) <= 0 ? into : from;
                    Unit second = first == into ? from : into;
                    first.members.addAll(second.members);
                    first.entries.putAll(second.entries);
                    first.packages.addAll(second.packages);
                    second.merged = first;
                }
            }
        }
    }

    /**
     * Adds the resources of every member folder, and of the helper folders whose home it is, with
     * the resources the build makes for a part (target/part-resources/NNN_name, such as zips).
     */
    private void addResources() throws IOException {
        for (Folder folder : folders) {
            // Made resources go in before the folder's own, so they win a name clash.
            Path made = module.resolve("target/part-resources").resolve(folder.name());
            if (folder.isPart() && Files.isDirectory(made)) {
                addTree(made, unit(folder.name()).entries, null);
            }
            String target = folder.isPart() ? folder.name() : config.getProperty("home." + folder.name());
            // A helper with resources but no home setting stops the build; folders without
            // resources are just skipped.
            if (target == null || !Files.isDirectory(folder.resources())) {
                if (target == null && Files.isDirectory(folder.resources())) {
                    throw new IllegalStateException(folder.name() + " has resources but no home part");
                }
                continue;
            }
            Unit unit = unit(target);
            addTree(folder.resources(), unit.entries, null);
        }
    }

    /**
     * Parts compiled in another module whose components or activator run as bundles: their bundle
     * holds the component descriptors; the classes are on the application class path.
     */
    private void addLibraryParts() throws IOException {
        for (String name : list("library.parts")) {
            Path descriptors = module.getParent().resolve(name).resolve("src/main/resources/" + DESCRIPTORS);
            if (Files.isDirectory(descriptors)) {
                // Reading from the resources folder with the OSGI-INF/ prefix keeps only
                // descriptors, with OSGI-INF/ in their entry names.
                addTree(descriptors.getParent(), unit(name).entries, DESCRIPTORS);
            } else if (config.getProperty("activator." + name) != null) {
                // With no descriptors but an activator, an empty unit is created so a
                // manifest-only bundle is still written.
                unit(name);
            }
        }
    }

    /** The images that class path code reads ("icon:" URLs, the splash) go on the class path too. */
    private void addShellResources() throws IOException {
        for (Folder folder : folders) {
            if (Files.isDirectory(folder.resources())) {
                for (String prefix : list("classpath.resources")) {
                    // Each configured value is a path prefix; matching files from every folder's
                    // resources are added, earlier folders in pom order winning a name.
                    addTree(folder.resources(), shellEntries, prefix);
                }
            }
        }
    }

    private static void addTree(Path root, Map<String, Path> entries, String prefix) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String entry = root.relativize(file).toString().replace('\\', '/');
                if ((prefix == null || entry.startsWith(prefix)) && !entries.containsKey(entry)) {
                    entries.put(entry, file);
                }
            }
        }
    }

    private Manifest manifest(Unit unit) {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", unit.name);
        main.putValue("Bundle-Name", String.join(" + ", unit.members));
        main.putValue("Bundle-Version", version);
        if (!unit.packages.isEmpty()) {
            // A unit without classes, such as a library part, exports nothing.
            main.putValue("Export-Package", String.join(",", unit.packages));
        }
        main.putValue("DynamicImport-Package", "*");
        // Set only when an .xml sits directly in OSGI-INF/: "OSGI-INF/a.xml" counts,
        // "OSGI-INF/x/b.xml" does not.
        if (unit.entries.keySet().stream().anyMatch(e -> e.startsWith(DESCRIPTORS) && e.endsWith(".xml")
                && e.indexOf('/', DESCRIPTORS.length()) < 0)) {
            main.putValue("Service-Component", DESCRIPTORS + "*.xml");
        }
        // putValue overwrites, so when several members name an activator, the last one in joining
        // order wins.
        for (String member : unit.members) {
            String activator = config.getProperty("activator." + member);
            if (activator != null) {
                main.putValue("Bundle-Activator", activator);
            }
        }
        return manifest;
    }

    private static void writeJar(Path jar, Manifest manifest, Map<String, Path> entries) throws IOException {
        // Each parent folder is written once before its first file: "a/b/C.class" first adds "a/"
        // and "a/b/".
        Set<String> folders = new TreeSet<>();
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out, manifest)) {
            for (Map.Entry<String, Path> entry : entries.entrySet()) {
                String name = entry.getKey();
                for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
                    if (folders.add(name.substring(0, slash + 1))) {
                        zip.putNextEntry(new JarEntry(name.substring(0, slash + 1)));
                        zip.closeEntry();
                    }
                }
                zip.putNextEntry(new JarEntry(name));
                Files.copy(entry.getValue(), zip);
                zip.closeEntry();
            }
        }
    }

    private List<String> list(String key) {
        String value = config.getProperty(key, "").trim();
        // "a, b ,c" gives [a, b, c]; a missing or blank key gives an empty list.
        return value.isEmpty() ? List.of() : Arrays.stream(value.split("\\s*,\\s*")).toList();
    }

    /** "2026.1-SNAPSHOT" gives "2026.1.0.SNAPSHOT". */
    static String osgiVersion(String maven) {
        String[] parts = maven.split("-", 2);
        String[] numbers = (parts[0] + ".0.0").split("\\.");
        String result = numbers[0] + "." + numbers[1] + "." + numbers[2];
        // Everything after the first hyphen is the qualifier, with characters other than letters,
        // digits, '_' and '-' made '_': "1.2-beta+x" gives "1.2.0.beta_x".
        return parts.length > 1 ? result + "." + parts[1].replaceAll("[^A-Za-z0-9_-]", "_") : result;
    }

    /** @return the SourceFile attribute of a class file */
    static String sourceFile(Path classFile) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(classFile)))) {
            // The class-file magic number; anything else is refused.
            if (in.readInt() != 0xCAFEBABE) {
                throw new IOException("Not a class file: " + classFile);
            }
            in.readUnsignedShort();
            in.readUnsignedShort();
            // Pool slots run from 1 to count - 1; utf8 keeps each UTF-8 entry's text at its index
            // for later name lookups.
            int count = in.readUnsignedShort();
            String[] utf8 = new String[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                // Every other entry is skipped by its fixed size after the tag; the eight-byte
                // entries take two slots, hence the extra i++.
                switch (tag) {
                    case 1 -> utf8[i] = in.readUTF();
                    case 7, 8, 16, 19, 20 -> skip(in, 2);
                    case 15 -> skip(in, 3);
                    case 3, 4, 9, 10, 11, 12, 17, 18 -> skip(in, 4);
                    case 5, 6 -> {
                        skip(in, 8);
                        i++;
                    }
                    default -> throw new IOException("Unknown constant " + tag + " in " + classFile);
                }
            }
            // Access flags, this class and super class, two bytes each.
            skip(in, 6);
            skip(in, 2 * in.readUnsignedShort());
            // Fields, then methods: six fixed bytes each, followed by their attributes.
            for (int members = 0; members < 2; members++) {
                int n = in.readUnsignedShort();
                for (int i = 0; i < n; i++) {
                    skip(in, 6);
                    skipAttributes(in);
                }
            }
            int attributes = in.readUnsignedShort();
            for (int i = 0; i < attributes; i++) {
                String name = utf8[in.readUnsignedShort()];
                int length = in.readInt();
                if ("SourceFile".equals(name)) {
                    // The attribute's body is one more index into the UTF-8 entries, naming the
                    // source file.
                    return utf8[in.readUnsignedShort()];
                }
                skip(in, length);
            }
        }
        // With no SourceFile attribute, the name is cut at the first '$' after the start:
        // "Outer$Inner.class" gives "Outer.java".
        String name = classFile.getFileName().toString();
        int end = name.indexOf('$') > 0 ? name.indexOf('$') : name.length() - ".class".length();
        return name.substring(0, end) + ".java";
    }

    private static void skip(DataInputStream in, int count) throws IOException {
        in.readNBytes(count);
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            skip(in, 2);
            // Each attribute is a two-byte name index and a four-byte length, then that many
            // bytes.
            skip(in, in.readInt());
        }
    }
}
