/*
 * Runs on its own thread and makes two requests to the service, first the configuration and then
 * the static server list. Both answers go through read, which walks the XML start tags and fills
 * the public maps in document order. loaded becomes true only when the configuration gave a
 * location and at least one server was added. A missing required attribute, an unparseable
 * coordinate or a network error throws, is logged, and leaves loaded false. A reader should wait
 * for the volatile loaded flag before reading the plain HashMaps written on this thread.
 */
package speedtest.core.net.tools;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the client's location and the server list from the speed-test service. The service's base
 * address is the system property speedtest.service. Servers are keyed by their position in the
 * list; each one's details are lat, lon, name, country, sponsor, id and host, in that order.
 */
public class ServerListLoader extends Thread {
    public static final String SERVICE_PROPERTY = "speedtest.service";
    public static final String DEFAULT_SERVICE = "https://www.speedtest.net";

    public volatile boolean loaded = false;
    /**
     * Keys run 0, 1, 2 in the order servers appear; serverDetails uses the same keys.
     */
    public HashMap<Integer, String> serverUrls = new HashMap<>();
    public HashMap<Integer, List<String>> serverDetails = new HashMap<>();
    public double latitude;
    public double longitude;

    @Override
    public void run() {
        // When the property is unset, the public service address is used.
        String service = System.getProperty(SERVICE_PROPERTY, DEFAULT_SERVICE);
        try {
            boolean located = read(service + "/speedtest-config.php");
            // Its result is ignored; a client element in this answer would still overwrite
            // latitude and longitude.
            read(service + "/speedtest-servers-static.php");
            // If the configuration has no client element, loaded stays false even when servers
            // were read.
            loaded = located && !serverUrls.isEmpty();
        } catch (Exception e) {
            Log.e("ServerListLoader", "Server list not loaded", e);
        }
    }

    /**
     * Reads one of the service's XML answers: a client element gives the location, each server
     * element adds a server. Returns whether a location was read.
     */
    private boolean read(String address) throws Exception {
        HttpURLConnection connection = RateTest.open(address);
        boolean located = false;
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // The first event is START_DOCUMENT; each next() moves on until the document ends.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("client")) {
                    // A client without lat or lon throws, ending the whole load.
                    latitude = Double.parseDouble(required(parser, "lat"));
                    longitude = Double.parseDouble(required(parser, "lon"));
                    located = true;
                } else if (parser.getName().equals("server")) {
                    String lat = required(parser, "lat");
                    String lon = required(parser, "lon");
                    // A server the screen could not place or reach makes the whole list bad.
                    Double.parseDouble(lat);
                    Double.parseDouble(lon);
                    // The index is the count so far, so keys stay dense in document order; a bad
                    // server throws before any put.
                    int index = serverUrls.size();
                    // url is required and kept apart from the details list.
                    serverUrls.put(index, required(parser, "url"));
                    // name, country and sponsor are optional and may be null entries;
                    // Arrays.asList gives a fixed-size list, so entries can be replaced but not
                    // added or removed.
                    serverDetails.put(index, Arrays.asList(lat, lon, parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "country"), parser.getAttributeValue(null, "sponsor"),
                            required(parser, "id"), required(parser, "host")));
                }
            }
        } finally {
            // Disconnects even when parsing throws.
            connection.disconnect();
        }
        return located;
    }

    /**
     * The message names the element and the attribute, such as "server without host".
     */
    private static String required(XmlPullParser parser, String name) throws IOException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new IOException(parser.getName() + " without " + name);
        }
        return value;
    }
}
