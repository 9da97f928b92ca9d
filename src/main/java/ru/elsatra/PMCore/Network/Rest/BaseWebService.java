/*
 * Sends JSON or raw-byte POST requests and GET requests to a server and turns each reply into a
 * BaseResponse subclass with Gson. POSTs go either through a shared Apache client built by the
 * constructor or through a fresh OkHttp client built per call; PMEngine.choise_lib picks which
 * one. Every transport returns an ApiReply holding the body and HTTP status, or null on failure.
 * GetResponseObject then filters the status, parses the body and checks the response code.
 * Failures are reported through the BaseEvents listener with negative codes. The access token and
 * the Apache client are static, so all instances share them.
 */
package ru.elsatra.PMCore.Network.Rest;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.DnsResolver;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.BasicHttpClientConnectionManager;
import cz.msebera.android.httpclient.impl.conn.SystemDefaultDnsResolver;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.ssl.SSLContexts;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.BaseResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Tls12SocketFactory;
import ru.elsatra.PMCore.PMEngine;

public class BaseWebService {
	/**
	 * Shared by every instance and set through set_access_token. When it is non-null, the Apache
	 * JSON post and the OkHttp POST add a "Bearer" Authorization header; the raw Apache post never
	 * adds one.
	 */
	protected static String access_token = null;

	BasicHttpClientConnectionManager connManager;
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * Static and rebuilt by every constructor call, so ExecutePostQuery in any instance uses the
	 * client and connection manager of the most recently constructed instance.
	 */
	private static CloseableHttpClient client = null;
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * When both address and kabuki are non-null, each OkHttp call copies them into baseAddress and
	 * kabukiAddress before building the URL; the Apache path never reads them.
	 */
	public String address = null;
	public String kabuki = null;

	private String baseAddress;
	private String kabukiAddress;

	/**
	 * May be null; every report checks for null before calling it.
	 */
	public IBaseWebEvents BaseEvents;

	public BaseWebService() {
		this(BuildHelper.Server, BuildHelper.kabukiServer);
	}
	
	/**
	 * Builds the Apache client: a TLS context, a socket factory limited to TLSv1.2 with the
	 * default hostname verifier, and a registry that has only the "https" scheme. The client
	 * therefore has no socket factory for plain http addresses.
	 */
	public BaseWebService(String baseAddress, String kabukiAddress) {
		this.baseAddress = baseAddress;
		this.kabukiAddress = kabukiAddress;

		DnsResolver dnsResolver = new SystemDefaultDnsResolver();


		SSLContext sslcontext = null;
		// If building the context fails, the exception is only printed and construction goes on
		// with a null context.
		try {
			sslcontext = SSLContexts.custom()
					.useProtocol("TLS")
					.build();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				sslcontext,
				new String[] { "TLSv1.2" },
				null,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("https", sslsf)
				.build();

		// BasicHttpClientConnectionManager holds a single connection. A second request while one
		// is still allocated throws IllegalStateException, which handleException reports as -1002.
		connManager = new BasicHttpClientConnectionManager(
				socketFactoryRegistry, null, null, dnsResolver);
		
		client = HttpClients.custom()
				.setRetryHandler(new HttpRequestRetryHandler() {
					// Retries only after NoHttpResponseException. Counts 1, 2 and 3 return true
					// and count 4 returns false, so a request gets at most four attempts. Any
					// other IOException is not retried.
					public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
						if (executionCount > 3) {
							Logger.Companion.d("BaseWebService", "PMCore Maximum tries reached for client http pool (NoHttpResponseException)");
							return false;
						}
						if (exception instanceof NoHttpResponseException) {
							Logger.Companion.d("BaseWebService", "PMCore No response from server on " + executionCount + " call (NoHttpResponseException)");
							return true;
						}
						return false;
					}
				}).setConnectionManager(connManager)
				.build();

	}




	/**
	 * Lists the statuses whose body is still parsed: 200, 400, 401, 422 and 500. Any other status,
	 * for example 404 or 503, is rejected in GetResponseObject with event -1009.
	 */
	private boolean CheckHTTPStatus(int status) {
		return (status == 200 || status == 400 || status == 422 || status == 401 || status == 500);
	}
	
	public void set_access_token (String token) {
		access_token = token;
	}


	/**
	 * GETs always use OkHttp, whatever choise_lib says. need_error is false, so a failed parse or
	 * a bad code returns null without any listener event.
	 */
	public <T extends BaseResponse> T GetProcess(String uri, Class<T> retType) {
		ApiReply t_reply = Get_okhttp(uri);
		if (t_reply != null) {
			return GetResponseObject(t_reply, retType, false);
		}
		return null;

	}



	/**
	 * Serializes the request with plain Gson and picks the transport from choise_lib; an unknown
	 * value falls back to Apache. OkHttp gets an empty status, so no x-transaction-status header
	 * is sent. A null reply returns null here; the transport has already reported the exception
	 * through handleException.
	 */
	public <T extends BaseResponse> T SendPostAndProcess(String Uri, Object request, Class<T> retType) {
		Gson gs = new Gson();
		String jsonRequest = gs.toJson(request);
		if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", jsonRequest);
		ApiReply t_reply = null;
		switch (PMEngine.choise_lib) {
			case apache:
				t_reply = SendPost(Uri, jsonRequest);
				break;
			case okhttp:
				t_reply = SendPost_okhttp(Uri, jsonRequest, "");
				break;
			default:
				t_reply = SendPost(Uri, jsonRequest);
		}
		if (t_reply != null) {
			if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", t_reply.data);
			return GetResponseObject(t_reply, retType, true);
		}
		return null;
	}

	/**
	 * Same as the overload above, but status is sent as the x-transaction-status header on the
	 * OkHttp path, where it must not be null because isEmpty is called on it. The Apache path
	 * ignores status.
	 */
	public <T extends BaseResponse> T SendPostAndProcess(String Uri, String status, Object request, Class<T> retType) {
		Gson gs = new Gson();
		String jsonRequest = gs.toJson(request);
		if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", jsonRequest);
		ApiReply t_reply = null;
		switch (PMEngine.choise_lib) {
			case apache:
				t_reply = SendPost(Uri, jsonRequest);
				break;
			case okhttp:
				t_reply = SendPost_okhttp(Uri, jsonRequest, status);
				break;
			default:
				t_reply = SendPost(Uri, jsonRequest);
		}
		if (t_reply != null) {
			if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", t_reply.data);
			return GetResponseObject(t_reply, retType, true);
		}
		return null;
	}
	
	/**
	 * Checks run in order: a status outside CheckHTTPStatus gives -1009, a Gson failure gives
	 * -1000, a null parse result gives -1001, a server code other than 0 or 3 is forwarded with
	 * its message, and an empty or null body gives -1001. For example, status 200 with body
	 * {"code":5,"message":"m"} reports (5,"m") and returns null. Events fire only when need_error
	 * is true.
	 */
	private <T extends BaseResponse> T GetResponseObject(ApiReply t_reply, Class<T> retType, boolean need_error) {
		if (t_reply != null && !CheckHTTPStatus(t_reply.status)) {
			if (BaseEvents != null && need_error)
				BaseEvents.OnEventOccured(-1009, "Ошибка интернет подключения (статус " + t_reply.status + ")");
			return null;
		}

		if (t_reply != null && t_reply.data != null && !t_reply.data.isEmpty()) {
			if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", t_reply.data + " status " + t_reply.status);
			T response = null;
			try {
				// A new Gson is built for each reply, so Date fields in the models are read with
				// this pattern.
				response = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().fromJson(t_reply.data, retType);
			} catch (JsonSyntaxException | IllegalStateException e) {
				e.printStackTrace();
				if (BaseEvents != null && need_error)
					BaseEvents.OnEventOccured(-1000, "Некорректный ответ от сервера");
				return null;
			}

			if (response == null) {
				if (BaseEvents != null && need_error)
					BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения (пустой ответ)");
				return null;
			}

			BaseResponse pt = (BaseResponse)response;
			// Only codes 0 and 3 count as success; the caller gets the parsed object in both
			// cases.
			if (pt.code != 0 && pt.code != 3) {
				if (BaseEvents != null && need_error)
					BaseEvents.OnEventOccured(pt.code, pt.message);
				return null;
			}
			return response;
		}
		else
		{
			if (BaseEvents != null && need_error)
				BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
		}
		return null;
	}


	/**
	 * Sends bytes without JSON serialization. Unlike the JSON overloads, it reports -1001 itself
	 * when the transport returns null.
	 */
	public <T extends BaseResponse> T SendRawPostAndProcess(String Uri, byte[] request, Class<T> retType) {
		if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", "PMCore SendRawPostAndProcess POST Uri " + Uri);
		ApiReply t_reply = null;
		switch (PMEngine.choise_lib) {
			case apache:
				t_reply = SendRawPost(Uri, request);
				break;
			case okhttp:
				t_reply = SendRawPost_okhttp(Uri, request);
				break;
			default:
				t_reply = SendRawPost(Uri, request);
		}

		if (t_reply != null)
		{
			return GetResponseObject(t_reply, retType, true);
		}
		else
		{
			if (BaseEvents != null) BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
		}
		return null;
	}



	/**
	 * Apache JSON post: builds the request with makePostQuery and executes it on the shared
	 * client.
	 */
	private ApiReply SendPost(String Uri, String jsonRequest) {
		
		HttpPost post = makePostQuery(Uri, jsonRequest);
		
		return ExecutePostQuery(post);
	}
	
	/**
	 * Turns an exception type into a listener code: IOException gives -1001, IllegalStateException
	 * -1002, InterruptedException -1007, ExecutionException -1005 and NullPointerException -1003.
	 * Any other type is only printed.
	 */
	private void handleException(Exception e) {
		e.printStackTrace();
		if (e instanceof IOException) {
			if (BaseEvents != null)
				BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
		} else if (e instanceof IllegalStateException) {
			if (BaseEvents != null)
				BaseEvents.OnEventOccured(-1002, "Ошибка: Предыдущий запрос ещё выполняется");
		} else if (e instanceof InterruptedException) {
			if (BaseEvents != null)
				BaseEvents.OnEventOccured(-1007, "Ошибка интернет подключения");
		} else if (e instanceof ExecutionException) {
			if (BaseEvents != null)
				BaseEvents.OnEventOccured(-1005, "Ошибка интернет подключения");
		} else if (e instanceof NullPointerException) {
			if (BaseEvents != null)
				BaseEvents.OnEventOccured(-1003, "Ошибка интернет подключения (пустой ответ).");
		}
	}

	/**
	 * Raw body with no Authorization or Content-type header, posted to baseAddress plus Uri.
	 */
	private HttpPost makePostQuery(String Uri, byte[] data) {
		HttpPost post = new HttpPost(baseAddress + Uri);
		ByteArrayEntity bae = new ByteArrayEntity(data);
		post.setEntity(bae);
		return post;
	}

	private HttpPost makePostQuery(String Uri, String jsonRequest) {
		HttpPost post = new HttpPost(baseAddress + Uri);
		if (access_token != null)
			post.setHeader("Authorization", "Bearer " + access_token);
		post.setHeader("Content-type", "application/json");
		// The body is encoded with the UTF8 charset to match the JSON content type set above.
		StringEntity postString = new StringEntity(jsonRequest, "UTF8");
		post.setEntity(postString);
		if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", "PMCore SendPost POST: path\n " + post.getURI().toString()
				+ ", \nrequest: " + jsonRequest);
		return post;
	}

	private ApiReply SendRawPost(String Uri, byte[] data) {
		if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", "PMCore SendRawPost POST Uri " + Uri);
		HttpPost post = makePostQuery(Uri, data);
		return ExecutePostQuery(post);
	}

	/**
	 * Sends the bytes as text/plain to baseAddress plus url on a new client. No Authorization
	 * header is added.
	 */
	private ApiReply SendRawPost_okhttp(String url, byte[] data) {
		if (address != null && kabuki != null) {
			baseAddress = address;
			kabukiAddress = kabuki;
		}

		final MediaType MEDIA_TYPE_PLAINTEXT
				= MediaType.parse("text/plain; charset=utf-8");

		int code = 0;
		Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
		Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);

		Request request = new Request.Builder()
				.url(baseAddress + url)
				.post(okhttp3.RequestBody.create(MEDIA_TYPE_PLAINTEXT, data))
				.build();
		try {
			// Any HTTP status produces an ApiReply here; GetResponseObject does the status
			// filtering.
			Response response = getNewHttpClient().newCall(request).execute();
			try {
				code = response.code();
			} catch (NullPointerException e) {
				handleException(e);
				return null;
			}


			// ResponseBody.string() reads the whole body and closes it.
			return new ApiReply(response.body().string(), code);

		} catch (IOException e) {
			handleException(e);
		}


		return null;
	}

	/**
	 * Reads the entity into a string, consumes it and closes the response, which releases the
	 * single connection for the next request. Any exception, runtime ones included, goes to
	 * handleException, and the method returns null.
	 */
	private ApiReply ExecutePostQuery(HttpPost post) {
		try{
			CloseableHttpResponse response = client.execute(post);
			
			HttpEntity respEntity = response.getEntity();
			StatusLine sl = response.getStatusLine();
			
			String res = EntityUtils.toString(respEntity);
			EntityUtils.consume(respEntity);
			response.close();
			return new ApiReply(res, sl.getStatusCode());
		} catch (Exception e) {
			handleException(e);
		}
		
		return null;		
	}

	/**
	 * On API 16 to 21 only, installs a TLS 1.2 socket factory and tries the connection specs in
	 * order: modern TLS limited to 1.2, then compatible TLS, then cleartext. Errors are only
	 * logged, and the builder is returned either way.
	 */
	private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 22) {
			try {
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, null, null);
				client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

				ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.tlsVersions(TlsVersion.TLS_1_2)
						.build();

				List<ConnectionSpec> specs = new ArrayList<>();
				specs.add(cs);
				specs.add(ConnectionSpec.COMPATIBLE_TLS);
				specs.add(ConnectionSpec.CLEARTEXT);

				client.connectionSpecs(specs);
			} catch (Exception exc) {
				Logger.Companion.e("BaseWebService", "OkHttpTLSCompat Error while setting TLS 1.2 " + exc);

			}
		}

		return client;
	}

	/**
	 * Builds a new client on every call, with 35-second connect, write and read timeouts, no retry
	 * on connection failure, no cache and system DNS. The SSL branch also sets followSslRedirects
	 * and applies the pre-Lollipop TLS setup.
	 */
	private okhttp3.OkHttpClient getNewHttpClient() {
		if (PMEngine.getSSL()) {
			OkHttpClient.Builder client = new okhttp3.OkHttpClient.Builder()
					.followRedirects(true)
					.followSslRedirects(true)
					.retryOnConnectionFailure(false)
					.cache(null)
					.connectTimeout(35, TimeUnit.SECONDS)
					.writeTimeout(35, TimeUnit.SECONDS)
					.readTimeout(35, TimeUnit.SECONDS)
					.dns(okhttp3.Dns.SYSTEM);

			return enableTls12OnPreLollipop(client).build();
		} else {
			okhttp3.OkHttpClient.Builder client = new okhttp3.OkHttpClient.Builder()
					.followRedirects(true)
					.retryOnConnectionFailure(false)
					.cache(null)
					.connectTimeout(35, TimeUnit.SECONDS)
					.writeTimeout(35, TimeUnit.SECONDS)
					.readTimeout(35, TimeUnit.SECONDS)
					.dns(okhttp3.Dns.SYSTEM);

			return client.build();
		}
	}

	/**
	 * The address is resolved in two steps. Non-null address and kabuki fields are applied first,
	 * then in dev builds the engine's addresses override them. The device headers come from a new
	 * ClientParams.
	 */
	private ApiReply SendPost_okhttp(String url, String json, String answer) {
		RequestBody body = RequestBody.create(JSON, json);
		int code = 0;

		if (address != null && kabuki != null) {
			baseAddress = address;
			kabukiAddress = kabuki;
		}

		// In dev builds the addresses configured in the engine take precedence
		if (BuildHelper.isDev && PMEngine.getAddress() != null && PMEngine.getKabuki() != null) {
			baseAddress = PMEngine.getAddress();
			kabukiAddress = PMEngine.getKabuki();
		}

		ClientParams cp = new ClientParams();


		Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
		Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);
		Request.Builder request = new Request.Builder()
				.url(baseAddress + url)
				.post(body)
				.header("Content-type", "application/json")
				.header("phoneId", cp.phoneId)
				.header("client-os", cp.get_client_os())
				.header("client-app-version", cp.get_client_app_version())
				.header("client-device-name", cp.get_client_device_name());

		// An empty answer leaves out the x-transaction-status header; a null answer throws before
		// the request is sent.
		if (!answer.isEmpty()) {
			request.header("x-transaction-status", answer);
		}

		if (access_token != null)
			request.header("Authorization", "Bearer " + access_token);

		try {
			Response response = getNewHttpClient().newCall(request.build()).execute();
			try {
				code = response.code();
			} catch (NullPointerException e) {
				handleException(e);
				return null;
			}

			return new ApiReply(response.body().string(), code);
		}
		catch (NullPointerException | IOException e){
			handleException(e);
		}
		return null;
	}


	/**
	 * The url is used as given and is not prefixed with baseAddress. The address resolution below
	 * only affects the log lines.
	 */
	private ApiReply Get_okhttp(String url) {
		Request.Builder request;
		int code;
		ClientParams cp = new ClientParams();

		if (address != null && kabuki != null) {
			baseAddress = address;
			kabukiAddress = kabuki;
		}

		// In dev builds the addresses configured in the engine take precedence
		if (BuildHelper.isDev && PMEngine.getAddress() != null && PMEngine.getKabuki() != null) {
			baseAddress = PMEngine.getAddress();
			kabukiAddress = PMEngine.getKabuki();
		}

		Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
		Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);

		request = new Request.Builder()
				.url(url)
				.header("Authorization", "Bearer " + access_token)
				.header("Content-type", "application/json")
				.header("phoneId", cp.phoneId)
				.header("client-os", cp.get_client_os())
				.header("client-app-version", cp.get_client_app_version())
				.header("client-device-name", cp.get_client_device_name())
				.get();

		if (access_token != null)
			request.header("Authorization", "Bearer " + access_token);

		// Any HTTP status produces a reply. IOException and NullPointerException return null
		// without calling handleException, so the listener hears nothing.
		try {

			Response response = getNewHttpClient().newCall(request.build()).execute();

			Logger.Companion.d("Get_okhttp", response.toString());

			return new ApiReply(response.body().string(), response.code());
		} catch (NullPointerException | IOException e) {
			return null;
		}
	}


	
}
