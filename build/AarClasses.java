/*
 * Copies compiled classes out of Android library archives into one class folder. main lists the
 * .aar files directly inside the given folder and opens each as a zip; for each classes.jar or jar
 * under libs/ it hands the entry's stream to copyJar, which unpacks every file entry into the
 * destination tree.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this copies the classes of each AAR in a
 * folder (its classes.jar and libs/*.jar) into a class output folder.
 * Usage: java AarClasses.java <destination> <folder of .aar files>
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path dest = Paths.get(args[0]);
        Path dir = Paths.get(args[1]);
        // A missing folder is not an error: nothing is copied and the program ends normally.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        String name = entry.getName();
                        // The first test matches only a classes.jar at the archive root; the
                        // second also accepts jars in deeper folders, such as libs/a/b.jar.
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            copyJar(zip.getInputStream(entry), dest);
                        }
                    }
                }
            }
        }
    }

    private static void copyJar(InputStream jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                Path target = dest.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                // The zip stream reports end of data at the end of each entry, so the copy stops
                // there. All jars unpack into one tree, so REPLACE_EXISTING lets a name met twice
                // keep the copy written last.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
