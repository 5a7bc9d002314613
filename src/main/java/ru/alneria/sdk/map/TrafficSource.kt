package ru.alneria.sdk.map

import ru.alneria.sdk.Context

class TrafficSource : Source {

    constructor(handle: Long) : super(handle)

    /**
     * Zero handle first; the native constructor creates the object for the given context.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    
    /**
     * @property handle A reference to the C++ object
     */
    private external fun _constructor(context: Context)

    override fun finalize() {
        close()
    }

    companion object {

    }
    
}
