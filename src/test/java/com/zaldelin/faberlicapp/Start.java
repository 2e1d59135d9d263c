package com.zaldelin.faberlicapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaldelin.faberlicapp.activity.DataHolder;
import com.zaldelin.faberlicapp.activity.MainActivity;
import com.zaldelin.faberlicapp.parser.Catalog;
import com.zaldelin.faberlicapp.parser.Country;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, not a test (the test command leaves it out): stubs/run mvn -B test -Dtest=Start
 * starts MainActivity as Android does, under Robolectric with the stand-ins up, prints each country
 * and its catalogues as the app loaded them, and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity main = App.start();
        for (Country country : DataHolder.getInstance().data_xml) {
            System.out.println(country.title + " (" + country.path + ")");
            for (Catalog catalog : country.catalogs) {
                System.out.println("    catalogue " + catalog.id + ", " + catalog.length + " pages"
                        + (catalog.hasJPG ? ", jpg" : "") + (catalog.isCurrent ? ", current" : ""));
            }
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen: target/screen.png");
    }
}
