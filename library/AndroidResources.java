import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Packages the library's Android resources for Robolectric: runs Debian's aapt on the manifest and the res folder
 * (against the framework's resources), checks that every resource it packages has the id that the project's
 * hand-written R.java files give it (res/values/public.xml pins them), and writes the
 * com/android/tools/test_config.properties by which Robolectric loads the resources.
 * Usage: java AndroidResources.java MANIFEST RES_DIR SOURCES_DIR OUT_DIR TEST_CLASSES_DIR
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get(args[0]).toAbsolutePath().normalize(), res = Paths.get(args[1]);
        Path sources = Paths.get(args[2]), out = Paths.get(args[3]).toAbsolutePath(), testClasses = Paths.get(args[4]);
        Path apk = out.resolve("android-resources.apk"), gen = out.resolve("aapt");
        Files.createDirectories(gen);
        List<String> aapt = List.of("aapt", "package", "-f", "-M", manifest.toString(), "-S", res.toString(),
            "-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", gen.toString());
        int exit;
        try {
            exit = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException("aapt is needed to package the resources: apt-get install -y aapt android-framework-res", e);
        }
        if (exit != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));

        Map<String, Integer> packaged = new HashMap<>();
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] p = line.trim().split(" ", 4);
            if (p.length == 4 && p[0].equals("int")) packaged.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        List<String> wrong = new ArrayList<>();
        Pattern type = Pattern.compile("class (\\w+)"), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        List<Path> rFiles;
        try (Stream<Path> files = Files.walk(sources)) {
            rFiles = files.filter(f -> f.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        for (Path r : rFiles) {
            String current = null;
            for (String line : Files.readAllLines(r)) {
                Matcher t = type.matcher(line), f = field.matcher(line);
                if (t.find()) current = t.group(1);
                if (f.find() && current != null) {
                    Integer id = packaged.get(current + "/" + f.group(1));
                    if (id != null && id.intValue() != Integer.decode(f.group(2))) {
                        wrong.add(sources.relativize(r) + ": " + current + "." + f.group(1) + " = " + f.group(2)
                            + ", aapt gives 0x" + Integer.toHexString(id));
                    }
                }
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("ids differ from R.java (pin them in res/values/public.xml):\n" + String.join("\n", wrong));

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
}
