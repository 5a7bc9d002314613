/*
 * Tests the SDK's channels, channel mapping and combining, futures and Duration on a plain JVM
 * with no native library. Connections receive through DirectExecutor, and each assertion made
 * right after a change expects delivery to have already happened.
 */
package ru.alneria.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/**
 * SDK logic that needs no native library: channels, their transformations, futures and durations.
 */
class ChannelsAndFuturesTest {
    @Test
    fun statefulChannelSendsCurrentValueThenChangesUntilClosed() {
        val source = MutableStatefulChannel(1)
        val received = mutableListOf<Int>()
        val connection = source.connect(DirectExecutor) { received += it }
        source.value = 1
        source.value = 2
        connection.close()
        // After close, 3 changes the value but is not received; the connect and the reassignment
        // of 1 together give a single 1 in the list.
        source.value = 3
        assertEquals(listOf(1, 2), received)
        assertEquals(3, source.value)
    }

    @Test
    fun mappedChannelsFollowTheirSources() {
        val text = MutableStatefulChannel("")
        val enabled = MutableStatefulChannel(false)
        val length = text.map { it.length }
        val canSend = mapChannels(enabled, text) { on, value -> on || value.isNotEmpty() }
        val sent = mutableListOf<Boolean>()
        canSend.connect(DirectExecutor) { sent += it }.use {
            text.value = "hi"
            enabled.value = true
        }
        assertEquals(2, length.value)
        assertEquals(listOf(false, false, true, true), sent)
    }

    @Test
    fun channelDeliversOnlyToOpenConnections() {
        val channel = MutableChannel<String>()
        channel.send("lost")
        val received = mutableListOf<String>()
        // 'lost' comes before any connection and 'b' after use closes it, so only 'a' arrives: a
        // plain channel holds no value for later connections.
        channel.connect(DirectExecutor) { received += it }.use { channel.send("a") }
        channel.send("b")
        assertEquals(listOf("a"), received)
    }

    @Test
    fun awaitRethrowsTheFutureError() {
        val error = NativeException("no data")
        try {
            runBlocking { ErrorFuture<Int>(error).await() }
            fail("await returned")
        } catch (e: NativeException) {
            // With assertions on, coroutines may rethrow a copy that carries the await's stack.
            assertEquals(error.message, e.message)
        }
    }

    @Test
    fun durationConversions() {
        // 90 min + 5 s = 5405 s, and inHours drops the half hour to give 1.
        val duration = Duration.ofMinutes(90) + Duration.ofSeconds(5)
        assertEquals(5405L, duration.inSeconds)
        assertEquals(1L, duration.inHours)
        assertEquals("01:30:05", duration.toString())
        assertEquals("-00:00:00.250", (-Duration.ofMilliseconds(250)).toString())
    }
}
