/*
 * Work runs in one fixed order: each named AAR is unpacked and its res folder added to the aapt
 * command, aapt runs, and the R.txt it writes is read into two maps keyed "type/name".
 * writeAarRClasses rewrites the AAR R classes from the map of initializers, and the project's
 * R.java files are then checked against the map of int ids. The properties file is written only
 * after that check. Each failing step throws IllegalStateException, so a failed check stops before
 * the properties are written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Packages the library's Android resources for Robolectric: runs Debian's aapt on the manifest and the res folder
 * (against the framework's resources), checks that every resource it packages has the id that the project's
 * hand-written R.java files give it (res/values/public.xml pins them), and writes the
 * com/android/tools/test_config.properties by which Robolectric loads the resources.
 * The resources of the AARs named last are packaged with them, as an app build merges a library's: their R classes
 * (android-deps writes them from R.txt, without ids) are written again with the ids aapt gives and compiled into
 * the test classes, ahead of android-deps' on the class path.
 * Usage: java AndroidResources.java MANIFEST RES_DIR SOURCES_DIR OUT_DIR TEST_CLASSES_DIR AAR_DIR R_SOURCES_DIR [AAR...]
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so the packaged resources can refer to the framework's android:
     * resources without packaging them.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Manifest and out are made absolute because their paths are stored in the properties
        // file, which must not depend on the working directory of the test run.
        Path manifest = Paths.get(args[0]).toAbsolutePath().normalize(), res = Paths.get(args[1]);
        Path sources = Paths.get(args[2]), out = Paths.get(args[3]).toAbsolutePath(), testClasses = Paths.get(args[4]);
        Path aarDir = Paths.get(args[5]), rSources = Paths.get(args[6]);
        Path apk = out.resolve("android-resources.apk"), gen = out.resolve("aapt");
        Files.createDirectories(gen);
        // -f overwrites an earlier APK, -J writes the generated R.java into gen, and
        // --output-text-symbols writes gen/R.txt, the file parsed after aapt exits.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-M", manifest.toString(), "-S", res.toString(),
            "-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", gen.toString()));
        List<String> aarPackages = new ArrayList<>();
        for (String name : Arrays.copyOfRange(args, 7, args.length)) {
            // Pattern.quote makes dots in the name literal, and a dash and a digit must follow it:
            // for "core" the filter takes core-1.9.0.aar but not core-ktx-1.9.0.aar. A missing
            // aarDir gives null and fails like zero or several matches.
            File[] found = aarDir.toFile().listFiles((d, n) -> n.matches(Pattern.quote(name) + "-[0-9].*\\.aar"));
            if (found == null || found.length != 1) throw new IllegalStateException("no single AAR " + name + " in " + aarDir);
            Path unpacked = out.resolve("aar-res").resolve(name);
            aarPackages.add(unpack(found[0], unpacked));
            if (Files.isDirectory(unpacked.resolve("res"))) aapt.addAll(List.of("-S", unpacked.resolve("res").toString()));
        }
        // aapt treats the extra -S folders as overlays; this flag lets them add resources that the
        // library's own res folder lacks, instead of rejecting them.
        if (!aarPackages.isEmpty()) aapt.add("--auto-add-overlay");
        int exit;
        try {
            exit = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException("aapt is needed to package the resources: apt-get install -y aapt android-framework-res", e);
        }
        if (exit != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));

        Map<String, Integer> packaged = new HashMap<>();
        Map<String, String> values = new HashMap<>();
        // Each line reads like "int string app_name 0x7f0a0001" or "int[] styleable Foo { 0x0101,
        // 0x7f010002 }". The split limit of 4 keeps the braced list whole in p[3], and shorter
        // lines are skipped.
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            // values holds one Java initializer per key, so the styleable example becomes "new
            // int[] { 0x0101, 0x7f010002 }" under "styleable/Foo". Only plain int lines enter
            // packaged.
            values.put(p[1] + "/" + p[2], p[0].equals("int[]") ? "new int[] " + p[3] : p[3]);
            if (p[0].equals("int")) packaged.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        writeAarRClasses(aarPackages, rSources, values, out.resolve("aar-r"), testClasses);
        List<String> wrong = new ArrayList<>();
        // The field pattern takes hex or decimal initializers of plain int fields; int[] fields
        // never match, because "int" must be followed by a space.
        Pattern type = Pattern.compile("class (\\w+)"), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        List<Path> rFiles;
        try (Stream<Path> files = Files.walk(sources)) {
            rFiles = files.filter(f -> f.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        for (Path r : rFiles) {
            // current is the name from the most recent class line, e.g. "string" inside R.string;
            // int fields before any class line are skipped.
            String current = null;
            for (String line : Files.readAllLines(r)) {
                Matcher t = type.matcher(line), f = field.matcher(line);
                if (t.find()) current = t.group(1);
                if (f.find() && current != null) {
                    // A field that aapt did not package has no id and is ignored, so only
                    // differing ids are reported, not missing ones.
                    Integer id = packaged.get(current + "/" + f.group(1));
                    if (id != null && id.intValue() != Integer.decode(f.group(2))) {
                        wrong.add(sources.relativize(r) + ": " + current + "." + f.group(1) + " = " + f.group(2)
                            + ", aapt gives 0x" + Integer.toHexString(id));
                    }
                }
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("ids differ from R.java (pin them in res/values/public.xml):\n" + String.join("\n", wrong));

        // Takes the first package attribute in the manifest text; (?s) lets .*? cross the line
        // breaks before it.
        String pkg = Files.readString(manifest).replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
        Properties config = new Properties();
        config.setProperty("android_resource_apk", apk.toString());
        config.setProperty("android_merged_manifest", manifest.toString());
        config.setProperty("android_custom_package", pkg);
        Path file = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            config.store(w, "Written by library/AndroidResources.java: the resources that Robolectric loads");
        }
    }

    /** Unzips the AAR's res folder into dir and returns its package (the manifest's). */
    static String unpack(File aar, Path dir) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) pkg = m.group(1);
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // normalize folds any ".." in the entry name, and entries that would land
                    // outside dir are skipped.
                    Path target = dir.resolve(n).normalize();
                    if (!target.startsWith(dir)) continue;
                    Files.createDirectories(target.getParent());
                    Files.copy(zip.getInputStream(e), target, StandardCopyOption.REPLACE_EXISTING);
                    // Debian's framework resources predate API 31: a styleable's android:lStar (androidx.core) goes.
                    if (n.startsWith("res/values")) {
                        String text = Files.readString(target);
                        // The file is rewritten only when it holds this exact self-closing
                        // reference, which is removed wherever it occurs.
                        if (text.contains("<attr name=\"android:lStar\"/>")) {
                            Files.writeString(target, text.replace("<attr name=\"android:lStar\"/>", ""));
                        }
                    }
                }
            }
        }
        // pkg names the R class to rewrite, so an AAR without a manifest package fails here.
        if (pkg == null) throw new IllegalStateException("no package in " + aar);
        return pkg;
    }

    /** Each package's R from android-deps, with the ids that aapt gave its resources, compiled into classes. */
    static void writeAarRClasses(List<String> packages, Path rSources, Map<String, String> values, Path dir, Path classes)
            throws IOException {
        if (packages.isEmpty()) return;
        Pattern type = Pattern.compile("class (\\w+)");
        // Group 1 keeps the declaration up to "= " ("int foo = " or "int[] foo = ") and group 2
        // the field name. The old initializer, up to the last semicolon, is dropped.
        Pattern field = Pattern.compile("(int(?:\\[\\])? (\\w+) = )(.*);");
        List<File> files = new ArrayList<>();
        for (String pkg : packages) {
            Path source = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
            StringBuilder text = new StringBuilder();
            String current = null;
            for (String line : Files.readAllLines(source)) {
                Matcher t = type.matcher(line), f = field.matcher(line);
                if (t.find()) current = t.group(1);
                // Fields aapt gave no value keep their line. For example, "public static final int
                // foo = 0;" in class attr with "attr/foo" = "0x7f010002" becomes "public static
                // final int foo = 0x7f010002;".
                if (f.find() && values.containsKey(current + "/" + f.group(2))) {
                    line = line.substring(0, f.start()) + f.group(1) + values.get(current + "/" + f.group(2)) + ";";
                }
                // Dropping final keeps these int fields from being compile-time constants, so
                // javac does not copy their values into classes compiled against them. int[]
                // fields keep final, since "int[]" does not match.
                text.append(line.replace("static final int ", "static int ")).append('\n');
            }
            Path target = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(target.getParent());
            Files.writeString(target, text);
            files.add(target.toFile());
        }
        Files.createDirectories(classes);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            List<String> opts = List.of("-d", classes.toString(), "-nowarn", "--release", "8");
            // call returns false on any compile error, which stops the whole run.
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(files)).call()) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
    }
}
