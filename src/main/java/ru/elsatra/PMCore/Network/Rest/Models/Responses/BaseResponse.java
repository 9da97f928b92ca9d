package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** Every reply: code 0 (or 3) is success, else message tells why. */
public class BaseResponse {
    public int code;
    public String message;
}
