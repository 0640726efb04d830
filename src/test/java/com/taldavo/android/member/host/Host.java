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
        // The stand-in's clock is the device's, so what takes time there passes as the host moves it on.
        backend.clock = android.os.SystemClock::uptimeMillis;
        // AsyncTasks run their background part at once, as the host runs IntentServices.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        earlierTimers.addAll(timerThreads());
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
        cancelTimers();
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
            moveTimers(Math.min(step, millis - done));
            settle();
        }
        return current();
    }

    /** Runs the main looper, services, activity starts, finishes and permission answers until nothing is left. */
    public Activity settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (runStartedService() || answerPermissionRequest() || finishActivities() || startNextActivity() || runDueTimers()) {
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
        // The system's permission dialog covers the activity while it asks: paused, then the answer, then resumed.
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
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

    // ---- java.util.Timer on the host's clock --------------------------------------------------------
    // The app's pollers run on java.util.Timer, which keeps wall time on its own thread. The host moves
    // their schedules on with its clock and waits for the tasks that come due, which post their work to
    // the main looper. Timer's fields are read and written through sun.misc.Unsafe (java.util is not
    // open to reflection), called reflectively as the build's platform classes leave it out.

    private final java.util.Set<Thread> earlierTimers = new java.util.HashSet<>();

    private static final java.util.Map<String, Method> UNSAFE_METHODS = new java.util.HashMap<>();

    /** Calls the Unsafe method of this name (the first with this many parameters). */
    private static Object unsafe(String method, Object... args) {
        try {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Method found = UNSAFE_METHODS.get(method + args.length);
            for (int i = 0; found == null && i < type.getMethods().length; i++) {
                Method candidate = type.getMethods()[i];
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    found = candidate;
                    UNSAFE_METHODS.put(method + args.length, found);
                }
            }
            if (found == null) {
                throw new NoSuchMethodException(method);
            }
            return found.invoke(ReflectionHelpers.getStaticField(type, "theUnsafe"), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The offset of a field of a java.util class, for Unsafe. */
    private static long offset(String className, String name) {
        try {
            return (Long) unsafe("objectFieldOffset", Class.forName(className).getDeclaredField(name));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The threads of the (unnamed) timers this host's app started; those of earlier runs are left aside. */
    private List<Thread> timerThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        List<Thread> timers = new ArrayList<>();
        for (int i = 0, n = root.enumerate(threads, true); i < n; i++) {
            if (threads[i].getClass().getName().equals("java.util.TimerThread") && threads[i].getName().startsWith("Timer-")
                    && !earlierTimers.contains(threads[i])) {
                timers.add(threads[i]);
            }
        }
        return timers;
    }

    private static Object timerQueue(Thread timerThread) {
        return unsafe("getObject", timerThread, offset("java.util.TimerThread", "queue"));
    }

    /** The scheduled tasks of a timer's queue (call holding the queue's lock). */
    private static Object[] timerTasks(Object queue) {
        Object[] heap = (Object[]) unsafe("getObject", queue, offset("java.util.TaskQueue", "queue"));
        int size = (Integer) unsafe("getInt", queue, offset("java.util.TaskQueue", "size"));
        return java.util.Arrays.copyOfRange(heap, 1, size + 1);
    }

    /** Each timer task's schedule and the wall time when the host last looked at it. */
    private final java.util.Map<Object, long[]> timerTasksSeen = new java.util.WeakHashMap<>();

    /**
     * Moves each timer's schedule by this much, as if that time had passed on the host's clock, and wakes the
     * timer threads. Only the host's clock brings a task due: the wall time that passed since a task not yet
     * due was last looked at is given back to it, and a task that ran since is due again a full period from now.
     *
     * @return whether a task ran since the timers were last looked at
     */
    private boolean moveTimers(long millis) {
        long next = offset("java.util.TimerTask", "nextExecutionTime");
        long now = System.currentTimeMillis();
        boolean ran = false;
        for (Thread thread : timerThreads()) {
            Object queue = timerQueue(thread);
            synchronized (queue) {
                for (Object task : timerTasks(queue)) {
                    long time = (Long) unsafe("getLong", task, next);
                    long[] seen = timerTasksSeen.get(task);
                    if (seen != null && seen[0] > seen[1]) {
                        time += now - seen[1];
                    } else if (seen != null && time != seen[0]) {
                        time = now + Math.abs((Long) unsafe("getLong", task, offset("java.util.TimerTask", "period")));
                        ran = true;
                    }
                    time -= millis;
                    unsafe("putLong", task, next, time);
                    timerTasksSeen.put(task, new long[] {time, now});
                }
                queue.notifyAll();
            }
        }
        return ran;
    }

    /**
     * Waits (a little) while a timer task is due or running, so that what it posts is there to run; true also
     * when a task ran since the last look, so that the main looper runs what it posted.
     */
    private boolean runDueTimers() {
        boolean ran = moveTimers(0);
        long next = offset("java.util.TimerTask", "nextExecutionTime");
        for (Thread thread : timerThreads()) {
            Object queue = timerQueue(thread);
            boolean due = thread.getState() == Thread.State.RUNNABLE;
            synchronized (queue) {
                for (Object task : timerTasks(queue)) {
                    due |= (Long) unsafe("getLong", task, next) <= System.currentTimeMillis();
                }
            }
            if (due) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return true;
            }
        }
        return ran;
    }

    /** Cancels the timers the app left running, as the device does when the app's process ends. */
    private void cancelTimers() {
        for (Thread thread : timerThreads()) {
            Object queue = timerQueue(thread);
            synchronized (queue) {
                unsafe("putBoolean", thread, offset("java.util.TimerThread", "newTasksMayBeScheduled"), false);
                java.util.Arrays.fill((Object[]) unsafe("getObject", queue, offset("java.util.TaskQueue", "queue")), null);
                unsafe("putInt", queue, offset("java.util.TaskQueue", "size"), 0);
                queue.notifyAll();
            }
        }
    }

    /** The user goes to another app (the store, a browser) and comes back: the screen pauses and stops, then restarts and resumes. */
    public Activity leaveAndReturn() {
        stack.get(stack.size() - 1).controller.pause().stop().restart().resume();
        return settle();
    }
}
