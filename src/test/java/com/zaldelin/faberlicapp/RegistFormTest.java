/*
 * Robolectric tests of the country registration forms opened from the main screen. They cover a
 * complete form that is posted and confirmed, a form whose post fails, the checks that refuse
 * incomplete input, and the two already-registered boxes. Each test opens one country's form,
 * fills it through its views, and checks the dialogs, the messages and the forms recorded in
 * App.FORMS.
 */
package com.zaldelin.faberlicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaldelin.faberlicapp.activity.DataHolder;
import com.zaldelin.faberlicapp.activity.MainActivity;
import com.zaldelin.faberlicapp.registerForm.RegistForm;
import com.zaldelin.faberlicapp.registerForm.RegisterFormKz;
import com.zaldelin.faberlicapp.registerForm.RegisterFormRussia;
import com.zaldelin.faberlicapp.registerForm.RegisterFormUkraine;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistFormTest {
    /**
     * Set by open and used by every helper below.
     */
    private RegistForm form;

    /** Opens the form as a user does: the country's flag, back, then the round button. */
    private void open(int flag, Class<? extends RegistForm> type) {
        // Marks the first start as done so the hello dialog stays out of the way.
        App.setting("first_start", "1");
        MainActivity main = App.start();
        main.findViewById(flag).performClick();
        // Discards the catalogue activity that the flag started, so that App.started then sees the
        // form.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.findViewById(R.id.fab).performClick();
        form = App.started(type);
    }

    private EditText field(int id) {
        return (EditText) form.findViewById(id);
    }

    /**
     * The region spinner's item 0 is refused on send, so tests pass 1 or more when the region must
     * count as given.
     */
    private void fill(String name, String surname, String phone, String email, String city, int region) {
        field(R.id.name_tf).setText(name);
        field(R.id.surname_tf).setText(surname);
        field(R.id.phone_tf).setText(phone);
        field(R.id.email_tf).setText(email);
        field(R.id.city_tf).setText(city);
        ((Spinner) form.findViewById(R.id.region)).setSelection(region);
    }

    /**
     * Idling the looper lets the shown message appear before the view tree is searched.
     */
    private boolean sendShows(String message) {
        form.findViewById(R.id.send_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return App.shows(form.getWindow().getDecorView(), message);
    }

    @Test
    public void aFullFormIsPostedToTheFormServerAndConfirmed() throws Exception {
        open(R.id.kz_btn, RegisterFormKz.class);
        int recorded = App.forms().size();
        // Region 3 together with the no box makes the form complete.
        fill("Айгерим", "Сапарова", "+77010000000", "aigerim@example.com", "Алматы", 3);
        ((CheckBox) form.findViewById(R.id.checkBox_no)).setChecked(true);
        form.findViewById(R.id.send_form).performClick();

        JSONObject sent = App.nextForm(recorded);
        assertEquals("Айгерим", sent.getString("senderName"));
        assertEquals("Сапарова", sent.getString("senderSurname"));
        assertEquals("+77010000000", sent.getString("senderPhone"));
        assertEquals("aigerim@example.com", sent.getString("senderEmail"));
        assertEquals("Алматы", sent.getString("senderCity"));
        // The country key follows the flag pressed in open, and checking the no box sends false.
        assertEquals("kz", sent.getString("country"));
        assertEquals("false", sent.getString("alredyRegistr"));
        // The message field carries a date of the yyyy-MM-dd shape, and time must not be empty.
        assertTrue(sent.getString("senderMessage").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertFalse(sent.getString("time").isEmpty());

        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ваша заявка отправлена", App.latestTitle());
        // Closing the confirmation clears the fields, stores true for already registered and opens
        // the popup with the share button.
        App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", field(R.id.name_tf).getText().toString());
        assertEquals("", field(R.id.city_tf).getText().toString());
        assertEquals("true", DataHolder.getInstance().getAlredyRegistr());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn));
    }

    @Test
    public void aFormThatCannotReachTheFormServerIsNotConfirmed() throws Exception {
        open(R.id.ru_btn, RegisterFormRussia.class);
        int recorded = App.forms().size();
        fill("Иван", "Петров", "+79990000000", "ivan@example.com", "Москва", 1);
        ((CheckBox) form.findViewById(R.id.checkBox_no)).setChecked(true);
        // An unresolvable SOCKS host makes the post fail, so only the error toast appears.
        App.via(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("proxy.invalid", 1080)), () -> {
            form.findViewById(R.id.send_form).performClick();
            App.waitFor(() -> "Connection Error".equals(ShadowToast.getTextOfLatestToast()));
        });
        // No confirmation is shown and no new record is made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(recorded, App.forms().size());
    }

    @Test
    public void anIncompleteFormIsRefusedWithItsMessageAndNotSent() throws Exception {
        open(R.id.ru_btn, RegisterFormRussia.class);
        int recorded = App.forms().size();
        // A surname of one space counts as missing.
        fill("Иван", " ", "+79990000000", "ivan@example.com", "Москва", 1);
        // The done action on the last field runs the checks, which mark the surname.
        field(R.id.city_tf).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("введите вашу фамилию", field(R.id.surname_tf).getError().toString());

        // Region 0 is refused with its own message even when the text fields are full.
        fill("Иван", "Петров", "+79990000000", "ivan@example.com", "Москва", 0);
        assertTrue(sendShows("Введите вашу страну"));
        // With a valid region, sending still needs one of the two boxes checked.
        fill("Иван", "Петров", "+79990000000", "ivan@example.com", "Москва", 1);
        assertTrue(sendShows("Укажите были ли вы зарегистрированы ранее: да/нет"));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(recorded, App.forms().size());
        // The back button finishes the form.
        form.findViewById(R.id.back_btn).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void theYesBoxShowsTheAlreadyRegisteredDialogAndTheBoxesUncheckEachOther() {
        open(R.id.ua_btn, RegisterFormUkraine.class);
        CheckBox yes = form.findViewById(R.id.checkBox_btn);
        CheckBox no = form.findViewById(R.id.checkBox_no);
        no.setChecked(true);

        // Checking yes unchecks no and shows the already-registered dialog; checking no then
        // unchecks yes.
        yes.setChecked(true);
        assertFalse(no.isChecked());
        assertTrue(App.latestTitle().startsWith("Вы уже зарегистрированы"));
        no.setChecked(true);
        assertFalse(yes.isChecked());
    }
}
