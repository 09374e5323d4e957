/*
 * Defines numeric codes for card roles, access rights, PIN roles and PIN policies, plus
 * three-entry access-condition arrays built from the right bits. Each array lists the rights for
 * admin, user and everyone in that order. Aliases refer to the same array object, so writing an
 * element through one name changes it under every name.
 */
package com.welrotec.card.core.cardmodule;

/**
 * CardModule enhancements.
 *
 */
public  class CardModuleConstants {

    /**
     * NET card acces rights
     */
    public static final int AC_ADMIN           =    0;
    public static final int AC_USER            =    1;
    public static final int AC_EVERYONE        =    2;

    /**
     * NET access rights (num)
     */
    public static final byte EVERYONE          =    0;
    public static final byte USER              =    1;
    public static final byte ADMIN             =    2;
    /**
     * As bytes, -128 is the bit pattern 0x80 and -1 is 0xFF, so ALL_ROLES has every bit set.
     */
    public static final byte CARD_ADMIN        =    -128;
    public static final byte ALL_ROLES         =    -1;

    /**
     * NET access rights (bits)
     */
    public static final byte RIGHT_NO_ACCESS   =     0;
    /**
     * Each right is a separate bit, so rights combine with OR: READ | WRITE gives 6 and WRITE |
     * EXECUTE gives 3.
     */
    public static final byte RIGHT_EXECUTE     =     1;
    public static final byte RIGHT_WRITE       =     2;
    public static final byte RIGHT_READ        =     4;

    /**
     * NET pin defines
     */
    public static final byte UNBLOCK_PIN       =     1;

    /**
     * MD pin roles
     */
    public static final byte ROLE3             =     4;
    /**
     * Each role is a single bit, doubling from 4 to 64, so several roles fit together in one byte
     * mask.
     */
    public static final byte ROLE4             =     8;
    public static final byte ROLE5             =     16;
    public static final byte ROLE6             =     32;
    public static final byte ROLE7             =     64;

    /**
     * MD PinUsage policy defines
     */
    public static final byte PIN_CHANGE_UNBLOCK = 1;
    public static final byte PIN_CHANGE_CHANGE  = 2;

    /**
     * MD PinUnblocking policy defines
     */
    public static final byte PIN_UNBLOCK_PUK    = 2;

    /**
     * MD pin Usage
     */
    public static final byte CHANGE_PIN         = 0;
    /**
     * CHANGE_PIN and AUTH_PIN are both 0, so a value of 0 cannot tell them apart.
     */
    public static final byte AUTH_PIN           = 0;
    public static final byte GET_SESSION_PIN    = 1;
    public static final byte AUTH_SESSION_PIN   = 2;

    /**
     * MD access conditions: rights for admin, user and everyone
     */
    public static final byte[] AW_UWE_ENA = { RIGHT_WRITE, (byte)(RIGHT_WRITE | RIGHT_EXECUTE), RIGHT_NO_ACCESS };
    public static final byte[] UserWriteExecuteAc = AW_UWE_ENA;

    /**
     * Traced: {4|2, 4|2, 4} is {6, 6, 4}, which gives read and write to admin and user, and read
     * only to everyone.
     */
    public static final  byte[] ARW_URW_ER = { (byte)(RIGHT_READ | RIGHT_WRITE), (byte)(RIGHT_READ | RIGHT_WRITE), RIGHT_READ };
    public static final  byte[] EveryoneReadUserWriteAc = ARW_URW_ER;
    public static final  byte[] UserCreateDeleteDirAc   = ARW_URW_ER;

    public static final  byte[] ARW_UR_ER = { (byte)(RIGHT_READ | RIGHT_WRITE), RIGHT_READ, RIGHT_READ };
    public static final  byte[] EveryoneReadAdminWriteAc = ARW_UR_ER;
    public static final  byte[] AdminCreateDeleteDirAc   = ARW_UR_ER;

    public static final  byte[] ARW_URW_ENA = { (byte)(RIGHT_READ | RIGHT_WRITE), (byte)(RIGHT_READ | RIGHT_WRITE), RIGHT_NO_ACCESS };
    public static final  byte[] UserReadWriteAc = ARW_URW_ENA;

    /**
     * {6, 0, 0}: only admin may read or write.
     */
    public static final  byte[] ARW_UNA_ENA = { (byte)(RIGHT_READ | RIGHT_WRITE), RIGHT_NO_ACCESS, RIGHT_NO_ACCESS };
    public static final  byte[] AdminReadWriteAc = ARW_UNA_ENA;

} // CardModuleConstants
