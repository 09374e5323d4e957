package com.welrotec.card.core;

/**
 *	Interface for conditional logging
 */
public interface ConditionalLog {

    /*
     *	Interface defaults
     */
    boolean mActive = false;
    /**
     * Interface fields are implicitly public static final, so these are shared constants that
     * implementations copy as their starting state, not per-instance fields.
     */
    String mFileName = null;
    /**
     * Level zero is the default every implementation starts with until setLevel is called.
     */
    int mLevel = 0;

    /**
     *	Mode (ACTIVE/INNACTIVE) of logger
     *	
     *	@param	mode
     */
    public void setMode(final boolean mode);

    /**
     *	Gets mode
     *	
     *	@return	mMode
     */
    public boolean getMode();

    /**
     *  Set log level
     *  
     *  @param	level
     */
    public void setLevel(final int level);

    /**
     *  Gets log level
     *  
     *  @return	level
     */
    public int getLevel();

    /**
     *  Sets file to write log message
     *  
     *  @param	file
     */
    public void setFile(final String file);

    /**
     *  Gets file to write log message
     *  
     *  @return
     */
    public String getFile();

    /**
     *	Clones the current Logger
     *	
     *	@return Object
     */
    public Object clone();

    /**
     *	Logs a warning message
     *	
     *	@param	message
     */
    public void w(final String className, String message);

    /**
     *	Logs a verbose message
     *	
     *	@param	message
     */
    public void v(final String className, String message);

    /**
     *	Logs a message
     *	
     *	@param	message
     */
    public void s(final String className, String message);

    /**
     *	Logs a info message
     *	
     *	@param	message
     */
    public void i(final String className, String message);

    /**
     *	Logs an error message
     *	
     *	@param	message
     */
    public void e(final String className, String message);

    /**
     *	Logs a debug message
     *	
     *	@param	message
     */
    public void d(final String className, String message);

}
// EOF
