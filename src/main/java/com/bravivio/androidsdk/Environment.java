/*
 * The three server environments the SDK can be pointed at.
 */
package com.bravivio.androidsdk;

public enum Environment {
    DEVELOPMENT,
    SANDBOX,
    PRODUCTION
}
