/*
 * Downloads a country and catalog index and parses it straight from the HTTP stream on a
 * background thread. onCreate builds a pull parser that is not namespace-aware and starts
 * BackgroundAsyncTask with a fixed address. doInBackground opens a GET connection, feeds the
 * stream to that parser and runs getLoadedXmlValues, which builds Country and Catalog objects the
 * same way MainActivity.ParseXML does and stores them in DataHolder. No activity is notified; the
 * returned string only tells onPostExecute whether to show an error toast. The parser field is
 * created on the main thread and read by the task, so it must exist before the task runs.
 */
package com.zaldelin.faberlicapp.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldelin.faberlicapp.parser.Catalog;
import com.zaldelin.faberlicapp.parser.Country;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseXml extends AppCompatActivity {

    protected TextView displayXmlContent;
    private final String xmlPath = "http://catalogs.example/zaldelin/avon_sng.xml";


    protected XmlPullParserFactory xmlPullParserFactory;
    /**
     * Shared by onCreate and the background task; it stays null if the factory throws.
     */
    protected XmlPullParser parser;


    // Creates the parser and starts loading the XML in the background
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            // Unlike MainActivity, namespaces are off, so attributes are looked up by plain name.
            xmlPullParserFactory.setNamespaceAware(false);
            parser = xmlPullParserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        BackgroundAsyncTask backgroundAsyncTask = new BackgroundAsyncTask();
        backgroundAsyncTask.execute(xmlPath);
    }

    private class BackgroundAsyncTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {


            URL url = null; // URL object
            // An empty string means failure, and it stays empty if any step below throws.
            String returnedResult = ""; // Result returned after parsing XML

            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) { // Throws an error if the parameter given is not formatted as a URL
                e.printStackTrace();
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Waits at most 20 seconds to connect and 10 seconds between reads.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(20000 /*milliseconds*/);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                // A null encoding lets the parser work out the character encoding from the stream.
                parser.setInput(is, null); //feeds the internet stream into the parser object

                // An empty index makes getLoadedXmlValues throw XmlPullParserException, which is
                // caught below and leaves the result empty.
                returnedResult = getLoadedXmlValues(parser);
                Log.d("MESS", returnedResult);


            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            return returnedResult;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only the failure case is visible; a successful load shows nothing.
            if (s.equals("")) {
                Toast.makeText(getApplicationContext(), "Connection Error", Toast.LENGTH_SHORT).show();
            } else {
            }
        }


        /*
        This is where all the looping occurs
        */
        private String getLoadedXmlValues(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Same single pass as MainActivity.ParseXML: country tags open a new Country, catalog
            // tags add entries to it, and the matching end tag appends it.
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
                            // Title and path come from the first and second attributes by
                            // position, whatever their names.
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
                            // A non-numeric second attribute throws NumberFormatException, which
                            // the IOException and XmlPullParserException catches in doInBackground
                            // do not cover.
                            cat.length = Integer.parseInt(parser.getAttributeValue(1));
                            cat.hasJPG = false;
                            cat.isCurrent = false;

                            // Any value, even an empty one, sets the flag; only absence leaves it
                            // false.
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
                        // A catalog tag outside any of these nine country elements joins whichever
                        // list was opened last.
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
                parser.next();
            }
            Log.d(LOG_TAG, "END_DOCUMENT");

            // Throwing here keeps DataHolder unchanged and makes doInBackground return an empty
            // string.
            if(countries.isEmpty()){
                throw new XmlPullParserException("no country in the document");
            }
            Country firstCountry = countries.get(0);
            for (int i = 0; i < firstCountry.catalogs.size(); i++) {
                Catalog catalog = firstCountry.catalogs.get(i);
                Log.d("ALL CATALOGS = ", String.valueOf(catalog.length)
                        + " id = " + catalog.id  + " hasJPG = " + catalog.hasJPG + " isCurrent = " + catalog.isCurrent);
            }

            // Stores the countries without notifying any screen.
            DataHolder.getInstance().data_xml = countries;

            // Only the fact that this string is not empty matters to onPostExecute.
            return "tra ta ta, tututut";
       }
    }
}
