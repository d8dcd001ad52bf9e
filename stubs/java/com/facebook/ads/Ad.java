// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, an ad service that cannot be
// had here): the common type of its ads. No network is used.
package com.facebook.ads;

public interface Ad {
}
