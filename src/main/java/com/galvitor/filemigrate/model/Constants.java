/*
 * Holds constants derived at class load from this class's package name, plus a fixed version
 * string; the class cannot be instantiated.
 */
package com.galvitor.filemigrate.model;

public final class Constants {
    /**
     * Parent of this package, here "com.galvitor.filemigrate".
     */
    public static final String PACKAGE = Constants.class.getPackage().getName().substring(0, Constants.class.getPackage().getName().lastIndexOf('.'));
    /**
     * The last dot-separated segment of PACKAGE, so "com.galvitor.filemigrate" gives
     * "filemigrate".
     */
    public static final String PROCESS = PACKAGE.substring(PACKAGE.lastIndexOf('.') + 1);
    public static final String VERSION = "1.0.0";
    
    private Constants() {}
}
