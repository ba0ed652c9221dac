/*
 * Stored ad-consent choice: none made yet, personalized ads, or non-personalized ads.
 */
package com.evranix.consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
