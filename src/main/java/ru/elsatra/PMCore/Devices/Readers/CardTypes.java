/*
 * The ways a card can be read: chip (EMV), contactless (PayPass) or magnetic stripe.
 */
package ru.elsatra.PMCore.Devices.Readers;

public enum CardTypes {
    EMV, PayPass, MagStripe
}
