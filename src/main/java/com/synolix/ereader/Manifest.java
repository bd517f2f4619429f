/*
 * Holds the custom permission name constant for cloud-to-device messages.
 */
package com.synolix.ereader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.synolix.ereader.permission.C2D_MESSAGE";
    }
}
