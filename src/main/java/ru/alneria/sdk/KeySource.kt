/*
 * Holds one of three key variants (asset, file or string) as an untyped value tagged by a byte
 * index 0, 1 or 2. The index can only be set by the three public constructors. The is-, getAs- and
 * match methods all branch on it.
 */
package ru.alneria.sdk

/**
 * Источник получения ключа, каждый вариант которого соответствует одной стратегии:
 * получение из asset, из файла или из строки.
 */
public class KeySource private constructor(
    public val value: Any?,
    private val index: Byte
) {
    public constructor(fromAsset: KeyFromAsset) : this(fromAsset, 0)
    
    public constructor(fromFile: KeyFromFile) : this(fromFile, 1)
    
    public constructor(fromString: KeyFromString) : this(fromString, 2)
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeySource) return false
        return index == other.index && value == other.value
    }
    
    /**
     * Yields the value only when the index is 0; otherwise takeIf gives null and the nullable cast
     * passes it through.
     */
    public fun getAsFromAsset(): KeyFromAsset? = value.takeIf { index == 0.toByte() } as KeyFromAsset?
    
    public fun getAsFromFile(): KeyFromFile? = value.takeIf { index == 1.toByte() } as KeyFromFile?
    
    public fun getAsFromString(): KeyFromString? = value.takeIf { index == 2.toByte() } as
            KeyFromString?
    
    public fun isFromAsset(): Boolean = index == 0.toByte()
    
    public fun isFromFile(): Boolean = index == 1.toByte()
    
    public fun isFromString(): Boolean = index == 2.toByte()
    
    public fun <T> match(
        fromAsset: (KeyFromAsset) -> T,
        fromFile: (KeyFromFile) -> T,
        fromString: (KeyFromString) -> T
    ): T {
        if (index == 0.toByte()) {
            return fromAsset.invoke(value as KeyFromAsset)
        }
        if (index == 1.toByte()) {
            return fromFile.invoke(value as KeyFromFile)
        }
        if (index == 2.toByte()) {
            return fromString.invoke(value as KeyFromString)
        }
        // Reached only if the index is outside 0 to 2, which the public constructors never
        // produce.
        throw RuntimeException("Invalid variant index")
    }
    
    override fun hashCode(): Int {
        // Example: a file variant whose value hashes to 10 gives 1 * 31 + 10 = 41.
        return index * 31 + (value?.hashCode() ?: 0)
    }
    
    override fun toString(): String = "KeySource($value)"
    
    public companion object
}
