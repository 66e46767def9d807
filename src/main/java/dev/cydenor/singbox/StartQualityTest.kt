/*
 * Starts an existing libbox NetworkQualityTest against the Mensura config URL with fixed
 * arguments, and the handler receives its callbacks.
 */
package dev.cydenor.singbox

import io.nekohasekai.libbox.NetworkQualityTest

internal fun startQualityTest(test: NetworkQualityTest, handler: NetworkQualityHandler) {
    // Apple's Mensura config URL
    test.start(
        "https://mensura.cdn-apple.com/api/v1/gm/config",
        "",
        false,
        30,
        false,
        handler,
    )
}
