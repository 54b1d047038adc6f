/* Stand-in for the social network client's dialog error (see Facebook.java); the stand-in never raises it. */
package com.facebook.android;

public class DialogError extends Throwable {
}
