/*
 * Gives ChileafWear a coroutine scope that runs launched blocks on the main thread, with no Job to
 * cancel.
 */
package com.garvirix.sensor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class ChileafWearScope : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
}
