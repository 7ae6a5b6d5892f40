/*
 * Stand-in for the support library's activity base class, which ATop and ShareActivity extend
 * under this name. No served jar holds it; it is a plain Activity and adds nothing.
 */
package android.support.v7.a;

import android.app.Activity;

public class f extends Activity {
}
