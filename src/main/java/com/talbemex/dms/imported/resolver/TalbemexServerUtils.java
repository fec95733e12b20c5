/*
 * Sends signed POST requests to the resolver server and returns the status code and body. The
 * constructor fixes the base URL, the path prefix and the secure flag from an override, or picks
 * the labs or production host. buildResponse joins URL, path and request query and sends the UTF-8
 * JSON body. The Authorization header holds the user and an HMAC-SHA512 of the method, date,
 * content type, length and path. It reads the reply, unzipping it if gzip-encoded, and always
 * disconnects.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Log;

import com.talbemex.dms.internal.resolver.ResolverRequest;
import com.talbemex.dms.internal.resolver.ResolverResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;

/*
* Class to control HTTP traffic to server
 */

public class TalbemexServerUtils {
    /**
     * The path prefix; an override URL's own path is put before it.
     */
    private String mUrl, mPath = "/api/v2/";
    private String mCredential1, mCredential2;
    private boolean mSecureConnection;

    /**
     * mSecureConnection starts true and only an override URL can change it.
     */
    public TalbemexServerUtils(String user, String passkey, boolean labs, String urlOverride) {
        mCredential1 = user;
        mCredential2 = passkey;
        mUrl = urlOverride;
        mSecureConnection = true;

        // If an override of the url is passed in, split it into protocol/host[:port] and path.
        if (urlOverride != null) {
            try {
                URL urlParser = new URL(urlOverride);

                // FIXME: What about other protocols?
                mSecureConnection = urlParser.getProtocol().equals("https");

                // Keeps only protocol, host and port, adding the port only when it is explicit.
                // With port 8443 and path /base, mUrl ends in :8443 and mPath becomes
                // /base/api/v2/.
                mUrl = urlParser.getProtocol() + "://" + urlParser.getHost()
                        + (urlParser.getPort() != -1 ? ":" + urlParser.getPort() : "");

                mPath = urlParser.getPath() + mPath;
            } catch (MalformedURLException e) {
                // An unparsable override is used verbatim as the base and treated as not secure;
                // mPath keeps its default.
                mUrl = urlOverride;
                mSecureConnection = false;
            }
        } else if (labs) {
            mUrl = "https://labs-resolver.example";
        } else  {
            mUrl = "https://resolver.example";
        }
    }

    public String getPath() {
        return mPath;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUser() {
        return mCredential1;
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public ResolverResponse buildResponse(ResolverRequest resolverRequest) {

        Date now = new Date();
        // Formats the time in GMT with an English locale, then appends " GMT". The string signed
        // below and the Date header therefore hold exactly the same text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        final Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US);
        dateFormat.setCalendar(cal);
        String date = dateFormat.format(now);
        date += " GMT";

        HttpURLConnection connection = null;
        int response = 0;

        try {

            // Open a new connection
            StringBuilder path = new StringBuilder(mUrl);
            path.append(mPath);
            path.append(resolverRequest.getQuery());
            connection = (HttpURLConnection) new URL(path.toString()).openConnection();
            Log.d("Url: ", mUrl);

            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            ByteBuffer requestBuffer = null;
            int contentLengthInt = 0;

            // Get the length of the body
            if (resolverRequest.getBody() != null) {
                Charset charset = Charset.forName("UTF-8");
                requestBuffer = charset.encode(resolverRequest.getBody());
                contentLengthInt = requestBuffer.limit();
            }
            // The length is known before sending, so a fixed-length stream is used. A null body
            // sends zero bytes.
            connection.setFixedLengthStreamingMode(contentLengthInt);

            // Setup all the headers
            String contentLength = String.valueOf(contentLengthInt);

            String contentType = "application/json; charset=utf-8";

            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Date", date);

            // Build the authorization string
            StringBuilder authBuilder = new StringBuilder(date);
            authBuilder.append("\n");
            authBuilder.append(contentType);
            authBuilder.append("\n");
            authBuilder.append(contentLength);
            String canonicalizedHeader = authBuilder.toString();

            authBuilder = new StringBuilder("POST\n");
            authBuilder.append(canonicalizedHeader);
            authBuilder.append("\n");
            // Signs the path and query without the host, so the signature does not depend on mUrl.
            authBuilder.append(mPath);
            authBuilder.append(resolverRequest.getQuery());
            String stringToSign = authBuilder.toString();

            // The header takes the form user:signature, with the passkey as the HMAC-SHA512 key.
            String authorization = mCredential1 + ":" + TalbemexEncoder.encodeString(stringToSign, mCredential2, TalbemexEncoder.ALGORITHM_TYPE.SHA512);

            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Cache-Control", "no-transform");
            connection.addRequestProperty("Accept-Encoding", "gzip");

            // Sending the body
            if (requestBuffer != null) {
                BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
                // The encoder's buffer may be larger than its data, so only the first
                // contentLengthInt bytes are written.
                os.write(requestBuffer.array(), 0, contentLengthInt);
                os.flush();
            }

            // Receiving the message
            response = connection.getResponseCode();

            // Status codes of 400 and above make getInputStream throw IOException. The catch then
            // returns the status code with a null body.
            InputStream instream = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null) {
                if (encoding.equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
            }
            String result = convertStreamToString(instream);

            // A failure before a status is read leaves response at 0 in the failed response.
            return new ResolverResponse(response, result);

        } catch (IOException e) {
            // Responds with a response without content to signal the failure.
            return new ResolverResponse(response, null);
        }
        finally {
            // Runs on success and on failure, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads with the platform default charset and appends a newline after every line, including
     * the last. A read error returns the text read so far.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
