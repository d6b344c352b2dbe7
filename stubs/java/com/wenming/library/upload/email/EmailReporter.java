// Stand-in for the LogReport crash-log library (com.wenming.library.upload.email.EmailReporter):
// keeps the settings MyApplication's crash-report method gives it; it sends nothing.
package com.wenming.library.upload.email;

import android.content.Context;

import com.wenming.library.upload.ILogUpload;

public class EmailReporter implements ILogUpload {
    private String receiver;
    private String sender;
    private String sendPassword;
    private String smtpHost;
    private String port;

    public EmailReporter(Context context) {
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSendPassword(String sendPassword) {
        this.sendPassword = sendPassword;
    }

    public void setSMTPHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
