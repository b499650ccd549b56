/*
 * Performs a blocking HTTP GET and returns the whole body as one string, or null on any failure.
 * fetchUrl opens the connection and readStream drains it. The network I/O runs on the calling
 * thread, which Android forbids on the main thread.
 */
package radar.accurate.weather.forecast.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /**
     * Concatenates the lines with their line breaks stripped, so a multi-line body comes back as a
     * single line. available() only sizes the initial buffer. A read error is printed and the text
     * read so far is returned.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder(is.available());
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Any exception leaves response null. This includes an error status of 400 or above, which
     * makes getInputStream throw.
     */
    public String fetchUrl(String urlString) {
        String response = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            is = conn.getInputStream();
            response = readStream(is);
            Log.d("response", response);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                    // The stream is closed only inside the conn check, after disconnect. Both run
                    // in finally, so they happen on success and on failure.
                    if (is != null) is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }
}
