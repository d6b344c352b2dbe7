// Host stand-in for android.graphics.pdf.PdfRenderer (and its Page) under Robolectric, whose SDK 35
// PdfRenderer needs the device's native PDF library (PdfProcessor) and cannot open a file here.
// Test-only (a test source root): the page count and page sizes are read with iText's PdfReader
// from the descriptor's file; Page.render draws nothing, so the caller's bitmap stays as it was.
package com.dorvimex.riji.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private Rectangle[] pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PdfReader reader = new PdfReader(new FileInputStream(input.getFileDescriptor()));
        pages = new Rectangle[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = reader.getPageSize(i + 1);
        }
        reader.close();
    }

    @Implementation
    protected int getPageCount() {
        return pages.length;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages.length) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Unlike the real openPage, which throws IllegalStateException while another page is still
        // open, this one never checks, and ShadowPage.close is empty too.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Does nothing, so the descriptor stays open and later calls keep working, whereas the real
     * PdfRenderer.close closes the descriptor and then rejects further use with
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private Rectangle size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages[index];
        }

        @Implementation
        protected int getWidth() {
            return (int) size.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) size.getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
