/*
 * Plain data holder for one card purchase: amount and description, position, customer contacts and
 * signature, the reader's serial, model and ICC data, extra info, merchant and terminal ids, and
 * the client's self-description; it has no behaviour of its own.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** A card purchase. */
public class PaymentRequest {
    public double payment_amount;
    public double payment_lat;
    public double payment_lng;
    public String payment_description;
    public String customer_email;
    public String customer_phone;
    public String customer_sign;
    public String device_serial;
    public int device_model_id;
    public String device_ice_data1;
    public String device_ice_data2;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
    public Object payment_info;
    public String merchant_id;
    public String terminal_id;
    public String phoneId;
}
