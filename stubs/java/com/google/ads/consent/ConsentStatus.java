// Stands in for the Consent SDK's ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, PERSONALIZED, NON_PERSONALIZED }
