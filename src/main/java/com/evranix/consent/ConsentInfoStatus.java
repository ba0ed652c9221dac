/*
 * Three-way result of the location lookup: not known, inside the EEA, or outside it.
 */
package com.evranix.consent;

public enum ConsentInfoStatus {
    UNKNOWN,
    EEA,
    NON_EEA
}
