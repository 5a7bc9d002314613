package r1;

import android.content.Context;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.load.Key;

/**
 * Key combining the night-mode bits of the configuration with the app version key, so either
 * change yields a different key.
 */
public final class a_2 implements Key {

    private final int b;

    private final Key c;

    private a_2(int uiMode, Key versionKey) {
        this.b = uiMode;
        this.c = versionKey;
    }

    public static Key c(Context context) {
        // Masking with 48 keeps only the night-mode bits of uiMode.
        return new a_2(context.getResources().getConfiguration().uiMode & 48, b_2.c(context));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        this.c.updateDiskCacheKey(messageDigest);
        // The mode is hashed as four big-endian bytes after the version key; equals and hashCode
        // use the same two fields.
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.b).array());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) obj;
        return this.b == other.b && this.c.equals(other.c);
    }

    @Override
    public int hashCode() {
        return Util.hashCode(this.c, this.b);
    }
}
