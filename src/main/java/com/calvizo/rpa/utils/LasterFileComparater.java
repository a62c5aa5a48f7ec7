/*
 * Sorts shared files in ascending order of their creation time; a null creation time on the first
 * argument throws NullPointerException.
 */
package com.calvizo.rpa.utils;

import com.calvizo.oapi.oapitwo.model.OapiSharefileV2;

import java.util.Comparator;

public class LasterFileComparater implements Comparator<OapiSharefileV2> {

    @Override
    public int compare(OapiSharefileV2 object1, OapiSharefileV2 object2) {
        return object1.getCreateTime().compareTo(object2.getCreateTime());
    }
}
