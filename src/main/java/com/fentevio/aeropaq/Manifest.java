/*
 * Holds the C2D_MESSAGE permission name as a constant string.
 */
package com.fentevio.aeropaq;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "com.fentevio.aeropaq.permission.C2D_MESSAGE";
    }
}
