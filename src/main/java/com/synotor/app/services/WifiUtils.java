/*
 * Declares a public class whose body declares no fields or methods.
 */
package com.synotor.app.services;

public class WifiUtils {
}
