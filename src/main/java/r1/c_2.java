package r1;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * Shared key that writes nothing to the digest.
 */
public final class c_2 implements Key {

    private static final c_2 b = new c_2();

    private c_2() {
    }

    /**
     * Always the same instance.
     */
    public static c_2 c() {
        return b;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
