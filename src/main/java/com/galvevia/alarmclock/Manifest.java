/*
 * Holds one custom permission name as a constant in a nested class.
 */
package com.galvevia.alarmclock;

/**
 * Manifest类
 */
public final class Manifest {
    public static final class permission {
        public static final String alarmclock = "getui.permission.GetuiService.com.galvevia.alarmclock";
    }
}
