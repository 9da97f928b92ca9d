/*
 * Pairs each EMV tag, written as uppercase hex, with its readable name, in ascending tag order.
 * Two-byte tags such as 5F24 and 9F02 are stored as four hex digits, so a tag must be matched in
 * the same spelling.
 */
package ru.elsatra.PMCore.Devices.Readers.APDU;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;

/** Names of the EMV tags a reader's data carries, by the tag's hex. */
public class APDUParser {
    /**
     * Arrays.asList gives a fixed-size list: entries can't be added or removed, though set can
     * still replace one.
     */
    public static final List<Pair<String, String>> map = Arrays.asList(
            new Pair<>("4F", "Application Identifier (AID)"),
            new Pair<>("50", "Application Label"),
            new Pair<>("57", "Track 2 Equivalent Data"),
            new Pair<>("5A", "Application PAN"),
            new Pair<>("5F24", "Application Expiration Date"),
            new Pair<>("5F2A", "Transaction Currency Code"),
            new Pair<>("82", "Application Interchange Profile"),
            new Pair<>("84", "Dedicated File Name"),
            new Pair<>("8A", "Authorisation Response Code"),
            new Pair<>("95", "Terminal Verification Results"),
            new Pair<>("9A", "Transaction Date"),
            new Pair<>("9C", "Transaction Type"),
            new Pair<>("9F02", "Amount, Authorised"),
            new Pair<>("9F10", "Issuer Application Data"),
            new Pair<>("9F26", "Application Cryptogram"),
            new Pair<>("9F27", "Cryptogram Information Data"),
            new Pair<>("9F34", "Cardholder Verification Method Results"),
            new Pair<>("9F36", "Application Transaction Counter"),
            new Pair<>("9F37", "Unpredictable Number"));
}
