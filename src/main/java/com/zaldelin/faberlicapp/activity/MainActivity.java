/*
 * Runs the start screen: a navigation drawer, a floating button and a row of country flags that
 * stays hidden behind a preloader until a catalog index has been downloaded and parsed. onCreate
 * wires the views, registers the activity in the DataHolder singleton, then tryConnect either
 * starts a GetXMLFromServer task or shows a blocking dialog whose button retries. The task fetches
 * the XML text off the main thread, and onPostExecute hands it to ParseXML, which builds Country
 * objects with their Catalog entries, stores them in DataHolder and calls onXml_loaded to swap the
 * preloader for the flags. Pressing a flag stores a country index in DataHolder and opens the
 * catalog list screen.
 */
package com.zaldelin.faberlicapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldelin.faberlicapp.R;
import com.zaldelin.faberlicapp.parser.Catalog;
import com.zaldelin.faberlicapp.parser.Country;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    public LinearLayout preloader_ly, flags_ly;
    private static final String data_xml = "http://catalogs.example/zaldelin/data.xml";
    private XmlPullParserFactory xmlPullParserFactory;
    /**
     * Shared singleton: this activity registers itself here, parsed countries are written here,
     * and drawer and flag actions are delegated to it.
     */
    private  DataHolder dataHolder = DataHolder.getInstance();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so multidex support is in place before any further
        // classes of the app are loaded.
        MultiDex.install(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Fullscreen hides the status bar for the whole activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataHolder.openRegistrActivity(MainActivity.this);
            }
        });

        preloader_ly = findViewById(R.id.preloader_layout);
        flags_ly = findViewById(R.id.flags_ly);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must come before tryConnect, because ParseXML reaches back through
        // DataHolder.getInstance().mainActivity to call onXml_loaded; without it that call would
        // go to whatever activity was stored earlier.
        dataHolder.mainActivity = this;

        // On a first start the hello dialog's button also calls tryConnect, so the download starts
        // once here and again when that dialog is dismissed.
        tryConnect();
        Log.d("Message", "USER ONLINE" + isOnline());

        showHelloMess();

        dataHolder.showRateApp(this);
    }

    /**
     * When offline no task starts and the retry dialog is shown; its button calls this method
     * again, so the dialog keeps coming back until isOnline reports a network. The catch blocks
     * are reached only if loadXML throws while starting the task; parse failures are handled later
     * in onPostExecute.
     */
    private void tryConnect(){
        if(isOnline()) {
            try {
                loadXML();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }else{
            showNoInternetMessage();
        }
    }
    private void showNoInternetMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back and outside taps cannot dismiss it; the retry button is the only
        // way out.
        builder.setTitle("Нет подключения к интернету")
                .setMessage("Пожалуйста подключите ваше устройство к сети интернет и нажмите кнопку 'ПОДКЛЮЧИТЬСЯ'.\n")
                .setIcon(R.drawable.ic_menu_send)
                .setCancelable(false)
                .setNegativeButton("ПОДКЛЮЧИТЬСЯ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                tryConnect();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void showHelloMess(){
        // The welcome dialog appears only when DataHolder reports a first start; otherwise nothing
        // is shown.
        Boolean firstStart = dataHolder.getFirstStart();
        Log.d("first start", String.valueOf(firstStart));
        if(firstStart){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Спасибо, что скачали наше приложение")
                    .setMessage("Для лучшей работы рекомендуем вам подключиться к Wi-Fi или сетям " +
                            "3G, LTE'.\n" +
                            " .\n" +
                            "Если интернет очень медленный - каталоги загружаются дольше'.\n" +
                            " .\n" +
                            "В следующей версии вы сможете сохранить любой каталог на устройство " +
                            "и открыть его без доступа к сети интерне'.\n" +
                            " .\n" +
                            "Для просмотра каталогов регистрация не нужна.'.\n" +
                            " .\n")
                    .setIcon(R.drawable.ic_menu_send)
                    .setCancelable(false)
                    .setNegativeButton("ХОРОШО",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    tryConnect();
                                }
                            });
            AlertDialog alert = builder.create();
            // Colours the dialog window's status and navigation bars with the app colour.
            alert.getWindow().setStatusBarColor(getResources().getColor(R.color.zaldelin_color));
            alert.getWindow().setNavigationBarColor(getResources().getColor(R.color.zaldelin_color));
            alert.show();
        }

    }

    private void loadXML() throws ParserConfigurationException, IOException, SAXException {

        Log.v("Message", "load xml");
        // Starts the task with no arguments; doInBackground does not read its parameters and uses
        // its own address.
        new GetXMLFromServer().execute();
    }
    /**
     * Walks the pull-parser events once, keeping the country that is currently open in local
     * state. A start tag named after one of the nine country codes opens a fresh Country and
     * catalog list, each catalog tag inside it adds a Catalog, and the matching end tag fills in
     * and appends the Country. Example: a ru element with attributes A and B containing one
     * catalog with attributes 5 and 48 plus jpg yields one Country titled A with path B and one
     * Catalog with id 5, length 48, hasJPG true, isCurrent false.
     */
    private void  ParseXML(String xmlString) throws XmlPullParserException,IOException
    {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(new StringReader(xmlString));

        // These hold the country being built between its start and end tags; they are replaced
        // only at the next country start tag.
        String countryTitle = null;
        String catalogPath = null;
        Country country = new Country();
        List<Catalog> catalogs = new ArrayList<>();
        List<Country> countries = new ArrayList<>();


        String LOG_TAG = "cucu";
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()){
                case XmlPullParser.START_DOCUMENT:
                    Log.d(LOG_TAG, "START_DOCUMENT");
                    break;
                case XmlPullParser.START_TAG:
                    if(parser.getName().equals("ru")){
                        country = new Country();
                        catalogs = new ArrayList<>();
                        // Attributes are read by position, not by name, so the first attribute is
                        // always taken as the title and the second as the path.
                        countryTitle = parser.getAttributeValue(0);
                        catalogPath = parser.getAttributeValue(1);
                        Log.d("COUNTRY", "countryTitle = " + countryTitle  + ", catalogPath = " + catalogPath);
                    }
                    if(parser.getName().equals("ua")){
                        country = new Country();
                        catalogs=new ArrayList<>();
                        countryTitle = parser.getAttributeValue(0);
                        catalogPath = parser.getAttributeValue(1);
                        Log.d("COUNTRY", "countryTitle = " + countryTitle  + ", catalogPath = " + catalogPath);
                    }
                    // A tag outside the nine listed codes is not a country; any catalog tags under
                    // it are added to the list opened most recently.
                    if(parser.getName().equals("kz") || parser.getName().equals("be") || parser.getName().equals("am")
                            || parser.getName().equals("tj") || parser.getName().equals("md") || parser.getName().equals("ge")
                            || parser.getName().equals("az")){
                        country = new Country();
                        catalogs = new ArrayList<>();
                        countryTitle = parser.getAttributeValue(0);
                        catalogPath = parser.getAttributeValue(1);
                        Log.d("COUNTRY", "countryTitle = " + countryTitle  + ", catalogPath = " + catalogPath);
                    }

                    if(parser.getName().equals("catalog")){
                        Log.d("CATALOG",  parser.getAttributeValue(0)
                                + ", catalogPath = " + parser.getAttributeValue(1));

                        Catalog cat = new Catalog();
                        cat.id = parser.getAttributeValue(0);
                        // The second catalog attribute must be an integer; otherwise parseInt
                        // throws NumberFormatException, which neither catch block in onPostExecute
                        // handles.
                        cat.length = Integer.parseInt(parser.getAttributeValue(1));
                        cat.hasJPG = false;
                        cat.isCurrent = false;

                        // Presence alone sets the flag: any value, even an empty one, makes hasJPG
                        // or isCurrent true.
                        if(parser.getAttributeValue(null, "jpg") != null){
                            cat.hasJPG = true;
                        }
                        if(parser.getAttributeValue(null, "current") != null){
                            cat.isCurrent = true;
                        }
                        catalogs.add(cat);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    Log.d(LOG_TAG, "END_TAG: name = " + parser.getName());
                    // The end tag commits the open country; its name set matches the start-tag
                    // set, so each country opened is appended once it closes.
                    if(parser.getName().equals("ru") || parser.getName().equals("ua") || parser.getName().equals("be")
                            || parser.getName().equals("kz") || parser.getName().equals("am") || parser.getName().equals("tj")
                            || parser.getName().equals("md") || parser.getName().equals("ge") || parser.getName().equals("az")){
                        country.catalogs = catalogs;
                        country.title = countryTitle;
                        country.path = catalogPath;
                       countries.add(country);
                    }
                    break;
                case XmlPullParser.TEXT:
                    Log.d(LOG_TAG, "text = " + parser.getText());
                    break;

                default:
                    break;
            }
            // Advances the parser; the loop tests getEventType before each step, so START_DOCUMENT
            // is handled first and END_DOCUMENT ends the loop.
            parser.next();
        }
        Log.d(LOG_TAG, "END_DOCUMENT");

        // With no countries the method throws before touching DataHolder, so onPostExecute shows
        // the error toast and the preloader stays visible.
        if(countries.isEmpty()){
            throw new XmlPullParserException("no country in the document");
        }
        // Only the first country's catalogs are logged; the loop has no other effect.
        Country firstCountry = countries.get(0);
        for (int i = 0; i < firstCountry.catalogs.size(); i++) {
            Catalog catalog = firstCountry.catalogs.get(i);
            Log.d("ALL CATALOGS = ", String.valueOf(catalog.length)
                    + " id = " + catalog.id  + " hasJPG = " + catalog.hasJPG + " isCurrent = " + catalog.isCurrent);
        }

        // The list is published before the activity is notified, so the flag screen and the
        // catalog screen find data once the flags are visible.
        DataHolder.getInstance().data_xml = countries;
        // Calls through the activity stored in DataHolder in onCreate rather than through this
        // instance.
        DataHolder.getInstance().mainActivity.onXml_loaded();
        Log.d("XML DATA", "XML PARSED YUHUHU");

    }

    public class Entity {
        public String body;
        public String heading;
        public String to;
        public String fromm;
    }





    /**
     * Downloads the index as one string; the literal NotConnected marks a missing stream, so a
     * body with exactly that text is also treated as a failure.
     */
    private class GetXMLFromServer extends AsyncTask<String, Void, String>
    {
        HttpHandler httpHandler;
        @Override
        protected String doInBackground(String... strings) {
            String url = "http://catalogs.example/zaldelin/avon_sng.xml";
            httpHandler = new HttpHandler();
            // A null stream from CallServer leaves the result at NotConnected and skips
            // StreamToString.
            InputStream is = httpHandler.CallServer(url);
            String res = "NotConnected";

            if(is != null){
                res = httpHandler.StreamToString(is);
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so ParseXML, including its view updates, executes there.
            if(result.equals("NotConnected")){
                Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
            }else {
                Log.d("DATA XML", result);
                try {
                    ParseXML(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Looks each view up again and guards each step separately, so a failure hiding the preloader
     * still lets the flags become visible.
     */
    public void onXml_loaded() {
        Log.v("Message","_____________________xml loaded");
        try {
            preloader_ly = findViewById(R.id.preloader_layout);
            preloader_ly.setVisibility(View.GONE);


        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {

            flags_ly = findViewById(R.id.flags_ly);
            flags_ly.setVisibility(View.VISIBLE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            super.onBackPressed();
        }
    }




    /**
     * Reports false when there is no active network, and treats a network that is still connecting
     * as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * change_country, nav_share and nav_send do nothing beyond the drawer closing at the end;
     * every other matched item runs its action first.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.change_country) {

        } else if (id == R.id.registr) {
            dataHolder.openRegistrActivity(MainActivity.this);
        }
        else if (id == R.id.share_icon) {
            dataHolder.shareApp(MainActivity.this);
        }else if (id == R.id.rate_app) {
            dataHolder.rateApp(MainActivity.this);
        }
        else if (id == R.id.nav_share) {

        } else if (id == R.id.nav_send) {

        }else if(id == R.id.enter_icon){
            // The message is anchored to the view name_tf2 of the current layout.
            Snackbar.make(findViewById(R.id.name_tf2), "Сначала выберите вашу страну и попробуйте снова войти в личный кабинет.", Snackbar.LENGTH_SHORT)
                    .show();
        }else if(id == R.id.how_enter_icon){
            startActivity(new Intent(this, HowToRegistr.class));
        }else if(id == R.id.error_mess_app){
            startActivity(new Intent(this, sendMessageActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps ru_btn to 0, ua_btn to 1 and kz_btn to 2; any other view opens the catalog screen
     * without changing the stored country.
     */
    public void flagPressed(View view){
        switch (view.getId()){
            case R.id.ru_btn:
                dataHolder.setUserCountry(0);
                break;
            case R.id.ua_btn:
                dataHolder.setUserCountry(1);
                break;
            case R.id.kz_btn:
                dataHolder.setUserCountry(2);
                break;
        }

        Intent intent = new Intent(this, activity_SelectedCatalogs.class);
        startActivity(intent);
    }
    /**
     * Opens the same message screen as the error_mess_app drawer item.
     */
    public  void showSendMessage_Activity(){
        Intent intent = new Intent(this, sendMessageActivity.class);
        startActivity(intent);
    }
}
