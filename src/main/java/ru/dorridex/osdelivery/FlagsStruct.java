/*
 * Holds request flags and a Select string. Marking them volatile makes each write visible to other
 * threads, but a read followed by a write is not atomic.
 */
package ru.dorridex.osdelivery;

public class FlagsStruct {
    public volatile boolean SendData = false;
    public volatile boolean RefreshRoutePoints = false;
    public volatile boolean ReloadRoute = false;
    public volatile boolean QueryReloadRoute = false;
    public volatile boolean EditingGoods = false;
    public volatile boolean SendGpsPoints = false;
    public volatile boolean SendOsmConfirmation = false;
    public volatile String Select = null;
}
