package com.solrinix.gentill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gentill.view.LockActivity;
import com.solrinix.gentill.view.RePrintsActivity;
import com.solrinix.gentill.view.SelectDebtorActivity;
import com.solrinix.gentill.view.TerminalActivity;
import com.solrinix.gentill.view.ViewItemsActivity;
import com.talvonor.emv.sdk.indent.ConfigLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import standin.PaymentAppStandIn;

/** Jobs 6-22 and 24: the main menu, and the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private MainActivity main;

    private String title() {
        return App.text(main, R.id.txtTitle);
    }

    /** The till screen the menu opened, once it has loaded its document (header = the transaction type). */
    private TerminalActivity terminal(String txtpDesc) {
        return App.till(main, t -> App.text(t, R.id.txtHeader).equals(txtpDesc) || t.isFinishing());
    }

    private static String txtp(Activity terminal) {
        return ((SysTxTp) terminal.getIntent().getSerializableExtra("TXTP")).TxTp;
    }

    private static String account(Activity terminal) {
        return ((DEBMaster) terminal.getIntent().getSerializableExtra("ACCOUNT")).Account;
    }

    /** Account sale or return: picks the debtor in the debtor list; the menu then shows the account form (or refuses). */
    private void pickDebtor(int button, String account) {
        App.click(main, button);
        SelectDebtorActivity sel = App.next(main, SelectDebtorActivity.class);
        App.until(() -> !App.busy(sel));
        App.search(sel, R.id.edtWords, account);
        App.until(() -> App.clickRowIfShown(sel, account + " - "));
        assertTrue(sel.isFinishing());
        App.result(sel, main);
    }

    private void admin(int button) {
        App.click(main, R.id.btnAdmin);
        assertTrue(App.dialogText().contains("Till Administration"));
        App.clickDialog(button);
    }

    private void cardTerminalAnswers() {
        App.until(() -> App.started(main, ConfigLaunchActivity.class));
        assertTrue(PaymentAppStandIn.answerNext(App.next(main, ConfigLaunchActivity.class)));
        App.idle();
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void startLoadsTheTillFromTheServerAndConfiguresTheCardTerminal() throws Exception {
        int pictures = App.images();
        main = App.signIn("CASHIER", "4321", "1", "UPDATE SYSUSER SET DEFACCOUNT = 'GONE' WHERE USERCODE = 'CASHIER'");
        App.until(() -> App.started(main, ConfigLaunchActivity.class));
        assertEquals("TILL ONE - 1 \nMENU", title());
        assertFalse(GLOBAL_SESSION.myDB.getTXTPs("", "").isEmpty());
        assertEquals("WHITE BREAD 700G", GLOBAL_SESSION.myDB.getSTKMasters("1001", "01", "01").get(0).Description1);
        assertEquals("CASH", GLOBAL_SESSION.myDB.getUser("CASHIER").DEFACCOUNT);

        ConfigLaunchActivity cfg = App.next(main, ConfigLaunchActivity.class);
        Intent toPaymentApp = shadowOf(cfg).peekNextStartedActivityForResult().intent;
        assertEquals(PaymentAppStandIn.ACTION_CONFIG, toPaymentApp.getAction());
        assertEquals("710", toPaymentApp.getStringExtra("currencyCode"));
        assertEquals("500000", toPaymentApp.getStringExtra("readerLimit"));
        assertFalse(GLOBAL_SESSION.WIZZIT_ACTIVE);
        PaymentAppStandIn.answerNext(cfg);
        assertTrue(GLOBAL_SESSION.WIZZIT_ACTIVE);
        App.imagesKeepTheLoginOutOfTheURL(pictures);
    }

    @Test
    public void tillOfACashierWithTheLockParameterIsLockedOnTheServer() throws Exception {
        main = App.signIn("CASHIER", "4321", "1", "UPDATE SYSUSERPARAM SET PARAMVALUE = 'L' WHERE USERCODE = 'CASHIER' AND MODULE = 'TIL' AND PARAMID = 34");
        App.until(() -> App.started(main, LockActivity.class));
        assertEquals("X", App.backOfficeValue("SELECT STATUS FROM POSTILLMASTER WHERE TILLNO = '1'"));
    }

    @Test
    public void tillUnknownToTheServerIsBlocked() throws Exception {
        main = App.signIn("CASHIER", "4321", "1", "DELETE FROM POSTILLMASTER WHERE TILLNO = '1'");
        App.until(() -> App.dialogText().contains("Till[1] Not Found!!"));
        App.clickDialog(R.id.core_btnOk);
        assertTrue(main.isFinishing());
    }

    @Test
    public void headerCloudShowsWhetherTheServerAnswers() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        main = App.signIn("CASHIER", "4321");
        App.until(() -> title().contains("MENU"));
        ImageView logo = main.findViewById(R.id.imgLogo);
        assertEquals(R.drawable.cloud_cross, shadowOf(logo.getDrawable()).getCreatedFromResId());

        Intent svc;
        do {
            svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!svc.getComponent().getClassName().equals(NetworkCheckService.class.getName()));
        ServiceController<NetworkCheckService> ping = Robolectric.buildService(NetworkCheckService.class, svc).create();
        App.until(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.cloud);
        ping.destroy();
    }

    @Test
    public void offlineStartWithoutTheCashAccountLeavesTheLocalUserAsItWas() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main = App.signIn("CASHIER", "4321", "1", "UPDATE SYSUSER SET DEFACCOUNT = 'GONE' WHERE USERCODE = 'CASHIER'",
                "UPDATE SYSCOPARAM SET PARAMVALUE = 'NOCASH' WHERE CO = '01' AND PARAMID = 76");
        App.until(() -> title().contains("TILL ONE"));
        assertEquals("GONE", GLOBAL_SESSION.myDB.getUser("CASHIER").DEFACCOUNT);
    }

    @Test
    public void networkCheckIsUnboundWhileTheMenuIsPaused() throws Exception {
        main = App.signIn("CASHIER", "4321");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int bound = app.getBoundServiceConnections().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(bound, app.getBoundServiceConnections().size());
    }

    @Test
    public void cashSaleOpensTheTillScreenForTheCashAccount() throws Exception {
        main = App.menu("CASHIER", "4321");
        App.click(main, R.id.btnNewCashSale);
        App.clickDialog(R.id.buttonClear);
        TerminalActivity t = terminal("CASH SALE");
        assertFalse(t.isFinishing());
        assertEquals("POSCSH", txtp(t));
        assertEquals("CASH", account(t));
    }

    @Test
    public void loyaltyCardNumberAttachesTheMemberToTheCashSale() throws Exception {
        main = App.menu("CASHIER", "4321");
        App.click(main, R.id.btnNewCashSale);
        App.typeDialog(R.id.txtUser, "123");
        App.clickDialog(R.id.button);
        App.until(() -> App.dialogText().contains("Member Not Found!!"));

        App.click(main, R.id.btnNewCashSale);
        View card = ShadowDialog.getLatestDialog().findViewById(R.id.txtUser);
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9000000001"));
        assertEquals("9000000001", ((TextView) card).getText().toString());
        App.clickDialog(R.id.button);
        TerminalActivity t = terminal("CASH SALE");
        assertEquals("VIP0001", ((VIPMembers) t.getIntent().getSerializableExtra("VIP")).VIPNo);

        App.result(t, main);
        App.click(main, R.id.btnNewCashSale);
        App.clickDialog(R.id.buttonClear);
        assertNull(terminal("CASH SALE").getIntent().getSerializableExtra("VIP"));
        pickDebtor(R.id.btnNewAccSale, "ACC001");
        App.clickDialog(R.id.btnProceed);
        assertNull(terminal("ACCOUNT SALE").getIntent().getSerializableExtra("VIP"));
    }

    @Test
    public void accountSaleOpensTheTillScreenForThePickedDebtorFromTheUsersWarehouse() throws Exception {
        main = App.signIn("CASHIER", "4321", "1", "UPDATE SYSUSER SET DEFWH = '02' WHERE USERCODE = 'CASHIER'");
        cardTerminalAnswers();
        App.until(() -> title().contains("MENU"));
        pickDebtor(R.id.btnNewAccSale, "ACC001");
        assertTrue(App.dialogText().contains("Account Details"));
        assertEquals("02", ((SYSWH) ((Spinner) App.dialog().findViewById(R.id.spWH)).getSelectedItem()).WH);
        App.typeDialog(R.id.edtRef, "PO-77");
        App.clickDialog(R.id.btnProceed);
        TerminalActivity t = terminal("ACCOUNT SALE");
        assertFalse(t.isFinishing());
        assertEquals("POSASL", txtp(t));
        assertEquals("ACC001", account(t));
        assertEquals("PO-77", t.getIntent().getStringExtra("REFERENCE"));
        assertEquals("02", ((SYSWH) t.getIntent().getSerializableExtra("WH")).WH);
    }

    @Test
    public void cashReturnOpensTheTillScreenForAReturnOnTheCashAccount() throws Exception {
        main = App.menu("CASHIER", "4321");
        pickDebtor(R.id.btnNewAccSale, "ACC001");
        App.clickDialog(R.id.btnProceed);
        App.result(terminal("ACCOUNT SALE"), main);
        App.click(main, R.id.btnNewCashReturn);
        TerminalActivity t = terminal("CASH RETURN");
        assertFalse(t.isFinishing());
        assertEquals("POSCSR", txtp(t));
        assertEquals("CASH", account(t));
    }

    @Test
    public void accountReturnNeedsAKnownInvoiceOrAnUnallocatedNumber() throws Exception {
        main = App.menu("ADMIN", "1234");
        pickDebtor(R.id.btnNewAccReturn, "ACC001");
        App.typeDialog(R.id.edtInv, "999999");
        App.clickDialog(R.id.btnProceed);
        App.until(() -> App.dialogText().contains("Invalid Invoice Document"));
        assertFalse(App.started(main, TerminalActivity.class));

        pickDebtor(R.id.btnNewAccReturn, "ACC001");
        App.typeDialog(R.id.edtInv, "100000");
        App.clickDialog(R.id.btnProceed);
        App.until(() -> App.started(main, TerminalActivity.class));
        Intent ret = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("ACC001", ((DEBMaster) ret.getSerializableExtra("ACCOUNT")).Account);
        assertEquals("POSART", ((SysTxTp) ret.getSerializableExtra("TXTP")).TxTp);
        assertEquals("100000", ret.getStringExtra("RETURNINVOICE"));
        assertEquals("POSCSH", ret.getStringExtra("RETURNTXTP"));
        assertFalse(App.started(main, TerminalActivity.class));

        pickDebtor(R.id.btnNewAccReturn, "ACC001");
        App.clickDialog(R.id.btnUnallocate);
        App.until(() -> "600001".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edtInv)).getText().toString()));
        App.clickDialog(R.id.btnProceed);
        TerminalActivity t = terminal("ACCOUNT RETURN");
        assertEquals("Y", t.getIntent().getStringExtra("UNALLOCATED"));
        assertEquals("MODUNA", t.getIntent().getStringExtra("RETURNTXTP"));
        assertEquals("600002", App.backOfficeValue("SELECT Number FROM SYSNUMBERS WHERE TXTP = 'MODUNA'"));
    }

    @Test
    public void adminMenuOffersTheTillAdministrationJobs() throws Exception {
        main = App.menu("ADMIN", "1234");
        App.click(main, R.id.btnAdmin);
        String menu = App.dialogText();
        assertTrue(menu, menu.contains("Till Administration"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int id : new int[]{R.id.btnReprint, R.id.btnReprintPark, R.id.btnDrawer, R.id.btnStockManager,
                R.id.btnPrinterSettings, R.id.btnSlipSettings, R.id.btnCardSettings})
            assertTrue(dialog.findViewById(id).isShown());
    }

    @Test
    public void reprintButtonsOpenTheInvoiceAndParkReprints() throws Exception {
        main = App.menu("ADMIN", "1234");
        admin(R.id.btnReprint);
        RePrintsActivity invoices = App.next(main, RePrintsActivity.class);
        assertEquals("INVOICE", invoices.getIntent().getStringExtra("DOC_TYPE"));
        App.until(() -> App.tree(invoices.getWindow().getDecorView(), "").contains("100000 - CASH SALES"));

        admin(R.id.btnReprintPark);
        RePrintsActivity parks = App.next(main, RePrintsActivity.class);
        assertEquals("PARK", parks.getIntent().getStringExtra("DOC_TYPE"));
        assertTrue(App.text(parks, R.id.txtHeader).contains("Park"));
    }

    @Test
    public void drawerKickReachesTheReceiptPrinterOnceOneIsSetUp() throws Exception {
        main = App.menu("ADMIN", "1234");
        int before = App.printer.jobs().size();
        admin(R.id.btnDrawer);
        assertFalse(App.dialogText(), App.dialogText().contains("Failed"));
        assertEquals(before, App.printer.jobs().size());
        App.printerSetUp(main, 0);
        before = App.printer.jobs().size();
        admin(R.id.btnDrawer);
        assertTrue(App.printer.waitForJobs(before + 1, 5000));
        String job = new String(App.printer.jobs().get(before), StandardCharsets.ISO_8859_1);
        assertTrue(job.contains("\u001bp\u0000\u0019x"));
    }

    @Test
    public void stockManagerShowsTheStockToView() throws Exception {
        main = App.menu("ADMIN", "1234");
        admin(R.id.btnStockManager);
        ViewItemsActivity items = App.next(main, ViewItemsActivity.class);
        assertFalse(items.getIntent().getBooleanExtra("SELECTABLE", true));
        assertEquals("View Stock", App.text(items, R.id.txtHeader));
        App.until(() -> App.tree(items.getWindow().getDecorView(), "").contains("WHITE BREAD 700G"));
    }

    @Test
    public void printerSetUpPrintsATestPageThenSavesThePrinter() throws Exception {
        main = App.menu("ADMIN", "1234");
        int before = App.printer.jobs().size();
        App.printerSetUp(main, 0);
        String job = new String(App.printer.jobs().get(before), StandardCharsets.ISO_8859_1);
        assertTrue(job.contains("\u001b!\u0010PRINTER TEST\n") && job.contains("NETWORK PRINTER 127.0.0.1") && job.contains("\u001dVB"));
        assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
        assertEquals(String.valueOf(App.printer.port()), GLOBAL_SESSION.PRINTER_PORT);
    }

    @Test
    public void slipSetUpTakesOneLineCharacterAndTheTotalsWidth() throws Exception {
        main = App.menu("ADMIN", "1234");
        admin(R.id.btnSlipSettings);
        android.app.Dialog slip = ShadowDialog.getLatestDialog();
        assertEquals("40", ((TextView) slip.findViewById(R.id.edtReceiptTotals)).getText().toString());
        App.typeDialog(R.id.edtReceiptLineChar, "");
        App.typeDialog(R.id.edtReceiptTotals, "48");
        App.clickDialog(R.id.button);
        assertEquals("Please enter valid Value!", String.valueOf(((TextView) slip.findViewById(R.id.edtReceiptLineChar)).getError()));
        assertTrue(slip.isShowing());
        App.typeDialog(R.id.edtReceiptLineChar, "=");
        ((Switch) slip.findViewById(R.id.swtCutReceipt)).setChecked(true);
        App.clickDialog(R.id.button);
        assertTrue(App.dialogText().contains("Settings are saved!!"));
        assertEquals("=", GLOBAL_SESSION.SLIP_LINE_CHAR);
        assertEquals(48, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
        assertTrue(GLOBAL_SESSION.ASK_TO_CUT_SLIP);
    }

    @Test
    public void cardTerminalSetUpSavesAndReconfiguresThePaymentApp() throws Exception {
        main = App.menu("ADMIN", "1234");
        admin(R.id.btnCardSettings);
        App.typeDialog(R.id.edtCardTerminalID, "T100");
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.swtCardLive)).setChecked(true);
        App.clickDialog(R.id.button);
        assertEquals("T100", GLOBAL_SESSION.CARD_TERMINAL_ID);
        assertTrue(GLOBAL_SESSION.CARD_TERMINAL_LIVE);
        assertFalse(GLOBAL_SESSION.WIZZIT_ACTIVE);
        // the launch screen turns while the payment app is open: the app is still asked once
        App.until(() -> App.started(main, ConfigLaunchActivity.class));
        ActivityController<ConfigLaunchActivity> cfg = Robolectric.buildActivity(ConfigLaunchActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        cfg.recreate();
        assertTrue(PaymentAppStandIn.answerNext(cfg.get()));
        assertNull(shadowOf(cfg.get()).getNextStartedActivityForResult());
        App.idle();
        assertTrue(GLOBAL_SESSION.WIZZIT_ACTIVE);
    }

    @Test
    public void settingsAreSavedAndTheMenuConfirms() throws Exception {
        main = App.menu("CASHIER", "4321");
        App.click(main, R.id.btnSettings);
        SettingsActivity settings = App.next(main, SettingsActivity.class);
        assertTrue(settings.findViewById(R.id.core_btnReset).isShown());
        assertEquals("", App.text(settings, R.id.core_edtPrinterIP));
        App.type(settings, R.id.core_edtLineChar, "*");
        App.click(settings, R.id.core_btnSave);
        App.result(settings, main);
        assertTrue(App.dialogText().contains("Settings Saved"));
        assertEquals("*", GLOBAL_SESSION.SLIP_LINE_CHAR);
    }

    @Test
    public void changedConnectionRestartsTheAppFromTheSplash() throws Exception {
        main = App.menu("CASHIER", "4321");
        App.click(main, R.id.btnDB);
        ConnectionsActivity conn = App.next(main, ConnectionsActivity.class);
        App.type(conn, R.id.core_edtName, "HEAD OFFICE");
        App.click(conn, R.id.core_btnSave);
        App.click(conn, R.id.core_btnExit);
        App.result(conn, main);
        assertTrue(main.isFinishing());
        assertEquals("HEAD OFFICE", GLOBAL_SESSION.myDB.getActiveProfile().NAME);
        App.next(App.next(main, SplashActivity.class), MainActivity.class);
    }

    // ------------------------------------------------------------------------------------ rules

    @Test
    public void menuJobsNeedTheUsersAccessOrASupervisor() throws Exception {
        main = App.menu("CASHIER", "4321");
        App.click(main, R.id.btnAdmin);
        assertTrue(App.dialogText().contains("No Access To Function [33]"));
        assertFalse(App.dialogText().contains("Till Administration"));
        App.clickDialog(R.id.core_msg_ok);

        App.click(main, R.id.btnNewAccReturn);
        assertTrue(App.dialogText().contains("A supervisor must approve"));
        App.typeDialog(R.id.core_edtUser, "ADMIN");
        App.typeDialog(R.id.core_edtPassword, "9999");
        App.clickDialog(R.id.core_btnOk);
        App.until(() -> App.dialogText().contains("Invalid User Code or Password!!"));
        assertFalse(App.started(main, SelectDebtorActivity.class));
        App.typeDialog(R.id.core_edtPassword, "1234");
        App.clickDialog(R.id.core_btnOk);
        App.until(() -> App.started(main, SelectDebtorActivity.class));
    }

    @Test
    public void salesNeedAnOpenTillWithACashUpNumber() throws Exception {
        main = App.signIn("CASHIER", "4321", "1", "UPDATE POSTILLMASTER SET STATUS = 'C' WHERE TILLNO = '1'");
        cardTerminalAnswers();
        App.until(() -> title().contains("MENU"));
        App.click(main, R.id.btnNewCashSale);
        assertTrue(App.dialogText().contains("Cannot Access Function. The Till is NOT Open"));

        App.backOffice("UPDATE POSTILLMASTER SET STATUS = 'O', CASHUPNO = 0 WHERE TILLNO = '1'");
        main.onBackPressed();
        App.clickDialog(R.id.btnNo);
        main = App.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        cardTerminalAnswers();
        App.until(() -> title().contains("MENU"));
        App.click(main, R.id.btnNewCashSale);
        App.clickDialog(R.id.buttonClear);
        assertTrue(App.dialogText().contains("Sorry, You Don't Have Cash-up Number!!"));
        assertFalse(App.started(main, TerminalActivity.class));
    }

    @Test
    public void pickedDebtorMustBeOpen() throws Exception {
        main = App.menu("CASHIER", "4321");
        String[][] cases = {{"H", "ON HOLD"}, {"C", "CLOSED"}, {"I", "Inactive"}, {"T", "NOT OPEN"}};
        for (String[] c : cases) {
            App.backOffice("UPDATE DEBMASTER SET Status = ? WHERE Account = 'ACC002'", c[0]);
            pickDebtor(R.id.btnNewAccSale, "ACC002");
            assertTrue(App.dialogText(), App.dialogText().contains("Debtor Account Status is " + c[1]));
            assertFalse(App.dialogText().contains("Account Details"));
        }
    }

    @Test
    public void accountSaleRefusesCashOnlyDebtorsAndAccountsOverTheirLimit() throws Exception {
        main = App.menu("CASHIER", "4321");
        pickDebtor(R.id.btnNewAccSale, "CASH");
        App.clickDialog(R.id.btnProceed);
        assertTrue(App.dialogText().contains("This Debtor is only allowed to use CASH SALES/RETURNS"));
        assertFalse(App.started(main, TerminalActivity.class));

        App.backOffice("UPDATE DEBBALANCE SET DCurr = 4500 WHERE Account = 'ACC001'");
        pickDebtor(R.id.btnNewAccSale, "ACC001");
        App.clickDialog(R.id.btnProceed);
        App.until(() -> App.started(main, TerminalActivity.class));
        TerminalActivity t = App.next(main, TerminalActivity.class);
        App.until(() -> App.dialogText().contains("CREDIT LIMIT EXCEEDED"));
        App.clickDialog(R.id.core_msg_ok);
        assertTrue(t.isFinishing());
        assertEquals("1", shadowOf(t).getResultIntent().getStringExtra("Status"));
    }
}
