/*
 * Starts a libbox STUN test against the given server, reporting through the given handler.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.STUNTest

fun runStunTest(test: STUNTest, server: String, handler: StunTestHandler) {
    test.start(server, handler)
}
