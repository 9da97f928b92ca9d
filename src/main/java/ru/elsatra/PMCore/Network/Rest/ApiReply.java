package ru.elsatra.PMCore.Network.Rest;

/** A reply's body and HTTP status. */
public class ApiReply {
    public final String data;
    public final int status;

    public ApiReply(String data, int status) {
        this.data = data;
        this.status = status;
    }
}
