/*
 * onCreate opens the two DAOs, and initView fills the screen from the intent. Both ways out, the
 * save menu item and leave (back and the toolbar arrow), lead to saveDiary, which writes in a
 * fixed order. The diary row comes first, because the ext row and every Media row need its local
 * id. The media rows are then found by splitting the saved content into tag and text segments.
 * flag and diary are set in initView and read again in saveDiary, so both must keep their values
 * between the two.
 */
package com.dorvimex.riji.UI;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a diary. flag 0 creates one (HomeFragment's new-diary and picture buttons, with the
 * picked pictures in "photo"; CalendarFragment's empty day, with its time in "creattime", in
 * seconds). flag 1 edits the Diary passed in "data"/"diary" by ShowDiaryActivity, which has
 * finished itself, so the saved diary is shown again afterwards. The content field holds the
 * diary text with its <img local="..."/> and <audio local="..."/> tags; a line break typed by the
 * user is stored as "<br>". Nothing is returned to the caller: the diary is saved here.
 */
public class EditDiaryActivity extends AppCompatActivity {
    private static final String TAG = "EditDiaryActivity";

    private DiaryDao diaryDao;
    private MediaDao mediaDao;
    private EditText et_title;
    private EditText et_content;
    /**
     * Every check is flag == 1, so any value other than 1, including a missing extra, behaves as 0
     * and creates a diary.
     */
    private int flag;
    /**
     * The diary being edited (flag 1), or null for a new diary (flag 0).
     */
    private Diary diary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_diary);
        diaryDao = new DiaryDao(this);
        mediaDao = new MediaDao(this);

        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        flag = intent.getIntExtra("flag", 0);
        MyLog.i(TAG, "initView flag " + flag);

        Toolbar toolbar = this.findViewById(R.id.toolbar_edit);
        // Set before setSupportActionBar, so the activity label does not replace it.
        toolbar.setTitle(flag == 1 ? "编辑日记" : "写日记");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });

        et_title = findViewById(R.id.et_diary_title);
        et_content = findViewById(R.id.et_diary_content);

        if (flag == 1) {
            Diary passed = (Diary) intent.getBundleExtra("data").getSerializable("diary");
            // The diary is read again from the database, so the fields this screen does not show
            // (create_time, top, favorite, riji_global_id, the ext fields) are saved back as they
            // are stored, not as the list row that opened the reader carried them.
            diary = diaryDao.getDiaryByLocalID(passed.get_local_id());
            // A diary that is no longer in the database is edited from the copy passed in, so the
            // save still has the fields that copy carried.
            if (diary == null) {
                diary = passed;
            }

            et_title.setText(diary.get_title());
            String content = diary.get_content();
            if (!TextUtils.isEmpty(content)) {
                // This undoes the "\n" to "<br>" replacement in saveDiary, so the user sees real
                // line breaks again.
                et_content.setText(content.replace("<br>", "\n"));
            }
        } else {
            // Picked items come in as paths: a picture's compressed copy, a video, audio or GIF's
            // own file. A null path is left out.
            ArrayList<String> photoList = intent.getStringArrayListExtra("photo");
            if (photoList != null) {
                StringBuilder content = new StringBuilder();
                for (String path : photoList) {
                    if (path != null) {
                        // Example: paths a.jpg and b.mp4 give <img local="a.jpg"/>\n<img
                        // local="b.mp4"/>\n. Every media type gets the img tag, each on its own
                        // line.
                        content.append("<img local=\"").append(path).append("\"/>").append("\n");
                    }
                }
                et_content.setText(content.toString());
                // Puts the cursor after the tags, so typing continues below the pictures.
                et_content.setSelection(et_content.getText().length());
            }
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * Back and the toolbar's arrow: with auto-save on (设置 自动保存), a diary with a title or text
     * is saved as the 保存 button saves it; otherwise the screen just closes.
     */
    private void leave() {
        MyApplication myApp = (MyApplication) getApplication();
        // Either field counts if it holds any character at all, spaces included.
        if (myApp.setting_autosave && (et_title.getText().length() > 0 || et_content.getText().length() > 0)) {
            saveDiary();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_diary_save:
                saveDiary();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the diary, its ext row and one Media row per media path that the diary has no row
     * for yet, then closes the screen. After an edit the saved diary is opened in the reader again.
     */
    private void saveDiary() {
        String title = et_title.getText().toString();
        // Line breaks are stored as "<br>": cutStringByImgAudioTag gives each one as its own
        // segment, the reader starts a new text view after it and the PDF writers a new line.
        String content = et_content.getText().toString().replace("\n", "<br>");
        // Seconds since the epoch; the same value serves as update time and as allupdate_ts.
        long now = System.currentTimeMillis() / 1000;

        try {
            if (flag == 1) {
                MyLog.i(TAG, "saveDiary update " + diary.get_local_id());
                diary.set_title(title);
                diary.set_content(content);
                diary.set_update_time(now);
                diary.set_allupdate_ts(now);
                // updateDiary clears synced in the database, so the diary is uploaded again.
                diaryDao.updateDiary(diary);
                // Brings the in-memory object in line with the row, so the ext row and the
                // reopened reader see it as not synced.
                diary.set_synced(false);
                diaryDao.insertUpdateDiary_ext(diary);
            } else {
                diary = new Diary();
                diary.set_title(title);
                diary.set_subtitle("");
                diary.set_content(content);
                // Timestamps are in seconds. A diary written for a calendar day keeps that day.
                if (getIntent().hasExtra("creattime")) {
                    diary.set_create_time(getIntent().getLongExtra("creattime", now));
                } else {
                    diary.set_create_time(now);
                }
                diary.set_update_time(now);
                diary.set_allupdate_ts(now);
                diary.set_sync_needed(true);
                // insertDiary returns the new row's local id. It is put on the object before the
                // ext row is written and before the media loop, which both key on it.
                int diaryLocalId = diaryDao.insertDiary(diary);
                MyLog.i(TAG, "saveDiary diaryLocalId: " + diaryLocalId);
                diary.set_local_id(diaryLocalId);
                diaryDao.insertUpdateDiary_ext(diary);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyLog.i(TAG, "save media database...");
        try {
            // The stored form, with "<br>", is what gets split here, so each "<br>" comes out as a
            // text segment.
            List<String> stringList = StringUtils.cutStringByImgAudioTag(content);
            for (int i = 0; i < stringList.size(); i++) {
                String medialocal = StringUtils.getMediaLocal(stringList.get(i));
                // Text segments give null. A path that already has a row keeps it as it is (its
                // media_global_id and cloud path included).
                if (medialocal != null && mediaDao.getMediaByPath(diary.get_local_id(), medialocal) == null) {
                    Media newMedia = new Media();
                    newMedia.set_riji_local_id(diary.get_local_id());
                    newMedia.set_riji_global_id(diary.get_riji_global_id());
                    newMedia.set_localpath_app(medialocal);
                    // The path is lowercased first, so an upper-case extension reaches
                    // getMediaType as lower case.
                    newMedia.set_type(CommonUtil.getMediaType(medialocal.toLowerCase()));
                    // File.length gives 0 for a path with no file behind it, so a missing file is
                    // recorded with size 0.
                    newMedia.set_sizebyte((new File(medialocal)).length());
                    newMedia.set_synced(false);
                    mediaDao.insertMedia(newMedia);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonUtil.showToast(getApplicationContext(), "已保存");

        if (flag == 1) {
            // The reader finished itself when it opened the editor: open it again on the saved diary.
            Intent intent = new Intent(getApplicationContext(), ShowDiaryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("diary", diary);
            intent.putExtra("data", bundle);
            startActivity(intent);
        }
        // The editor closes in both modes, whether the reader was started or not.
        finish();
    }
}
