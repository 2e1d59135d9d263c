/*
 * Robolectric tests of MainActivity's start-up. They cover loading countries and catalogues from
 * the catalogue server; the no-connection, first-start and rate dialogs chosen from saved
 * settings; the country flags; and the back key with the drawer. Tests that need a given document
 * wrap their steps in App.serving. Tests that change settings do so before building the activity.
 */
package com.zaldelin.faberlicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldelin.faberlicapp.activity.DataHolder;
import com.zaldelin.faberlicapp.activity.MainActivity;
import com.zaldelin.faberlicapp.activity.ParseXml;
import com.zaldelin.faberlicapp.activity.activity_SelectedCatalogs;
import com.zaldelin.faberlicapp.activity.sendMessageActivity;
import com.zaldelin.faberlicapp.parser.Catalog;
import com.zaldelin.faberlicapp.parser.Country;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The assertions fix the served document's contents: three countries, the first with three
     * catalogues.
     */
    @Test
    public void loadsTheCountriesAndCataloguesFromTheCatalogueServer() {
        MainActivity main = App.start();

        assertEquals(View.GONE, main.findViewById(R.id.preloader_layout).getVisibility());
        List<Country> countries = DataHolder.getInstance().data_xml;
        assertEquals(3, countries.size());
        Country ru = countries.get(0);
        assertEquals("Россия", ru.title);
        assertEquals("ru/", ru.path);
        assertEquals(3, ru.catalogs.size());
        // The second Russian catalogue is the current one, with length 152 and both flags set.
        Catalog current = ru.catalogs.get(1);
        assertEquals("17", current.id);
        assertEquals(152, current.length);
        assertTrue(current.hasJPG);
        assertTrue(current.isCurrent);
        // The third catalogue shows both flags in their false state.
        Catalog plain = ru.catalogs.get(2);
        assertEquals("18", plain.id);
        assertEquals(false, plain.hasJPG);
        assertEquals(false, plain.isCurrent);
        assertEquals("Украина", countries.get(1).title);
        assertEquals(4, countries.get(2).catalogs.size());
    }

    @Test
    public void eachCountryElementIsACountryOfItsOwnInBothLoaders() throws Exception {
        // The document names each country element differently, ru and be. Both elements must
        // become separate countries in MainActivity's loader and again in ParseXml.
        App.serving("<countries><ru title=\"Россия\" path=\"ru/\"><catalog id=\"17\" length=\"152\"/></ru>"
                + "<be title=\"Беларусь\" path=\"be/\"><catalog id=\"5\" length=\"60\"/></be></countries>", () -> {
            App.start();
            assertOwnCountries();
            // Clearing the list lets the wait below tell when ParseXml has loaded it again.
            DataHolder.getInstance().data_xml = null;
            Robolectric.buildActivity(ParseXml.class).setup();
            App.waitFor(() -> DataHolder.getInstance().data_xml != null);
            assertOwnCountries();
        });
    }

    private static void assertOwnCountries() {
        List<Country> countries = DataHolder.getInstance().data_xml;
        // A single catalogue in the first country shows that the be catalogue was not added to it.
        assertEquals(2, countries.size());
        assertEquals(1, countries.get(0).catalogs.size());
        assertEquals("Беларусь", countries.get(1).title);
        assertEquals("5", countries.get(1).catalogs.get(0).id);
    }

    /**
     * An empty countries element counts as a failed load: a toast is shown, the preloader is kept
     * and no flags appear.
     */
    @Test
    public void aDocumentWithoutCountriesIsAConnectionErrorAndShowsNoFlags() throws Exception {
        App.serving("<countries/>", () -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            App.waitFor(() -> "Connection Error".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, main.findViewById(R.id.preloader_layout).getVisibility());
            assertNotEquals(View.VISIBLE, main.findViewById(R.id.flags_ly).getVisibility());
        });
    }

    @Test
    public void offlineShowsTheNoInternetDialogWhoseButtonLoadsAgain() {
        // Marking the first start as done keeps the hello dialog from appearing instead of the
        // offline one.
        App.setting("first_start", "1");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline while the activity is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Нет подключения к интернету", App.latestTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The network is restored before the press, so the reload started by the button can
        // succeed.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        App.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        App.waitFor(() -> main.findViewById(R.id.flags_ly).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theHelloDialogShowsOnTheFirstStartOnlyAndItsButtonLoadsAgain() {
        MainActivity main = App.start();
        assertEquals("Спасибо, что скачали наше приложение", App.latestTitle());
        AlertDialog hello = ShadowAlertDialog.getLatestAlertDialog();

        // Clearing the list shows that pressing the hello dialog's negative button loads the data
        // again.
        DataHolder.getInstance().data_xml = null;
        App.press(hello, DialogInterface.BUTTON_NEGATIVE);
        App.waitFor(() -> DataHolder.getInstance().data_xml != null);

        // A second start shows no new dialog, because the latest one is still the hello dialog;
        // the first-start mark was therefore saved.
        App.start();
        assertSame(hello, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theRatePromptComesFromTheFifthLaunchAndYesLeadsToTheMarket() {
        App.setting("first_start", "1");
        // Launches one to four show no dialog at all.
        for (int launch = 1; launch <= 4; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Пожалуйста, оцените наше приложение", App.latestTitle());

        // Yes opens a second dialog, whose own yes starts the market intent.
        App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Оцените наше приложение", App.latestTitle());
        AlertDialog positive = ShadowAlertDialog.getLatestAlertDialog();
        App.press(positive, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zaldelin.faberlicapp", market.getDataString());

        // After yes, a further launch shows no new prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(positive, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noToTheRatePromptLeadsToWritingToUs() {
        App.setting("first_start", "1");
        // With four launches already recorded, the next launch is the fifth and shows the prompt
        // at once.
        App.setting("launchCoun", "4");
        Robolectric.buildActivity(MainActivity.class).setup();

        // No leads to a thank-you dialog, whose positive button starts the write-to-us activity.
        App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Спасибо", App.latestTitle());
        App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        App.started(sendMessageActivity.class);
    }

    @Test
    public void aFlagStoresItsCountryAndOpensItsCatalogues() {
        MainActivity main = App.start();
        main.findViewById(R.id.ua_btn).performClick();
        // The Ukrainian flag stores 1, its position in the country list loaded above.
        assertEquals("1", DataHolder.getInstance().getUserCountry());

        activity_SelectedCatalogs ua = App.started(activity_SelectedCatalogs.class);
        assertEquals("Украина", ((TextView) ua.findViewById(R.id.country_title)).getText().toString());
        GridView grid = ua.findViewById(R.id.catalogs_grid);
        // Ukraine has two catalogues, 15 and 16, of which the second is current.
        assertEquals(2, grid.getChildCount());
        View first = grid.getChildAt(0);
        View current = grid.getChildAt(1);
        assertEquals("15", ((TextView) first.findViewById(R.id.catalog_id)).getText().toString());
        assertEquals("16", ((TextView) current.findViewById(R.id.catalog_id)).getText().toString());
        // Tiles are square, and only the current one has the catalog_current colour.
        assertEquals(first.getWidth(), first.getHeight());
        assertNotEquals(((ColorDrawable) first.getBackground()).getColor(), ((ColorDrawable) current.getBackground()).getColor());
        assertEquals(ua.getColor(R.color.catalog_current), ((ColorDrawable) current.getBackground()).getColor());

        // Kazakhstan's flag opens its grid with all four of its catalogues.
        main.findViewById(R.id.kz_btn).performClick();
        grid = App.started(activity_SelectedCatalogs.class).findViewById(R.id.catalogs_grid);
        assertEquals(4, grid.getChildCount());
    }

    @Test
    public void backClosesAnOpenDrawerFirstThenLeaves() {
        MainActivity main = App.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation and idling leaves the drawer settled open before the listener
        // is added.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        final int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });

        // With the drawer open, back starts closing it, seen as STATE_SETTLING, and the activity
        // stays.
        main.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        assertFalse(main.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the drawer is closed, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
