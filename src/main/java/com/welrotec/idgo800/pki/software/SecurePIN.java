/*
 * Manages one numbered PIN using two private secure stores. The PIN store is opened with a fixed
 * key and holds a small tag-length-value record of the PIN id, tries left and max tries. The key
 * store is opened with the PIN itself as its key, so a wrong PIN shows up as a failed open during
 * Verify or Update. Each attempt reloads the record, spends one try and saves the count when the
 * check fails; a success restores the full count.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.codec.Digest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 *         Keeps the PIN state (id, tries left, max tries) and the
 *         PIN-protected key storage in the Android secure storage.
 */

public class SecurePIN
{
    private PrivateSecureStorage pinStorage = null;
    private PrivateSecureStorage keyStorage = null;

    /**
     * A fixed key for the PIN-state store means the tries counter can be read without knowing the
     * PIN.
     */
    private byte[] pinStoreKey = Digest.digest("MD5", "azertyuiop".getBytes());

    private byte pinId = 0;
    private int maxTries = 3;
    private int triesLeft = 3;
    private boolean verified = false;

    /**
     * Loads an existing PIN's state; if no record can be read, pinId is set and the default 3 of 3
     * tries remain.
     */
    public SecurePIN(byte id)
    {
        pinStorage = new PrivateSecureStorage();
        keyStorage = new PrivateSecureStorage();

        loadPinState(id);
    }

    public SecurePIN(byte[] pin, int tries, byte id) throws Exception {

        if(pin == null)throw new CardException2(CardException2.ErrorCode.NullArgument);
        if(tries <= 0)throw new CardException2(CardException2.ErrorCode.ArgumentOutOfRange);// pin tries must be greater than 0

        pinStorage = new PrivateSecureStorage();
        keyStorage = new PrivateSecureStorage();
        pinId = id;
        // The PIN policy for this id is enforced except while installing, and a nonzero result
        // rejects the PIN.
        if (!CardModuleSoftPKI._isInstall) if(CardModuleSoftPKI._pinPolicyX[pinId].CheckPinPolicy(pin,true)!=0) throw new CardException2(CardException2.ErrorCode.BadArgument);
        // Both stores are opened with the last flag true, which no other call here passes, and
        // then closed at once; the key store takes the PIN as its key.
        pinStorage.Open(IDGoMain.getContext(), "PIN_", id, pinStoreKey, true);
        pinStorage.Close();

        keyStorage.Open(IDGoMain.getContext(), "KEY_", id, pin, true);
        keyStorage.Close();

        maxTries = tries;
        triesLeft = tries;
        savePinState();
    }

    private void savePinState() {
        try {
            java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();

            // save all objects
            os.write(1); // pin
            os.write(1); // length
            os.write(pinId);

            os.write(2); // triesLeft
            os.write(1); // length
            os.write(triesLeft);

            os.write(3); // maxTries
            os.write(1); // length
            os.write(maxTries);

            os.write(255); // end of object

            byte[] pins = os.toByteArray();
            os.flush();
            os.close();

            pinStorage.Open(IDGoMain.getContext(),"PIN_",pinId,pinStoreKey,false);
            pinStorage.SetData("_pin_"+String.valueOf(pinId),pins);
            pinStorage.Close();
        }
        catch(Exception ex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_SP", ex.toString());
        }
    }

    private void loadPinState(byte id) {

        try {
            pinStorage.Open(IDGoMain.getContext(), "PIN_", id, pinStoreKey, false);
            byte[] pins = pinStorage.GetData("_pin_" + String.valueOf(id));
            pinStorage.Close();


            // Reads tag-length pairs until the stream ends. A zero length skips the tag, while an
            // unknown tag or a length above 1 throws and falls into the catch.
            java.io.InputStream is = new ByteArrayInputStream(pins);
            byte key = 0;

            do {
                key = (byte) is.read();

                int size = 0;
                if (key != -1) {
                    size = CardUtils.absoluteValue(is.read());
                }

                // read data
                if (size > 0) {
                    boolean isRead = false;
                    // read proper object
                    switch (key)
                    {
                        case 1:
                            // set pin id
                            pinId = (byte) is.read();
                            isRead = true;
                            break;
                        case 2:
                            // set number of tries remaining
                            triesLeft = is.read();
                            isRead = true;
                            break;
                        case 3:
                            // set max number of tries
                            maxTries = is.read();
                            isRead = true;
                            break;
                        default:
                            break;
                    }
                    if (!isRead || size > 1)
                        throw new IOException("Insufficient data read for " + key + " : " + (isRead ? 1 : 0) + " returned");
                }
            }
            while (is.available() > 0 && key != 255);

            is.close();
        }
        catch(Exception ex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_SP", ex.toString());
            // Fields already read before the failure keep their new values, and pinId is set to
            // the requested id.
            pinId = id;
        }
    }

    public PrivateSecureStorage getKeyPrivateSecureStorage() {
        return keyStorage;
    }

    public boolean IsVerified() { return verified; }

    /**
     * Rereads the stored record rather than trusting the field, so the count reflects what was
     * last saved.
     */
    public int TriesRemaining() {
        loadPinState(pinId);
        return triesLeft;
    }

    /**
     * Closing the key store ends access to the keys until the next successful Verify.
     */
    public void Invalidate() {
        keyStorage.Close();
        verified = false;
    }

    public void Update(byte[] oldPin, byte[] newPin, int newMaxTries) throws Exception {

        if((oldPin == null) || (newPin == null)) throw new CardException2(CardException2.ErrorCode.NullArgument);

        if(CardModuleSoftPKI._pinPolicyX[pinId].CheckPinPolicy(newPin, true)!=0) throw new CardException2(CardException2.ErrorCode.BadArgument);// wrong PIN policy


        loadPinState(pinId);

        if(triesLeft <= 0)throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);// when no more tries available an unauthorized access is thrown

        // The try is spent before the old PIN is checked, so a refused old PIN saves the
        // decremented count.
        triesLeft--;
        verified = false;
        keyStorage.Close();

        if(!(keyStorage.ChangePassword(IDGoMain.getContext(), "KEY_", pinId, oldPin, newPin))) {// when changing PIN and the given 'old' PIN mismatchs an unauthorized access exception is thrown
            savePinState();
            throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
        }

        // Passing -1 keeps the current maximum; any other value replaces it, and tries are reset
        // to the maximum either way.
        if(-1 != newMaxTries)maxTries = newMaxTries;
        triesLeft = maxTries;

        savePinState();
    }

    public void Verify(byte[] pin) throws Exception {

        if(pin == null)throw new CardException2(CardException2.ErrorCode.NullArgument);

        loadPinState(pinId);

        if(triesLeft <= 0)throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);// when no more tries available an unauthorized access is thrown

        // For example, with 3 tries left a wrong PIN saves 2. After the third failure the count is
        // 0, and later calls are refused before any open.
        triesLeft--;
        verified = false;
        keyStorage.Close();

        if(!(keyStorage.Open(IDGoMain.getContext(), "KEY_", pinId,pin,false))) {
            savePinState();
            throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);// wrong pin value
        }

        // On success the key store is left open for key operations and the count returns to
        // maxTries.
        verified = true;
        triesLeft = maxTries;


        savePinState();
    }
}
