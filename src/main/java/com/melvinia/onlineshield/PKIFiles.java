/*
 * Holds the paths of a CA certificate, a client certificate and a client key. isValid checks that
 * each file exists and has between 1 and 65,536 bytes. Each getter reads its file through
 * Utils.readFile on first use and keeps the text.
 */
package com.melvinia.onlineshield;

import java.io.File;

public class PKIFiles {
    private static final long MAX_FILE_SIZE = 1024 * 64; // 64 kB

    private File mCaCertFile;
    private File mClientCertFile;
    private File mClientKeyFile;
    private String mCaCert;
    private String mClientCert;
    private String mClientKey;

    public PKIFiles(String ca, String clientCert, String clientKey) {
        mCaCertFile = new File(ca);
        mClientCertFile = new File(clientCert);
        mClientKeyFile = new File(clientKey);
    }

    public String getCaCert() {
        // Once the text is stored, later edits to the file are not seen. The getters do not call
        // isValid, so callers check validity themselves.
        if (mCaCert == null) {
            mCaCert = Utils.readFile(mCaCertFile);
        }
        return mCaCert;
    }

    public String getClientCert() {
        if (mClientCert == null) {
            mClientCert = Utils.readFile(mClientCertFile);
        }
        return mClientCert;
    }

    public String getClientKey() {
        if (mClientKey == null) {
            mClientKey = Utils.readFile(mClientKeyFile);
        }
        return mClientKey;
    }

    public boolean isValid() {
        return isValid(mCaCertFile) && isValid(mClientCertFile) && isValid(mClientKeyFile);
    }

    private boolean isValid(File file) {
        return file.exists() && file.length() > 0 && file.length() <= MAX_FILE_SIZE;
    }

}
