package com.fenmetro.huesdk.data.bridge;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple wrapper for a result for UPNP search for the hue bridges
 */
public class BridgeSearchResult {

    /**
     * Equality and hash use only bridgeId.
     */
    public final String bridgeId;
    public final String descriptionUrl;
    public final String ipAddress;

    public BridgeSearchResult(String bridgeId, String ipAddress, String descriptionUrl) {
        this.bridgeId = bridgeId;
        this.ipAddress = ipAddress;
        this.descriptionUrl = descriptionUrl;
    }

    /**
     * With no location given, the description is assumed at description.xml on port 80 of the ip.
     */
    public BridgeSearchResult(String bridgeId, String ipAddress) {
        this(bridgeId, ipAddress, "http://" + ipAddress + ":80/description.xml");
    }


    /**
     * Creates a bridge search result from a {@link DatagramPacket}
     *
     * @param data the packet received
     * @return a {@link BridgeSearchResult} with the details; null if fails
     */
    public static BridgeSearchResult fromDatagramPacket(DatagramPacket data) {
        // The ip comes from the packet sender, not from the LOCATION header.
        String address = data.getAddress().getHostAddress();
        // Both keys match case-sensitively, so a header spelled "Location" or "HUE-BRIDGEID"
        // yields null.
        Map<String, String> headers = parseHTTPHeader(
                Arrays.copyOfRange(data.getData(), data.getOffset(), data.getOffset() + data.getLength()));

        if (headers.containsKey("hue-bridgeid") && headers.containsKey("LOCATION")) {
            return new BridgeSearchResult(headers.get("hue-bridgeid"), address, headers.get("LOCATION"));
        } else {
            return null;
        }
    }

    private static Map<String, String> parseHTTPHeader(byte[] data) {
        // Decoded with the platform default charset and split on "\n". Trim removes a trailing
        // "\r" from values, but header names keep their exact spelling.
        String lines = new String(data);

        String[] splits = lines.split("\n");
        int i = 0;
        Map<String, String> headers = new HashMap<>();

        while (i < splits.length && !"\n".equals(splits[i])) {
            String currentLine = splits[i++];
            int separatorIndex = currentLine.indexOf(':');
            if (separatorIndex != -1) {
                headers.put(currentLine.substring(0, separatorIndex), currentLine.substring(separatorIndex + 1).trim());
            }
        }

        return headers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BridgeSearchResult that = (BridgeSearchResult) o;
        // Ids are compared ignoring case.
        return bridgeId.equalsIgnoreCase(that.bridgeId);

    }

    @Override
    public int hashCode() {
        // Case-free like equals, so distinct() merges the upper-case SSDP id with the N-UPnP one.
        return bridgeId.toLowerCase().hashCode();
    }
}
