/*
 * Provides one shared no-op Glide transformation: transform returns the given resource unchanged,
 * and nothing is added to the disk cache key.
 */
package e1;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

// Transformation that hands the resource back unchanged.
public final class UnitTransformation<T> implements Transformation<T> {
  private static final Transformation<?> TRANSFORMATION = new UnitTransformation<>();

  private UnitTransformation() {}

  /**
   * The single instance is cast to any T, and the cast holds because transform never reads or
   * builds a T.
   */
  @SuppressWarnings("unchecked")
  public static <T> UnitTransformation<T> get() {
    return (UnitTransformation<T>) TRANSFORMATION;
  }

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int width, int height) {
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {}
}
