package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import java.util.Map;

/** A payment's slip: the cheque's lines by name. */
public class SlipResponse extends BaseResponse {
    public Map<String, Object> cheque;
}
