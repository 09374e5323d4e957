package com.welrotec.idgo800.internal.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbFilterParserTest {

    private static UsbDevice device(String name, int vendor, int deviceClass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "i", interfaceClass, 0, 0) });
        return new UsbDevice.Builder(name, vendor, 1, deviceClass, 0, 0, "m", "p", "1",
                new UsbConfiguration[] { configuration }, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void filterMatchesCcidDevicesAndVendorReadersOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice ccid = device("/dev/bus/usb/001/001", 1000, 11, 11);
        UsbDevice ccidInterface = device("/dev/bus/usb/001/002", 1000, 0, 11);
        UsbDevice vendorReader = device("/dev/bus/usb/001/003", 2278, 0xFF, 0xFF);
        UsbDevice storage = device("/dev/bus/usb/001/004", 1000, 0, 8);
        for (UsbDevice d : new UsbDevice[] { ccid, ccidInterface, vendorReader, storage }) {
            shadowOf(usbManager).addOrUpdateUsbDevice(d, true);
        }

        assertEquals(new HashSet<>(Arrays.asList(ccid, ccidInterface, vendorReader)),
                new HashSet<>(UsbFilterParser.loadMatchingDevices(context, "/filter_usb.xml")));
    }
}
