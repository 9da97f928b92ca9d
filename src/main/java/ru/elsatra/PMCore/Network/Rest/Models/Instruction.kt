/*
 * Holds one instruction: its action, command, retry count and timeout.
 */
package ru.elsatra.PMCore.Network.Rest.Models

class Instruction(
    var retry: Int,
    var timeout: Int,
    var _id: String,
    var action: String,
    var command: String
)
