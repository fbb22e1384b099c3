/*
 * Builds a multipart/form-data body for Volley from two sources that a subclass can supply: text
 * fields from getParams() and file parts from getByteData(). getBody writes every text field and
 * then every file part, each opened by the boundary line, and ends with the closing boundary.
 * getBodyContentType announces that same boundary. The raw NetworkResponse goes to the listener
 * unparsed.
 */
package com.melrevel.Activity.Social;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the text fields from getParams() and the
 * file parts from getByteData() (field name to DataPart). The reply is handed over as it came.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Fixed per request from the current milliseconds; the header and every part must use this
     * exact string.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** The file parts, by form field name; null for none. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returns no file parts by default; a subclass overrides this to attach files.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A field title=x is written as "--" + boundary, then Content-Disposition with
        // name="title", then the text/plain type, a blank line and "x", with each line ending in
        // CRLF.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, and a null map adds no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    write(body, TWO_HYPHENS + boundary + LINE_END);
                    write(body, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END);
                    write(body, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(body, param.getValue() + LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> part : data.entrySet()) {
                    DataPart dataPart = part.getValue();
                    write(body, TWO_HYPHENS + boundary + LINE_END);
                    write(body, "Content-Disposition: form-data; name=\"" + part.getKey()
                            + "\"; filename=\"" + dataPart.getFileName() + "\"" + LINE_END);
                    write(body, "Content-Type: " + dataPart.getType() + LINE_END + LINE_END);
                    // The file's bytes go in as they are, between the part headers and the closing
                    // CRLF.
                    body.write(dataPart.getContent());
                    write(body, LINE_END);
                }
            }
            // The boundary followed by "--" marks the end of the last part, as multipart/form-data
            // requires.
            write(body, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // Wrapped in AuthFailureError because that is the only checked exception getBody may
            // throw.
            throw new AuthFailureError("cannot build the request body", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Delivers the whole response (status, headers and bytes), with a cache entry derived from
        // its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** A file part: its file name and bytes (sent as an image/jpeg part). */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            // Every part is declared image/jpeg, whatever its file name.
            return "image/jpeg";
        }
    }
}
