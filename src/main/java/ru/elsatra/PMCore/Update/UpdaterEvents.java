/*
 * Supplies do-nothing callbacks for an update-check result and for an error code with its text.
 */
package ru.elsatra.PMCore.Update;

public class UpdaterEvents {
    public void checkUpdates(Boolean is_need) {}
    public void errorOccured(int code, String text) {}
}
