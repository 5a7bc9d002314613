package r1;

import java.security.MessageDigest;

import s1.j_2;

import x0.f_2;

public final class d_2 implements f_2 {

    /**
     * Wrapped value; its toString, equals and hashCode define this key.
     */
    private final Object b;

    public d_2(Object obj) {
        this.b = j_2.d(obj);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        // Digest input is the wrapped value's string form, encoded with f_2.a.
        messageDigest.update(this.b.toString().getBytes(f_2.a));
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
