// Stand-in for the LogReport crash-log library (com.wenming.library.upload.http.HttpReporter):
// keeps the settings MyApplication's crash-report method gives it; it sends nothing.
package com.wenming.library.upload.http;

import android.content.Context;

import com.wenming.library.upload.ILogUpload;

/**
 * The constructor ignores its Context and no field is ever read, so the stored settings never
 * reach a request.
 */
public class HttpReporter implements ILogUpload {
    private String url;
    private String fileParam;
    private String toParam;
    private String bodyParam;
    private String to;
    private String titleParam;

    public HttpReporter(Context context) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileParam(String fileParam) {
        this.fileParam = fileParam;
    }

    public void setToParam(String toParam) {
        this.toParam = toParam;
    }

    public void setBodyParam(String bodyParam) {
        this.bodyParam = bodyParam;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTitleParam(String titleParam) {
        this.titleParam = titleParam;
    }
}
