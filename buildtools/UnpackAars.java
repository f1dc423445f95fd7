// Build helper: copies the classes of every Android library archive (.aar) in a folder
// (its classes.jar and libs/*.jar) into a class folder, since plain Maven cannot unpack .aar files;
// with a third folder, also each archive's resources (res/) into <folder>/<archive name>/res for aapt.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // listFiles gives null when the first argument is not a readable folder; then nothing is
        // copied and no error is raised.
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Path out = Paths.get(args[1]);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // All archives unpack into one class folder, so a class found in two
                        // archives ends up as the copy read last (REPLACE_EXISTING).
                        copyJar(zip.getInputStream(e), out);
                    } else if (args.length > 2 && n.startsWith("res/") && !e.isDirectory()) {
                        Path dir = Paths.get(args[2], aar.getName().replace(".aar", "")).normalize();
                        Path p = dir.resolve(n).normalize();
                        // Entries whose normalized path leaves the archive's res folder are
                        // skipped.
                        if (!p.startsWith(dir)) continue;
                        Files.createDirectories(p.getParent());
                        Files.copy(zip.getInputStream(e), p, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void copyJar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Every jar has its own META-INF, and in the shared folder each would overwrite
                // the last.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path p = out.resolve(e.getName()).normalize();
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                // Reads only to the end of the current entry and leaves the ZipInputStream open
                // for the next one.
                Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
