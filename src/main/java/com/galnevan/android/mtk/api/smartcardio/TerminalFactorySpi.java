/*
 * Declares the one abstract hook that supplies a CardTerminals collection.
 */
package com.galnevan.android.mtk.api.smartcardio;

public abstract class TerminalFactorySpi
{
    protected TerminalFactorySpi()
    {
        super();
    }

    protected abstract CardTerminals engineTerminals();
}
