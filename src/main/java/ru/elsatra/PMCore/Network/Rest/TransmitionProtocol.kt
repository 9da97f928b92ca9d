/*
 * Contract for starting a transmission at a given URL string.
 */
package ru.elsatra.PMCore.Network.Rest

interface TransmitionProtocol {
    fun start(
        url: String
    )
}
