/*
 * Glide cache key that combines the app version key with the night-mode bits of the current
 * configuration, so a resource cached under one theme or version gets a different key from one
 * cached under another. obtain() builds the key from the context, and equals and hashCode compare
 * the same two parts that the disk key digests.
 */
package r1;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.load.Key;

public final class AndroidResourceSignature implements Key {

    private final int nightMode;

    private final Key applicationVersion;

    private AndroidResourceSignature(int uiMode, Key versionKey) {
        this.nightMode = uiMode;
        this.applicationVersion = versionKey;
    }

    public static Key obtain(Context context) {
        // The mask keeps only the night-mode bits of uiMode.
        return new AndroidResourceSignature(context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK, ApplicationVersionSignature.obtain(context));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        this.applicationVersion.updateDiskCacheKey(messageDigest);
        // Digested after the version key; ByteBuffer's default big-endian order gives each
        // night-mode value the same four bytes every time.
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.nightMode).array());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AndroidResourceSignature)) {
            return false;
        }
        AndroidResourceSignature other = (AndroidResourceSignature) obj;
        return this.nightMode == other.nightMode && this.applicationVersion.equals(other.applicationVersion);
    }

    @Override
    public int hashCode() {
        return Util.hashCode(this.applicationVersion, this.nightMode);
    }
}
