/*
 * Runs the app once under Robolectric against a StubServer that approves every terminal as soon as
 * it applies, and prints each dialog, toast, started activity and started service as it appears.
 * Each of the 150 passes first reports what is new, then idles the main looper so that work posted
 * from background threads runs, then sleeps 100 ms so those threads and the server can progress.
 * texts walks a dialog's or toast's view tree for its visible strings.
 */
package org.sytavik.wbpalmstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;

import server.StubServer;

/**
 * The start command, not a test: starts the stub server, launches EBrowserActivity as Android would,
 * keeps the main looper turning, prints what the app shows and starts, then destroys the activity.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server binds the port named in the mam_host resource, so that resource must give a
        // port: URI.getPort gives -1 when none is given, and no server can bind to -1.
        StubServer stub = new StubServer(URI.create(app.getString(R.string.mam_host)).getPort());
        stub.autoApprove = true;
        ActivityController<EBrowserActivity> controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
        // getShownDialogs and getShownToasts return every one shown so far on each pass, so this
        // set prints each object only once. It compares by identity, so an equals override on a
        // dialog or toast cannot merge two of them.
        Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (int i = 0; i < 150; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (shown.add(dialog)) {
                    System.out.println("app -> dialog " + texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
                }
            }
            for (Toast toast : shadowOf(app).getShownToasts()) {
                if (shown.add(toast)) {
                    System.out.println("app -> toast " + texts(toast.getView(), new ArrayList<String>()));
                }
            }
            // getNextStartedActivity removes the intent it returns, so this loop empties the queue
            // and prints each intent once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("app -> activity " + intent + " " + intent.getExtras());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("app -> service " + intent + " " + intent.getExtras());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        stub.stop();
    }

    /**
     * Collects the non-empty text of each TextView in the tree, buttons included, going depth
     * first with a parent before its children. A view that is not VISIBLE is skipped along with
     * everything under it. Returns the list it was given.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
