package e1;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

// Transformation that hands the resource back unchanged.
public final class c_2<T> implements Transformation<T> {
  /**
   * One shared instance serves every type, since it never touches the resource.
   */
  private static final Transformation<?> b = new c_2<>();

  private c_2() {}

  @SuppressWarnings("unchecked")
  public static <T> c_2<T> c() {
    return (c_2<T>) b;
  }

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int width, int height) {
    // Returns the same resource regardless of width and height.
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {}
}
