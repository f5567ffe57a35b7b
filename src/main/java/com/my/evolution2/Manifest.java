/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string.
 */
package com.my.evolution2;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.my.evolution2.permission.C2D_MESSAGE";
    }
}
