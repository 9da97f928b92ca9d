/*
 * Holds a minimum and a maximum firmware value, both kept as strings.
 */
package ru.elsatra.PMCore.Network.Rest.Models

class Firmware(
    var min: String,
    var max: String
)
