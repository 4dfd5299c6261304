/*
 * Builds and sends one POST request to a fixed URL. Parameters are kept in the order they are set.
 * Once a file path is set, execute writes the parameters as multipart parts followed by the file;
 * otherwise it writes them as a URL-encoded form. execute reports success only for status 200 and
 * keeps the last status for getStatusCode.
 */
package com.fenvimex.coinpirates.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts its parameters to one URL: multipart/form-data when a file is set, else form-encoded.
 */
public class HttpRequestHelper {
	/**
	 * Fixed delimiter placed before every multipart part and, with a trailing "--", after the last
	 * one.
	 */
	private static final String BOUNDARY = "----CoinPiratesFormBoundary7MA4YWxk";

	private final String mUrl;
	/**
	 * LinkedHashMap keeps the order in which parameters were set; setting a name again replaces
	 * its value in place.
	 */
	private final Map<String, String> mParameters = new LinkedHashMap<String, String>();
	private String mFileName = null;
	private String mFilePath = null;
	/**
	 * 0 until a response arrives; an IOException leaves the previous value.
	 */
	private int mStatusCode = 0;

	public HttpRequestHelper(String url) {
		mUrl = url;
	}

	public void setParameter(String name, String value) {
		mParameters.put(name, value);
	}

	public void setParameterMaltipart(String name, String filePath) {
		mFileName = name;
		mFilePath = filePath;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/** Sends the request; true when the server answers 200. */
	public boolean execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (mFilePath != null) {
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				writeMultipart(connection.getOutputStream());
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				writeFormEncoded(connection.getOutputStream());
			}
			// Reading the code waits for the server; a 404, for example, is stored here and
			// execute returns false.
			mStatusCode = connection.getResponseCode();
		} catch (IOException e) {
			Coins7Log.e("HttpRequestHelper", "execute: " + e.getMessage());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return mStatusCode == HttpURLConnection.HTTP_OK;
	}

	private void writeFormEncoded(OutputStream out) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// For example, name "a b" and value "x&y" become "a+b=x%26y".
			body.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
		}
		out.write(body.toString().getBytes("UTF-8"));
		// Closing the stream ends the body before the response code is read.
		out.close();
	}

	private void writeMultipart(OutputStream out) throws IOException {
		for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n" + parameter.getValue() + "\r\n").getBytes("UTF-8"));
		}
		File file = new File(mFilePath);
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + mFileName + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at the end of the file, which ends the loop; the copy goes up to
			// 1024 bytes at a time.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}
