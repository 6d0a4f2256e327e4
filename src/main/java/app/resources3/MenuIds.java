/*
 * Holds two literal identifiers plus two fields copied from R.mipmap entries rather than from a
 * menu resource type.
 */
package app.resources3;

import com.example.photoeditor.R;

public abstract class MenuIds {

    public static int menuLowerA = 0x7f0e0000;
    public static int menuLowerB = 0x7f0e0001;

    public static int headerIcon = R.mipmap.header_icon;
    public static int headerIconLegacy = R.mipmap.header_icon_legacy;
}
