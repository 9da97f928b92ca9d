/*
 * Holds the hex tag codes used to build request packages and read response packages, giving each
 * code as a hex string or as bytes.
 */
package m4bank.ru.icmplibrary.operation.enums.transaction;

import m4bank.ru.icmplibrary.operation.emv.tlv.HexUtil;

/**
 * Составные теги для работы с платежами
 */
public enum IcmpTransactionTag {

    /**
     * Outer container tag that MessageBuilder wraps every request element list in.
     */
    REQUEST("FC"),

    RESPONSE("FD"),

    REQUEST_TYPE("DC"),

    REQUEST_REFERENCE("DD"),

    REQUEST_MERCHANT_ID("9F16"),

    /**
     * Shares DF8124 with RESPONSE_TERMINAL_IG_GROUP, so the code alone does not tell the two
     * apart.
     */
    REQUEST_AMOUNT("DF8124"),

    REFERENCE_TRANSACTION("DE"),

    RESPONSE_STATUS_CODE("CE"),

    RESPONSE_STATUS_CODE_OPTIONAL("DFFF02"),

    RESPONSE_CVM_RESULT("9F34"),

    RESPONSE_TRANSACTION_DATE("9A"),

    RESPONSE_TRANSACTION_TIME("9F21"),

    RESPONSE_CARD_TECHNOLOGY("9F39"),

    RESPONSE_CARD_BIN("42"),

    RESPONSE_MASKED_PAN("DF5A"),

    RESPONSE_AUTHORIZED_AMOUNT("9F02"),

    RESPONSE_ONLINE("DFFF01"),

    RESPONSE_TERMINAL_ID("9F1C"),

    RESPONSE_CARDHOLDER_NAME("5F20"),

    RESPONSE_EXPIRE_DATE("DFFF71"),

    RESPONSE_HOST_RESULT_CODE("8A"),

    RESPONSE_TRANSACTION_NUMBER("DFFF70"),

    RESPONSE_AUTHORIZED_CODE("89"),

    RESPONSE_PAYMENT_SYSTEM_NAME("50"),

    RESPONSE_TERMINAL_IG_GROUP("DF8124"),

    TRANSACTION_STATUS_BY_UNICAL_NUMBER("DF7F");



    private String code;

    IcmpTransactionTag(String code) {
        this.code = code;
    }

    public String getCodeTag() {
        return code;
    }

    /**
     * Decodes the hex code through HexUtil.parseHex on every call.
     */
    public byte[] getByteTag() {
        return HexUtil.parseHex(code);
    }
}
