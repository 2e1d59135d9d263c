/*
 * Holds app-wide state in one lazily created shared instance and wraps the "Settings" shared
 * preferences, dialogs and outgoing intents that activities use. Every preference getter and
 * setter goes through mainActivity, so that field must be set before any of them runs, and all
 * values are stored as strings. The rate flow chains dialogs: showRateApp counts launches and,
 * once the count reaches four with no decision recorded, leads to showPositiveRateApp, which may
 * call rateApp, or showNegativeRateApp, which opens the message screen on mainActivity. The share
 * helpers send text or a generated image through ACTION_SEND, and openRegistrActivity picks a
 * registration form from the cached userCountry.
 */
package com.zaldelin.faberlicapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;

import com.zaldelin.faberlicapp.R;
import com.zaldelin.faberlicapp.parser.Country;
import com.zaldelin.faberlicapp.registerForm.RegisterFormKz;
import com.zaldelin.faberlicapp.registerForm.RegisterFormRussia;
import com.zaldelin.faberlicapp.registerForm.RegisterFormUkraine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class DataHolder extends Application {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataHolder ourInstance;

    /**
     * Provides the preferences for every stored setting and opens the message screen from the
     * negative rate dialog, so it must be assigned before those methods are called.
     */
    public MainActivity mainActivity;
    public List<Country> data_xml;
    /**
     * Cached country index: written by setUserCountry and getUserCountry, and read by
     * openRegistrActivity, where 0, 1 and 2 each select a form.
     */
    public int userCountry;
    public Boolean isFlorange = false;
    public int anketaAlreadySend = 0;
    public String refURL = null;
    public int selectedCatalog;

    private DataHolder() {

    }

    public static DataHolder getInstance() {
        if (ourInstance == null) {
            ourInstance = new DataHolder();
        }
        return ourInstance;
    }

    /**
     * Touching outside does not close this dialog. Both buttons finish the given activity, and the
     * share button first runs the image share.
     */
    public void ShowPopup(final Activity activity) {
        final Dialog myDialog = new Dialog(activity);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.setContentView(R.layout.dialog_on_register);
        ImageButton share_btn = myDialog.findViewById(R.id.share_btn);
        ImageButton later_btn = myDialog.findViewById(R.id.later_btn);
        share_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // shareVkApp sets FLAG_ACTIVITY_NEW_TASK on its intent, so starting it from this
                // context, rather than from the activity itself, still works.
                shareVkApp(activity.getBaseContext());
                myDialog.dismiss();
                activity.finish();
            }
        });
        later_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    activity.finish();
                } catch (Error e) { }
            }
        });
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Errors thrown by show are swallowed, so a failed display does not reach the caller.
        try {
            myDialog.show();
        } catch (Error e) { }
    }

    /**
     * Reads the stored index twice: once parsed into userCountry and once returned as the raw
     * string. A value must already have been stored by setUserCountry, because the empty default
     * does not parse as an int.
     */
    public String getUserCountry() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        userCountry = Integer.parseInt(settings.getString("userCountry", ""));
        return settings.getString("userCountry", "");
    }

    //SET user country
    public void setUserCountry(int country) {
        // Cached in memory before it is persisted, so openRegistrActivity sees the new value at
        // once.
        userCountry = country;
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userCountry", String.valueOf(country));
        // commit writes synchronously, so the value is saved when this method returns.
        editor.commit();
    }

    /**
     * The launch count is stored under "launchCoun"; the "0" default lets showRateApp parse it the
     * first time.
     */
    public String getLaunchCount() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        return settings.getString("launchCoun", "0");
    }

    public void setLaunchCount(int count) {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("launchCoun", String.valueOf(count));
        editor.commit();
    }

    public String getAlreadyRate() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        return settings.getString("alreadyRate", "0");
    }

    /**
     * showRateApp treats a stored 1 as "decision made" and stops prompting; 0 means the prompt may
     * still appear.
     */
    public void setAlreadyRate(int count) {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("alreadyRate", String.valueOf(count));
        editor.commit();
    }



    /**
     * Always returns false and reads no state.
     */
    public Boolean getRegistrMethod() {
        return false;
    }

    /**
     * Maps indexes 0 to 7 to country names; any other index yields null.
     */
    public String getUserCountryByIndex(int i) {
        switch (i) {
            case 0:
                return  "Россия";
            case 1:
                return "Беларусь";
            case 2:
                return "Украина";
            case 3:
                return "Казахстан";
            case 4:
                return "Армения";
            case 5:
                return "Азейбарджан";
            case 6:
                return "Молдова";
            case 7:
                return "Грузия";
        }
        return null;
    }
    /**
     * Only indexes 0, 1 and 2 have a site; any other index yields null.
     */
    public String getCountrySiteByIndex(int i) {
        switch (i) {
            case 0:
                return  "https://my.avon.ru/";
            case 1:
                return "https://my.avon.ua/";
            case 2:
                return "https://my.avon.kz/";
        }
        return null;
    }

    /**
     * Starts a plain-text send with the store link and also copies the same link to the clipboard,
     * so it can be pasted even if the send is cancelled.
     */
    public void shareApp(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Все каталоги Avon в одном приложении: https://play.google.com/store/apps/details?id=" + context.getPackageName());
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Каталоги Avon", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Writes a bundled drawable as a PNG into the public pictures folder, then sends it with a
     * text link, preferring one of two specific apps when either is installed.
     */
    public void shareVkApp(Context context) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.shared_image);
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Share.png";
        File imageFile = new File(path);
        // A write failure is only logged; the share still goes ahead with the path, even though
        // the file may not exist.
        try (OutputStream fout = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
        } catch (Exception e){
            e.printStackTrace();
        }


        path = imageFile.getPath();
        Uri bmpUri = Uri.parse("file://" + path);
        Intent imageIntent = new Intent(Intent.ACTION_SEND);

        // NEW_TASK allows the start from a non-activity context, such as the base context that
        // ShowPopup passes.
        imageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        imageIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        imageIntent.putExtra(Intent.EXTRA_TEXT, "Все каталоги Avon в одном приложении. Скачай сейчас на твой Android - https://play.google.com/store/apps/details?id=" + context.getPackageName());
        imageIntent.setType("image/png");

        // Lists every activity that can take an image send; if none is found, nothing is started.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(imageIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo == null) continue;
                // Targets the first resolved activity from either listed package. If neither
                // appears, no package is set and the system resolves the intent normally.
                if ("com.vkontakte.android".equals(info.activityInfo.packageName) || "ru.ok.android".equals(info.activityInfo.packageName)) {
                    imageIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            context.startActivity(imageIntent);
        }
    }


    /**
     * Opens the store listing through the market: scheme and falls back to the web listing URL if
     * no activity handles that scheme.
     */
    public void rateApp(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Returns true only once: a stored "0", or no value, is changed to "1" before returning, so
     * every later call returns false.
     */
    public Boolean getFirstStart() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        if (settings.getString("first_start", "0").equals("0")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("first_start", "1");
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Stores the Boolean as its text, for example "true". getAlredyRegistr returns that string,
     * with "false" as the default.
     */
    public void setAlredyRegistr(Boolean b) {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("alredyRegistr11", String.valueOf(b));
        editor.commit();
    }
    public String getAlredyRegistr() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Settings", MODE_PRIVATE);
        return settings.getString("alredyRegistr11", "false");
    }

    /**
     * Example: stored counts 0, 1, 2 and 3 become 1, 2, 3 and 4 over the first four calls, with no
     * dialog. The fifth call reads 4 and shows the prompt, and each later call does too until
     * alreadyRate is 1. After that the method does nothing, not even count.
     */
    public void showRateApp(final Activity activity) {
        final DataHolder dataHolder = DataHolder.getInstance();
        int launchCount = Integer.parseInt(dataHolder.getLaunchCount());
        if (Integer.parseInt(dataHolder.getAlreadyRate()) == 0) {
            if (launchCount >= 4) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Пожалуйста, оцените наше приложение")
                        .setMessage("Вам нравится наше приложение?")
                        .setIcon(R.drawable.ic_menu_send)
                        .setCancelable(false)
                        .setPositiveButton("ДА",
                                new DialogInterface.OnClickListener() {
                                    // YES does not store alreadyRate here; the buttons of
                                    // showPositiveRateApp do that.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        dialog.dismiss();
                                        dataHolder.showPositiveRateApp(activity);
                                    }
                                })
                        .setNegativeButton("НЕТ",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // NO records the decision before the follow-up dialog, so
                                        // the prompt does not return even if that dialog is left.
                                        dataHolder.setAlreadyRate(1);
                                        dialog.cancel();
                                        dialog.dismiss();
                                        dataHolder.showNegativeRateApp(activity);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else dataHolder.setLaunchCount(launchCount + 1);
        }
    }
    /**
     * Both buttons set alreadyRate to 1, and only the OK button opens the store through rateApp.
     */
    public void showPositiveRateApp(final Activity activity) {
        final DataHolder dataHolder = DataHolder.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Оцените наше приложение")
                .setMessage("Спасибо вам!  Пожалуйста, уделите нам несколько секунд и поставьте 5 звезд в GooglePlay")
                .setIcon(R.drawable.ic_menu_send)
                .setCancelable(false)
                .setPositiveButton("ХОРОШО",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialog.dismiss();
                                dataHolder.setAlreadyRate(1);
                                DataHolder.getInstance().rateApp(activity);
                            }
                        })
                .setNegativeButton("ПОТОМ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dataHolder.setAlreadyRate(1);
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Both buttons set alreadyRate to 1, and the WRITE button also opens the message screen
     * through mainActivity.
     */
    public void showNegativeRateApp(final Activity activity) {
        final DataHolder dataHolder = DataHolder.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Спасибо");
        builder.setMessage("Для нас очень важно ваше мнение. Пожалуйста, напишите нам о том что вам не нравится и мы постараемся это исправить в ближайшее время.");
        builder.setIcon(R.drawable.ic_menu_send);
        builder.setCancelable(false);
        builder.setPositiveButton("НАПИСАТЬ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                        dataHolder.setAlreadyRate(1);
                        dataHolder.mainActivity.showSendMessage_Activity();
                    }
                });
        builder.setNegativeButton("ПОТОМ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dataHolder.setAlreadyRate(1);
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Depends on the cached userCountry, so setUserCountry or getUserCountry must have run first.
     * Values 0, 1 and 2 open a form; any other value starts nothing.
     */
    public void openRegistrActivity(Activity activity) {
        switch (userCountry) {
            case 0: activity.startActivity(new Intent(activity, RegisterFormRussia.class));break;
            case 1: activity.startActivity(new Intent(activity, RegisterFormUkraine.class));break;
            case 2: activity.startActivity(new Intent(activity, RegisterFormKz.class));break;
        }
    }
}
