/*
 * Static helpers grouped by job: app version and network checks, typing a path by its extension,
 * date arithmetic, permission handling, dialogs, and moving media into shared storage or to other
 * apps. The time helpers feed each other: getTimeStampByString parses a label with
 * getCalendarByDateString and passes its year, month and day to getStartTimeStamp or
 * getEndTimeStamp, which all build their instant through the private dayTime. getDataType builds
 * on getMediaType, and so does mimeTypeOf inside saveToMediaStore. copy closes both streams, both
 * here and in FileUtils. The dialog helpers report the user's choice through the SharedListener
 * and EditListener callbacks.
 */
package com.dorvimex.riji.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the service and the DAOs.
 * Units: time_long2str*, startOfDay and endOfDay work on epoch milliseconds; the other time
 * stamps (getTimeStampByString, getStartTimeStamp, getEndTimeStamp, get2000TimeStamp,
 * getCalendarByTimeStamp) are epoch seconds, the unit create_time is stored in.
 * Months passed in are 1-12.
 */
public class CommonUtil {

    private static final String TAG = "CommonUtil";

    // Authority of the FileProvider declared in AndroidManifest.xml
    private static final String FILE_PROVIDER_AUTHORITY = "com.dorvimex.riji.fileprovider";

    // Date label used by the date-range fields; getDateFormat, getStringByCalendar,
    // getCalendarByDateString and getTimeStampByString all use it.
    private static final String DATE_LABEL_FORMAT = "yyyy-MM-dd";

    /**
     * Callback of showMediaShareDialog: savelocal gets the path when the first item is picked,
     * sendshare when the second is.
     */
    public interface SharedListener {
        void savelocal(String path);

        void sendshare(String path);
    }

    /**
     * Callback of showEditDialog: save receives the input text when the positive button is
     * pressed.
     */
    public interface EditListener {
        void save(String text);
    }

    /**
     * User-Agent header value. OkHttp accepts only ASCII in header values.
     */
    public static String getUserAgent() {
        // With a release string of 13 and SDK 33 this gives "riji (Android 13; SDK 33)".
        return "riji (Android " + Build.VERSION.RELEASE + "; SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Reads versionCode from this app's own PackageInfo and returns 0 when the package lookup
     * fails.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the same lookup as getVersionCode. It returns "" both on lookup failure and when no
     * versionName is set, so callers never get null.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Scans every network the ConnectivityManager lists and returns true if any one is both
     * available and connected. A null list or any exception leaves the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean bisConnFlag = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] network = conManager.getAllNetworkInfo();
            if (network == null)
                return bisConnFlag;
            // The loop does not stop at the first match, but nothing sets the flag back to false,
            // so the result is the same.
            for (int i = 0; i < network.length; i++) {
                if (network[i].isAvailable() && network[i].isConnected())
                    bisConnFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyLog.i(TAG, "isNetworkAvailable " + bisConnFlag);
        return bisConnFlag;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The file extension of a (lower-case) path: "jpg", "jpeg", "png", "amr" ...
     * MediaDao and SyncService compare Media.type with exactly these.
     */
    public static String getMediaType(String path) {
        if (path == null) {
            return "";
        }
        // Cutting at the last '/' first keeps a dot in a folder name, as in "/a.b/file", from
        // being read as an extension. A name with no dot gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        // For example, "/x/IMG_1.JPG" gives "jpg" and "/x/a.tar.gz" gives "gz": only the part
        // after the last dot counts.
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * "image" for pictures (jpg, jpeg, png), "audio" for recordings (amr), "unknown" otherwise.
     */
    public static String getDataType(String path) {
        // Trimming and lower-casing first makes " /x/a.PNG " count as "image". A null path falls
        // through to "unknown".
        String type = getMediaType(path == null ? null : path.trim().toLowerCase(Locale.US));
        if (type.equals("jpg") || type.equals("jpeg") || type.equals("png")) {
            return "image";
        } else if (type.equals("amr")) {
            return "audio";
        }
        return "unknown";
    }

    /**
     * Date and time text from epoch milliseconds.
     */
    public static String time_long2str(long millis) {
        // SimpleDateFormat is not thread-safe, so each call makes its own. Text uses the device's
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(millis));
    }

    /**
     * Date and time text without seconds, from epoch milliseconds.
     */
    public static String time_long2str_short(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(millis));
    }

    /**
     * Date label for year, month (1-12) and day.
     */
    public static String getDateFormat(int year, int month, int day) {
        // Zero-padding always gives a fixed-width label, so month 3 and day 5 come out as "03" and
        // "05".
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Date label of the calendar's date, read in the calendar's own zone.
     */
    public static String getStringByCalendar(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1 to match the 1-12 months getDateFormat
        // expects.
        return getDateFormat(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Parses a date label into a Calendar at 00:00:00 of that day (local zone). An unreadable
     * label gives the current time.
     */
    public static Calendar getCalendarByDateString(String label) {
        // The calendar starts at the current time and only a successful parse overwrites it, which
        // is how an unreadable label yields "now".
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_LABEL_FORMAT, Locale.US);
            // A null label throws NullPointerException, since only ParseException is caught. The
            // parser is lenient, so an out-of-range field such as month 13 rolls into the next
            // year instead of failing.
            Date date = sdf.parse(label.trim());
            calendar.setTime(date);
        } catch (ParseException e) {
            MyLog.e(TAG, "getCalendarByDateString " + label + " " + e.getMessage());
        }
        return calendar;
    }

    /**
     * Epoch seconds of a date label: with isStart the day's 00:00:00, else its 23:59:59.
     */
    public static long getTimeStampByString(String label, boolean isStart) {
        // Only the parsed day's fields are kept and rebuilt at the exact start or end of that day.
        // After a failed parse this gives today's bounds.
        Calendar c = getCalendarByDateString(label);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (isStart) {
            return getStartTimeStamp(year, month, day);
        }
        return getEndTimeStamp(year, month, day);
    }

    /**
     * Epoch seconds at 00:00:00 of day 1 of the month (month 1-12).
     */
    public static long getStartTimeStamp(int year, int month) {
        return getStartTimeStamp(year, month, 1);
    }

    /**
     * Epoch seconds at 23:59:59 of the last day of the month (month 1-12).
     */
    public static long getEndTimeStamp(int year, int month) {
        // clear() drops the current time before set(), so getActualMaximum sees the asked month
        // alone. For month 2, lastDay is 29 in a leap year and 28 otherwise.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        return getEndTimeStamp(year, month, lastDay);
    }

    /**
     * Epoch seconds at 00:00:00 of that day (month 1-12).
     */
    public static long getStartTimeStamp(int year, int month, int day) {
        // dayTime returns milliseconds with the millisecond field at zero, so dividing by 1000
        // gives exact seconds.
        return dayTime(year, month, day, 0, 0, 0) / 1000L;
    }

    /**
     * Epoch seconds at 23:59:59 of that day (month 1-12).
     */
    public static long getEndTimeStamp(int year, int month, int day) {
        // Paired with getStartTimeStamp, an inclusive seconds range from start to end covers every
        // whole second of the day.
        return dayTime(year, month, day, 23, 59, 59) / 1000L;
    }

    /**
     * Epoch seconds at 20:00:00 of that day (month 1-12).
     */
    public static long get2000TimeStamp(int year, int month, int day) {
        return dayTime(year, month, day, 20, 0, 0) / 1000L;
    }

    /**
     * Calendar of an epoch-seconds time stamp.
     */
    public static Calendar getCalendarByTimeStamp(long seconds) {
        Calendar c = Calendar.getInstance();
        // Multiplying by 1000 turns the seconds back into milliseconds, undoing the division in
        // the stamp helpers. The calendar uses the default zone.
        c.setTimeInMillis(seconds * 1000L);
        return c;
    }

    /**
     * Epoch milliseconds at 00:00:00.000 of the day holding the given epoch milliseconds.
     */
    public static long startOfDay(long millis) {
        // Keeps the date of the given instant in the default zone and zeroes every time field
        // below the day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Epoch milliseconds at 23:59:59.999 of the day holding the given epoch milliseconds.
     */
    public static long endOfDay(long millis) {
        // Ending at 23:59:59.999 lets an inclusive millisecond range from startOfDay to endOfDay
        // cover the whole day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    private static long dayTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so nothing from the current time
        // leaks into the result. The default lenient calendar normalises overflow: day 32 of month
        // 1 becomes day 1 of month 2.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. 3dp at density 1.5 is 4.5,
        // which becomes 5 instead of the 4 that truncation would give.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Decodes the picture and scales it to width x height.
     */
    public static Bitmap changeImgSize(String path, int width, int height) {
        // A missing or undecodable file makes decodeFile return null, which is passed straight
        // back to the caller.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Width and height get separate factors, so the aspect ratio is not kept. Scaling 400x300
        // to 200x200 uses 0.5 and about 0.667. The final true turns on filtering.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns true when the permission is missing and has been requested with requestCode;
     * false when nothing needs asking (granted already, or not needed on this Android version:
     * from Android 10 saving goes through MediaStore without WRITE_EXTERNAL_STORAGE).
     */
    public static boolean checkPermissions(Activity activity, String permission, int requestCode) {
        // Before Android 6 permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return false;
        }
        // The user's answer arrives later in the Activity's onRequestPermissionsResult with the
        // same requestCode, where verifyPermissions can check the grantResults.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return true;
        }
        return false;
    }

    /**
     * True when every result is granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty grantResults array has no denied entry, so it returns true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showMissingPermissionDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"打开所需权限。");
        builder.setNegativeButton("取消", null);
        // The positive button opens this app's page in system settings, where the user can grant
        // the permission by hand.
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });
        // With cancel turned off, back or an outside tap cannot close the dialog; only its two
        // buttons can.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Copies a picture into the shared Pictures collection. Returns where it was saved, or null.
     */
    public static String savaPhotoToLocal(Context context, String srcPath, String displayName,
                                          String title, String mimeType, String relativeDir) {
        return saveToMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                srcPath, displayName, title, mimeType, relativeDir);
    }

    /**
     * Copies an audio file into the shared audio collection. Returns where it was saved, or null.
     */
    public static String savaAudioToLocal(Context context, String srcPath, String displayName,
                                          String title, String mimeType, String relativeDir) {
        return saveToMediaStore(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                srcPath, displayName, title, mimeType, relativeDir);
    }

    private static String saveToMediaStore(Context context, Uri collection, String srcPath,
                                           String displayName, String title, String mimeType,
                                           String relativeDir) {
        // A null srcPath throws here, before the try, so that exception reaches the caller. A
        // missing file is logged and gives null.
        File src = new File(srcPath.trim());
        if (!src.exists()) {
            MyLog.e(TAG, "save source not found " + srcPath);
            return null;
        }
        try {
            // From Android 10 the copy goes through MediaStore: a row with name, title, MIME type
            // and relative folder is inserted, then the bytes are written through the returned
            // Uri. The returned value is then relativeDir joined to displayName, not an absolute
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(displayName, mimeType));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    MyLog.e(TAG, "MediaStore insert failed " + displayName);
                    return null;
                }
                // When the resolver gives no stream, nothing is written and null is returned.
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    return null;
                }
                copy(new FileInputStream(src), out);
                return relativeDir + displayName;
            } else {
                // Before Android 10 the file is written directly into the public folder named by
                // relativeDir, which is created first if needed. The absolute path is returned.
                File dir = Environment.getExternalStoragePublicDirectory(relativeDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File dest = new File(dir, displayName);
                copy(new FileInputStream(src), new FileOutputStream(dest));
                // let the media scanner pick the new file up
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
                return dest.getAbsolutePath();
            }
        } catch (Exception e) {
            // Any failure in either branch is logged here and the method returns null.
            MyLog.e(TAG, "save failed " + e.getMessage());
        }
        return null;
    }

    // The MIME type the system gives the file name's extension ("1.jpg" -> "image/jpeg"); the
    // caller's type when the extension is unknown. MediaStore refuses types it does not know,
    // such as "image/jpg".
    private static String mimeTypeOf(String displayName, String mimeType) {
        // Lower-casing makes "A.JPG" look up "jpg". A name with no extension looks up "", and the
        // caller's mimeType is used.
        String ext = getMediaType(displayName == null ? null : displayName.toLowerCase(Locale.US));
        String known = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return known != null ? known : mimeType;
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream, then flushes before
            // closing.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            // Both streams are closed in the finally even when reading or writing throws, so
            // callers hand over both streams and must not reuse them.
            in.close();
            out.close();
        }
    }

    /**
     * Offers a local file to other apps (ACTION_SEND chooser), through the app's FileProvider.
     */
    public static void shareAction(Context context, String path, String mimeType) {
        try {
            File file = new File(path.trim());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content Uri without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "分享到");
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            MyLog.e(TAG, "shareAction " + path + " " + e.getMessage());
        }
    }

    /**
     * Asks what to do with a picture or an audio file: save it locally or share it.
     */
    public static void showMediaShareDialog(Activity activity, boolean isAudio, final String path,
                                            final SharedListener listener) {
        String[] items = isAudio ? new String[]{"保存音频到本地", "分享音频"}
                : new String[]{"保存图片到本地", "分享图片"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(isAudio ? "音频" : "图片");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes first, then item 0 goes to savelocal and any other item to
                // sendshare. With no listener a tap only closes the dialog.
                dialog.dismiss();
                if (listener == null) {
                    return;
                }
                if (which == 0) {
                    listener.savelocal(path);
                } else {
                    listener.sendshare(path);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Dialog with an input pre-filled with value; "保存" hands the text to the listener.
     * field is "alias", "mobile" or "email".
     */
    public static void showEditDialog(Context context, String field, String value,
                                      final EditListener listener) {
        String title;
        final EditText editText = new EditText(context);
        // The field picks the title and keyboard. Any value other than "mobile" or "email", null
        // included, is treated as the nickname.
        if ("mobile".equals(field)) {
            title = "修改手机号";
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("email".equals(field)) {
            title = "修改邮箱";
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            title = "修改昵称";
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setSingleLine(true);
        if (value != null) {
            editText.setText(value);
            // Puts the cursor after the pre-filled text so typing continues at its end.
            editText.setSelection(value.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(editText);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The text is handed over exactly as typed, with no trimming or checks, and
                    // may be empty.
                    listener.save(editText.getText().toString());
                }
            }
        });
        builder.show();
    }
}
