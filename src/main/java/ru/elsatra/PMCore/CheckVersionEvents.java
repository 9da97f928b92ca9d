package ru.elsatra.PMCore;

/**
 * Told the outcome of the SDK version check against the server's minimum version.
 */
public class CheckVersionEvents {
    public void checkVersion(Boolean isSupported) {}
}
