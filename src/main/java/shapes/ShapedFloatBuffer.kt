/*
 * Holds a flat float array whose length is the product of the shape's dimensions, so dims [2, 3]
 * give 6 floats. reshape swaps the shape and reallocates the array, copying the leading elements
 * over.
 */
package shapes

class ShapedFloatBuffer(private var dims: IntArray) {
    var data: FloatArray
        private set
    private var size: Int

    companion object {
        private fun multiplyDims(array: IntArray): Int {
            if (array.isEmpty())            throw UnsupportedOperationException("Empty array can't be reduced.")
            var result = array[0]
            for (i in 1..array.lastIndex) result *= array[i]
            return result
        }
    }

    fun getRank() = dims.size

    fun getDim(i: Int) = dims[i]

    fun reshape(newDims: IntArray) {
        dims = newDims
        val newSize = multiplyDims(dims)
        val newData = FloatArray(newSize)
        // Growing from 6 to 8 keeps all 6 values and zero-fills the last 2. Shrinking to 4 keeps
        // the first 4.
        System.arraycopy(data, 0, newData, 0, Math.min(size, newSize))
        data = newData
        size = newSize
    }

    init {
        size = multiplyDims(dims)
        data = FloatArray(size)
    }
}
