/*
 * Starts the player screen named by the screen system property (default Audio575682) under
 * Robolectric and prints its visible views as an indented tree. It finds the activity class by
 * name in this test's package and sets it up. It then waits until the recycler has rows, and lays
 * the decor view out at a fixed 1080 by 1920 before print walks the hierarchy depth first.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a player screen under Robolectric, the app's host here, and prints what it displays:
 * mvn -B test -Dtest=StartScreen -Dscreen=Audio575682
 * ServiceHost plays Android's part for the services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        String screen = System.getProperty("screen", "Audio575682");
        // Class.forName throws for an unknown screen name, and asSubclass throws
        // ClassCastException for a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // A screen with a feed shows its rows once its playlist manager has loaded or expanded it.
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter may still be unset at first, so both null and an empty adapter count as not
        // ready.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        View root = activity.getWindow().getDecorView();
        // Measure and layout must run before printing, or views that depend on layout would not be
        // settled.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(root, "");
    }

    private static void print(View view, String indent)
    {
        // Returns before recursing, so a GONE or INVISIBLE group hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        try {
            // View.NO_ID is -1, so views without an id get an empty name and need no lookup.
            name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException e) {
            // an id made at run time
        }
        // A non-empty TextView prints with its quoted text; other views print only if they have a
        // name or are a RecyclerView. An unnamed layout prints nothing, yet its children still
        // indent two spaces deeper: a TextView two unnamed groups below the root prints four
        // spaces in.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (name.length() > 0 || view instanceof RecyclerView) {
            System.out.println(indent + name + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
