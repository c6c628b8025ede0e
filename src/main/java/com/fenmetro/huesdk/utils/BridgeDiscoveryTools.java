/*
 * Finds bridges on the network and loads a found bridge's description. search picks a strategy by
 * an exact mode value and returns an RxJava Observable. The UPnP mode multicasts an SSDP M-SEARCH
 * over UDP and emits one result per distinct responding IP until a receive times out. The N-UPnP
 * mode asks a remote discovery service through Retrofit and emits each listed bridge, and full
 * mode merges both and drops equal results. loadBridgeData fetches description.xml from a chosen
 * IP over HTTP and hands it to BridgeDescriptionParser.
 */
package com.fenmetro.huesdk.utils;

import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class BridgeDiscoveryTools {

    /**
     * The mode values are distinct powers of two, but search compares them by equality, so each
     * call matches exactly one value.
     */
    public static final int SEARCH_MODE_UPNP = 1;
    public static final int SEARCH_MODE_NUPNP = 2;
    public static final int SEARCH_MODE_IP_SCAN = 4;
    public static final int SEARCH_MODE_FULL = 8;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchMode {}

    private static final int SOCKET_TIMEOUT = 10000;
    private static final String MHOST = "239.255.255.250";
    private static final int MPORT = 1900;
    /**
     * The SSDP discovery request sent once per UPnP search; its lines end with \n, and the blank
     * line closes the headers.
     */
    private static final String MSEARCH = "M-SEARCH * HTTP/1.1\nHost: " +MHOST+ "\n" +
            "Man: \"ssdp:discover\"\n\n";

    private static final Logger logger = Logger.create(BridgeDiscoveryTools.class);

    public static Observable<BridgeSearchResult> search(@SearchMode int searchMode) {
        switch(searchMode) {
            case SEARCH_MODE_UPNP:
                return upnpSearch();
            case SEARCH_MODE_NUPNP:
                return nupnpSearch();
            case SEARCH_MODE_IP_SCAN:
                return ipSearch();
            case SEARCH_MODE_FULL:
                return fullSearch();
            default:
                // Any value that is not one of the listed modes yields an Observable that
                // completes without items.
                return Observable.empty();
        }
    }

    private static Observable<BridgeSearchResult> upnpSearch() {
        return Observable.create(new Observable.OnSubscribe<BridgeSearchResult>() {
            @Override
            public void call(Subscriber<? super BridgeSearchResult> subscriber) {
                // The whole exchange runs on the subscribing thread and blocks it for at least the
                // 10 s receive timeout.
                subscriber.onStart();
                DatagramSocket socket = null;
                try {
                    socket = generateDatagramSocket();

                    sendUpnpMessage(socket);
                    receiveUpnpResponses(socket, subscriber);

                } catch (IOException e) {
                    // Send and receive failures are logged rather than passed to onError, so
                    // subscribers see a normal completion with whatever was emitted so far.
                    logger.error("IOException happened", e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    private static DatagramSocket generateDatagramSocket() throws SocketException {
        DatagramSocket result = new DatagramSocket();

        result.setBroadcast(true);
        // Each receive waits up to 10 s, so the search ends about 10 s after the last datagram,
        // e.g. replies at 0 s and 2 s finish near 12 s.
        result.setSoTimeout(10000);
        return result;
    }

    private static void sendUpnpMessage(DatagramSocket socket) throws IOException {
        byte[] sendData = MSEARCH.getBytes();

        // The system properties huesdk.ssdp.address and huesdk.ssdp.port override the multicast
        // target, which defaults to MHOST and MPORT.
        DatagramPacket sendPacket = new DatagramPacket(sendData,
                sendData.length, InetAddress.getByName(System.getProperty("huesdk.ssdp.address", MHOST)),
                Integer.getInteger("huesdk.ssdp.port", MPORT));
        socket.send(sendPacket);
    }

    private static void receiveUpnpResponses(DatagramSocket socket, Subscriber<? super BridgeSearchResult> subscriber)
            throws IOException {
        byte[] receiveData = new byte[1024];

        DatagramPacket receivePacket = new DatagramPacket(receiveData,
                receiveData.length);

        boolean receive = true;
        List<String> resultIps = new ArrayList<>();

        // Loop while M-SEARCH responses keep arriving
        // within the socket timeout.
        while (receive) {
            try {
                // Receive the next response datagram packet
                // and create a BridgeSearchResult object from it
                socket.receive(receivePacket);
                BridgeSearchResult result = BridgeSearchResult.fromDatagramPacket(receivePacket);

                // Unparsed replies come back as null and are ignored, and several replies from one
                // IP produce only the first result.
                if (result != null && !resultIps.contains(result.ipAddress)) {
                    // if new ip found, notify the Observer about it, if subscriber is still there
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(result);
                    } else {
                        // Unsubscribing stops the loop only when the next new IP arrives; until
                        // then the loop waits for the timeout.
                        receive = false;
                    }

                    resultIps.add(result.ipAddress);
                }
            } catch (SocketTimeoutException e) {
                // When we timeout, stop looking for responses
                logger.error("Socket timed out", e);
                receive = false;
            }
        }
    }

    private static Observable<BridgeSearchResult> nupnpSearch() {
        return Utils.createRetrofitService(NUPNPService.class, System.getProperty("huesdk.nupnp.url", "https://www.meethue.com/"))
                .load()
                .flatMap(new Func1<List<NUPNPResult>, Observable<BridgeSearchResult>>() {
                    @Override
                    public Observable<BridgeSearchResult> call(final List<NUPNPResult> nupnpResults) {
                        // Turns the single list the service emits into one emission per entry and
                        // checks for unsubscription before each; errors from load reach
                        // subscribers through flatMap as onError.
                        return Observable.create(new Observable.OnSubscribe<BridgeSearchResult>() {
                            @Override
                            public void call(Subscriber<? super BridgeSearchResult> subscriber) {
                                subscriber.onStart();

                                for (NUPNPResult result : nupnpResults) {
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onNext(result.toSearchResult());
                                    }
                                }

                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    }
                });
    }

    private static Observable<BridgeSearchResult> ipSearch() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    private static Observable<BridgeSearchResult> fullSearch() {
        // distinct relies on BridgeSearchResult's equals and hashCode, so a bridge found both ways
        // is emitted once only if its two results compare equal.
        return Observable.merge(upnpSearch(), nupnpSearch())
                .distinct();
    }

    public static BridgeData loadBridgeData(String ip) {
        BridgeData result = null;
        String urlString = "http://" + ip + ":" + 80 + "/description.xml";

        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT);

            inputStream = urlConnection.getInputStream();
            result = BridgeDescriptionParser.parse(inputStream);
            // The IP comes from the argument, because the parser never sets it.
            result.setIpAddress(ip);
            // The serial is the id the SDK keys bridges by; discovery replaces it with its own id.
            result.setBridgeId(result.getSerialNumber());
        } catch (IOException | XmlPullParserException e) {
            // Only IO and XML parse errors are caught, and they give a null return; an
            // IllegalStateException or NumberFormatException from the parser propagates to the
            // caller.
            logger.error("Failed to get or parse the description.xml: %s", e);
            HueSDK.logRemotely("Failed to get or parse the description.xml, %s", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Failed closing the description InputStream", e);
                }
            }
        }

        return result;
    }

}
