/*
 * Implements a card module for a smart-card applet reached through PkiApplet, turning PIN checks,
 * container and key management, RSA private-key use, a small file system and card or container
 * properties into binary requests and parsing the binary replies. Every request starts from the
 * shared BASE_COMMAND template: a two-byte command code is written into bytes 10 and 11, then
 * arguments are appended by copying, each with a length prefix or a 0xFF absent marker. A reply
 * carries a four-byte success status and a two-byte tag, and anything unexpected goes to
 * checkStatus, which always throws a CardException2. Many reads are cached as raw replies in
 * cardStore through CacheManager and parsed again on each hit, so every mutating call first drops
 * the cache keys it could make stale. init must run first: it opens the transport, sets the card
 * id from the serial number and loads stored items from the card's cardcf file.
 */
package com.welrotec.idgo800.internal.cardnet;

import android.content.Context;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CacheManager;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModuleData;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.Digest;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.pki.PkiApplet;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache list, the transport and the signing flag belong to each instance, but BASE_COMMAND and
 * all other byte tables are static, so every instance builds its requests from the same template
 * array.
 */
public final class NetCardModule
        extends BaseCardModule
{
    private static final IDGoLogger.LogChannel LOGGER = IDGoLogger.createLevel(0, "CardModuleNET");

    /**
     * Request template of 18 bytes. The shown code only ever changes bytes 10 and 11, through
     * setCommandCode, and the append helpers copy it instead of growing it. Methods use the array
     * itself, so it always holds the code of the last command built by any instance.
     */
    private static final byte[] BASE_COMMAND = {
            (byte) 0xd8, 0x00, 0x05, 0x6f, 0x00, (byte) 0xc0, 0x4b, 0x4e,
            0x7f, (byte) 0xbd, 0x00, 0x00, 0x00, 0x04, 0x4d, 0x53, 0x43, 0x4d
    };

    /**
     * Two-byte command codes; setCommandCode writes one into BASE_COMMAND at offsets 10 and 11
     * before the arguments are appended.
     */
    private static final byte[] CMD_GET_CHALLENGE = {(byte) 0xfa, 0x3b};
    private static final byte[] CMD_EXTERNAL_AUTHENTICATE = {0x24, (byte) 0xfe};
    private static final byte[] CMD_CHANGE_REFERENCE_DATA = {(byte) 0xe0, (byte) 0x8a};
    private static final byte[] CMD_VERIFY_PIN = {0x50, 0x6b};
    private static final byte[] CMD_GET_TRIES_REMAINING = {0x6d, 0x08};
    private static final byte[] CMD_GET_MAX_PIN_RETRY = {(byte) 0xfe, (byte) 0xab};
    private static final byte[] CMD_IS_AUTHENTICATED = {(byte) 0x9b, 0x0b};
    private static final byte[] CMD_LOG_OUT = {(byte) 0xc4, (byte) 0xe4};
    private static final byte[] CMD_CREATE_CAPI_CONTAINER = {0x02, 0x34};
    private static final byte[] CMD_DELETE_CAPI_CONTAINER = {(byte) 0xf1, 0x52};
    private static final byte[] CMD_GET_CAPI_CONTAINER = {(byte) 0x9b, 0x2e};
    private static final byte[] CMD_PRIVATE_KEY_OP = {0x61, 0x44};
    private static final byte[] CMD_QUERY_FREE_SPACE = {0x00, (byte) 0xe5};
    private static final byte[] CMD_QUERY_KEY_SIZES = {0x5e, (byte) 0xe4};
    private static final byte[] CMD_GET_SERIAL_NUMBER = {(byte) 0xd0, 0x17};
    private static final byte[] CMD_GET_VERSION = {(byte) 0xde, (byte) 0xec};
    private static final byte[] CMD_CREATE_FILE = {(byte) 0xbe, (byte) 0xf1};
    private static final byte[] CMD_CREATE_FILE_EX = {(byte) 0xdb, 0x01};
    private static final byte[] CMD_CREATE_DIRECTORY = {(byte) 0xac, (byte) 0xe9};
    private static final byte[] CMD_WRITE_FILE = {(byte) 0xf2, 0x0e};
    private static final byte[] CMD_READ_FILE = {0x74, 0x4c};
    private static final byte[] CMD_DELETE_FILE = {0x6e, 0x2b};
    private static final byte[] CMD_DELETE_DIRECTORY = {(byte) 0x91, 0x35};
    private static final byte[] CMD_GET_FILES = {(byte) 0xe7, 0x2b};
    private static final byte[] CMD_GET_FILE_PROPERTIES = {(byte) 0xa0, 0x1b};
    private static final byte[] CMD_GET_CHALLENGE_EX = {(byte) 0x8f, 0x0b};
    private static final byte[] CMD_AUTHENTICATE_EX = {0x51, 0x77};
    private static final byte[] CMD_DEAUTHENTICATE_EX = {(byte) 0xbd, 0x7b};
    private static final byte[] CMD_CHANGE_AUTHENTICATOR_EX = {(byte) 0x99, 0x67};
    private static final byte[] CMD_GET_CONTAINER_PROPERTY = {0x27, (byte) 0x9c};
    private static final byte[] CMD_SET_CONTAINER_PROPERTY = {(byte) 0x98, (byte) 0xd1};
    private static final byte[] CMD_GET_CARD_PROPERTY = {(byte) 0x81, (byte) 0x87};
    private static final byte[] CMD_SET_CARD_PROPERTY = {(byte) 0xb0, (byte) 0xe4};
    private static final byte[] CMD_GET_MEMORY = {0x1d, (byte) 0xb4};
    private static final byte[] CMD_FORCE_GC = {0x3d, 0x38};

    /**
     * Bytes 0 to 3 of every successful reply; a reply that lacks them is handed straight to
     * checkStatus by each parser.
     */
    private static final byte[] SUCCESS_STATUS = {0x00, (byte) 0xd2, 0x5d, 0x1c};
    /**
     * Four 0xFF bytes stand for null in both directions: appendOptionalData writes all four in
     * place of a 4-byte length, appendString writes the first two in place of a 2-byte length, and
     * the parsers return null when they find the marker at offset 6.
     */
    private static final byte[] ABSENT_MARKER = {-1, -1, -1, -1};

    /**
     * Tags expected at offsets 4 and 5 after the success status. Each parser accepts only its own
     * tag and gives anything else to checkStatus. Tags are shared: parseIntResponse checks the
     * free-space tag for tries-remaining and memory queries too, and parseIntArrayResponse checks
     * the key-sizes tag for free-space replies as well.
     */
    private static final byte[] EXPECTED_AUTH_RESPONSE = {(byte) 0xce, (byte) 0x81};
    private static final byte[] EXPECTED_FREE_SPACE_RESPONSE = {0x61, (byte) 0xc0};
    private static final byte[] EXPECTED_KEY_SIZES_RESPONSE = {0x61, (byte) 0xc1};
    private static final byte[] EXPECTED_AUTH_STATE_RESPONSE = {0x22, 0x27};
    private static final byte[] EXPECTED_MAX_RETRY_RESPONSE = {0x45, (byte) 0xa2};
    private static final byte[] EXPECTED_PROPERTY_RESPONSE = {0x45, (byte) 0xa3};
    private static final byte[] EXPECTED_VERSION_RESPONSE = {0x11, 0x27};
    private static final byte[] EXPECTED_FILE_LIST_RESPONSE = {0x11, 0x28};

    /**
     * Error tags that checkStatus compares with offsets 4 and 5 of a reply that was not accepted;
     * each maps to one CardException2 error code.
     */
    private static final byte[] ERROR_PATTERN_BAD_ARGUMENT = {(byte) 0xab, (byte) 0x8c};
    private static final byte[] ERROR_PATTERN_NULL_ARGUMENT = {0x21, 0x38};
    private static final byte[] ERROR_PATTERN_ARGUMENT_OUT_OF_RANGE = {0x6b, 0x11};
    private static final byte[] ERROR_PATTERN_DIRECTORY_NOT_FOUND = {(byte) 0x97, 0x5a};
    private static final byte[] ERROR_PATTERN_FILE_NOT_FOUND = {0x07, (byte) 0xeb};
    private static final byte[] ERROR_PATTERN_UNKNOWN = {(byte) 0xfa, (byte) 0xb4};
    private static final byte[] ERROR_PATTERN_FILE_EXISTS = {0x3b, (byte) 0xbe};
    private static final byte[] ERROR_PATTERN_NOT_SUPPORTED = {(byte) 0xaa, 0x74};
    private static final byte[] ERROR_PATTERN_NOT_SUPPORTED_2 = {0x04, (byte) 0x8e};
    private static final byte[] ERROR_PATTERN_UNAUTHORIZED_ACCESS = {0x46, (byte) 0x97};
    private static final byte[] ERROR_PATTERN_PIN_POLICY_BASE = {(byte) 0xd4, (byte) 0xb0};

    /**
     * Ten-byte codes compared with reply bytes 8 to 17 when the PIN-policy error tag is present;
     * each selects one CardException2 error code.
     */
    private static final byte[] PIN_POLICY_NOT_SUPPORTED = {
            0x30, 0x78, 0x38, 0x30, 0x31, 0x30, 0x30, 0x30, 0x32, 0x32
    };
    private static final byte[] PIN_POLICY_1 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x31};
    private static final byte[] PIN_POLICY_2 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x32};
    private static final byte[] PIN_POLICY_3 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x33};
    private static final byte[] PIN_POLICY_4 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x34};
    private static final byte[] PIN_POLICY_5 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x35};
    private static final byte[] PIN_POLICY_6 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x36};
    private static final byte[] PIN_POLICY_7 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x37};
    private static final byte[] PIN_POLICY_8 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x38};
    private static final byte[] PIN_POLICY_9 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x39};
    private static final byte[] PIN_POLICY_10 = {0x30, 0x78, 0x46, 0x46, 0x46, 0x46, 0x30, 0x30, 0x30, 0x41};

    // DigestInfo prefixes for PKCS#1 v1.5 signature padding
    private static final byte[] DIGEST_INFO_PREFIX_MD2 = {
            0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00,
            0x04, 0x10
    };
    private static final byte[] DIGEST_INFO_PREFIX_MD4 = {
            0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x04, 0x05, 0x00,
            0x04, 0x10
    };
    private static final byte[] DIGEST_INFO_PREFIX_MD5 = {
            0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00,
            0x04, 0x10
    };
    private static final byte[] DIGEST_INFO_PREFIX_SHA1 = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };
    private static final byte[] DIGEST_INFO_PREFIX_SHA256 = {
            0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
            0x00, 0x04, 0x20
    };
    private static final byte[] DIGEST_INFO_PREFIX_SHA384 = {
            0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05,
            0x00, 0x04, 0x30
    };
    private static final byte[] DIGEST_INFO_PREFIX_SHA512 = {
            0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05,
            0x00, 0x04, 0x40
    };

    // Internal state
    private PkiApplet transport;
    /**
     * Cache entries handled through CacheManager and keyed by strings such as free_space, version,
     * key_sizes, container_<n>, files_<path>, a file path or <path>_prop; init binds them to the
     * card id.
     */
    private List<CardModuleData> cardStore = new ArrayList<>();
    /**
     * Set by privateKeySign right before it calls privateKeyOperation and cleared by
     * privateKeyDecrypt. While it is false, privateKeyOperation rejects every key id except 1. No
     * other code in this class writes it, so it stays true after a signature until the next
     * decryption.
     */
    private boolean signingAuthorized = false;

    /**
     * Only builds the transport from the reader; no command is sent until init runs.
     */
    public NetCardModule(CardType cardType, ExtendedReader reader)
    {
        super(cardType);
        // Every command in this class goes through this one PkiApplet, by transceive or
        // transceiveWithLe.
        transport = new PkiApplet(cardType, reader);
    }

    /**
     * Rejects a path when any component is longer than 8 characters. Example: "abc/longername1"
     * fails because "longername1" has 11 characters. A null or empty path returns without checks,
     * so callers that later use the path also see it unchecked.
     */
    private static void validateFileName(String path)
            throws CardException2
    {
        if (path == null || path.length() == 0)
        {
            return;
        }
        // Splits on '/' when the path has one and on a backslash otherwise, so "a/b\c" is split
        // only at the slash and "b\c" is measured as one component.
        String[] components = path.split(path.contains("/") ? "/" : "\\\\");
        for (int i = 0; i < components.length; i++)
        {
            if (components[i].length() > 8)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
        }
    }

    /**
     * Writes into the array it is given, which for every caller is BASE_COMMAND itself, so the
     * shared template is changed in place.
     */
    private static void setCommandCode(byte[] cmd, byte[] code)
    {
        cmd[10] = code[0];
        cmd[11] = code[1];
    }

    /**
     * Returns a new array with value appended as four bytes by ByteUtils.writeInt; the input array
     * is left as it was.
     */
    private static byte[] appendInt(byte[] data, int value)
    {
        int dataLen = data.length;
        byte[] result = new byte[dataLen + 4];
        ByteUtils.arraycopy(data, 0, result, 0, dataLen);
        ByteUtils.writeInt(value, result, dataLen);
        return result;
    }

    /**
     * Returns a new array one byte longer. Like every append helper it copies, so BASE_COMMAND
     * keeps its 18 bytes however many arguments are added.
     */
    private static byte[] appendByte(byte[] data, byte b)
    {
        int dataLen = data.length;
        byte[] result = new byte[dataLen + 1];
        ByteUtils.arraycopy(data, 0, result, 0, dataLen);
        result[dataLen] = b;
        return result;
    }

    /**
     * Appends a four-byte length and then the bytes, or the four-byte absent marker when extra is
     * null. This keeps null apart from empty: an empty array adds length 0 and no data. Example: 3
     * bytes of extra make the result 7 bytes longer.
     */
    private static byte[] appendOptionalData(byte[] data, byte[] extra)
    {
        int dataLen = data.length;
        byte[] result;
        if (extra != null)
        {
            result = new byte[dataLen + 4 + extra.length];
            ByteUtils.arraycopy(data, 0, result, 0, dataLen);
            ByteUtils.writeInt(extra.length, result, dataLen);
            ByteUtils.arraycopy(extra, 0, result, dataLen + 4, extra.length);
        }
        else
        {
            result = new byte[dataLen + 4];
            ByteUtils.arraycopy(data, 0, result, 0, dataLen);
            ByteUtils.arraycopy(ABSENT_MARKER, 0, result, dataLen, 4);
        }
        return result;
    }

    /**
     * Appends a two-byte length and then the string's getBytes() result, using str.length() both
     * as the length and as the number of bytes copied. Example: "cardcf" adds 8 bytes. A null
     * string becomes the first two bytes of ABSENT_MARKER.
     */
    private static byte[] appendString(byte[] data, String str)
    {
        int dataLen = data.length;
        byte[] result;
        if (str != null)
        {
            result = new byte[dataLen + 2 + str.length()];
            ByteUtils.arraycopy(data, 0, result, 0, dataLen);
            ByteUtils.arraycopy(ByteUtils.shortToBytes(str.length()), 0, result, dataLen, 2);
            ByteUtils.arraycopy(str.getBytes(), 0, result, dataLen + 2, str.length());
        }
        else
        {
            result = new byte[dataLen + 2];
            ByteUtils.arraycopy(data, 0, result, 0, dataLen);
            ByteUtils.arraycopy(ABSENT_MARKER, 0, result, dataLen, 2);
        }
        return result;
    }

    /**
     * Every branch ends in a throw, so this never returns; callers reach it only once they have
     * decided the reply is not one they accept. A tag that matches none of the listed patterns
     * ends in ErrorCode.Unknown.
     */
    private static void checkStatus(byte[] resp)
            throws CardException2
    {
        if (ByteUtils.regionEquals(ERROR_PATTERN_BAD_ARGUMENT, 0, resp, 4, ERROR_PATTERN_BAD_ARGUMENT.length))
        {
            // A bad-argument or null-argument reply longer than 8 bytes is reported as
            // InvalidContainerIndex rather than by its own code.
            if (resp.length > 8)
            {
                throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
            }
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_NULL_ARGUMENT, 0, resp, 4, ERROR_PATTERN_NULL_ARGUMENT.length))
        {
            if (resp.length > 8)
            {
                throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
            }
            throw new CardException2(CardException2.ErrorCode.NullArgument);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_ARGUMENT_OUT_OF_RANGE, 0, resp, 4, ERROR_PATTERN_ARGUMENT_OUT_OF_RANGE.length))
        {
            throw new CardException2(CardException2.ErrorCode.ArgumentOutOfRange);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_DIRECTORY_NOT_FOUND, 0, resp, 4, ERROR_PATTERN_DIRECTORY_NOT_FOUND.length))
        {
            throw new CardException2(CardException2.ErrorCode.DirectoryNotFound);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_FILE_NOT_FOUND, 0, resp, 4, ERROR_PATTERN_FILE_NOT_FOUND.length))
        {
            throw new CardException2(CardException2.ErrorCode.FileNotFound);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_UNKNOWN, 0, resp, 4, ERROR_PATTERN_UNKNOWN.length))
        {
            throw new CardException2(CardException2.ErrorCode.Unknown);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_FILE_EXISTS, 0, resp, 4, ERROR_PATTERN_FILE_EXISTS.length))
        {
            throw new CardException2(CardException2.ErrorCode.FileExists);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_NULL_ARGUMENT, 0, resp, 4, ERROR_PATTERN_NULL_ARGUMENT.length))
        {
            throw new CardException2(CardException2.ErrorCode.NullArgument);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_NOT_SUPPORTED, 0, resp, 4, ERROR_PATTERN_NOT_SUPPORTED.length))
        {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_NOT_SUPPORTED_2, 0, resp, 4, ERROR_PATTERN_NOT_SUPPORTED_2.length))
        {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        if (ByteUtils.regionEquals(ERROR_PATTERN_UNAUTHORIZED_ACCESS, 0, resp, 4, ERROR_PATTERN_UNAUTHORIZED_ACCESS.length))
        {
            throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
        }
        // PIN-policy errors carry a 10-byte code at offset 8, so only an 18-byte reply is
        // examined. Any other length, or a code matching none of the table, gives
        // ErrorCode.Unknown.
        if (ByteUtils.regionEquals(ERROR_PATTERN_PIN_POLICY_BASE, 0, resp, 4, ERROR_PATTERN_PIN_POLICY_BASE.length))
        {
            if (resp.length == 18)
            {
                if (ByteUtils.regionEquals(PIN_POLICY_NOT_SUPPORTED, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.NotSupported);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_1, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy1);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_2, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy2);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_3, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy3);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_4, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy4);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_5, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy5);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_6, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy6);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_7, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy7);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_8, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy8);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_9, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy9);
                }
                if (ByteUtils.regionEquals(PIN_POLICY_10, 0, resp, 8, 10))
                {
                    throw new CardException2(CardException2.ErrorCode.PinPolicy10);
                }
            }
            throw new CardException2(CardException2.ErrorCode.Unknown);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Unmapped error: ");
        sb.append(HexUtil.toHex(resp));
        throw new CardException2(CardException2.ErrorCode.Unknown);
    }

    /**
     * Returns normally only when the reply has the success status and the EXPECTED_AUTH_RESPONSE
     * tag. Every command without a result value is checked against this tag; any other reply makes
     * checkStatus throw.
     */
    private static void checkResponse(byte[] resp)
            throws CardException2
    {
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_AUTH_RESPONSE, 0, resp, 4, EXPECTED_AUTH_RESPONSE.length))
        {
            checkStatus(resp);
        }
    }

    /**
     * After the status and tag checks, returns the four-byte integer that ByteUtils.readInt reads
     * at offset 6.
     */
    private static int parseIntResponse(byte[] resp)
            throws CardException2
    {
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_FREE_SPACE_RESPONSE, 0, resp, 4, EXPECTED_FREE_SPACE_RESPONSE.length))
        {
            checkStatus(resp);
        }
        return ByteUtils.readInt(resp, 6);
    }

    /**
     * Reply layout: a count at offset 6, then that many four-byte integers from offset 10.
     * Example: count 2 puts the values at offsets 10 and 14. The absent marker at offset 6 gives
     * null instead of an empty array.
     */
    private static int[] parseIntArrayResponse(byte[] resp)
            throws CardException2
    {
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_KEY_SIZES_RESPONSE, 0, resp, 4, EXPECTED_KEY_SIZES_RESPONSE.length))
        {
            checkStatus(resp);
        }
        if (ByteUtils.regionEquals(resp, 6, ABSENT_MARKER, 0, 4))
        {
            return null;
        }
        int count = ByteUtils.readInt(resp, 6);
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
        {
            result[i] = ByteUtils.readInt(resp, (i * 4) + 10);
        }
        return result;
    }

    /**
     * Reply layout: a four-byte length at offset 6 and the data from offset 10. The result is
     * always a new array, so callers can change it without touching the raw reply kept in the
     * cache. The absent marker at offset 6 gives null.
     */
    private static byte[] parseByteResponse(byte[] resp)
            throws CardException2
    {
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_PROPERTY_RESPONSE, 0, resp, 4, EXPECTED_PROPERTY_RESPONSE.length))
        {
            checkStatus(resp);
        }
        if (ByteUtils.regionEquals(resp, 6, ABSENT_MARKER, 0, 4))
        {
            return null;
        }
        int len = ByteUtils.readInt(resp, 6);
        byte[] result = new byte[len];
        ByteUtils.arraycopy(resp, 10, result, 0, len);
        return result;
    }

    /**
     * Reply layout: a two-byte length at offset 6 and the text from offset 8, read by
     * HexUtil.readString. Two 0xFF bytes at offset 6 give null.
     */
    private static String parseStringResponse(byte[] resp)
            throws CardException2
    {
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_VERSION_RESPONSE, 0, resp, 4, EXPECTED_VERSION_RESPONSE.length))
        {
            checkStatus(resp);
        }
        if (ByteUtils.regionEquals(resp, 6, ABSENT_MARKER, 0, 2))
        {
            return null;
        }
        return HexUtil.readString(resp, 8, ByteUtils.readShort(resp, 6));
    }

    /**
     * Reply layout: a count at offset 6, then from offset 10 one two-byte length and its text per
     * entry. Example: count 2 with lengths 3 and 4 reads a length at 10, text at 12 to 14, a
     * length at 15 and text at 17 to 20.
     */
    private static String[] parseStringArrayResponse(byte[] resp)
            throws CardException2
    {
        String[] result;
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_FILE_LIST_RESPONSE, 0, resp, 4, EXPECTED_FILE_LIST_RESPONSE.length))
        {
            checkStatus(resp);
        }
        if (ByteUtils.regionEquals(resp, 6, ABSENT_MARKER, 0, 4))
        {
            result = null;
        }
        else
        {
            int count = ByteUtils.readInt(resp, 6);
            result = new String[count];
            int pos = 10;
            for (int i = 0; i < count; i++)
            {
                int strLen = ByteUtils.readShort(resp, pos);
                pos += 2;
                result[i] = HexUtil.readString(resp, pos, strLen);
                pos += strLen;
            }
        }
        return result;
    }


    //
    // ==== Abstracted APIs ====
    //

    @Override
    public final void init(Context context)
            throws CardException2
    {
        // Order matters: the transport must be open before getSerialNumber sends its command, and
        // the card id must be set before loadItems stores items under it. Every failure, including
        // one that is already a CardException2, is passed through CardException2.fromException.
        super.init(context);
        try
        {
            transport.initialize();
            CacheManager.initStorage2(context);
            // init is the only place here that sets a card id, so until it has run, writeFile
            // passes whatever CacheManager holds to saveCardData.
            CacheManager.setCardId(cardStore, getSerialNumber());
            CacheManager.loadItems(cardStore, CacheManager.getCardId(cardStore), readFile("cardcf", 0));
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
    }

    /**
     * Clears the card id in cardStore and then asks the transport for the card state; no cache
     * entries are removed here.
     */
    @Override
    public final void release()
            throws CardException2
    {
        super.release();
        try
        {
            CacheManager.setCardId(cardStore, (byte[]) null);
            CacheManager.doNothing();
            transport.checkCardState();
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
    }

    /**
     * Sends the template with no arguments and returns the payload from parseByteResponse, or null
     * when the card answers with the absent marker.
     */
    @Override
    public final byte[] getChallenge()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_CHALLENGE);
        byte[] response;
        try
        {
            response = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        return parseByteResponse(response);
    }

    /**
     * The response goes out as an optional-data field, so a null response is sent as the absent
     * marker instead of failing before any I/O.
     */
    @Override
    public final void externalAuthenticate(byte[] response)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_EXTERNAL_AUTHENTICATE);
        byte[] data = appendOptionalData(cmd, response);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    /**
     * Request layout after the template: pinFlag, pinType, then oldPin and newPin each as length
     * plus bytes or the marker, then pinLength as four bytes.
     */
    @Override
    public final void changeReferenceData(byte pinFlag, byte pinType,
            byte[] oldPin, byte[] newPin, int pinLength)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_CHANGE_REFERENCE_DATA);
        byte[] data = appendInt(
                appendOptionalData(
                        appendOptionalData(
                                appendByte(
                                        appendByte(cmd, pinFlag),
                                        pinType),
                                oldPin),
                        newPin),
                pinLength);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    /**
     * A null pinValue selects the reader's PIN pad. On that path the reply is never passed to
     * checkResponse; the result is decided by a status word instead.
     */
    @Override
    public final void verifyPin(byte pinType, byte[] pinValue)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;

        byte[] dummyResp;
        try
        {
            if (pinValue == null)
            {
                dummyResp = transport.startPinPadInput(pinType);

                short sw;
                try
                {
                    sw = transport.getStatusWord();
                }
                catch (com.welrotec.card.core.CardException2 ex)
                {
                    // When the transport cannot supply a status word, a two-byte PIN-pad reply is
                    // read as the status word. Any other reply rethrows. The inner catch names a
                    // different, fully qualified CardException2 class from the imported one, and
                    // the rethrow sits inside the outer try, so fromException wraps it.
                    if (dummyResp != null && dummyResp.length == 2)
                    {
                        sw = (short) ByteUtils.readShort(dummyResp, 0);
                    }
                    else
                    {
                        throw ex;
                    }
                }

                // checkStatusWord is inherited. Whatever it throws is also caught by the outer
                // catch and passed through fromException.
                this.checkStatusWord(sw);

                return;
            }

            // Keyboard path layout: pinType as one byte, then the PIN as length plus bytes.
            setCommandCode(cmd, CMD_VERIFY_PIN);
            byte[] data = appendOptionalData(
                    appendByte(cmd, pinType),
                    pinValue);
            dummyResp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }

        checkResponse(dummyResp);
    }

    /**
     * The count is parsed by parseIntResponse, so the reply must carry the
     * EXPECTED_FREE_SPACE_RESPONSE tag checked there. The value is read from the card each time
     * and never cached.
     */
    @Override
    public final int getTriesRemaining(byte pinType)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_TRIES_REMAINING);
        byte[] data = appendByte(cmd, pinType);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        return parseIntResponse(resp);
    }

    /**
     * Returns the single byte at offset 6 once the success status and the max-retry tag are
     * present; the value is not cached.
     */
    @Override
    public final byte getMaxPinRetryCounter()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_MAX_PIN_RETRY);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_MAX_RETRY_RESPONSE, 0, resp, 4, EXPECTED_MAX_RETRY_RESPONSE.length))
        {
            checkStatus(resp);
        }
        return resp[6];
    }

    /**
     * True only when byte 6 is exactly 1; any other value, including other non-zero values, gives
     * false.
     */
    @Override
    public final boolean isAuthenticated(byte pinType)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_IS_AUTHENTICATED);
        byte[] data = appendByte(cmd, pinType);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        if (!ByteUtils.regionEquals(SUCCESS_STATUS, 0, resp, 0, SUCCESS_STATUS.length))
        {
            checkStatus(resp);
        }
        else if (!ByteUtils.regionEquals(EXPECTED_AUTH_STATE_RESPONSE, 0, resp, 4, EXPECTED_AUTH_STATE_RESPONSE.length))
        {
            checkStatus(resp);
        }
        return resp[6] == 1;
    }

    /**
     * Temporary cache entries are removed before the command is sent, so they are gone even when
     * the card rejects the log-out or the transport fails.
     */
    @Override
    public final void logOut(byte pinType)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        CacheManager.removeTemporaryItems(cardStore);
        setCommandCode(cmd, CMD_LOG_OUT);
        byte[] data = appendByte(cmd, pinType);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    /**
     * Key sizes are checked only for containers that are not signature containers: 512 to 2048 in
     * steps of 128. So 1024 passes and 1000 fails, since 1000 % 128 is 104. For signature
     * containers any size goes to the card unchecked.
     */
    @Override
    public final void createCAPIContainer(byte containerIndex,
            boolean isSignature, byte authFlag,
            int keySize, byte[] publicKeyData)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        if (!isSignature)
        {
            if (keySize < 512
                    || keySize > 2048
                    || keySize % 128 != 0)
            {
                throw new CardException2(CardException2.ErrorCode.NotSupported);
            }
        }
        // Cache entries the new container could make stale are dropped before the request, whether
        // or not the card then succeeds. The prefix is matched on decimal text, so index 1 also
        // clears keys that continue with more digits, such as those of container 10.
        CacheManager.removeItem(cardStore,
                "container_" + String.valueOf(containerIndex));
        CacheManager.removeItemsWithPrefix(cardStore,
                "container_property_" + String.valueOf(containerIndex));
        // The card_property_0 prefix covers every cached type 0 card property, which
        // getCardProperty keys as card_property_0 followed by the index.
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");
        setCommandCode(cmd, CMD_CREATE_CAPI_CONTAINER);

        // The isSignature flag is appended by hand as 1 or 0, giving the same layout appendByte
        // would.
        byte[] data = appendByte(cmd, containerIndex);
        int dLen = data.length;
        byte[] inflated = new byte[dLen + 1];
        ByteUtils.arraycopy(data, 0, inflated, 0, dLen);
        inflated[dLen] = (byte) (isSignature ? 1 : 0);

        // Remaining layout: authFlag byte, keySize as four bytes, and the public key data as
        // length plus bytes or the absent marker.
        byte[] payload = appendOptionalData(
                appendInt(
                        appendByte(inflated, authFlag),
                        keySize),
                publicKeyData);
        byte[] resp;
        try
        {
            // Sent with transceiveWithLe and the value 60, where most commands here use plain
            // transceive.
            resp = transport.transceiveWithLe(payload, 60);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    /**
     * Clears the same cache keys as createCAPIContainer, likewise before the card has answered.
     */
    @Override
    public final void deleteCAPIContainer(byte containerIndex)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        CacheManager.removeItem(cardStore,
                "container_" + String.valueOf(containerIndex));
        CacheManager.removeItemsWithPrefix(cardStore,
                "container_property_" + String.valueOf(containerIndex));
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");
        setCommandCode(cmd, CMD_DELETE_CAPI_CONTAINER);
        byte[] data = appendByte(cmd, containerIndex);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    /**
     * The raw reply is cached rather than the parsed payload, so each hit runs parseByteResponse
     * again and yields a new array. The stored status decides what later hits return or throw.
     */
    @Override
    public final byte[] getCAPIContainer(byte containerIndex)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        int cacheIdx = CacheManager.indexOfItem(cardStore,
                "container_" + String.valueOf(containerIndex));
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore,
                    "container_" + String.valueOf(containerIndex));
            return parseByteResponse(cachedData);
        }
        setCommandCode(cmd, CMD_GET_CAPI_CONTAINER);
        byte[] data = appendByte(cmd, containerIndex);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        // Both entries are written before the reply is parsed, so they are stored even when
        // parseByteResponse then throws.
        CacheManager.putItem(cardStore,
                "container_" + String.valueOf(containerIndex), resp, false);
        // Also stored as container property type 0, index 0: the same key getContainerProperty
        // builds for (containerIndex, 0, 0). Each method can therefore answer the other from
        // cache.
        CacheManager.putItem(cardStore,
                "container_property_" + String.valueOf(containerIndex) + "00",
                resp, false);
        return parseByteResponse(resp);
    }

    /**
     * Shared by decryption and signing. It checks the arguments, sends container index, key id and
     * input, then unwraps the payload by paddingMode: 2 strips a type 2 block and 1 strips leading
     * zero bytes.
     */
    private byte[] privateKeyOperation(byte containerIndex, byte keyId,
            byte paddingMode, byte hashAlgo, byte[] inputData)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        // Key ids other than 1 are only accepted when called from privateKeySign
        if (keyId != 1)
        {
            if (!this.signingAuthorized)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
        }

        // paddingMode 8 is refused as unsupported and only 1 or 2 reach the card. hashAlgo must be
        // 0; privateKeySign always passes 0 after building its own padded block.
        if (paddingMode == 8)
        {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        if (paddingMode != 1 && paddingMode != 2)
        {
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }
        if (hashAlgo != 0)
        {
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }

        setCommandCode(cmd, CMD_PRIVATE_KEY_OP);
        // Layout: container index byte, key id byte, then the input as length plus bytes or the
        // absent marker.
        byte[] data = appendOptionalData(
                appendByte(
                        appendByte(cmd, containerIndex),
                        keyId),
                inputData);
        byte[] resp;
        try
        {
            resp = transport.transceiveWithLe(data, 10);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        // Padding is removed from this parsed copy only; the card reply itself is not kept or
        // cached.
        byte[] payload = parseByteResponse(resp);

        // Strip PKCS#1 v1.5 type 2 padding: 00 || 02 || PS || 00 || message
        if (paddingMode == 2 && payload[0] == 0x00 && payload[1] == 0x02)
        {
            byte[] buf = new byte[payload.length];
            ByteUtils.arraycopy(payload, 0, buf, 0, buf.length);
            // The do-while increments before it tests, so the first byte checked for the zero
            // separator is index 3. Example: 00 02 AA BB 00 11 22 stops at i = 4 and returns the
            // two bytes 11 22.
            int i = 2;
            do
            {
                i++;
            }
            while (buf[i] != 0);
            byte[] shrunk = new byte[buf.length - i - 1];
            ByteUtils.arraycopy(buf, i + 1, shrunk, 0, shrunk.length);
            payload = shrunk;
        }

        // Same padding without the leading zero byte: 02 || PS || 00 || message
        else if (paddingMode == 2 && payload[0] == 0x02)
        {
            byte[] buf = new byte[payload.length];
            ByteUtils.arraycopy(payload, 0, buf, 0, buf.length);
            // Starting at 1 makes index 2 the first byte tested. Example: 02 AA 00 33 stops at i =
            // 2 and returns the single byte 33.
            int i = 1;
            do
            {
                i++;
            }
            while (buf[i] != 0);
            byte[] shrunk = new byte[buf.length - i - 1];
            ByteUtils.arraycopy(buf, i + 1, shrunk, 0, shrunk.length);
            payload = shrunk;
        }

        // Raw mode: drop leading zero bytes
        if (paddingMode == 1 && payload[0] == 0x00)
        {
            byte[] buf = new byte[payload.length];
            ByteUtils.arraycopy(payload, 0, buf, 0, buf.length);
            // Removes every leading zero, not only the first. Example: 00 00 5A stops at i = 2 and
            // returns 5A. This step applies only in mode 1 and the branches above only in mode 2,
            // so at most one unwrapping happens per call.
            int i = 0;
            do
            {
                i++;
            }
            while (buf[i] == 0);
            byte[] shrunk = new byte[buf.length - i];
            ByteUtils.arraycopy(buf, i, shrunk, 0, shrunk.length);
            payload = shrunk;
        }

        return payload;
    }

    /**
     * Clears signingAuthorized first, so a decryption can only use key id 1, even right after a
     * signature.
     */
    @Override
    public final byte[] privateKeyDecrypt(byte containerIndex, byte keyId,
            byte paddingMode, byte hashAlgo, byte[] inputData)
            throws CardException2
    {
        this.signingAuthorized = false;
        return privateKeyOperation(containerIndex, keyId, paddingMode, hashAlgo, inputData);
    }

    /**
     * Only paddingMode 2 is accepted; 4 is reported as unsupported. The method builds the PKCS#1
     * v1.5 type 1 block itself and passes it to privateKeyOperation with paddingMode 1 and
     * hashAlgo 0, so the result only has leading zeros stripped.
     */
    @Override
    public final byte[] privateKeySign(byte containerIndex, byte keySpec,
            byte paddingMode, byte alg, byte[] data)
            throws CardException2
    {
        if (paddingMode == 4)
        {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        if (paddingMode != 2)
        {
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }

        byte[] digestInfo;
        // alg selects the DigestInfo prefix and the digest length it demands: 16 bytes for 1 to 3,
        // 20 for 4, 32 for 5, 48 for 6 and 64 for 7. Case 0 copies the data unchanged, with no
        // length check, for callers that pass a ready DigestInfo.
        switch (alg)
        {
        case 0:
            digestInfo = new byte[data.length];
            ByteUtils.arraycopy(data, 0, digestInfo, 0, data.length);
            break;
        case 1:
            if (data.length != 16)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_MD2.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_MD2, 0, digestInfo, 0, DIGEST_INFO_PREFIX_MD2.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_MD2.length, data.length);
            break;
        case 2:
            if (data.length != 16)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_MD4.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_MD4, 0, digestInfo, 0, DIGEST_INFO_PREFIX_MD4.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_MD4.length, data.length);
            break;
        case 3:
            if (data.length != 16)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_MD5.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_MD5, 0, digestInfo, 0, DIGEST_INFO_PREFIX_MD5.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_MD5.length, data.length);
            break;
        case 4:
            if (data.length != 20)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_SHA1.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_SHA1, 0, digestInfo, 0, DIGEST_INFO_PREFIX_SHA1.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_SHA1.length, data.length);
            break;
        case 5:
            if (data.length != 32)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_SHA256.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_SHA256, 0, digestInfo, 0, DIGEST_INFO_PREFIX_SHA256.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_SHA256.length, data.length);
            break;
        case 6:
            if (data.length != 48)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_SHA384.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_SHA384, 0, digestInfo, 0, DIGEST_INFO_PREFIX_SHA384.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_SHA384.length, data.length);
            break;
        case 7:
            if (data.length != 64)
            {
                throw new CardException2(CardException2.ErrorCode.BadArgument);
            }
            digestInfo = new byte[DIGEST_INFO_PREFIX_SHA512.length + data.length];
            ByteUtils.arraycopy(DIGEST_INFO_PREFIX_SHA512, 0, digestInfo, 0, DIGEST_INFO_PREFIX_SHA512.length);
            ByteUtils.arraycopy(data, 0, digestInfo, DIGEST_INFO_PREFIX_SHA512.length, data.length);
            break;
        default:
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }

        // The container record, taken from the cache when present, is walked as tagged blocks to
        // learn key sizes. Tag 3 is a three-byte block whose third byte sets keyType. Tag 1 is
        // skipped by its length byte plus 2. Tag 2 holds a key whose size is its length byte times
        // 16. Any other tag ends the walk.
        byte[] containerData = getCAPIContainer(containerIndex);
        int modulusLen = 0;
        int exchangeKeyLen = 0;
        byte keyType = 0;
        for (int i = 0; i < containerData.length;)
        {
            if (containerData[i] == 3)
            {
                keyType = containerData[i + 2];
                i += 3;
            }
            else if (containerData[i] == 1)
            {
                i += containerData[i + 1] + 2;
            }
            else if (containerData[i] == 2)
            {
                if (keyType == 2)
                {
                    // The length byte counts 16-byte units, so 0x10 gives 256 bytes, a 2048-bit
                    // modulus. A tag 2 block that follows a tag 3 block with keyType 2 sets
                    // modulusLen; under any other keyType it sets exchangeKeyLen.
                    modulusLen = ((int) containerData[i + 1]) << 4;
                    i += modulusLen + 2;
                }
                else
                {
                    exchangeKeyLen = ((int) containerData[i + 1]) << 4;
                    i += exchangeKeyLen + 2;
                }
            }
            else
            {
                break;
            }
        }

        // keySpec 1 pads to the exchange key's size and 2 to the signature key's size. Values 3 to
        // 8 are unsupported and anything else is a bad argument.
        if (keySpec == 0x01)
        {
            modulusLen = exchangeKeyLen;
        }
        else if (keySpec != 0x02)
        {
            if (keySpec >= 3 && keySpec <= 8)
            {
                throw new CardException2(CardException2.ErrorCode.NotSupported);
            }
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }

        // Builds 00 01 FF..FF 00 DigestInfo in modulusLen bytes. The loop stops one byte before
        // the DigestInfo, which leaves the zero separator. Example: modulusLen 256 and a SHA-256
        // DigestInfo of 19 + 32 = 51 bytes give FF at 2..203, 00 at 204 and the DigestInfo at
        // 205..255.
        byte[] paddedInput = new byte[modulusLen];
        ByteUtils.fill(paddedInput, 0, (byte) 0x00, paddedInput.length);
        paddedInput[0] = 0x00;
        paddedInput[1] = 0x01;
        for (int j = 2; j < modulusLen - digestInfo.length - 1; j++)
        {
            paddedInput[j] = (byte) 0xFF;
        }
        ByteUtils.arraycopy(digestInfo, 0, paddedInput, modulusLen - digestInfo.length, digestInfo.length);

        // Set right before the call so that privateKeyOperation accepts keySpec 2 as the key id;
        // paddingMode 1 means the reply only loses its leading zeros.
        this.signingAuthorized = true;
        return privateKeyOperation(containerIndex, keySpec,
                (byte) 1, (byte) 0, paddedInput);
    }

    /**
     * Always throws NotSupported without contacting the card.
     */
    @Override
    public final byte[] constructDHAgreement(byte arg0, byte[] arg1, byte[] arg2)
            throws CardException2
    {
        throw new CardException2(CardException2.ErrorCode.NotSupported);
    }

    /**
     * Fixed answer built locally; no card I/O.
     */
    @Override
    public final byte[] queryCapabilities()
    {
        return new byte[] { 0, 1 };
    }

    /**
     * The raw free_space reply stays cached until createCAPIContainer, deleteCAPIContainer,
     * createFile, createFileEx, deleteFile or deleteDirectory removes it. Through
     * parseIntArrayResponse, this reply must carry the key-sizes tag.
     */
    @Override
    public final int[] queryFreeSpace()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        int cacheIdx = CacheManager.indexOfItem(cardStore, "free_space");
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore, "free_space");
            return parseIntArrayResponse(cachedData);
        }
        setCommandCode(cmd, CMD_QUERY_FREE_SPACE);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        CacheManager.putItem(cardStore, "free_space", resp, false);
        return parseIntArrayResponse(resp);
    }

    /**
     * Cached under key_sizes. No method in this class removes that key, so after the first reply
     * the card is not asked again while the cache holds it.
     */
    @Override
    public final int[] queryKeySizes()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        int cacheIdx = CacheManager.indexOfItem(cardStore, "key_sizes");
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore, "key_sizes");
            return parseIntArrayResponse(cachedData);
        }
        setCommandCode(cmd, CMD_QUERY_KEY_SIZES);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        CacheManager.putItem(cardStore, "key_sizes", resp, false);
        return parseIntArrayResponse(resp);
    }

    /**
     * keySpec 1 and 2 share the single list from queryKeySizes; other values are refused before
     * any card I/O.
     */
    @Override
    public final int[] queryKeySizesEx(byte keySpec)
            throws CardException2
    {
        if (keySpec != 1 && keySpec != 2)
        {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        return this.queryKeySizes();
    }

    /**
     * Not cached; init calls it before loading the cache, to set the card id.
     */
    @Override
    public final byte[] getSerialNumber()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_SERIAL_NUMBER);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        return parseByteResponse(resp);
    }

    /**
     * Cached as the raw reply under version and parsed again by parseStringResponse on every call.
     */
    @Override
    public final String getVersion()
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        int cacheIdx = CacheManager.indexOfItem(cardStore, "version");
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore, "version");
            return parseStringResponse(cachedData);
        }
        setCommandCode(cmd, CMD_GET_VERSION);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        CacheManager.putItem(cardStore, "version", resp, false);
        return parseStringResponse(resp);
    }


    //
    // ==== File system ====
    //

    @Override
    public final void createFile(String path, byte[] content, int size)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        validateFileName(path);

        // Keys that a new file can make stale are cleared before sending: the file and its _prop
        // entry, every files_ listing, type 0 card properties and free_space.
        CacheManager.removeItem(cardStore, path);
        CacheManager.removeItem(cardStore, path + "_prop");
        CacheManager.removeItemsWithPrefix(cardStore, "files_");
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");

        setCommandCode(cmd, CMD_CREATE_FILE);
        // Layout: path string, content as length plus bytes or the marker, size as four bytes. The
        // content is not cached afterwards, so the next readFile goes to the card.
        byte[] data = appendInt(
                appendOptionalData(
                        appendString(cmd, path),
                        content),
                size);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
        // Every file-system change is followed by a garbage-collection command. If that command
        // fails, a CardException2 is raised even though the change itself was already accepted.
        this.forceGarbageCollector();
    }

    @Override
    public final void createFileEx(String path, byte[] authRules, byte[] content)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        // An invalid name throws before any cache entry is removed or any command is sent.
        validateFileName(path);

        CacheManager.removeItem(cardStore, path);
        CacheManager.removeItem(cardStore, path + "_prop");
        CacheManager.removeItemsWithPrefix(cardStore, "files_");
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");

        setCommandCode(cmd, CMD_CREATE_FILE_EX);
        byte[] data = appendOptionalData(
                appendOptionalData(
                        appendString(cmd, path),
                        authRules),
                content);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);

        // A file counts as public when byte 2 of authRules is 0. A null or too-short authRules
        // throws inside the try and leaves isPublic false.
        boolean isPublic = false;
        try
        {
            isPublic = authRules[2] == 0;
        }
        catch (Exception ex)
        {
            ex.toString();
        }
        // The content is cached only after the card has accepted the file, under the path alone.
        CacheManager.putItem(cardStore, path, content, isPublic);
        this.forceGarbageCollector();
    }

    @Override
    public final void createDirectory(String path, byte[] authRules)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        validateFileName(path);

        // Unlike the file operations, no cache entries are cleared here, so a cached files_
        // listing or free_space value from before the call stays in place.
        setCommandCode(cmd, CMD_CREATE_DIRECTORY);
        byte[] data = appendOptionalData(
                appendString(cmd, path),
                authRules);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
        this.forceGarbageCollector();
    }

    @Override
    public final void writeFile(String path, byte[] content)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        validateFileName(path);

        // Public status is looked up before writing and stays true when the lookup fails. The
        // lookup can itself send a command and cache the _prop entry, which is removed again after
        // a successful write.
        boolean isPublic = true;
        try
        {
            isPublic = getFileProperties(path)[2] == 0;
        }
        catch (Exception ex)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Ignore: ");
            sb.append(ex);
        }

        setCommandCode(cmd, CMD_WRITE_FILE);
        byte[] data = appendOptionalData(
                appendString(cmd, path),
                content);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);

        // "cardid" and "cardcf" entries are never cached here.
        if (!path.equals("cardid") && !path.equals("cardcf"))
        {
            CacheManager.putItem(cardStore, path, content, isPublic);
            CacheManager.removeItem(cardStore, path + "_prop");
        }

        // Every path except cardcf, cardid included, is also handed to CacheManager.saveCardData
        // under the current card id.
        if (!path.equals("cardcf"))
        {
            byte[] cardId = CacheManager.getCardId(cardStore);
            CacheManager.saveCardData(cardId, content);
        }

        this.forceGarbageCollector();
    }

    @Override
    public final byte[] readFile(String path, int offset)
            throws CardException2
    {
        // validateFileName and the public-status lookup both run before the cache check, so even a
        // cache hit may send a file-properties command.
        validateFileName(path);

        // Determine publicness by querying file properties.
        boolean isPublic = true;
        try
        {
            isPublic = getFileProperties(path)[2] == 0;
        }
        catch (Exception ex)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Ignore: ");
            sb.append(ex);
        }

        byte[] cmd = BASE_COMMAND;
        byte[] result;
        // The cache key is the path alone. A hit returns the stored bytes whatever offset is
        // passed, and a miss stores its result under that same key whatever offset it used.
        int cacheIdx = CacheManager.indexOfItem(cardStore, path);
        if (cacheIdx != -1)
        {
            result = CacheManager.getItemData(cardStore, path);
            return result;
        }

        setCommandCode(cmd, CMD_READ_FILE);
        // Layout: path string, then the offset as four bytes.
        byte[] data = appendInt(
                appendString(cmd, path),
                offset);
        byte[] dummy;
        try
        {
            dummy = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        result = parseByteResponse(dummy);

        // Null results and the cardid and cardcf files are never cached, so init's read of cardcf
        // always reaches the card.
        if (result != null && !path.equals("cardid") && !path.equals("cardcf"))
        {
            CacheManager.putItem(cardStore, path, result, isPublic);
        }

        return result;
    }

    @Override
    public final void deleteFile(String path)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        validateFileName(path);

        // Clears the same keys as createFile, before the card has answered.
        CacheManager.removeItem(cardStore, path);
        CacheManager.removeItem(cardStore, path + "_prop");
        CacheManager.removeItemsWithPrefix(cardStore, "files_");
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");

        setCommandCode(cmd, CMD_DELETE_FILE);
        byte[] data = appendString(cmd, path);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
        this.forceGarbageCollector();
    }

    @Override
    public final void deleteDirectory(String path)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        validateFileName(path);

        // Clears only the listing of the deleted directory itself, plus type 0 card properties and
        // free_space; cached files under it and the parent's listing stay.
        CacheManager.removeItem(cardStore, "files_" + path);
        CacheManager.removeItemsWithPrefix(cardStore, "card_property_0");
        CacheManager.removeItem(cardStore, "free_space");

        setCommandCode(cmd, CMD_DELETE_DIRECTORY);
        byte[] data = appendString(cmd, path);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
        this.forceGarbageCollector();
    }

    @Override
    public final String[] getFiles(String path)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        // A null path is sent as an empty string, but the cache key uses the raw value, so that
        // listing is cached under files_null.
        String effectivePath = path == null ? "" : path;

        // The cache lookup comes before validation, but a hit is returned only after
        // validateFileName has passed.
        int cacheIdx = CacheManager.indexOfItem(cardStore, "files_" + path);
        validateFileName(path);
        if (cacheIdx != -1)
        {
            byte[] cached = CacheManager.getItemData(cardStore, "files_" + path);
            return parseStringArrayResponse(cached);
        }

        setCommandCode(cmd, CMD_GET_FILES);
        byte[] data = appendString(cmd, effectivePath);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        // The raw reply is cached and parsed on every hit, like the other listing and query
        // caches.
        CacheManager.putItem(cardStore, "files_" + path, resp, false);
        return parseStringArrayResponse(resp);
    }

    @Override
    public final byte[] getFileProperties(String path)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;

        // Unlike most getters, this caches the parsed property bytes rather than the raw reply.
        // createFile, createFileEx, writeFile and deleteFile remove the entry.
        int cacheIdx = CacheManager.indexOfItem(cardStore, path + "_prop");
        validateFileName(path);
        if (cacheIdx != -1)
        {
            return CacheManager.getItemData(cardStore, path + "_prop");
        }

        setCommandCode(cmd, CMD_GET_FILE_PROPERTIES);
        byte[] data = appendString(cmd, path);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        byte[] result = parseByteResponse(resp);
        if (result != null)
        {
            // Byte 2 of the properties decides whether the entry is stored as public, the same
            // test writeFile and readFile apply.
            CacheManager.putItem(cardStore, path + "_prop", result, result[2] == 0);
        }
        return result;
    }


    //
    // ==== Authentication (Ex) ====
    //

    @Override
    public final byte[] getChallengeEx(byte l)
            throws CardException2
    {
        // l is sent as one byte; the payload is returned, or null for the absent marker.
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_CHALLENGE_EX);
        byte[] data = appendByte(cmd, l);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        return parseByteResponse(resp);
    }

    @Override
    public final byte[] authenticateEx(byte authType, byte pinType, byte[] pin)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        // Only authType 0 to 3 are accepted. A null pin uses the PIN pad exactly as verifyPin does
        // and returns null, so callers get no payload on that path.
        if (authType != 0 && authType != 1 && authType != 2 && authType != 3)
        {
            throw new CardException2(CardException2.ErrorCode.BadArgument);
        }

        byte[] dummyResp;
        try
        {
            if (pin == null)
            {
                dummyResp = transport.startPinPadInput(pinType);

                short sw;
                try
                {
                    sw = transport.getStatusWord();
                }
                catch (com.welrotec.card.core.CardException2 ex)
                {
                    if (dummyResp != null && dummyResp.length == 2)
                    {
                        sw = (short) ByteUtils.readShort(dummyResp, 0);
                    }
                    else
                    {
                        throw ex;
                    }
                }

                this.checkStatusWord(sw);

                return null;
            }

            // Layout: authType byte, pinType byte, then the PIN as length plus bytes.
            setCommandCode(cmd, CMD_AUTHENTICATE_EX);
            byte[] data = appendOptionalData(
                    appendByte(
                            appendByte(cmd, authType),
                            pinType),
                    pin);
            dummyResp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }

        return parseByteResponse(dummyResp);
    }

    @Override
    public final void deauthenticateEx(byte keyType)
            throws CardException2
    {
        // Temporary cache entries are removed before the card is asked, as in logOut.
        byte[] cmd = BASE_COMMAND;
        CacheManager.removeTemporaryItems(cardStore);
        setCommandCode(cmd, CMD_DEAUTHENTICATE_EX);
        byte[] data = appendByte(cmd, keyType);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }

    @Override
    public final void changeAuthenticatorEx(byte oldAuthType, byte oldAuthId,
            byte[] oldAuthValue, byte newAuthType, byte[] newAuthValue,
            int tries)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] oldAuth = oldAuthValue;
        byte[] newAuth = newAuthValue;

        // Applies only for oldAuthType 2 with an id other than 2. authenticateEx(1, oldAuthId,
        // oldAuth) supplies the data. keyMaterial holds SHA-1(oldAuth) in bytes 0 to 19, with
        // bytes 20 to 23 left zero, and CipherUtil.encrypt runs DESede/ECB/NoPadding with
        // keyMaterial and that data.
        if (oldAuthType == 2 && oldAuthId != 2)
        {
            byte[] keyMaterial = new byte[24];
            byte[] exAuthKey = authenticateEx((byte) 1, oldAuthId, oldAuth);
            ByteUtils.arraycopy(Digest.digest("SHA-1", oldAuth), 0, keyMaterial, 0, 20);

            byte[] encryptedOldAuth = CipherUtil.encrypt("DESede/ECB/NoPadding", keyMaterial, exAuthKey);
            byte[] combined = new byte[encryptedOldAuth.length + oldAuth.length];
            ByteUtils.arraycopy(encryptedOldAuth, 0, combined, 0, encryptedOldAuth.length);
            ByteUtils.arraycopy(oldAuth, 0, combined, encryptedOldAuth.length, oldAuth.length);

            // The old value sent becomes SHA-1 of the encrypted block followed by the original old
            // value. The new value is encrypted with the same 24-byte keyMaterial and PKCS7
            // padding.
            oldAuth = Digest.digest("SHA-1", combined);
            newAuth = CipherUtil.encryptPadded("DESede/ECB/PKCS7Padding", keyMaterial, newAuth);
        }

        setCommandCode(cmd, CMD_CHANGE_AUTHENTICATOR_EX);

        // Layout: oldAuthType, oldAuthId, old value as length plus bytes, newAuthType, new value
        // as length plus bytes, then tries as four bytes.
        byte[] data = appendInt(
                appendOptionalData(
                        appendByte(
                                appendOptionalData(
                                        appendByte(
                                                appendByte(cmd, oldAuthType),
                                                oldAuthId),
                                        oldAuth),
                                newAuthType),
                        newAuth),
                tries);

        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
    }


    //
    // ==== Property management ====
    //

    @Override
    public final byte[] getContainerProperty(byte container, byte type, byte index)
            throws CardException2
    {
        // The cache key joins the decimal text of container, type and index. Example: container 1,
        // type 0, index 0 gives container_property_100, the key getCAPIContainer also fills.
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        int cacheIdx = CacheManager.indexOfItem(cardStore,
                "container_property_"
                        + String.valueOf(container)
                        + String.valueOf(type)
                        + String.valueOf(index));
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore,
                    "container_property_"
                            + String.valueOf(container)
                            + String.valueOf(type)
                            + String.valueOf(index));
            return parseByteResponse(cachedData);
        }

        setCommandCode(cmd, CMD_GET_CONTAINER_PROPERTY);
        byte[] data = appendByte(
                appendByte(
                        appendByte(cmd, container),
                        type),
                index);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        CacheManager.putItem(cardStore,
                "container_property_"
                        + String.valueOf(container)
                        + String.valueOf(type)
                        + String.valueOf(index),
                resp, false);

        // A type 0 reply is also stored as the container record that getCAPIContainer and
        // privateKeySign read.
        if (type == 0)
        {
            CacheManager.putItem(cardStore,
                    "container_" + String.valueOf(container),
                    resp, false);
        }

        return parseByteResponse(resp);
    }

    @Override
    public final void setContainerProperty(byte container, byte type,
            byte[] value, byte index)
            throws CardException2
    {
        // Layout: container byte, type byte, value as length plus bytes or the marker, then the
        // index byte.
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_SET_CONTAINER_PROPERTY);
        byte[] data = appendByte(
                appendOptionalData(
                        appendByte(
                                appendByte(cmd, container),
                                type),
                        value),
                index);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);
        // After success, the cache receives a reply image built locally: status, property tag, a
        // four-byte length at offset 6 and the value from offset 10, exactly what
        // parseByteResponse reads. Example: a 3-byte value gives a 13-byte entry.
        byte[] cachedValue = new byte[
                SUCCESS_STATUS.length
                        + EXPECTED_PROPERTY_RESPONSE.length
                        + 4
                        + value.length];
        ByteUtils.arraycopy(SUCCESS_STATUS, 0, cachedValue, 0, SUCCESS_STATUS.length);
        ByteUtils.arraycopy(EXPECTED_PROPERTY_RESPONSE, 0, cachedValue, 4,
                EXPECTED_PROPERTY_RESPONSE.length);
        ByteUtils.writeInt(value.length, cachedValue, 6);
        ByteUtils.arraycopy(value, 0, cachedValue, 10, value.length);
        CacheManager.putItem(cardStore,
                "container_property_"
                        + String.valueOf(container)
                        + String.valueOf(type)
                        + String.valueOf(index),
                cachedValue, false);
    }

    @Override
    public final byte[] getCardProperty(byte type, byte index)
            throws CardException2
    {
        byte[] cmd = BASE_COMMAND;
        byte[] cachedData;
        byte[] value;

        // Type -2 is answered from the transport's PIN-pad flag as one byte, 1 or 0, with no card
        // I/O and no caching.
        if (type == -2)
        {
            value = new byte[1];
            value[0] = (byte) (transport.pinPadSupported ? 1 : 0);
            return value;
        }

        // Example key: type 0, index 3 gives card_property_03, which the card_property_0 prefix
        // removal in the container and file methods covers.
        int cacheIdx = CacheManager.indexOfItem(cardStore,
                "card_property_" + String.valueOf(type) + String.valueOf(index));
        if (cacheIdx != -1)
        {
            cachedData = CacheManager.getItemData(cardStore,
                    "card_property_" + String.valueOf(type) + String.valueOf(index));
            value = parseByteResponse(cachedData);
            // parseByteResponse returns a new array, so the 4-byte groups are reversed in that
            // copy and the cached entry keeps its original order; the reversal is done again on
            // every hit. Type 0 reverses three groups (bytes 0 to 11) and type 2 four (bytes 0 to
            // 15).
            if (type == 0)
            {
                ByteUtils.reverseBytes4(value, 0);
                ByteUtils.reverseBytes4(value, 4);
                ByteUtils.reverseBytes4(value, 8);
            }
            if (type == 2)
            {
                ByteUtils.reverseBytes4(value, 0);
                ByteUtils.reverseBytes4(value, 4);
                ByteUtils.reverseBytes4(value, 8);
                ByteUtils.reverseBytes4(value, 12);
            }
            return value;
        }

        setCommandCode(cmd, CMD_GET_CARD_PROPERTY);
        byte[] data = appendByte(appendByte(cmd, type), index);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }

        // Type 9 is never cached, so every read of it reaches the card.
        if (type != 9)
        {
            CacheManager.putItem(cardStore,
                    "card_property_" + String.valueOf(type) + String.valueOf(index),
                    resp, false);
        }

        value = parseByteResponse(resp);

        if (type == 0)
        {
            ByteUtils.reverseBytes4(value, 0);
            ByteUtils.reverseBytes4(value, 4);
            ByteUtils.reverseBytes4(value, 8);
        }
        if (type == 2)
        {
            ByteUtils.reverseBytes4(value, 0);
            ByteUtils.reverseBytes4(value, 4);
            ByteUtils.reverseBytes4(value, 8);
            ByteUtils.reverseBytes4(value, 12);
        }

        return value;
    }

    @Override
    public final void setCardProperty(byte type, byte[] value, byte index)
            throws CardException2
    {
        // Layout: type byte, value as length plus bytes or the marker, then the index byte.
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_SET_CARD_PROPERTY);
        byte[] data = appendByte(
                appendOptionalData(
                        appendByte(cmd, type),
                        value),
                index);
        byte[] resp;
        try
        {
            resp = transport.transceive(data);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        checkResponse(resp);

        // Builds the same local reply image as setContainerProperty, so getCardProperty parses it
        // like a card reply, including the 4-byte reversal for types 0 and 2.
        byte[] cachedValue = new byte[
                SUCCESS_STATUS.length
                        + EXPECTED_PROPERTY_RESPONSE.length
                        + 4
                        + value.length];
        ByteUtils.arraycopy(SUCCESS_STATUS, 0, cachedValue, 0, SUCCESS_STATUS.length);
        ByteUtils.arraycopy(EXPECTED_PROPERTY_RESPONSE, 0, cachedValue, 4,
                EXPECTED_PROPERTY_RESPONSE.length);
        ByteUtils.writeInt(value.length, cachedValue, 6);
        ByteUtils.arraycopy(value, 0, cachedValue, 10, value.length);
        CacheManager.putItem(cardStore,
                "card_property_" + String.valueOf(type) + String.valueOf(index),
                cachedValue, false);
    }

    @Override
    public final int getMemory()
            throws CardException2
    {
        // Parsed by parseIntResponse, so the reply must carry the same tag as the tries-remaining
        // query.
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_GET_MEMORY);
        byte[] resp;
        try
        {
            resp = transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
        return parseIntResponse(resp);
    }

    @Override
    public final void forceGarbageCollector()
            throws CardException2
    {
        // The reply is discarded, so only transport failures are reported; a rejection by the card
        // goes unnoticed.
        byte[] cmd = BASE_COMMAND;
        setCommandCode(cmd, CMD_FORCE_GC);
        try
        {
            transport.transceive(cmd);
        }
        catch (Exception ex)
        {
            throw CardException2.fromException(ex);
        }
    }


    //
    // ==== Getters ====
    //

    @Override
    public final boolean getAdminPersonalized()
            throws CardException2
    {
        // These personalization getters return constants and never contact the card.
        return true;
    }

    @Override
    public final boolean getUserPersonalized()
            throws CardException2
    {
        return true;
    }

    /**
     * Fixed capability flags, answered without card I/O.
     */
    @Override
    public final boolean isECC()
    {
        return false;
    }

    @Override
    public final boolean isProprietaryAuth()
    {
        return false;
    }

    @Override
    public final boolean isSystemAuth()
    {
        return false;
    }

    @Override
    public final void setHostVersion(int version)
    {
        // no-op
    }
}
