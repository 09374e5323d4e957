/*
 * Holds the settings that SecureStorageCipher.open accepts: key material, a protection level and
 * named extra values. SettingsBuilder gathers them, with MEDIUM as the default level, and build
 * copies them into a new StorageSettings. It then empties the builder so it cannot be reused, and
 * any later builder call throws IllegalStateException.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StorageSettings extends CryptoSettings
{
    private static final byte[] table = {40, (byte)-86, 65, (byte)-34, (byte)-21, 14, 11, (byte)-11, 21, 76, (byte)-75, 20, (byte)-1, 5, 0, 24, 76, (byte)-77, 19, 10, 76, (byte)-61, 6, 10, (byte)-12, 21, 7, 9, (byte)-6};
    private final HashMap extras;
    /**
     * The builder's array itself, not a copy, so changes the caller makes to it are visible here.
     */
    final byte[] salt;
    final KeyProtectionLevel protectionLevel;

    /*package*/ StorageSettings(SettingsBuilder builder, byte dummy) 
    {
        this(builder);
    }

    private StorageSettings(SettingsBuilder builder)
    {
        this.salt = builder.keyMaterial;
        this.protectionLevel = builder.level;
        // Copying the entries matters because build nulls the builder's values right after this
        // constructor returns.
        this.extras = new HashMap(builder.extras.size());
        Set<Map.Entry> entries = builder.extras.entrySet();
        for (Map.Entry nextEntry : entries)
        {
            this.extras.put(nextEntry.getKey(), nextEntry.getValue());
        }
    }

    /**
     * Returns null both for an unknown name and for a name stored with a null value.
     */
    public final Object getExtra(String name)
    {
        return this.extras.get(name);
    }

    public static final class SettingsBuilder implements CryptoSettings.Builder
    {
        private static final byte[] encoded = {31, -33, -106, 39, -22, -3, -12, 81, -79, 6, -17, 10, -9, 9, 66, -69, 0, -15,
                -2, -3, -7, 82, -68, -5, 67, -69, 0, -13, -2, 5, -1, 66, -81, -1, 9, -4, 67, -68, -21, 10, -5, 6, 58,
                -3, 7, -75, -12, 81, -69, 0, -13, -2, 5, -1};
        private boolean built;
        private final byte[] keyMaterial;
        private HashMap extras;
        private KeyProtectionLevel level;

        public SettingsBuilder(byte[] keyMaterial)
        {
            this.built = false;
            this.keyMaterial = keyMaterial;
            this.level = KeyProtectionLevel.MEDIUM;
            this.extras = new HashMap();
        }

        /**
         * Called first by every mutator and by build, so a builder yields exactly one settings
         * object.
         */
        private void checkNotBuilt()
        {
            if (this.built)
            {
                byte first = encoded[16];
                throw new IllegalStateException(decodeString(first, first, first).intern());
            }
        }

        @Override
        public final CryptoSettings build()
        {
            this.checkNotBuilt();
            StorageSettings result = new StorageSettings(this, (byte)0);
            this.built = true;
            // The settings were built above, so clearing the builder's state here no longer
            // affects them.
            this.level = null;

            Set<String> keys = this.extras.keySet();
            // Replacing the values of keys that already exist is not a structural change, so this
            // loop does not throw ConcurrentModificationException.
            for (String next : keys)
            {
                this.extras.put(next, null);
            }
            this.extras = null;
            return result;
        }

        @Override
        public final CryptoSettings.Builder withExtra(String name, Object value)
        {
            this.checkNotBuilt();
            this.extras.put(name, value);
            return this;
        }

        @Override
        public final CryptoSettings.Builder withKeyProtectionLevel(KeyProtectionLevel level)
        {
            this.checkNotBuilt();
            // A null level is ignored and the previous level is kept.
            if (level != null)
            {
                this.level = level;
            }
            return this;
        }

        /**
         * Produces 51 - 3 * recom bytes. The first byte is 84 - 3 * ctor, and each later one
         * subtracts the next encoded entry and 2 more. Reading begins at encoded[4 - 3 * zrecom];
         * with zrecom and recom both zero it reads encoded[4] through encoded[53], the last index
         * of the array.
         */
        private static String decodeString(int ctor, short zrecom, short recom)
        {
            int len = 51 - recom * 3;
            byte[] buffer = new byte[len];
            int j = 0;
            int sumA = 84 - ctor * 3;
            int sumB = 3 - zrecom * 3;
            do {
                buffer[j] = (byte)sumA;
                sumB++;
                int temp = j;
                if (j == len - 1) break;
                sumA -= encoded[sumB];
                sumA -= 2;
                j = temp + 1;
            } while (true);
            return new String(buffer, (byte)0);
        }
    }
}
