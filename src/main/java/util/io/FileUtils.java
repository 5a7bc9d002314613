package util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Thin static facade; every method forwards unchanged, so behaviour and exceptions come from the
 * helper classes.
 */
public final class FileUtils extends FileHelpers {
    /**
     * Text reading goes through FileHelpersImpl while copy and delete use FileHelpers directly.
     */
    public static String readText(File file, Charset charset, int maxLength, Object obj) throws IOException {
        return FileHelpersImpl.readText(file, charset, maxLength, obj);
    }

    public static void writeText(File file, String text, Charset charset, int flags, Object obj) throws IOException {
        FileHelpersImpl.writeText(file, text, charset, flags, obj);
    }

    public static File copyFile(File file, File targetFile, boolean overwrite, int bufferSize) throws IOException {
        return FileHelpers.copyFile(file, targetFile, overwrite, bufferSize);
    }

    public static boolean deleteFile(File file) {
        return FileHelpers.deleteFile(file);
    }
}
