/*
 * Holds the name string of the custom JPUSH_MESSAGE permission as a constant.
 */
package com.cydatra.zydsc1;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.cydatra.zydsc.permission.JPUSH_MESSAGE";
    }
}
