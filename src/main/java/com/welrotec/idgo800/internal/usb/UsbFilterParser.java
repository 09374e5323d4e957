package com.welrotec.idgo800.internal.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an XML file similar to the res/xml file specified in the Android manifest. This class enumerates currently attached devices and
 * matches them against the loaded filter criteria.
 */
public class UsbFilterParser {

    /**
     * Parse the filter file and enumerate and return a list of devices matching the filter criteria.
     *
     * @param context      The context used to access the UsbManager.
     * @param resourceName The resource identifier of the filter file.
     * @return A list of devices matching the filter criteria of the filter file.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static List<UsbDevice> loadMatchingDevices(Context context, String resourceName) throws XmlPullParserException, IOException {
        InputStream inputStream = null;
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            List<UsbDevice> matchingDevices = new ArrayList<>();

            try {
                // The path is resolved on the class path through this class, not as an Android
                // resource ID.
                inputStream = UsbFilterParser.class.getResourceAsStream(resourceName);
                XmlPullParser parser = xmlPullParserFactory.newPullParser();
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(inputStream, null);
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // The constructor reads the whole filter document, so every rule is loaded before
                // any device is tested.
                UsbFilterParser usbFilterParser = new UsbFilterParser(parser);

                for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                    if (usbFilterParser.matches(usbDevice)) {
                        matchingDevices.add(usbDevice);
                    }
                }
            } catch (IOException ex) {
                throw ex;
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return matchingDevices;
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Create a new UsbFilterParser from a parser that reads from a filter file.
     *
     * @param parser The parser that reads from the filter file.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private UsbFilterParser(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Only start tags named usb-device create a rule. Because the parser is
            // namespace-aware, the name is the local name, and non-tag events never match.
            if ("usb-device".equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                rules.add(DeviceRule.parse(parser));
            }

            eventType = parser.next();
        }
    }

    /**
     * Determine whether a device matches the filter criteria.
     *
     * @param usbDevice The candidate device.
     * @return True if the device matches the filter criteria; false otherwise.
     */
    private boolean matches(UsbDevice usbDevice) {
        // Rules are alternatives: the first matching rule accepts the device. With no rules, no
        // device matches.
        for (DeviceRule rule : rules) {
            boolean matchingRule = false;

            // -1 means the attribute was absent and matches any value. Vendor and product must
            // match before class, subclass and protocol are checked.
            if ((rule.vendorId == -1 || usbDevice.getVendorId() == rule.vendorId)
                    && (rule.productId == -1 || usbDevice.getProductId() == rule.productId)) {

                matchingRule = true;

                // If the device-level class triple fails, one interface satisfying all three
                // fields is enough. For example, a rule with class 11 matches a device reporting
                // class 0 whose second interface has class 11.
                if (!rule.matches(usbDevice.getDeviceClass(), usbDevice.getDeviceSubclass(), usbDevice.getDeviceProtocol())) {
                    matchingRule = false;

                    // Fall back to matching any of the device's interfaces
                    for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                        UsbInterface usbInterface = usbDevice.getInterface(i);

                        if (rule.matches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(), usbInterface.getInterfaceProtocol())) {
                            matchingRule = true;
                            break;
                        }
                    }
                }
            }

            if (matchingRule) {
                return true;
            }
        }

        return false;
    }

    private final List<DeviceRule> rules = new ArrayList<DeviceRule>();

    /**
     * Represents a set of filter criteria designed to match the same purpose as the attributes of an XML element.
     */
    private static final class DeviceRule {
        /**
         * Create a new DeviceRule.
         */
        private DeviceRule(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.deviceClass = deviceClass;
            this.deviceSubclass = deviceSubclass;
            this.deviceProtocol = deviceProtocol;
        }

        /**
         * Parse a rule from its representation as an XML element.
         *
         * @param parser The parser that reads the filter file.
         * @return A filter rule.
         */
        static DeviceRule parse(XmlPullParser parser) {
            // -1 marks an unset field, so a literal -1 in the file also acts as a wildcard.
            int vendorId = -1;
            int productId = -1;
            int deviceClass = -1;
            int deviceSubclass = -1;
            int deviceProtocol = -1;
            final int attributeCount = parser.getAttributeCount();

            for (int i = 0; i < attributeCount; ++i) {
                String attribute = parser.getAttributeName(i);
                // Every attribute is parsed as a decimal int, including unrecognised ones. Hex or
                // non-numeric text throws NumberFormatException out of loadMatchingDevices.
                int value = Integer.parseInt(parser.getAttributeValue(i));

                if ("vendor-id".equals(attribute)) {
                    vendorId = value;
                } else if ("product-id".equals(attribute)) {
                    productId = value;
                } else if ("class".equals(attribute)) {
                    deviceClass = value;
                } else if ("subclass".equals(attribute)) {
                    deviceSubclass = value;
                } else if ("protocol".equals(attribute)) {
                    deviceProtocol = value;
                }
            }

            return new DeviceRule(vendorId, productId, deviceClass, deviceSubclass, deviceProtocol);
        }

        /**
         * Determine whether the rule matches a set of device attributes.
         */
        final boolean matches(int deviceClass, int deviceSubclass, int deviceProtocol) {
            return (this.deviceClass == -1 || deviceClass == this.deviceClass)
                    && (this.deviceSubclass == -1 || deviceSubclass == this.deviceSubclass)
                    && (this.deviceProtocol == -1 || deviceProtocol == this.deviceProtocol);
        }

        final int vendorId;
        final int productId;

        private final int deviceClass;
        private final int deviceSubclass;
        private final int deviceProtocol;
    }
}
