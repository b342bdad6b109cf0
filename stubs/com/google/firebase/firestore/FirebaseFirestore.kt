/*
 * STAND-IN for Cloud Firestore (com.google.firebase.firestore), which is not served here.
 * An in-memory document store inside the app's process, with only the members this app calls and
 * their real signatures. Values are kept as Firestore keeps them (whole numbers as Long, other
 * numbers as Double); objects are stored by their fields. Results are real play-services Tasks,
 * and snapshot listeners are called on the main thread, once at once and again after every change
 * that alters their result.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.WeakHashMap

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = mutableListOf<Watch>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Runs the function under the store's lock; its writes land together only when it returns. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> =
        attempt { synchronized(this) { Transaction().let { t -> function.apply(t).also { t.writes.forEach { it() } } } } }

    internal fun read(path: String, id: String): Map<String, Any?>? = synchronized(this) { documents[path]?.get(id) }

    internal fun readAll(path: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(this) { documents[path]?.map { it.key to it.value } ?: emptyList() }

    internal fun write(path: String, id: String, data: Map<String, Any?>?) {
        synchronized(this) {
            val collection = documents.getOrPut(path) { LinkedHashMap() }
            if (data == null) collection.remove(id) else collection[id] = data
            watches.toList().forEach { it.refresh() }
        }
    }

    internal fun update(path: String, id: String, changes: Map<String, Any?>) {
        synchronized(this) {
            val current = read(path, id)
                ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path/$id")
            val next = LinkedHashMap(current)
            for ((field, value) in changes) {
                // Field names are used here as literal keys, whereas Cloud Firestore reads a
                // dotted name in update() as a path into a nested map.
                next[field] = if (value is FieldValue.Increment) value.applyTo(current[field]) else normalize(value)
            }
            write(path, id, next)
        }
    }

    internal fun watch(state: () -> Any, deliver: (Any) -> Unit): ListenerRegistration {
        val watch = Watch(state, deliver)
        synchronized(this) {
            watches.add(watch)
            watch.refresh()
        }
        return ListenerRegistration { synchronized(this) { watch.removed = true; watches.remove(watch) } }
    }

    /** One snapshot listener: delivers its result whenever it differs from the last one delivered. */
    private inner class Watch(private val state: () -> Any, private val deliver: (Any) -> Unit) {
        var removed = false
        private var last: Any? = null

        fun refresh() {
            val result = state()
            if (result == last) return
            last = result
            mainThread.post { if (!removed) deliver(result) }
        }
    }

    companion object {
        private val instances = WeakHashMap<Any, FirebaseFirestore>()

        /** One store per app process, that is per Application object (a new one in every test). */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(currentApplication()) { FirebaseFirestore() }
        }

        internal fun currentApplication(): Any =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) ?: Unit

        internal fun newId(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 20)

        internal fun <T> attempt(block: () -> T?): Task<T> = try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        internal fun normalize(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
            is List<*> -> value.map { normalize(it) }
            else -> value
        }

        /** A map is stored as it is; any other object by its non-static fields. */
        internal fun toData(data: Any): Map<String, Any?> =
            if (data is Map<*, *>) {
                data.entries.associate { it.key.toString() to normalize(it.value) }
            } else {
                data.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.associate { field ->
                    field.isAccessible = true
                    field.name to normalize(field.get(data))
                }
            }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val sort: Pair<String, Direction>? = null,
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, path, filters + (field to FirebaseFirestore.normalize(value)), sort, max)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, path, filters, field to direction, max)

    fun limit(limit: Long) = Query(firestore, path, filters, sort, limit)

    fun get(): Task<QuerySnapshot> = FirebaseFirestore.attempt { snapshot() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ snapshot() }) { listener.onEvent(it as QuerySnapshot, null) }

    private fun snapshot(): QuerySnapshot {
        // Values are compared with ==, so a stored Long 1 does not match a Double 1.0, whereas
        // Cloud Firestore compares integers and doubles by numeric value.
        var rows = firestore.readAll(path).filter { (_, data) ->
            filters.all { (field, value) -> data.containsKey(field) && data[field] == value }
        }
        sort?.let { (field, direction) ->
            rows = rows.filter { it.second[field] != null }.sortedWith { a, b -> compareValues(a.second[field], b.second[field]) }
            if (direction == Direction.DESCENDING) rows = rows.reversed()
        }
        max?.let { rows = rows.take(it.toInt()) }
        return QuerySnapshot(rows.map { (id, data) -> DocumentSnapshot(id, data) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareValues(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> (a as Comparable<Any>).compareTo(b as Any)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(): DocumentReference = document(FirebaseFirestore.newId())

    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)

    fun add(data: Any): Task<DocumentReference> = FirebaseFirestore.attempt {
        document().also { firestore.write(path, it.id, FirebaseFirestore.toData(data)) }
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    val id: String
) {
    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$id/$collectionPath")

    fun get(): Task<DocumentSnapshot> = FirebaseFirestore.attempt { snapshot() }

    fun set(data: Any): Task<Void> = FirebaseFirestore.attempt {
        firestore.write(path, id, FirebaseFirestore.toData(data))
        null
    }

    fun update(data: Map<String, Any?>): Task<Void> = FirebaseFirestore.attempt {
        firestore.update(path, id, data)
        null
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val changes = linkedMapOf(field to value)
        moreFieldsAndValues.toList().chunked(2).forEach { changes[it[0] as String] = it[1] }
        return update(changes)
    }

    fun delete(): Task<Void> = FirebaseFirestore.attempt {
        firestore.write(path, id, null)
        null
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ snapshot() }) { listener.onEvent(it as DocumentSnapshot, null) }

    internal fun snapshot() = DocumentSnapshot(id, firestore.read(path, id))
}

data class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (data?.get(field) as Number?)?.toDouble()

    fun getBoolean(field: String) = data?.get(field) as Boolean?

    /** Fills a new instance (no-argument constructor) field by field from the stored values. */
    fun <T> toObject(valueType: Class<T>): T? {
        // Fields are matched by their declared names and set directly. Cloud Firestore's mapper
        // instead goes through public getters, setters and fields, and honours annotations such as
        // @PropertyName.
        val values = data ?: return null
        val target = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || !values.containsKey(field.name)) continue
            val value = values[field.name] ?: if (field.type.isPrimitive) continue else null
            field.isAccessible = true
            field.set(target, when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
                else -> value
            })
        }
        return target
    }
}

data class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

open class FieldValue private constructor() {
    internal class Increment(private val delta: Long) : FieldValue() {
        /**
         * On a field holding a non-numeric value this throws ClassCastException, whereas Cloud
         * Firestore replaces such a value with the increment itself.
         */
        fun applyTo(current: Any?): Any = if (current is Double) current + delta else ((current as Number?)?.toLong() ?: 0L) + delta
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

class Transaction internal constructor() {
    internal val writes = mutableListOf<() -> Unit>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        update(documentRef, mapOf(field to value))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        if (!documentRef.snapshot().exists()) throw FirebaseFirestoreException("NOT_FOUND: No document to update: ${documentRef.id}")
        writes += { documentRef.update(data).let { if (!it.isSuccessful) throw it.exception!! } }
        return this
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)
