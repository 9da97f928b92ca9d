/*
 * Result carrying a list of merchant id strings and a result code. Instances are made only through
 * the nested Builder, whose build() passes the builder's current values to the private
 * constructor.
 */
package m4bank.ru.icmplibrary.dto;

import java.util.List;

public class MerchantIdResultData {

    private List<String> merchantIdDataList;

    private String resultCode;

    private MerchantIdResultData(Builder builder) {
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getMerchantIdDataList.
        this.merchantIdDataList = builder.merchantIdDataList;
        this.resultCode = builder.resultCode;
    }

    public List<String> getMerchantIdDataList() {
        return merchantIdDataList;
    }

    public String getResultCode() {
        return resultCode;
    }

    public static class Builder {

        private List<String> merchantIdDataList;

        private String resultCode;

        public Builder() {
        }

        public Builder setMerchantIdDataList(List<String> merchantIdDataList) {
            this.merchantIdDataList = merchantIdDataList;
            return this;
        }

        public Builder setResultCode(String resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        /**
         * Each call returns a new instance, and any field left unset stays null. The builder can
         * still be changed and built again afterwards.
         */
        public MerchantIdResultData build() {
            return new MerchantIdResultData(this);
        }
    }
}
