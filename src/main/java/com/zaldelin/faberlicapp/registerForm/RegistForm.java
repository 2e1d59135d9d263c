/*
 * Collects a sign-up form of name, surname, phone, email, city, a country spinner and a yes/no
 * pair of "registered before" checkboxes, checks it and posts it to a web form endpoint. The send
 * button and the Done or Enter key on the city field both call checkFields. That method stops at
 * the first missing value, or else packs the five text fields and the shared DataHolder's
 * registered flag into a list for the background task. The task builds URL-encoded pairs, sends an
 * HTTP POST and reads the reply into result. onPostExecute then shows either a connection error
 * toast or the sent dialog, which marks the holder as registered.
 */
package com.zaldelin.faberlicapp.registerForm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldelin.faberlicapp.R;
import com.zaldelin.faberlicapp.activity.DataHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegistForm extends AppCompatActivity {
    private EditText name, surname,phone,email,city;
    private Button send_form, back_btn;
    private Spinner spinner;
    private Spinner hintquestion;
    private CheckBox checkBox_btn, checkBox_no;

    private String date, time;
    /**
     * 12-hour clock with an AM/PM marker, so 15:05 is formatted as 3:05 PM.
     */
    private DateFormat df = new SimpleDateFormat("h:mm a");
    /**
     * Captured once when the activity is created, so the sent date is the creation day, while the
     * sent time is read afresh on each send.
     */
    private Calendar c = Calendar.getInstance();
    private SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

    private int code;
    /**
     * These are shared between the two try blocks of doInBackground: the first opens the reply
     * stream, and the second reads it into result.
     */
    private InputStream is = null;
    private String result = null;
    private String line = null;
    /**
     * This is a process-wide singleton; its registered flag is read back as text and compared with
     * "false".
     */
    private DataHolder dataHolder = DataHolder.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the status bar while the form is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        name = findViewById(R.id.name_tf);
        surname = findViewById(R.id.surname_tf);
        phone = findViewById(R.id.phone_tf);
        email = findViewById(R.id.email_tf);
        city= findViewById(R.id.city_tf);

        send_form = findViewById(R.id.send_form);
        back_btn = findViewById(R.id.back_btn);
        checkBox_btn = findViewById(R.id.checkBox_btn);
        checkBox_no = findViewById(R.id.checkBox_no);
        /**
         * listeners to Checkboxes
         */
        checkBox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The boxes act as a yes/no pair: checking one unchecks the other. That uncheck
                // fires the other listener with false, which does nothing, so the pair cannot
                // loop. Both boxes can still end up unchecked, and checkFields rejects that.
                if (isChecked) {

                    checkBox_no.setChecked(false);
                    // The warning appears on every check of yes, including a switch from no.
                    showAlreadyRegistrMessage();
                }
            }
        });
        checkBox_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    checkBox_btn.setChecked(false);

                }
            }
        });

        // раскрывающийся список стран
        spinner = findViewById(R.id.region);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        /**
         * send form by Enter key
         */
        city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives with a key event, while the soft keyboard's Done
                // arrives as actionId with event possibly null, hence the null check. Returning
                // false leaves the key to the view's default handling as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    checkFields();
                }
                return false;
            }

        });
        /**
         * когда введено все вызов метода отправки данных на сервер
         */
        send_form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFields();
            }
        });
        /**
         * когда нажата кнопка назад происходит возврат
         */
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the superclass's back handling, the same path as the system Back key.
                RegistForm.super.onBackPressed();
            }
        });
        // Shows the same notice twice; the second toast is queued behind the first, so the message
        // stays on screen for two short durations.
        for (int i = 0; i < 2; i++) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Внимание, для просмотра каталогов регистрироваться не нужно!  \n\n" +
                            "Просто выберите нужный каталог и просматривайте его без регистрации.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    private void showAlreadyRegistrMessage() {
        // The dialog cannot be cancelled by Back or an outside tap, so only its button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вы уже зарегистрированы в Avon?").setMessage("Пожалуйста, не заполняйте " +
                "форму если Вы уже зарегистрированы в AVON, Мы не сможем зарегистрировать Вас 2й раз, " +
                "это запрещено правилами компании! " + "\n\n")
                .setIcon(R.drawable.ic_menu_send)
                .setCancelable(false)
                .setNeutralButton("НАЗАД", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Сообщение после отправки заявки
     */
    private void onFormSendMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ваша заявка отправлена").setMessage("В ближайшее время на ваш email " + "\n" +
                "придет логин и пароль для входа" + "\n" +
                "в ваш личный кабинет.")
                .setIcon(R.drawable.ic_menu_send).setCancelable(false)
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    // Fields are cleared only when OK is pressed; the spinner and checkboxes keep
                    // their state. Then the app offers to share itself.
                    public void onClick(DialogInterface dialog, int id) {
                        name.setText("");
                        surname.setText("");
                        phone.setText("");
                        email.setText("");
                        city.setText("");
                        dialog.cancel();
                        dialog.dismiss();
                        dataHolder.ShowPopup(RegistForm.this);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // The flag is set as soon as the dialog is shown, before OK is pressed.
        dataHolder.setAlredyRegistr(true);
    }

    /**
     * Логика при нажатии на кнопку "Отправить"
     */
    private void checkFields() {
        // Checks run in a fixed order and stop at the first failure, so one press shows only one
        // message. The name uses a snackbar, while surname, phone and email show an inline error
        // on the field. Text is trimmed, so a field of spaces counts as empty. City is never
        // checked and may be sent empty.
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            showPopup("введите ваше имя");
            // requestFocus does nothing on a view that is not focusable, so focusability is set
            // first.
            name.setFocusable(true);
            name.requestFocus();
        } else if (TextUtils.isEmpty(surname.getText().toString().trim())) {
            surname.setError("введите вашу фамилию");
            surname.setFocusable(true);
            surname.requestFocus();
        } else if (TextUtils.isEmpty(phone.getText().toString().trim())) {
            phone.setError("Введите ваш номер телефона");
            phone.setFocusable(true);
            phone.requestFocus();
        } else if (TextUtils.isEmpty(email.getText().toString().trim())) {
            email.setError("Введите ваш email");
            email.setFocusable(true);
            email.requestFocus();
        } else if (spinner.getSelectedItem().toString().equals("Ваша страна")) {
            showPopup("Введите вашу страну");
        } else if (!checkBox_btn.isChecked() && !checkBox_no.isChecked()) {
            showPopup("Укажите были ли вы зарегистрированы ранее: да/нет");
            checkBox_btn.setFocusable(true);
            checkBox_btn.requestFocus();
        } else {
            // The order is fixed: doInBackground reads indices 0 to 4 as name, surname, phone,
            // email and city, and index 5 as the flag.
            ArrayList<String> mylist = new ArrayList<String>();
            mylist.add(name.getText().toString());
            mylist.add(surname.getText().toString());
            mylist.add(phone.getText().toString());
            mylist.add(email.getText().toString());
            mylist.add(city.getText().toString());
            // The sixth item is the holder's flag, read before this send updates it. Both branches
            // send the same way, and onFormSendMessage sets the flag once the form is sent.
            if(dataHolder.getAlredyRegistr().equals("false")){
                mylist.add(dataHolder.getAlredyRegistr());
                // The task runs in the background; the sent dialog waits for the server's reply.
                new sendUserDetailTOServer().execute(mylist);
                // The flag is set as soon as the task is started, before any reply, so a later
                // press takes the else branch.
                dataHolder.setAlredyRegistr(true);
            } else {
                mylist.add(dataHolder.getAlredyRegistr());
                new sendUserDetailTOServer().execute(mylist);
            }

        }
    }

    public void LoginError(String msg) {

    }

    /**
     * As an inner class, the task reads the activity's spinner and writes its is, result, line,
     * date and time fields.
     */
    public class sendUserDetailTOServer extends AsyncTask<ArrayList<String>, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(ArrayList<String>... alldata) {
            // Only the first list passed to execute is used.
            ArrayList<String> passed = alldata[0];
            String name = passed.get(0);
            String surname = passed.get(1);
            String phone = passed.get(2);
            String email = passed.get(3);
            String city = passed.get(4);
            String alredyRegistr = passed.get(5);
            time = df.format(Calendar.getInstance().getTime());
            date = dt.format(c.getTime());

            /** получаем СТРАНУ и готовим для сохранения на СЕРВЕРЕ
             * */

            try {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("senderName", name));
                nameValuePairs.add(new BasicNameValuePair("senderSurname", surname));
                nameValuePairs.add(new BasicNameValuePair("senderPhone", phone));
                nameValuePairs.add(new BasicNameValuePair("senderEmail", email));
                nameValuePairs.add(new BasicNameValuePair("senderCity", city));
                // The date is sent under the senderMessage key, and the time goes in its own pair
                // further down.
                nameValuePairs.add(new BasicNameValuePair("senderMessage", date));
                // Three spinner labels map to the codes ru, ua and kz; any other label leaves
                // country null, and the pair is still added with that null value.
                String country = null;
                if (spinner.getSelectedItem().equals("Россия")) {
                    country = "ru";
                }
                if (spinner.getSelectedItem().equals("Украина")) {
                    country = "ua";
                }
                if (spinner.getSelectedItem().equals("Казахстан")) {
                    country = "kz";
                }
                nameValuePairs.add(new BasicNameValuePair("country", country));
                nameValuePairs.add(new BasicNameValuePair("time", time));
                nameValuePairs.add(new BasicNameValuePair("alredyRegistr", alredyRegistr));
                Log.d("senderName = ", String.valueOf(name));
                Log.d("senderSurname = ", String.valueOf(surname));
                Log.d("senderPhone = ", String.valueOf(phone));
                Log.d("senderEmail = ", String.valueOf(email));
                Log.d("senderCity = ", String.valueOf(city));
                Log.d("Country = ", String.valueOf(spinner.getSelectedItem()));
                Log.d("Country = ", country);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://forms.example/contact_form/contact_form_avon.php");
                // Encodes the pairs as application/x-www-form-urlencoded in UTF-8, so Cyrillic
                // letters in the fields are sent as percent-encoded UTF-8 bytes.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            } catch (Exception e) {
                // Any failure while building or sending the request ends the task with null, which
                // onPostExecute reports as a connection error.
                Log.e("Fail 1", e.toString());
                Log.d("setup Activity ", "  fail 1  " + e.toString());
                return null;
            }
            // The reply is decoded as ISO-8859-1 through an 8-character buffer, and
            // try-with-resources closes the reader and with it the stream. Each line gets a
            // newline appended, so an empty body yields "" rather than null, and that still counts
            // as a reply in onPostExecute.
            try (BufferedReader reader = new BufferedReader
                        (new InputStreamReader(is, "iso-8859-1"), 8)) {
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
                Log.d("pass 2", "connection success " + result);
            } catch (Exception e) {
                Log.e("Fail 2", e.toString());
                Log.e("setup Activity  ", " fail  2 " + e.toString());
                return null;
            }
            // A failed send or read gives null.
            return result;
        }

        /**
         * A reply confirms the form with the sent dialog, unless the form has been closed; no
         * reply shows a connection error.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
            } else if (!isDestroyed()) {
                onFormSendMessage();
            }
        }
    }

    private void showPopup(String message) {
        int duration = Snackbar.LENGTH_SHORT;
        // Snackbar.make only needs some view in the layout to find a parent to show in, so the
        // name field serves as the anchor for every message.
        Snackbar mySnackbar = Snackbar.make(findViewById(R.id.name_tf), message, duration);
        mySnackbar.show();
    }

}
