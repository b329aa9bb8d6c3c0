/*
 * Sends a JSON payload over HTTPS with the configured connect and read timeouts and wraps the
 * outcome in an HttpResult. post delegates to send, which opens the connection, writes the
 * payload, then reads the status code and the body. An IOException anywhere along that path
 * becomes an error result instead of propagating to the caller.
 */
package jp.co.privonia.sdk.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class HttpClient {

	static class HttpResult {
		private int statusCode;
		private String body;
		private Throwable error;

		public HttpResult(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public HttpResult(Throwable error) {
			this.error = error;
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		public String getBody() {
			return this.body;
		}

		/**
		 * Status is classed by its hundreds digit through integer division, so 204 / 100 gives 2
		 * and counts as success; a result built from an error keeps status 0, which is neither
		 * success nor client error.
		 */
		public boolean isSuccess() {
			return statusCode / 100 == 2;
		}

		public boolean isClientError() {
			return statusCode / 100 == 4;
		}
	}

	private int connectTimeout;
	private int readTimeout;

	HttpClient(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	private String readResponseBody(HttpURLConnection connection) throws IOException {
		// The error stream is tried first because getInputStream throws for an error status; when
		// it is null the normal stream is read instead.
		InputStream stream = connection.getErrorStream();
		if (stream == null) {
			stream = connection.getInputStream();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so a multi-line body comes back joined without
			// separators.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	private HttpsURLConnection openConnection(URL url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	private HttpResult send(String method, String url, String payload) {
		try {
			HttpsURLConnection connection =
					openConnection(new URL(url));
			connection.setDoOutput(true);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);

			OutputStream stream = connection.getOutputStream();
			PrintStream writer = new PrintStream(stream);
			writer.print(payload);
			writer.flush();
			writer.close();

			int statusCode = connection.getResponseCode();
			String responseBody = readResponseBody(connection);

			return new HttpResult(statusCode, responseBody);
		} catch (IOException e) {
			return new HttpResult(e);
		}
	}

	public HttpResult post(String url, String payload) {
		return send("POST", url, payload);
	}
}
