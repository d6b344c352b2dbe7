/*
 * Drives ExportActivity under Robolectric against diaries written straight through DiaryDao,
 * checking which diaries the screen lists, the PDF it writes and the share chooser it starts. Each
 * test seeds rows with add, then builds the screen with start, which also gives the first list
 * load 200 ms to finish. It then acts on views by id and reads results back from the RecyclerView
 * adapter, the latest alert dialog or the PDF read with iText. export joins the two halves: it
 * clicks export, waits for the success dialog and cuts the file path out of its message so a test
 * can open the PDF.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Export of diaries chosen by date range to one PDF (ExportActivity). */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * Create times are in seconds, so NOW is whole seconds since the epoch, fixed when the class
     * loads, and DAY is 86,400 seconds; NOW - 3 * DAY is therefore three days before the run.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long DAY = 24 * 3600;

    /**
     * Inserts go through the Robolectric application context, and the tests rely on the activity
     * finding exactly these rows.
     */
    private final DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());

    @Before
    public void forgetFileProviderRoots() {
        // Runs before every test, so no test starts with FileProvider roots that an earlier test
        // left in AppHost.
        AppHost.forgetFileProviderRoots();
    }

    private void add(String title, String content, long createTime) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content(content);
        // Create and update time get the same second, so either field places the diary in the same
        // date range.
        d.set_create_time(createTime);
        d.set_update_time(createTime);
        d.set_local_id(dao.insertDiary(d));
    }

    private static ExportActivity start() throws Exception {
        ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // setup() has already run the activity through create, start and resume; the 200 ms run
        // lets the list load that this starts finish before a test counts adapter rows.
        AppHost.run(200);
        return a;
    }

    private static RecyclerView list(ExportActivity a) {
        return a.findViewById(R.id.rv_list_export);
    }

    /** Exports, and returns the path the success dialog names. */
    private static String export(ExportActivity a) throws Exception {
        a.findViewById(R.id.exportAction).performClick();
        // Export finishes off the main thread, so the dialog is polled for rather than read right
        // after the click.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("文件已生成，存储路径："));
        // The message is the fixed prefix followed directly by the path, so the substring keeps
        // only the path; the assertion above prints the whole message if the prefix differs.
        return message.substring("文件已生成，存储路径：".length());
    }

    @Test
    public void exportsTheChosenDiariesToOnePdfAndSharesIt() throws Exception {
        add("第一篇", "一的正文", NOW - 3 * DAY);
        add("第二篇", "二的正文<br>第二行", NOW - 2 * DAY);
        add("不要的", "不要", NOW - DAY);
        // Only the first three fall in the default range; the 30-day-old diary is left out, which
        // is why the list starts with 3 rows.
        add("太早的", "早", NOW - 30 * DAY);
        ExportActivity a = start();
        assertEquals(3, list(a).getAdapter().getItemCount());
        // Row 0 is the newest diary (NOW - DAY, the unwanted one); its noexport button removes it
        // from the list, leaving 2 rows and a count label of 2.
        AppHost.row(list(a), 0).findViewById(R.id.noexport).performClick();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("2条日记", ((TextView) a.findViewById(R.id.rijinumber)).getText().toString());

        String path = export(a);
        PdfReader reader = new PdfReader(path);
        // One page per diary, newest first: page 1 is the diary from two days ago, whose <br>
        // becomes a second line the extractor finds, and page 2 is the one from three days ago.
        assertEquals(2, reader.getNumberOfPages());
        String first = PdfTextExtractor.getTextFromPage(reader, 1);
        String second = PdfTextExtractor.getTextFromPage(reader, 2);
        reader.close();
        assertTrue(first, first.contains("第二篇") && first.contains("第二行"));
        assertTrue(second, second.contains("第一篇") && second.contains("一的正文"));
        assertFalse(first + second, (first + second).contains("不要"));

        // After writing the file the activity starts a chooser whose wrapped send intent carries
        // the PDF as its stream, with a URI ending in the file's name.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(path).getName()));
    }

    @Test
    public void dateRangeChoosesTheDiariesAndAReversedRangeIsRefused() throws Exception {
        add("近", "正文", NOW - DAY);
        add("远", "正文", NOW - 30 * DAY);
        ExportActivity a = start();
        // Only the diary from a day ago is in the default range; moving the start date to
        // 2000-01-01 and searching brings in the 30-day-old one as well.
        assertEquals(1, list(a).getAdapter().getItemCount());
        TextView from = a.findViewById(R.id.datefrom);
        from.setText("2000-01-01");
        a.findViewById(R.id.search).performClick();
        assertEquals(2, list(a).getAdapter().getItemCount());

        // A start date after the end date is refused with a dialog, and the list keeps the 2 rows
        // from the last accepted search.
        from.setText("2100-01-01");
        a.findViewById(R.id.search).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("结束日期 "));
        assertEquals(2, list(a).getAdapter().getItemCount());
    }

    /** A picture near the top of a page keeps the full usable width (595 - 60 pt). */
    @Test
    public void pdfPictureUsesTheFullPageWidth() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tall.png");
        png.getParentFile().mkdirs();
        // A blank 1000 x 1100 picture, taller than it is wide.
        ImageIO.write(new BufferedImage(1000, 1100, BufferedImage.TYPE_INT_RGB), "png", png);
        // The diary content places the picture through an img tag whose local attribute is the
        // file path.
        add("图", "<img local=\"" + png.getPath() + "\"/>", NOW - DAY);
        ExportActivity a = start();
        // The width is read with ShowDiaryActivityTest's helper and may differ from 535 pt by up
        // to 1.5 pt.
        assertEquals(535f, ShowDiaryActivityTest.pdfImageWidth(export(a)), 1.5f);
    }

    /** The export runs beside the screen, so its progress shows while it is still writing. */
    @Test
    public void progressShowsWhileTheExportRuns() throws Exception {
        StringBuilder content = new StringBuilder();
        // 400 paragraphs joined by <br> make the export take long enough to be caught part way
        // through.
        for (int i = 1; i <= 400; i++) {
            content.append("第").append(i).append("段<br>");
        }
        add("长篇", content.toString(), NOW - DAY);
        ExportActivity a = start();
        ProgressBar bar = a.findViewById(R.id.progress);
        a.findViewById(R.id.exportAction).performClick();
        // The bar must show a value strictly between 0 and 100 while no dialog exists yet, which
        // proves it moves during the export and not only at its end.
        assertTrue(AppHost.waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 100
                && ShadowAlertDialog.getLatestAlertDialog() == null));

        // The export button becomes clickable again only when the export ends; the bar then reads
        // 100.
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.exportAction).isClickable()));
        assertEquals(100, bar.getProgress());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        PdfReader reader = new PdfReader(message.substring("文件已生成，存储路径：".length()));
        // The last page must hold the last paragraph, so nothing at the end of a long diary is
        // dropped.
        String text = PdfTextExtractor.getTextFromPage(reader, reader.getNumberOfPages());
        reader.close();
        assertTrue(text, text.contains("第400段"));
    }

    /** A long press on a row asks to delete it and opens nothing. */
    @Test
    public void longPressAsksToDeleteAndOpensNoDiary() throws Exception {
        add("长按", "正文", NOW - DAY);
        ExportActivity a = start();
        // AppHost.hold keeps the row's main view pressed past the long-press time.
        AppHost.hold(AppHost.row(list(a), 0).findViewById(R.id.main));

        assertEquals("确定删除日记？日记标题: 长按",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
