/*
 * Links a receipt's UUID to the OperationResult of its transaction.
 */
package ru.garvera.integration.entities

data class TransactionResult(val receiptUuid: String, val operationResult: OperationResult)
