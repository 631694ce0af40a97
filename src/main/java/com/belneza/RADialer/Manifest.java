/*
 * Declares one permission name constant, nested in a permission class.
 */
package com.belneza.RADialer;

public final class Manifest {

	public static final class permission {
        public static final String C2D_MESSAGE = "com.belneza.RADialer.permission.C2D_MESSAGE";
    }
}
