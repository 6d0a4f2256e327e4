/*
 * Declares an abstract plugin with minimum and maximum version numbers and a start method that
 * takes an Android Context.
 */
package errno;

import android.content.Context;

public abstract class Plugin {
    public abstract int getMinVersion();
    public abstract int getMaxVersion();
    public abstract void start(Context application);
}
