package com.taldavo.android.member.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part that Robolectric leaves out: it launches activities from Intents, runs the main
 * looper and moves the clock on, runs each IntentService the app starts as Android would, starts the
 * activity the app starts next (with its Intent, extras and request code), finishes activities and hands
 * their results back to the activity that asked for them, and answers permission requests as a user who
 * allows them. The tests and the start command both go through it.
 */
public class Host {

    /** An activity on the back stack, with what started it. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public final Backend backend;
    public final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Object> answeredPermissionRequests = new ArrayList<>();
    /** Screens reached, in order, as "ActivityName" (the start command prints them). */
    public final List<String> screens = new ArrayList<>();
    /** Whether the user allows the permissions the app asks for. */
    public boolean allowPermissions = true;
    /** Where each screen reached is printed (the start command sets it). */
    public java.io.PrintStream printer;
    private Activity printed;

    private Host(Backend backend) {
        this.backend = backend;
        this.app = RuntimeEnvironment.getApplication();
        // The app's own URL setting (ConfigurationActivity writes it, Utils reads it) points it at the stand-in.
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("online_care_base_url", backend.baseUrl())
                .putString("umbrella_restws_url", backend.umbrellaUrl()).commit();
    }

    /** Sends the app's log lines to this stream (for a look at what happened). */
    public static void log(java.io.PrintStream stream) {
        org.robolectric.shadows.ShadowLog.stream = stream;
    }

    /** Starts the backend stand-in and points the app at it. */
    public static Host start() throws Exception {
        return new Host(Backend.start());
    }

    public void stop() {
        backend.stop();
    }

    /** The app's start as the launcher does it: StartActivity with MAIN/LAUNCHER, then the splash's wait. */
    public Activity launchApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app, StartActivity.class);
        launch(intent);
        return advance(5000);
    }

    /** From the app's start: the tutorial's Log in, the member's username and password, on to home. */
    public Activity logIn(String username, String password) {
        launchApp();
        click(com.taldavo.android.member.R.id.tutorial_login);
        type(com.taldavo.android.member.R.id.login_username, username);
        type(com.taldavo.android.member.R.id.login_password, password);
        return click(com.taldavo.android.member.R.id.login_btn);
    }

    /** The seeded member's log in. */
    public Activity logIn() {
        return logIn("jane.doe", "Sunny-Day-42");
    }

    /** Launches the activity an Intent names (as a link or the launcher would) and runs until it waits. */
    public Activity launch(Intent intent) {
        startActivity(intent, null, -1);
        settle();
        return current();
    }

    /** The activity on top, the one the user sees. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the user sees " + describe());
        }
        return (T) activity;
    }

    /** Moves the clock on and runs what came due. */
    public Activity advance(long millis) {
        long step = 250;
        for (long done = 0; done < millis; done += step) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            settle();
        }
        return current();
    }

    /** Runs the main looper, services, activity starts, finishes and permission answers until nothing is left. */
    public Activity settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (runStartedService() || answerPermissionRequest() || finishActivities() || startNextActivity()) {
                continue;
            }
            if (printer != null && current() != printed) {
                printed = current();
                printer.println("screen: " + describe());
            }
            return current();
        }
        throw new AssertionError("the app never came to rest; it shows " + describe());
    }

    // ---- user actions ---------------------------------------------------------------------------

    /** Clicks the view with this id in the top dialog, or else in the current activity. */
    public Activity click(int id) {
        View view = find(id);
        if (view == null) {
            throw new AssertionError("no view " + name(id) + " on " + describe());
        }
        view.performClick();
        return settle();
    }

    /** Clicks the shown view whose text is this (a button or a list row). */
    public Activity clickText(String text) {
        View view = findText(root(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return settle();
            }
            view = (View) view.getParent();
        }
        view.performClick();
        return settle();
    }

    /** Types text into the field with this id, as the user would. */
    public void type(int id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            throw new AssertionError("no text field " + name(id) + " on " + describe());
        }
        ((EditText) view).setText(text);
        settle();
    }

    /** Presses Back on the current screen. */
    public Activity back() {
        current().onBackPressed();
        return settle();
    }

    /** The dialog shown on top, if any. */
    public Dialog dialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    public View find(int id) {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            View view = dialog.getWindow().getDecorView().findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return current().findViewById(id);
    }

    /** All texts the user sees now: the top dialog's, or else the screen's. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        collectTexts(root(), out);
        return out.toString().trim();
    }

    public boolean shows(String text) {
        return texts().contains(text);
    }

    /** "ActivityName: texts" for messages and the start command. */
    public String describe() {
        Activity activity = current();
        return (activity == null ? "nothing" : activity.getClass().getSimpleName()) + (activity == null ? "" : " [" + texts().replace('\n', '|') + "]");
    }

    public <T extends BroadcastReceiver> void broadcast(BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(app, intent);
        settle();
    }

    // ---- the host loop ------------------------------------------------------------------------

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** Runs the next service the app started: an IntentService handles its Intent as Android would. */
    private boolean runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("could not run service " + intent, e);
        }
        return true;
    }

    /** Answers the last permission request of the current activity as the user would. */
    private boolean answerPermissionRequest() {
        Activity activity = current();
        if (activity == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answeredPermissionRequests.contains(request)) {
            return false;
        }
        answeredPermissionRequests.add(request);
        int[] results = new int[request.requestedPermissions.length];
        if (allowPermissions) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        // The system's permission dialog covers the screen: it pauses, gets the answer, then resumes.
        Entry top = stack.get(stack.size() - 1);
        top.controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        top.controller.resume();
        return true;
    }

    /** Destroys finished activities, handing each result to the activity that asked for it. */
    private boolean finishActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            ShadowActivity shadow = shadowOf(entry.activity());
            if (wasTop) {
                entry.controller.pause();
            }
            if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
                shadowOf(entry.caller.activity()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.get(stack.size() - 1);
                below.controller.restart().resume().visible();
                record(below);
            }
            entry.controller.stop().destroy();
            return true;
        }
        return false;
    }

    /** Starts the next activity the app asked for. */
    private boolean startNextActivity() {
        // Robolectric records each start twice (plain and for-result): take one, drop its twin.
        Object instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
        if (next == null) {
            return false;
        }
        ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        startActivity(next.intent, caller, next.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An Intent for another app (store, browser, dialer, share): the device would leave the app.
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + component.getClassName(), e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            clearFrom(0);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity().getClass() == type) {
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        clearFrom(i + 1);
                        Entry top = stack.get(i);
                        top.controller.newIntent(intent).restart().resume().visible();
                        record(top);
                        return;
                    }
                    clearFrom(i);
                    break;
                }
            }
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.activity().isFinishing()) {
            top.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(controller, intent, caller, requestCode);
        stack.add(entry);
        if (requestCode >= 0 && caller != null) {
            // Started for a result: the activity sees who asked (getCallingActivity).
            shadowOf(controller.get()).setCallingActivity(caller.activity().getComponentName());
        }
        controller.setup();
        record(entry);
        if (top != null && !top.activity().isFinishing() && stack.contains(top)) {
            top.controller.stop();
        }
    }

    /** Intents that leave the app (store, browser, share...), for a run to read back. */
    public final List<Intent> outside = new ArrayList<>();

    private void clearFrom(int index) {
        while (stack.size() > index) {
            Entry entry = stack.remove(stack.size() - 1);
            if (!entry.activity().isFinishing()) {
                entry.activity().finish();
            }
            ReflectionHelpers.callInstanceMethod(entry.controller, "pause");
            entry.controller.stop().destroy();
        }
    }

    private void record(Entry entry) {
        screens.add(entry.activity().getClass().getSimpleName());
    }

    /** The user swipes the menu drawer of the current screen open. */
    public Activity openDrawer() {
        View drawer = current().findViewById(com.taldavo.android.member.R.id.drawer_layout);
        if (!(drawer instanceof android.support.v4.widget.DrawerLayout)) {
            throw new AssertionError("no menu drawer on " + describe());
        }
        ((android.support.v4.widget.DrawerLayout) drawer).openDrawer(android.support.v4.view.GravityCompat.START, false);
        return settle();
    }

    /** The user presses Home: the launcher comes on top and the app's screen stops. */
    public void pressHome() {
        topTask(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        stack.get(stack.size() - 1).controller.pause().stop();
        settle();
    }

    /** The user comes back to the app: its last screen restarts on top. */
    public Activity returnToApp() {
        Entry top = stack.get(stack.size() - 1);
        topTask(top.activity().getComponentName());
        top.controller.restart().resume().visible();
        return settle();
    }

    private void topTask(ComponentName top) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        task.baseActivity = top;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
    }
}
