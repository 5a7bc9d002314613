package e1;

import s1.j_2;

import z0.v_2;

/**
 * Resource wrapping a single value; size is always 1 and releasing it does nothing.
 */
public class b_2<T> implements v_2<T>
{
   protected final T a;

   public b_2(T value)
   {
      this.a = j_2.d(value);
   }

   @Override
   public final int getSize()
   {
      return 1;
   }

   @Override
   public void b()
   {
      // no-op
   }

   @Override
   @SuppressWarnings("unchecked")
   public Class<T> c()
   {
      // Reports the runtime class of the wrapped value rather than its declared type.
      return (Class<T>) a.getClass();
   }

   @Override
   public final T get()
   {
      return a;
   }
}
