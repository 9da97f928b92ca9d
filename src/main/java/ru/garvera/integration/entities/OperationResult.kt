/*
 * Holds whether an operation succeeded, together with an accompanying message.
 */
package ru.garvera.integration.entities

data class OperationResult(val success: Boolean, val message: String)
