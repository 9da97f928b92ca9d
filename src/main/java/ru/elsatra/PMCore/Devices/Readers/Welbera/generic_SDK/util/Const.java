/*
 * Lists the reader commands as a menu table, where each row starts with a main command followed by
 * its subcommands.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/** The command runner's menu: each main command with its subcommands. */
public class Const {
    /**
     * Rows range from three to five entries, so a subcommand index must be checked against its own
     * row.
     */
    public static final String[][] arr_cmd = {
            {"Update Key", "Master Key", "PIN Key", "Track Key", "MAC Key"},
            {"Start EMV", "Step1", "Step2", "Step3"},
            {"Get Pin", "Not Encrypt", "Encrypted"},
            {"APDU Operation", "Power On", "APDU", "Power Off"},
            {"Get Card Info", "Encrypted Track", "Plain", "Encrypted Track And IC", "Encrypted IC"},
            {"AID Operation", "Add AID", "Delete AID", "Clear AIDs"},
            {"PublicKey Operation", "Add Public Key", "Delete Public Key", "Clear Public Keys"},
    };
}
