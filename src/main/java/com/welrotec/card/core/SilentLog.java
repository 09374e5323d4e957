/*
 * Provides a ConditionalLog that keeps mode, level and file settings but writes no messages,
 * because all six logging methods are empty. Changing the level also passes the new value to
 * IDGoLogger.install, so that is the one setter with an effect beyond its own field. clone copies
 * the three settings into a separate instance.
 */
package com.welrotec.card.core;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.IDGoLogger;

/**
 *	Safe and conditional logging framework for card modules.
 */
public final class SilentLog implements ConditionalLog {

    /**
     * Mode default
     */
    private boolean mode;

    /**
     * Level log default
     */
    int level;

	/**
     * File to write log messages default
     *
     */
    String file;

    /**
     * Initializes the log facility.
     */
    public SilentLog() {
        super();
        // Defaults come from the interface constants: inactive, level 0 and a null file.
        mode = ConditionalLog.mActive;
        level = ConditionalLog.mLevel;
        file = ConditionalLog.mFileName;
    }

    /**
     * Initializes the log facility.
     *
     * @param obj
     */
    public SilentLog(final byte obj) {
        this();
        this.mode = ConditionalLog.mActive;
    }

    /**
     * Initializes the log facility.
     *
     * @param mode
     * @param level
     * @param file
     *
     */
    private SilentLog(final boolean mode, final int level, final String file) {
        // this() sets the defaults first, and the assignments below replace them.
        this();
        this.mode = mode;
        this.level = level;
        this.file = file;
    }

    @Override
    public final void setMode(boolean mode){
        this.mode = mode;
    }

    @Override
    public final boolean getMode(){
        return this.mode;
    }

    @Override
    public final void setLevel(int level){
        // The field is stored before install is called, so getLevel already reports the new level.
        // The context returned by IDGoMain.getContext is discarded.
        this.level = level;
        IDGoMain.getContext();
        IDGoLogger.install(level);
    }

    @Override
    public final int getLevel(){
        return this.level;
    }

    @Override
    public final void setFile(String file){
        this.file = file;
    }

    @Override
    public final String getFile(){
        return this.file;
    }

    @Override
    public final Object clone(){
        // Uses the private constructor, so the copy holds its own settings and needs no Cloneable.
        return new SilentLog(this.mode, this.level, this.file);
    }

    /**
     * Every log method is empty, so no message is written whatever the mode or level says.
     */
    @Override
    public final void w(final String className, String message) {
    }

    @Override
    public final void v(final String className, String message) {
    }

    @Override
    public final void s(final String className, String message) {
    }

    @Override
    public final void i(final String className, String message) {
    }

    @Override
    public final void e(final String className, String message) {
    }

    @Override
    public final void d(final String className, String message) {
    }


}
// EOF
