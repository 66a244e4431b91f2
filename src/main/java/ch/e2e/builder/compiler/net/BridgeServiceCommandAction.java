package ch.e2e.builder.compiler.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class BridgeServiceCommandAction {


	private final static String HTTP_CONTENT_TYPE = "Content-Type";
	private static final String HTTP_CONTENT_LENGTH = "Content-Length";
	private final static String HTTP_THIS_CONTENT_TYPE = "text/xml; charset=utf-8";
	static final String HTTP_POST = "POST";
	static final String HTTP_GET = "GET";
	static final String PROTOCOL = "http";


	/**
	 * Configures target router.
	 *
	 * @param method            the HTTP method to use.
	 * @param protocol          the protocol (http, https) to use
	 * @param host              the host of the service to configure.
	 * @param port              the port to connect to.
	 * @param urlPath           the application specific part of the URL.
	 * @param requestContent    the request to send to the destination. If <code>null</code> no request content is send.
	 * @param additionalHeaders additional headers to be set on the HTTP request
	 * @return the response stream of the service.
	 * @throws IOException if the operation could not be completed.
	 */
	InputStream configureService(final String method, final String protocol, final String host, final Integer port, final String urlPath, String requestContent, Map additionalHeaders) throws IOException {
		HttpURLConnection connection = doRequest(method, host, port, urlPath, requestContent, additionalHeaders, protocol);
		// Reading the status sends the request and waits for the response. For status codes of 400
		// and above, getInputStream throws an IOException instead of returning the error body.
		connection.getResponseCode();
		return connection.getInputStream();
	}

	private HttpURLConnection doRequest(final String method, final String host, final Integer port,
										final String urlPath, final String payload,
										final Map<String, String> additionalHeaders,
										final String protocol) throws IOException {

		StringBuilder urlString = new StringBuilder();
		urlString.append(protocol);
		urlString.append("://");
		urlString.append(host);
		urlString.append(":");
		urlString.append(port);

		if (null != urlPath && !urlPath.isEmpty()) {
			// A slash is added only when missing, so "svc" and "/svc" give the same URL. A null or
			// empty path leaves the URL without a path.
			if (!urlPath.startsWith("/")) {
				urlString.append("/");
			}
			urlString.append(urlPath);
		}
		URL requestUrl = new URL(urlString.toString());
		byte data[] = new byte[0];
		HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod(method);
		// Body headers are set only for a non-GET request with a payload. A non-GET request
		// without a payload still writes an empty body below.
		if (!method.equalsIgnoreCase(HTTP_GET)) {
			if (payload != null) {
				data = payload.getBytes("UTF-8");
				connection.setDoInput(true);
				connection.setRequestProperty(HTTP_CONTENT_TYPE, HTTP_THIS_CONTENT_TYPE);

				// The length counts UTF-8 bytes, not characters, so a two-byte character such as ä
				// adds 2.
				connection.setRequestProperty(HTTP_CONTENT_LENGTH, String.valueOf(data.length));
			}
		}
		// additionalHeaders must not be null. These entries are set after the defaults, so a
		// Content-Type given here overrides the default.
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.setUseCaches(true);
		// A 3xx status is returned as is and the Location header is not followed.
		connection.setInstanceFollowRedirects(false);
		if (!method.equalsIgnoreCase(HTTP_GET)) {
			// Opening the output stream connects, so every request property must be set before
			// this point.
			OutputStream os = connection.getOutputStream();
			os.write(data, 0, data.length);
		}
		return connection;
	}
}
