package com.welrotec.idgo800.internal.codec;

/**
 * Hex string conversion utility routines.
 *
 */
public final class HexUtil
{
  /** Hex digits. */
  private static final char[] HEX_DIGITS = 
    "0123456789ABCDEF".toCharArray();

  /**
   * Converts a single byte to its hex string representation.
   *
   * @param   v   input byte
   *
   * @return BYTE in hex
   */
  public static String toHex( byte v )
  {
    return toHex( new byte[] { v } );
  }

  /**
   * Converts a byte array to its hex string representation.
   *
   * @param   v input byte array
   *
   * @return  byte array, in hex, empty string if error or no data
   */
  public static String toHex( final byte[] v )
  {
    if( v == null || v.length == 0 )
      return "";
    return toHex( v, v.length );
  }

  /**
   * Converts and truncates the length of a byte array to its hex string 
   * representation.
   *
   * @param   v   input byte array
   * @param   l   number of bytes to be converted
   *
   * @return  byte array, in hex truncated at LENGTH, empty string if 
   *          error or no data
   */
  public static String toHex( final byte[] v, final int l )
  {
    if( v == null || v.length == 0 || l == 0 )
        return "";
    // The output holds exactly two characters per converted byte, so l = 3 gives six characters; l
    // must not exceed v.length.
    final char[] hc = new char[l * 2];
    for( int j = 0; j < l; j++ )
    {
      // Each byte becomes two hex characters, high nibble first, so 0x3C gives "3C"; the mask
      // keeps negative bytes from indexing below zero.
      final int x = v[j + 0] & 0xFF;
      hc[j * 2 + 0] = HEX_DIGITS[x >>> 4];
      hc[j * 2 + 1] = HEX_DIGITS[x & 0x0F];
    }
    return new String( hc );
  }

  /**
   * Converts the byte array to a string using the platform default
   * charset, stopping at the first zero byte.
   *
   * @param   bytes    byte array to be converted
   *
   * @return  string representation of byte array, empty string if no data
   */
  public static String readString( final byte[] bytes )
  {
    if( bytes == null || bytes.length == 0 )
      return "";
    return readString( bytes, 0, bytes.length );
  }

  /**
   * Converts part of the byte array to a string using the platform default
   * charset, stopping at the first zero byte.
   *
   * @param   bytes   byte array to be converted
   * @param   start  byte array offset
   * @param   length  number of bytes to be converted
   *
   * @return  string representation of byte array from offset to offset+length,
   *          empty string if the range is invalid
   */
  public static String readString( final byte[] bytes, int start, int length )
  {
    if( bytes == null || bytes.length == 0 ||
      start < 0 || start >= bytes.length ||
      length <= 0 || length > ( bytes.length - start ) ||
      length <= 0 )
        return "";
    // Scanning stops at the first zero byte, so { 'A', 'B', 0, 'C' } with length 4 gives "AB".
    for( int i = 0; i < length; i++ )
        if( bytes[i + start] == 0 )
        {
            // we have a trailing null
            length = i;
            break;
        }
    return new String( bytes, start, length );
  }

  /**
   * Stores the low byte of each character of the given string,
   * inserting a zero byte after each character.
   *
   * @param   s    string to be stored
   *
   * @return the resulting buffer, empty if no data
   */
  public static byte[] toUtf16Bytes( final String s )
  {
    if( s == null || s.length() == 0 )
      return new byte[0];
    final byte [] buffer = new byte[s.length() * 2];
    // Each character takes two slots: its low byte first, then a zero, so "AB" becomes { 0x41, 0,
    // 0x42, 0 }. Characters above 0xFF lose their high byte.
    for( int i = 0; i < buffer.length - 1; i += 2 )
    {
      buffer[i] = ( byte ) s.charAt( i / 2 );
      buffer[i + 1] = ( byte ) 0x00;
    }
    return buffer;
  }
}
