/*
 * Shows one locally stored diary entry passed in through the launching intent: its title, an
 * optional subtitle, a strip of metadata tags, and a rich body. The body is split into text, image
 * and audio pieces off the main thread, and those pieces are rebuilt as views on it. Clicks and
 * long clicks on body media open a full-screen image viewer, play or stop audio, or offer save and
 * share. The options menu hands the entry to the editor, toggles the metadata strip, or exports
 * the entry to a PDF with iText, scaling each image to the room left on an A4 page. The diary
 * field, filled once in initView, feeds the display, the edit hand-off and the export.
 */
package com.dorvimex.riji.UI;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.PDFViewActivity;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.ImageUtils;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.comm.GlideSimpleLoader;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.richtext.AudioPlayerView;
import com.dorvimex.riji.richtext.RichTextView;
import com.github.ielse.imagewatcher.ImageWatcherHelper;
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

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看日记（本地）
 */
public class ShowDiaryActivity extends AppCompatActivity {

    /**
     * Entry read from the intent bundle under the "diary" key; the metadata tags, the edit
     * hand-off and the PDF export all read it, so it must be set before the setMetaDataShow_*
     * calls at the end of initView run.
     */
    private Diary diary;
    private String myTitle;
    private String mySubTitle;
    /**
     * Raw body markup; it is split into pieces for display, and it is parsed again on every media
     * click to rebuild the ordered list of media paths.
     */
    private String myContent;

    private static final String TAG = "ShowDiaryActivity";

    private RichTextView tv_diary_content;

    /**
     * Assigned only by startPlaying; the clicks handled in this class play audio through the rich
     * view's own AudioPlayerView instead.
     */
    private MediaPlayer mPlayer = null;//音频播放器

    /**
     * Last audio view the user started or toggled; the toolbar arrow and the back key stop it if
     * it is still playing, before the screen closes.
     */
    AudioPlayerView audioView = null;

    /**
     * Subscription of the body-loading stream, captured in onSubscribe so that onDestroy can
     * dispose it.
     */
    private Disposable mDisposable;

    /**
     * Full-screen image viewer; onBackPressed gives it the first chance to consume the back key.
     */
    private ImageWatcherHelper iwHelper;

    /**
     * Container for the metadata tags; the "more" menu item shows or hides it.
     */
    private TextViewsWrapView textViewsWrapView;

    /**
     * 加载中对话框
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdiary);
        initView();
    }


    /**
     * Builds the toolbar, shows the loading dialog, fills the title and subtitle from the intent's
     * diary, queues the body load, and then appends the metadata tags. The dialog is dismissed
     * only by the loading stream's onComplete or onError, so it stays up until the body load
     * finishes.
     */
    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar_showdiary);

        toolbar.setTitle("日记详情");

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /**
         * 返回
         */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a clip started from the body so that playback does not outlive the screen.
                if (audioView != null) {
                    if (audioView.isPlaying()) {
                        audioView.stopPlay();
                    }
                }
                finish();
            }
        });

        // GlideSimpleLoader supplies the image loading that the viewer uses for each page.
        iwHelper = ImageWatcherHelper.with(this, new GlideSimpleLoader());

        // Stays up until the observer in showDataASync reaches a terminal event; touching outside
        // the dialog does not dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("数据加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        TextView tv_diary_title = findViewById(R.id.tv_diary_title);

        tv_diary_title.setTextIsSelectable(true);

        TextView tv_diary_subtitle = findViewById(R.id.tv_diary_subtitle);

        tv_diary_content = findViewById(R.id.tv_diary_content);

        try {
            Intent intent = getIntent();
            // The caller packs a Bundle under "data" with the entry under "diary";
            // onOptionsItemSelected uses the same layout when it hands the entry to
            // EditDiaryActivity.
            Bundle bundle = intent.getBundleExtra("data");
            diary = (Diary) bundle.getSerializable("diary");
            if (diary != null) {

                myTitle = diary.get_title();
                mySubTitle = diary.get_subtitle();
                myContent = diary.get_content();

                tv_diary_title.setText(myTitle);

                // A null or empty subtitle hides the view entirely rather than leaving a blank
                // line under the title.
                if (TextUtils.isEmpty(mySubTitle)) {
                    tv_diary_subtitle.setVisibility(View.GONE);
                } else {
                    tv_diary_subtitle.setText(mySubTitle);
                }

                // Posting runs the body load on a later pass of the main loop, after onCreate has
                // returned and the content view is attached.
                tv_diary_content.post(new Runnable() {
                    @Override
                    public void run() {
                        ShowDiaryContent();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        textViewsWrapView = findViewById(R.id.diary_more);

        // Tags are appended in call order: create time, update time, energy, location, weather,
        // steps, then the three tags. The two times and the energy always add a view; the other
        // fields add nothing when they are empty or zero.
        setMetaDataShow_CreateTime();
        setMetaDataShow_UpdateTime();
        setMetaDataShow_energy(diary.get_energy());
        setMetaDataShow_location();
        setMetaDataShow_weather();

        setMetaDataShow_stepnumber();

        setMetaDataShow_tag_1();
        setMetaDataShow_tag_2();
        setMetaDataShow_tag_3();

    }


    /**
     * 显示内容
     */
    private void ShowDiaryContent() {

        //清空布局控件
        tv_diary_content.clearAllLayout();
        //开始加载数据
        showDataASync(myContent);

        // Long-pressing an image opens the save and share dialog; saving writes a copy named after
        // the current millisecond and keeping the source's extension.
        tv_diary_content.setOnRtImageLongClickListener(new RichTextView.OnRtImageLongClickListener() {
            @Override
            public void onRtImageLongClick(View view, String imagePath) {
                MyLog.i(TAG, "onRtImageLongClick..." + imagePath);
                CommonUtil.showMediaShareDialog(ShowDiaryActivity.this, false, imagePath, new CommonUtil.SharedListener() {
                    @Override
                    public void savelocal(String imagePath) {
                        // 储存权限检查
                        if (CommonUtil.checkPermissions(ShowDiaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                0)) {
                        } else {

                            // Saving proceeds only when CommonUtil.checkPermissions returns false;
                            // when it returns true, this listener does nothing.
                            String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/";
                            String genTempPhotoFileName = basePath + System.currentTimeMillis() + ".jpg";

                            String tempPicPath = imagePath.trim();

                            // The copy keeps only the extension: for "/sdcard/a/photo.png",
                            // urlName is "photo.png", picExt is "png", and the copy becomes
                            // "<millis>.png" with MIME type "image/png". A name with no dot makes
                            // lastIndexOf return -1, so the whole name becomes the extension.
                            String urlName = tempPicPath.substring(tempPicPath.lastIndexOf("/") + 1);

                            String picExt = urlName.substring(urlName.lastIndexOf(".") + 1);

                            String timeStamp = String.valueOf(System.currentTimeMillis());

                            String newFileName = timeStamp + "." + picExt;

                            String localFileName = CommonUtil.savaPhotoToLocal(
                                    ShowDiaryActivity.this, imagePath,
                                    newFileName, newFileName,
                                    "image/" + picExt, "Pictures/");

                            // A null result means no copy was written, so no toast is shown.
                            if (localFileName != null) {
                                MyLog.i(TAG, "已保存至：" + localFileName);
                                CommonUtil.showToast(getApplicationContext(), "已保存至： " + localFileName);
                            }

                        }
                    }

                    @Override
                    public void sendshare(String imagePath) {
                        CommonUtil.shareAction(ShowDiaryActivity.this, imagePath, "image/*");
                    }
                });
            }
        });


        // Long-pressing an audio view offers the same save and share choices, storing copies under
        // "Podcasts/".
        tv_diary_content.setOnRtAudioLongClickListener(new RichTextView.onRtAudioLongClickListener() {
            @Override
            public void onRtAudioLongClick(View audioPlayer, String audioPath) {
                MyLog.i(TAG, "onRtAudioLongClick..." + audioPath);

                CommonUtil.showMediaShareDialog(ShowDiaryActivity.this, true, audioPath, new CommonUtil.SharedListener() {
                    @Override
                    public void savelocal(String audioPath) {
                        // 储存权限检查
                        if (CommonUtil.checkPermissions(ShowDiaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                0)) {
                        } else {

                            // As with images, saving proceeds only when
                            // CommonUtil.checkPermissions returns false.
                            String basePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/";
                            String genTempPhotoFileName = basePath + System.currentTimeMillis() + ".jpg";

                            String tempAudioPath = audioPath.trim();

                            String urlName = tempAudioPath.substring(tempAudioPath.lastIndexOf("/") + 1);

                            // Unlike the image branch, the extension keeps its dot: "/x/rec.amr"
                            // gives ".amr", so the new name is "<millis>.amr". The MIME type
                            // passed is fixed at audio/basic, whatever the extension.
                            String audioExt = urlName.substring(urlName.lastIndexOf("."));

                            String timeStamp = String.valueOf(System.currentTimeMillis());

                            String newFileName = timeStamp + audioExt;

                            String localFileName = CommonUtil.savaAudioToLocal(
                                    ShowDiaryActivity.this, audioPath,
                                    newFileName, newFileName,
                                    "audio/basic", "Podcasts/");

                            if (localFileName != null) {
                                CommonUtil.showToast(getApplicationContext(), "已保存至： " + localFileName);
                            }

                        }
                    }

                    @Override
                    public void sendshare(String audioPath) {
                        CommonUtil.shareAction(ShowDiaryActivity.this, audioPath, "audio/*");
                    }
                });

            }
        });


        // On a media click, the ordered list of media paths is rebuilt from myContent to find the
        // clicked item's position among them.
        tv_diary_content.setOnRtImageClickListener(new RichTextView.OnRtImageClickListener() {
            @Override
            public void onRtImageClick(View imageView, String imagePath) {

                try {

                    // The list is searched for the clicked path, and each entry is classified by
                    // getDataType, so its order decides which page the viewer opens on; indexOf
                    // gives -1 for a path that is not in the list.
                    ArrayList<String> myUrls = StringUtils.getTextFromHtml(myContent, true);

                    int currentVisibleIndex = myUrls.indexOf(imagePath);

                    MyLog.i(TAG, "点击图片：" + currentVisibleIndex + "：" + imagePath);

                    // The rich view can report audio through the image listener, so audio is
                    // detected by path type and played in place rather than shown in the viewer.
                    if (CommonUtil.getDataType(imagePath).equals("audio")) {
                        if (imageView instanceof AudioPlayerView) {
                            MyLog.i(TAG, "AudioPlayerView...");
                            audioView = ((AudioPlayerView) imageView);
                            audioView.startPlay();

                        }
                    } else {

                        // The viewer receives only non-audio entries, so the clicked index is
                        // lowered once for each audio entry before it. For [img, audio, img] with
                        // a click on the second image, index 2 becomes 1, which is that image's
                        // place in uriList.
                        List<Uri> uriList = new ArrayList<>();
                        int imageIndex = currentVisibleIndex;
                        for (int i = 0; i < myUrls.size(); i++) {
                            if (!CommonUtil.getDataType(myUrls.get(i)).equals("audio")) {
                                uriList.add(ImageUtils.getUriFromPath(myUrls.get(i)));
                            } else {
                                if (i < currentVisibleIndex) {
                                    imageIndex--;
                                }
                            }
                        }
                        currentVisibleIndex = imageIndex;

                        //图片查看
                        iwHelper.show(uriList, currentVisibleIndex);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Routes clicks the same way as the image listener, but a click on an audio view toggles
        // playback: a playing clip is stopped, and otherwise it starts.
        tv_diary_content.setOnRtAudioClickListener(new RichTextView.OnRtAudioClickListener() {
            @Override
            public void onRtAudioClick(View audioPlayer, String audioPath) {

                try {

                    ArrayList<String> myUrls = StringUtils.getTextFromHtml(myContent, true);

                    int currentVisibleIndex = myUrls.indexOf(audioPath);
                    MyLog.i(TAG, "点击音频：" + currentVisibleIndex + "：" + audioPath);

                    if (CommonUtil.getDataType(audioPath).equals("audio")) {

                        if (audioPlayer instanceof AudioPlayerView) {
                            MyLog.i(TAG, "AudioPlayerView...");
                            audioView = ((AudioPlayerView) audioPlayer);
                            if (audioView.isPlaying()) {
                                CommonUtil.showToast(getApplicationContext(), "停止播放");
                                audioView.stopPlay();
                            } else {
                                CommonUtil.showToast(getApplicationContext(), "播放音频...");
                                audioView.startPlay();
                            }
                        }
                    } else {

                        // Non-audio path: the same index shift as in the image listener, so the
                        // viewer opens on the clicked image.
                        List<Uri> uriList = new ArrayList<>();
                        int imageIndex = currentVisibleIndex;
                        for (int i = 0; i < myUrls.size(); i++) {
                            if (!CommonUtil.getDataType(myUrls.get(i)).equals("audio")) {
                                uriList.add(ImageUtils.getUriFromPath(myUrls.get(i)));
                            } else {
                                if (i < currentVisibleIndex) {
                                    imageIndex--;
                                }
                            }
                        }
                        currentVisibleIndex = imageIndex;

                        //图片查看
                        iwHelper.show(uriList, currentVisibleIndex);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Creates a fresh MediaPlayer, prepares it synchronously (prepare blocks until the file is
     * ready) and starts it. An IOException from setDataSource or prepare is only logged, and the
     * completion listener is attached either way.
     */
    private void startPlaying(String audioPath) {
        MyLog.e(TAG, "startPlaying");
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioPath);
            mPlayer.prepare();


            mPlayer.start();


        } catch (IOException e) {
            MyLog.e(TAG, "startPlaying prepare() failed");
        }
        // The completion toast fires once the clip has played to its end.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                MyLog.d(TAG, "播放完毕");
                CommonUtil.showToast(getApplicationContext(), "播放结束");

            }
        });
    }


    /**
     * 开始加载数据
     *
     * @param content
     */
    private void showDataASync(final String content) {
        // Splitting runs on the io scheduler and views are built on the main thread. The
        // disposable is kept so onDestroy can cancel delivery. A null content only completes.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                if (content != null) {
                    showEditData(emitter, content);
                } else {
                    emitter.onComplete();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String text) {
                        try {
                            if (tv_diary_content != null) {
                                MyLog.i(TAG, "show " + text);
                                // A fragment counts as media only if it contains both the tag and
                                // a local= attribute; every other fragment is text, and a text
                                // fragment containing <br> adds no view.
                                if (text.contains("<img") && text.contains("local=")) {
                                    String imagePath = StringUtils.getImgLocal(text);
                                    tv_diary_content.addImageViewAtIndex(tv_diary_content.getLastIndex(), imagePath);
                                } else if (text.contains("<audio") && text.contains("local=")) {
                                    String audioPath = StringUtils.getAudioLocal(text);
                                    tv_diary_content.addAudioViewAtIndex(tv_diary_content.getLastIndex(), audioPath);
                                } else {
                                    //文字
                                    if (!text.contains("<br>")) {
                                        tv_diary_content.addTextViewAtIndex(tv_diary_content.getLastIndex(), text);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // A fragment that fails to render is skipped, and the fragments after
                            // it still arrive.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both terminal events close the dialog opened in initView; onError also
                        // shows a toast that blames a missing or damaged image.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        CommonUtil.showToast(getApplicationContext(), "解析错误：图片不存在或已损坏");
                        MyLog.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 开始解析数据
     *
     * @param emitter
     * @param content
     */
    private void showEditData(ObservableEmitter<String> emitter, String content) {
        // Runs on the io thread: it splits the markup at image and audio tags and emits the pieces
        // in order. Any exception ends the stream through onError instead of onNext.
        try {
            List<String> textList = StringUtils.cutStringByImgAudioTag(content);
            for (int i = 0; i < textList.size(); i++) {

                String text = textList.get(i);

                emitter.onNext(text);
            }

            // Completing after the last piece is what dismisses the loading dialog on the main
            // thread.
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_diary_edit: {
                // Passes the entry in the same "data"/"diary" bundle layout that this screen
                // reads, with flag 1, and finishes this screen, so going back from the editor does
                // not return here.
                Intent intent = new Intent(this, EditDiaryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("diary", diary);
                intent.putExtra("data", bundle);
                intent.putExtra("flag", 1);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.action_diary_more:
                //更多信息

                if (textViewsWrapView.getVisibility() == View.GONE) {
                    // The item title switches between 收起 and 更多 to match the strip's visibility; a
                    // strip in neither GONE nor VISIBLE state is left unchanged.
                    textViewsWrapView.setVisibility(View.VISIBLE);

                    item.setTitle("收起");

                } else if (textViewsWrapView.getVisibility() == View.VISIBLE) {
                    textViewsWrapView.setVisibility(View.GONE);

                    item.setTitle("更多");

                }
                break;
            // createPDF_itext catches its own errors and returns null when the file could not be
            // written; the "已保存" toast and the viewer follow only a written file. The export
            // runs on the main thread.
            case R.id.action_diary_pdf:

                try {
                    // Writing the PDF happens synchronously here, so the viewer starts only after
                    // the file is closed.
                    String filepath = createPDF_itext();
                    if (filepath == null) break;

                    CommonUtil.showToast(this, "已保存");

                    Intent intent = new Intent(getApplicationContext(), PDFViewActivity.class);

                    intent.putExtra("pdfpath", filepath);

                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
        // Every case falls through to the superclass, so the value returned is the default
        // handling's.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loading starts only from onCreate, so delivery is cancelled only when the screen goes
        // away, not when it is merely stopped.
        if (mDisposable != null) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.i(TAG, "onBackPressed");

        // Stops a playing clip before the screen can close, the same as the toolbar arrow does.
        if (audioView != null) {
            if (audioView.isPlaying()) {
                audioView.stopPlay();
            }
        }

        // While the image viewer is open it consumes back and closes itself; only otherwise does
        // the activity handle back.
        if (!iwHelper.handleBackPressed())
            super.onBackPressed();
    }


    /**
     * Stored times are seconds; multiplying by 1000L converts them to milliseconds in long
     * arithmetic before formatting, for example 1700000000 becomes 1700000000000, with no int
     * overflow.
     */
    private void setMetaDataShow_CreateTime() {

        TextView tv = new TextView(getApplicationContext());
        tv.setBackgroundResource(R.drawable.bg_texttag);
        tv.setTextSize(12);
        String times = "创建于" + CommonUtil.time_long2str_short(diary.get_create_time() * 1000L);
        tv.setText(times);

        // The empty listeners make the tags respond to touch without any action; the other tag
        // builders below do the same.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        textViewsWrapView.addView(tv);

    }


    /**
     * 设置日记本下的显示数据： 更新时间
     */
    private void setMetaDataShow_UpdateTime() {

        TextView tv = new TextView(getApplicationContext());
        tv.setBackgroundResource(R.drawable.bg_texttag);
        tv.setTextSize(12);
        String times = "更新于" + CommonUtil.time_long2str_short(diary.get_update_time() * 1000L);//转换为毫秒
        tv.setText(times);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        textViewsWrapView.addView(tv);

    }


    /**
     * 设置日记本下的显示数据： 元气值
     *
     * @param energy
     */
    private void setMetaDataShow_energy(String energy) {

        TextView tv = new TextView(getApplicationContext());

        // Only the five known energy codes set the text, background and icon; any other value
        // still adds an empty white-text tag. energy must not be null, since equals is called on
        // it.
        if (energy.equals("positiveplus")) {

            tv.setBackgroundResource(R.drawable.bg_energy_positiveplus);
            tv.setText("正能量+");
            Drawable drawable = getResources().getDrawable(R.drawable.energy_positiveplus);
            // setCompoundDrawables draws nothing unless bounds are set, so the icon is given an
            // explicit 40×40-pixel box to the left of the text.
            drawable.setBounds(0, 0, 40, 40);
            tv.setCompoundDrawables(drawable, null, null, null);//只放左边

        } else if (energy.equals("positive")) {

            tv.setBackgroundResource(R.drawable.bg_energy_positive);
            tv.setText("正能量");
            Drawable drawable = getResources().getDrawable(R.drawable.energy_positive);
            drawable.setBounds(0, 0, 40, 40);
            tv.setCompoundDrawables(drawable, null, null, null);//只放左边

        } else if (energy.equals("neutral")) {

            tv.setBackgroundResource(R.drawable.bg_energy_neutral);
            tv.setText("还好");
            Drawable drawable = getResources().getDrawable(R.drawable.energy_neutral);
            drawable.setBounds(0, 0, 40, 40);
            tv.setCompoundDrawables(drawable, null, null, null);//只放左边

        } else if (energy.equals("negative")) {

            tv.setBackgroundResource(R.drawable.bg_energy_negative);
            tv.setText("负能量");
            Drawable drawable = getResources().getDrawable(R.drawable.energy_negative);
            drawable.setBounds(0, 0, 40, 40);
            tv.setCompoundDrawables(drawable, null, null, null);//只放左边

        } else if (energy.equals("negativeminus")) {

            tv.setBackgroundResource(R.drawable.bg_energy_negativeminus);
            tv.setText("负能量-");
            Drawable drawable = getResources().getDrawable(R.drawable.energy_negativeminus);
            drawable.setBounds(0, 0, 40, 40);
            tv.setCompoundDrawables(drawable, null, null, null);//只放左边

        }

        tv.setTextSize(12);
        tv.setTextColor(Color.WHITE);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        textViewsWrapView.addView(tv);

    }


    /**
     * 设置日记本下的显示数据： 位置
     */
    private void setMetaDataShow_location() {
        // 恢复位置显示
        if (null == diary.get_location_text() || diary.get_location_text().equals("")) {
        } else {
            // Location text is shown as is, with the same plain tag style as the times.
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText(diary.get_location_text());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }

    }


    /**
     * 设置日记本下的显示数据：天气
     */
    private void setMetaDataShow_weather() {

        // 恢复天气显示
        if (null == diary.get_weather() || diary.get_weather().equals("")) {
        } else {
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText(diary.get_weather());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }
    }


    /**
     * A step count of 0 is treated as not recorded and shows no tag; any other count shows as
     * "步数：N".
     */
    private void setMetaDataShow_stepnumber() {

        // 恢复步数显示
        if (diary.get_step_number() == 0) {
        } else {
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText("步数：" + diary.get_step_number());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }

    }


    /**
     * 设置日记本下的显示数据： tag 1
     */
    private void setMetaDataShow_tag_1() {
        // Each of the three free tags is shown only when it is non-null and non-empty, in the
        // order tag 1, tag 2, tag 3.
        if (null == diary.get_tag_1() || diary.get_tag_1().equals("")) {
        } else {
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText(diary.get_tag_1());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }
    }


    private void setMetaDataShow_tag_2() {

        // 恢复显示
        if (null == diary.get_tag_2() || diary.get_tag_2().equals("")) {
        } else {
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText(diary.get_tag_2());


            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }
    }


    private void setMetaDataShow_tag_3() {

        if (null == diary.get_tag_3() || diary.get_tag_3().equals("")) {
        } else {
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundResource(R.drawable.bg_texttag);
            tv.setTextSize(12);
            tv.setText(diary.get_tag_3());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            textViewsWrapView.addView(tv);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        MyLog.i(TAG, "onRequestPermissionsResult requestCode " + requestCode);

        try {

            // Results are acted on only from API 23, where runtime permissions exist; any denied
            // entry brings up the missing-permission dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!CommonUtil.verifyPermissions(grantResults)) {
                    CommonUtil.showMissingPermissionDialog(ShowDiaryActivity.this);
                } else {
                    // Request code 0 is the code that both save listeners pass to
                    // checkPermissions.
                    if (requestCode == 0) {
                        Toast.makeText(getApplicationContext(), "已经获得录音授权，请继续点录音。", Toast.LENGTH_SHORT).show();
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes the entry to a new PDF, named after the current millisecond, under the app's
     * Documents directory and returns its path, or null if creating or writing the file throws.
     * Page order: the centred title, an optional centred subtitle, the right-aligned creation
     * time, the metadata line, and then the body pieces.
     */
    public String createPDF_itext() {
        MyLog.i(TAG, "createPDF_itext");

        String pdfpath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + System.currentTimeMillis() + ".pdf";
        Toast.makeText(ShowDiaryActivity.this, "正在导出日记到PDF文档", Toast.LENGTH_SHORT).show();

        Document document = null;
        PdfWriter pdfWriter = null;
        FileOutputStream fileOutputStream = null;
        try {
            document = new Document();

            fileOutputStream = new FileOutputStream(pdfpath);

            // The writer must be bound to the document before open(); iText writes only what is
            // added after the document is opened.
            pdfWriter = PdfWriter.getInstance(document, fileOutputStream);
            //打开文档
            document.open();

            // 四个方向的边距
            document.setMargins(30, 30, 30, 30);
            document.newPage();

            // Each paragraph gets a fresh font from a setChineseFont_* helper; those helpers
            // return null if the CJK base font cannot be created.
            Paragraph titlePa = new Paragraph(diary.get_title(), setChineseFont_title());
            titlePa.setAlignment(Element.ALIGN_CENTER);
            document.add(titlePa);

            if (!TextUtils.isEmpty(diary.get_subtitle())) {
                Paragraph subtitlePa = new Paragraph(diary.get_subtitle(), setChineseFont_subtitle());
                subtitlePa.setAlignment(Element.ALIGN_CENTER);
                document.add(subtitlePa);
            }

            String createdText = "创建于：" + CommonUtil.time_long2str(diary.get_create_time() * 1000L);
            Paragraph createdPa = new Paragraph(createdText, setChineseFont_subtitle());
            createdPa.setAlignment(Element.ALIGN_RIGHT);
            document.add(createdPa);

            Rectangle rect = document.getPageSize();

            // Adds the single metadata line after the creation time, so it sits above the body.
            setMetadata(document, diary);

            MyLog.i(TAG, "createPDF_itext" + " getPageSize getHeight " + rect.getHeight() + ", getWidth " + rect.getWidth());

            try {

                // The body is split with the same cutStringByImgAudioTag as the on-screen view, so
                // the PDF keeps the display order.
                List<String> textList = StringUtils.cutStringByImgAudioTag(diary.get_content());

                for (int i = 0; i < textList.size(); i++) {
                    String text = textList.get(i);

                    MyLog.i(TAG, "createPDF_itext" + " text " + text);

                    String localpath = StringUtils.getMediaLocal(text);

                    // A fragment without a local media path is text: a bare <br> becomes a line
                    // break, and anything else becomes a paragraph in the 20-point content font.
                    if (localpath == null) {
                        if (text.equals("<br>")) {
                            document.add(Chunk.NEWLINE);
                        } else {
                            document.add(new Paragraph(text, setChineseFont_content()));
                        }
                    } else {

                        try {
                            Image image = Image.getInstance(localpath);

                            if (image == null) {
                                MyLog.e(TAG, "createPDF_itext" + " " + localpath + " not found");
                            } else {
                                // Usable height is the A4 height minus 75 points, and usable width
                                // is the A4 width minus 60, matching the 30-point side margins. If
                                // less than 40% of the page is used and the image fits below that,
                                // it keeps its size. If it does not fit, it is scaled by the
                                // smaller of the width-fit and remaining-height-fit ratios. Past
                                // 40%, it is fitted to a whole page instead, leaving the page
                                // break to iText.
                                double usedHeight = currentHeight(pdfWriter);
                                double pageH = PageSize.A4.getHeight() - 75;

                                float scaleWidth = 1;

                                //已使用高度 小于 页面高度百分之40
                                if (usedHeight < 0.4 * pageH) {

                                    //图片高度 大于 （A4页面高度 - 75 - 已使用高度）
                                    if (image.getPlainHeight() > PageSize.A4.getHeight() - 75 - currentHeight(pdfWriter)) {

                                        //既保持比例，又贴合页面剩余空间高宽 最小值
                                        scaleWidth = image.getPlainWidth();

                                        // A4 is 595×842 points. A 1070×1600 image with 100 points
                                        // used gives a width ratio of 535/1070 = 0.5 and a height
                                        // ratio of (767−100)/1600 ≈ 0.417, so the scale is 0.417.
                                        scaleWidth = (PageSize.A4.getWidth() - 60) / scaleWidth;

                                        float sacleHeight = image.getPlainHeight();

                                        sacleHeight = (PageSize.A4.getHeight() - 75 - currentHeight(pdfWriter)) / sacleHeight;

                                        if (scaleWidth > 1 && sacleHeight > 1) {
                                            scaleWidth = 1;
                                        } else {
                                            if (scaleWidth > sacleHeight) {
                                                scaleWidth = sacleHeight;
                                            }
                                        }

                                    } else {
                                        //page高度-已使用高度 > 图片高度
                                        scaleWidth = 1;
                                    }
                                } else {
                                    //页面对齐，长宽最小值缩放
                                    scaleWidth = image.getPlainWidth();

                                    // Whole-page fit: a 400×2000 image gives 535/400 ≈ 1.34 and
                                    // 767/2000 ≈ 0.38, so the smaller ratio, 0.38, is used; if
                                    // both ratios exceed 1, the image keeps its size.
                                    scaleWidth = (PageSize.A4.getWidth() - 60) / scaleWidth;
                                    float sacleHeight = image.getPlainHeight();
                                    sacleHeight = (PageSize.A4.getHeight() - 75) / sacleHeight;
                                    if (scaleWidth > 1 && sacleHeight > 1) {
                                        scaleWidth = 1;
                                    } else {
                                        if (scaleWidth > sacleHeight) {
                                            scaleWidth = sacleHeight;
                                        }
                                    }
                                }


                                MyLog.i(TAG, "createPDF_itext scale " + scaleWidth + ", before add currentHeight " + currentHeight(pdfWriter) + ", A4.getHeight " + PageSize.A4.getHeight());


                                // The same factor is applied to both sides, so the aspect ratio
                                // holds; the int cast truncates to whole points, for example 1070
                                // × 0.417 gives 446.
                                int bitmapW = (int) (image.getPlainWidth() * scaleWidth);
                                int bitmapH = (int) (image.getPlainHeight() * scaleWidth);

                                // scaleToFit fits the image inside that box while keeping its own
                                // ratio, so the box sets the final size.
                                image.scaleToFit(bitmapW, bitmapH);

                                image.setAlignment(Element.ALIGN_CENTER);
                                document.add(image);

                                MyLog.i(TAG, "createPDF_itext bitmapH " + bitmapH);
                                MyLog.i(TAG, "createPDF_itext scale " + scaleWidth + ", added img currentHeight " + currentHeight(pdfWriter));
                            }
                        } catch (IOException e) {
                            // 图片读取失败时跳过
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closing the document makes iText write the remaining page content and the file
            // trailer through the writer; the stream is then flushed and closed, and a dialog
            // shows the saved path.
            document.close();
            try {
                document.close();

                fileOutputStream.flush();

                fileOutputStream.close();

                new AlertDialog.Builder(ShowDiaryActivity.this)
                        .setTitle("")
                        .setMessage("文件已生成，存储路径：" + pdfpath)
                        .create()
                        .show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or writing the file returns null, which the menu handler
            // takes to mean that no file exists.
            return null;
        }

        return pdfpath;
    }


    /**
     * Reads iText's private currentHeight field, the vertical space already used on the current
     * page, by reflection. getPdfDocument is looked up on the writer's class, and currentHeight on
     * the returned document's class, and both are made accessible. ReflectiveOperationException is
     * thrown if either member is not declared on those classes.
     */
    public static float currentHeight(PdfWriter pdfWriter) throws ReflectiveOperationException {
        Method method = pdfWriter.getClass().getDeclaredMethod("getPdfDocument");
        method.setAccessible(true);
        Document document = (Document) method.invoke(pdfWriter);
        Field field = document.getClass().getDeclaredField("currentHeight");
        field.setAccessible(true);
        return (float) field.get(document);
    }


    void setMetadata(Document document, Diary diary) {
        String[] values;
        // The step count joins the line only when it is non-zero, placed between the weather and
        // the first tag, matching the on-screen strip.
        if (diary.get_step_number() == 0) {
            values = new String[]{diary.get_location_text(),
                    diary.get_weather(),
                    diary.get_tag_1(),
                    diary.get_tag_2(),
                    diary.get_tag_3()};
        } else {
            values = new String[]{diary.get_location_text(),
                    diary.get_weather(),
                    "步数：" + diary.get_step_number(),
                    diary.get_tag_1(),
                    diary.get_tag_2(),
                    diary.get_tag_3()};
        }

        try {

            // Phrase() gives a leading of 16, the metadata font's size, so wrapped lines do not
            // overlap.
            Phrase metadataPhrase = new Phrase();

            Font metadataFont = setChineseFont_metadata();

            // One white-background space chunk is reused as the separator: it is added once at the
            // start and again before each non-empty value. With a location and one tag, the line
            // reads as eight spaces, the location, four spaces, then the tag.
            Chunk space = new Chunk("    ", metadataFont);
            space.setBackground(BaseColor.WHITE);

            metadataPhrase.add(space);

            for (String value : values) {
                // Null or empty values are skipped, together with their separator; the grey
                // background behind the white text forms each tag.
                if (!TextUtils.isEmpty(value)) {
                    metadataPhrase.add(space);
                    //Create a chunk of text with the metadata font
                    Chunk textChunk = new Chunk(value, metadataFont);
                    //Set the background of the text
                    textChunk.setBackground(BaseColor.GRAY);
                    //Add the text chunk to a phrase
                    metadataPhrase.add(textChunk);
                }
            }
            document.add(metadataPhrase); // add metadata

        } catch (DocumentException ex) {
            // A DocumentException drops only the metadata line; the export goes on with the body.
            System.err.println(ex.getMessage());
        }
    }


    /**
     * 设置pdf文档的中文标题字体
     */
    public static Font setChineseFont_title() {
        // STSong-Light with the UniGB-UCS2-H encoding is one of iText's built-in Asian fonts; it
        // is referenced but not embedded, so it relies on iText's Asian font resources being
        // present. The method returns a new 24-point font, or null if creation throws.
        BaseFont cnFont = null;
        Font fontChinese = null;
        try {
            cnFont = BaseFont.createFont("STSong-Light",
                    "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese = new Font(cnFont, 24,
                    Font.NORMAL);
            return fontChinese;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 设置pdf文档的中文 subtitle字体
     */
    public static Font setChineseFont_subtitle() {
        // 16-point variant, used for the subtitle and the creation time; it returns null on
        // failure, like the title font.
        BaseFont cnFont = null;
        Font fontChinese = null;
        try {
            cnFont = BaseFont.createFont("STSong-Light",
                    "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese = new Font(cnFont, 16,
                    Font.NORMAL);
            return fontChinese;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 设置pdf文档的中文 metadata 字体
     */
    public static Font setChineseFont_metadata() {
        // Same 16-point base as the subtitle but coloured white, so the text stands out on the
        // grey chunk backgrounds in setMetadata.
        BaseFont cnFont = null;
        Font fontChinese = null;
        try {
            cnFont = BaseFont.createFont("STSong-Light",
                    "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese = new Font(cnFont, 16,
                    Font.NORMAL);
            fontChinese.setColor(BaseColor.WHITE);
            return fontChinese;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 设置pdf文档的中文 content 字体
     */
    public static Font setChineseFont_content() {
        // 20-point variant, used for every text paragraph of the body.
        BaseFont cnFont = null;
        Font fontChinese = null;
        try {
            cnFont = BaseFont.createFont("STSong-Light",
                    "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese = new Font(cnFont, 20,
                    Font.NORMAL);
            return fontChinese;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
