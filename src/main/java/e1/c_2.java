package e1;

import android.content.Context;

import java.security.MessageDigest;

import x0.m_2;

import z0.v_2;

// Transformation that hands the resource back unchanged.
public final class c_2<T> implements m_2<T> {
  /**
   * One shared instance serves every type, since it never touches the resource.
   */
  private static final m_2<?> b = new c_2<>();

  private c_2() {}

  @SuppressWarnings("unchecked")
  public static <T> c_2<T> c() {
    return (c_2<T>) b;
  }

  @Override
  public v_2<T> a(Context context, v_2<T> resource, int width, int height) {
    // Returns the same resource regardless of width and height.
    return resource;
  }

  @Override
  public void b(MessageDigest messageDigest) {}
}
