/*
 * Base activity that every screen extends. It provides a full-screen status overlay, message and
 * block dialogs, a supervisor sign-in dialog, hardware and camera barcode scanning, and access to
 * the built-in printer service. onCreate must run before the overlay or the printer is used,
 * because it inflates the overlay and binds the service. Dialogs post themselves to the UI thread,
 * except SuperLogin. The two result launchers are registered as fields, because
 * registerForActivityResult must run before the activity is started. msgDialog, shownDialog,
 * scanListener and SunmiPrinterMode are shared between these paths; the printer callback writes
 * the mode.
 */
package com.solrinix.genesis_core.model;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;

import devices.BuiltInPrinterService;
import devices.PrinterCallback;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Base screen of the app: status overlay, message dialogs, supervisor login, scanners and the built-in printer. */
public class MyAppActivity extends AppCompatActivity {

    /**
     * onClose runs from the dialog's dismiss listener; onError receives any exception thrown while
     * the dialog is built or shown.
     */
    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable t);
    }

    /**
     * For SuperLogin, key 0 holds "0" on success and "1" on cancel, and key 1 holds a message;
     * onActionError receives server-call failures.
     */
    public interface ActionListenerCallback {
        void onActionComplete(SparseArray<String> data);

        void onActionError(Throwable error);
    }

    /** Receives a scanned code; the symbology is "" when the scanner does not tell it. */
    public interface OnScanListener {
        void onScan(String code, String symbology);
    }

    /** Keys of one hardware-scanner burst arrive at most this many ms apart. */
    private static final long SCAN_KEY_GAP_MS = 50;

    /**
     * Every message or block dialog overwrites this field, so it always refers to the most recent
     * one.
     */
    public Dialog msgDialog;
    public MyPrinter myPrinter;
    /**
     * Null-checked and readiness-checked before each drawer or display call; ResetSunmiService
     * replaces it.
     */
    public BuiltInPrinterService woyouService;
    public PrinterCallback callback;
    /** 0 = built-in printer answered, -99 = not responding (set by the printer callback). */
    public volatile int SunmiPrinterMode;
    /**
     * Null until onCreate inflates the overlay, so StatusView and publishStatus must run after
     * onCreate.
     */
    public TextView MessageView;
    /** The BoldDialog shown last: a camera scan fills its focused field while it shows. */
    public Dialog shownDialog;

    /**
     * Stays null until Binding is called; a successful re-activation restarts the app only when
     * this is set.
     */
    private Class<?> homeClass;
    /**
     * Set when re-activation is launched, so the result handler signs out that app id.
     */
    private String blockAppId = "";
    /**
     * Only one overlay instance exists; it is attached to the content root at most once, and
     * removed by detaching it.
     */
    private View statusOverlay;
    private OnScanListener scanListener;
    /**
     * Holds the printable characters of the current hardware burst; cleared on every Enter press
     * or after a gap longer than SCAN_KEY_GAP_MS.
     */
    private final StringBuilder scanBuffer = new StringBuilder();
    private long lastScanKey;
    /**
     * Set when an Enter press was consumed as the end of a burst, so that the matching Enter
     * release is consumed too.
     */
    private boolean scanEnterTaken;

    /**
     * Cancelled results, missing data and empty scan text are ignored.
     */
    private final ActivityResultLauncher<Intent> cameraScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (result.getResultCode() != RESULT_OK || data == null) return;
                String text = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                if (text == null || text.isEmpty()) return;
                // The dialog on top wins only while it is showing; otherwise the activity's
                // focused view is used.
                View field = shownDialog != null && shownDialog.isShowing() ? shownDialog.getCurrentFocus() : getCurrentFocus();
                // A scan listener takes precedence over filling a text field; a null format is
                // passed on as "".
                if (scanListener != null) {
                    scanListener.onScan(text, format == null ? "" : format);
                } else if (field instanceof EditText) {
                    ((EditText) field).setText(text);
                }
            });

    /**
     * Runs when the set-up screen launched from BlockDialog returns.
     */
    private final ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // Status becomes "" when there is no data or no extra, so the comparison below
                // never sees null.
                String status = data == null || data.getStringExtra("Status") == null ? "" : data.getStringExtra("Status");
                // A restart needs RESULT_OK, a Status equal to "XX" ignoring case, and a bound
                // home class; any other result does nothing.
                if (result.getResultCode() == RESULT_OK && status.equalsIgnoreCase("XX") && homeClass != null) {
                    GLOBAL_SESSION.SignOut(blockAppId);
                    Intent home = new Intent(this, homeClass);
                    // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the
                    // home screen starts a fresh task; finish then closes this screen.
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(home);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the overlay stays detached until StatusView attaches it.
        statusOverlay = LayoutInflater.from(this).inflate(R.layout.core_status, null);
        MessageView = statusOverlay.findViewById(R.id.core_txtStatus);
        // Code 0 gives mode 0 and any other code gives -99; the field is volatile, so other
        // threads see the value the callback writes.
        callback = (code, msg) -> SunmiPrinterMode = code == 0 ? 0 : -99;
        woyouService = BuiltInPrinterService.bind(this);
    }

    /** Remembers the screen the app restarts from (the splash). */
    public void Binding(Class<?> cls) {
        // Must be called before a block re-activation for the app restart to happen.
        homeClass = cls;
    }

    //region Status overlay
    public void StatusView(boolean show, String message) {
        // The text is set in both cases. Showing adds the overlay only when it is detached, so
        // showing it twice never adds it twice; hiding removes it from whatever parent holds it.
        runOnUiThread(() -> {
            MessageView.setText(message == null ? "" : message);
            ViewGroup root = findViewById(android.R.id.content);
            if (show) {
                // When the content root is missing, the overlay is not added, but bringToFront is
                // still called.
                if (statusOverlay.getParent() == null && root != null) root.addView(statusOverlay,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                statusOverlay.bringToFront();
            } else if (statusOverlay.getParent() != null) {
                ((ViewGroup) statusOverlay.getParent()).removeView(statusOverlay);
            }
        });
    }

    /** Safe from any thread: the text is set on the main looper. */
    public void publishStatus(String message) {
        // Updates only the text; it never shows or hides the overlay.
        new Handler(Looper.getMainLooper()).post(() -> MessageView.setText(message == null ? "" : message));
    }
    //endregion

    //region Message dialogs
    /** type 1 = error style (Utils.MessageDialog); the dialog is kept in msgDialog. */
    private void showMessage(String title, int type, String message, DialogListenerCallback cb, boolean finishAfter) {
        // The callback's onClose runs before finish, so it still runs while the screen is open.
        runOnUiThread(() -> {
            try {
                msgDialog = Utils.MessageDialog(this, title, message == null ? "" : message, type);
                msgDialog.setOnDismissListener(d -> {
                    if (cb != null) cb.onClose();
                    if (finishAfter) finish();
                });
                msgDialog.show();
            } catch (Exception e) {
                if (cb != null) cb.onError(e);
            }
        });
    }

    /**
     * Type 1 selects the error style; the success dialogs pass 0.
     */
    public void ErrorDialog(String message) {
        showMessage("Error", 1, message, null, false);
    }

    public void ErrorDialog(String message, DialogListenerCallback cb) {
        showMessage("Error", 1, message, cb, false);
    }

    public void SuccessDialog(String message) {
        showMessage("Success", 0, message, null, false);
    }

    public void SuccessDialog(String message, DialogListenerCallback cb) {
        showMessage("Success", 0, message, cb, false);
    }

    /**
     * This overload keeps the screen open after the dialog closes.
     */
    public void FatalError(String code, String message) {
        FatalError(code, message, false);
    }

    /** When finish is true the screen closes once the dialog is dismissed. */
    public void FatalError(String message, boolean finish) {
        showMessage("Error", 1, message, null, finish);
    }

    public void FatalError(String code, String message, boolean finish) {
        // The code is placed in the title, so code "42" gives the title "Error:[42]".
        showMessage("Error:[" + code + "]", 1, message, null, finish);
    }

    /**
     * The till or device may not be used (codes 707/808, or 707.1 when it can be re-activated):
     * the screen closes when the dialog does; re-activation runs the device set-up again and,
     * once it succeeds, signs the user out and restarts the app from the bound screen.
     */
    public void BlockDialog(String message, String appId, String module, boolean reactivate) {
        // The dialog cannot be cancelled, so only its buttons close it; Close also finishes the
        // screen.
        runOnUiThread(() -> {
            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.core_dialog_message);
            d.setCancelable(false);
            ((TextView) d.findViewById(R.id.core_txtTitle)).setText("Till Blocked");
            ((TextView) d.findViewById(R.id.core_txtMessage)).setText(Html.fromHtml(message == null ? "" : message));
            Button close = d.findViewById(R.id.core_btnOk);
            close.setText("Close");
            close.setOnClickListener(v -> {
                d.dismiss();
                finish();
            });
            // The second button is shown and wired only when reactivate is true; otherwise the
            // layout's default state is left as is.
            Button again = d.findViewById(R.id.core_btnSecond);
            if (reactivate) {
                again.setVisibility(View.VISIBLE);
                again.setOnClickListener(v -> {
                    d.dismiss();
                    blockAppId = appId;
                    Intent setup = new Intent(this, SetupActivity.class);
                    setup.putExtra("APPID", appId);
                    setup.putExtra("MODULE", module);
                    setupLauncher.launch(setup);
                });
            }
            // Stored in msgDialog, replacing any earlier message dialog.
            msgDialog = d;
            d.show();
        });
    }
    //endregion

    //region Supervisor login
    /**
     * A supervisor signs in with code and password, checked by the back-office server; on success
     * the supervisor's parameters are loaded into the *_Super maps and cb gets key 0 "0".
     */
    public void SuperLogin(String appId, String module, String paramModule, int modId, String action, ActionListenerCallback cb) {
        // Builds the dialog directly, without runOnUiThread, so it must be called on the main
        // thread, unlike the message dialogs.
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.core_dialog_superlogin);
        d.setCancelable(false);
        TextView info = d.findViewById(R.id.core_txtMessage);
        EditText edtUser = d.findViewById(R.id.core_edtUser);
        EditText edtPwd = d.findViewById(R.id.core_edtPassword);
        TextView err = d.findViewById(R.id.core_txtError);
        // Without an action, the layout's default message is left unchanged.
        if (action != null && !action.isEmpty())
            info.setText(Html.fromHtml("A supervisor must approve: <b>" + action + "</b>"));
        // Cancelling is reported through onActionComplete with key 0 "1", not through
        // onActionError.
        d.findViewById(R.id.core_btnCancel).setOnClickListener(v -> {
            d.dismiss();
            SparseArray<String> r = new SparseArray<>();
            r.put(0, "1");
            r.put(1, "Supervisor login cancelled");
            cb.onActionComplete(r);
        });
        d.findViewById(R.id.core_btnOk).setOnClickListener(v -> {
            // The code is trimmed but the password is used exactly as typed.
            String code = edtUser.getText().toString().trim();
            String pwd = edtPwd.getText().toString();
            // If either field is empty, an inline error is shown and no server call is made.
            if (code.isEmpty() || pwd.isEmpty()) {
                err.setText("Enter the supervisor code and password");
                return;
            }
            err.setText("");
            StatusView(true, "Verifying supervisor...");
            // Login runs on an IO thread and its result is handled on the main thread; the overlay
            // is hidden on both outcomes.
            Observable.fromCallable(() -> GLOBAL_SESSION.connection.Login(appId, module, code, pwd))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        StatusView(false, "");
                        // Comparing from the literal side avoids a null pointer exception when key
                        // 0 is absent.
                        if ("0".equals(r.get(0))) {
                            d.dismiss();
                            // The supervisor parameters are loaded before the callback runs, so
                            // the callback already sees them.
                            GLOBAL_SESSION.LoadSuperParameters(this, appId, paramModule, code);
                            cb.onActionComplete(r);
                        } else {
                            // On a failed login the dialog stays open for another try, showing the
                            // server's message or "Login failed" when key 1 is absent.
                            err.setText(Html.fromHtml(r.get(1, "Login failed")));
                        }
                    }, e -> {
                        // A failed call closes the dialog and reports the exception through
                        // onActionError.
                        StatusView(false, "");
                        d.dismiss();
                        cb.onActionError(e);
                    });
        });
        d.show();
    }
    //endregion

    //region Scanners
    /** A hardware scanner types the code followed by Enter; the burst is handed to the listener. */
    public void setOnScanListner(OnScanListener listener) {
        // A null listener turns off burst detection, so every key passes through, and camera scans
        // then fill the focused text field.
        scanListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Example: a scanner sends "1", "2", "3" and Enter 10 ms apart, which gives onScan("123",
        // "") with both Enter events consumed. A person typing "1" and then Enter 300 ms later
        // exceeds the gap, so the buffer is cleared and Enter goes on to super.
        if (scanListener != null) {
            int key = event.getKeyCode();
            boolean enter = key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long now = event.getEventTime();
                if (enter) {
                    String code = scanBuffer.toString();
                    // A burst needs a non-empty buffer and an Enter within SCAN_KEY_GAP_MS of the
                    // last character.
                    boolean burst = !code.isEmpty() && now - lastScanKey <= SCAN_KEY_GAP_MS;
                    // The buffer is cleared on every Enter press, whether or not it ended a burst.
                    scanBuffer.setLength(0);
                    if (burst) {
                        scanEnterTaken = true;
                        scanListener.onScan(code, "");
                        return true;
                    }
                } else {
                    int c = event.getUnicodeChar();
                    // Only printable characters count; keys with no character (0) and control
                    // characters neither extend the buffer nor move lastScanKey. Recorded
                    // characters are not consumed and still reach the focused view through super.
                    if (c > 0 && !Character.isISOControl(c)) {
                        // A gap longer than SCAN_KEY_GAP_MS starts a new burst, dropping the older
                        // characters.
                        if (now - lastScanKey > SCAN_KEY_GAP_MS) scanBuffer.setLength(0);
                        scanBuffer.append((char) c);
                        lastScanKey = now;
                    }
                }
            } else if (enter && event.getAction() == KeyEvent.ACTION_UP && scanEnterTaken) {
                scanEnterTaken = false;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Camera scan through an installed barcode scanner app (the ZXing "SCAN" intent); the code goes
     * to the scan listener, or else into the focused text field (of the dialog on top, if any).
     */
    public void ScanBarcode() {
        try {
            // launch throws ActivityNotFoundException when no installed app handles this action.
            cameraScanLauncher.launch(new Intent("com.google.zxing.client.android.SCAN"));
        } catch (ActivityNotFoundException e) {
            ErrorDialog("No camera barcode scanner app is installed on this device.");
        }
    }
    //endregion

    //region Built-in printer, cash drawer and customer display
    public void ResetSunmiService() {
        // The service is bound again, the cached printer is dropped, and the mode returns to 0
        // before the user is asked to print again.
        woyouService = BuiltInPrinterService.bind(this);
        myPrinter = null;
        SunmiPrinterMode = 0;
        ErrorDialog("The printer service was reset. Please print again.");
    }

    public boolean OpenDrawer() {
        // A missing or not-ready service marks the printer as not responding and returns false.
        // True means only that the request was sent; the callback sets the mode later.
        if (woyouService == null || !woyouService.isReady()) {
            SunmiPrinterMode = -99;
            return false;
        }
        woyouService.openDrawer(callback);
        return true;
    }

    public void SetLCDText2Lines(String line1, String line2) {
        // When the service is not ready the text is skipped and the mode is left unchanged.
        if (woyouService != null && woyouService.isReady())
            woyouService.sendLCDDoubleString(line1, line2, callback);
    }
    //endregion
}
