/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.fentarix.keepmytime;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.fentarix.keepmytime.permission.C2D_MESSAGE";
    }
}
