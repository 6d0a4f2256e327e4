/*
 * Pairs a saved instance-state bundle with at most one recorded activity result; CoreActivity
 * fills it through setResult after a recreation.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;

public class ActivityResult {
    public final Bundle bundle;
    public boolean hasResult;
    public int requestCode;
    public int resultCode;
    public Intent data;

    public ActivityResult(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Is false until setResult has run, whatever requestCode holds.
     */
    public boolean isResultFor(int code) {
        return hasResult && requestCode == code;
    }

    /**
     * Groups request codes by integer division by ten: 31 and 37 both give 3 and match, while 29
     * and 31 do not.
     */
    public boolean isSameRequestGroup(int anotherRequestCode) {
        return hasResult && (requestCode / 10) == (anotherRequestCode / 10);
    }

    public void setResult(int code, int result, Intent data) {
        this.hasResult = true;
        this.requestCode = code;
        this.resultCode = result;
        this.data = data;
    }

    @Override
    public String toString() {
        return "{hasResult=" + hasResult + ",requestCode=" + requestCode + ",resultCode=" + resultCode + "}";
    }
}
