// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
// serves: a small working in-memory database with only the members the app calls. Collections of
// documents that really store, merge, update, delete and add with generated ids; equality queries
// with a limit; snapshot listeners that fire at once and then on every change, delivered on the main
// thread like the real SDK's; atomic batches; FieldValue.serverTimestamp() stored as a Timestamp.
// Tasks are the real play-services-tasks. Tests empty it with FirebaseFirestore.resetForTests().
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val lock = Any()
    // collection path -> document id -> fields; ids sorted, the order of Firestore's default queries.
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = mutableListOf<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref.id, collections[ref.collectionPath]?.get(ref.id)) }

    internal fun read(query: Query): QuerySnapshot = synchronized(lock) {
        val docs = collections[query.collectionPath].orEmpty().filter { (_, fields) -> query.matches(fields) }
        QuerySnapshot(docs.entries.take(query.max).map { (id, fields) -> DocumentSnapshot(id, fields) })
    }

    /** Applies all writes or, when one fails (an update of a missing document), none. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val staged = LinkedHashMap<DocumentReference, Map<String, Any?>?>()
            try {
                for (write in writes) {
                    val old = if (write.ref in staged) staged[write.ref] else collections[write.ref.collectionPath]?.get(write.ref.id)
                    staged[write.ref] = write.change(old)
                }
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            for ((ref, fields) in staged) {
                if (fields == null) collections[ref.collectionPath]?.remove(ref.id)
                else collections.getOrPut(ref.collectionPath) { TreeMap() }[ref.id] = fields
            }
            watches.forEach { it.refresh() }
        }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(read: () -> T, key: (T) -> Any?, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) { Watch(read, key, listener).also { watches += it; it.refresh() } }

    /** A registered snapshot listener: told of the current result, then of each result that differs. */
    private inner class Watch<T>(val read: () -> T, val key: (T) -> Any?, val listener: EventListener<T>) : ListenerRegistration {
        private var last: Any? = Unit

        fun refresh() {
            val value = read()
            val current = key(value)
            if (current == last) return
            last = current
            Handler(Looper.getMainLooper()).post {
                if (synchronized(lock) { this in watches }) listener.onEvent(value, null)
            }
        }

        override fun remove() {
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Stand-in only: deletes every document; listeners stay and see the empty results. */
        fun resetForTests() {
            synchronized(instance.lock) {
                instance.collections.clear()
                instance.watches.forEach { it.refresh() }
            }
        }
    }
}

/** One write of a batch: the document's new fields from its old ones (null: no document). */
internal class Write(val ref: DocumentReference, val change: (Map<String, Any?>?) -> Map<String, Any?>?)

/** Values as Firestore stores them: whole numbers as Long, decimals as Double, dates and server timestamps as Timestamp. */
internal fun stored(value: Any?, now: Timestamp): Any? = when (value) {
    is FieldValue -> now
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to stored(v, now) }
    is List<*> -> value.map { stored(it, now) }
    else -> value
}

@Suppress("UNCHECKED_CAST")
private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = LinkedHashMap(old).apply {
    for ((k, v) in new) {
        val o = this[k]
        this[k] = if (o is Map<*, *> && v is Map<*, *>) merged(o as Map<String, Any?>, v as Map<String, Any?>) else v
    }
}

class FieldValue private constructor() {
    companion object {
        /** Replaced by the time of the write when it is stored. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    internal val max: Int
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, collectionPath, filters + (field to stored(value, Timestamp.now())), max)

    fun limit(limit: Long): Query = Query(db, collectionPath, filters, limit.toInt())

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.read(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ db.read(this) }, { snap -> snap.documents.map { it.id to it.data } }, listener)

    internal fun matches(fields: Map<String, Any?>): Boolean =
        filters.all { (field, value) -> fields.containsKey(field) && fields[field] == value }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList(), Int.MAX_VALUE) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, collectionPath, documentPath)

    /** Stores the data under a new random id, as Firestore's add does. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val ref = document((1..20).map { chars.random() }.joinToString(""))
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val collectionPath: String,
    val id: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(this))

    @Suppress("UNCHECKED_CAST")
    fun set(data: Map<String, Any?>): Task<Void> =
        db.commit(listOf(Write(this) { stored(data, Timestamp.now()) as Map<String, Any?> }))

    /** With SetOptions.merge(), the given fields (nested maps field by field) go over the stored ones. */
    @Suppress("UNCHECKED_CAST")
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.commit(listOf(Write(this) { old -> merged(old.orEmpty(), stored(data, Timestamp.now()) as Map<String, Any?>) }))

    /** Fails, and writes nothing, when the document doesn't exist. */
    fun update(field: String, value: Any?): Task<Void> = db.commit(listOf(updateWrite(field, value)))

    fun delete(): Task<Void> = db.commit(listOf(Write(this) { null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.read(this) }, { it.data }, listener)

    internal fun updateWrite(field: String, value: Any?) = Write(this) { old ->
        val fields = old ?: throw FirebaseFirestoreException("NOT_FOUND: no document to update: $collectionPath/$id")
        fields + (field to stored(value, Timestamp.now()))
    }

    override fun equals(other: Any?) = other is DocumentReference && other.collectionPath == collectionPath && other.id == id

    override fun hashCode() = collectionPath.hashCode() * 31 + id.hashCode()
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch = apply { writes += documentRef.updateWrite(field, value) }

    fun commit(): Task<Void> = db.commit(writes.toList())
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}
