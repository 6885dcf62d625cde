/*
 * Build step, run by Maven (exec) before compiling: does the Android Gradle plugin's part for the
 * AARs that Maven copied to target/aars. It unpacks each AAR, puts its classes on the class path
 * (target/classes), links the app's, Capacitor's and every AAR's resources with aapt into
 * target/android/resources.ap_ and the R classes under target/generated-sources/r, and merges the
 * assets into target/android/assets, the files that Robolectric's test_config.properties names.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PrepareAndroid {
    static final Path TARGET = Paths.get("target");
    static final Path CAPACITOR = Paths.get("node_modules/@capacitor/android/capacitor/src/main");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path classes = TARGET.resolve("classes");
        Path android = TARGET.resolve("android");
        Path rDir = TARGET.resolve("generated-sources/r");
        Path assets = android.resolve("assets");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);
        copyTree(Paths.get("src/main/assets"), assets);
        copyTree(CAPACITOR.resolve("assets"), assets);

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", android.resolve("resources.ap_").toString(),
                "-S", "src/main/res", "-S", CAPACITOR.resolve("res").toString()));
        TreeSet<String> packages = new TreeSet<>(List.of("com.getcapacitor.android"));

        List<Path> aars;
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            Path dir = TARGET.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir, false);
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes, true);
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) unzip(jar, classes, true);
                }
            }
            copyTree(dir.resolve("assets"), assets);
            Path res = dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            fixValues(res);
            aapt.add("-S");
            aapt.add(res.toString());
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        aapt.add("-A");
        aapt.add(assets.toString());
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));

        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R is src/main/java/com/teltenex/biz/R.java, whose ids public.xml fixes.
        Files.deleteIfExists(rDir.resolve("com/teltenex/biz/R.java"));
    }

    /**
     * aapt v1 reads neither aapt2's shorthand {@code <id name="x"/>} nor android:lStar, an
     * attribute newer than the framework it links against; the colour state lists keep working
     * without it.
     */
    static void fixValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "")
                        .replaceAll("\\s(android|app):lStar=\"[^\"]*\"", "");
                if (!fixed.equals(xml)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unzip(Path zip, Path dest, boolean classesOnly) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (classesOnly && e.getName().startsWith("META-INF/"))) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                try (InputStream in = Files.newInputStream(f)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
