package com.taldavo.android.member.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.backend.Backend;
import com.taldavo.android.member.entities.MemberAppData;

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

    private Host(Backend backend) throws Exception {
        this.backend = backend;
        this.app = RuntimeEnvironment.getApplication();
        // As Android does at install: the normal permissions the manifest asks for are granted (the platform's own
        // manifest tells which are normal); the dangerous ones wait for the user.
        String attrs = "http://schemas.android.com/apk/res/android";
        List<String> requested = java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        android.content.res.XmlResourceParser platform = android.content.res.Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
        for (int event = platform.next(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = platform.next()) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "permission".equals(platform.getName())
                    && requested.contains(platform.getAttributeValue(attrs, "name"))
                    && (platform.getAttributeIntValue(attrs, "protectionLevel", 0) & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
                    == android.content.pm.PermissionInfo.PROTECTION_NORMAL) {
                shadowOf(app).grantPermissions(platform.getAttributeValue(attrs, "name"));
            }
        }
        // The device has no advertising id service (the Facebook SDK binds it for the attribution id): it can't be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The app's own URL setting (ConfigurationActivity writes it, Utils reads it) points it at the stand-in.
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("online_care_base_url", backend.baseUrl())
                .putString("umbrella_restws_url", backend.umbrellaUrl()).commit();
        // The stand-in's clock is the device's, so what takes time there passes as the host moves it on.
        backend.clock = android.os.SystemClock::uptimeMillis;
        // AsyncTasks run their background part at once, as the host runs IntentServices.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the backend stand-in and points the app at it. */
    public static Host start() throws Exception {
        return new Host(Backend.start());
    }

    /**
     * The app's process ends. Robolectric runs the Application's onCreate before a test begins but keeps class
     * statics from one test to the next, so the process-wide state goes here: the next test's app starts in a
     * fresh process, as when Android starts the app.
     */
    public void stop() {
        backend.stop();
        ReflectionHelpers.setStaticField(MemberAppData.class, "instance", null);
        // The video client's natives too (Robolectric calls no @Resetter of shadows named in robolectric.properties).
        ShadowMyApplication.reset();
        ShadowVideoEngagementActivity.reset();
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
            if (runStartedService() || answerPermissionRequest() || finishActivities() || startNextActivity() || runTimers()) {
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
        // As the keyboard does it, through the field's input connection: the text is replaced in one edit, and an
        // error the field shows goes away unless the app sets it again.
        android.view.inputmethod.InputConnection input = view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        if (input == null) {
            ((EditText) view).setText(text);
        } else {
            input.beginBatchEdit();
            input.setSelection(0, ((EditText) view).length());
            input.commitText(text, 1);
            input.endBatchEdit();
        }
        settle();
    }

    /** Presses Back: the key goes to the dialog on top if one shows, else to the current screen, as the device sends it. */
    public Activity back() {
        View window = root();
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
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
            if (wasTop) {
                entry.controller.pause();
            }
            handBackResult(entry);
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

    /** Hands a finished activity's result to the activity that started it for one. */
    private void handBackResult(Entry entry) {
        if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
            ShadowActivity shadow = shadowOf(entry.activity());
            shadowOf(entry.caller.activity()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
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
        if (top != null && !top.activity().isFinishing() && top.activity().getClass() == type
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || isSingleTop(component))) {
            // The activity on top takes the Intent itself: paused, handed the new Intent, resumed.
            top.controller.pause().newIntent(intent).resume();
            record(top);
            return;
        }
        // The screen on top pauses, unless it is paused already (under an activity that finished in its onCreate).
        if (top != null && !top.activity().isFinishing() && top.activity().isResumed()) {
            top.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(controller, intent, caller, requestCode);
        stack.add(entry);
        if (requestCode >= 0 && caller != null) {
            // Started for a result: the activity sees who asked (getCallingActivity).
            shadowOf(controller.get()).setCallingActivity(caller.activity().getComponentName());
        }
        controller.create();
        record(entry);
        if (controller.get().isFinishing()) {
            // It finished in its onCreate: Android destroys it there, without starting or resuming it. The screen
            // under it resumes, unless the activity started another in its place (which then covers it).
            stack.remove(entry);
            handBackResult(entry);
            controller.destroy();
            Intent next = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()), "peekNextStartedActivity");
            if (top != null && !top.activity().isFinishing() && stack.contains(top) && (next == null || next.getComponent() == null)) {
                top.controller.resume();
            }
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (top != null && !top.activity().isFinishing() && stack.contains(top)) {
            top.controller.stop();
        }
    }

    /** Whether the manifest declares the activity launchMode="singleTop". */
    private boolean isSingleTop(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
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

    /**
     * Sends a broadcast as the system does (an ordered one, like a push message or the store's install
     * referrer): each receiver the manifest declares for it gets it, then the host runs what they started.
     */
    public void broadcast(Intent intent) {
        app.sendOrderedBroadcast(intent, null);
        settle();
    }

    // ---- java.util.Timer on the host's clock ---------------------------------------------------

    /**
     * A java.util.Timer runs its tasks on the real clock, in its own thread, which a test does not wait
     * for. So the host takes each task the app schedules onto its own clock: the task is held back from
     * its Timer's thread, and run when advance() brings the clock to it (again every period for a
     * repeating one) for as long as it stays scheduled (neither it nor its Timer cancelled). Timers that
     * ran before this host started are left alone.
     */
    private final java.util.Set<Thread> foreignTimerThreads = timerThreads();
    /** The app's timer tasks on the host's clock: {next run (uptime ms), period (0: once)}. */
    private final java.util.Map<java.util.TimerTask, long[]> timerTasks = new java.util.IdentityHashMap<>();

    /** Runs the timer tasks that are due; true when one ran. */
    private boolean runTimers() {
        long now = android.os.SystemClock.uptimeMillis();
        java.util.Set<java.util.TimerTask> scheduled = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Thread thread : timerThreads()) {
            if (foreignTimerThreads.contains(thread)) {
                continue;
            }
            Object queue = JdkFields.get(thread, "java.util.TimerThread", "queue");
            synchronized (queue) {
                Object[] tasks = (Object[]) JdkFields.get(queue, "java.util.TaskQueue", "queue");
                int size = JdkFields.getInt(queue, "java.util.TaskQueue", "size");
                for (int i = 1; i <= size; i++) {
                    java.util.TimerTask task = (java.util.TimerTask) tasks[i];
                    scheduled.add(task);
                    if (!timerTasks.containsKey(task)) {
                        long next = JdkFields.getLong(task, "java.util.TimerTask", "nextExecutionTime");
                        long period = Math.abs(JdkFields.getLong(task, "java.util.TimerTask", "period"));
                        timerTasks.put(task, new long[] {now + Math.max(0, next - System.currentTimeMillis()), period});
                        // Held back from the real clock.
                        JdkFields.putLong(task, "java.util.TimerTask", "nextExecutionTime", Long.MAX_VALUE / 2);
                    }
                }
            }
        }
        timerTasks.keySet().retainAll(scheduled);
        for (java.util.Map.Entry<java.util.TimerTask, long[]> entry : new ArrayList<>(timerTasks.entrySet())) {
            long[] times = entry.getValue();
            boolean cancelled = JdkFields.getInt(entry.getKey(), "java.util.TimerTask", "state") == 3;
            if (!cancelled && times[0] <= now) {
                times[0] = times[1] > 0 ? times[0] + times[1] : Long.MAX_VALUE;
                entry.getKey().run();
                return true;
            }
        }
        return false;
    }

    private static java.util.Set<Thread> timerThreads() {
        java.util.Set<Thread> threads = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] all = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(all, true) - 1; i >= 0; i--) {
            if (all[i].getClass().getName().equals("java.util.TimerThread")) {
                threads.add(all[i]);
            }
        }
        return threads;
    }

    /** Reads and writes the JDK's private Timer fields (through sun.misc.Unsafe: its module keeps them closed). */
    private static final class JdkFields {
        private static final Object UNSAFE;

        static {
            try {
                UNSAFE = ReflectionHelpers.getStaticField(Class.forName("sun.misc.Unsafe"), "theUnsafe");
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        private static Object call(String method, Object o, String type, String field, Object... more) {
            try {
                Object offset = UNSAFE.getClass().getMethod("objectFieldOffset", java.lang.reflect.Field.class)
                        .invoke(UNSAFE, Class.forName(type).getDeclaredField(field));
                Object[] args = new Object[2 + more.length];
                args[0] = o;
                args[1] = offset;
                System.arraycopy(more, 0, args, 2, more.length);
                Class<?>[] types = more.length == 0 ? new Class<?>[] {Object.class, long.class} : new Class<?>[] {Object.class, long.class, long.class};
                return UNSAFE.getClass().getMethod(method, types).invoke(UNSAFE, args);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        static Object get(Object o, String type, String field) {
            return call("getObject", o, type, field);
        }

        static int getInt(Object o, String type, String field) {
            return (Integer) call("getInt", o, type, field);
        }

        static long getLong(Object o, String type, String field) {
            return (Long) call("getLong", o, type, field);
        }

        static void putLong(Object o, String type, String field, long value) {
            call("putLong", o, type, field, value);
        }
    }

    // ---- pickers ------------------------------------------------------------------------------

    /** Taps the date field with this id and sets the date in the picker that opens (month 1-12). */
    public Activity pickDate(int id, int year, int month, int day) {
        View field = find(id);
        long now = android.os.SystemClock.uptimeMillis();
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return settle();
    }

    /** Chooses the row with this text in the spinner with this id. */
    public Activity select(int id, String text) {
        android.widget.Spinner spinner = (android.widget.Spinner) find(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return settle();
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + name(id));
    }

    /** Taps an item of the current screen's action bar or options menu (android.R.id.home: the home or drawer button). */
    public Activity clickMenu(int id) {
        shadowOf(current()).clickMenuItem(id);
        return settle();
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

    /** Chooses the entry shown as this text in the drop-down list (a Spinner) with this id, as the user would. */
    public Activity choose(int id, String text) {
        android.widget.Spinner spinner = (android.widget.Spinner) find(id);
        if (spinner == null || !spinner.isShown() || !spinner.isEnabled()) {
            throw new AssertionError("no drop-down " + name(id) + " to choose from on " + describe());
        }
        android.widget.SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getDropDownView(i, null, spinner);
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
            boolean enabled = !(adapter instanceof android.widget.ListAdapter) || ((android.widget.ListAdapter) adapter).isEnabled(i);
            if (enabled && label != null && text.contentEquals(label.getText())) {
                spinner.setSelection(i);
                return settle();
            }
        }
        throw new AssertionError("no \"" + text + "\" to choose in " + name(id) + " on " + describe());
    }

    /** Scrolls the list with this id (android.R.id.list for a list screen) so that the row at this position shows, as the user would. */
    public Activity scrollTo(int id, int position) {
        ((android.widget.AbsListView) find(id)).setSelection(position);
        return advance(100);
    }

    private HostGallery gallery;

    /** Answers the gallery pick (ACTION_PICK) of the current screen with this picture file, as the device's gallery does. */
    public Activity pickPicture(java.io.File picture) {
        Intent pick = null;
        for (Intent intent : outside) {
            pick = Intent.ACTION_PICK.equals(intent.getAction()) ? intent : pick;
        }
        if (pick == null) {
            throw new AssertionError("no gallery pick on " + describe());
        }
        if (gallery == null) {
            gallery = Robolectric.setupContentProvider(HostGallery.class, "media");
        }
        Entry top = stack.get(stack.size() - 1);
        top.controller.pause().stop();
        shadowOf(top.activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery.add(picture)));
        top.controller.restart().resume().visible();
        return settle();
    }

    /** Puts the device on Wi-Fi (true) or back on mobile data (false). */
    public void wifi(boolean on) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = on ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE;
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Moves the clock on until the condition holds (or at most maxMillis), running what comes due meanwhile. */
    public Activity waitFor(java.util.function.BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; !condition.getAsBoolean() && waited < maxMillis; waited += 250) {
            advance(250);
        }
        return current();
    }

    /**
     * Types a query into the search field the user sees (the platform's search dialog on top, or else the
     * screen's SearchView) and submits it.
     */
    public Activity search(String query) {
        View field = findSearchField(root());
        if (field instanceof android.widget.SearchView) {
            ((android.widget.SearchView) field).setQuery(query, true);
        } else if (field instanceof android.support.v7.widget.SearchView) {
            ((android.support.v7.widget.SearchView) field).setQuery(query, true);
        } else {
            throw new AssertionError("no search field on " + describe());
        }
        return settle();
    }

    private static View findSearchField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.SearchView || view instanceof android.support.v7.widget.SearchView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSearchField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view whose text is this (in the top dialog, or else the screen), e.g. to reach its list row. */
    public View viewWithText(String text) {
        return viewWithText(root(), text);
    }

    /** The shown view whose text is this within a part of the screen (e.g. one tab's page). */
    public View viewWithText(View within, String text) {
        View view = findText(within, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe());
        }
        return view;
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

    /** The user goes to another app (the store, a browser) and comes back: the screen pauses and stops, then restarts and resumes. */
    public Activity leaveAndReturn() {
        stack.get(stack.size() - 1).controller.pause().stop().restart().resume();
        return settle();
    }

    /** The screen is recreated as on a rotation: its state is saved, it is destroyed and built again from it. */
    public Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        return settle();
    }

    /** The stand-in's record with this persistent id in a top-level array. */
    public JsonObject record(String array, String persistentId) {
        for (JsonElement item : backend.data.getAsJsonArray(array)) {
            if (item.getAsJsonObject().getAsJsonObject("id").get("persistentId").getAsString().equals(persistentId)) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + persistentId + " in " + array);
    }

    /** The visit the stand-in made last. */
    public JsonObject lastVisit() {
        com.google.gson.JsonArray visits = backend.data.getAsJsonArray("engagements");
        return visits.get(visits.size() - 1).getAsJsonObject();
    }

    /** A visit's intake screens as they come (no pharmacy, nothing changed) to its end. */
    public void answerIntake() {
        click(com.taldavo.android.member.R.id.get_started_ContinueBtn);
        click(com.taldavo.android.member.R.id.your_visit_disclaimer_checkbox);
        click(com.taldavo.android.member.R.id.your_visit_continue_btn);
        clickText("No");
        click(com.taldavo.android.member.R.id.medical_history_continue_btn);
        click(com.taldavo.android.member.R.id.medications_continue_btn);
        click(com.taldavo.android.member.R.id.vitals_continue_btn);
        click(com.taldavo.android.member.R.id.review_insurance_btnContinue);
    }

    /** Moves the clock on until the screen has polled the visit's status once more. */
    public void poll() {
        long polls = polls();
        advance(4000);
        for (int i = 0; i < 40 && polls() == polls; i++) {
            advance(250);
        }
    }

    private long polls() {
        return backend.log.stream().filter(request -> request.contains("ngagementStatus")).count();
    }
}
