// Stand-in for the built-in printer service callback.
package devices;

/** Stand-in for the built-in printer service's callback: code 0 = ok, otherwise msg says why. */
public interface PrinterCallback {
    void onResult(int code, String msg);
}
