/*
 * Sends REST requests to the server on background AsyncTasks and delivers each result as a
 * JsonServerResponse to a ResponseListener. The static entry points sendJson, sendJsonBinaryAware
 * and sendMultipart each make a new ApiClient without optional headers, then start a task. Each
 * task builds its URL with buildUrl, opens a connection through openConnectionWithType (which adds
 * partner, locale, session and optional headers), writes the body, reads the status and body, and
 * reports from onPostExecute. The plain JSON path also handles redirects and retries 401
 * responses. The binary-aware path returns raw bytes for a 200 response, and the multipart path
 * accepts only POST routes.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.EndpointTemplate.HttpMethod;
import com.renriza.mobilesdk.RestApi.Endpoint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * API client that sends requests to the server and receives the responses.  This implementation
 * uses HttpURLConnection objects with background processing via AsyncTask.
 *
 */
class ApiClient {

	/**
	 * Checked exception named in the throws clauses of the static send methods; it adds no fields
	 * of its own, and as a non-static inner class it can only be created through an ApiClient
	 * instance.
	 */
	class ApiException extends Exception {

		private static final long serialVersionUID = 3376357718815785869L;
	}
	
	static final String TAG = ApiClient.class.getSimpleName(); 
	
	/**
	 * Called from sendRequest's result handling when the response carries a redirect URL, in place
	 * of the ResponseListener.
	 */
	interface RedirectListener {
		void onRedirect(String redirectUrl);
	}
	
	/**
	 * When this is null, a redirect response is dropped: handleResult returns before the
	 * ResponseListener is called.
	 */
	private RedirectListener redirectListener;
	/**
	 * Extra request headers that openConnectionWithType copies onto every connection; null or
	 * empty means none, and the static entry points always pass null.
	 */
	private Map<String, String> optionalHeaders;

	ApiClient(Map<String, String> optionalHeaders) {
		this.optionalHeaders = optionalHeaders;
	}

	/**
	 * Starts the retry chain of sendRequest at attempt zero.
	 */
	private void send(String requestId, final Endpoint endpoint, final String[] pathParams, final JsonObject params, final ResponseListener listener) {
		sendRequest(requestId, endpoint, pathParams, params, listener, 0);
	}

	/**
	 * The URL field is set when the task object is created, on the calling thread, so each retry
	 * builds a new task with a fresh URL and timestamp. NewApi is suppressed because
	 * executeOnExecutor needs API 11, which is checked before use.
	 */
	@SuppressLint("NewApi")
	private void sendRequest(final String requestId, final Endpoint endpoint, final String[] pathParams, final JsonObject params, final ResponseListener listener, final int retryCount) {
		AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
			String mUrl = ApiClient.buildUrl(endpoint, pathParams);


			@Override
			protected JsonServerResponse doInBackground(Void... params) {
				return doRequest(params);
			}

			@Override
			protected void onPostExecute(JsonServerResponse result) {
				handleResult(result);
			}

			// The result is code 0 when no URL could be built, otherwise the HTTP status with the
			// body text; an IOException leaves 404 (or a status already read) with an empty body.
			protected JsonServerResponse doRequest(Void... voids) {
				JsonServerResponse jsonServerResponse;

				if (mUrl == null) {
					// The URL could not be built, so report code 0
					jsonServerResponse = new JsonServerResponse(0);
				} else {
					// No errors, we can proceed
					EndpointTemplate route = endpoint.getRoute();
					HttpMethod method = route.getMethod();
					
					// For example, params {"q":"a b","n":2} append
					// "?timestamp=<millis>&q=a%20b&n=2&"; a trailing "&" always remains, and only
					// values are encoded.
					if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
						// Add timestamp to prevent URL caching
						mUrl += "?timestamp=" + System.currentTimeMillis() + "&";
						
						if (params != null && !params.isJsonNull()) {
							// If we have parameters and the method is GET or DELETE, build query string (post requests will do it differently)
							for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
								String name = entry.getKey();
								JsonElement value = entry.getValue();
								// The value is URL-encoded; the name is inserted as is.
								mUrl += name + "=" + Uri.encode(value.getAsString()) + "&";
							}
						}						
					}
					
					// Open connection and read response
					int responseCode = 404;		// Failure state by default
					String responseStr = "";
					InputStream inputStream = null;
					try {
						HttpURLConnection c = openConnection2(mUrl, method);
						if (c != null) {
							// Getting the output stream connects implicitly, so connect() is only
							// called on the other branch; a POST or PUT without params sends an
							// empty body, and getResponseCode makes the connection.
							if (method == HttpMethod.POST || method == HttpMethod.PUT) {
								c.setDoOutput(true);
								if (params != null && ! params.isJsonNull()) {
									OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
									String body = params.toString();
									LogUtils.println("requestBody: " + body);
									writer.write(body);
									writer.close();
								} // else no params to send, just needed to set method to POST
							} else {
								c.connect();
							}
							
							// Read response
							responseCode = c.getResponseCode();
							// HttpURLConnection throws from getInputStream for status 400 and
							// above, so the error stream is read instead; it can be null when
							// there is no body, hence the null check below.
							if (responseCode >= 400) {
								inputStream = c.getErrorStream();
							} else {
								inputStream = c.getInputStream();
							}
							
							if (inputStream != null) {
								responseStr = readText(inputStream);
								inputStream.close();
							}
						} else {
							if (listener != null) listener.onResponseReceived(requestId, new JsonServerResponse(0));
							return null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
						LogUtils.println(TAG, "responseCode=" + responseCode + "; contentStr=" + responseStr);
						jsonServerResponse = new JsonServerResponse(responseCode, responseStr);
					
				}

				return jsonServerResponse;
			}

			// Runs on the main thread from onPostExecute. A redirect takes priority over every
			// other outcome, including a 401.
			protected void handleResult(JsonServerResponse result) {
				if (result != null) {
					String redirectUrl = result.getRedirect();
					if (redirectUrl != null) {
						LogUtils.println(TAG, "redirectUrl = " + redirectUrl);
						if (redirectListener != null) {
							redirectListener.onRedirect(redirectUrl);
						}
						return;
					}
				}

				// retryCount runs 0 to 6, so one request makes up to seven attempts a second
				// apart, and only the seventh 401 reaches the listener. Each retry calls
				// openConnectionWithType again, which reads the session ID anew.
				if (result != null && result.getResponseCode() == 401 && retryCount < 6) {
					// Unauthorized: wait a second and try again, up to 6 retries.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							sendRequest(requestId, endpoint, pathParams, params, listener, retryCount + 1);
						}
					};
					// A Handler created without a looper binds to the current thread's looper,
					// which is the main one because this runs from onPostExecute.
					Handler h = new Handler();
					h.postDelayed(runnable, 1000);
				} else if (listener != null) {
					listener.onResponseReceived(requestId, result);
				}
			}

		};
		
		// Execute the task
		if (Build.VERSION.SDK_INT >= 11) {
			// From API 11, plain execute() runs tasks one at a time, so the thread pool executor
			// is chosen to let requests run concurrently.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	

	/**
	 * Same URL building and sending as sendRequest, but without redirect or retry handling. The
	 * result starts as null, so an IOException delivers null to the listener rather than a 404
	 * response.
	 */
	@SuppressLint("NewApi")
	private void sendBinaryAware(final String requestId, final Endpoint endpoint, final String[] pathParams, final JsonObject params, final ResponseListener listener) {
		AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
			String mUrl = ApiClient.buildUrl(endpoint, pathParams);


			@Override
			protected JsonServerResponse doInBackground(Void... params) {
				return doRequest(params);
			}

			@Override
			protected void onPostExecute(JsonServerResponse result) {
				handleResult(result);
			}

			protected JsonServerResponse doRequest(Void... voids) {
				JsonServerResponse jsonServerResponse = null;

				if (mUrl == null) {
					// The URL could not be built, so report code 0
					jsonServerResponse = new JsonServerResponse(0);
				} else {
					// No errors, we can proceed
					EndpointTemplate route = endpoint.getRoute();
					HttpMethod method = route.getMethod();
					
					if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
						// Add timestamp to prevent URL caching
						mUrl += "?timestamp=" + System.currentTimeMillis() + "&";
						
						if (params != null && !params.isJsonNull()) {
							// If we have parameters and the method is GET or DELETE, build query string (post requests will do it differently)
							for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
								String name = entry.getKey();
								JsonElement value = entry.getValue();
								mUrl += name + "=" + Uri.encode(value.getAsString()) + "&";
							}
						}						
					}
					
					// Open connection and read response
					InputStream inputStream = null;
					try {
						HttpURLConnection c = openConnection2(mUrl, method);
						if (c != null) {
							if (method == HttpMethod.POST || method == HttpMethod.PUT) {
								c.setDoOutput(true);
								if (params != null && ! params.isJsonNull()) {
									OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
									String body = params.toString();
									LogUtils.println("requestBody: " + body);
									writer.write(body);
									writer.close();
								} // else no params to send, just needed to set method to POST
							} else {
								c.connect();
							}
							
							// Read response
							int responseCode = c.getResponseCode();

							LogUtils.println(TAG, "responseCode=" + responseCode);
							// Only exactly 200 is read as bytes; other 2xx and 3xx codes take the
							// text branch below.
							if (responseCode == HttpURLConnection.HTTP_OK) {
								// Handle explicitly to read binary data
								inputStream = c.getInputStream();
								byte[] bytes = readBytes(inputStream);
								jsonServerResponse = new BinaryResponse(responseCode, bytes);
							} else if (responseCode >= 400) {
								// Handle any errors
								inputStream = c.getErrorStream();
								// The error stream may be absent, in which case the response body
								// is null rather than empty.
								String responseStr = inputStream == null ? null : readText(inputStream);
								jsonServerResponse = new JsonServerResponse(responseCode, responseStr);
							} else {
								// Handle all other response codes as text
								inputStream = c.getInputStream();
								String responseStr = readText(inputStream);
								jsonServerResponse = new JsonServerResponse(responseCode, responseStr);
							}
							if (inputStream != null) inputStream.close();
						} else {
							if (listener != null) listener.onResponseReceived(requestId, new JsonServerResponse(0));
							return null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				return jsonServerResponse;
			}

			// Passes the result straight through, including null.
			protected void handleResult(JsonServerResponse result) {
				if (listener != null) listener.onResponseReceived(requestId, result);
			}

		};

		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	
	/**
	 * Any route method other than POST yields code 0 without contacting the server. Each part is
	 * written as "--*****", a Content-Disposition line, a blank line, the content and CRLF, and
	 * the body ends with "--*****--". For example, field a=b becomes
	 * "--*****\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nb\r\n".
	 */
	@SuppressLint("NewApi")
	private void executeMultipart(final String requestId, final Endpoint endpoint, final String[] pathParams, final MultipartFormData[] parts, final ResponseListener listener) {
		AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
			String mUrl = ApiClient.buildUrl(endpoint, pathParams);


			@Override
			protected JsonServerResponse doInBackground(Void... params) {
				return doRequest(params);
			}

			@Override
			protected void onPostExecute(JsonServerResponse result) {
				handleResult(result);
			}
			
			protected JsonServerResponse doRequest(Void... params) {
				JsonServerResponse jsonServerResponse;
				
				if (mUrl == null) {
					jsonServerResponse = new JsonServerResponse(0);
				} else {
					EndpointTemplate route = endpoint.getRoute();
					HttpMethod method = route.getMethod();
					if (method != HttpMethod.POST) {
						jsonServerResponse = new JsonServerResponse(0);
					} else {
						int responseCode = 404;
						String responseStr = "";
						InputStream inputStream = null;
						
						try {
							// The boundary in this header must match the literal "*****" used by
							// writeFilePart, writeFormField and the terminator line.
							HttpURLConnection c = openConnectionWithType(mUrl, method, "multipart/form-data;boundary=*****");
							if (c == null) {
								return new JsonServerResponse(0);
							}
							c.setDoOutput(true);
							// Both streams write to the same connection stream: dos carries the
							// text headers and out carries the raw file bytes. Flushing dos before
							// each raw write keeps the headers ahead of the file content.
							OutputStream out = c.getOutputStream();
							DataOutputStream dos = new DataOutputStream(out);
	
							// Handle multipart item(s)
							if (parts != null && parts.length > 0) {							
								for (MultipartFormData part : parts) {
									// A part whose type has no case here writes nothing.
									switch (part.getDataType()) {
									case File:
										writeFilePart(out, dos, part.getFieldName(), part.getFieldFile());
										break;
									case Field:
										writeFormField(dos, part.getFieldName(), part.getFieldVale());
										break;
									}
								}
							}
							
							// Finish sending and flush output stream
							dos.writeBytes("--*****--\r\n");
							dos.flush();
							// Closing dos also closes the connection's output stream, which ends
							// the request body before the status is read.
							dos.close();
							
							// Read response
							responseCode = c.getResponseCode();
							if (responseCode >= 400) {
								inputStream = c.getErrorStream();
							} else {
								inputStream = c.getInputStream();
							}
							
							if (inputStream != null) {
								responseStr = readText(inputStream);
								inputStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
							LogUtils.println(TAG, "responseCode=" + responseCode + "; contentStr=" + responseStr);
							jsonServerResponse = new JsonServerResponse(responseCode, responseStr);
						}
					}
				
				return jsonServerResponse;
			}

			
			// Passes the result straight through to the listener.
			protected void handleResult(JsonServerResponse result) {
				if (listener != null) {
					listener.onResponseReceived(requestId, result);
				}
			};

		};


		// Execute the task
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Only the file's base name goes into the header, and no per-part Content-Type is written. The
	 * file is copied in 4096-byte chunks directly to outputStream. A missing file throws
	 * FileNotFoundException, which is an IOException, to the caller.
	 */
	final void writeFilePart(OutputStream outputStream, DataOutputStream dos, String fieldName, File file) throws IOException {
		// Write the form field header
		dos.writeBytes("--*****\r\n");
		dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + file.getName() + "\"\r\n");
		dos.writeBytes("\r\n");
		dos.flush();
		
		// Write raw bytes from the file
		FileInputStream inputStream = new FileInputStream(file);
		try {
			int readCount;
			byte bytes[] = new byte[4096];
			while ((readCount = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, readCount);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}
		
		// Write a new line to finish the field
		dos.writeBytes("\r\n");
		dos.flush();
	}
	
	
	/**
	 * writeBytes keeps only the low eight bits of each char, so names and values go out as written
	 * only for characters up to U+00FF.
	 */
	private void writeFormField(DataOutputStream dos, String fieldName, String fieldValue) throws IOException {
		// Write the form field header
		dos.writeBytes("--*****\r\n");
		dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n");
		dos.writeBytes("\r\n");
		
		// Write the form field value
		dos.writeBytes(fieldValue);
		
		// Write a new line to finish the field
		dos.writeBytes("\r\n");
		dos.flush();
	}
	

	/**
	 * Used for all JSON requests, so the JSON content type is set even on GET and DELETE.
	 */
	private HttpURLConnection openConnection2(String url, HttpMethod httpMethod) throws IOException {
		return openConnectionWithType(url, httpMethod, "application/json;charset=UTF-8");
	}

	
	/**
	 * Creates the connection but does not connect, so headers can still be set. The Authorization
	 * header is added only when the session ID is non-null and non-empty. Optional headers are set
	 * last, so a key equal to one of the fixed headers replaces its value.
	 */
	private HttpURLConnection openConnectionWithType(String url, HttpMethod httpMethod, String contentType) throws IOException {

		URL url2 = new URL(url);
		HttpURLConnection c = (HttpURLConnection) url2.openConnection();
		
        c.setRequestMethod(httpMethod.name());
        String partnerId = SdkConfig.getPartnerId();
        String locale = SdkConfig.getLanguageId();
        c.setRequestProperty("RenrizaPartnerId", partnerId);
        c.setRequestProperty("RenrizaLocale", locale);
        String sessionId = ServerManager.getSessionId();
        if (sessionId != null && ! sessionId.equals("")) {
            c.setRequestProperty("Authorization", "RenrizaSession " + sessionId);
        }
        c.setRequestProperty("Content-Type", contentType);
        c.setRequestProperty("AntiCSRF", "AntiCSRF");
		
		LogUtils.println(TAG, "request URL: " + url);
		
		// The session ID is a credential, so only its presence is logged
		LogUtils.println(TAG, "mPartnerId: " + partnerId + ";   mLocale: " + locale + ";   mSessionId: " + (sessionId == null ? null : "***"));

        // If the optional headers aren't empty, add each of them to the request.
		
        LogUtils.println(TAG, "mOptionalHeaders is empty? " + (optionalHeaders == null || optionalHeaders.isEmpty()));
        
        if (optionalHeaders != null && !optionalHeaders.isEmpty()) {
				for (String key : optionalHeaders.keySet()) {
                    c.setRequestProperty(key, optionalHeaders.get(key));
                }
		}
		
		return c;
	}
	
	/**
	 * Reads one byte at a time until end of stream and holds the whole body in memory.
	 */
	private byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n = inputStream.read();
		while (n != -1) {
			baos.write(n);
			n = inputStream.read();
		}
		return baos.toByteArray();
	}

	/**
	 * Decodes as UTF-8, but readLine drops line terminators, so a body "a\nb" comes back as "ab".
	 */
	final String readText(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}
	
	
	/**
	 * A new client per call means no optional headers and no redirect listener, so redirect
	 * responses in this path never reach the listener.
	 */
	static void sendJson(final String requestId, final Endpoint endpoint, final String[] pathParams, final JsonObject params, final ResponseListener listener) throws ApiException {
		ApiClient apiClient = new ApiClient(null);
		apiClient.send(requestId, endpoint, pathParams, params, listener);
	}

	/**
	 * Same client setup as sendJson, using the path that returns raw bytes for a 200 response.
	 */
	static void sendJsonBinaryAware(String requestId, Endpoint endpoint, String[] pathParams, JsonObject params, ResponseListener listener) throws ApiException {
		ApiClient apiClient = new ApiClient(null);
		apiClient.sendBinaryAware(requestId, endpoint, pathParams, params, listener);
	}

	        
	/**
	 * Same client setup as sendJson; every part is sent in one multipart POST body.
	 */
	static void sendMultipart(final String requestId, final Endpoint endpoint, final String[] pathParams, final MultipartFormData[] parts, final ResponseListener listener) throws ApiException {
		ApiClient apiClient = new ApiClient(null);
		apiClient.executeMultipart(requestId, endpoint, pathParams, parts, listener);
	}        
	
	/**
	 * Returns null when RestApi has no base URL for the endpoint, which the tasks report as code
	 * 0. Otherwise the formatted path is appended to the base URL with no separator added.
	 */
	static String buildUrl(Endpoint endpoint, String[] pathParams) {
		String baseUrl = RestApi.getUrl(endpoint);
		if (baseUrl == null || baseUrl.equals("")) {
			return null;
		} else {
			String path = endpoint.getRoute().formatPath(pathParams);
			String url = baseUrl + path;
			return url;
		}
	}

}
