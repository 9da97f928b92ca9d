/*
 * Stores and returns the current PclService, so that components can share the one the connection
 * made.
 */
package m4bank.ru.icmplibrary.internal.connection;

import com.ingenico.pclservice.PclService;

public interface InternalPclServiceCallbackReceiver {
    void initPclService(PclService pclService);

    PclService getPclService();
}
