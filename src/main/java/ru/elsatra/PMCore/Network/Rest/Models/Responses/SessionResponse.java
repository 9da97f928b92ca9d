package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** A session of the API. */
public class SessionResponse extends BaseResponse {
    public String session_id;
}
