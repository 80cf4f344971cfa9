/*
 * The Android steps of the Maven build, run with the JDK alone (java build/AndroidBuild.java TARGET):
 * unpacks the AARs that maven-dependency-plugin copied to TARGET/aars (classes into TARGET/classes, test-only ones
 * into TARGET/test-classes), packages src/main/res with the AARs' res through Debian's aapt into TARGET/resources.ap_,
 * fails when an id of src/main/java/com/brareto/lab/R.java drifts, writes one R class per AAR package with the final
 * ids, and the config that tells Robolectric where the manifest and resources are.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path target;
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]);
        if (upToDate()) return;
        Path aapt = target.resolve("aapt"), aarRes = aapt.resolve("res");
        frameworkAttrs = run(List.of("aapt", "dump", "resources", FRAMEWORK)).lines()
                .map(l -> { Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(l); return m.find() ? m.group(1) : null; })
                .filter(Objects::nonNull).collect(Collectors.toSet());
        deleteTree(aapt);
        Files.createDirectories(aarRes);
        Files.createDirectories(aapt.resolve("gen"));
        Set<String> mainAars = new HashSet<>();
        List<String[]> libraries = new ArrayList<>(); // {package, R.txt}
        List<String> aaptCmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", aapt.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK, "-S", "src/main/res"));
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) { aars = s.sorted().collect(Collectors.toList()); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString();
                if (!mainAars.add(name) && scope.equals("test")) continue;
                Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
                String pkg = null, rtxt = null;
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzip(zip.getInputStream(e), classes);
                        } else if (scope.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
                            Path out = aarRes.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml")) data = fixXml(new String(data, "UTF-8")).getBytes("UTF-8");
                            Files.write(out, data);
                            hasRes = true;
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            rtxt = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        }
                    }
                }
                if (hasRes) aaptCmd.addAll(List.of("-S", aarRes.resolve(name).resolve("res").toString()));
                if (scope.equals("main") && pkg != null && rtxt != null && !rtxt.isBlank()) libraries.add(new String[]{pkg, rtxt});
            }
        }
        // aapt 1 knows the attributes of framework-res only: later ones are left out of its copy of the manifest.
        Files.writeString(aapt.resolve("AndroidManifest.xml"), fixXml(Files.readString(Paths.get("src/main/AndroidManifest.xml"))));
        aaptCmd.addAll(List.of("-F", target.resolve("resources.ap_").toString(), "-J", aapt.resolve("gen").toString(), "--output-text-symbols", aapt.toString()));
        run(aaptCmd);

        // Final ids: type -> name -> value, and styleable arrays.
        Map<String, Map<String, String>> ids = new HashMap<>();
        for (String line : Files.readAllLines(aapt.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p[0].equals("int")) ids.computeIfAbsent(p[1], k -> new HashMap<>()).put(p[2], p[3]);
        }
        checkAppIds(ids);
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String[] lib : libraries) {
            if (lib[0].equals("com.brareto.lab")) continue;
            StringBuilder body = classes.computeIfAbsent(lib[0], k -> new StringBuilder());
            writeR(lib[1], ids, body);
        }
        Path gen = target.resolve("generated-sources/aar-r");
        deleteTree(gen);
        for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
            Path file = gen.resolve(c.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package " + c.getKey() + ";\npublic final class R {\n" + c.getValue() + "}\n");
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + aapt.resolve("AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.brareto.lab\n");
    }

    /** Nothing to redo when the resources apk is newer than every input of this step. */
    static boolean upToDate() throws IOException {
        Path apk = target.resolve("resources.ap_");
        if (!Files.exists(apk) || !Files.exists(target.resolve("generated-sources/aar-r"))
                || !Files.exists(target.resolve("classes/androidx/core/app/NotificationCompat.class"))) return false;
        try (Stream<Path> s = Stream.of("pom.xml", "build", "src/main/AndroidManifest.xml", "src/main/res",
                "src/main/java/com/brareto/lab/R.java").map(Paths::get).flatMap(p -> {
                    try { return Files.walk(p); } catch (IOException e) { throw new UncheckedIOException(e); } })) {
            long built = Files.getLastModifiedTime(apk).toMillis();
            return s.allMatch(p -> p.toFile().lastModified() < built);
        }
    }

    /** Leaves out what aapt 1 refuses: attributes framework-res lacks, and `<id name=..>` items. */
    static String fixXml(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        StringBuffer out = new StringBuffer();
        Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"[^>]*/>|<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>|\\sandroid:(\\w+)=\"[^\"]*\"").matcher(xml);
        while (m.find()) {
            String attr = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            m.appendReplacement(out, !frameworkAttrs.contains(attr) ? "" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The longest styleable name that the index field `name` starts with. */
    static String styleableOf(String name, Set<String> arrays) {
        String best = null;
        for (String a : arrays) if (name.startsWith(a + "_") && (best == null || a.length() > best.length())) best = a;
        return best;
    }

    /** The first commit's R.java holds fixed ids: the build fails when aapt gives another. */
    static void checkAppIds(Map<String, Map<String, String>> ids) throws IOException {
        String r = Files.readString(Paths.get("src/main/java/com/brareto/lab/R.java"));
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+) = (0x[0-9a-f]+)").matcher(r);
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String name = type.equals("style") ? m.group(2).replace('_', '.') : m.group(2);
            String given = ids.getOrDefault(type, Map.of()).get(m.group(2));
            if (!m.group(3).equals(given))
                throw new IllegalStateException("R." + type + "." + name + " is " + m.group(3) + " in R.java, aapt gave " + given);
        }
    }

    /** One R class body for a library, from its R.txt, with the ids aapt gave. */
    static void writeR(String rtxt, Map<String, Map<String, String>> ids, StringBuilder body) {
        Map<String, Map<String, String>> types = new TreeMap<>();
        List<String[]> lines = rtxt.lines().map(l -> l.split(" ", 4)).filter(p -> p.length == 4).collect(Collectors.toList());
        Map<String, List<Integer>> arrays = new HashMap<>();
        for (String[] p : lines) {
            String inner = p[3].replaceAll("[{}\\s]", "");
            if (p[0].equals("int[]")) arrays.put(p[2], inner.isEmpty() ? List.of() : Arrays.stream(inner.split(",")).map(Integer::decode).collect(Collectors.toList()));
        }
        // Library R.txt files hold placeholder ids: a styleable's own attributes are looked up by the names of its index fields.
        Map<String, String[]> childAttrs = new HashMap<>();
        for (String[] p : lines) {
            if (!p[1].equals("styleable") || p[0].equals("int[]")) continue;
            String array = styleableOf(p[2], arrays.keySet());
            if (array == null) continue;
            String[] names = childAttrs.computeIfAbsent(array, k -> new String[arrays.get(k).size()]);
            int index = Integer.parseInt(p[3].trim());
            if (index < names.length) names[index] = p[2].substring(array.length() + 1);
        }
        Map<String, int[]> order = new HashMap<>(); // styleable -> new index of each old index
        for (Map.Entry<String, List<Integer>> a : arrays.entrySet()) {
            String[] names = childAttrs.getOrDefault(a.getKey(), new String[a.getValue().size()]);
            int[] mapped = new int[names.length];
            for (int i = 0; i < mapped.length; i++) {
                int id = a.getValue().get(i);
                String v = names[i] == null ? null : ids.getOrDefault("attr", Map.of()).get(names[i]);
                mapped[i] = id >>> 24 == 1 || v == null ? id : Integer.decode(v);
            }
            int[] sorted = mapped.clone();
            Arrays.sort(sorted);
            int[] idx = new int[mapped.length];
            for (int i = 0; i < mapped.length; i++) idx[i] = Arrays.binarySearch(sorted, mapped[i]);
            order.put(a.getKey(), idx);
            types.computeIfAbsent("styleable", k -> new TreeMap<>()).put(a.getKey(), "int[] " + a.getKey() + " = {"
                    + Arrays.stream(sorted).mapToObj(i -> "0x" + Integer.toHexString(i)).collect(Collectors.joining(",")) + "}");
        }
        for (String[] p : lines) {
            if (p[0].equals("int[]")) continue;
            Map<String, String> fields = types.computeIfAbsent(p[1], k -> new TreeMap<>());
            String value;
            if (p[1].equals("styleable")) {
                int old = Integer.parseInt(p[3].trim());
                String array = styleableOf(p[2], order.keySet());
                int[] idx = array == null ? null : order.get(array);
                value = String.valueOf(idx != null && old < idx.length ? idx[old] : old);
            } else {
                value = ids.getOrDefault(p[1], Map.of()).getOrDefault(p[2], p[3].trim());
            }
            fields.put(p[2], "int " + p[2] + " = " + value);
        }
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            String open = "  public static final class " + t.getKey() + " {\n";
            int at = body.indexOf(open);
            StringBuilder members = new StringBuilder();
            for (String f : t.getValue().values()) {
                String decl = "    public static " + f + ";\n";
                String name = f.split(" ")[1];
                if (at < 0 || body.indexOf(" " + name + " = ", at) < 0) members.append(decl);
            }
            if (at < 0) body.append(open).append(members).append("  }\n");
            else body.insert(at + open.length(), members);
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
        return out;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
