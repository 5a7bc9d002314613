package media;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The photos the client picked for a trip's feedback (their file paths, in the order picked), the
 * device's gallery, and the reading and encoding of a photo for sending.
 */
public class ImageContentProvider {
    private static ImageContentProvider instance;

    /** Files up to this many bytes are sent at their own size; larger ones are scaled down. */
    private static final double SIZE_LIMIT = 1024 * 1024;
    /** The longest side of a scaled-down photo, in pixels. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 90;

    private final List<String> selectedImages = new ArrayList<>();

    public static synchronized ImageContentProvider getInstance() {
        if (instance == null) {
            instance = new ImageContentProvider();
        }
        return instance;
    }

    /**
     * The live list: changes made to it change the selection.
     */
    public List<String> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Replaces the selection by a copy of the list; null empties it.
     */
    public void setSelectedImages(List<String> images) {
        selectedImages.clear();
        if (images != null) {
            selectedImages.addAll(images);
        }
    }

    /**
     * The file names of the selected photos, index for index.
     */
    public List<String> getSelectedImagesStubs() {
        List<String> names = new ArrayList<>(selectedImages.size());
        for (String path : selectedImages) {
            names.add(path != null ? new File(path).getName() : "");
        }
        return names;
    }

    public void removeImageAt(int position) {
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
        }
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }

    /**
     * The paths of the images in the device's gallery, newest first.
     */
    public Single<ArrayList<String>> loadImages() {
        return Single.fromCallable(() -> {
            ArrayList<String> images = new ArrayList<>();
            String[] columns = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = TaxophoneApplication.instance().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).canRead()) {
                        images.add(path);
                    }
                }
            }
            return images;
        });
    }

    public double getSizeLimit() {
        return SIZE_LIMIT;
    }

    /**
     * The size of the file in bytes, 0 when it is missing.
     */
    public double getSize(String path) {
        return path != null ? new File(path).length() : 0;
    }

    public Bitmap loadBitmap(String path) {
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * A photo below the size limit, read as it is.
     */
    public Bitmap loadSmall(String path) {
        return loadBitmap(path);
    }

    /**
     * A large photo, read scaled down by a power of two until its longest side fits MAX_SIDE.
     */
    public Bitmap loadLarge(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (side / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The photo as Base64 JPEG text, the form the server takes photos in.
     */
    public String encode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
