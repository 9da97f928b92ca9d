package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** The user behind an access token. */
public class GetUserRequest {
    public String phoneId;
}
