package ru.elsatra.PMCore.Network.Rest;

import ru.elsatra.PMCore.PMEngine;

/**
 * The payment API of the engine. The addresses set on the engine (setAddress, setKabuki) are this
 * manager's address override.
 */
public class PayMeApiManager extends BaseApiManager {

    public PayMeApiManager(String locale) {
        super(locale);
        address = PMEngine.getAddress();
        kabuki = PMEngine.getKabuki();
    }
}
