/*
 * Holds the app version and a flag from its first character.
 */
package com.brivorio.android.lepton;

public class Version {

    public static String VERSION = "12.4.1";
    public static boolean VERSION_10_OR_Later = Version.VERSION.startsWith("1");
}
