// Build helper (JDK only), run by Maven in generate-sources: unpacks the AAR libraries onto the
// class paths, copies their res (rewritten so that Debian's aapt 1 accepts it) and runs aapt to
// make R classes and the resource package.
// Args: mainAars testAars manifest appRes frameworkApk outDir
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarTool {
    static final Set<String> attrs = new HashSet<>();

    public static void main(String[] a) throws Exception {
        List<String> main = paths(a[0]), test = paths(a[1]);
        Path out = Paths.get(a[5]);
        List<String> resDirs = new ArrayList<>(List.of("-S", a[3]));
        Set<String> packages = new LinkedHashSet<>();
        collectAttrs(Paths.get(a[3]));
        int n = 0;
        for (String aar : test) {
            boolean isMain = main.contains(aar);
            Path classes = out.resolve(isMain ? "classes" : "test-classes");
            Path res = out.resolve("aar-res/" + (n++));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (isMain && name.startsWith("res/") && !e.isDirectory()) {
                        Path p = res.resolve(name);
                        Files.createDirectories(p.getParent());
                        Files.copy(zip.getInputStream(e), p, StandardCopyOption.REPLACE_EXISTING);
                    } else if (isMain && name.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        java.util.regex.Matcher k = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (k.find()) packages.add(k.group(1));
                    }
                }
            }
            Path r = res.resolve("res");
            if (isMain && Files.isDirectory(r)) {
                fixValues(r);
                resDirs.add("-S");
                resDirs.add(r.toString());
            }
        }
        Path gen = out.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a[2], "-I", a[4]));
        cmd.addAll(resDirs);
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", out.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static List<String> paths(String file) throws IOException {
        String s = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path p = dir.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void collectAttrs(Path res) throws Exception {
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) for (Path f : Files.newDirectoryStream(d, "*.xml")) {
                NodeList l = parse(f).getElementsByTagName("attr");
                for (int i = 0; i < l.getLength(); i++) {
                    Element e = (Element) l.item(i);
                    if (e.hasAttribute("format") || e.hasChildNodes()) attrs.add(e.getAttribute("name"));
                }
            }
        }
    }

    // aapt 1 refuses aapt2-era <id name="x"/> tags and attrs defined twice across libraries.
    static void fixValues(Path res) throws Exception {
        Set<String> defined = new HashSet<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) for (Path f : Files.newDirectoryStream(d, "*.xml")) {
                Document doc = parse(f);
                boolean changed = false;
                NodeList ids = doc.getElementsByTagName("id");
                for (int i = ids.getLength() - 1; i >= 0; i--) {
                    Element e = (Element) ids.item(i);
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    e.getParentNode().replaceChild(item, e);
                    changed = true;
                }
                NodeList l = doc.getElementsByTagName("attr");
                for (int i = 0; i < l.getLength(); i++) {
                    Element e = (Element) l.item(i);
                    String name = e.getAttribute("name");
                    if (!(e.hasAttribute("format") || e.hasChildNodes()) || name.startsWith("android:")) continue;
                    if (attrs.contains(name)) {
                        e.removeAttribute("format");
                        while (e.hasChildNodes()) e.removeChild(e.getFirstChild());
                        changed = true;
                    } else {
                        defined.add(name);
                    }
                }
                if (changed) {
                    Transformer t = TransformerFactory.newInstance().newTransformer();
                    t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
                }
            }
        }
        attrs.addAll(defined);
    }

    static Document parse(Path f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
    }
}
