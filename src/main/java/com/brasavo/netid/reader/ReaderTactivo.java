/*
 * Adapts a smartcardio terminal to the reader base class: create() stores the terminal,
 * cardPresent() polls it, cardOpen() connects and records the protocol, and cardSend() transmits
 * command APDUs on the card's basic channel. All methods are synchronized, so mTerminal and mCard
 * change under one lock, and failures are logged and reported as false or null, never thrown.
 */
package com.brasavo.netid.reader;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;

//--------------------------------------------------------------------------------------------------
public class ReaderTactivo extends Reader
{
	//----------------------------------------------------------------------------------------------
	private CardTerminal mTerminal = null;
	private Card         mCard     = null;


	//----------------------------------------------------------------------------------------------
	public ReaderTactivo()
	{
		mManufacturer = "Precise Biometrics";
	}


	//----------------------------------------------------------------------------------------------
	public synchronized int create(CardTerminal terminal, String vendor, String name, int version)
	{
		// Rejects a missing terminal, vendor or name before any state changes, returning 0 without
		// calling super.create(). The vendor argument is checked but not otherwise used.
		if ((terminal == null) || (vendor == null) || (name == null))
			return 0;

		mTerminal = terminal;
		mName     = name;

		// The caller's version is stored in the version field that getVersion() reports, replacing
		// the default 0x0100.
		mVersion  = version;

		return super.create();
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public synchronized boolean cardPresent()
	{
		boolean present = false;

		try
		{
			if (mTerminal != null)
				present = mTerminal.isCardPresent();
		}
		catch (Exception e)
		{
			logError("Card status exception: " + e);
			// Dropping the terminal after a status failure makes later cardPresent() return false
			// and cardOpen() return null until create() supplies a terminal again.
			mTerminal = null;
		}

		return present;
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public synchronized byte[] cardOpen()
	{
		byte[] atr = null;

		String protocol = "";

		try
		{
			if (mTerminal != null)
			{
				// The "*" argument accepts whatever protocol the card and terminal settle on; the
				// result is read back below.
				mCard = mTerminal.connect("*");

				if (mCard != null)
				{
					atr = mCard.getATR().getBytes();

					protocol = mCard.getProtocol();

					// Any protocol string other than "T=1", including "T=0", maps to 0.
					if (protocol.equals("T=1"))
						mProtocol = 1;
					else
						mProtocol = 0;
				}
			}

			logDebug("Card opened (" + protocol + ")");
		}
		catch (Exception e)
		{
			logError("Open card exception: " + e);
			mCard = null;
		}

		return atr;
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public synchronized void cardClose()
	{
		try
		{
			logDebug("Card closed");
		}
		catch (Exception e)
		{
			logError("Close card exception: " + e);
		}

		// Only the reference is cleared; afterwards cardSend() returns null until cardOpen()
		// connects again.
		mCard = null;
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public synchronized byte[] cardSend(byte[] data)
	{
		byte[] rsp = null;

		try
		{
			if (mCard != null)
			{
				// A null data array throws inside checkAPDU() and lands in the catch below, so the
				// call returns null.
				CommandAPDU  cmd = new CommandAPDU(checkAPDU(data));
				rsp = mCard.getBasicChannel().transmit(cmd).getBytes();
			}
		}
		catch (Exception e)
		{
			logError("Card transmit exception: " + e);
		}

		return rsp;
	}


	//-----------------------------------------------------------------------------------------------
	private byte[] checkAPDU(byte[] data)
	{
		// Commands shorter than five bytes are zero-padded to five, so a four-byte header 00 A4 04
		// 00 becomes 00 A4 04 00 00; longer arrays pass through unchanged.
		if (data.length < 5)
		{
			byte[] tmp = new byte[5];

			// Fill up with zeros
			for (int i = 0; i < tmp.length; i++)
			{
				if (i < data.length)
					tmp[i] = data[i];
				else
					tmp[i] = 0;
			}

			data = tmp;
		}

		return data;
	}
}
