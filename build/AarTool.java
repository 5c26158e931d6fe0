/*
 * Gives a Maven build the classes and R classes of Android library archives. main expands every
 * AAR's classes into the class directory once, guarded by a marker file, and stops there in unpack
 * mode. In aapt mode it also extracts each archive's res/ into its own work subdirectory, passing
 * XML through rewrite and cleanStyleables, and collects manifest packages with manifestPackage. It
 * then runs a single aapt command over the app's and the libraries' resources, and a non-zero exit
 * throws and fails the build.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper (run by maven-antrun with the JDK's single-file launcher).
 * Maven puts no AAR classes on a class path, and the app needs R classes for its libraries:
 *   unpack AAR_DIR CLASSES_OUT
 *       expands classes.jar and libs/*.jar of every AAR into CLASSES_OUT;
 *   aapt AAR_DIR CLASSES_OUT WORK MANIFEST RES ASSETS GEN_DIR APK FRAMEWORK_RES
 *       also extracts each library's res/ (three rewrites that Debian's aapt v1 needs) and runs
 *       aapt once: R for the app and every library package, and the resource APK Robolectric loads.
 */
public class AarTool {
    /** Packages whose R class the first commit already holds. */
    static final Set<String> GIVEN_R = Set.of("androidx.cardview", "androidx.lifecycle.process");

    /**
     * Arguments by position: 0 mode, 1 AAR directory, 2 class output, 3 work directory, 4
     * manifest, 5 app res, 6 assets, 7 R output, 8 resource APK, 9 framework resources. A missing
     * AAR directory leaves the list empty.
     */
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[1]);
        Path classes = Paths.get(args[2]);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(aars)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
                ds.forEach(files::add);
            }
        }
        // Name order fixes which archive wins when two hold the same class path, since later
        // copies replace earlier ones, and it keeps the -S order the same between runs.
        Collections.sort(files);
        // Expanded once per build directory; `mvn clean` (or a new build directory) expands again.
        Path unpacked = classes.resolve(".aars-unpacked");
        // Only the marker's existence is checked, not the list written into it. createDirectories
        // covers the case with no archives, where nothing else has made the directory.
        if (!Files.exists(unpacked)) {
            for (Path aar : files) {
                unpackClasses(aar, classes);
            }
            Files.createDirectories(classes);
            Files.writeString(unpacked, files.toString());
        }
        if (!args[0].equals("aapt")) {
            return;
        }
        Path work = Paths.get(args[3]);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = work.resolve(name);
            // Resources are extracted only when the work subdirectory is missing, e.g. foo-1.0.aar
            // into WORK/foo-1.0. Otherwise the existing copy is reused and only the manifest
            // package is read.
            String pkg = extractRes(aar, out, !Files.isDirectory(out));
            // The TreeSet removes duplicates and sorts the packages that get an extra R class.
            if (pkg != null && !pkg.startsWith("android.support") && !GIVEN_R.contains(pkg)) {
                packages.add(pkg);
            }
            // Libraries in GIVEN_R, and those without a manifest package, still contribute
            // resources; only android.support ones are dropped here.
            if (Files.isDirectory(out.resolve("res")) && (pkg == null || !pkg.startsWith("android.support"))) {
                resDirs.add(out.resolve("res").toString());
            }
        }
        Path gen = Paths.get(args[7]);
        Files.createDirectories(gen);
        // -m writes R sources in package directories under -J and -f overwrites existing output.
        // --auto-add-overlay lets the library -S directories add resources that are absent from
        // the app's res, which is listed first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", args[4], "-S", args[5]));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(Paths.get(args[6]))) {
            cmd.add("-A");
            cmd.add(args[6]);
        }
        // --extra-packages takes the packages joined by colons and produces one R class for each.
        cmd.addAll(List.of("-I", args[9], "--extra-packages", String.join(":", packages), "-F", args[8]));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed: " + rc);
        }
    }

    static void unpackClasses(Path aar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String n = entry.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null;) {
                            String cn = c.getName();
                            if (c.isDirectory() || cn.startsWith("META-INF/") || cn.endsWith("module-info.class")) {
                                continue;
                            }
                            Path target = classes.resolve(cn);
                            Files.createDirectories(target.getParent());
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches the first package="..." in the manifest text. No manifest or no match gives null.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) {
            return null;
        }
        String text = new String(zip.getInputStream(m).readAllBytes(), "UTF-8");
        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * With extract false, the loop condition ends the loop before its first entry, so only the
     * package is read. Files other than XML are copied byte for byte.
     */
    static String extractRes(Path aar, Path out, boolean extract) throws Exception {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); extract && e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String n = entry.getName();
                if (!n.startsWith("res/") || entry.isDirectory()) {
                    continue;
                }
                Path target = out.resolve(n);
                Files.createDirectories(target.getParent());
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (n.endsWith(".xml")) {
                    data = rewrite(n, new String(data, "UTF-8")).getBytes("UTF-8");
                }
                Files.write(target, data);
            }
            return manifestPackage(zip);
        }
    }

    /**
     * The folder prefixes also cover qualified folders such as res/values-v21 and res/layout-land.
     * Other XML is returned unchanged.
     */
    static String rewrite(String name, String xml) throws Exception {
        if (name.startsWith("res/values")) {
            // e.g. <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
            if (xml.contains("<declare-styleable") && xml.contains("name=\"android:")) {
                xml = cleanStyleables(xml);
            }
        } else if (name.startsWith("res/layout")) {
            // e.g. "@id/title" becomes "@+id/title", which declares the id if no other resource
            // does.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /** In a styleable, an android: attribute takes no format nor values, and each attribute stands once. */
    static String cleanStyleables(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        NodeList styleables = doc.getElementsByTagName("declare-styleable");
        for (int i = 0; i < styleables.getLength(); i++) {
            Element s = (Element) styleables.item(i);
            Set<String> seen = new HashSet<>();
            // The children are copied first because a removed node's getNextSibling returns null,
            // which would end the walk early.
            List<Node> children = new ArrayList<>();
            for (Node c = s.getFirstChild(); c != null; c = c.getNextSibling()) {
                children.add(c);
            }
            for (Node c : children) {
                if (!(c instanceof Element) || !((Element) c).getTagName().equals("attr")) {
                    continue;
                }
                Element attr = (Element) c;
                String attrName = attr.getAttribute("name");
                // The first attr of each name is kept, whether android: or not. E.g. <attr
                // name="android:orientation" format="enum"> with enum children ends as an empty
                // <attr name="android:orientation"/>.
                if (!seen.add(attrName)) {
                    s.removeChild(attr);
                } else if (attrName.startsWith("android:")) {
                    attr.removeAttribute("format");
                    while (attr.getFirstChild() != null) {
                        attr.removeChild(attr.getFirstChild());
                    }
                }
            }
        }
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
