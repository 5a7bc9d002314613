package r1;

import java.security.MessageDigest;

import x0.f_2;

/**
 * Shared key that writes nothing to the digest.
 */
public final class c_2 implements f_2 {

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
    public void b(MessageDigest messageDigest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
