package r1;

import android.content.Context;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import s1.k_2;

import x0.f_2;

/**
 * Key combining the night-mode bits of the configuration with the app version key, so either
 * change yields a different key.
 */
public final class a_2 implements f_2 {

    private final int b;

    private final f_2 c;

    private a_2(int uiMode, f_2 versionKey) {
        this.b = uiMode;
        this.c = versionKey;
    }

    public static f_2 c(Context context) {
        // Masking with 48 keeps only the night-mode bits of uiMode.
        return new a_2(context.getResources().getConfiguration().uiMode & 48, b_2.c(context));
    }

    @Override
    public void b(MessageDigest messageDigest) {
        this.c.b(messageDigest);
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
        return k_2.p(this.c, this.b);
    }
}
