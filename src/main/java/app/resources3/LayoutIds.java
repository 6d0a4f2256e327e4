/*
 * Holds two literal layout identifiers and one alias copied from R.layout.main at class
 * initialization.
 */
package app.resources3;

import com.example.photoeditor.R;

public abstract class LayoutIds {

    public static int layoutLowerA = 0x7f0c001d;
    public static int layoutLowerB = 0x7f0c001e;

    public static int main = R.layout.main;
}
