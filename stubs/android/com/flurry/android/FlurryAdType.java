/* Stand-in for Flurry's legacy ad API's FlurryAdType, which no registry serves: only the members this project calls. */
package com.flurry.android;

public class FlurryAdType {
}
