/*
 * Accepts, for commons-io file listing, any file whose name contains the session number; the
 * directory-and-name variant rejects every file.
 */
package com.calvizo.rapi.utils;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;

public class FbsFileFilter implements IOFileFilter {

    private String sessionNo;

    public FbsFileFilter(String sessionNo) {
        this.sessionNo = sessionNo;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().contains(sessionNo);
    }

    @Override
    public boolean accept(File file, String s) {
        return false;
    }
}
