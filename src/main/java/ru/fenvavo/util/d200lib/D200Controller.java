/*
 * Serves as the entry point for a D200 reader: init() builds and wires the message pipeline,
 * connection manager and callback receivers, and the public methods then connect, disconnect and
 * issue commands. Commands write through the MessagePreparer into a MessageQueue observed by the
 * MessageConsumer, which is given the WorkingThread once a connection opens. The WorkingThread is
 * built with the D200MessageHandler, which shares a ReceiptHolder with the CommandResponseRouter
 * that reports results through the internal receiver. init() must run before any other method,
 * since until then every collaborator is null.
 */
package ru.fenvavo.util.d200lib;

import android.bluetooth.BluetoothDevice;

import ru.fenvavo.util.d200lib.command.Command;
import ru.fenvavo.util.d200lib.command.GetInformationCommand;
import ru.fenvavo.util.d200lib.command.Invoker;
import ru.fenvavo.util.d200lib.command.StartTransactionCommand;
import ru.fenvavo.util.d200lib.dto.TransactionInputData;
import ru.fenvavo.util.d200lib.internal.D200MessageHandler;
import ru.fenvavo.util.d200lib.internal.InternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.internal.impl.CommandResponseRouter;
import ru.fenvavo.util.d200lib.internal.impl.D200MessageHandlerImpl;
import ru.fenvavo.util.d200lib.internal.impl.InternalD200CallbackReceiverImpl;
import ru.fenvavo.util.d200lib.messaging.MessageConsumer;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;
import ru.fenvavo.util.d200lib.messaging.MessageQueue;
import ru.fenvavo.util.d200lib.messaging.QueueStateObserver;
import ru.fenvavo.util.d200lib.messaging.impl.MessageConsumerImpl;
import ru.fenvavo.util.d200lib.messaging.impl.MessageQueueImpl;

public class D200Controller {
	private CommandResponseRouter commandResponseRouter;
	private D200MessageHandler messageHandler;
	private ConnectionManager connectionManager;
	private MessageConsumer<String> messageConsumer;
	private MessagePreparer messagePreparer;
	/**
	 * The invoker's execution mark lets only one command run at a time; the mark is released
	 * through clearExecutionMark.
	 */
	private final Invoker invoker = new Invoker();

	private ExternalD200CallbackReceiver externalD200CallbackReceiver;
	private InternalD200CallbackReceiver internalD200CallbackReceiver;

	public D200Controller(ExternalD200CallbackReceiver externalD200CallbackReceiver) {
		if (externalD200CallbackReceiver == null) throw new IllegalArgumentException("External callback receiver required!");
		this.externalD200CallbackReceiver = externalD200CallbackReceiver;
	}

	/**
	 * Needs init() first, since it forwards to the internal receiver created there; the connection
	 * manager keeps the receiver passed at init and is not updated.
	 */
	public void setExternalD200CallbackReceiver(ExternalD200CallbackReceiver externalD200CallbackReceiver) {
		this.externalD200CallbackReceiver = externalD200CallbackReceiver;
		internalD200CallbackReceiver.setExternalCallbackReceiver(externalD200CallbackReceiver);
	}

	public void init() {
		internalD200CallbackReceiver = new InternalD200CallbackReceiverImpl(invoker, externalD200CallbackReceiver);
		connectionManager = new ConnectionManagerImpl(this, externalD200CallbackReceiver);
		messageConsumer = new MessageConsumerImpl();
		MessageQueue<String> messageQueue = new MessageQueueImpl();
		// The cast requires MessageConsumerImpl to also implement QueueStateObserver, so that the
		// consumer hears queue changes.
		messageQueue.subscribeObserver((QueueStateObserver) messageConsumer);
		messageConsumer.setMessageQueue(messageQueue);
		messagePreparer = new MessagePreparer(messageQueue);
		ReceiptHolder receiptHolder = new ReceiptHolder();
		commandResponseRouter = new CommandResponseRouter(internalD200CallbackReceiver, receiptHolder);
		messageHandler = new D200MessageHandlerImpl(messagePreparer, messageConsumer, commandResponseRouter, receiptHolder);
	}

	D200MessageHandler getMessageHandler() {
		return messageHandler;
	}

	/**
	 * Called by the connection manager after the link opens and before the connected callback goes
	 * out.
	 */
	void onWorkingThreadCreated(WorkingThread workingThread) {
		messageConsumer.setWorkingThread(workingThread);
	}

	public void connect(BluetoothDevice btDevice) {
		connectionManager.connect(btDevice);
	}

	public void disconnect() {
		connectionManager.disconnect();
	}

	public void getInformation() {
		executeCommand(new GetInformationCommand(messagePreparer, commandResponseRouter));
	}

	public void makeTransaction(TransactionInputData inputData) {
		executeCommand(new StartTransactionCommand(inputData, messagePreparer, commandResponseRouter));
	}

	/**
	 * Called on disconnect so that a command left running when the link dropped does not block
	 * later commands.
	 */
	public void clearExecutionMark() {
		invoker.executionCompleted();
	}

	private void executeCommand(Command command) {
		// Commands are dropped silently when there is no connection or another command is still
		// executing; the caller gets no error.
		if (connectionManager.isConnected() && !invoker.isExecuting()) {
			invoker.execute(command);
		}
	}
}
