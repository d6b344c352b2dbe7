/*
 * onCreate reads the path, sets up the toolbar (its arrow closes the screen) and hands the path
 * and the page container to showPdf. showPdf renders every page in one pass on the main thread
 * during onCreate, before the screen first appears. Each page becomes its own full-width bitmap,
 * held by its own ImageView in the list.
 */
package com.dorvimex.riji;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF at the String extra "pdfpath" (written by ShowDiaryActivity just before) page by
 * page: each page is rendered with PdfRenderer into a bitmap of the screen width and put in an
 * ImageView of a vertical scroll list.
 */
public class PDFViewActivity extends AppCompatActivity {
    private static final String TAG = "PDFViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        String pdfpath = getIntent().getStringExtra("pdfpath");
        MyLog.i(TAG, "pdfpath " + pdfpath);

        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("PDF预览");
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

        LinearLayout pages = findViewById(R.id.pdf_pages);
        showPdf(pdfpath, pages);
    }

    private void showPdf(String pdfpath, LinearLayout pages) {
        int width = getResources().getDisplayMetrics().widthPixels;
        try {
            // If the file is missing or unreadable, an IOException is thrown here and the method
            // ends in the toast below with no pages added.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(pdfpath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            MyLog.i(TAG, "page count " + renderer.getPageCount());
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one page open at a time, so each page is closed after
                // rendering and before the next openPage.
                PdfRenderer.Page page = renderer.openPage(i);
                // The page keeps its aspect ratio at the screen width.
                int height = (int) ((long) width * page.getHeight() / page.getWidth());
                // Example: an A4 page of 595 x 842 points on a screen 1080 pixels wide gives 1080
                // * 842 / 595 = 1528 pixels. The product is computed as a long before the
                // division.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A PDF page has no background of its own.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView imageView = new ImageView(this);
                // With adjustViewBounds on and a WRAP_CONTENT height, the view takes the bitmap's
                // aspect ratio at the list's width.
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Leaves a gap of 10 pixels between pages.
                lp.bottomMargin = 10;
                pages.addView(imageView, lp);
            }
            renderer.close();
            fd.close();
        } catch (IOException e) {
            // Pages rendered before the error stay in the list.
            e.printStackTrace();
            CommonUtil.showToast(this, "无法打开PDF文件");
        }
    }
}
