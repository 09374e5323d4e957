/*
 * Three label alignments, each carrying an int code; getDefaultLeft and getDefaultCenter fill a
 * static cache with LEFT or CENTER on their first call and return that cached constant afterwards.
 */
package com.welrotec.idgo800.internal.common;

public enum Alignment {
    LEFT(0),
    CENTER(1),
    RIGHT(2);

    private static Alignment defaultLeft = null;
    private static Alignment defaultCenter = null;
    private int value;

    Alignment(int value) {
        this.value = value;
    }

    public static Alignment getDefaultLeft(){
        if(defaultLeft == null){
            defaultLeft = Alignment.LEFT;
        }
        return defaultLeft;
    }
    public static Alignment getDefaultCenter(){
        if(defaultCenter == null){
            defaultCenter = Alignment.CENTER;
        }
        return defaultCenter;
    }
}
