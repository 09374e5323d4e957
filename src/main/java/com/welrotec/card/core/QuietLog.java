/*
 * Provides a ConditionalLog that keeps mode, level and file settings but discards every message,
 * because all six logging methods have empty bodies. The settings can be read back or changed
 * through the getters and setters, and clone copies them into a separate instance.
 */
package com.welrotec.card.core;

/**
 * Safe and conditional logging framework for card modules
 */
public final class QuietLog implements ConditionalLog {

    /**
     * Mode default
     */
    public boolean mode;

    /**
     * Level log default
     */
    int level;

    /**
     * Logging File location default
     *
     */
    String file;

    /**
     * Initializes the log facility
     */
    public QuietLog() {
        super();
        // Starts from the interface constants, so a new logger is inactive, at level 0, with a
        // null file.
        mode = ConditionalLog.mActive;
        level = ConditionalLog.mLevel;
        file = ConditionalLog.mFileName;
    }

    /**
     * Initializes the log facility
     *
     * @param obj
     */
    public QuietLog(final byte obj) {
        this();
        this.mode = ConditionalLog.mActive;
    }

    /**
     * Initializes the log facility
     *
     * @param mode
     * @param level
     * @param file
     *
     */
    private QuietLog(final boolean mode, final int level, final String file) {
        // this() runs first and sets the defaults, which the three assignments then overwrite with
        // the given values.
        this();
        this.mode = mode;
        this.level = level;
        this.file = file;
    }

    @Override
    public final void setMode(boolean mode) {
        this.mode = mode;
    }

    @Override
    public final boolean getMode() {
        return this.mode;
    }

    @Override
    public final void setLevel(int level) {
        this.level = level;
    }

    @Override
    public final int getLevel() {
        return this.level;
    }

    @Override
    public final void setFile(String file) {
        this.file = file;
    }

    @Override
    public final String getFile() {
        return this.file;
    }

    @Override
    public final Object clone() {
        // Builds the copy through the private constructor instead of Object.clone, so the class
        // needs no Cloneable and later setter calls on either copy leave the other unchanged.
        return new QuietLog(this.mode, this.level, this.file);
    }

    /**
     * The arguments are ignored, and the stored mode and level change nothing about any message.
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

    // EOF
}
