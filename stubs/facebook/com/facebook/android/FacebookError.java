/* Stand-in for the social network client's server error (see Facebook.java); the stand-in never raises it. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
