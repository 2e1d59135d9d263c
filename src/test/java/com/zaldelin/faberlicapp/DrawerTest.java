/*
 * Robolectric tests of the main screen's navigation drawer items: share, rate, log in, how to
 * register, write to us, and the popup shown after registering. Each test starts MainActivity with
 * its data loaded and picks an item through the menu. It then checks the intent the app started, a
 * view's text, or a form recorded in App.FORMS.
 */
package com.zaldelin.faberlicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.zaldelin.faberlicapp.activity.DataHolder;
import com.zaldelin.faberlicapp.activity.HowToRegistr;
import com.zaldelin.faberlicapp.activity.MainActivity;
import com.zaldelin.faberlicapp.activity.sendMessageActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Both the share text and the rate links end with this store path, so the tests match on the
     * suffix.
     */
    private static final String LINK = "details?id=com.zaldelin.faberlicapp";
    private MainActivity main;

    @Before
    public void start() {
        main = App.start();
    }

    /**
     * Performing the item's action and then idling the main looper lets any work the handler posts
     * run before the test checks.
     */
    private void select(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the intent it returns, so two calls give two successive starts.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets an app on this device handle the intent. */
    private void handled(Intent intent) {
        // Registers a resolvable activity for the intent, so the package manager reports a handler
        // for it.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void shareSendsTheLinkAsTextAndCopiesIt() {
        select(R.id.share_icon);

        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(LINK));
    }

    @Test
    public void rateOpensTheMarketOrElseTheStorePage() {
        select(R.id.rate_app);
        assertEquals("market://" + LINK, nextStarted().getDataString());

        // From here on, a start with no resolvable handler fails. The market link therefore fails,
        // and the app is expected to fall back to the store page, which handled makes resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + LINK));
        handled(store);
        select(R.id.rate_app);
        assertEquals(store.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void logInAsksForTheCountryFirst() {
        // No country has been chosen in this test, so the item only shows a message.
        select(R.id.enter_icon);
        assertTrue(App.shows(main.getWindow().getDecorView(),
                "Сначала выберите вашу страну и попробуйте снова войти в личный кабинет."));
    }

    @Test
    public void howToRegisterTellsTheWay() {
        select(R.id.how_enter_icon);
        HowToRegistr how = App.started(HowToRegistr.class);
        assertTrue(App.shows(how.getWindow().getDecorView(), how.getString(R.string.how_to_registr)));
    }

    @Test
    public void writeToUsPostsTheMessageToTheContactFormAndRefusesAnEmptyOne() throws Exception {
        select(R.id.error_mess_app);
        sendMessageActivity write = App.started(sendMessageActivity.class);
        EditText message = write.findViewById(R.id.message_tf);
        // The count taken first lets nextForm wait for exactly the next record.
        int recorded = App.forms().size();

        // The click with an empty field must set the error and post nothing. The later check that
        // the count grows by exactly one confirms that nothing was posted.
        write.findViewById(R.id.send_btn).performClick();
        assertEquals("введите ваше сообщение", message.getError().toString());
        message.setText("Каталог не открывается, помогите!");
        write.findViewById(R.id.send_btn).performClick();

        assertEquals("Каталог не открывается, помогите!", App.nextForm(recorded).getString("senderMessage"));
        assertEquals(recorded + 1, App.forms().size());
        // The toast comes from onPostExecute, so the test waits for it before checking that the
        // field was cleared.
        App.waitFor(() -> "Сообщение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", message.getText().toString());
    }

    @Test
    public void theRegisteredPopupSharesTheImageOrFinishesLater() {
        // Lets the image share intent resolve, so the share button can start it.
        handled(new Intent(Intent.ACTION_SEND).setType("image/png"));
        DataHolder.getInstance().ShowPopup(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();

        Intent share = nextStarted();
        assertEquals("image/png", share.getType());
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Share.png", image.getName());
        assertTrue(image.length() > 0);
        assertTrue(main.isFinishing());

        // A new activity is used because the first one is already finishing after sharing.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        DataHolder.getInstance().ShowPopup(other);
        ShadowDialog.getLatestDialog().findViewById(R.id.later_btn).performClick();
        assertTrue(other.isFinishing());
    }
}
