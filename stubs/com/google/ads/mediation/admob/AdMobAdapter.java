// Stand-in for the mobile ads SDK's AdMob adapter class, which can't be had here. The screens
// use it only as the key of their network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
