/*
 * Maps a card BIN to a payment system by comparing the BIN's leading characters with each system's
 * code.
 */
package m4bank.ru.icmplibrary.operation.builder;

import m4bank.ru.icmplibrary.operation.enums.CardPaymentSystem;

public class CardPaymentSystemCreater {
    /**
     * Платежная система определяется по первым одному, двум или четырем символам BIN карты
     */
    public CardPaymentSystem getPaymentSystem(String binCard){
        // UNKNOWN is returned for a null or empty BIN, and whenever no code matches.
        CardPaymentSystem cardPaymentSystem = CardPaymentSystem.UNKNOWN;
        if(binCard != null && !binCard.isEmpty() && binCard.length() > 0){
            // Checks run in a fixed order and the first match wins. The first character is
            // compared with the AMEX, VISA, MASTERCARD and MAESTRO codes, then the first two
            // characters with CHINA_UNION_PAY, TCARD and UZCARD, then the first four with BELCART.
            // A longer prefix is tried only when no shorter one matched.
            if(binCard.substring(0, 1).equals(CardPaymentSystem.AMEX.getCode())){
                cardPaymentSystem = CardPaymentSystem.AMEX;
            }else if(binCard.substring(0, 1).equals(CardPaymentSystem.VISA.getCode())){
                cardPaymentSystem = CardPaymentSystem.VISA;
            }else if(binCard.substring(0, 1).equals(CardPaymentSystem.MASTERCARD.getCode())){
                cardPaymentSystem = CardPaymentSystem.MASTERCARD;
            }else if(binCard.substring(0, 1).equals(CardPaymentSystem.MAESTRO.getCode())){
                cardPaymentSystem = CardPaymentSystem.MAESTRO;
            }else if(binCard.substring(0, 2).equals(CardPaymentSystem.CHINA_UNION_PAY.getCode())){
                cardPaymentSystem = CardPaymentSystem.CHINA_UNION_PAY;
            }else if(binCard.substring(0, 2).equals(CardPaymentSystem.TCARD.getCode())){
                cardPaymentSystem = CardPaymentSystem.TCARD;
            }else if(binCard.substring(0, 2).equals(CardPaymentSystem.UZCARD.getCode())){
                cardPaymentSystem = CardPaymentSystem.UZCARD;
            }else if(binCard.substring(0, 4).equals(CardPaymentSystem.BELCART.getCode())){
                cardPaymentSystem = CardPaymentSystem.BELCART;
            }
        }
        return cardPaymentSystem;
    }
}
