package r1;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;

public final class d_2 implements Key {

    /**
     * Wrapped value; its toString, equals and hashCode define this key.
     */
    private final Object b;

    public d_2(Object obj) {
        this.b = Preconditions.checkNotNull(obj);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Digest input is the wrapped value's string form, encoded with Key.CHARSET.
        messageDigest.update(this.b.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof d_2) {
            return this.b.equals(((d_2) obj).b);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.b.hashCode();
    }

    public String toString() {
        return "ObjectKey{object=" + this.b + '}';
    }
}
