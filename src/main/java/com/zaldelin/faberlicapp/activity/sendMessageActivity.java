/*
 * Collects a free-text message and posts it in the background as one form field. A click checks
 * the field and starts sendMessageToServer with the text. The task's result comes back on the main
 * thread, where it clears the field and shows a toast.
 */
package com.zaldelin.faberlicapp.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldelin.faberlicapp.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lets the user write to the app's makers: the message goes to the contact form under
 * senderMessage, posted the way RegistForm posts its form.
 */
public class sendMessageActivity extends AppCompatActivity {
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        message = findViewById(R.id.message_tf);
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked, so a message of only spaces is refused too; the
                // untrimmed text is what gets sent.
                if (TextUtils.isEmpty(message.getText().toString().trim())) {
                    message.setError("введите ваше сообщение");
                    message.requestFocus();
                } else {
                    new sendMessageToServer().execute(message.getText().toString());
                }
            }
        });
    }

    /**
     * doInBackground runs the network call off the main thread, and onPostExecute then runs on the
     * main thread, where the views may be touched.
     */
    private class sendMessageToServer extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... messages) {
            try {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("senderMessage", messages[0]));
                HttpPost httppost = new HttpPost("https://forms.example/contact_form/contact_form_avon.php");
                // The form is encoded as UTF-8 so that Cyrillic text arrives intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(httppost);
                // Only status 200 counts as sent; any other status, or any exception while
                // building or posting the request, yields false.
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } catch (Exception e) {
                Log.e("sendMessage", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent) {
                // The field is cleared only on success, so a failed message stays in place for
                // another try.
                message.setText("");
                Toast.makeText(getApplicationContext(), "Сообщение отправлено", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
