/*
 * Holds the app's custom permission name as a string constant.
 */
package com.daldanor.tv;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.daldanor.tv.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
