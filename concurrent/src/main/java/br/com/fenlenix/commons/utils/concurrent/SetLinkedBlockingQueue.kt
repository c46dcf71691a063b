/*
 * Keeps a bounded blocking queue in which an element can wait at most once at a time. Each
 * insertion first claims the element in a synchronized set and only then enqueues it, dropping the
 * claim if the queue refuses it. Each removal path drops the element from the set after the queue
 * gives it up, so a consumed element can be queued again. Bulk add and remove go through the
 * single-element overrides, and operations that would skip the set throw instead.
 */
package br.com.fenlenix.commons.utils.concurrent

import java.util.Collections
import java.util.HashSet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.function.Predicate

class SetLinkedBlockingQueue<E>(size: Int) : LinkedBlockingQueue<E>(size) {
    // Tracks the queued elements so that duplicates are rejected
    private val set: MutableSet<E> = Collections.synchronizedSet(HashSet<E>())

    /**
     * The element is claimed before put blocks for space, so a second put of an equal element
     * while the first waits returns at once without queuing it.
     */
    override fun put(element: E) {
        if (set.add(element)) {
            super.put(element)
        }
    }

    override fun add(element: E): Boolean {
        val add = set.add(element)
        return if (add) {
            // super.add would call this offer, which refuses the element already in the set. A full
            // queue releases it from the set and throws, as add does.
            super.offer(element) || run { set.remove(element); throw IllegalStateException("Queue full") }
        } else {
            false
        }
    }

    override fun offer(element: E): Boolean {
        return if (set.add(element)) {
            // A full queue refuses the element, so it is released from the set.
            super.offer(element).also { if (!it) set.remove(element) }
        } else {
            false
        }
    }

    override fun offer(element: E, timeOut: Long, timeUnit: TimeUnit): Boolean {
        return if (set.add(element)) {
            super.offer(element, timeOut, timeUnit).also { if (!it) set.remove(element) }
        } else {
            false
        }
    }

    /**
     * Returns true if at least one element was new; because add throws on a full queue, elements
     * before that point stay queued.
     */
    override fun addAll(elements: Collection<E>): Boolean {
        var isChanged = false
        for (resource in elements) {
            if (add(resource)) {
                isChanged = true
            }
        }
        return isChanged
    }

    /**
     * The set is updated only after the queue hands the element out, so an equal element offered
     * in between is rejected.
     */
    override fun poll(): E {
        val poll = super.poll()
        set.remove(poll)
        return poll
    }

    /**
     * A null result means the wait timed out and nothing left the queue.
     */
    override fun poll(timeOut: Long, timeUnit: TimeUnit): E? {
        val poll = super.poll(timeOut, timeUnit)
        if (poll != null) {
            set.remove(poll)
        }
        return poll
    }

    override fun element(): E {
        return super.element()
    }

    override fun remove(): E {
        val retorno = super.remove()
        set.remove(retorno)
        return retorno
    }

    override fun clear() {
        super.clear()
        set.clear()
    }

    override fun remove(element: E): Boolean {
        val isRemove = super.remove(element)
        if (isRemove) {
            set.remove(element)
        }
        return isRemove
    }

    override fun take(): E {
        val resource = super.take()
        set.remove(resource)
        return resource
    }

    /**
     * Each listed element removes one queued occurrence through remove(element), which also
     * releases it from the set.
     */
    override fun removeAll(elements: Collection<E>): Boolean {
        var isChanged = false
        for (resource in elements) {
            if (remove(resource)) {
                isChanged = true
            }
        }
        return isChanged
    }

    /**
     * Level ERROR stops Kotlin code from compiling calls to it; any call that still reaches it
     * throws UnsupportedOperationException.
     */
    @Deprecated("Esse método não é suportado", level = DeprecationLevel.ERROR)
    override fun drainTo(collection: MutableCollection<in E>): Int {
        unsuported()
    }

    @Deprecated("Esse método não é suportado", level = DeprecationLevel.ERROR)
    override fun containsAll(elements: Collection<E>): Boolean {
        unsuported()
    }

    @Deprecated("Esse método não é suportado", level = DeprecationLevel.ERROR)
    override fun removeIf(predicate: Predicate<in E>): Boolean {
        unsuported()
    }

    @Deprecated("Esse método não é suportado", level = DeprecationLevel.ERROR)
    override fun retainAll(elements: Collection<E>): Boolean {
        unsuported()
    }

    @Deprecated("Esse método não é suportado", level = DeprecationLevel.ERROR)
    override fun drainTo(collection: MutableCollection<in E>, maxElements: Int): Int {
        unsuported()
    }

    private fun unsuported(message: String? = null): Nothing {
        throw UnsupportedOperationException(message ?: "Esse método não é suportado")
    }

}
