package com.tortetor.jcnlib;

/**
 * Version and number information
 *
 */
public final class JCNLib {

    /**
     * Indicates whether to show exception error messages to command line.
     */
    public static boolean SHOW_ERRORS = false;

    /**
     * Milliseconds between TCP connection timeout.
     */
    public static int CONNECTION_TIMEOUT = 300000;

    /**
     * The constants are compile-time values, so they are read as JCNLib.Version.MAJOR without any
     * instance.
     */
    public final class Version {

        public static final int MAJOR = 2;
        public static final int MINOR = 0;
        public static final int RELEASE = 3;
        public static final int BUILD = 454;
        public static final String DATE = "10.07.2015";
    }
}
