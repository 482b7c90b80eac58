/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package talmelia.pro.plus;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "talmelia.pro.plus.permission.C2D_MESSAGE";
    }
}
