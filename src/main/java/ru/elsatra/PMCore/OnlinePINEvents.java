/*
 * Listener base whose setOnlinePIN handler does nothing until overridden.
 */
package ru.elsatra.PMCore;

public class OnlinePINEvents {
    public void setOnlinePIN(Boolean enable_Online){}
}
