/*
 * Keeps a single agreement PDF, received as a Base64 string, in the app cache under
 * "offer/agreement.pdf", and renders its first page as a bitmap. saveAgreementFromBase64 decodes
 * the string and hands the bytes to writeAgreementFile. getAgreementUri and renderAgreementPreview
 * read that same path, so a save must succeed before the preview can produce anything.
 * deleteAgreement removes the file and then its directory. Every method rebuilds the path from
 * getAgreementDir plus the literal file name, so a change to the name has to be made in all four
 * places.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.TaxophoneApplication;

import app.util.DisplayUtils;

public class AgreementPdf
{

    /**
     * The path is rebuilt on every call from the application singleton's cache directory, so no
     * File object is held between calls.
     */
    private static File getAgreementDir()
    {
        return new File(TaxophoneApplication.instance().getCacheDir(), "offer");
    }

    public static String getAgreementUri()
    {
        final File dir = AgreementPdf.getAgreementDir();
        // The URI is returned whether or not the file exists yet.
        return new File(dir, "agreement.pdf").toURI().toString();
    }

    /**
     * Returns true only after the whole array has been written and flushed. It returns false if
     * the directory can't be created, if the old file can't be deleted, or if writing throws; the
     * exception is logged. The old file is deleted before the new one is written, so a failed
     * write leaves no earlier agreement in place.
     */
    private static boolean writeAgreementFile(final byte[] data)
    {
        final File dir = AgreementPdf.getAgreementDir();
        if (!dir.exists())
        {
            if (!dir.mkdirs()) return false;
        }

        final File file = new File(dir, "agreement.pdf");
        if (file.exists())
        {
            if (!file.delete()) return false;
        }

        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(file, false);
            output.write(data);
            output.flush();
            // The finally block still closes the stream before this true reaches the caller.
            return true;
        }
        catch (final Exception error)
        {
            DebugLogger.getInstance().logException(error);
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (final IOException error)
                {
                    DebugLogger.getInstance().logException(error);
                }
            }
        }
        return false;
    }

    public static boolean saveAgreementFromBase64(final String base64)
    {
        // Null or empty input returns false without touching the stored file. Base64.decode throws
        // IllegalArgumentException on malformed input, and that call sits outside
        // writeAgreementFile's try, so the exception reaches the caller.
        return base64 != null && !base64.isEmpty()
               && AgreementPdf.writeAgreementFile(Base64.decode(base64, Base64.DEFAULT));
    }

    public static void deleteAgreement()
    {
        final File dir = AgreementPdf.getAgreementDir();
        final File file = new File(dir, "agreement.pdf");
        // The file goes first because File.delete fails on a non-empty directory. Both delete
        // results are ignored.
        if (file.exists()) file.delete();
        if (dir.exists()) dir.delete();
    }

    /**
     * Draws page 0 into a bitmap as wide as the screen, with a height of width × 1.25. For
     * example, 1080 gives 1080×1350. The cast truncates, so 1081 gives 1351. Any failure is logged
     * and yields null: a missing file, an unreadable PDF, or a PDF with no pages.
     */
    public static Bitmap renderAgreementPreview()
    {
        final File file = new File(AgreementPdf.getAgreementDir(), "agreement.pdf");
        ParcelFileDescriptor fileDescriptor = null;
        try
        {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            final PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            try
            {
                final int width = DisplayUtils.getScreenWidth();
                final int height = (int) (width * 1.25f);
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A page has to be closed before its renderer is, which is why the page's finally
                // block is nested inside the renderer's.
                final PdfRenderer.Page page = renderer.openPage(0);
                try
                {
                    // With no clip rectangle and no transform, the page is stretched over the
                    // whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                finally
                {
                    page.close();
                }
                return bitmap;
            }
            finally
            {
                renderer.close();
            }
        }
        catch (final Exception error)
        {
            DebugLogger.getInstance().logException(error);
        }
        finally
        {
            // This also runs when opening the file or constructing the renderer threw. Close
            // errors are only logged, so a bitmap that was already rendered is still returned.
            if (fileDescriptor != null)
            {
                try
                {
                    fileDescriptor.close();
                }
                catch (final Exception error)
                {
                    DebugLogger.getInstance().logException(error);
                }
            }
        }
        return null;
    }

}
