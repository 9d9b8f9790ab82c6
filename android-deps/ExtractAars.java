import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Puts the classes of each AAR on the class path: unzips its classes.jar and libs/*.jar into the
 * output folder and writes the R class that its R.txt describes (ids only), since AARs ship none.
 * The META-INF/*.kotlin_module files are kept: without them kotlinc can't see top-level functions.
 * Usage: java ExtractAars.java AAR_DIR CLASSES_DIR R_SOURCES_DIR
 */
public class ExtractAars {
    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]), out = Paths.get(args[1]), rSources = Paths.get(args[2]);
        Files.createDirectories(out);
        File[] aars = aarDir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        Path done = out.resolve(".extracted");
        String names = "with kotlin_module " + Arrays.toString(aars);
        if (Files.exists(done) && Files.readString(done).equals(names)) return;
        Set<String> packages = new HashSet<>();
        List<File> rFiles = new ArrayList<>();
        for (File aar : aars) {
            String rTxt = null, manifest = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    } else if (n.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(e).readAllBytes());
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(e).readAllBytes());
                    }
                }
            }
            if (rTxt == null || manifest == null || rTxt.isBlank()) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!m.find() || !packages.add(m.group(1))) continue;
            rFiles.add(writeR(m.group(1), rTxt, rSources));
        }
        if (!rFiles.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
                List<String> opts = List.of("-d", out.toString(), "-nowarn", "--release", "8");
                if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(rFiles)).call()) {
                    throw new IllegalStateException("R classes did not compile");
                }
            }
        }
        Files.writeString(done, names);
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            Path target = out.resolve(n).normalize();
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            if (n.startsWith("META-INF/services/") && Files.exists(target)) {
                Files.write(target, jar.readAllBytes(), StandardOpenOption.APPEND);
            } else {
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Map<String, Integer> IDS = new HashMap<>();

    static File writeR(String pkg, String rTxt, Path dir) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value = p[0].equals("int[]") ? "new int[] " + p[3] : p[3];
            // A library's R.txt leaves ids at 0x0 (the app assigns them); View.setTag(key) and the view tree owners
            // need application ids, so each id name gets one, the same in every package's R.
            if (p[1].equals("id") && value.equals("0x0")) value = "0x" + Integer.toHexString(0x7f0f0000 + IDS.computeIfAbsent(p[2], k -> IDS.size()));
            String modifier = p[0].equals("int[]") ? "public static int[] " : "public static final int ";
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                .append("    ").append(modifier).append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Path file = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src);
        return file.toFile();
    }
}
