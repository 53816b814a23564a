// Stands in for the AdMob mediation adapter class (only its name is passed to AdRequest.Builder).
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
