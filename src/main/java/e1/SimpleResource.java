/*
 * Wraps one non-null object as a Glide Resource that reports a fixed size of 1, does nothing on
 * recycle and hands the stored object back as is.
 */
package e1;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class SimpleResource<T> implements Resource<T>
{
   protected final T data;

   public SimpleResource(T value)
   {
      // A null value throws here, so get never returns null.
      this.data = Preconditions.checkNotNull(value);
   }

   @Override
   public final int getSize()
   {
      return 1;
   }

   @Override
   public void recycle()
   {
      // no-op
   }

   @Override
   @SuppressWarnings("unchecked")
   public Class<T> getResourceClass()
   {
      return (Class<T>) data.getClass();
   }

   @Override
   public final T get()
   {
      return data;
   }
}
