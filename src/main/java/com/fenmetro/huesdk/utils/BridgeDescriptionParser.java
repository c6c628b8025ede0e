/*
 * Reads a bridge's description XML document into a BridgeData object using an Android pull parser,
 * in a small recursive-descent style. parse moves the parser to the root element, parseRoot walks
 * its children, readBridgeData fills the device fields, readBridgeIcons and readHueIcon build the
 * icon list, and skip discards any element that is not recognised. Every reader starts on its
 * element's start tag and returns with the parser on that element's end tag, which lets each
 * parent loop stop at its own closing tag.
 */
package com.fenmetro.huesdk.utils;

import android.util.Xml;

import com.fenmetro.huesdk.data.HueIcon;
import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BridgeDescriptionParser {

    /**
     * The class has only static methods, and the private constructor keeps instances from being
     * made.
     */
    private BridgeDescriptionParser() {}

    public static BridgeData parse(InputStream input) throws XmlPullParserException, IOException {
        // No charset is passed, so the reader decodes with the platform default charset.
        return parse(new InputStreamReader(input));
    }

    public static BridgeData parse(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        // With namespace processing off, getName returns the raw tag name, so elements are matched
        // by their literal names.
        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        xmlPullParser.setInput(reader);
        // Skips leading whitespace to the root's start tag; the parser throws if non-whitespace
        // text comes first.
        xmlPullParser.nextTag();
        return parseRoot(xmlPullParser);
    }

    private static BridgeData parseRoot(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        BridgeData result = new BridgeData();

        // Throws XmlPullParserException unless the document element is named root.
        xmlPullParser.require(XmlPullParser.START_TAG, null, "root");
        // An END_TAG from next() here can only be root's own end tag, because each child is
        // consumed through its own closing tag.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // The root-level switch compares the lower-cased tag name, and unknown children are
            // skipped whole.
            switch (xmlPullParser.getName().toLowerCase()) {
                case "urlbase":
                    result.setUrlBase(readText(xmlPullParser, "URLBase"));
                    break;
                case "device":
                    readBridgeData(xmlPullParser, result);
                    break;
                default:
                    skip(xmlPullParser);
                    break;
            }
        }
        return result;
    }

    /**
     * The element must hold text directly: an empty element such as <friendlyName></friendlyName>,
     * or one whose first child is a tag, throws IllegalStateException, and text followed by a
     * nested tag fails the final require.
     */
    private static String readText(XmlPullParser xmlPullParser, String tag) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, tag);

        String result = null;
        xmlPullParser.next();
        if (xmlPullParser.getEventType() == XmlPullParser.TEXT) {
            result = xmlPullParser.getText();
            xmlPullParser.next();
        } else {
            throw new IllegalStateException("Cannot find text inside URLBase");
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    private static int readTextAsInt(XmlPullParser xmlPullParser, String tag) throws IOException, XmlPullParserException {
        // Non-numeric text throws NumberFormatException, e.g. "48" gives 48 but "48px" fails.
        return Integer.parseInt(readText(xmlPullParser, tag));
    }

    private static void readBridgeData(XmlPullParser xmlPullParser, BridgeData output) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "device");
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Names here are compared case-sensitively. A repeated element overwrites the earlier
            // value, and for a missing element the setter is never called.
            switch (xmlPullParser.getName()) {
                case "deviceType":
                    output.setDeviceType(readText(xmlPullParser, "deviceType"));
                    break;
                case "friendlyName":
                    output.setFriendlyName(readText(xmlPullParser, "friendlyName"));
                    break;
                case "manufacturer":
                    output.setManufacturer(readText(xmlPullParser, "manufacturer"));
                    break;
                case "manufacturerURL":
                    output.setManufacturerUrl(readText(xmlPullParser, "manufacturerURL"));
                    break;
                case "modelDescription":
                    output.setModelDescription(readText(xmlPullParser, "modelDescription"));
                    break;
                case "modelName":
                    output.setModelName(readText(xmlPullParser, "modelName"));
                    break;
                case "modelNumber":
                    output.setModelNumber(readText(xmlPullParser, "modelNumber"));
                    break;
                case "modelURL":
                    output.setModelUrl(readText(xmlPullParser, "modelURL"));
                    break;
                case "serialNumber":
                    output.setSerialNumber(readText(xmlPullParser, "serialNumber"));
                    break;
                case "UDN":
                    output.setUdn(readText(xmlPullParser, "UDN"));
                    break;
                case "presentationURL":
                    output.setPresentationUrl(readText(xmlPullParser, "presentationURL"));
                    break;
                case "iconList":
                    output.setIcons(readBridgeIcons(xmlPullParser));
                    break;
                default:
                    skip(xmlPullParser);
            }
        }

    }

    private static List<HueIcon> readBridgeIcons(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "iconList");
        List<HueIcon> bridgeIcons = new ArrayList<>();

        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Any child other than icon is skipped, so the list holds only parsed icons and is
            // empty when iconList has none.
            if ("icon".equals(xmlPullParser.getName())) {
                bridgeIcons.add(readHueIcon(xmlPullParser));
            } else {
                skip(xmlPullParser);
            }
        }

        return bridgeIcons;
    }

    private static HueIcon readHueIcon(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "icon");
        // Each icon field is optional, and a field that is not present keeps whatever value the
        // new object starts with.
        HueIcon bridgeIcon = new HueIcon();

        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (xmlPullParser.getName()) {
                case "mimetype":
                    bridgeIcon.setMimeType(readText(xmlPullParser, "mimetype"));
                    break;
                case "height":
                    bridgeIcon.setHeight(readTextAsInt(xmlPullParser, "height"));
                    break;
                case "width":
                    bridgeIcon.setWidth(readTextAsInt(xmlPullParser, "width"));
                    break;
                case "depth":
                    bridgeIcon.setDepth(readTextAsInt(xmlPullParser, "depth"));
                    break;
                case "url":
                    // The text of the url element is stored as the icon's file name.
                    bridgeIcon.setFileName(readText(xmlPullParser, "url"));
                    break;
                default:
                    skip(xmlPullParser);
                    break;
            }
        }

        return bridgeIcon;
    }

    /**
     * Counts nesting depth so that a whole subtree is consumed. For <a><b/></a>, starting at <a>
     * the depth is 1, <b> raises it to 2, its end tag lowers it to 1 and </a> to 0, which leaves
     * the parser on </a>.
     */
    private static void skip(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("Skipping is only available from start tags");
        }
        int depth = 1;
        while (depth != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default: break;
            }
        }
    }
}
