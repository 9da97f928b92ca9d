/*
 * Runs a reader update by relaying traffic between a WebSocket server and a Welbera Vi218 reader
 * over Bluetooth. start first opens the reader link; on a non-empty result init_Socket builds the
 * socket and subscribes its event streams, then start_Socket connects. Each incoming text message
 * goes to the reader on a new thread through sendRx, and observerRx sends the reader's reply back
 * over the socket. On close the reader is disconnected and UpdateSuccess is set from the close
 * code. Failures go to PMEngine.readerUpdateEvents with codes 0 to 6, and init_Socket must run
 * before any method that uses rxWebSocket.
 */
package ru.elsatra.PMCore.Update

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion

import ru.elsatra.PMCore.Devices.Readers.BaseReader
import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218
import ru.elsatra.PMCore.Helpers.BuildHelper
import ru.elsatra.PMCore.Logger
import ru.elsatra.PMCore.Network.Rest.Models.Tls12SocketFactory
import ru.elsatra.PMCore.Network.Rest.TransmitionProtocol
import ru.elsatra.PMCore.PMEngine
import ru.elsatra.PMCore.WebSocketLibrary.RxWebSocket

class Transmitter(var source: OkHttpClient, var target: BluetoothDevice, var context: Context, var token: String) :
        TransmitionProtocol {

    /**
     * Set by the test branch of start or by the close code in the onClosed handler, and read by
     * isUpdateSuccess.
     */
    private var UpdateSuccess = false

    /**
     * Set only by establishConnection through init, while the socket path uses target instead.
     */
    var dev: BluetoothDevice? = null

    private var rxWebSocket: RxWebSocket? = null

    /**
     * One reader per Transmitter: it opens the link in start, answers each relayed message in
     * sendRx, and is disconnected when the socket closes.
     */
    private var reader: BaseReader = Vi218()

    private val lock = CountDownLatch(1)

    /**
     * One observer shared by every message; each reply string from the reader is forwarded to the
     * server, and errors are only logged.
     */
    private var observerRx = object : Observer<String> {
        override fun onComplete() {
            send_logs("observerRx Complete")
        }

        override fun onSubscribe(d: Disposable) {}
        override fun onNext(result: String) {
            send_Message(result)
        }

        override fun onError(e: Throwable) {
            send_logs("observerRx" + e.message)
        }
    }

    fun init() {
        establishConnection(target)
    }

    /**
     * Only the two test strings skip the reader; any other value is used as the WebSocket URL.
     */
    override fun start(url: String) {
        if (url != "test_true" && url != "test_false") {
            val observable = reader.initConnectionForWebsocket(context, target)
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { result: String ->
                        if (result.isNotEmpty()) {
                            init_Socket(url)
                            start_Socket()
                        }
                    }, Consumer { throwable: Throwable ->
                        send_logs("WebSocket not opened: ${throwable.message}")
                        // Code 0 marks a failure to reach the reader, before any socket exists.
                        PMEngine.readerUpdateEvents.errorOccured(0, "Ошибка подключения к ридеру.")
                    })
        } else {
            // Test URLs report a fixed update result without contacting the reader
            Thread.sleep(3000)
            // "test_true" gives true and "test_false" gives false, reported directly after the
            // three-second sleep on the calling thread.
            UpdateSuccess = url == "test_true"
            PMEngine.readerUpdateEvents.UpdateResult(UpdateSuccess)
        }

    }

    fun isUpdateSuccess(): Boolean {
        return UpdateSuccess
    }

    @SuppressLint("CheckResult")
    fun init_Socket(url: String) {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()

        // On API levels 16 to 21 the client is made to offer TLS 1.2 by wrapping the platform
        // socket factory and limiting the first connection spec to TLS 1.2.
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                val sc: SSLContext = SSLContext.getInstance("TLSv1.2")
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null)
                val socketFactory = sc.socketFactory
                builder.sslSocketFactory(Tls12SocketFactory(socketFactory))

                val spec = ConnectionSpec.MODERN_TLS
                val cs = ConnectionSpec.Builder(spec)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()

                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                builder.connectionSpecs(specs)
            } catch (exc: Exception) {
                Logger.e("BaseWebService", "OkHttpTLSCompat Error while setting TLS 1.2 $exc")
            }
        }

        val client = builder.build()
        // The token is sent as a bearer credential in the Authorization header of the upgrade
        // request.
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        rxWebSocket = RxWebSocket(client, request)

        // All listeners are subscribed here, before start_Socket calls connect, so no event is
        // raised before its handler exists.
        rxWebSocket!!.onOpen()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(Consumer { socketOpenEvent: SocketOpenEvent ->
                    send_logs("WebSocket opened: ${socketOpenEvent.toString()}")
                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket not opened: ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(1, "Ошибка открытия сокета.")
                })

        rxWebSocket!!.onClosed()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(Consumer { socketClosedEvent: SocketClosedEvent ->
                    send_logs("WebSocket closed.")
                    reader.disconnect()
                    // The server closes normally (1000) once the reader has taken the whole update.
                    UpdateSuccess = socketClosedEvent.code == 1000
                    // The close code and reason are reported even on a normal close, so listeners
                    // receive 1000 when the update succeeded.
                    PMEngine.readerUpdateEvents.errorOccured(socketClosedEvent.code, socketClosedEvent.reason)
                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket not closed: ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(1, "Ошибка закрытия сокета.")
                })

        rxWebSocket!!.onClosing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { socketClosingEvent: SocketClosingEvent ->
                    send_logs("WebSocket is closing.")
                    // A closing notice from the server starts the local close, which leads to the
                    // onClosed handler.
                    close_Socket()
                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket not closing: ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(2, "Ошибка закрытия сокета.")
                })

        // The timeout counts from subscription and between messages, so connecting plus the first
        // message must fit in 10 seconds; for example, a 10-second gap ends the stream with error
        // code 4 and the socket is closed.
        rxWebSocket!!.onTextMessage()
                .subscribeOn(Schedulers.io())
                .timeout(10, TimeUnit.SECONDS)
                .subscribe(Consumer { socketMessageEvent: SocketMessageEvent ->
                    sendRx(socketMessageEvent.text.toString())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(observerRx)

                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket not getting message: ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(4, "Сокет не смог получить сообщение.")
                    rxWebSocket!!.close()
                })

        rxWebSocket!!.onFailure()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { socketFailureEvent: SocketFailureEvent ->
                    send_logs("WebSocket failure! ${socketFailureEvent.exception.message}")
                    // Code 5 is reported both for a failure event and for an error in the failure
                    // stream.
                    PMEngine.readerUpdateEvents.errorOccured(5, "Ошибка сокета.")
                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket failure! ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(5, "Ошибка сокета.")
                })

    }


    private fun establishConnection(device: BluetoothDevice) {
        dev = device
    }

    private fun start_Socket() {
        // Opens the connection set up by init_Socket, and the listeners are already attached.
        rxWebSocket!!.connect()
    }

    @SuppressLint("CheckResult")
    private fun close_Socket() {
        // The outcome of the close request is only logged, and listeners are not notified here.
        rxWebSocket!!.close().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { aBoolean: Boolean? ->
                    send_logs(
                            "WebSocket close initiated. With result: ${aBoolean!!}"
                    )
                }, Consumer { throwable: Throwable ->
                    send_logs("WebSocket close error: ${throwable.message}")
                })
    }

    @SuppressLint("CheckResult")
    private fun send_Message(message: String) {
        // Sends one reader reply to the server, and a send error is reported as code 6.
        rxWebSocket!!.sendMessage(message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { result: Boolean ->
                    send_logs("Message sent result: $message")
                }, Consumer { throwable: Throwable ->
                    send_logs("Message error: ${throwable.message}")
                    PMEngine.readerUpdateEvents.errorOccured(6, "Ошибка отправки сообщения.")
                })
    }

    /**
     * The reader is not called until subscription; then sendWebSocket runs synchronously, its
     * reply is emitted once and the stream completes, while an exception thrown by the reader
     * reaches observerRx.onError.
     */
    private fun sendRx(message: String): Observable<String> {
        send_logs("reseived message: $message")
        return Observable.create { observableEmitter: ObservableEmitter<String> ->
            observableEmitter.onNext(reader.sendWebSocket(message))
            observableEmitter.onComplete()
        }
    }

    /**
     * Messages are written only in dev builds, so other builds log nothing through this path.
     */
    private fun send_logs(message: String) {
        if (BuildHelper.isDev) {
            Logger.d("WebSocket", message)
        }
    }


}
