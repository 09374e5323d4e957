package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Every factory call returns one shared instance; terminal access goes through MTKTerminals.
 */
public final class TerminalFactory
{
    private final static String DEFAULT_FACTORY_TYPE = "Precise Biometrics Mobile Toolkit PCSC";

    private final static TerminalFactory defaultFactory = new TerminalFactory();

    public static TerminalFactory getDefault()
    {
        return defaultFactory;
    }

    /** This implementation does not rely on algorithm, parameter and provider.
     * Will always return {@code getDefault()}. */
    public static TerminalFactory getInstance(String algorithm, Object params)
            throws NoSuchAlgorithmException
    {
        // Algorithm, params and provider are ignored and the declared exceptions are never thrown.
        return defaultFactory;
    }

    /** This implementation does not rely on algorithm, parameter and provider.
     * Will always return {@code getDefault()}. */
    public static TerminalFactory getInstance(String algorithm, Object params, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return defaultFactory;
    }

    /** This implementation does not rely on algorithm, parameter and provider.
     * Will always return {@code getDefault()}. */
    public static TerminalFactory getInstance(String algorithm, Object params, Provider provider)
            throws NoSuchAlgorithmException
    {
        return defaultFactory;
    }

    public CardTerminals terminals()
    {
        // Each call asks MTKTerminals for its terminals, so the result is not cached here.
        return MTKTerminals.getFactory().engineTerminals();
    }

    /** Returns Precise Biometrics Mobile Toolkit PCSC */
    public static String getDefaultType()
    {
        return DEFAULT_FACTORY_TYPE;
    }

    /** Returns Precise Biometrics Mobile Toolkit PCSC */
    public String getType()
    {
        return DEFAULT_FACTORY_TYPE;
    }

    /** This implementation does not rely on providers. Returns null. */
    public Provider getProvider()
    {
        // Callers that expect a provider must handle null.
        return null;
    }

    /** Returns the type of this factory as a String. */
    @Override
    public String toString()
    {
        return DEFAULT_FACTORY_TYPE;
    }
}
