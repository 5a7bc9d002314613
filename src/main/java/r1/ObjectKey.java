/*
 * Glide Key wrapping any non-null object: its string form feeds the disk cache digest, and its
 * equality and hash come from the wrapped object.
 */
package r1;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;

public final class ObjectKey implements Key {

    private final Object object;

    public ObjectKey(Object obj) {
        // checkNotNull throws on null, so object is never null later.
        this.object = Preconditions.checkNotNull(obj);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Digest input is the wrapped value's string form, encoded with Key.CHARSET.
        messageDigest.update(this.object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ObjectKey) {
            // Equal only when the wrapped values are equal: ObjectKey("7") equals ObjectKey("7")
            // but not ObjectKey(7), since a String never equals an Integer.
            return this.object.equals(((ObjectKey) obj).object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }

    public String toString() {
        return "ObjectKey{object=" + this.object + '}';
    }
}
