/*
 * Keeps the PclService passed to initPclService and an Invoker created along with this receiver;
 * stopExecuting forwards to that Invoker's executionCompleted.
 */
package m4bank.ru.icmplibrary.internal;

import com.ingenico.pclservice.PclService;

import m4bank.ru.icmplibrary.Invoker;

public class InternalAdditionalServiceCallbackReceiverImpl implements InternalAdditionalServiceCallbackReceiver {

    /**
     * Null until initPclService is called; getPclService returns it as it stands.
     */
    private PclService mPclService;

    private Invoker invoker = new Invoker();

    @Override
    public void initPclService(PclService pclService) {
        this.mPclService = pclService;
    }

    @Override
    public void stopExecuting() {
        invoker.executionCompleted();
    }

    @Override
    public PclService getPclService() {
        return mPclService;
    }

    /**
     * Returns the same Invoker that stopExecuting signals.
     */
    public Invoker getInvoker() {
        return invoker;
    }
}
