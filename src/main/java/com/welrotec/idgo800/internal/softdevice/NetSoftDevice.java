/*
 * Emulates a smart-card reader in software: APDUs given to transmit are parsed in place instead of
 * being sent to hardware, and each recognised command is forwarded to a CardModule that connect
 * creates. Large requests arrive as chained blocks, which are reassembled into a static buffer
 * before parsing. The reply is built into another static buffer and handed back in blocks of up to
 * 255 bytes through GET RESPONSE exchanges, announced by 61 xx status words. A separate path
 * handles plain VERIFY PIN APDUs padded with 0xFF. connect must run before any command that
 * reaches the card module, and the chain and reply state is static, so all instances share it.
 */
package com.welrotec.idgo800.internal.softdevice;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.QuietLog;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

/**
 * Every method is final. Most reader lifecycle hooks inherited from ExtendedReader do nothing
 * here, and the only per-instance state is cardModule.
 */
public final class NetSoftDevice extends ExtendedReader
{
	/**
	 * Shared by all instances because it is static; setLogger is the only place that replaces it.
	 */
	private static ConditionalLog log=new QuietLog((byte)0);
	
	//constants
	//Network envelope
	public static final byte[] CHAIN_HEADER=			new byte[]{(byte)0x80, (byte)0xC2, (byte)0x00, (byte)0x00};
	/**
	 * Compared against the first four bytes of a five-byte GET RESPONSE; the fifth byte is the
	 * requested block length.
	 */
	public static final byte[] RESPONSE_REQUEST=		new byte[]{(byte)0x00, (byte)0xC0, (byte)0x00, (byte)0x00};
	/**
	 * Includes the length byte, so a matching plain VERIFY PIN is exactly 13 bytes: this header
	 * plus an 8-byte PIN field, with byte 3 used as the role.
	 */
	public static final byte[] VERIFY_PIN_HEADER=		new byte[]{(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x01, (byte)0x08};
	/**
	 * Marks the network envelope. It sits at offset 20 in a first chained block and at offset 9 in
	 * a buffer ready for parsing.
	 */
	public static final byte[] KN_HEADER=				new byte[]{(byte)0x00, (byte)0xC0, (byte)0x4B, (byte)0x4E};
	/**
	 * Expected at offset 5 of every chained block; together with CHAIN_HEADER at offset 0 it
	 * separates chained blocks from single-block envelopes.
	 */
	public static final byte[] CHAIN_TAG=				new byte[]{(byte)0xD8, (byte)0xFF, (byte)0xFF};
	//Command class
	public static final byte[] CMD_GET_ADMIN_PERSONALIZED=	new byte[]{(byte)0xCF, (byte)0xBE};
	/**
	 * Command identifiers are compared with the two bytes at offsets 15 and 16 of the envelope and
	 * must match the sender's values byte for byte.
	 */
	public static final byte[] CMD_GET_USER_PERSONALIZED=	new byte[]{(byte)0xE7, (byte)0x10};
	public static final byte[] CMD_GET_CHALLENGE=			new byte[]{(byte)0xFA, (byte)0x3B};
	public static final byte[] CMD_EXTERNAL_AUTHENTICATE=	new byte[]{(byte)0x24, (byte)0xFE};
	public static final byte[] CMD_CHANGE_REFERENCE_DATA=	new byte[]{(byte)0xE0, (byte)0x8A};
	public static final byte[] CMD_VERIFY_PIN=				new byte[]{(byte)0x50, (byte)0x6B};
	public static final byte[] CMD_GET_TRIES_REMAINING=		new byte[]{(byte)0x6D, (byte)0x08};
	public static final byte[] CMD_GET_MAX_PIN_RETRY=		new byte[]{(byte)0xFE, (byte)0xAB};
	public static final byte[] CMD_IS_AUTHENTICATED=		new byte[]{(byte)0x9B, (byte)0x0B};
	public static final byte[] CMD_LOG_OUT=					new byte[]{(byte)0xC4, (byte)0xE4};
	//Key class
	public static final byte[] CMD_CREATE_CAPI_CONTAINER=	new byte[]{(byte)0x02, (byte)0x34};
	public static final byte[] CMD_DELETE_CAPI_CONTAINER=	new byte[]{(byte)0xF1, (byte)0x52};
	public static final byte[] CMD_GET_CAPI_CONTAINER=		new byte[]{(byte)0x9B, (byte)0x2E};
	public static final byte[] CMD_PRIVATE_KEY_DECRYPT=		new byte[]{(byte)0x61, (byte)0x44};
	public static final byte[] CMD_QUERY_FREE_SPACE=		new byte[]{(byte)0x00, (byte)0xE5};
	public static final byte[] CMD_QUERY_KEY_SIZES=			new byte[]{(byte)0x5E, (byte)0xE4};
	//System class
	public static final byte[] CMD_GET_SERIAL_NUMBER=		new byte[]{(byte)0xD0, (byte)0x17};
	public static final byte[] CMD_GET_VERSION=				new byte[]{(byte)0xDE, (byte)0xEC};
	public static final byte[] CMD_SET_HOST_VERSION=		new byte[]{(byte)0xD9, (byte)0xB1};
	//FileSystem class
	public static final byte[] CMD_CREATE_FILE=				new byte[]{(byte)0xBE, (byte)0xF1};
	public static final byte[] CMD_CREATE_FILE_EX=			new byte[]{(byte)0xDB, (byte)0x01};
	public static final byte[] CMD_CREATE_DIRECTORY=		new byte[]{(byte)0xAC, (byte)0xE9};
	public static final byte[] CMD_WRITE_FILE=				new byte[]{(byte)0xF2, (byte)0x0E};
	public static final byte[] CMD_READ_FILE=				new byte[]{(byte)0x74, (byte)0x4C};
	public static final byte[] CMD_DELETE_FILE=				new byte[]{(byte)0x6E, (byte)0x2B};
	public static final byte[] CMD_DELETE_DIRECTORY=		new byte[]{(byte)0x91, (byte)0x35};
	public static final byte[] CMD_GET_FILES=				new byte[]{(byte)0xE7, (byte)0x2B};
	public static final byte[] CMD_GET_FILE_PROPERTIES=		new byte[]{(byte)0xA0, (byte)0x1B};
	//Extended dispatch class
	public static final byte[] CMD_GET_CHALLENGE_EX=		new byte[]{(byte)0x8F, (byte)0x0B};
	public static final byte[] CMD_AUTHENTICATE_EX=			new byte[]{(byte)0x51, (byte)0x77};
	public static final byte[] CMD_DEAUTHENTICATE_EX=		new byte[]{(byte)0xBD, (byte)0x7B};
	public static final byte[] CMD_CHANGE_AUTHENTICATOR_EX= new byte[]{(byte)0x99, (byte)0x67};
	public static final byte[] CMD_GET_CONTAINER_PROPERTY=	new byte[]{(byte)0x27, (byte)0x9C};
	public static final byte[] CMD_SET_CONTAINER_PROPERTY=	new byte[]{(byte)0x98, (byte)0xD1};
	public static final byte[] CMD_GET_CARD_PROPERTY=		new byte[]{(byte)0x81, (byte)0x87};
	public static final byte[] CMD_SET_CARD_PROPERTY=		new byte[]{(byte)0xB0, (byte)0xE4};
	public static final byte[] CMD_GET_MEMORY=				new byte[]{(byte)0x1D, (byte)0xB4};
	public static final byte[] CMD_FORCE_GARBAGE_COLLECTOR=	new byte[]{(byte)0x3D, (byte)0x38};
	//Reply tags
	public static final byte[] REPLY_HEADER=				new byte[]{(byte)0x00, (byte)0xD2, (byte)0x5D, (byte)0x1C};
	/**
	 * Used instead of REPLY_HEADER only for the file-system error replies built in the exception
	 * handler.
	 */
	public static final byte[] ERROR_HEADER=				new byte[]{(byte)0x00, (byte)0xD5, (byte)0xE6, (byte)0xDB};
	/**
	 * When bytes 4-5 of a finished reply equal this tag, the command answers 90 00 directly and
	 * offers no GET RESPONSE block.
	 */
	public static final byte[] SUCCESS_TAG=					new byte[]{(byte)0xCE, (byte)0x81};
	public static final byte[] TRIES_REPLY_TAG=				new byte[]{(byte)0x61, (byte)0xC0};
	public static final byte[] SPACE_REPLY_TAG=				new byte[]{(byte)0x61, (byte)0xC1};
	public static final byte[] FLAG_REPLY_TAG=				new byte[]{(byte)0x22, (byte)0x27};
	public static final byte[] RETRY_REPLY_TAG=				new byte[]{(byte)0x45, (byte)0xA2};
	public static final byte[] DATA_REPLY_TAG=				new byte[]{(byte)0x45, (byte)0xA3};
	public static final byte[] VERSION_REPLY_TAG=			new byte[]{(byte)0x11, (byte)0x27};
	public static final byte[] LIST_REPLY_TAG=				new byte[]{(byte)0x11, (byte)0x28};
	//Error codes
	public static final byte[] BAD_ARGUMENT_TAG=			new byte[]{(byte)0xAB, (byte)0x8C};
	public static final byte[] NULL_ARGUMENT_TAG=			new byte[]{(byte)0x21, (byte)0x38};
	public static final byte[] OUT_OF_RANGE_TAG=			new byte[]{(byte)0x6B, (byte)0x11};
	public static final byte[] DIR_NOT_FOUND_TAG=			new byte[]{(byte)0x97, (byte)0x5A};
	public static final byte[] FILE_NOT_FOUND_TAG=			new byte[]{(byte)0x07, (byte)0xEB};
	public static final byte[] EXISTS_TAG=					new byte[]{(byte)0xFA, (byte)0xB4};
	public static final byte[] IO_ERROR_TAG=				new byte[]{(byte)0x3B, (byte)0xBE};
	public static final byte[] FILE_EXISTS_TAG=				new byte[]{(byte)0xAA, (byte)0x74};
	public static final byte[] UNAUTHORIZED_TAG=			new byte[]{(byte)0x46, (byte)0x97};
	public static final byte[] NOT_SUPPORTED_TAG=			new byte[]{(byte)0xD4, (byte)0xB0};
	
	/**
	 * Pending reply for GET RESPONSE. Each handled command replaces it, and the final GET RESPONSE
	 * block sets it back to null.
	 */
	private static byte[] replyBuffer=null;
	/**
	 * Read position inside replyBuffer for the next GET RESPONSE block. It indexes the reply, not
	 * chainBuffer.
	 */
	private static int chainOffset=0;
	/**
	 * Size of the next block that GET RESPONSE accepts, kept between 1 and 255 while a reply is
	 * pending. It is also the value echoed in 61 xx and 6C xx status words.
	 */
	private static int chunkLength=0;
	/**
	 * Reassembly buffer for a chained command. The first block allocates it, and later blocks
	 * write into it at the payload offsets they carry.
	 */
	private static byte[] chainBuffer=null;
	/**
	 * Total size of the reassembled command: declared payload length plus 5 header bytes plus 18
	 * envelope bytes. A block whose end reaches this value is treated as the last one.
	 */
	private static int chainLength=0;
	
	/**
	 * Non-null from connect until disconnect; isConnected reports exactly that, and every command
	 * handler dereferences it.
	 */
	private CardModule cardModule;

	/**
	 * Does nothing; all setup happens in connect.
	 */
	@Override
	public final void activate() throws GMMException
	{
		//nothing to do here
	}

	/**
	 * Does nothing; the card module is released only by disconnect.
	 */
	@Override
	public final void deactivate() throws GMMException
	{
		//nothing to do here
	}
	
	/**
	 * Ignores the response bytes and only calls connect, which replaces cardModule with a newly
	 * initialised module.
	 */
	@Override
	public final void setResponse(byte[] response) throws GMMException
	{
		connect();
	}

	/**
	 * The listener is dropped, so no status events are ever delivered.
	 */
	@Override
	public final void setStatusListener(StatusListener listener)
	{
		//not supported, ignore
	}

	/**
	 * Reports the software provider from GMMDiscoveryService as the provider of this reader.
	 */
	@Override
	public final ReaderProvider getReaderProvider()
	{
		return GMMDiscoveryService.getSoftwareProvider();
	}

	/**
	 * Creates a CardModuleSoftPKI and initialises it with the context from IDGoMain. A
	 * CardException2 during init is logged and reported as a GMMException.
	 */
	@Override
	public final void connect() throws GMMException
	{
		//initialize card module
		cardModule=new CardModuleSoftPKI();
		
		try
		{
			cardModule.init(IDGoMain.getContext());
		}
		catch(CardException2 ex)
		{
			log.e("NetSoftDevice","Failed to inintialize CardModule: "+ex.getMessage());
			// The CardException2 detail goes only to the log; callers receive a fixed message.
			throw new GMMException("Reader connection failed!");
		}
	}

	/**
	 * Releases the module if one is present and then always clears the reference, even when
	 * release throws, so isConnected returns false afterwards either way.
	 */
	@Override
	public final void disconnect() throws GMMException
	{
		//release card module
		if(cardModule!=null)
		{
			try
			{
				cardModule.release();
			}
			catch(CardException2 ex)
			{
				// A release failure is logged and swallowed, so disconnect itself never reports
				// it.
				log.e("NetSoftDevice","Failed to release CardModule: "+ex.getMessage());
			}
		}
		
		cardModule=null;		
	}

	@Override
	public final boolean isConnected()
	{
		return (cardModule!=null);
	}

	/**
	 * Returns a fixed ATR, built as a new array on every call, so a caller that modifies it does
	 * not affect later calls.
	 */
	@Override
	public final byte[] getAtr()
	{
		return new byte[]{(byte)0x3b, (byte)0x16, (byte)0x97, (byte)0x41, (byte)0x73, (byte)0x74, (byte)0x72, (byte)0x69, (byte)0x64};
	}
	
	/**
	 * Delegates with a timeout of 3. The two-argument overload treats that as seconds and turns it
	 * into 3000.
	 */
	@Override
	public final byte[] transmit(byte[] apdu) throws GMMException
	{
		log.d("NetSoftDevice","exchangeData(apdu)");
		return transmit(apdu, 3);	//default timeout 3 seconds
	}

	/**
	 * No separate secure channel exists; this is identical to transmit with the default timeout.
	 */
	@Override
	public final byte[] transmitSecure(byte[] apdu) throws GMMException
	{
		return transmit(apdu);
	}

	/**
	 * Raw APDUs go through the same parser, so raw and normal transmissions behave the same.
	 */
	@Override
	public final byte[] transmitRaw(byte[] apdu, int to) throws GMMException
	{
		return transmit(apdu, to);
	}

	/**
	 * Returns either a two-byte status word or, for GET RESPONSE, a data block followed by its
	 * status word. Input is first sorted into a first chained block, a later chained block, or a
	 * complete buffer. Only complete buffers reach the envelope parser, then GET RESPONSE, then
	 * plain VERIFY PIN, tried in that order. Anything else gets 6D 00. Envelope commands never
	 * return data directly: they fill replyBuffer and answer 90 00 or 61 xx.
	 */
	@Override
	public final byte[] transmit(byte[] apdu, int to) throws GMMException
	{
		byte[] response, buffer, command, data, pin, result, reply;
		byte role, number, target, keyspec;
		boolean enabled, kencrypt, msgend;
		String strg;
		int value, length, offset, keytype;
		int[] sizes;
		
		// Values below 1000 are taken as seconds and converted to milliseconds, so 3 becomes 3000
		// while 5000 stays 5000. The result is only logged.
		int timeout=(to<1000)?(to*1000):to;
		
		log.d("NetSoftDevice","exchangeData(apdu, "+timeout+")");	//unused, at the moment
		
		// A null APDU is rejected before any shared chain or reply state is touched.
		if(apdu==null)
		{
			log.v("NetSoftDevice","Invalid APDU!");
			throw new GMMException("Invalid APDU!");
		}
		
		//create 2 byte return value
		response=new byte[2];
			
		//chained APDUs?
		if(apdu.length>22 && startsWith(apdu, 0, CHAIN_HEADER, 4) && startsWith(apdu, 5, CHAIN_TAG, 3) && startsWith(apdu, 20, KN_HEADER, 4))
		{
			// A first block has CHAIN_HEADER at 0, CHAIN_TAG at 5 and KN_HEADER at 20. Bytes 8-11
			// hold the total payload length and bytes 12-15 this block's payload length, both
			// big-endian.
			log.v("NetSoftDevice","Chained APDU 1st block");
			
			//extract length field
			length=readInt(apdu, 8);
			
			// Example: a declared length of 600 gives a 623-byte buffer, made of 5 header bytes,
			// 18 envelope bytes and 600 payload bytes.
			chainLength=length+5+18;
			
			//allocate data buffer
			chainBuffer=new byte[chainLength];
			
			//copy header of first APDU block, clear padding byte
			copyBytes(CHAIN_HEADER, 0, chainBuffer, 0, 4);
			// The parser never reads byte 4. The first block is copied from its offset 16 to
			// offset 5, together with 18 envelope bytes, so KN_HEADER lands at 9, the command at
			// 15-16 and the payload at 23, the same layout as an unchained envelope.
			chainBuffer[4]=(byte)0x00;
			
			//append 1st block to buffer
			copyBytes(apdu, 16, chainBuffer, 5, readInt(apdu,12)+18);		
			
			//return 90 00
			response[0]=(byte)0x90;
			// The first block is only acknowledged; nothing is parsed until the last block has
			// arrived.
			response[1]=(byte)0x00;
			return response;
		}
		else if(apdu.length>16 && startsWith(apdu, 0, CHAIN_HEADER, 4) && startsWith(apdu, 5, CHAIN_TAG, 3))
		{
			// A later block needs an earlier first block, because only the first block allocates
			// chainBuffer. Bytes 8-11 give this block's offset within the payload and bytes 12-15
			// its length. Example: with chainLength 623, a block at offset 300 carrying 300 bytes
			// ends at 623 and triggers parsing, while one ending at 523 is acknowledged with 90
			// 00.
			log.v("NetSoftDevice","Chained APDU...");
			
			//extract data offset of current block
			length=readInt(apdu, 8);
			
			//append current APDU block to buffer
			copyBytes(apdu, 16, chainBuffer, 5+18+length, readInt(apdu,12));
			
			//was this the last APDU block?
			if(5+18+length+readInt(apdu,12)<chainLength)
			{
				//no, return 90 00
				response[0]=(byte)0x90;
				response[1]=(byte)0x00;
				return response;
			}
			
			//allocate buffer and copy unchained data
			buffer=new byte[chainLength];
			// Parsing works on a copy. chainBuffer is left untouched until the next first block
			// replaces it.
			copyBytes(chainBuffer, 0, buffer, 0, chainLength);
			
			log.s("NetSoftDevice", "UNCHAINED APDU: "+buffer.length+" bytes");
		}
		else
		{
			//copy APDU to buffer
			buffer=apdu;
		}
		
		//parse data from network envelope
		if(buffer.length>22 && startsWith(buffer, 0, CHAIN_HEADER, 4) && startsWith(buffer, 9, KN_HEADER, 4))
		{
			//extract command id
			command=new byte[2];
			// An envelope needs more than 22 bytes, CHAIN_HEADER at 0 and KN_HEADER at 9. The two
			// command bytes sit at 15-16, and every handler below reads its arguments starting at
			// offset 23.
			copyBytes(buffer, 15, command, 0, 2);
			
			// Each handler sets replyBuffer. Any exception, whether from the card module or from
			// reading past the end of a short buffer, becomes an error reply in the catch below
			// instead of reaching the caller.
			try
			{
				//handle commands
				if(startsWith(command, 0, CMD_GET_ADMIN_PERSONALIZED, 2))
				{
					log.v("NetSoftDevice", "  - get_AdminPersonalized()");
					
					enabled=cardModule.getAdminPersonalized();
					
					//allocate and populate reply
					replyBuffer=new byte[7];
					// Flag replies are 7 bytes: REPLY_HEADER, FLAG_REPLY_TAG, and a single byte
					// that is 01 for true and 00 for false.
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(FLAG_REPLY_TAG, 0, replyBuffer, 4, 2);
					replyBuffer[6]=(byte)(enabled?0x01:0x00);
				}
				else if(startsWith(command, 0, CMD_GET_USER_PERSONALIZED, 2))
				{
					log.v("NetSoftDevice", "  - get_UserPersonalized()");
					
					enabled=cardModule.getUserPersonalized();
					
					//allocate and populate reply
					replyBuffer=new byte[7];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(FLAG_REPLY_TAG, 0, replyBuffer, 4, 2);
					replyBuffer[6]=(byte)(enabled?0x01:0x00);
				}
				else if(startsWith(command, 0, CMD_GET_CHALLENGE, 2))
				{
					log.v("NetSoftDevice", "  - GetChallenge()");
					
					data=cardModule.getChallenge();
					
					// Data replies are REPLY_HEADER, DATA_REPLY_TAG, a 4-byte big-endian length
					// and the bytes, so an 8-byte challenge gives an 18-byte reply. A null result
					// is sent as length FFFFFFFF with no data.
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}
				}
				else if(startsWith(command, 0, CMD_EXTERNAL_AUTHENTICATE, 2))
				{
					log.v("NetSoftDevice", "  - ExternalAuthenticate()");
					
					//get encrypted challenge from command data
					length=readInt(buffer, 23);
				
					// Request byte strings use the same encoding: a 4-byte big-endian length
					// followed by the bytes. A length of 0, or any length with the top bit set
					// (FFFFFFFF included), fails the length>0 test and leaves the argument null.
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, 27, data, 0, length);
					}
				
					cardModule.externalAuthenticate(data);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_CHANGE_REFERENCE_DATA, 2))
				{
					log.v("NetSoftDevice", "  - ChangeReferenceData()");
					
					// Fields are read in sequence and offset advances past each one. An empty old
					// PIN (length 0) therefore puts the new PIN's length field at 29, while a
					// 4-byte old PIN puts it at 33.
					role=buffer[23];
					number=buffer[24];
					offset=25;
					
					//get old PIN from command data
					length=readInt(buffer, offset);
					offset+=4;
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//get new PIN from command data
					length=readInt(buffer, offset);
					offset+=4;
				
					pin=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						pin=new byte[length];
						copyBytes(buffer, offset, pin, 0, length);
						offset+=length;
					}
				
					//get retry count from command data
					value=readInt(buffer, offset);			
				
					// The trailing int, read right after the new PIN, is passed through as the
					// retry count.
					cardModule.changeReferenceData(role, number, data, pin, value);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_VERIFY_PIN, 2))
				{
					log.v("NetSoftDevice", "  - VerifyPin()");
					
					role=buffer[23];
					
					//get PIN from command data
					length=readInt(buffer, 24);
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, 28, data, 0, length);
					}
				
					cardModule.verifyPin(role, data);
					
					// Clears the local PIN copy once the module has used it.
					ByteUtils.wipe(data);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_GET_TRIES_REMAINING, 2))
				{
					log.v("NetSoftDevice", "  - GetTriesRemaining()");
					
					role=buffer[23];
					
					value=cardModule.getTriesRemaining(role);
					
					//allocate and populate reply
					replyBuffer=new byte[10];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(TRIES_REPLY_TAG, 0, replyBuffer, 4, 2);
					// The count is sent as a 4-byte big-endian int under TRIES_REPLY_TAG, giving a
					// 10-byte reply.
					copyBytes(intToBytes(value), 0, replyBuffer, 6, 4);
				}
				else if(startsWith(command, 0, CMD_GET_MAX_PIN_RETRY, 2))
				{
					log.v("NetSoftDevice", "  - get_MaxPinRetryCounter()");
					
					value=cardModule.getMaxPinRetryCounter();
					
					//allocate and populate reply
					replyBuffer=new byte[7];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(RETRY_REPLY_TAG, 0, replyBuffer, 4, 2);
					// Only the low byte of the counter fits in byte 6 of the 7-byte reply.
					replyBuffer[6]=(byte)value;
				}
				else if(startsWith(command, 0, CMD_IS_AUTHENTICATED, 2))
				{
					log.v("NetSoftDevice", "  - IsAuthenticated()");
					
					role=buffer[23];
					
					enabled=cardModule.isAuthenticated(role);
					
					//allocate and populate reply
					replyBuffer=new byte[7];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(FLAG_REPLY_TAG, 0, replyBuffer, 4, 2);
					replyBuffer[6]=(byte)(enabled?0x01:0x00);
				
				}
				else if(startsWith(command, 0, CMD_LOG_OUT, 2))
				{
					log.v("NetSoftDevice", "  - LogOut()");
					
					role=buffer[23];
					
					cardModule.logOut(role);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_CREATE_CAPI_CONTAINER, 2))
				{
					log.v("NetSoftDevice", "  - CreateCAPIContainer()");
					
					role=buffer[23];
					// Arguments are read in this order: role at 23, a flag at 24 that is true only
					// when the byte equals 01, number at 25, a 4-byte int at 26, then a
					// length-prefixed blob whose length is at 30 and whose data starts at 34.
					enabled=(buffer[24]==0x01);
					number=buffer[25];
					value=readInt(buffer, 26);
					length=readInt(buffer, 30);
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, 34, data, 0, length);
					}
				
					cardModule.createCAPIContainer(role, enabled, number, value, data);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				
				}
				else if(startsWith(command, 0, CMD_DELETE_CAPI_CONTAINER, 2))
				{
					log.v("NetSoftDevice", "  - DeleteCAPIContainer()");
					
					role=buffer[23];
					
					cardModule.deleteCAPIContainer(role);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);			
				}
				else if(startsWith(command, 0, CMD_GET_CAPI_CONTAINER, 2))
				{
					log.v("NetSoftDevice", "  - GetCAPIContainer()");
					
					role=buffer[23];
					
					data=cardModule.getCAPIContainer(role);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}
				}
				else if(startsWith(command, 0, CMD_PRIVATE_KEY_DECRYPT, 2))
				{
					log.v("NetSoftDevice", "  - PrivateKeyDecrypt()");
					
					role=buffer[23];
					number=buffer[24];
					// Both flags are fixed here, so every request is forwarded with 01 and 00
					// whatever the request bytes hold.
					kencrypt=true;
					msgend=false;
					
					//get data from command data
					length=readInt(buffer, 25);
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, 29, data, 0, length);
					}
				
					result=cardModule.privateKeyDecrypt(role, number, (byte)(kencrypt?0x01:0x00), (byte)(msgend?0x01:0x00), data);
					
					if(result==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//left-pad decrypted data to the length of the input data
						length=(data!=null && data.length>result.length)?data.length:result.length;
						
						// When the result is shorter than the input, it is right-aligned in a
						// zero-filled array of the input's length. For example, a 254-byte result
						// from 256 input bytes gets two leading zero bytes. A result that is as
						// long as the input or longer is sent unchanged.
						reply=new byte[length];
						
						copyBytes(result, 0, reply, reply.length-result.length, result.length);
						
						//allocate and populate reply
						replyBuffer=new byte[10+reply.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(reply.length), 0, replyBuffer, 6, 4);
						copyBytes(reply, 0, replyBuffer, 10, reply.length);
					}
				}
				else if(startsWith(command, 0, CMD_QUERY_FREE_SPACE, 2))
				{
					log.v("NetSoftDevice", "  - QueryFreeSpace()");
					
					sizes=cardModule.queryFreeSpace();
					
					// Size lists are REPLY_HEADER, SPACE_REPLY_TAG, a 4-byte count and one 4-byte
					// big-endian int per entry, so three sizes give 22 bytes. A null list is sent
					// as count FFFFFFFF with no entries.
					if(sizes==null)
					{
						//allocate and populate error reply
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(SPACE_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;				
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+(sizes.length*4)];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(SPACE_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(sizes.length), 0, replyBuffer, 6, 4);
						offset=10;
						for(int i=0; i<sizes.length; i++) {
							copyBytes(intToBytes(sizes[i]), 0, replyBuffer, offset, 4);
							offset+=4;
						}
					}
				}
				else if(startsWith(command, 0, CMD_QUERY_KEY_SIZES, 2))
				{
					log.v("NetSoftDevice", "  - QueryKeySizes()");
					
					// Uses the same layout and tag as QueryFreeSpace above.
					sizes=cardModule.queryKeySizes();
					
					if(sizes==null)
					{
						//allocate and populate error reply
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(SPACE_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;				
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+(sizes.length*4)];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(SPACE_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(sizes.length), 0, replyBuffer, 6, 4);
						offset=10;
						for(int i=0; i<sizes.length; i++) {
							copyBytes(intToBytes(sizes[i]), 0, replyBuffer, offset, 4);
							offset+=4;
						}
					}
				}
				else if(startsWith(command, 0, CMD_GET_SERIAL_NUMBER, 2))
				{
					log.v("NetSoftDevice", "  - get_SerialNumber()");
					
					data=cardModule.getSerialNumber();
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}
				}
				else if(startsWith(command, 0, CMD_GET_VERSION, 2))
				{
					log.v("NetSoftDevice", "  - get_Version()");
					
					//fixed version
					strg=new String("7.3.0.0");
					
					//allocate and populate reply
					replyBuffer=new byte[8+strg.length()];
					// The version is a fixed string and is not read from the module. Its length
					// goes in a 2-byte field, so the reply is 8 bytes plus the string's byte
					// count, which is 15 here.
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(VERSION_REPLY_TAG, 0, replyBuffer, 4, 2);
					copyBytes(shortToBytes(strg.getBytes().length), 0, replyBuffer, 6, 2);
					copyBytes(strg.getBytes(), 0, replyBuffer, 8, strg.getBytes().length);
				}
				else if(startsWith(command, 0, CMD_SET_HOST_VERSION, 2))
				{
					
					log.v("NetSoftDevice", "  - SetHostVersion()");
					
					length=readInt(buffer, 23);
					
					// The 4-byte int at offset 23 is passed through unchanged.
					cardModule.setHostVersion(length);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_CREATE_FILE, 2))
				{
					log.v("NetSoftDevice", "  - CreateFile()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					// Names have a 2-byte big-endian length at 23-24, which readUnsignedShort
					// always reads, followed by the name bytes from 25, each cast to a char. A
					// length of 0 or 65535 means no name, and offset then stays at 25.
					length=readUnsignedShort(buffer);
					offset=25;
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
						offset+=length;
					}
				
					//read data length
					length=readInt(buffer, offset);
					offset+=4;
				
					//read data from command data
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//read configuration from command data
					value=readInt(buffer, offset);
				
					// Example: a 4-character name puts the data length at 29, the data at 33, and
					// the trailing configuration int at 33 plus the data length.
					cardModule.createFile(strg, data, value);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_CREATE_FILE_EX, 2))
				{
					log.v("NetSoftDevice", "  - CreateFileEx()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
					offset=25;
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
						offset+=length;
					}
				
					//read data length
					length=readInt(buffer, offset);
					offset+=4;
				
					//read data from command data
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//read second byte string from command data
					length=readInt(buffer, offset);
					offset+=4;
				
					reply=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						reply=new byte[length];
						copyBytes(buffer, offset, reply, 0, length);
					}
				
					// The second length-prefixed byte string follows the data directly and is
					// passed as the third argument.
					cardModule.createFileEx(strg, data, reply);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				
				}
				else if(startsWith(command, 0, CMD_CREATE_DIRECTORY, 2))
				{
					log.v("NetSoftDevice", "  - CreateDirectory()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					//read string length
					length=readUnsignedShort(buffer);
					offset=25;
					
					//read string from command data
					strg=null;
					if(length>0 && length!=65535) {
						strg=String.valueOf(chars, 25, length);
						offset+=length;
					}
				
					//read data length
					length=readInt(buffer, offset);
					offset+=4;
				
					//read data from command data
					data=null;
					if(length>0 && length!=0xFFFFFFFF) {
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
					}
				
					// Same name-then-data layout as CreateFile, without a trailing int.
					cardModule.createDirectory(strg, data);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);		
				}
				else if(startsWith(command, 0, CMD_WRITE_FILE, 2))
				{
					log.v("NetSoftDevice", "  - WriteFile()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
					offset=25;
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
						offset+=length;
					}
				
					//read data length
					length=readInt(buffer, offset);
					offset+=4;
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
					}
				
					cardModule.writeFile(strg, data);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);		
				}
				else if(startsWith(command, 0, CMD_READ_FILE, 2))
				{
					log.v("NetSoftDevice", "  - ReadFile()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
					offset=25;
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
						offset+=length;
					}
					
					//read bytesToRead from command data
					length=readInt(buffer, offset);
				
					// The 4-byte int after the name is the number of bytes to read and is passed
					// unchanged; the result goes back as a data reply.
					data=cardModule.readFile(strg, length);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}			
				}
				else if(startsWith(command, 0, CMD_DELETE_FILE, 2))
				{
					log.v("NetSoftDevice", "  - DeleteFile()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
					}
				
					// Only the name is read; any bytes after it are ignored.
					cardModule.deleteFile(strg);			
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);		
				}
				else if(startsWith(command, 0, CMD_DELETE_DIRECTORY, 2))
				{
					log.v("NetSoftDevice", "  - DeleteDirectory()");
					
					//convert directory name from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
					}
				
					cardModule.deleteDirectory(strg);			
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);		
				}
				else if(startsWith(command, 0, CMD_GET_FILES, 2))
				{
					log.v("NetSoftDevice", "  - GetFiles()");
					
					//convert directory name from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
					}
				
					String[] filenames=cardModule.getFiles(strg);
					
					if(filenames==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(LIST_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						// List replies are sized in a first pass: 2 bytes plus the encoded length
						// of each name. The second pass writes the count, then each name as a
						// 2-byte length followed by its bytes. Example: names "a" and "bc" give
						// 10+3+4=17 bytes. Both passes call getBytes with the default charset, so
						// their lengths agree.
						length=0;
						for(int i=0; i<filenames.length; i++) {
							length+=2;	//string length (2 bytes)
							length+=filenames[i].getBytes().length;	//string
						}
						
						//allocate and populate reply
						replyBuffer=new byte[10+length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(LIST_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(filenames.length), 0, replyBuffer, 6, 4);
						offset=10;
						for(int i=0; i<filenames.length; i++) {
							copyBytes(shortToBytes(filenames[i].getBytes().length), 0, replyBuffer, offset, 2);
							offset+=2;
							copyBytes(filenames[i].getBytes(), 0, replyBuffer, offset, filenames[i].getBytes().length);
							offset+=filenames[i].getBytes().length;
						}
					}
				}
				else if(startsWith(command, 0, CMD_GET_FILE_PROPERTIES, 2))
				{
					log.v("NetSoftDevice", "  - GetFileProperties()");
					
					//convert filename from command data
					char[] chars=toChars(buffer);
					
					length=readUnsignedShort(buffer);
				
					strg=null;
					if(length>0 && length!=65535)
					{
						strg=String.valueOf(chars, 25, length);
					}
				
					data=cardModule.getFileProperties(strg);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}						
				}
				else if(startsWith(command, 0, CMD_GET_CHALLENGE_EX, 2))
				{
					log.v("NetSoftDevice", "  - GetChallengeEx()");
					
					role=buffer[23];
				
					data=cardModule.getChallengeEx(role);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}			
				}
				else if(startsWith(command, 0, CMD_AUTHENTICATE_EX, 2))
				{
					log.v("NetSoftDevice", "  - AuthenticateEx()");
					
					role=buffer[23];
					number=buffer[24];
					
					//read data from command data
					length=readInt(buffer, 25);
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, 29, data, 0, length);
					}
				
					// The module's result replaces the request data in the same variable before
					// the reply is built.
					data=cardModule.authenticateEx(role, number, data);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}
				
				}
				else if(startsWith(command, 0, CMD_DEAUTHENTICATE_EX, 2))
				{
					log.v("NetSoftDevice", "  - DeauthenticateEx()");
					
					role=buffer[23];
					
					cardModule.deauthenticateEx(role);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_CHANGE_AUTHENTICATOR_EX, 2))
				{
					log.v("NetSoftDevice", "  - ChangeAuthenticatorEx()");
					
					role=buffer[23];
					number=buffer[24];
					offset=25;
					
					//read current authenticator from command data
					length=readInt(buffer, offset);
					offset+=4;
				
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//read target role from command data
					target=buffer[offset];
					// A single target role byte sits between the two authenticators, so its
					// position shifts with the length of the first one.
					offset++;
				
					//read new authenticator from command data
					length=readInt(buffer, offset);
					offset+=4;
				
					pin=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						pin=new byte[length];
						copyBytes(buffer, offset, pin, 0, length);
						offset+=length;
					}
				
					//read retry count from command data
					value=readInt(buffer, offset);
				
					cardModule.changeAuthenticatorEx(role, number, data, target, pin, value);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_GET_CONTAINER_PROPERTY, 2))
				{
					log.v("NetSoftDevice", "  - GetContainerProperty()");
					
					role=buffer[23];
					number=buffer[24];
					
					//read flags from command data
					keyspec=buffer[25];
				
					// The argument at 25 is a single flag byte, not a length-prefixed field.
					data=cardModule.getContainerProperty(role, number, keyspec);
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}
				}
				else if(startsWith(command, 0, CMD_SET_CONTAINER_PROPERTY, 2))
				{
					log.v("NetSoftDevice", "  - SetContainerProperty()");
					
					role=buffer[23];
					number=buffer[24];
					// offset starts after the role byte at 23 and the number byte at 24; the flag
					// byte follows the data.
					offset=25;
					
					//read bytesToWrite from command data
					length=readInt(buffer, offset);
					offset+=4;
					
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//read flags from command data
					keytype=0xFF&buffer[offset];
				
					cardModule.setContainerProperty(role, number, data, (byte)keytype);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
				else if(startsWith(command, 0, CMD_GET_CARD_PROPERTY, 2))
				{
					log.v("NetSoftDevice", "  - GetCardProperty()");
					
					role=buffer[23];
					number=buffer[24];
				
					// For roles 00 and 02 the module's bytes are reversed within each 4-byte group
					// before sending. Other roles are sent exactly as returned.
					if(role==0x00 || role==0x02)
					{
						data=cardModule.getCardProperty(role, number);
						
						data=swapWordBytes(data);
					}
					else
					{
						data=cardModule.getCardProperty(role, number);
					}
					
					if(data==null)
					{
						//allocate and populate reply (NULL)
						replyBuffer=new byte[10];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						replyBuffer[6]=(byte)0xFF;
						replyBuffer[7]=(byte)0xFF;
						replyBuffer[8]=(byte)0xFF;
						replyBuffer[9]=(byte)0xFF;
					}
					else
					{
						//allocate and populate reply
						replyBuffer=new byte[10+data.length];
						copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
						copyBytes(DATA_REPLY_TAG, 0, replyBuffer, 4, 2);
						copyBytes(intToBytes(data.length), 0, replyBuffer, 6, 4);
						copyBytes(data, 0, replyBuffer, 10, data.length);
					}			
				}
				else if(startsWith(command, 0, CMD_SET_CARD_PROPERTY, 2))
				{
					log.v("NetSoftDevice", "  - SetCardProperty()");
					
					role=buffer[23];
					// There is no number byte here, so the data length starts at 24 instead of 25.
					// The flag byte after the data is passed as the last argument.
					offset=24;
					
					//read bytesToWrite from command data
					length=readInt(buffer, offset);
					offset+=4;
					
					data=null;
					if(length>0 && length!=0xFFFFFFFF)
					{
						data=new byte[length];
						copyBytes(buffer, offset, data, 0, length);
						offset+=length;
					}
				
					//read flags from command data
					number=buffer[offset];
				
					cardModule.setCardProperty(role, data, number);
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);		
				}
				else if(startsWith(command, 0, CMD_GET_MEMORY, 2))
				{
					log.v("NetSoftDevice", "  - GetMemory()");
					
					value=cardModule.getMemory();
					
					//allocate and populate reply
					replyBuffer=new byte[10];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					// Sent as a 4-byte int under TRIES_REPLY_TAG, the same 10-byte layout as
					// GetTriesRemaining.
					copyBytes(TRIES_REPLY_TAG, 0, replyBuffer, 4, 2);
					copyBytes(intToBytes(value), 0, replyBuffer, 6, 4);
				}
				else if(startsWith(command, 0, CMD_FORCE_GARBAGE_COLLECTOR, 2))
				{
					log.v("NetSoftDevice", "  - ForceGarbageCollector()");
					
					// Returns the plain success reply once the module call completes.
					cardModule.forceGarbageCollector();
					
					//allocate and populate reply
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(SUCCESS_TAG, 0, replyBuffer, 4, 2);
				}
			}
			catch(Exception ex)
			{
				// Errors are matched on the exact exception message. Any message not listed here,
				// including those from malformed input, falls through to the final
				// NOT_SUPPORTED_TAG reply.
				log.e("NetSoftDevice", "Exception: "+ex.toString());
				
				//map exception message to error reply
				if("BadArgument".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(BAD_ARGUMENT_TAG, 0, replyBuffer, 4, 2);
				}
				else if("InvalidContainerIndex".equals(ex.getMessage()))
				{
					// After the tag this reply adds a 2-byte length of 16 and the 16 ASCII bytes
					// of the text, 24 bytes in all.
					replyBuffer=new byte[24];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(BAD_ARGUMENT_TAG, 0, replyBuffer, 4, 2);
					copyBytes(shortToBytes(16), 0, replyBuffer, 6, 2);
					copyBytes("invalid_ctrIndex".getBytes(), 0, replyBuffer, 8, 16);
				}
				else if("NullArgument".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(NULL_ARGUMENT_TAG, 0, replyBuffer, 4, 2);
				}
				else if("OutOfRangeArgument".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(OUT_OF_RANGE_TAG, 0, replyBuffer, 4, 2);
				}
				else if("DirectoryNotFound".equals(ex.getMessage()))
				{
					// File-system errors use ERROR_HEADER instead of REPLY_HEADER.
					replyBuffer=new byte[6];
					copyBytes(ERROR_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(DIR_NOT_FOUND_TAG, 0, replyBuffer, 4, 2);
				}
				else if("FileNotFound".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(ERROR_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(FILE_NOT_FOUND_TAG, 0, replyBuffer, 4, 2);
				}
				else if("DirectoryExists".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(ERROR_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(IO_ERROR_TAG, 0, replyBuffer, 4, 2);
				}
				else if("IO".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(ERROR_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(IO_ERROR_TAG, 0, replyBuffer, 4, 2);
				}
				else if("FileExists".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(ERROR_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(IO_ERROR_TAG, 0, replyBuffer, 4, 2);
				}
				else if("NotSupported".equals(ex.getMessage()))
				{
					// After the tag this reply adds a 2-byte length of 10 and the 10 ASCII bytes
					// of the text, 18 bytes in all.
					replyBuffer=new byte[18];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(NOT_SUPPORTED_TAG, 0, replyBuffer, 4, 2);
					copyBytes(shortToBytes(10), 0, replyBuffer, 6, 2);
					copyBytes("0x80100022".getBytes(), 0, replyBuffer, 8, 10);
				}
				else if("UnauthorizedAccess".equals(ex.getMessage()))
				{
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(UNAUTHORIZED_TAG, 0, replyBuffer, 4, 2);
				}
				else
				{
					// The default for unrecognised messages is a 6-byte reply carrying
					// NOT_SUPPORTED_TAG.
					replyBuffer=new byte[6];
					copyBytes(REPLY_HEADER, 0, replyBuffer, 0, 4);
					copyBytes(NOT_SUPPORTED_TAG, 0, replyBuffer, 4, 2);
				}
			}
			
			//reset read offset of reply
			chainOffset=0;
			
			//return data in 255 byte blocks
			if(replyBuffer==null || replyBuffer.length==0) {
				//no data available
				response[0]=(byte)0x6D;
				// 6D 00 is returned when there is no reply to offer.
				response[1]=(byte)0x00;
			}
			else if(startsWith(replyBuffer, 4, SUCCESS_TAG, SUCCESS_TAG.length)) {
				//no data available
				response[0]=(byte)0x90;
				// A success reply ends the exchange with 90 00 and offers no GET RESPONSE length.
				response[1]=(byte)0x00;
			}
			else {
				//data available
				response[0]=(byte)0x61;
				// 61 xx announces pending data, where xx is the reply length capped at 255: a
				// 600-byte reply announces FF, a 7-byte one announces 07. chainOffset was reset
				// above, so the first GET RESPONSE reads from byte 0.
				if(replyBuffer.length>0xFF) {
					response[1]=(byte)0xFF;
				}
				else {
					response[1]=(byte)replyBuffer.length;
				}
				
				// Records the announced size so GET RESPONSE can check the length requested
				// against it.
				chunkLength=unsignedByte(response[1]);
			}
			
			return response;
		}
		
		//GET RESPONSE: return next block of pending reply
		if(buffer.length==5 && startsWith(buffer, 0, RESPONSE_REQUEST, 4))
		{
			// With no pending reply this branch is skipped, and a 5-byte request then ends as 6D
			// 00 at the bottom.
			if(replyBuffer!=null && replyBuffer.length>0)
			{
				//requested length
				length=unsignedByte(buffer[4]);
				
				// Any other nonzero length gets 6C xx with the announced size, and the read
				// position stays where it was. A length of 0 passes this check but copies nothing,
				// so it only repeats the 61 xx announcement.
				if(length!=chunkLength && length!=0)
				{
					//wrong length, report the available one
					reply=new byte[]{(byte)0x6C, (byte)chunkLength};
				}
				else
				{
					reply=new byte[length+2];
					copyBytes(replyBuffer, chainOffset, reply, 0, length);
					
					// Example: a 600-byte reply is read as 255, 255 and 90 bytes. The first two
					// blocks end in 61 FF and 61 5A; the last ends in 90 00 and clears the pending
					// state.
					if(length==replyBuffer.length-chainOffset)
					{
						//last block
						reply[length]=(byte)0x90;
						reply[length+1]=(byte)0x00;
						replyBuffer=null;
						chainOffset=0;
						chunkLength=0;
					}
					else
					{
						//more data available
						chainOffset+=length;
						if(replyBuffer.length-chainOffset>255) {
							chunkLength=255;
						}
						else {
							chunkLength=replyBuffer.length-chainOffset;
						}
						reply[length]=(byte)0x61;
						reply[length+1]=(byte)chunkLength;
					}
				}
				
				return reply;
			}
		}
		
		//plain VERIFY PIN APDU, PIN padded with 0xFF
		if(buffer.length==13 && startsWith(buffer, 0, VERIFY_PIN_HEADER, 5))
		{
			// Plain VERIFY: byte 3 is the role and the PIN is bytes 5-12 up to the first FF. Four
			// data bytes followed by four FF give a 4-byte PIN; eight non-FF bytes give all 8.
			response[0]=(byte)0x90;
			response[1]=(byte)0x00;
			
			pin=null;
			try
			{
				length=0;
				for(offset=5; offset<13 && buffer[offset]!=(byte)0xFF; offset++) {
					length++;
				}
				
				pin=new byte[length];
				ByteUtils.copy(buffer, 5, pin, 0, length);
				
				cardModule.verifyPin(buffer[3], pin);
			}
			catch(Exception ex)
			{
				// On failure the status becomes 63 followed by the low byte of the remaining
				// tries, for example 63 02. If that lookup also throws, the status is 6D 00.
				try
				{
					//report remaining tries
					response[0]=(byte)0x63;
					response[1]=(byte)cardModule.getTriesRemaining(buffer[3]);
				}
				catch(Exception ex2)
				{
					response[0]=(byte)0x6D;
					response[1]=(byte)0x00;
				}
			}
			
			// Runs on both the success and the failure path before returning.
			ByteUtils.wipe(pin);
			return response;
		}
		
		//unknown instruction
		response[0]=(byte)0x6D;
		response[1]=(byte)0x00;
		return response;
	}
	
	/**
	 * File access through the reader is not offered; always returns null.
	 */
	@Override
	public final byte[] readFile(String file) throws GMMException
	{
		//not supported
		return null;
	}
	
	/**
	 * Ignores its arguments.
	 */
	@Override
	public final void writeFile(String file, byte[] data) throws GMMException
	{
		//not supported
	}
	
	/**
	 * Converts the whole buffer, not just the name, so handlers can index the chars with the same
	 * offsets they use for the bytes.
	 */
	private static char[] toChars(byte in[]) {
		char[] out=new char[in.length];
		for(int i=0; i<in.length; i++) {
			out[i]=(char)in[i];
		}
		return out;
	}
	
	/**
	 * Reads a big-endian 32-bit int from start to start+3. For example, 00 00 01 02 gives 258 and
	 * FF FF FF FF gives -1. Throws ArrayIndexOutOfBoundsException if fewer than four bytes remain.
	 */
	private static int readInt(byte[] in, int start) {
		return unsignedByte(in[start+3]) +
			   (unsignedByte(in[start+2])<<8) +
			   (unsignedByte(in[start+1])<<16) +
			   (unsignedByte(in[start+0])<<24);
	}
	
	/**
	 * Always reads offsets 23-24 as a big-endian unsigned 16-bit value from 0 to 65535; for
	 * example, 01 00 gives 256.
	 */
	private static int readUnsignedShort(byte[] in) {
		return unsignedByte(in[24])+(unsignedByte(in[23])<<8);
	}
	
	/**
	 * Copies forward one byte at a time. An index out of range throws after the earlier bytes have
	 * already been written.
	 */
	private static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int bytesToCopy) {
		for(int i=0; i<bytesToCopy; i++) {
			target[i+targetOffset]=source[i+sourceOffset];
		}
	}
	
	/**
	 * Checks that the first array holds the first length bytes of the second array starting at
	 * offset. An out-of-range index counts as no match, so probing a short array returns false
	 * instead of throwing.
	 */
	private static boolean startsWith(byte[] prefix, int offset, byte[] test, int length) {
		for(int i=0; i<length; i++) {
			try {
				if(prefix[i+offset]!=test[i+0]) return false;
			}
			catch(Exception e) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reverses the byte order inside each 4-byte group, so 0A 0B 0C 0D 0E 0F 10 11 becomes 0D 0C
	 * 0B 0A 11 10 0F 0E. The input length is expected to be a multiple of four.
	 */
	private static byte[] swapWordBytes(byte[] in) {
		byte[] out=new byte[in.length];
		for(int j=0; j<out.length; j+=4) {
			out[j+0]=in[j+3];
			out[j+1]=in[j+2];
			out[j+2]=in[j+1];
			out[j+3]=in[j+0];
		}
		return out;
	}
	
	/**
	 * Stores the result of newLog.clone() for all instances; a null argument leaves the current
	 * logger in place.
	 */
	public static void setLogger(ConditionalLog newLog)
	{
		if(newLog!=null)
			log=(ConditionalLog) newLog.clone();
		
		return;
	}
	
	/**
	 * Maps a signed byte to 0-255: -1 (FF) becomes 255 and 127 stays 127.
	 */
	private static int unsignedByte(byte b) {
        return b<0?b+256:b;
    }
    
    /**
     * Big-endian, four bytes: 258 gives 00 00 01 02 and -1 gives FF FF FF FF, which is how the
     * null-length marker gets its value.
     */
    private static byte[] intToBytes(int num) {
    	return new byte[]{
    		(byte)(num>>24), (byte)(num>>16),
    		(byte)(num>>8), (byte)num
    	};
    }
    
	/**
	 * Keeps only the low 16 bits, big-endian; for example, 16 gives 00 10.
	 */
	private static byte[] shortToBytes(int num) {
		return new byte[]{(byte)(num>>8), (byte)num};
	}
}
