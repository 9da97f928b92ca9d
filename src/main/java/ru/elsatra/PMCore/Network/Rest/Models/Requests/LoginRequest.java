/*
 * Plain data holder for a sign-in call: the user's credentials, locale, phone id and the client's
 * self-description.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** Sign-in of a merchant's user. */
public class LoginRequest {
    public String app_token;
    public String login;
    public String password;
    public String locale;
    public String phoneId;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
}
