package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import ru.elsatra.PMCore.Network.Rest.Models.PMCurrency;

/** The signed-in user: its token, currency and limits of a transaction. */
public class LoginResponse extends BaseResponse {
    public String access_token;
    public String name;
    public PMCurrency currency;
    public Limits limits;
    
    public static class Limits {
        public double min_transaction;
        public double max_transaction;
    }
}
