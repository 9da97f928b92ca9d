package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** The id a stored signature got. */
public class SignResponse extends BaseResponse {
    public String id;
}
