package billing

/**
 * Finds a class by name without loading failures: null when it is not on the class path.
 */
object ClassLookup {
    @JvmStatic
    fun find(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (error: ClassNotFoundException) {
        null
    } catch (error: LinkageError) {
        null
    }
}
