package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils
{
    /**
     * Проверяет наличие обекта в массиве по equals
     *
     * @param arr   Массив, в котором нужно искать
     * @param obj   Искомый объект
     * @return      true, если элемент найден, иначе false
     * */
    public static<T> boolean contains(T[] arr, T obj)
    {
        // A null or empty array returns false. Elements are compared by their own equals, so a
        // null element throws, while a null obj simply never matches.
        if(!isEmptyArray(arr))
        {
            for(T entry : arr)
            {
                if(entry.equals(obj))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the list's own element equal to obj, or null when there is none or the list is null
     * or empty. Null elements throw.
     */
    public static<T> T findFirst(List<T> list, T obj)
    {
        if(list != null && !list.isEmpty())
        {
            for(T entry : list)
            {
                if (entry.equals(obj))
                    return entry;
            }
        }

        return null;
    }

    public static<T> boolean isEmptyList(List<T> list)
    {
        return list == null || list.size() == 0;
    }

    public static<T> boolean isEmptyArray(T[] array)
    {
        return array == null || array.length == 0;
    }

    public static void reverse(Object[] array)
    {
        if(array != null && array.length > 1)
        {
            int end = array.length - 1;
            // Swaps from both ends toward the middle. An odd length leaves the centre element in
            // place, e.g. [a,b,c] becomes [c,b,a].
            for (int i = 0; i < end; i++, end--)
            {
                Object tmp = array[i];
                array[i] = array[end];
                array[end] = tmp;
            }
        }
    }

    public static<T> List<T> toList(T[] array)
    {
        // Результирующий список
        List<T> result = new ArrayList<>();

        // Если массив не пуст, то добавляем все значения в список
        if(array != null && array.length > 0)
        {
            // Copied into a new ArrayList, so the result can be changed freely. A null or empty
            // array gives an empty list.
            result.addAll(Arrays.asList(array).subList(0, array.length));
        }

        return result;
    }
}
