/*
 * Robolectric tests for the diary reader and the PDF it exports. Each test builds a Diary in
 * memory, never stored, whose content mixes text with <img local> and <audio local> tags pointing
 * at real files written by png() and amr(). show() passes the diary in an intent and waits until
 * the rich-text container has split the content into the expected number of child views. The tests
 * then check order and chips, the picture viewer's Back handling, audio play and stop, and the
 * long-press save and share dialogs. They also parse the exported PDF with iText and open it in
 * PDFViewActivity, whose page rendering runs through the configured ShadowPdfRenderer.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.PDFViewActivity;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.host.ShadowPdfRenderer;
import com.dorvimex.riji.richtext.AudioPlayerView;
import com.dorvimex.riji.richtext.RichTextView;
import com.github.ielse.imagewatcher.ImageWatcher;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Reading a diary (ShowDiaryActivity) and its PDF (PDFViewActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class ShowDiaryActivityTest {

    @Before
    public void forgetFileProviderRoots() {
        AppHost.forgetFileProviderRoots();
    }

    // Writes an all-black w by h PNG into the app's external Pictures folder. The name comes from
    // nanoTime, so every call yields a new file, and the returned path goes into a local
    // attribute.
    private static String png(int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                System.nanoTime() + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    // Writes a small file starting with the AMR header text. It registers the file with
    // ShadowMediaPlayer as 1000 ms long with no preparation delay, so the player can prepare and
    // play it in the test.
    private static String amr() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), System.nanoTime() + ".amr");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("#!AMR\n".getBytes());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return f.getPath();
    }

    // The fixed times, step count and tag are what the chip and PDF assertions look for. The
    // content is the only part that differs between tests.
    private static Diary diary(String content) {
        Diary d = new Diary();
        d.set_title("标题一");
        d.set_subtitle("副标题");
        d.set_content(content);
        d.set_create_time(1600000000L);
        d.set_update_time(1600000100L);
        d.set_step_number(1234);
        d.set_tag_1("旅行");
        return d;
    }

    /** Opens the reader and waits until the content, split on the io scheduler, shows its children views. */
    private static ShowDiaryActivity show(Diary d, int children) throws Exception {
        // The diary travels as "diary" inside the "data" bundle. waitFor returning false, because
        // the child count was never reached, fails the test here rather than later.
        Bundle b = new Bundle();
        b.putSerializable("diary", d);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowDiaryActivity.class).putExtra("data", b);
        ShowDiaryActivity a = Robolectric.buildActivity(ShowDiaryActivity.class, i).setup().get();
        assertTrue(AppHost.waitFor(() -> content(a).getChildCount() == children));
        return a;
    }

    // The RichTextView's first child is the container that holds one view per content piece.
    private static ViewGroup content(ShowDiaryActivity a) {
        return (ViewGroup) ((RichTextView) a.findViewById(R.id.tv_diary_content)).getChildAt(0);
    }

    // Assumes the picture is the second piece. Its piece is a group whose first child is the
    // ImageView.
    private static ImageView picture(ShowDiaryActivity a) {
        return (ImageView) ((ViewGroup) content(a).getChildAt(1)).getChildAt(0);
    }

    // Triggers the export menu item, checks that PDFViewActivity is the next started activity, and
    // returns the file path it was given as "pdfpath".
    private static String pdf(ShowDiaryActivity a) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_diary_pdf));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("pdfpath");
    }

    @Test
    public void showsTitleContentInOrderAndChips() throws Exception {
        // Text, picture, audio, text give four pieces in that order: TextView, picture group,
        // AudioPlayerView, TextView.
        ShowDiaryActivity a = show(diary("开头<img local=\"" + png(20, 10) + "\"/><audio local=\"" + amr() + "\"/>结尾"), 4);
        assertEquals("标题一", ((TextView) a.findViewById(R.id.tv_diary_title)).getText().toString());
        assertEquals("副标题", ((TextView) a.findViewById(R.id.tv_diary_subtitle)).getText().toString());
        ViewGroup c = content(a);
        assertEquals(4, c.getChildCount());
        assertEquals("开头", ((TextView) c.getChildAt(0)).getText().toString());
        assertNotNull(picture(a));
        assertTrue(c.getChildAt(2) instanceof AudioPlayerView);
        assertEquals("结尾", ((TextView) c.getChildAt(3)).getText().toString());
        // The chips start with the creation and update times. The step count and the tag can be
        // anywhere after them.
        ViewGroup chips = a.findViewById(R.id.diary_more);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            texts.add(((TextView) chips.getChildAt(i)).getText().toString());
        }
        assertTrue(texts.toString(), texts.get(0).startsWith("创建于"));
        assertTrue(texts.toString(), texts.get(1).startsWith("更新于"));
        assertTrue(texts.toString(), texts.contains("步数：1234") && texts.contains("旅行"));
    }

    @Test
    public void backClosesOnlyThePictureViewer() throws Exception {
        // With an image as the only content, the picture group is child 0.
        ShowDiaryActivity a = show(diary("<img local=\"" + png(20, 10) + "\"/>"), 1);
        ((ViewGroup) content(a).getChildAt(0)).getChildAt(0).performClick();
        // The image viewer is added as the last child of the activity's content root while it is
        // open.
        ViewGroup root = a.findViewById(android.R.id.content);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageWatcher);
        // The first Back only closes the viewer and the activity keeps running; the second Back
        // finishes it.
        a.onBackPressed();
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof ImageWatcher);
        assertFalse("the viewer took the Back press", a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void audioTapPlaysAndTapAgainStops() throws Exception {
        // Playback only works because amr() registered the file with ShadowMediaPlayer. Each tap
        // toggles playback and shows its own toast.
        ShowDiaryActivity a = show(diary("<audio local=\"" + amr() + "\"/>"), 1);
        AudioPlayerView player = (AudioPlayerView) content(a).getChildAt(0);
        player.performClick();
        assertTrue(player.isPlaying());
        assertEquals("播放音频...", ShadowToast.getTextOfLatestToast());
        player.performClick();
        assertFalse(player.isPlaying());
        assertEquals("停止播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSavesOrSharesPictureAndAudio() throws Exception {
        // "x", picture, audio give three pieces, so the audio view is child 2.
        ShowDiaryActivity a = show(diary("x<img local=\"" + png(20, 10) + "\"/><audio local=\"" + amr() + "\"/>"), 3);
        picture(a).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 0 of the audio dialog saves a copy. The toast reports a path under Podcasts/ that
        // keeps the .amr extension.
        content(a).getChildAt(2).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("音频", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("已保存至： Podcasts/") && toast.endsWith(".amr"));
    }

    @Test
    public void pdfHoldsTheDiaryAndOpensInTheViewer() throws Exception {
        // The <br> is rendered in place, so text, picture and text give three pieces. The whole
        // diary, title, step chip and second paragraph included, must fit on one PDF page.
        ShowDiaryActivity a = show(diary("第一段正文<br>第二段正文<img local=\"" + png(40, 30) + "\"/>"), 3);
        String path = pdf(a);
        PdfReader reader = new PdfReader(path);
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(text, text.contains("标题一") && text.contains("步数：1234") && text.contains("第二段正文"));
        assertEquals(1, reader.getNumberOfPages());
        reader.close();

        // Opening the exported file in the viewer yields one page view, matching the single page
        // read by iText.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PDFViewActivity.class).putExtra("pdfpath", path);
        PDFViewActivity viewer = Robolectric.buildActivity(PDFViewActivity.class, i).setup().get();
        assertEquals(1, ((LinearLayout) viewer.findViewById(R.id.pdf_pages)).getChildCount());
    }

    /** A picture near the top of the page keeps the full usable width (595 - 60 pt). */
    @Test
    public void pdfPictureUsesTheFullPageWidth() throws Exception {
        // A 1000 by 1100 px picture is wider than the page, so it is scaled to the 535 pt usable
        // width. The tolerance of 1.5 pt allows for rounding.
        ShowDiaryActivity a = show(diary("<img local=\"" + png(1000, 1100) + "\"/>"), 1);
        assertEquals(535f, pdfImageWidth(pdf(a)), 1.5f);
    }

    // Parses page 1 and keeps entry I11 of the image's transformation matrix, which for an
    // unrotated image is its drawn width in points. It returns 0 when the page has no image, and
    // the last image's width when there are several.
    static float pdfImageWidth(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        // A one-element array because the anonymous listener can only capture effectively final
        // locals.
        final float[] width = {0};
        new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
            public void beginTextBlock() { }
            public void renderText(TextRenderInfo info) { }
            public void endTextBlock() { }
            public void renderImage(ImageRenderInfo info) {
                width[0] = info.getImageCTM().get(Matrix.I11);
            }
        });
        reader.close();
        return width[0];
    }
}
