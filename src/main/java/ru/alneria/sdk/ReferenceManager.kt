package ru.alneria.sdk

/** Хранилище объектов. */
class ReferenceManager() {

    /** Сохранить объект. */
    @Synchronized
    fun addObject(value: Any): Long {
        // Ids start at 1 and only grow, so a removed id is never handed out again.
        objects[maxId + 1] = value
        maxId++
        return maxId
    }

    /** Возвращает объект. */
    @Synchronized
    fun getObject(id: Long) = objects[id]!!

    /** Удалить объект. */
    @Synchronized
    fun removeObject(id: Long) {
        // Removing an unknown id does nothing; getObject on it afterwards throws.
        objects.remove(id)
    }

    /** Последний выданный id. */
    private var maxId = 0L
    /** Хранилище объектов. */
    private val objects = hashMapOf<Long, Any>()
}
