/*
 * Describes a package: firmware range, lock flag, status, instructions and timestamp strings.
 */
package ru.elsatra.PMCore.Network.Rest.Models

class Packages (
    var firmware: Firmware,
    var lock: Boolean,
    var status: String,
    var _id: String,
    var instructions: Collection<Instruction>,
    var created: String,
    var updated: String
)
