package tags

/** Log tags named after the class that asks for one. */
class TagGenerator {
    companion object {
        /** The simple name of the calling class, e.g. "SelectCrewActivity". */
        @JvmStatic
        fun generate(): String {
            val caller = Throwable().stackTrace.firstOrNull { it.className != TagGenerator::class.java.name && !it.className.startsWith(TagGenerator::class.java.name + "$") }
            return caller?.className?.substringAfterLast('.')?.substringBefore('$') ?: "Taxophone"
        }
    }
}
