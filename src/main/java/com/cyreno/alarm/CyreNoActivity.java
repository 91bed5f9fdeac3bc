/*
 * Declares an activity that takes all its behaviour unchanged from SplashActivity.
 */
package com.cyreno.alarm;

public class CyreNoActivity extends SplashActivity {}
