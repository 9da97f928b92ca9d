package ru.elsatra.PMCore.Network.Rest;

/** Errors of the web layer: the server's code and message, or a negative code of the client. */
public interface IBaseWebEvents {
    void OnEventOccured(int code, String desc);
}
