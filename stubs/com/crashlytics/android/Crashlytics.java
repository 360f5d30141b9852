/*
 * Stand-in for the Crashlytics kit of Fabric (not served by any registry here): reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
