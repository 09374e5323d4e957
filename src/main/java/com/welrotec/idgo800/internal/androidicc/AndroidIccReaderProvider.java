/*
 * Creates the one SIM-card reader for the ANDROID_ICC type and registers it in the inherited
 * readers map. The map key is the reader's identifier read back as text. A single instance is
 * shared process-wide. Its open, close and intent hooks do nothing.
 */
package com.welrotec.idgo800.internal.androidicc;

import android.content.Intent;
import android.os.Build;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ManagedCard;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.util.HashMap;
import java.util.Map;

public final class AndroidIccReaderProvider extends AbstractReaderProvider {

    private static AndroidIccReaderProvider instance;

    private AndroidIccReaderProvider(final ReaderService paramEmvServiceBaseImpl) {

        super(paramEmvServiceBaseImpl, ReaderType.ANDROID_ICC);
        // The reader service is passed on as the Android Context the reader uses to reach
        // TelephonyManager.
        final ManagedCard localAndroidIccReader = new AndroidIccReader(this, paramEmvServiceBaseImpl);
        String name = "Android Icc Reader";
        try {
            // Keying by the identifier as text matches findCard, which looks readers up with new
            // String(identifier); the default name stays only if readFile throws.
            name = new String(localAndroidIccReader.readFile("READER_IDENTIFIER"));
        } catch (final GMMException localWelrotecException2) {
        }

        this.readers.put(name, localAndroidIccReader);
    }

    /**
     * Only the first call's service is used; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized AndroidIccReaderProvider getInstance(final ReaderService paramEmvServiceBaseImpl) {

        if (instance == null) {
            instance = new AndroidIccReaderProvider(paramEmvServiceBaseImpl);
        }
        return instance;

    }

    @Override
    public final ReaderInfo2 getDescriptor() {
        final Map<String, Object> localHashMap = new HashMap<String, Object>();
        // Each supported property is listed as a key mapped to true.
        localHashMap.put("READER_IDENTIFIER", true);
        localHashMap.put("READER_FRIENDLY_NAME", true);
        localHashMap.put("READER_EXCLUSIVE_LOCK", true);

        return new ReaderInfo2("com.welrotec.gmm.core.internal.androidIcc.AndroidIccReaderProviderImpl", Build.VERSION.RELEASE,
                "Android", ReaderType.ANDROID_ICC.key, localHashMap);
    }

    @Override
    public final void open() {
        return;
    }

    @Override
    public final void close() {
        return;
    }

    @Override
    public final void handleIntent(final Intent data) {
        return;
    }

}
