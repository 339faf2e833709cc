/*
 * Exception carrying a string code and optional detail beside its message.
 */
package com.garvirix.peripherals.peripherals

class PException(
    val code: String,
    message: String?,
    val detail: String?
    ): Exception(message)
