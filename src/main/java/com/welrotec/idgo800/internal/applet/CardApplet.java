/*
 * Base class for card applets that talk to a card through an ExtendedReader. The constructor
 * checks the card type and reader, and initialize either connects or, on OMAPI and Android ICC
 * readers, hands over the applet AID instead. transmitApdu builds an ApduCommand, sends it through
 * transmitSecure and passes it to receiveResponse. receiveResponse resolves 61xx and 6Cxx status
 * words with follow-up commands. currentCommand holds the latest exchange and is what
 * getStatusWord reads.
 */
package com.welrotec.idgo800.internal.applet;

import com.welrotec.card.core.CardException2;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.LogTag;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.apdu2.ApduCommand;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

public abstract class CardApplet {

    /**
     * ORed into the class byte of follow-up commands and used as CLA by selectApplet2; starts at
     * 0.
     */
    public byte channelBits;
    public LogTag logger;
    public ExtendedReader device;
    protected String appletName;
    public byte[] appletAid;
    public boolean pinPadSupported;
    /**
     * Replaced by every transmitApdu and every fetch command, so after a chain it holds only the
     * last exchange.
     */
    public ApduCommand currentCommand;
    public boolean isOmapiOrIcc;
    protected CardType cardVersion;

	/**
	 * An UNKNOWN card type is rejected before the reader is checked; the applet name and log tag
	 * come from the runtime subclass.
	 */
	public CardApplet(CardType cardType, ExtendedReader device2) {
        if (cardType == CardType.UNKNOWN) {
            throw new IllegalArgumentException("Unknown or unsupported card version");
        }
        cardVersion = cardType;
        if(device2 == null) {
            throw new IllegalArgumentException("device should not be null");
        } else {
            device = device2;
            appletName = this.getClass().getSimpleName();
            logger = new LogTag(this.getClass());
            this.channelBits = (byte) 0;
            return;
        }
	}

	public void initialize() throws GMMException, CardException2 {
        pinPadSupported = false;
        isOmapiOrIcc = false;
        try {
            // A failing read or an empty result leaves pinPadSupported false, because any
            // exception is swallowed.
            pinPadSupported = (device.readFile("READER_PIN_PAD_SUPPORTED")[0] == 1);
        }
        catch (Exception e) {
        }

        if (device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.OMAPI.key) ||
                device.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.ANDROID_ICC.key)) {
            isOmapiOrIcc = true;
        }

        // These reader kinds skip connect and receive the AID through setResponse.
        if (isOmapiOrIcc) {
            device.setResponse(appletAid);
            return;
        }

        device.connect();
	}
	
   public void checkCardState() throws GMMException, CardException2 {
       device.disconnect();
       // The device is always disconnected, but deactivated only when its identifier does not
       // match.
       if (!GmmUtils.matchesReaderIdentifier(device)) {
           device.deactivate();
       }
   }
   
   /**
    * Builds SELECT with INS A4 and P1 04, the caller's P2 and the AID as data, using channelBits
    * as the class byte.
    */
   public final byte[] selectApplet2(byte refCtrl2, byte[] aid) throws GMMException, CardException2 {
       if (logger != null) {
           new StringBuilder("selectApplet(byte refCtrl1 ").append(HexUtil.toHex((byte)0x04))
                   .append(", byte refCtrl2 ").append(HexUtil.toHex(refCtrl2)).append(", byte[] data ")
                   .append(HexUtil.toHex(aid)).append(")");
       }
       return transmitApdu(channelBits, (byte)0xa4, (byte)0x04, refCtrl2, aid);
   }
   
   public short getStatusWord() throws CardException2 {
       // Throws until the first transmitApdu has run.
       if (currentCommand == null) { throw new CardException2("no APDU command is set"); }
       return currentCommand.statusWord;
   }
   
   public final byte[] transmitApdu(byte cla, byte cmd, byte p1, byte p2, byte[] data) throws GMMException {
       byte[] header = {cla, cmd, p1, p2};
       currentCommand = new ApduCommand(header);
       if (data != null && data.length > 0) {
           // Lc is one byte, so data longer than 255 bytes throws before anything is sent; null or
           // empty data sends the header alone.
           if (data.length < 256) {
               currentCommand.setData(data);
           } else {
               throw new GMMException("Data length is above maximum allowed per transaction.");
           }
       }
       // The marked trailing Le byte is left off what goes to the reader.
       byte[] buffer = currentCommand.getDataWithoutLe();
       byte[] result = device.transmitSecure(buffer);
       currentCommand.setResponse(result);
       return receiveResponse();
   }

   public final byte[] receiveResponse() throws GMMException {
       // The loop runs until SW1 is 61. A 6Cxx status resends the command and checks again, and
       // any other status returns at once.
       while ((currentCommand.statusWord >> 8) != 0x61) {
           // OMAPI/ICC readers report pending data as a bare 61xx in the response: fetch it with C2 commands
           if (isOmapiOrIcc && currentCommand.response != null && currentCommand.response.length == 2 && currentCommand.response[0] == 0x61) {
               // Fetched data accumulates here and is trimmed to the collected length before
               // returning.
               byte[] buf = new byte[0x3f60];
               byte[] ret = new byte[] { 0, (byte) 0xc2, 0, 0 };
               ret[0] |= channelBits;
               int len = 0;
               // Continues while SW1, the second-to-last response byte, is 61. Example: bare 61 20
               // sends C2 with expected length 0x20, and a reply of 32 bytes plus 90 00 appends 32
               // bytes and ends the loop.
               while (currentCommand.response != null && currentCommand.response.length >= 2 && currentCommand.response[(currentCommand.response.length - 2)] == 0x61) {
                   int resp = currentCommand.response[(currentCommand.response.length - 1)] & 0xFF;
                   currentCommand = new ApduCommand(ret);
                   currentCommand.setExpectedLength(resp);
                   currentCommand.setResponse(device.transmitRaw(currentCommand.toBytes()));
                   if (currentCommand.response != null) {
                       // The last two bytes, the status word, are left out, so the bare 61xx
                       // itself adds nothing.
                       ByteUtils.copy(currentCommand.response, 0, buf, len, currentCommand.response.length - 2);
                       len += (currentCommand.response.length - 2);
                   }
               }
               byte[] fullResponse = new byte[len];
               ByteUtils.copy(buf, 0, fullResponse, 0, len);
               return fullResponse;
           }
           // Any SW1 other than 61 or 6C returns the stored response as it stands.
           if ((currentCommand.statusWord >> 8) != 0x6C) {
               return currentCommand.response;
           }
           // 6Cxx: resend the command with the length given by the card
           int len = currentCommand.statusWord - 0x6C00;
           currentCommand.setExpectedLength(len);
           currentCommand.setResponse(device.transmitRaw(currentCommand.toBytes()));
       }
       // 61xx: collect the remaining data with GET RESPONSE
       byte[] buf = new byte[0x3f60];
       byte[] ret = new byte[] { 0, (byte)0xc0, 0, 0 };
       ret[0] |= channelBits;
       int len = 0;
       // Unlike the C2 path, the whole stored response of the first command is copied.
       if (currentCommand.response != null) {
           ByteUtils.copy(currentCommand.response, 0, buf, 0, currentCommand.response.length);
           len += currentCommand.response.length;
       }
       while ((currentCommand.statusWord >> 8) == 0x61) {
           // Example: 6110 sends GET RESPONSE (INS C0) with expected length 16, repeating until
           // SW1 is no longer 61.
           int resp = currentCommand.statusWord - 0x6100;
           currentCommand = new ApduCommand(ret);
           currentCommand.setExpectedLength(resp);
           currentCommand.setResponse(device.transmitRaw(currentCommand.toBytes()));
           if (currentCommand.response != null) {
               ByteUtils.copy(currentCommand.response, 0, buf, len, currentCommand.response.length);
               len += currentCommand.response.length;
           }
       }
       byte[] full = new byte[len];
       ByteUtils.copy(buf, 0, full, 0, len);
       return full;
   }
   
}
