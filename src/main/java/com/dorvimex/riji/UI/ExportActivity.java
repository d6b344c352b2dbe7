/*
 * Screen that lists the diaries in a chosen date range and exports them to one PDF file, one page
 * per diary, then offers the file for sharing. On start it fills exportList from DiaryDao and then
 * replaces it with the range search built from the two date fields. The RecyclerView adapter holds
 * that same list object, so removing a row also removes that diary from the export. The export
 * button may start loading a full-screen video ad, then runs createPDF_itext on a worker thread,
 * which reports progress through handler to the main-thread progress bar and sends dialogs and the
 * button's re-enabling back to the UI thread. Row actions open a diary, drop it from the export,
 * or, after confirmation, move it to the local trash and ask the server to delete it when it has a
 * server id.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.TTAdManagerHolder;
import com.dorvimex.riji.UI.Home.SwipeItemLayout;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.view.SimpleItemDecoration;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportActivity extends AppCompatActivity {
    private static final String TAG = "ExportActivity";
    TextView exportAction;
    TextView datefrom;
    TextView dateto;
    /**
     * The three count labels are filled by updateUI from exportList and from the media counts
     * MediaDao returns for each diary.
     */
    TextView rijinumber;
    TextView picnumber;
    TextView audionumber;

    private DiaryDao diaryDao;
    private MediaDao mediaDao;
    private DiaryTrashDao diaryTrashDao;
    RecyclerView rv_list_export;
    /**
     * The list to export, shared by reference with the adapter through setmDiaries. Both
     * startupGetDiaryList and HandleSearchDate clear it and refill it in place rather than
     * replacing it, so the adapter keeps seeing the current contents.
     */
    private List<Diary> exportList = new ArrayList<>();
    private MyExportListAdapter mExportListAdapter;
    /**
     * Today's date as Calendar fields, set in initView; the month is zero-based, as Calendar
     * returns it.
     */
    int yearto;
    int monthto;
    int dayto;

    ProgressDialog loadingDialog;

    private MyApplication myApp;

    /**
     * System font scale, read in onCreate before initView so that each ViewHolder can size its
     * summary view by it.
     */
    float fontScale = 1.0f;

    /**
     * Created in initView on the main thread, so messages sent from the export thread are handled
     * on the main thread, where the progress bar may be touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // Read before initView builds the adapter, because every ViewHolder constructor reads
        // fontScale.
        fontScale = Util.getFontScale(ExportActivity.this);

        myApp = (MyApplication)getApplication();
        initView();
    }

    private void initView() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("数据加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);


        Toolbar toolbar = findViewById(R.id.toolbar_export);
        toolbar.setTitle("导出");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);

        rijinumber = findViewById(R.id.rijinumber);
        picnumber = findViewById(R.id.picnumber);
        audionumber = findViewById(R.id.audionumber);

        rv_list_export = findViewById(R.id.rv_list_export); //初始化RecyclerView

        // Steps run in this order: DAOs, count labels, list with its layout manager and adapter,
        // click listeners, default dates, progress handler, and last the two list loads, which
        // need the adapter and the date fields to exist.
        rv_list_export.addItemDecoration(new SimpleItemDecoration());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this); //声明一个线性布局管理器对象，该对象是控制RecyclerView如何放置列表项
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL); //指明该线性布局管理器为纵向管理器
        rv_list_export.setLayoutManager(layoutManager); //为RecyclerView附上布局管理器

        mExportListAdapter = new MyExportListAdapter();
        mExportListAdapter.setmDiaries(exportList);
        rv_list_export.setAdapter(mExportListAdapter); //最后加载适配器

        // Lets list rows be swiped open, which exposes the per-row button that removes a diary
        // from the export.
        rv_list_export.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));

        // Image loads are suppressed while the list moves; once scrolling stops,
        // notifyDataSetChanged rebinds every visible row with isScrolling false so their pictures
        // load then.
        rv_list_export.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mExportListAdapter.setScrolling(false);
                    mExportListAdapter.notifyDataSetChanged();
                } else {
                    mExportListAdapter.setScrolling(true);
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        exportAction = findViewById(R.id.exportAction);
        datefrom= findViewById(R.id.datefrom);
        dateto= findViewById(R.id.dateto);

        exportAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handler is assigned further down in initView; a click can only arrive after
                // initView has finished, so it is set by the time this runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The ad is considered only when both the global ad switch is on and
                        // isUserAdExpired reports true; otherwise the export starts straight away.
                        if (myApp.adAllSwitchOn == true &&
                                myApp.isUserAdExpired() == true) {
                            double rnd = Math.random();
                            // The setting is a percentage: for example 30 becomes 0.3, and
                            // Math.random() returns a value in [0, 1), so the ad branch runs on
                            // about 30% of exports.
                            double showchance = myApp.adExport_showchance / 100.0f;
                            MyLog.i(TAG, "rnd is " + rnd +
                                    ", myApp.adExport_showchance is " + myApp.adExport_showchance
                                    + ", showchance is " + showchance
                            );

                            if (rnd < showchance) {
                                // Only this one platform and ad type pair loads anything; any
                                // other combination skips the ad. The ad loads asynchronously and
                                // does not delay the export below.
                                if (myApp.adExportPlat.equals("chuanshanjia")) {
                                    if (myApp.adExportADType.equals("fullvideo")) {
                                        loadChuanshanjiaFullVideo();
                                    }
                                }
                            }
                        }

                        MyLog.i(TAG, "exportAction");

                        // The button is disabled here and re-enabled on the last line of
                        // createPDF_itext, which catches its own exceptions. The export runs on
                        // its own thread, so the progress bar is drawn while it writes.
                        exportAction.setClickable(false);
                        // The export runs at the same time as any ad load; nothing here waits for
                        // the ad.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                createPDF_itext();
                            }
                        }).start();

                    }
                });
            }});

        TextView searchButton = findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "search datefrom " + datefrom.getText().toString() + ", "
                        + CommonUtil.getTimeStampByString(datefrom.getText().toString(), true));
                MyLog.i(TAG, "search dateto " + dateto.getText().toString() + ", "
                        + CommonUtil.getTimeStampByString(dateto.getText().toString(), false));
                // The two strings are turned into timestamps with different boolean flags for the
                // start and the end of the range.
                String date1Str = datefrom.getText().toString();
                long date1 = CommonUtil.getTimeStampByString(date1Str, true);
                String date2Str = dateto.getText().toString();
                long date2 = CommonUtil.getTimeStampByString(date2Str, false);
                // An end before the start only shows a message; the current list is left as it
                // was.
                if (date2 < date1) {
                    // 不符合搜索条件，提示用户重新输入
                    String text = "结束日期 " + date2Str + " 需大于起始日期 " + date1Str + "，请重新输入";
                    new AlertDialog.Builder(ExportActivity.this).setTitle("").setMessage(text).create().show();
                }
                else {
                    // The search runs synchronously on the main thread between showing and
                    // dismissing the loading dialog.
                    Util.showExportLoadingDialog(ExportActivity.this);
                    HandleSearchDate(date1, date2);
                    Util.dismissExportLoadingDialog(ExportActivity.this);
                }
              }});

        //从日期设置为一周前
        TimeZone timeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
        Calendar c = Calendar.getInstance();
        // 7*24*3600*1000 is 604,800,000 milliseconds, which still fits in an int before being
        // subtracted from the long clock value.
        long adjusttime = System.currentTimeMillis() - 7*24*3600*1000;
        c.setTimeInMillis(adjusttime);
        // Setting the zone after the time keeps the same instant and recomputes the calendar
        // fields in that zone.
        c.setTimeZone(timeZone);
        datefrom.setText(CommonUtil.getStringByCalendar(c));
        // Choosing a start date does not check it against the end date; the search button and
        // initSearch compare the two.
        datefrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "datefrom");
                // The picker opens on the date currently shown in the field.
                Calendar c = CommonUtil.getCalendarByDateString(datefrom.getText().toString());
                DatePickerDialog datePickerDialog = new DatePickerDialog(ExportActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker passes a zero-based month, so 1 is added before formatting;
                        // for example month 0 becomes January, written as 1.
                        datefrom.setText(CommonUtil.getDateFormat(year, month + 1, dayOfMonth));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Default end date is today in the same zone, so the first search covers the past seven
        // days.
        c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        yearto = c.get(Calendar.YEAR);
        monthto = c.get(Calendar.MONTH);
        dayto = c.get(Calendar.DAY_OF_MONTH);
        dateto.setText(CommonUtil.getStringByCalendar(c));
        dateto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "dayto");
                Calendar c = CommonUtil.getCalendarByDateString(dateto.getText().toString());
                DatePickerDialog datePickerDialog = new DatePickerDialog(ExportActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // An end date earlier than the current start date is refused and the field
                        // keeps its old value, unlike the start-date picker, which accepts any
                        // date.
                        String date1Str = datefrom.getText().toString();
                        long date1 = CommonUtil.getTimeStampByString(date1Str, true);
                        String date2Str = CommonUtil.getDateFormat(year, month + 1, dayOfMonth);
                        long date2 = CommonUtil.getTimeStampByString(date2Str, false);
                        if (date2 < date1) {
                            // 不符合搜索条件，提示用户重新输入
                            String text = "结束日期 " + date2Str + " 需大于起始日期 " + date1Str + "，请重新输入";
                            new AlertDialog.Builder(ExportActivity.this).setTitle("").setMessage(text).create().show();
                        }
                        else {
                            dateto.setText(CommonUtil.getDateFormat(year, month + 1, dayOfMonth));
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        ProgressBar progressbar = findViewById(R.id.progress);

        // handler接收到消息后就会更新进度条
        handler = new Handler(){
            // Only messages with what == 1 move the bar; arg1 is the percentage set by
            // createPDF_itext.
            public void handleMessage(Message msg){
                if(msg.what == 1){
                    progressbar.setProgress(msg.arg1);  // 更新进度条
                }
            }
        };

        // The startup load is replaced right after by initSearch whenever the default range is
        // valid, since HandleSearchDate clears and refills the same list.
        startupGetDiaryList(); //程序启动时获取日记列表

        initSearch();
    }

    /**
     * Replaces the export list with the DAO's results for the [date1, date2] timestamps, refreshes
     * the whole list and recomputes the counts. A null result leaves the list empty.
     */
    public void HandleSearchDate(long date1, long date2) {
        MyLog.i(TAG, "HandleSearchDate");
        exportList.clear(); //清空exportList

        if (diaryDao == null) {
            diaryDao = new DiaryDao(ExportActivity.this);
        }
        // The DAO is created on demand if missing, so this method can be called before initView
        // has run.
        List<Diary> diaries = diaryDao.search(date1, date2);
        if (diaries != null) {
            exportList.addAll(diaries);
        }

        /* 根据修改过的日记列表更新UI*/
        if (exportList != null) {
            mExportListAdapter.setmDiaries(exportList);
            mExportListAdapter.notifyDataSetChanged();
        }
        MyLog.i(TAG, "HandleSearchDate get search result " + exportList.size());
        // updateUI runs after the adapter refresh and issues two media-count queries per diary.
        updateUI();
    }

    /**
     * Runs the default-range search once at startup; when the end timestamp is earlier than the
     * start, nothing happens and the startup list stays.
     */
    void initSearch(){
        MyLog.i(TAG, "search datefrom " + datefrom.getText().toString() + ", "
                + CommonUtil.getTimeStampByString(datefrom.getText().toString(), true));
        MyLog.i(TAG, "search dateto " + dateto.getText().toString() + ", "
                + CommonUtil.getTimeStampByString(dateto.getText().toString(), false));
        String date1Str = datefrom.getText().toString();
        long date1 = CommonUtil.getTimeStampByString(date1Str, true);
        String date2Str = dateto.getText().toString();
        long date2 = CommonUtil.getTimeStampByString(date2Str, false);
        // Equal timestamps still run the search, so a range whose start and end give the same
        // timestamp is allowed.
        if (date2 >= date1) {
            HandleSearchDate(date1, date2);
        }
    }

    void updateUI(){
        // Labels start at 0, so an empty list shows zero pictures and zero audios.
        rijinumber.setText(exportList.size()+"条日记");
        int number = 0;
        picnumber.setText(number+"个图片");
        audionumber.setText(number+"个语音");
        int pics = 0;
        int audios = 0;

        // Totals are summed per diary from MediaDao and written after each diary, so the labels
        // end up showing the sums over the whole list.
        for (Diary diary : exportList) {
            int audiocount = mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id());
            audios += audiocount;

            int piccount = mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id());
            pics += piccount;

            picnumber.setText(pics + "个图片");
            audionumber.setText(audios + "个语音");
        }
    }

    //程序启动时获取日记列表
    public void startupGetDiaryList() {
        // Loads the initial list with the "nottop" query and a creation-time lower bound, then
        // refreshes the adapter; it does not update the count labels.
        MyLog.i(TAG, "startupGetDiaryList");
        exportList.clear(); //清空exportList

        if (diaryDao == null) {
            diaryDao = new DiaryDao(ExportActivity.this);
        }

        // exportList was cleared just above, so getMinCreateTime sees an empty list here and
        // returns 0.
        List<Diary> diaries = diaryDao.queryDBDiary("nottop",
                getMinCreateTime());
        MyLog.i(TAG, "startupGetDiaryList queryDBDiary create_time_from " + getMinCreateTime()
                + ", return " + diaries.size());
        if (diaries != null) {
            exportList.addAll(diaries);
        }

        /* 根据修改过的日记列表更新UI*/
        if (exportList != null ) {
            mExportListAdapter.setmDiaries(exportList);
            mExportListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the smallest get_create_time() in exportList, using 0 as "not set yet"; for create
     * times 500, 300, 400 it returns 300, and for an empty list it returns 0.
     */
    private long getMinCreateTime() {
        long minCreateTime = 0;
        for (Diary diary : exportList) {
            // Because 0 means unset, a diary whose create time is 0 is replaced by whichever diary
            // comes next.
            if (minCreateTime == 0)
                minCreateTime = diary.get_create_time();
            else if (minCreateTime > diary.get_create_time())
                minCreateTime = diary.get_create_time();
        }
        return minCreateTime;
    }

    private void closeSoftKeyInput() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is active and a view has focus, since the
        // window token comes from the focused view.
        if(imm != null && imm.isActive() && this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the PDF with the platform PdfDocument API instead of iText: one page per diary, with
     * title, creation time, subtitle and content items drawn as StaticLayouts at the page width,
     * and images decoded and scaled to fit the page. The file is written under the app's documents
     * directory, and the share action runs after the try block for that path.
     */
    public void createPDF() {

        MyLog.i(TAG, "createPDF");

        PdfDocument document = new PdfDocument();

        // One TextPaint is shared by every layout in the file: black, 16 px, left aligned and
        // monospace.
        TextPaint paint = new TextPaint();
        // 设置颜色
        paint.setColor(Color.BLACK);
        // 设置字体大小
        paint.setTextSize(16.0f);
        // 设置对齐方式
        paint.setTextAlign(Paint.Align.LEFT);
        // 设置等宽字体
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

        // The file name is the current time in milliseconds, so each export gets a new file.
        String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + System.currentTimeMillis() + ".pdf";
        File file = new File(path);

        try {
            // Each page is 612 by 792 points and is built with page number 1. The page is finished
            // after its content, even when the content loop throws.
            for (Diary diary : exportList) {
                // 日记的标题、副标题、内容，创建时间，
                // 创建一个页面
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(612, 792, 1).create());

                StaticLayout layout_title = new StaticLayout(diary.get_title(), paint, page.getCanvas().getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                layout_title.draw(page.getCanvas());

                String createtext = "创建于：" + CommonUtil.time_long2str(diary.get_create_time());
                StaticLayout layout_createtime = new StaticLayout(createtext, paint, page.getCanvas().getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                layout_createtime.draw(page.getCanvas());

                StaticLayout layout_subtitle = new StaticLayout(diary.get_subtitle(), paint, page.getCanvas().getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                layout_subtitle.draw(page.getCanvas());

                try {
                    String text = diary.get_content();
                    // The content string is split into text pieces and media-tag pieces;
                    // getMediaLocal returns a path only for media pieces, and null sends the piece
                    // down the text branch.
                    List<String> contentItems = StringUtils.cutStringByImgAudioTag(text);
                    for (int i = 0; i < contentItems.size(); ++i) {
                        String contentItem = contentItems.get(i);
                        MyLog.i(TAG, "handle " + contentItem);
                        // 判断content是否符合图片格式，并获取图片路径
                        String mediaPath = StringUtils.getMediaLocal(contentItem);
                        if (mediaPath != null) {
                            MyLog.i(TAG, "createPDF mediaPath " + mediaPath);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which
                            // halves the memory of each decoded picture.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bitmap = BitmapFactory.decodeFile(mediaPath, options);
                            WeakReference<Bitmap> weakReference1 = new WeakReference<>(bitmap);
                            // Bitmap可能为空，先做判断
                            Bitmap bitmap1 = weakReference1.get();
                            if (bitmap1 != null) {

                                MyLog.i(TAG, "createPDF getWidth " + bitmap1.getWidth()
                                        + ", getHeight " + bitmap1.getHeight()
                                );
                                Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

                                float picwidth = bitmap1.getWidth();
                                float picheight = bitmap1.getHeight();
                                // The scale fits the picture inside one page while keeping its
                                // aspect ratio; for example a 1224x792 picture gives w 0.5 and h
                                // 1.0, so scale 0.5 and a 612x396 target.
                                float maxwidth = 612;
                                float maxheight = 792;
                                float w = maxwidth / picwidth;
                                float h = maxheight / picheight;

                                // A picture smaller than the page in both directions keeps scale
                                // 1.0 and is never enlarged.
                                float scale = 1.0f;
                                if (w > 1.0 && h > 1.0) {
                                    scale = 1.0f;
                                } else { //取比例小的作为scale
                                    if (w > h) {
                                        scale = h;
                                    } else {
                                        scale = w;
                                    }
                                }

                                MyLog.i(TAG, "createPDF scale " + scale);

                                int actualw = (int)(bitmap1.getWidth() * scale);
                                int actualh = (int)(bitmap1.getHeight() * scale);
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, actualw, actualh, false);
                                WeakReference<Bitmap> weakReference2 = new WeakReference<>(bitmap2);
                                Bitmap bitmap3 = weakReference2.get();
                                // The destination rectangle sets the drawn size, so drawBitmap
                                // scales the source into actualw by actualh.
                                Rect rect = new Rect(0, 0, actualw, actualh);

                                page.getCanvas().drawBitmap(bitmap1, null, rect, paint1);
                                // Bitmaps are recycled right after drawing to release their pixel
                                // memory before the next picture is decoded.
                                bitmap1.recycle();
                                bitmap1 = null;
                                weakReference1.clear();
                                weakReference1 = null;

                                bitmap3.recycle();
                                bitmap3 = null;
                                weakReference2.clear();
                                weakReference2 = null;
                            } else {
                                // 图片不存在
                                MyLog.i(TAG, "createPDF not found mediaPath " + mediaPath);
                            }
                        } else {
                            StaticLayout layout = new StaticLayout(
                                    contentItem, paint, page.getCanvas().getWidth(),
                                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            layout.draw(page.getCanvas());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                document.finishPage(page);
            }

            // The dialog with the path appears only if writing and closing the stream succeed; a
            // failure here is only printed.
            try {
                FileOutputStream fos;
                fos = new FileOutputStream(file);
                document.writeTo(fos);
                fos.flush();
                fos.close();

                AlertDialog.Builder alert = new AlertDialog.Builder(ExportActivity.this);
                alert.setTitle("");
                String text = "文件已生成，存储路径：" + path;
                alert.setMessage(text);
                alert.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The document is closed after writing, because its pages must still be open when
            // writeTo runs.
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonUtil.shareAction(ExportActivity.this, path, "application/pdf");
    }

    public void createPDF_itext() {
        // Builds the PDF with iText on the calling thread, which is the export thread started from
        // the button: one new page per diary with a centred title, optional subtitle,
        // right-aligned creation time, a row of metadata tags and then the content pieces.
        // Pictures are scaled to fit the space left on the page, and progress is sent through
        // handler as each content piece is handled. On success the path is shown and the file
        // shared on the UI thread; in every case the progress bar is set to 100 and the export
        // button made clickable again.
        MyLog.i(TAG, "createPDF_itext");
        //获取保存地址
        String path = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + System.currentTimeMillis() + ".pdf";

        // This runs on the export thread; the toast, the dialog and the button are handled on the
        // main thread.
        runOnUiThread(new Runnable() {
            // Toasts must be created on a thread with a Looper, which is why this runs on the UI
            // thread.
            @Override
            public void run() {
                Toast.makeText(ExportActivity.this, "正在导出日记到PDF文档", Toast.LENGTH_SHORT ).show();
            }
        });

        //创建Document
        Document document = new Document();
        // Any exception up to the share step lands in the outer catch, which skips the dialog and
        // sharing but still lets the final progress message and button re-enable run.
        try {
            //创建FileOutputStream对象用做输出
            FileOutputStream out = new FileOutputStream(path);

            //文档写入器，将文档写入到磁盘
            PdfWriter pdfWriter = PdfWriter.getInstance(document, out);

            //打开文档
            document.open();

            // 30 points on each side; the 60 subtracted from the A4 width in the image sizing
            // below is these left and right margins together.
            int margin = 30;
            document.setMargins(margin, margin, margin, margin);

            // A copy, as the list on screen may change while the export runs.
            for (Diary diary : new ArrayList<>(exportList)) {
                // Every diary starts on a new page, so one long diary can run over several pages
                // but never shares a page with another diary.
                document.newPage();

                //分别为每一篇日记创建一个新页面，填入标题和内容等
                Paragraph ph_header = new Paragraph(diary.get_title(), setChineseFont_title());
                // Fonts are created again for each paragraph; if font creation fails the helper
                // returns null and the paragraph gets that null.
                ph_header.setAlignment(Element.ALIGN_CENTER);               //设置段落居中
                document.add(ph_header);

                // subtitle
                if (!TextUtils.isEmpty(diary.get_subtitle())) {
                    // An empty or null subtitle adds no paragraph at all, so no blank line takes
                    // its place.
                    Paragraph ph_subtitle = new Paragraph(diary.get_subtitle(), setChineseFont_subtitle());
                    ph_subtitle.setAlignment(Element.ALIGN_CENTER);               //设置段落居中
                    document.add(ph_subtitle);
                }

                // createtime
                String createtime_str = "创建于：" + CommonUtil.time_long2str(diary.get_create_time()*1000L);
                // The create time is multiplied by 1000 before formatting, the same scaling the
                // list rows use.
                Paragraph ph_createtime = new Paragraph(createtime_str, setChineseFont_subtitle());
                ph_createtime.setAlignment(Element.ALIGN_RIGHT);               //设置段落右对齐
                document.add(ph_createtime);

                // 获取页面尺寸
                Rectangle pageSize = document.getPageSize();

                // 设置metadata信息
                setMetadata(document, diary);

                // The page size is only logged; the sizing below uses the fixed A4 constants.
                MyLog.i(TAG, "createPDF_itext getPageSize "
                        + "getHeight " + pageSize.getHeight()
                        + ", getWidth " + pageSize.getWidth());

                try {
                    // A failure anywhere in this block ends the current diary's content early, but
                    // the outer loop goes on with the next diary.
                    List<String> contentItems = StringUtils.cutStringByImgAudioTag(diary.get_content());
                    for (int i = 0; i < contentItems.size(); ++i) {
                        Message msg = handler.obtainMessage(1);
                        // Progress restarts at 0 for every diary; with 4 pieces it sends 0, 25, 50
                        // and 75, and 100 is sent only after all diaries are done.
                        msg.arg1 = i * 100 / contentItems.size();  // 设置成功进度百分比
                        handler.sendMessage(msg);

                        String contentItem = contentItems.get(i);
                        MyLog.i(TAG, "createPDF_itext text " + contentItem);
                        // 判断content是否符合图片格式，并获取图片路径
                        String mediaPath = StringUtils.getMediaLocal(contentItem);
                        // A piece that getMediaLocal resolves to a path is treated as an image;
                        // everything else is text or a line break.
                        if (mediaPath != null) {
                            try {
                                // A picture that cannot be read throws IOException, which is
                                // caught at the end of this block so only that picture is skipped.
                                Image img = Image.getInstance(mediaPath);
                                if (img == null) {
                                    MyLog.e(TAG, "createPDF_itext " + mediaPath + " not found");
                                    continue;
                                }

                                // currentHeight reads iText's internal height already used on the
                                // page through reflection; if that lookup fails it throws, leaving
                                // this diary's remaining content unwritten.
                                float usedheight = currentHeight(pdfWriter); //当前页已占用的高度
                                float pageheight = PageSize.A4.getHeight();
                                float scale = 1.0f;
                                // PageSize.A4 is 595 by 842 points, so the threshold is (842 - 75)
                                // * 0.4 = 306.8 points already used.
                                if (usedheight < (pageheight - 75)*0.4) { // 已占用高度小于页面40%
                                    // With space left on the page, the picture is shrunk only when
                                    // it is taller than that space; a picture that fits in height
                                    // keeps scale 1, whatever its width.
                                    if (img.getPlainHeight() > PageSize.A4.getHeight() - 75 - currentHeight(pdfWriter)) {
                                        //图片放不下，改为按比例缩放图片，图片高宽自适应
                                        float widthpercent = (PageSize.A4.getWidth() - 60) / img.getPlainWidth();
                                        // Example: 100 points used and an 800x1000 picture give
                                        // widthpercent 535/800 = 0.669 and heightpercent 667/1000
                                        // = 0.667, so the smaller, 0.667, is taken and the picture
                                        // becomes about 533x667.
                                        float heightpercent = (PageSize.A4.getHeight() - 75 - currentHeight(pdfWriter)) / img.getPlainHeight();
                                        if (widthpercent > 1.0 && heightpercent > 1.0) {
                                            scale = 1.0f;
                                        } else { //取比例小的作为scale
                                            if (widthpercent > heightpercent) {
                                                scale = heightpercent;
                                            } else {
                                                scale = widthpercent;
                                            }
                                        }
                                    }
                                } else {
                                    //按比例缩放图片，图片高宽自适应
                                    float widthpercent = (PageSize.A4.getWidth() - 60) / img.getPlainWidth();
                                    // When more than 40% of the page is used, the picture is sized
                                    // against a whole page's height instead, so it fits on a fresh
                                    // page if iText moves it there.
                                    float heightpercent = (PageSize.A4.getHeight() - 75) / img.getPlainHeight();
                                    if (widthpercent > 1.0 && heightpercent > 1.0) {
                                        scale = 1.0f;
                                    } else { //取比例小的作为scale
                                        if (widthpercent > heightpercent) {
                                            scale = heightpercent;
                                        } else {
                                            scale = widthpercent;
                                        }
                                    }
                                }

                                MyLog.i(TAG, "createPDF_itext scale " + scale
                                        + ", before add currentHeight " + currentHeight(pdfWriter)
                                        + ", A4.getHeight " + PageSize.A4.getHeight());

                                // Casting to int drops the fraction, so the size passed on is at
                                // most the exact scaled size, never above it.
                                int bitmapW = (int) (img.getPlainWidth() * scale);
                                int bitmapH = (int) (img.getPlainHeight() * scale);

                                // scaleToFit keeps the aspect ratio within the given box, so the
                                // truncated width and height cannot stretch the picture.
                                img.scaleToFit(bitmapW, bitmapH);//Sets Scale this image to the given fitting.This is also used as an image size not taking rotation into account.
                                img.setAlignment(Element.ALIGN_CENTER); //居中显示图片

                                document.add(img);

                                MyLog.i(TAG, "createPDF_itext bitmapH " + bitmapH);
                                MyLog.i(TAG, "createPDF_itext scale " + scale
                                        + ", added img currentHeight " + currentHeight(pdfWriter));
                                } catch(IOException e1){
                                    e1.printStackTrace();
                                }
                        } else {
                            // A bare "<br>" piece becomes an empty line instead of a paragraph
                            // holding the tag text.
                            if (contentItem.equals("<br>")) {
                                document.add(Chunk.NEWLINE);
                            } else {
                                Paragraph paragraph = new Paragraph(contentItem, setChineseFont_content());
                                document.add(paragraph);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Closing the document writes out the remaining PDF data; it has to happen before the
            // file is shared.
            document.close();

            out.flush();
            out.close();

            // The file is shared only once it has been written whole. A screen closed meanwhile
            // can no longer show a dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the activity was destroyed while the export ran, no dialog is shown and
                    // the share action is skipped as well.
                    if (isDestroyed()) return;
                    AlertDialog.Builder alert = new AlertDialog.Builder(ExportActivity.this);
                    alert.setTitle("");
                    String text = "文件已生成，存储路径：" + path;
                    alert.setMessage(text);
                    alert.create().show();

                    CommonUtil.shareAction(ExportActivity.this, path, "application/pdf");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent after the try and catch, so the bar reaches 100 whether the export succeeded or
        // failed.
        Message msg = handler.obtainMessage(1);
        msg.arg1 = 100;  // 设置成功进度百分比
        handler.sendMessage(msg);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after the export finishes or fails, pairing with setClickable(false) in the
                // button handler so a second export cannot start while one is running.
                exportAction.setClickable(true);
            }
        });
    }

    /**
     * Reads the height already used on the current page by calling PdfWriter's non-public
     * getPdfDocument and reading the "currentHeight" field declared on the returned object's
     * runtime class. It throws ReflectiveOperationException if either member cannot be found, and
     * the caller does not catch that exception type itself.
     */
    public static float currentHeight(PdfWriter pdfWriter) throws ReflectiveOperationException {
        Method getPdfDocument = pdfWriter.getClass().getDeclaredMethod("getPdfDocument");
        getPdfDocument.setAccessible(true);

        Document doc = (Document) getPdfDocument.invoke(pdfWriter);

        Field currentHeight = doc.getClass().getDeclaredField("currentHeight");
        currentHeight.setAccessible(true);

        // The field value comes back boxed and is unboxed to float by the cast.
        return (float) currentHeight.get(doc);
    }

    /**
     * Adds one phrase of gray tag labels below the header: location, weather, step count when it
     * is not 0, then the three tags. Empty or null entries are skipped.
     */
    void setMetadata(Document document, Diary diary) {
        String[] tags;
        // A step count of 0 is left out rather than shown as "步数：0".
        if (diary.get_step_number() != 0) {
            tags = new String[]{
                    diary.get_location_text(),
                    diary.get_weather(),
                    "步数：" + diary.get_step_number(),
                    diary.get_tag_1(),
                    diary.get_tag_2(),
                    diary.get_tag_3()
            };
        } else {
            tags = new String[]{
                    diary.get_location_text(),
                    diary.get_weather(),
                    diary.get_tag_1(),
                    diary.get_tag_2(),
                    diary.get_tag_3()
            };
        }

        try {
            // Phrase() gives a leading of 16, the metadata font's size, so wrapped tag lines do
            // not overlap.
            Phrase phrase = new Phrase();
            Font metadata_font = setChineseFont_metadata();
            // The spacer is four spaces in the white metadata font on a white background, so it
            // shows as a blank gap between the gray labels.
            Chunk helper_mark = new Chunk("    ", metadata_font);
            helper_mark.setBackground(BaseColor.WHITE);

            // The phrase begins with one spacer and each tag adds another before itself, so the
            // first label has two spacers in front of it; with no tags the phrase holds only the
            // single leading spacer.
            phrase.add(helper_mark);

            for (String tag: tags) {
                if (!TextUtils.isEmpty(tag)) {
                    phrase.add(helper_mark);
                    Chunk chunk = new Chunk(tag, metadata_font);
                    // The metadata font is white, so each label shows as white text on a gray
                    // background.
                    chunk.setBackground(BaseColor.GRAY);
                    phrase.add(chunk);
                }
            }

            document.add(phrase);
        } catch (DocumentException e) {
            // A DocumentException here leaves the page without metadata and does not stop the
            // diary's export.
            System.err.println(e.getMessage());
        }
    }

    /**
     * Each font helper creates a BaseFont from iText's CJK font name with the UniGB-UCS2-H
     * encoding, not embedded, and returns null if creation fails. Sizes are 24 for titles, 16 for
     * subtitles and metadata, and 20 for content.
     */
    public static Font setChineseFont_title(){
        BaseFont bfChinese;
        try {
            bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);

            return new Font(bfChinese,24, Font.NORMAL);
        } catch (com.itextpdf.text.DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Font setChineseFont_metadata(){
        BaseFont bfChinese;
        try {
            bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);

            Font font =new Font(bfChinese, 16, Font.NORMAL);
            font.setColor(BaseColor.WHITE);
            return font;
        } catch (com.itextpdf.text.DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static  Font setChineseFont_content(){
        BaseFont bfChinese;
        try {
            bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);

            return new Font(bfChinese, 20, Font.NORMAL);
        } catch (com.itextpdf.text.DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Font setChineseFont_subtitle(){
        BaseFont bfChinese;
        try {
            bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);

            return new Font(bfChinese, 16, Font.NORMAL);
        } catch (com.itextpdf.text.DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server to delete a diary by posting the username and the diary's server id as
     * multipart form data. The call is enqueued, so this returns at once, and the result is only
     * logged; nothing local depends on it.
     */
    private void webDeleteDiary(Diary diary) {
        MyLog.i(TAG, "deleteWebDiary：local_id is " + diary.get_local_id()
                + ", riji_global_id is " + diary.get_riji_global_id()
                + ", title is " + diary.get_title());
        OkHttpClient client = new OkHttpClient();

        MultipartBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .build();
        // The default User-Agent header is removed first, so only the value from
        // CommonUtil.getUserAgent() is sent.
        final Request request = new Request.Builder()
                .url(myApp.gWeb_rmdiary).post(body)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "deleteWebDiary start2： ");

        try {
            // enqueue runs the callbacks on OkHttp's background threads, so they must not touch
            // views directly.
            client.newCall(request).enqueue(new Callback() {
                @Override
                //正常服务器返回信息时调用
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body can be read only once, so the string is kept and reused for the
                    // logs and the JSON parsing.
                    String resp = response.body().string();//这个就是返回来的结果

                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, resp);

                    if(response.isSuccessful()){
                        MyLog.i(TAG, "获取到的响应信息为： " + resp);
                        try {
                            JSONObject jsonObj  = new JSONObject(resp);
                            // Success means the JSON field "retcode" equals "OK"; a missing field
                            // throws JSONException, which is only printed.
                            if (jsonObj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "deleteWebDiary OK.");
                            } else {
                                MyLog.i(TAG, "deleteWebDiary FAILED." + jsonObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + "onFailure");
                    e.printStackTrace();
                }
            });
        }catch(Exception e){
            MyLog.i(TAG, "deleteDiary start3： " );
            e.printStackTrace();
        }
    }

    /**
     * Posts the favorite flag for a server diary id as "1" or "0" in multipart form data; like
     * webDeleteDiary it enqueues the call and only logs the reply.
     */
    private void webSetDiaryFavorite(int riji_global_id, boolean enablefavorite) {
        MyLog.i(TAG, "webSetDiaryFavorite：riji_global_id is " + riji_global_id
                + ", favorite is " + enablefavorite);
        OkHttpClient client = new OkHttpClient();

        MultipartBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("favorite", enablefavorite ? "1":"0")
                .build();
        final Request request = new Request.Builder()
                .url(myApp.gWeb_setdiaryfavorite).post(body)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryFavorite start2： ");

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                //正常服务器返回信息时调用
                public void onResponse(Call call, final Response response) throws IOException {
                    String resp = response.body().string();//这个就是返回来的结果

                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, resp);

                    if(response.isSuccessful()){
                        MyLog.i(TAG, "获取到的响应信息为： " + resp);
                        try {
                            JSONObject jsonObj  = new JSONObject(resp);
                            if (jsonObj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webSetDiaryFavorite OK.");
                            } else {
                                MyLog.i(TAG, "webSetDiaryFavorite FAILED." + jsonObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }

                @Override
                //服务器异常时调用
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + "onFailure");
                    e.printStackTrace();
                }
            });
        }catch(Exception e){
            MyLog.i(TAG, "webSetDiaryFavorite start3： " );
            e.printStackTrace();
        }
    }

    /**
     * Ad state, used only by loadChuanshanjiaFullVideo and its callbacks.
     */
    private TTAdNative mTTAdNative_fullvideo; //全屏视频
    private TTFullScreenVideoAd mttFullVideoAd;
    private boolean mIsExpress = true; //是否请求模板广告
    /**
     * Makes the "downloading" message log once per active download; onIdle clears it.
     */
    private boolean mHasShowDownloadActive = false;
    /**
     * Loads a full-screen video ad for the export slot and shows it once its video is cached.
     * Loading errors are only logged, so a missing ad never blocks the export.
     */
    private void loadChuanshanjiaFullVideo() {
        //创建TTAdNative对象，用于调用广告请求接口
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //申请部分权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        // The application context is passed in, which keeps the ad object from holding on to this
        // activity.
        mTTAdNative_fullvideo = ttAdManager.createAdNative(getApplicationContext());


        AdSlot adSlot = null;
        // mIsExpress is always true in the shown code, so the template request with a 500 by 500
        // dp view size is the one sent.
        if (mIsExpress) {
            //模板广告需要传入期望广告view的宽、高，单位dp
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.adExportPosID_chuanshanjia)
                    .setExpressViewAcceptedSize(500, 500)
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.adExportPosID_chuanshanjia)
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)
                    .build();
        }

        //加载全屏视频广告
        mTTAdNative_fullvideo.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            // The SDK calls onFullScreenVideoAdLoad first to hand over the ad object, then
            // onFullScreenVideoCached when it can be shown.
            @Override
            public void onError(int code, String message) {
                MyLog.i(TAG, "onError: " + code + ", " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                MyLog.i(TAG,"onFullScreenVideoAdLoadFullVideoAd loaded  广告类型：" );
                // The ad is kept in a field so the later cache callback can show it.
                mttFullVideoAd = ad;
                mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        MyLog.i(TAG, "FullVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        MyLog.i(TAG,"FullVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        MyLog.i(TAG,"FullVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        MyLog.i(TAG,"FullVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        MyLog.i(TAG,"FullVideoAd skipped");
                    }
                });
                // The download callbacks only log and track mHasShowDownloadActive; they change
                // nothing else on this screen.
                mttFullVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            MyLog.i(TAG,"下载中，点击下载区域暂停");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG,"下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG,"下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG,"下载完成，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        MyLog.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG,"安装完成，点击下载区域打开");
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                MyLog.e(TAG, "onFullScreenVideoCached");
                MyLog.i(TAG,"FullVideoAd video cached");

                // Showing is deferred until the video is cached, so it plays without waiting to
                // load.
                mttFullVideoAd.showFullScreenVideoAd(ExportActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                // The reference is cleared right after showing, so the same ad is shown only once.
                mttFullVideoAd = null;
            }
        });
    }


    /**
     * Inner adapter, so it can use the activity's exportList, mediaDao, fontScale and dialogs. It
     * binds each diary to a row showing title, media-free summary, time and status icons, and
     * handles open, remove-from-export and delete actions.
     */
    public class MyExportListAdapter extends RecyclerView.Adapter<MyExportListAdapter.ViewHolder> {

        private static final String TAG = "MyExportListAdapter";

        /**
         * Each holder handles clicks on the row body and on the remove-from-export button, and
         * long presses on the row body.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public SwipeItemLayout card_view_diary;
            public TextView tv_list_title;
            public TextView tv_list_summary;
            public TextView tv_list_createtime;
            public Button tv_list_noexport;
            public ImageView tv_list_pic;
            public ImageView tv_list_audio;
            public ImageView tv_list_energy;
            public ImageView tv_list_sync;
            public ImageView tv_list_location;
            public ImageView tv_list_content_image;

            public ImageView tv_show_favorite;
            public ImageView tv_show_top;


            public ViewHolder(View view) {
                super(view);

                card_view_diary = view.findViewById(R.id.card_view_diary);
                tv_list_title = view.findViewById(R.id.tv_list_title);
                tv_list_summary= view.findViewById(R.id.tv_list_summary);
                tv_list_createtime = view.findViewById(R.id.tv_list_createtime);
                tv_list_noexport = view.findViewById(R.id.noexport);
                tv_list_pic = view.findViewById(R.id.tv_list_pic);
                tv_list_audio = view.findViewById(R.id.tv_list_audio);
                tv_list_energy = view.findViewById(R.id.tv_list_energy);
                tv_list_sync = view.findViewById(R.id.tv_list_sync);
                tv_list_location = view.findViewById(R.id.tv_list_location);
                tv_list_content_image = view.findViewById(R.id.content_image);

                tv_show_favorite = view.findViewById(R.id.tv_show_favorite);
                tv_show_top = view.findViewById(R.id.tv_show_top);

                // Runs when fontScale is at least 1.0: the summary height is set to fontScale
                // times 35 sp converted to pixels, so the box grows with the system font scale.
                if (fontScale >= 1.0f){ //只有当字体大于常规大小时之后对其进行调整
                    ViewGroup.LayoutParams para;
                    para = tv_list_summary.getLayoutParams();
                    float summaryHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            35, getResources().getDisplayMetrics());
                    para.height = (int)(fontScale*summaryHeight); //fontScale为系统当前字体大小放大系数

                    tv_list_summary.setLayoutParams(para);
                }

                // Clicks on the row body and on the remove button both go to onClick, which tells
                // them apart by view id.
                View mainDiaryView = view.findViewById(R.id.main);
                mainDiaryView.setOnClickListener(this);
                tv_list_noexport.setOnClickListener(this);

                // 响应长按事件
                mainDiaryView.setOnClickListener(this);
                mainDiaryView.setOnLongClickListener(this);
            }

            /**
             * Sets the button's top drawable to a square 80% of the button's layout width, for
             * example 80x80 for a width of 100, and removes the other three drawables. It assumes
             * the top drawable exists.
             */
            void setRightButtonPicturePos(Button button) {
                // 取得上方的图片（下标1）
                Drawable[] drawables = button.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos "
                        + button.getLayoutParams().width + ", "
                        + button.getLayoutParams().height);
                // 图片宽高都设为按钮宽度的80%
                Rect r = new Rect(0, 0, (int) (button.getLayoutParams().width * 0.8), (int) (button.getLayoutParams().width * 0.8));
                // Index 1 of getCompoundDrawables is the top drawable, in the order left, top,
                // right, bottom.
                drawables[1].setBounds(r);
                // 参数依次为(左，上，右，下)，这里只设置上方图片
                button.setCompoundDrawables(null,
                        drawables[1],
                        null,
                        null);
            }

            @Override
            public void onClick(View v) {

                // The position is taken from the adapter when the click happens, so it matches the
                // row's current place in exportList.
                int position = getAdapterPosition();
                Diary diary = exportList.get(position);

                MyLog.i(TAG, "onClick");
                switch (v.getId()) {
                    // The whole diary is passed as a Serializable inside a Bundle stored under the
                    // "data" extra, keyed "diary".
                    case R.id.main: { //主界面，查看日记详情
                        {
                            Intent intent = new Intent(getApplicationContext(), ShowDiaryActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("diary", diary);
                            intent.putExtra("data", bundle);
                            startActivity(intent);
                        }
                        break;
                    }
                    case R.id.noexport: {
                        MyLog.i(TAG, "set noexport");
                        // Only the in-memory list changes and the diary stays in the database;
                        // since the adapter shares this list, the diary leaves both the screen and
                        // the next export.
                        exportList.remove(position);
                        mExportListAdapter.notifyDataSetChanged();
                        notifyItemRemoved(position);
                        // Counts are recomputed so the labels match the shortened list.
                        updateUI();
                    }
                }
            }

            /**
             * A long press on the row body asks for confirmation and then deletes the diary, not
             * just its place in the export.
             */
            @Override
            public boolean onLongClick(View v) {

                MyLog.i(TAG, "onLongClick");
                if (v.getId() == R.id.main) {
                    int position = getAdapterPosition();
                    Diary diaryExport = exportList.get(position);

                    AlertDialog.Builder alert = new AlertDialog.Builder(ExportActivity.this);
                    alert.setTitle("提示");
                    String text = "确定删除日记？日记标题: " + diaryExport.get_title();
                    alert.setMessage(text);
                    alert.setCancelable(false);

                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyLog.e(TAG, "删除日记 riji_global_id " + diaryExport.get_riji_global_id());

                            // Diaries with a server id need network access; without it a notice is
                            // shown and the return leaves everything unchanged, locally and on the
                            // server.
                            if (diaryExport.get_riji_global_id() != 0)  {

                                boolean networkavailable = CommonUtil.isNetworkAvailable(getApplicationContext());
                                if (!networkavailable) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(ExportActivity.this);
                                    alert.setTitle("提示");
                                    String text = "需要打开网络连接才能删除" + diaryExport.get_title();
                                    alert.setMessage(text);
                                    alert.setCancelable(false);

                                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }});

                                    alert.create().show();

                                    return;
                                }

                                // The server request only gets enqueued, so the local deletion
                                // below happens whether or not the server later succeeds.
                                webDeleteDiary(diaryExport);
                            }

                            // The diary is copied into the trash table before its row is deleted,
                            // so it can be found there after the deletion.
                            diaryTrashDao.add(diaryExport); //将记录加入回收站表项中
                            diaryDao.deleteDiary(diaryExport.get_local_id());             //删除日记记录

                            CommonUtil.showToast(ExportActivity.this, "删除成功");

                            // The position is read again when the user confirms, because rows may
                            // have moved while the dialog was open.
                            int position = getAdapterPosition();

                            exportList.remove(position);  // 将Item从数据中删掉
                            // notify the RecyclerView that a Item has been removed
                            notifyItemRemoved(position);  //刷新界面
                            // Unlike the remove-from-export path, this removes only the one row,
                            // without a full refresh.
                            updateUI();
                        }});
                    alert.setNegativeButton("取消", null);

                    alert.create().show();
                }
                // The long press is consumed, so no click follows when the finger lifts.
                return true;
            }
        }

        /**
         * True while the list is moving; onBindViewHolder skips loading pictures while it is set.
         */
        protected boolean isScrolling = false;
        public void setScrolling(boolean scrolling) {
            isScrolling = scrolling;
        }

        /**
         * Keeps the caller's list object itself, so later changes to that list show up here
         * without calling this again.
         */
        public void setmDiaries(List<Diary> mDiaries) {
            this.mDiaries = mDiaries;
        }

        private List<Diary> mDiaries = new ArrayList<Diary>();
        private Context mContext;

        // 加载列表项布局并创建ViewHolder
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent's context is kept in mContext and used to inflate the row layout.
            mContext = parent.getContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_export, parent, false);
            return new ViewHolder(view);
        }

        // 该方法主要用来把日记数据绑定到View上
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Binding reads mDiaries, which is the same object as exportList after setmDiaries in
            // initView.
            Diary diary = mDiaries.get(position);

            // The diary is stored as the row view's tag.
            holder.itemView.setTag(diary);
            holder.tv_list_title.setText(diary.get_title());
            MyLog.i(TAG, "diary title: " + diary.get_title() + ", content " + diary.get_content());
            holder.tv_list_summary.setText(StringUtils.removeMedia(diary.get_content()));
            // The create time is multiplied by 1000 before formatting, the same scaling the PDF
            // header uses.
            long createtime = diary.get_create_time()*1000L;
            holder.tv_list_createtime.setText(CommonUtil.time_long2str(createtime));

            String onepic = diary.get_onePic();
            // While scrolling, the picture view is hidden instead of loaded; the rebind after
            // scrolling stops shows it again.
            if (!TextUtils.isEmpty(onepic) && isScrolling == false) {
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(onepic)
                        .fitCenter() //不允许超过内容块
                        .into(holder.tv_list_content_image);
            } else {
                holder.tv_list_content_image.setVisibility(View.GONE);
            }

            if (diary.get_synced()) {
                holder.tv_list_sync.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_sync.setVisibility(View.GONE);
            }

            // Two media-count queries run for each bound row; the icons show when the counts are
            // above zero.
            int piccount = mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id());
            if (piccount > 0) {
                holder.tv_list_pic.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_pic.setVisibility(View.GONE);
            }

            int audiocount = mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id());
            if (audiocount > 0) {
                holder.tv_list_audio.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_audio.setVisibility(View.GONE);
            }
            // A diary whose latitude or longitude is exactly 0.0 is treated as having no location.
            if (diary.get_latitude() == 0.0 || diary.get_longitude() == 0.0) {
                holder.tv_list_location.setVisibility(View.GONE);
            } else {
                holder.tv_list_location.setVisibility(View.VISIBLE);
            }
            // Made visible first, because a recycled holder may have hidden it for an earlier
            // diary; an energy value outside the five known strings hides it again.
            holder.tv_list_energy.setVisibility(View.VISIBLE);
            if (diary.get_energy().equals("positiveplus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positiveplus);
            } else if(diary.get_energy().equals("positive")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positive);
            } else if(diary.get_energy().equals("neutral")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_neutral);
            } else if (diary.get_energy().equals("negative")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negative);
            } else if (diary.get_energy().equals("negativeminus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negativeminus);
            } else {
                holder.tv_list_energy.setVisibility(View.GONE);
            }

            if (diary.get_favorite()) {
                holder.tv_show_favorite.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_favorite.setVisibility(View.GONE);
            }

            if (diary.get_top()) {
                holder.tv_show_top.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_top.setVisibility(View.GONE);
            }
        }

        // 返回日记列表的长度，列表为空时返回0
        @Override
        public int getItemCount() {
            // Returns 0 for both a null and an empty list, otherwise the list size.
            return (mDiaries != null && mDiaries.size() > 0) ? mDiaries.size() : 0;
        }

        // 替换数据后，通过RecyclerView.post刷新整个列表
        public void notifyAllDatas(List<Diary> list, RecyclerView recyclerView) {
            // Swaps in a new list and posts the full refresh to the RecyclerView's message queue,
            // so it runs after the current call returns.
            this.mDiaries = list;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    MyExportListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
}
