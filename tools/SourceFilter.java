import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build helper run by exec-maven-plugin (java source-launcher) in generate-sources: copies the source roots into
 * one folder that Kotlin and javac compile, leaving out each file (or folder, with a trailing /) that the list
 * names. The list holds paths relative to the project, one a line; text after # is a comment.
 * Usage: java SourceFilter.java BASEDIR LIST OUT_DIR ROOT...
 */
public class SourceFilter {
    public static void main(String[] a) throws IOException {
        Path base = Paths.get(a[0]), out = Paths.get(a[2]);
        List<String> keptOut = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(a[1]))) {
            String entry = line.replaceAll("#.*", "").trim();
            if (!entry.isEmpty()) keptOut.add(entry);
        }
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        int copied = 0, left = 0;
        for (int i = 3; i < a.length; i++) {
            Path root = base.resolve(a[i]);
            if (!Files.isDirectory(root)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(root)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path f : files) {
                String rel = base.relativize(f).toString().replace('\\', '/');
                if (keptOut.stream().anyMatch(k -> k.endsWith("/") ? rel.startsWith(k) : rel.equals(k))) { left++; continue; }
                Path t = out.resolve(root.relativize(f));
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        System.out.println("SourceFilter: " + copied + " files to compile, " + left + " kept out (kept-out.txt)");
    }
}
