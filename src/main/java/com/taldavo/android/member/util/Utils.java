package com.taldavo.android.member.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the screens and responders: backend URLs, preferences, device and
 * connection facts, dates in the member's time zone, message formatting and form validation.
 */
public final class Utils {

    private static final String LOG_TAG = Utils.class.getName();

    /**
     * Date-time text exchanged with the server and between screens, e.g. "2016-05-02T15:30:00-0400".
     */
    private static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String ISO_DATE_TIME_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Dates of birth and other dates without a time, e.g. "1980-03-07".
     */
    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd";

    private static final String RFC_DATE_TIME_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Component letter of this client in version strings, e.g. "A1.0.0" (see VersionUtils).
     */
    private static final String ANDROID_VERSION_COMPONENT = "A";

    private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(1);

    /**
     * US states and territories as a geocoder names them (the admin area), mapped to their postal
     * codes.
     */
    private static final Map<String, String> STATES;

    static {
        final String[] states = {
                "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
                "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
                "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
                "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
                "Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
                "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
                "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR",
                "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD",
                "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
                "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY",
                "American Samoa", "AS", "Guam", "GU", "Northern Mariana Islands", "MP", "Puerto Rico", "PR",
                "U.S. Virgin Islands", "VI"
        };
        final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < states.length; i += 2) {
            map.put(states[i], states[i + 1]);
        }
        STATES = Collections.unmodifiableMap(map);
    }

    private Utils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Backend URLs and preferences

    /**
     * The online care base URL without "/restws"; responders append paths such as
     * "/restws/mem/...". A value stored under {@link Constants#ONLINE_CARE_BASE_URL} (settings or
     * a launch link) wins over the built-in default.
     */
    public static String getOnlineCareBaseUrl(final Context context) {
        return getPreferences(context).getString(Constants.ONLINE_CARE_BASE_URL,
                context.getString(R.string.default_online_care_base_url));
    }

    /**
     * The umbrella REST URL including "/restws"; callers append paths such as "/entities/device/".
     * A value stored under {@link Constants#UMBRELLA_REST_WS_URL} wins over the built-in default.
     */
    public static String getUmbrellaRestWSUrl(final Context context) {
        return getPreferences(context).getString(Constants.UMBRELLA_REST_WS_URL,
                context.getString(R.string.default_umbrella_restws_url));
    }

    public static String getSharedPreferenceString(final Context context, final String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * A null value is stored as null, which removes the key.
     */
    public static void writeSharedPreferenceString(final Context context, final String key, final String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void writeSharedPreferenceBoolean(final Context context, final String key, final boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The screen a signed-in member starts from.
     */
    public static Intent getStartupIntent(final Context context) {
        return new Intent(context, AfterLoginActivity.class);
    }

    // ---------------------------------------------------------------------------------------------
    // App, device and connection

    /**
     * The locale the app's texts are in: the language its resources resolve to, with the device's
     * country.
     */
    public static Locale getSupportedLocale(final Context context) {
        final Locale deviceLocale = context.getResources().getConfiguration().locale;
        return new Locale(context.getString(R.string.supported_locale_language), deviceLocale.getCountry());
    }

    /**
     * The package's versionName, or null if it cannot be read.
     */
    public static String getVersionName(final Context context) {
        final PackageInfo info = getPackageInfo(context);
        return (info != null) ? info.versionName : null;
    }

    /**
     * The package's versionCode as text, or null if it cannot be read.
     */
    public static String getRevisionNumber(final Context context) {
        final PackageInfo info = getPackageInfo(context);
        return (info != null) ? String.valueOf(info.versionCode) : null;
    }

    /**
     * This client's version as the server and VersionUtils compare it: "A" followed by the
     * package's versionName, e.g. "A1.0.0".
     */
    public static String getDefaultAppVersion(final Context context) {
        return ANDROID_VERSION_COMPONENT + getVersionName(context);
    }

    private static PackageInfo getPackageInfo(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            LogUtil.e(LOG_TAG, "package info not found", e);
            return null;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static boolean checkForFrontCamera(final PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static String getAndroidInternalMemDir(final Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getAndroidCacheDir(final Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static boolean isInternetConnected(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Views and keyboard

    /**
     * Hides the soft keyboard from the window of the given view, or of the activity's focused
     * view when the view is null.
     */
    public static void hideKeyboard(final Activity activity, final View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View target = (view != null) ? view : activity.getCurrentFocus();
        final IBinder token = (target != null) ? target.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void showKeyboard(final Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Whether a touch lies outside the activity's window, allowing the window touch slop.
     */
    public static boolean isOutOfBounds(final MotionEvent event, final Context context, final Activity activity) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = activity.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
    }

    /**
     * Gives a view created in code an id of its own, so that its state is saved and restored.
     */
    public static void setDynamicViewId(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setId(View.generateViewId());
            return;
        }
        while (true) {
            final int id = NEXT_VIEW_ID.get();
            // Ids at or above 0x00FFFFFF belong to aapt-generated resources.
            final int next = (id + 1 > 0x00FFFFFF) ? 1 : id + 1;
            if (NEXT_VIEW_ID.compareAndSet(id, next)) {
                view.setId(id);
                return;
            }
        }
    }

    /**
     * Shows a Base64-encoded image, or the placeholder when there is none or it cannot be decoded.
     */
    public static void getImage(final ImageView imageView, final String base64Image, final int placeholderId) {
        final Bitmap bitmap = (base64Image != null) ? ImageUtils.generateDecodedImage(base64Image.getBytes()) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(placeholderId);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Text

    public static boolean isBlank(final String value) {
        return (value == null) || (value.trim().length() == 0);
    }

    public static Spanned fromHtml(final String html) {
        return Html.fromHtml(html);
    }

    /**
     * Removes the images (and their placeholder characters) from parsed HTML.
     */
    public static CharSequence parseOutImages(final Spanned spanned) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (final ImageSpan span : builder.getSpans(0, builder.length(), ImageSpan.class)) {
            final int start = builder.getSpanStart(span);
            final int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.delete(start, end);
        }
        return builder;
    }

    public static String[] stringArrayListToArray(final ArrayList<String> list) {
        return (list != null) ? list.toArray(new String[list.size()]) : null;
    }

    /**
     * First name, middle initial (when there is one) and last name in the app's name format.
     */
    public static String getFullName(final Context context, final String firstName, final String middleInitial, final String lastName) {
        final Locale locale = getSupportedLocale(context);
        if (isBlank(middleInitial)) {
            return String.format(locale, context.getString(R.string.format_name_withoutMiddleInitial), firstName, lastName);
        }
        return String.format(locale, context.getString(R.string.format_name_withMiddleInitial), firstName,
                middleInitial.trim(), lastName);
    }

    /**
     * Formats a {@link MessageFormat} pattern ("{0}", "{1,number}", "{0,date,long}"...) in the
     * app's locale.
     */
    public static String formatMessage(final Context context, final String pattern, final Object... args) {
        return new MessageFormat(pattern, getSupportedLocale(context)).format(args);
    }

    /**
     * Like {@link #formatMessage}, with every date and time element of the pattern shown in the
     * given time zone. Date arguments may be Dates or epoch milliseconds.
     */
    public static String formatMessageTimeZone(final Context context, final TimeZone timeZone, final String pattern,
                                               final Object... args) {
        final MessageFormat messageFormat = new MessageFormat(pattern, getSupportedLocale(context));
        for (final Format format : messageFormat.getFormats()) {
            if (format instanceof DateFormat) {
                ((DateFormat) format).setTimeZone(timeZone);
            }
        }
        return messageFormat.format(args);
    }

    // ---------------------------------------------------------------------------------------------
    // Dates and time zones

    /**
     * Whether times are shown in the member's time zone (the default) rather than the device's.
     */
    public static boolean isUseMemberTimeZone(final Context context) {
        return getPreferences(context).getBoolean(Constants.TIMEZONE, true);
    }

    /**
     * The member's time zone when it is chosen and known, otherwise the device's.
     */
    public static TimeZone getMemberTimeZone(final Context context) {
        final Member member = MemberAppData.getInstance().getMemberInfo();
        if (isUseMemberTimeZone(context) && (member != null) && !isBlank(member.getTimeZoneID())) {
            return TimeZone.getTimeZone(member.getTimeZoneID());
        }
        return TimeZone.getDefault();
    }

    public static Integer getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The device's short date format, for dates of birth.
     */
    public static DateFormat getDateFormat(final Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * Parses a date such as "1980-03-07" (anything after the date is ignored), or returns null.
     */
    public static Date convertDateString(final Context context, final String date) {
        return convertISODateString(date);
    }

    public static Date convertISODateString(final String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(ISO_DATE_PATTERN, Locale.US).parse(date);
        } catch (final ParseException e) {
            LogUtil.e(LOG_TAG, "unparseable date: " + date, e);
            return null;
        }
    }

    /**
     * Formats an instant as ISO-8601 text in the given time zone, e.g. "2016-05-02T15:30:00-0400".
     */
    public static String formatISODateTime(final Date date, final TimeZone timeZone) {
        final SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Parses ISO-8601 date-time text with an offset ("-0400", "-04:00" or "Z") and optional
     * milliseconds, or returns null.
     */
    public static Date parseISODateTime(final String dateTime) {
        if (isBlank(dateTime)) {
            return null;
        }
        String text = dateTime.trim();
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        } else if (text.matches(".*[+-]\\d\\d:\\d\\d$")) {
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        }
        final String pattern = text.contains(".") ? ISO_DATE_TIME_MILLIS_PATTERN : ISO_DATE_TIME_PATTERN;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (final ParseException e) {
            LogUtil.e(LOG_TAG, "unparseable date-time: " + dateTime, e);
            return null;
        }
    }

    public static String formatRFCDateTime(final Date date) {
        return new SimpleDateFormat(RFC_DATE_TIME_PATTERN, Locale.US).format(date);
    }

    /**
     * Seconds from start to end, both ISO-8601 date-times, or null if either is missing or
     * unparseable.
     */
    public static Long calculateDuration(final String start, final String end) {
        final Date startDate = parseISODateTime(start);
        final Date endDate = parseISODateTime(end);
        if (startDate == null || endDate == null) {
            return null;
        }
        return (endDate.getTime() - startDate.getTime()) / 1000L;
    }

    /**
     * An appointment day in the member's time zone, e.g. "Monday, May 2, 2016".
     */
    public static String formatAppointmentDate(final Context context, final Date date) {
        return getAppointmentDateFormat(context).format(date);
    }

    /**
     * Parses text made by {@link #formatAppointmentDate} (case does not matter), or returns null.
     */
    public static Date parseAppointmentDate(final Context context, final String text) {
        try {
            return getAppointmentDateFormat(context).parse(text.trim());
        } catch (final ParseException e) {
            LogUtil.e(LOG_TAG, "unparseable appointment date: " + text, e);
            return null;
        }
    }

    private static DateFormat getAppointmentDateFormat(final Context context) {
        final DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, getSupportedLocale(context));
        format.setTimeZone(getMemberTimeZone(context));
        return format;
    }

    /**
     * A time of day in the device's 12/24-hour style, in the given time zone.
     */
    public static String formatTime(final Context context, final Date date, final TimeZone timeZone) {
        final DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The {@link MessageFormat} pattern resource for a message time in a list: the time for
     * today's messages, month and day for this year's, the full short date for older ones.
     */
    public static int getSmartDateFormatResId(final long timestamp) {
        final Calendar now = Calendar.getInstance();
        final Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return R.string.smart_date_format_older;
        }
        if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            return R.string.smart_date_format_this_year;
        }
        return R.string.smart_date_format_today;
    }

    // ---------------------------------------------------------------------------------------------
    // Content URIs

    /**
     * The display name of a content URI, or the last path segment of any other URI.
     */
    public static String getNameFromUri(final Uri uri, final ContentResolver contentResolver) {
        final String name = queryColumn(uri, contentResolver, OpenableColumns.DISPLAY_NAME);
        return (name != null) ? name : uri.getLastPathSegment();
    }

    /**
     * The file path of a file URI, or of the file behind a media content URI.
     */
    public static String getFullPathFromUri(final Uri uri, final ContentResolver contentResolver) {
        final String path = queryColumn(uri, contentResolver, MediaStore.MediaColumns.DATA);
        return (path != null) ? path : uri.getPath();
    }

    public static String getMimeTypeFromUri(final Uri uri, final Context context) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    private static String queryColumn(final Uri uri, final ContentResolver contentResolver, final String column) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(column);
                return (index >= 0) ? cursor.getString(index) : null;
            }
            return null;
        } catch (final RuntimeException e) {
            LogUtil.e(LOG_TAG, "could not query " + column + " of " + uri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // States

    /**
     * US state and territory names, as a geocoder gives them, mapped to their two-letter codes.
     */
    public static Map<String, String> getStates() {
        return STATES;
    }

    // ---------------------------------------------------------------------------------------------
    // Form validation: each check shows the message resource as the field's error when it fails
    // and clears the field's error when it passes.

    public static boolean isEmailValid(final Context context, final String email) {
        return (email != null) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean validateEmail(final Context context, final EditText field, final int errorResId) {
        return showResult(context, field, errorResId, isEmailValid(context, field.getText().toString()));
    }

    /**
     * At least minLength characters, leading and trailing spaces not counted.
     */
    public static boolean validateHasText(final Context context, final EditText field, final int errorResId, final int minLength) {
        return showResult(context, field, errorResId, field.getText().toString().trim().length() >= minLength);
    }

    public static boolean validateFirstName(final Context context, final EditText field, final int errorResId) {
        return showResult(context, field, errorResId, isName(field.getText().toString()));
    }

    public static boolean validateLastName(final Context context, final EditText field, final int errorResId) {
        return showResult(context, field, errorResId, isName(field.getText().toString()));
    }

    /**
     * Empty, or a single letter.
     */
    public static boolean validateMiddleInitial(final Context context, final EditText field, final int errorResId) {
        final String text = field.getText().toString().trim();
        return showResult(context, field, errorResId, text.isEmpty() || text.matches("\\p{L}"));
    }

    /**
     * A date of birth must have been picked.
     */
    public static boolean validateDOB(final Context context, final Calendar dateOfBirth, final EditText field, final int errorResId) {
        return showResult(context, field, errorResId, dateOfBirth != null);
    }

    /**
     * A required address line must have text; an optional one may be empty.
     */
    public static boolean validateAddress(final Context context, final EditText field, final int errorResId, final boolean required) {
        return showResult(context, field, errorResId, !required || !isBlank(field.getText().toString()));
    }

    public static boolean validateCity(final Context context, final EditText field, final int errorResId) {
        return validateHasText(context, field, errorResId, 1);
    }

    /**
     * A US ZIP code: five digits, optionally followed by a dash and four digits.
     */
    public static boolean validateZipCode(final Context context, final EditText field, final int errorResId) {
        return showResult(context, field, errorResId, field.getText().toString().trim().matches("\\d{5}(-\\d{4})?"));
    }

    /**
     * Letters, with spaces, apostrophes, hyphens and periods between them.
     */
    private static boolean isName(final String text) {
        return text.trim().matches("\\p{L}[\\p{L} .'\\-]*");
    }

    private static boolean showResult(final Context context, final EditText field, final int errorResId, final boolean valid) {
        field.setError(valid ? null : context.getString(errorResId));
        return valid;
    }

    /**
     * Closes a stream that may be null; a failure to close is only logged.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.d(LOG_TAG, "could not close stream. exception = " + e.getMessage());
        }
    }
}
