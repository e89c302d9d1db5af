/*
 * Declares Gold as an empty class with no fields or methods.
 */
package com.galvevia.alarmclock.bean;

public class Gold {

}
