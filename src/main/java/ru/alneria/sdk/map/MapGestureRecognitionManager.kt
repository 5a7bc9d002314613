/*
 * Owns the one active gesture recognition engine for a map. It swaps between a default engine
 * built on MapGestureRecognizer and a custom engine supplied by the caller. The chosen kind is
 * stored as an initializer lambda, which runs at once if a map is attached and again on every
 * attachToMap. attachToMap subscribes to the camera's devicePpi channel so that whichever engine
 * currently exists receives ppi changes. detachFromMap closes that subscription and the engine.
 */
package ru.alneria.sdk.map

class MapGestureRecognitionManager {
    private var gestureRecognitionEngine: MapGestureRecognitionEngineAdapter? = null
    private var map: Map? = null
    private var connection: AutoCloseable? = null
    /**
     * This defaults to the built-in engine. Choosing another kind before attachToMap only replaces
     * this lambda; no engine is built until a map exists.
     */
    private var gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
    var touchEventsObserver: TouchEventsObserver? = null
        set(observer) {
            field = observer
            gestureRecognitionEngine?.apply {
                resetRecognitionState()
                setTouchEventsObserver(observer)
            }
        }

    fun getGestureRecognitionEngine() = gestureRecognitionEngine

    /**
     * This closes the engine and clears the field, so a second call, or a call with no engine,
     * does nothing.
     */
    private fun closeEngine() {
        gestureRecognitionEngine?.close()
        gestureRecognitionEngine = null
    }

    /**
     * With no attached map this does nothing, which lets the use*GestureRecognitionEngine methods
     * run before attachToMap without building anything.
     */
    private fun initializeGestureRecognitionEngine() {
        map?.let {
            gestureRecognitionEngineInitializer(it)
        }
    }

    private fun makeCustomEngineInitializer(
        engine: MapGestureRecognitionEngine
    ): (Map) -> Unit {
        // The initializer closes the previous engine before building the new adapter. It then
        // gives the adapter the camera's current devicePpi at once, because the ppi subscription
        // only reaches an engine when the channel fires.
        return { map: Map ->
            closeEngine()
            gestureRecognitionEngine = CustomGestureRecognitionEngineAdapter(MapEventProcessor(map), engine).also { adapter ->
                map.camera.use { camera ->
                    adapter.onDevicePpiChanged(camera.devicePpi)
                }
            }
        }
    }

    private fun makeDefaultEngineInitializer(): (Map) -> Unit {
        return { map: Map ->
            closeEngine()
            gestureRecognitionEngine = DefaultMapGestureRecognitionEngineAdapter(MapGestureRecognizer(map)).also { adapter ->
                adapter.setTouchEventsObserver(touchEventsObserver)
                map.camera.use { camera ->
                    adapter.onDevicePpiChanged(camera.devicePpi)
                }
            }
        }
    }

    fun attachToMap(map: Map) {
        this.map = map
        // The camera is closed by use right after connect, but the subscription stays alive in
        // connection. The callback reads gestureRecognitionEngine each time it fires, so it
        // follows engine swaps without reconnecting.
        this.connection = map.camera.use { camera ->
            camera.devicePpiChannel.connect {
                this.gestureRecognitionEngine?.onDevicePpiChanged(it)
            }
        }
        // The engine is built after the subscription exists, using whichever initializer was
        // chosen last.
        initializeGestureRecognitionEngine()
    }

    /**
     * map is cleared first so that later use* calls store their choice without building an engine.
     * connection is closed but stays set until the next attachToMap replaces it.
     */
    fun detachFromMap() {
        this.map = null
        this.connection?.close()
        closeEngine()
    }

    /**
     * This returns null when no engine exists or when the adapter keeps the base default.
     */
    fun getGestureManager(): GestureManager? = gestureRecognitionEngine?.gestureManager()
    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        // Switching kinds replaces the initializer and, if a map is attached, rebuilds the engine
        // right away, closing the old one.
        gestureRecognitionEngineInitializer = makeCustomEngineInitializer(customGestureRecognitionEngine)
        initializeGestureRecognitionEngine()
    }

    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
        initializeGestureRecognitionEngine()
    }
}
