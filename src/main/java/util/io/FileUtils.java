package util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

/**
 * Thin static facade; every method forwards unchanged, so behaviour and exceptions come from the
 * helper classes.
 */
public final class FileUtils {
    /**
     * The two trailing arguments of the text calls are the Kotlin default-argument mask and marker:
     * the charset is always given here.
     */
    public static String readText(File file, Charset charset, int maxLength, Object marker) throws IOException {
        return FilesKt.readText(file, charset);
    }

    public static void writeText(File file, String text, Charset charset, int flags, Object marker) throws IOException {
        FilesKt.writeText(file, text, charset);
    }

    public static File copyFile(File file, File targetFile, boolean overwrite, int bufferSize) throws IOException {
        return FilesKt.copyTo(file, targetFile, overwrite, bufferSize);
    }

    public static boolean deleteFile(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
