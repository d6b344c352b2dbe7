// Stand-in for the LogReport crash-log library: the common type of its upload targets
// (EmailReporter, HttpReporter) as LogReport.setUploadType takes them.
package com.wenming.library.upload;

public interface ILogUpload {
}
