/*
 * Collects stateless static helpers used across the app: progress dialog and keyboard control,
 * parsing and display formatting of server timestamps, and HTML processing of message text.
 * Outgoing text goes through processMessageForLinks, which escapes it, turns URLs and e-mails into
 * anchors and replaces @mentions, while getLinkedString and getSimpleString read that HTML back as
 * spannable or plain text. Further helpers cover picking, classifying and opening files, chat and
 * broadcast notifications, and a repeating alarm. Server times arrive as SERVER_FORMAT strings in
 * UTC and are parsed with a UTC formatter before being shown in the device's default zone. The
 * only fields are constants, and each method builds its own formatters, so calls share no state.
 */
package com.lordalor.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.lordalor.R;
import com.lordalor.database.SqlManager;
import com.lordalor.gcm.AlarmReceiver;
import com.lordalor.interfaces.OnMentionClickListener;
import com.lordalor.models.Broadcast;
import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.models.User;
import com.lordalor.ui.activities.BroadcastActivity;
import com.lordalor.ui.activities.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Status codes returned by openFile: SUCCESS when a viewer activity was started,
     * ERROR_FILE_NOT_FOUND for a null or missing file, and ERROR_NO_SUPPORTED_APP when no activity
     * handles the view intent.
     */
    public static final int ERROR_FILE_NOT_FOUND = 404;
    public static final int ERROR_NO_SUPPORTED_APP = 405;
    public static final int SUCCESS = 200;
    /**
     * Layout of timestamps received from the server. Every parser in this class that uses it first
     * sets the UTC zone, so a value with time 18:30:00 is read as 18:30 UTC, not local time.
     */
    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Display layouts. TODAY_FORMAT is a 12-hour clock with an AM/PM marker and is chosen when a
     * time falls on the current local day. The other layouts add day, month and year for older
     * times, or for section headers and copied messages.
     */
    public static final String TODAY_FORMAT = "hh:mm a";
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    public static final String SECTION_FORMAT = "dd MMMM yyyy";
    public static final String DATE_TIME_FORMAT = "hh:mm a dd MMM yyyy";
    public static final String COPIED_MSG_TIMESTAMP_FORMAT = "dd/MM/yy hh:mm a";
    public static final String ORG_LIST_PRESENCE_FORMAT = "dd MMM yyyy, hh:mm a";
    /**
     * Scheme prefixes checked by convertPatchToLinkPatch and openUrl. A link that starts with
     * neither gets HTTP_MOD put in front of it.
     */
    public static final String HTTP_MOD = "http://";

    public static final String HTTPS_MOD = "https://";
    public static final String NEW_LINE_MOD = "~nl;~";
    /**
     * Line break tag that escapeNonBrHtmlTags puts in place of newlines. linkifyString and the
     * mention pattern treat it as a separator, so a link or mention directly before or after a
     * line break is still found.
     */
    public static final String HTML_BR_MOD = "<br/>";

    /**
     * A regular space followed by a run of non-breaking spaces. appendSpaceBreaksToMessage appends
     * either this one or the longer ADJUST_CHUNK_LARGE to a message.
     */
    public static final String ADJUST_CHUNK_REG = " \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

    public static final String ADJUST_CHUNK_LARGE = " \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

    /**
     * Does nothing for a null dialog. A null msg falls back to a default wait text; any other msg
     * is trimmed. Back press and outside touches are disabled, so the dialog stays up until code
     * dismisses it.
     */
    public static void showProgressDialog(ProgressDialog pd, String msg) {

        if(pd != null) {
            String message = msg != null ? msg.trim() : "Please wait...";
            pd.setMessage(message);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
    }

    /**
     * Swallows every exception, including the NullPointerException from a null pd, so callers can
     * dismiss without checking the dialog first.
     */
    public static void dismissProgressDialog(ProgressDialog pd) {
        try {
            pd.dismiss();
        } catch(Exception ex) {
        }
    }

    /**
     * Returns -1 when the package manager cannot find the app's own package, so a failed lookup
     * can be told apart from a real version code.
     */
    public static int getAppVersionCode(Context context) {

        int versionCode = -1;

        try {
            PackageInfo pInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * This method will give the app version.
     *
     * @return App version
     */
    public static String getAppVersion(Context context) {

        String versionText = null;

        try {
            PackageInfo pInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // The version name is put into the label_app_version string resource. If the package
            // lookup fails, versionText stays null and null is returned.
            versionText = context.getString(R.string.label_app_version, pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return versionText;
    }

    /**
     * Before Jelly Bean only the older removeGlobalOnLayoutListener exists, so the SDK check picks
     * the method that is present at runtime. The lint suppression covers the newer method named on
     * the other branch.
     */
    @SuppressLint("NewApi")
    public static void removeOnGlobalLayoutListener(View view,
        ViewTreeObserver.OnGlobalLayoutListener listener) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);

        } else {

            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Any failure is swallowed and the keyboard is left as it was, for example when
     * getCurrentFocus returns null because no view has focus.
     */
    public static void hideKeypad(Activity activity) {

        try {

            InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

            Log.d("lordalor", "HidingKeypad manually");

        } catch (Exception ex) {
        }
    }

    /**
     * SHOW_IMPLICIT marks the request as not made directly by the user, so the system may ignore
     * it. Errors are only logged.
     */
    public static void showKeypad(EditText et, Context context) {

        try {

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);

            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

            Log.d("lordalor", "showKeyboard manually");

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Moves a fresh calendar for now back one day, then compares year and day-of-year. This also
     * works across a year boundary: on the first day of a year, "yesterday" becomes the last day
     * of the previous year. A null calendar is rejected with IllegalArgumentException.
     */
    public static boolean isYesterday(Calendar cal) {

        if (cal == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        Calendar now = Calendar.getInstance();

        now.add(Calendar.DAY_OF_YEAR, -1);

        return (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Compares day of month, month and year with the current time. The time of day does not
     * matter, so 00:01 and 23:59 of the same day both count as today.
     */
    public static boolean isToday(Calendar cal) {

        if (cal == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        Calendar now = Calendar.getInstance();

        return (now.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
            now.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
            now.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
    }

    /**
     * Reads a SERVER_FORMAT string as UTC and returns epoch milliseconds. If parsing fails, 0 is
     * returned instead of throwing.
     */
    public static long convertFromServerToUTCTimestamp(String serverDateTime) {

        long timestamp = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_FORMAT);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = sdf.parse(serverDateTime);

            timestamp = date.getTime();

        } catch (ParseException e) {

            e.printStackTrace();
        }

        return timestamp;
    }

    /**
     * Turns a UTC server timestamp into a list label. It returns the literal YESTERDAY if the time
     * fell on the previous local day, a clock time such as 06:30 PM if it is today, and a
     * dd/MM/yyyy date otherwise. The today and yesterday checks use a Calendar in the default
     * zone, so the day is judged in local time, not UTC. Returns null if parsing fails.
     */
    public static String convertFromServerToLocalDateTime(String serverDateStr) {

        String result = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_FORMAT);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date serverDate = sdf.parse(serverDateStr);

            Calendar serverCal = Calendar.getInstance();
            serverCal.setTime(serverDate);

            boolean isBeforeDay = isYesterday(serverCal);

            if(isBeforeDay) {

                result = "YESTERDAY";

            } else {

                boolean isToday = isToday(serverCal);

                // The output formatter uses the default zone. For example, a server time of 18:30
                // seen in a UTC+05:30 zone becomes 12:00 AM on the next calendar day, and isToday
                // judges that local day.
                TimeZone tz = TimeZone.getDefault();

                SimpleDateFormat destFormat = new SimpleDateFormat(isToday ? TODAY_FORMAT :
                    DATE_FORMAT);

                destFormat.setTimeZone(tz);

                result = destFormat.format(serverCal.getTime());
            }

        } catch (ParseException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Applies the same today rule to an epoch-millisecond value. Older times get both clock time
     * and date from DATE_TIME_FORMAT, and there is no yesterday label.
     */
    public static String convertFromMsToLocalDateTime(long timeInMs) {

        String result;

        Calendar serverCal = Calendar.getInstance();
        serverCal.setTimeInMillis(timeInMs);

        boolean isToday = isToday(serverCal);

        TimeZone tz = TimeZone.getDefault();

        SimpleDateFormat destFormat =
            new SimpleDateFormat(isToday ? TODAY_FORMAT : DATE_TIME_FORMAT);
        destFormat.setTimeZone(tz);

        result = destFormat.format(serverCal.getTime());

        return result;
    }

    /**
     * Presence variant: times from today show only the clock, and other days use
     * ORG_LIST_PRESENCE_FORMAT, which puts the date before the time.
     */
    public static String formatTimeToLastSeenStr(long timeInMs) {

        String result;

        Calendar serverCal = Calendar.getInstance();
        serverCal.setTimeInMillis(timeInMs);

        boolean isToday = isToday(serverCal);

        TimeZone tz = TimeZone.getDefault();

        SimpleDateFormat destFormat =
                new SimpleDateFormat(isToday ? TODAY_FORMAT : ORG_LIST_PRESENCE_FORMAT);
        destFormat.setTimeZone(tz);

        result = destFormat.format(serverCal.getTime());

        return result;
    }

    /**
     * Formats only the clock part in the default zone, whatever the day.
     */
    public static String convertFromLocalMsToLocalTime(long timeInMs) {

        String result;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMs);

        SimpleDateFormat destFormat = new SimpleDateFormat(TODAY_FORMAT);
        result = destFormat.format(calendar.getTime());

        return result;
    }

    /**
     * Formats a millisecond value as a header date in SECTION_FORMAT, with the full month name.
     * Unlike convertFromServerToSectionDate, it does not replace today or yesterday with a label.
     */
    public static String convertFromLocalMsToSectionDate(long timeInMs) {

        String result;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMs);

        SimpleDateFormat destFormat = new SimpleDateFormat(SECTION_FORMAT);
        result = destFormat.format(calendar.getTime());

        return result;
    }

    /**
     * Parses a UTC server string and prints only its local clock time. A null input raises
     * NullPointerException inside parse, which the multi-catch handles, so the method returns
     * null.
     */
    public static String convertFromServerToLocalTime(String serverDateStr) {

        String result = null;

        try {

            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_FORMAT);

            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date serverDate = serverFormat.parse(serverDateStr);

            TimeZone tz = TimeZone.getDefault();

            SimpleDateFormat destFormat = new SimpleDateFormat(TODAY_FORMAT);
            destFormat.setTimeZone(tz);

            result = destFormat.format(serverDate);

        } catch (ParseException | NullPointerException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the bracketed prefix that formatMultipleMessages puts on copied messages. For
     * example, a server time of 18:30 UTC seen in a UTC+01:00 zone prints its time part as 07:30
     * PM.
     */
    public static String convertFromServerToCopiedMsgTimestamp(String serverDateStr) {

        String result = null;

        try {

            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_FORMAT);

            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date serverDate = serverFormat.parse(serverDateStr);

            TimeZone tz = TimeZone.getDefault();

            SimpleDateFormat destFormat = new SimpleDateFormat(COPIED_MSG_TIMESTAMP_FORMAT);
            destFormat.setTimeZone(tz);

            result = destFormat.format(serverDate);

        } catch (ParseException | NullPointerException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Produces the date-section header for a UTC server time: TODAY, YESTERDAY, or the local date
     * with the day, full month name and year. Returns null if parsing fails.
     */
    public static String convertFromServerToSectionDate(String serverDateStr) {

        String result = null;

        try {

            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_FORMAT);

            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date serverDate = serverFormat.parse(serverDateStr);

            TimeZone tz = TimeZone.getDefault();

            SimpleDateFormat destFormat = new SimpleDateFormat(SECTION_FORMAT);
            destFormat.setTimeZone(tz);

            result = destFormat.format(serverDate);

            // Check if today or yesterday.
            SimpleDateFormat sectionDateFormat = new SimpleDateFormat(SECTION_FORMAT);

            // The formatted local date is parsed back in the default zone, which gives a Calendar
            // at local midnight of that day. The today and yesterday checks therefore compare
            // local calendar days, not the UTC day sent by the server.
            Calendar cal = Calendar.getInstance();
            cal.setTime(sectionDateFormat.parse(result));

            if (isToday(cal)) {

                result = "TODAY";

            } else if (isYesterday(cal)) {

                result = "YESTERDAY";
            }

        } catch (ParseException | NullPointerException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when Google Play services reports SUCCESS. For a recoverable problem it
     * shows the library's error dialog, which uses request code 9000 for its follow-up activity.
     * For an unrecoverable problem it logs and finishes the activity. Both failure paths return
     * false.
     */
    public static boolean checkPlayServices(Activity activity) {

        boolean result = true;

        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("lordalor", "This device is not supported.");
                activity.finish();
            }

            result = false;
        }

        return result;
    }

    /**
     * Builds display text from a stored HTML message. Emoji shortnames are converted, the HTML is
     * parsed into spans, and each occurrence of searchKeyword is highlighted in yellow. Then each
     * URLSpan is removed and, unless its URL is null or contains /topics/view, replaced by a
     * MentionLinkSpan built from the link text and onLinkClickListener. An empty input is wrapped
     * unchanged.
     */
    public static SpannableString getLinkedString(Context context, String input,
        String searchKeyword, OnMentionClickListener onLinkClickListener) {

        SpannableString linkedString;

        if (!TextUtils.isEmpty(input)) {

            // Shortnames are converted before Html.fromHtml, so the emoji characters are already
            // in the spanned text whose indices are used below.
            Spanned text = Html.fromHtml(Emojione.shortnameToUnicode(input, false));
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

            linkedString = new SpannableString(text);

            if (!TextUtils.isEmpty(searchKeyword)) {

                // Matching ignores case because both strings are lowercased. The search resumes at
                // index + 1, so overlapping matches are all highlighted: keyword aa in aaa marks
                // ranges 0-2 and 1-3.
                String targetString = text.toString().toLowerCase();
                String lowerKeyword = searchKeyword.toLowerCase();

                int size = targetString.length();
                int keywordSize = lowerKeyword.length();

                int index = targetString.indexOf(lowerKeyword);

                while (index >= 0) {

                    int end = index + keywordSize;

                    BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);

                    // The end is capped at the length of the searched text, so the span never
                    // reaches past its end.
                    linkedString.setSpan(span, index, end > size ? size : end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    index = targetString.indexOf(lowerKeyword, index + 1);
                }
            }

            for (URLSpan span : spans) {

                // Span positions are read from the original Spanned text. The characters between
                // them become the label given to MentionLinkSpan, so the visible link text stays
                // the same.
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);

                linkedString.removeSpan(span);

                // Links whose URL contains /topics/view keep no span at all and show as plain
                // text.
                if(span.getURL() != null && !span.getURL().contains("/topics/view")) {

                    MentionLinkSpan tagMentionSpan =
                            new MentionLinkSpan(context, span.getURL(), text.toString()
                            .substring(start, end), onLinkClickListener);

                    linkedString.setSpan(tagMentionSpan, start, end, 0);
                }
            }

        } else {

            linkedString = new SpannableString(input);
        }

        return linkedString;
    }

    /**
     * Convenience overload without keyword highlighting.
     */
    public static SpannableString getLinkedString(Context context, String input,
                                                  OnMentionClickListener onLinkClickListener) {
        return getLinkedString(context, input, null, onLinkClickListener);
    }

    /**
     * Produces the plain text of an HTML message: shortnames are converted to emoji, markup is
     * dropped by Html.fromHtml, and link spans are removed. A null input returns null.
     */
    public static String getSimpleString(String htmlMessage) {

        String result = null;

        if(htmlMessage != null) {

            Spanned text = Html.fromHtml(Emojione.shortnameToUnicode(htmlMessage, false));
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

            SpannableString spannableStr = new SpannableString(text);

            for (URLSpan span : spans) {

                spannableStr.removeSpan(span);
            }

            result = spannableStr.toString();
        }

        return result;
    }

    /**
     * Rewrites the message body in place. As a side effect of the String overload,
     * message.mentionIdList is refilled. The same Message instance is returned, or null for null.
     */
    public static Message processMessageForLinks(Message message, ArrayList<User>
        participantList) {

        if(message != null) {

            message.message = processMessageForLinks(message.message, participantList,
                message.mentionIdList);
        }

        return message;
    }

    public static String processMessageForLinks(String message, ArrayList<User>
        participantList, ArrayList<Long> mentionIdList) {

        String result = null;

        if (!TextUtils.isEmpty(message)) {

            result = escapeNonBrHtmlTags(message);

            result = linkifyString(result);

            if (participantList != null && mentionIdList != null) {

                mentionIdList.clear();

                for (User user : participantList) {

                    // Add space or newline-char (a line break tag by now) or end of line as suffix.
                    final String userNamePattern = "\\B@" + Pattern.quote(user.userName)
                        + "($|\\r|\\s|\\n|(?=" + HTML_BR_MOD + "))";

                    Pattern p = Pattern.compile(userNamePattern);
                    Matcher m = p.matcher(result);

                    if (m.find()) {

                        if (!mentionIdList.contains(user.id)) {

                            mentionIdList.add(user.id);
                        }

                        // quoteReplacement keeps any $ or backslash in the generated anchor from
                        // being read as a group reference. Every occurrence is replaced, but the
                        // id is listed once.
                        result = result.replaceAll(userNamePattern, Matcher.quoteReplacement(
                            Utils.convertMentionToUrl(user.userName, user.id)));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Trims the text, HTML-escapes characters such as <, >, & and quotes, and then turns each CRLF
     * or LF into HTML_BR_MOD, so the line breaks are the only tags left. The text is logged before
     * and after. Null or empty input is returned unchanged.
     */
    @SuppressLint("NewApi")
    public static String escapeNonBrHtmlTags(String message) {

        if (!TextUtils.isEmpty(message)) {

            Logger.log("MessageBeforeEncoding: " + message);

            message = TextUtils.htmlEncode(message.trim());

            message = message.replaceAll("(\r\n|\n)", HTML_BR_MOD);

            Logger.log("MessageAfterEncoding: " + message);
        }

        return message;
    }

    /**
     * Splits on runs of whitespace, then splits each word again on <br/>, so a URL right before or
     * after a line break is seen alone. Each non-empty piece goes through convertPatchToLinkPatch,
     * and the pieces are joined again with <br/> and single spaces. A run of spaces between words
     * therefore comes back as one space.
     */
    public static String linkifyString(String stringToProcess) {

        if (stringToProcess != null) {

            final String brModifier = HTML_BR_MOD;
            String[] parts = stringToProcess.split("\\s+");

            StringBuilder convertedStringBuffer = new StringBuilder();

            int itemIndex = 0;

            for (String item : parts) {

                String[] subParts = item.split(brModifier);

                // A word that is exactly <br/> splits into an empty array, so it reaches the else
                // branch and is appended whole.
                if(subParts != null && subParts.length > 0) {

                    int subItemIndex = 0;

                    for(String subItem : subParts) {

                        if(!TextUtils.isEmpty(subItem)) {

                            convertedStringBuffer.append(convertPatchToLinkPatch(subItem));
                        }

                        // Separators go back between consecutive pieces, including empty ones. For
                        // example, <br/><br/>y splits into "", "" and y, and comes back unchanged.
                        if(subItemIndex != subParts.length -1) {

                            convertedStringBuffer.append(brModifier);
                        }

                        subItemIndex++;
                    }

                } else if(!TextUtils.isEmpty(item)) {

                    convertedStringBuffer.append(convertPatchToLinkPatch(item));
                }

                if (itemIndex != parts.length - 1) {

                    convertedStringBuffer.append(" ");
                }

                itemIndex++;
            }

            stringToProcess = convertedStringBuffer.toString();
        }

        return stringToProcess;
    }

    @SuppressLint("DefaultLocale")
    private static String convertPatchToLinkPatch(String patch) {

        if (Validator.isValidEmail(patch)) {

            patch = new StringBuffer()
                .append("<a href=\"mailto:")
                .append(patch)
                .append("\" target=\"\">")
                .append(patch)
                .append("</a>").toString();

        } else {

            // Matching runs on a lowercased copy, so patterns and the scheme check ignore case.
            // The original casing is kept in both the href and the visible text.
            String patchLwr = patch.toLowerCase();
            Matcher matcher = Patterns.WEB_URL.matcher(patchLwr);

            Matcher ipMatcher = Patterns.IP_ADDRESS.matcher(patchLwr);

            if(matcher.matches() || ipMatcher.matches()) {

                patch = new StringBuffer()
                    .append("<a target=\"_blank\" href=\"")
                    .append(patchLwr.startsWith(HTTP_MOD) || patchLwr.startsWith(HTTPS_MOD) ? "" :
                        HTTP_MOD)
                    .append(patch)
                    .append("\">")
                    .append(patch)
                    .append("</a>").toString();
            }
        }
        return patch;
    }

    public static String convertMentionToUrl(String userName, long userId) {

        final StringBuilder sb = new StringBuilder();

        sb.append("<a href='/users/view/").append(userId)
            .append("' rel='").append(userId).append("' target='_blank' class='link'>");

        if (!userName.startsWith("@")) {

            sb.append("@");
        }

        sb.append(userName).append("</a> ");

        return sb.toString();
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which wraps long output into lines and ends it
     * with a newline. A null input raises NullPointerException, which is caught, so null is
     * returned.
     */
    public static String encodeInBase64(String textToEncode) {

        String base64 = null;

        try {

            byte[] data = textToEncode.getBytes("UTF-8");
            base64 = Base64.encodeToString(data, Base64.DEFAULT);

        } catch (UnsupportedEncodingException | NullPointerException e) {

            e.printStackTrace();
        }

        return base64;
    }

    /**
     * Reverses encodeInBase64; DEFAULT decoding skips the line breaks. Malformed Base64 raises
     * IllegalArgumentException to the caller, because only encoding and null failures are caught.
     */
    public static String decodeFromBase64(String base64ToDecode) {

        String decoded = null;

        try {

            byte[] data = Base64.decode(base64ToDecode, Base64.DEFAULT);
            decoded = new String(data, "UTF-8");

        } catch (UnsupportedEncodingException | NullPointerException e) {

            e.printStackTrace();
        }

        return decoded;
    }

    /**
     * Upper-cases only the first character, in the default locale, and leaves the rest alone:
     * hELLO becomes HELLO. Null and empty strings pass through.
     */
    public static String capitalizeFirstLetter(String s) {

        if (s != null && s.length() > 0) {

            s = new StringBuilder().append(s.substring(0, 1).toUpperCase())
                .append(s.length() > 1 ? s.substring(1) : "").toString();
        }

        return s;
    }

    /**
     * Splits on single spaces, so a double space produces an empty word, and the join keeps it as
     * an extra space. For example, "a  b" becomes "A  B". The final trim removes only leading and
     * trailing spaces.
     */
    public static String capitalizeFirstForWords(String s) {

        String result = null;

        if (s != null) {

            final StringBuilder sb = new StringBuilder();

            final String[] words = s.split(" ");

            for (String word : words) {

                sb.append(Utils.capitalizeFirstLetter(word)).append(" ");
            }

            result = sb.toString().trim();
        }

        return result;
    }

    /**
     * Scales the bitmap to a size-by-size square, ignoring its aspect ratio and without filtering.
     * Null gives null.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int size) {

        if (bitmap != null) {

            return Bitmap.createScaledBitmap(bitmap, size, size, false);
        }

        return null;
    }

    /**
     * Opens the library's picker with multi-select and folder creation turned off, starting at the
     * external storage root. The result reaches the activity's onActivityResult with request code
     * 3.
     */
    public static void openFilePicker(Activity activity) {

        if (activity != null) {

            Intent i = new Intent(activity, FilePickerActivity.class);

            i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
            i.putExtra("nononsense.intent.MODE", 0);

            // Start in the external storage directory.
            i.putExtra("nononsense.intent.START_PATH", Environment
                .getExternalStorageDirectory().getPath());

            activity.startActivityForResult(i, 3);
        }
    }

    /**
     * Request code 1 tells the gallery result apart from the camera (2) and the file picker (3).
     */
    public static void openGallery(Activity activity) {

        if(activity != null) {

            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider
                .MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
    }

    /**
     * Creates the target file first, then starts the camera writing into it. The caller keeps the
     * returned File to read the photo when the result with request code 2 arrives. If creating the
     * file throws IOException, the exception is swallowed and null is returned without starting
     * anything. If no camera app exists, the file is still returned.
     */
    public static File openCamera(Activity activity) {

        File file = null;

        if (activity != null) {

            try {

                file = Utils.createImageFile();

                Utils.openCamera(activity, file);

            } catch (IOException ex) {
            }
        }

        return file;
    }

    public static void openCamera(Activity activity, File file) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity checks that a camera app exists; without this check
        // startActivityForResult would throw ActivityNotFoundException. EXTRA_OUTPUT asks for the
        // photo to be written to the file's Uri.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            if (file != null) {

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                activity.startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    /**
     * The timestamp only forms the prefix. createTempFile adds a unique random part before .jpg
     * and creates the file, so two calls in the same second still get different new files in the
     * public Pictures directory.
     */
    public static File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String imageFileName = "temp_" + timeStamp;

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment
            .DIRECTORY_PICTURES);

        File image = File.createTempFile(imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        );

        return image;
    }

    public static boolean isLocalMediaUri(Uri uri) {

        boolean result = false;

        if(uri != null) {

            result = uri.toString().toLowerCase().startsWith("content://media");
        }

        return result;
    }

    /**
     * Resolves a MediaStore content Uri to a file path from the DATA column of the first row. Any
     * exception returns null, including a null cursor or an empty result where reading row -1
     * fails. The finally block closes the cursor whenever one was opened.
     */
    public static String getPath(Context context, Uri contentUri) {

        Cursor cursor = null;

        try {

            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);

        } catch (Exception e) {

            return null;

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Null or blank text is ignored. Before Honeycomb only the text-package ClipboardManager
     * exists; later versions store a plain-text ClipData labelled copiedMessage.
     */
    @SuppressLint("NewApi")
    public static void copyTextToClipboard(Context context, final String textToCopy) {

        if (textToCopy != null && !textToCopy.trim().isEmpty()) {

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {

                android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                clipboard.setText(textToCopy);

            } else {

                android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("copiedMessage", textToCopy);

                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Builds the text copied from several selected messages: one line per message in list order.
     * Each line starts with a bracketed local timestamp when created parses, followed by the full
     * name and the plain simpleMessage. The final trim drops the last newline. A null list returns
     * null, and an empty list returns an empty string.
     */
    @SuppressLint("NewApi")
    public static String formatMultipleMessages(ArrayList<Message> messages) {

        // [dd/MM/yy hh:mm a] Full Name: Message

        String result = null;

        if (messages != null) {

            final StringBuilder sb = new StringBuilder();

            for (Message m : messages) {

                String timestamp = null;

                if (m.created != null) {

                    timestamp = Utils.convertFromServerToCopiedMsgTimestamp(m.created);
                }

                if (timestamp != null) {

                    sb.append("[").append(timestamp).append("] ");
                }

                sb.append(m.getFullName()).append(": ").append(m.simpleMessage).append("\n");
            }

            result = sb.toString().trim();
        }

        return result;
    }

    /**
     * Returns everything from the last dot, dot included: photo.JPG gives .JPG and archive.tar.gz
     * gives .gz. A name without a dot gives an empty string, and null gives null.
     */
    public static String getExtension(String uri) {

        String result = null;

        if(uri == null) {

            return null;
        }

        int dot = uri.lastIndexOf(".");
        result = dot >= 0 ? uri.substring(dot) : "";

        return result;
    }

    /**
     * Converts bytes into KB, MB or GB with base 1024, always with two decimals rounded half up.
     * For example, 1536000 bytes is 1500 KB, which is at least 1024, so it prints 1500 / 1024 =
     * 1.46 MB; 512 bytes prints 0.50 KB. Zero gets the special text 0 KB with no decimals.
     */
    public static String getFormattedSize(long fileSize) {

        if(fileSize == 0) {

            return "0 KB";
        }

        final DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        df.setMinimumIntegerDigits(1);
        df.setRoundingMode(RoundingMode.HALF_UP);

        double sizeInKb = (fileSize)/(1024.0);

        String size;

        if(sizeInKb >= 1024 && sizeInKb < 1024 * 1024) {

            size = df.format(sizeInKb / 1024.0) +" MB";

        } else if(sizeInKb >= 1024 * 1024) {

            size = df.format(sizeInKb/(1024 * 1024.0)) +" GB";

        } else {

            size = df.format(sizeInKb) +" KB";
        }

        return size;
    }

    /**
     * Lower-cases the extension and compares it with a fixed list of image suffixes. Empty or null
     * names are not images, and a name without a dot has an empty extension, so it falls through
     * to false.
     */
    public static boolean isImage(String fileName) {

        if(!TextUtils.isEmpty(fileName)) {

            String ext = Utils.getExtension(fileName);

            if(ext != null) {

                ext = ext.toLowerCase(Locale.getDefault());
            }

            switch (ext) {

                case ".jpg":
                case ".jpeg":
                case ".gif":
                case ".png":
                case ".bmp":
                case ".webp":
                    return true;
            }
        }

        return false;
    }

    /**
     * Video counterpart of isImage with its own list of suffixes. The same suffixes select the
     * video icon in getFileIconResource.
     */
    public static boolean isVideo(String fileName) {

        String ext = Utils.getExtension(fileName);

        if(ext != null) {

            ext = ext.toLowerCase(Locale.getDefault());
        }

        switch (ext) {

            case ".3gp":
            case ".mp4":
            case ".flv":
            case ".avi":
            case ".mkv":
            case ".wmv":
                return true;
        }

        return false;
    }

    /**
     * Maps the lower-cased extension to a drawable. The image and video groups repeat the lists in
     * isImage and isVideo, so a new type has to be added in both places. An unknown or empty
     * extension gets ic_file_general.
     */
    public static int getFileIconResource(String fileName) {

        int iconResource;

        String extension = Utils.getExtension(fileName);

        if(extension != null) {

            extension = extension.toLowerCase(Locale.getDefault());
        }

        switch (extension) {

            case ".pdf":

                iconResource = R.drawable.ic_file_pdf;
                break;

            case ".jpg":
            case ".jpeg":
            case ".gif":
            case ".png":
            case ".bmp":
            case ".webp":

                iconResource = R.drawable.ic_file_png;
                break;

            case ".3gp":
            case ".mp4":
            case ".flv":
            case ".avi":
            case ".mkv":
            case ".wmv":

                iconResource = R.drawable.ic_file_video;
                break;

            case ".psd":
                iconResource = R.drawable.ic_file_psd;
                break;

            case ".txt":

                iconResource = R.drawable.ic_file_text;
                break;

            case ".xls":
            case ".csv":
            case ".xlsx":
            case ".xlsm":
            case ".xml":
                iconResource = R.drawable.ic_file_xls;
                break;

            case ".docx":
            case ".doc":
            case ".rtf":
                iconResource = R.drawable.ic_file_doc;
                break;

            case ".zip":
            case ".zipx":
            case ".rar":
            case ".jar":
            case ".aar":
                iconResource = R.drawable.ic_file_zip;
                break;

            case ".apk":
                iconResource = R.drawable.ic_file_apk;
                break;

            default:
                iconResource = R.drawable.ic_file_general;
                break;
        }

        return iconResource;
    }

    /**
     * Looks up the extension, without its dot, in the platform MimeTypeMap, which returns null for
     * unknown extensions. A name without a dot gets application/octet-stream.
     */
    public static String getMimeType(File file) {

        String extension = Utils.getExtension(file.getName());

        if (extension.length() > 0) {

            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
        }

        return "application/octet-stream";
    }

    /**
     * Starts a viewer for an existing file and reports the outcome as one of the status constants.
     * If no app can handle the type, it returns ERROR_NO_SUPPORTED_APP instead of throwing.
     */
    public static int openFile(Context context, File file) {

        int status = Utils.SUCCESS;

        if(file != null && file.exists()) {

            try {

                Intent intent = Utils.getOpenFileIntent(file);

                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {

                status = Utils.ERROR_NO_SUPPORTED_APP;
            }

        } else {

            status = Utils.ERROR_FILE_NOT_FOUND;
        }

        return status;
    }

    public static Intent getOpenFileIntent(File file) {

        String mimeType = null;

        if(file != null) {

            mimeType = Utils.getMimeType(file);
        }

        if(mimeType == null) {

            mimeType = "*/*"; //UNKNOWN
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(file);

        intent.setDataAndType(data, mimeType);

        return intent;
    }

    /**
     * Allows cancelling only for transfers that are running or queued: in progress, waiting,
     * resumed waiting, paused or waiting for network. Null and every other state return false.
     */
    public static boolean isTransferEligibleForCancel(TransferState state) {

        return state != null &&
            (TransferState.IN_PROGRESS.equals(state) ||
            TransferState.RESUMED_WAITING.equals(state) ||
            TransferState.WAITING.equals(state) ||
            TransferState.PAUSED.equals(state) ||
            TransferState.WAITING_FOR_NETWORK.equals(state));
    }

    /**
     * Appends an emoji and a word chosen from the file name's extension, giving the preview text
     * of a file message. Nothing happens if either argument is null.
     */
    public static void appendIconsForFileMessage(StringBuilder sb, String fileName) {

        if(sb != null && fileName != null) {

            if(isImage(fileName)) {

                sb.append(Emojione.shortnameToUnicode(":camera:", true));
                sb.append(" Image");

            } else if(isVideo(fileName)) {

                sb.append(Emojione.shortnameToUnicode(":movie_camera:", true));
                sb.append(" Video");

            } else {

                sb.append(Emojione.shortnameToUnicode(":paperclip:", true));
                sb.append(" File");
            }
        }
    }

    /**
     * Shows one notification for all unread messages. Nothing is shown without a context, with no
     * messages or conversations, or with push notifications turned off in preferences. Several
     * messages use an inbox style with at most seven lines and a summary count. A single message
     * shows its chat title and text directly. Tapping opens HomeActivity with the chat id and
     * type, which stay 0 when several conversations are involved.
     */
    public static void displayMessageNotification(Context context,
        ArrayList<Message> unreadMessageList, int conversationCount) {

        if(context == null || unreadMessageList.size() == 0 || conversationCount == 0 ||
            !SPManager.getInstance(context).isPushNotificationOn()) {

            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        final int unreadCount = unreadMessageList.size();

        final StringBuilder sb = new StringBuilder();
        long chatId = 0;
        int chatType = 0;

        if (unreadCount > 1) {

            NotificationCompat.InboxStyle mMultiMessageStyle = new NotificationCompat.InboxStyle();

            int count = 1;

            for (Message message : unreadMessageList) {

                final StringBuilder msgSb = new StringBuilder();

                // With several conversations, each line names the sender, plus the group title for
                // group chats. With one conversation the notification title is that chat's title,
                // so only group lines add the sender name.
                if (conversationCount > 1) {

                    msgSb.append(message.getFullName());

                    if(message.chatType == Chat.GROUP) {

                        msgSb.append(" @ ").append(message.chatTitle);
                    }

                    msgSb.append(": ");

                } else {

                    if(message.chatType == Chat.GROUP) {

                        msgSb.append(message.getFullName()).append(": ");
                    }
                }

                final String messageStr = message.simpleMessage;

                if (message.isFile()) {

                    Utils.appendIconsForFileMessage(msgSb, messageStr);

                } else {

                    msgSb.append(Emojione.shortnameToUnicode(messageStr, false));
                }

                mMultiMessageStyle.addLine(msgSb.toString().trim());

                // count starts at 1 and the break comes after a line is added, so at most seven
                // lines are added. With 10 unread messages, messages 8 to 10 get no line and
                // appear only in the summary count.
                if (count >= 7) {

                    break;
                }

                count++;
            }

            // Counts above 99 are shown as 99+, so 150 unread gives the summary 99+ messages.
            if(unreadCount > 99) {

                sb.append(99).append("+");

            } else {

                sb.append(unreadCount);
            }

            if (conversationCount > 1) {

                notificationBuilder.setContentTitle(context.getString(R.string.app_name));

                sb.append(" messages from ").append(conversationCount).append(" conversations.");

            } else {

                // With one conversation, the first message's title, chat id and chat type stand
                // for the whole list.
                Message msg = unreadMessageList.get(0);

                String contentTitle = msg.chatTitle;

                notificationBuilder.setContentTitle(contentTitle != null ?
                    Emojione.shortnameToUnicode(contentTitle, false) :
                    context.getString(R.string.app_name));

                sb.append(" messages.");

                final SqlManager sqlManager = SqlManager.getInstance(context);

                sqlManager.openDatabase();

                chatId = msg.chatId;
                chatType = msg.chatType;

                sqlManager.closeDatabase();
            }

            mMultiMessageStyle.setSummaryText(sb.toString());
            notificationBuilder.setStyle(mMultiMessageStyle);

        } else {

            String contentTitle = unreadMessageList.get(0).chatTitle;

            notificationBuilder.setContentTitle(contentTitle != null ?
                Emojione.shortnameToUnicode(contentTitle, false) :
                context.getString(R.string.app_name));

            final Message message = unreadMessageList.get(0);

            if(message.chatType == Chat.GROUP) {

                sb.append(message.getFullName()).append(": ");
            }

            // In this branch the emoji conversion runs before appendIconsForFileMessage, but for
            // file messages that method reads only the extension.
            final String messageStr = Emojione.shortnameToUnicode(message.simpleMessage, false);

            if(message.isFile()) {

                Utils.appendIconsForFileMessage(sb, messageStr);

            } else {

                sb.append(messageStr);
            }

            final SqlManager sqlManager = SqlManager.getInstance(context);

            sqlManager.openDatabase();

            chatId = message.chatId;
            chatType = message.chatType;

            sqlManager.closeDatabase();
        }

        // CLEAR_TOP brings an existing HomeActivity to the front instead of stacking another.
        // FLAG_UPDATE_CURRENT replaces the extras of the single PendingIntent with request code 0,
        // and FLAG_ONE_SHOT lets it fire only once.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("chat_type", chatType);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent i = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(i);

        notificationBuilder.setContentText(sb.toString());

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.accentColor));

        // Enable a notification light.
        notificationBuilder.setLights(Color.YELLOW, 1000, 3000);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_tray);

        notificationBuilder.setAutoCancel(true);

        // The default notification sound is set only when the tone preference is on.
        if(SPManager.getInstance(context).isNotificationToneOn()) {

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 101 makes each new summary replace the previous one instead of adding
        // another.
        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * Shows a broadcast as expandable big text under id 0, separate from the message
     * notification's id, and only when push notifications are on. The HTML is reduced to plain
     * text before the emoji conversion. Unlike the message notification, the default sound is set
     * regardless of the tone preference.
     */
    public static void showBroadcastNotification(Context context, Broadcast broadcast) {

        if (SPManager.getInstance(context).isPushNotificationOn()) {

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Spanned text = Html.fromHtml(broadcast.message);
            String broadcastStr = Emojione.shortnameToUnicode(text.toString(), false);

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_tray)
                    .setColor(ContextCompat.getColor(context, R.color.accentColor))
                    .setContentTitle(context.getString(R.string.title_new_broadcast, broadcast.name))
                    .setContentText(broadcastStr)
                    .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(broadcastStr))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(defaultSoundUri);

            Intent resultIntent = new Intent(context, BroadcastActivity.class);

            // TaskStackBuilder adds BroadcastActivity's declared parent activities, so Back from
            // the notification goes through the parents. FLAG_CANCEL_CURRENT drops any earlier
            // PendingIntent so a fresh one is used.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addParentStack(BroadcastActivity.class);

            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            // Gets an instance of the NotificationManager service.
            NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Appends the chosen padding chunk. A null message becomes an empty string with no padding.
     */
    public static String appendSpaceBreaksToMessage(String message, boolean isLargeChunk) {

        return message != null ? new StringBuilder().append(message)
            .append(isLargeChunk ? Utils.ADJUST_CHUNK_LARGE : Utils.ADJUST_CHUNK_REG).toString() :
            "";
    }

    /**
     * Matches a file message with its local download record. If the recorded file still exists,
     * the message gets that path and progress 100. If the file is gone, the stale record is
     * deleted and the path and progress are reset. Messages that are not files, and those with no
     * record, are left untouched.
     */
    public static void processStateIfFile(long orgId, long chatId, int chatType, Message message,
        SqlManager sqlManager) {

        // Set file state if downloaded earlier.
        if(message.isFile()) {

            final String localFilePath = sqlManager.getLocalFilePath(chatId,
                chatType, message.id);

            if(localFilePath != null) {

                final File file = new File(localFilePath);

                if(file.exists()) {

                    message.fileLocalPath = localFilePath;
                    message.downloadState = null;
                    message.downloadProgress = 100;

                } else {

                    sqlManager.removeFileRecord(chatId, chatType, message
                        .id);

                    message.fileLocalPath = null;
                    message.downloadState = null;
                    message.downloadProgress = 0;
                }
            }
        }
    }

    /**
     * Serializes the list into a JSON array string with the ObjectMapper from
     * JacksonRequest.ObjectMapperHolder. An IOException is logged and null is returned.
     */
    public static String writeListToJsonArray(ArrayList<?> list) {

        String result = null;

        try {

            ObjectMapper mapper = JacksonRequest.ObjectMapperHolder.getObjectMapper();
            StringWriter sw = new StringWriter();
            mapper.writeValue(sw, list);
            result = sw.toString();
            sw.close();

        } catch (IOException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns {width, height} in pixels of the whole display, as far as the API level allows. It
     * uses getRealMetrics from API 17, reflection on getRawWidth and getRawHeight (not in the
     * public SDK) from API 14 to 16, and getWidth and getHeight otherwise. It also falls back to
     * getWidth and getHeight when reflection fails.
     */
    public static int[] getRealSize(Activity activity) {

        int realWidth;
        int realHeight;

        Display display = activity.getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // reflection for this weird in-between time
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // this may not be 100% accurate, but it's all we've got
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                android.util.Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        } else {

            // This should be close, as lower API devices should not have window navigation bars
            realWidth = display.getWidth();
            realHeight = display.getHeight();
        }

        int dimen[] = { realWidth, realHeight };

        return dimen;
    }

    /**
     * Euclid's algorithm: gcd(a, b) = gcd(b, a mod b) until b is 0. For example, (1920, 1080) →
     * (1080, 840) → (840, 240) → (240, 120) → (120, 0) returns 120.
     */
    public static int findGCD(int number1, int number2) {

        //base condition
        if(number2 == 0){
            return number1;
        }

        return findGCD(number2, number1%number2);
    }

    @SuppressLint("DefaultLocale")
    public static void openUrl(Context context, String url) {

        if(!(url.startsWith(HTTP_MOD) || url.startsWith(HTTPS_MOD))) {

            url = HTTP_MOD + url;
        }

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * ACTION_SENDTO offers only apps that handle the Uri's scheme, such as the mailto links from
     * convertPatchToLinkPatch. The subject is prefilled empty and the user picks an app from a
     * chooser.
     */
    public static void sendEmail(Context context, String url) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer and leaves the call to the user, so no
     * call permission is needed.
     */
    public static void openDialer(Context context, String url) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Tries the store app's market Uri first. When no app handles it, it falls back to the store's
     * web page for the same package.
     */
    public static void redirectToGooglePlayStore(Context context) {

        try {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" +
                "?id=" + context.getPackageName())));

        } catch (android.content.ActivityNotFoundException anfe) {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google" +
                ".com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * URL-encodes only the last path segment and leaves the rest of the URL as it is. URLEncoder
     * uses form encoding, so a file name a b.png becomes a+b.png. The URL is joined again with
     * File.separator, which is a slash on Android. An empty URL, or one ending in a slash, returns
     * null.
     */
    public static String encodeAvatarUrl(String url) {

        if(!TextUtils.isEmpty(url)) {

            int lastIndexOfSeparator = url.lastIndexOf("/");

            if(lastIndexOfSeparator < url.length()-1) {

                String fileName = url.substring(lastIndexOfSeparator+1, url.length());
                try {
                    fileName = URLEncoder.encode(fileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return (url.substring(0, url.lastIndexOf("/"))+File.separator+fileName);
            }
        }

        return null;
    }

    /**
     * Wraps the drawable so tinting works on older APIs. mutate comes first so the tint does not
     * spread to other drawables that share the same constant state, such as those loaded from the
     * same resource.
     */
    public static Drawable setTint(Drawable drawable, @ColorInt int color) {

        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(wrappedDrawable.mutate(), color);

        return wrappedDrawable;
    }

    /**
     * Wraps the view's background, tints the wrapper and sets it back through setDrawable, which
     * picks the right setter for the API level.
     */
    public static void tintWidget(View view, @ColorInt int color) {

        Drawable drawable = DrawableCompat.wrap(view.getBackground());

        DrawableCompat.setTint(drawable, color);

        setDrawable(view, drawable);
    }

    public static void tintImageView(ImageView view, @ColorInt int color) {

        Drawable drawable = DrawableCompat.wrap(view.getDrawable());

        DrawableCompat.setTint(drawable, color);

        view.setImageDrawable(drawable);
    }

    /**
     * SRC_ATOP paints the color only where the drawable is opaque, keeping its alpha, so the shape
     * stays and only its color changes. Null is ignored.
     */
    public static void changeDrawableColor(Drawable drawable, @ColorInt int color) {

        if(drawable != null) {

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * setBackground exists from Jelly Bean, the first level above ICE_CREAM_SANDWICH_MR1. Older
     * versions use setBackgroundDrawable.
     */
    public static void setDrawable(View view, Drawable drawable) {

        if(view != null) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                view.setBackground(drawable);

            } else {

                view.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Reports only whether the active network is connected or connecting, not whether a server can
     * be reached. No active network gives false.
     */
    public static boolean isInternetAvailable(Context context) {

        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * The lower bound is included and the upper bound is excluded, so (5, 10) gives a number from
     * 5 to 9. num2 must be greater than num1, because nextInt rejects a bound of zero or less.
     */
    public static int getRandomBetween(int num1, int num2) {

        Random r = new Random();

        return r.nextInt(num2 - num1) + num1;
    }

    /**
     * Makes the pull-to-refresh spinner cycle through four holo colors. Null is ignored.
     */
    public static void setPTRColors(SwipeRefreshLayout layout) {

        if(layout != null) {

            layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        }
    }

    /**
     * Below Marshmallow, permissions are granted at install time, so true is returned. From API 23
     * the runtime grant of WRITE_EXTERNAL_STORAGE is checked, and holding it also grants read
     * access.
     */
    public static boolean hasReadWritePermission(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;
        }

        int permissionCheck =
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Schedules an inexact repeating broadcast to AlarmReceiver about every half hour on the
     * elapsed-time clock. ELAPSED_REALTIME does not wake the device, so a ping that falls due
     * during sleep is delivered at the next wake.
     */
    public static void setupGCMPingAlarm (Context context) {

        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmReceiver.class);

        // Request code 9 and a plain intent to AlarmReceiver identify this alarm. cancel removes
        // any alarm registered with an equal PendingIntent before the new schedule is set, so
        // repeated calls leave a single alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 9, i, 0);

        // Cancel any existing alarms.
        am.cancel(pi);

        // RTC_WAKEUP - wake up at the specified time
        // RTC - does not wake
        // ELAPSED_REALTIME - time elapsed since last boot, does not wake
        // ELAPSED_REALTIME_WAKEUP - wake up at the specified interval since last boot
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
            AlarmManager.INTERVAL_HALF_HOUR,
            AlarmManager.INTERVAL_HALF_HOUR,
            pi);
    }

    /**
     * Rebuilds a PendingIntent equal to the one from setupGCMPingAlarm (same receiver, request
     * code 9, no extras), so AlarmManager.cancel finds and removes the repeating alarm.
     */
    public static void cancelGCMPingAlarm(Context context) {

        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 9, i, 0);
        am.cancel(pi);
    }
}
