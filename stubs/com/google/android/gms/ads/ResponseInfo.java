// Stand-in for the ads SDK's ResponseInfo.
package com.google.android.gms.ads;

public class ResponseInfo {
}
