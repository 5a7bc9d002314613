package ru.alneria.sdk

/**
 * Base for platform objects created by native code to report into it: the handle identifies their
 * native counterpart, and the subclasses pass it to their own `external` senders.
 */
open class NativeProxy(val nativeHandle: Long)
