/*
 * Tests CommonExecutor.execute and SetLinkedBlockingQueue. execute is expected to run every
 * element on exactly the requested number of threads, return only after all are done, and rethrow
 * a failure to the caller only after the other elements have run. The queue is expected to hold a
 * repeated element once, accept it again after it is taken, and refuse an element when full
 * without keeping it.
 */
package br.com.fenlenix.commons.utils.concurrent

import br.com.fenlenix.commons.utils.concurrent.CommonExecutor.execute
import java.util.concurrent.ConcurrentHashMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConcurrentTest {

	@Test
	fun `execute roda cada elemento nas threads pedidas e so retorna ao fim`() {
		val threads = ConcurrentHashMap<Int, Thread>()
		(1..20).toList().execute(3) {
			// The 10 ms sleep gives each of the 3 threads time to take elements, so all three
			// should show up among the 20 entries.
			Thread.sleep(10)
			threads[it] = Thread.currentThread()
		}
		assertEquals((1..20).toSet(), threads.keys)
		assertEquals(3, threads.values.toSet().size)
	}

	@Test
	fun `a fila guarda uma vez o elemento repetido e o aceita de novo depois de retirado`() {
		val fila = SetLinkedBlockingQueue<String>(10)
		assertTrue(fila.offer("a"))
		// A duplicate makes add return false instead of throwing, and put neither blocks nor
		// stores a second copy, so the size stays 1.
		assertFalse(fila.add("a"))
		fila.put("a")
		assertEquals(1, fila.size)
		assertEquals("a", fila.take())
		assertTrue(fila.offer("a"))
	}

	@Test
	fun `uma falha nao impede os outros elementos e chega a quem chamou`() {
		val feitos = ConcurrentHashMap.newKeySet<Int>()
		assertThrows<IllegalStateException> {
			(1..5).toList().execute(1) { check(it != 2); feitos += it }
		}
		// Element 2 fails, yet 1, 3, 4 and 5 still run on the single thread before the exception
		// reaches the caller.
		assertEquals(setOf(1, 3, 4, 5), feitos)
	}

	@Test
	fun `a fila cheia recusa o elemento sem o reter`() {
		val fila = SetLinkedBlockingQueue<String>(1)
		assertTrue(fila.add("a"))
		assertFalse(fila.offer("b"))
		assertThrows<IllegalStateException> { fila.add("b") }
		assertEquals("a", fila.take())
		// The refused "b" was not kept, so it fits once "a" is taken.
		assertTrue(fila.offer("b"))
	}
}
