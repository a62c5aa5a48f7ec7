/*
 * Turns a logged-in user's authorized org codes, plus the user's own org code, into one pattern
 * string, and returns "[0-9]*" for the user named admin. parseAuthDepts anchors each code with ^
 * and parseAuthDept does not; both join the codes with |.
 */
package com.calvizo.common.mybatisInterceptor;

import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.List;

public class AuthUtils {

    public static String parseAuthDepts(UserDetailsVo tokenUser){
        if("admin".equals(tokenUser.getUserName())){
            return "[0-9]*";
        }

        // The codes are copied into a new list, so adding the user's own org code below leaves the
        // token's list unchanged.
        List<String> depts = null == tokenUser.getAuthOrgCodes() ? null : new ArrayList<String>(tokenUser.getAuthOrgCodes());
        if (null == depts) {
            depts = new ArrayList<String>();
        }

        OrgDef orgDef = tokenUser.getOrgDef();
        if (null != orgDef) {
            depts.add(orgDef.getOrgCode());
        }

        StringBuilder str = new StringBuilder();
        for (String string : depts) {
            str.append("^" + string + "|");
        }
        // Drops the trailing |. For example, [A1, B2] plus org C3 gives ^A1|^B2|^C3. With no codes
        // at all the builder is empty and substring(0, -1) throws.
        return str.substring(0, str.length() - 1);
    }

    public static String parseAuthDept(UserDetailsVo tokenUser){
        if("admin".equals(tokenUser.getUserName())){
            return "[0-9]*";
        }

        List<String> depts = null == tokenUser.getAuthOrgCodes() ? null : new ArrayList<String>(tokenUser.getAuthOrgCodes());
        if (null == depts) {
            depts = new ArrayList<String>();
        }

        OrgDef orgDef = tokenUser.getOrgDef();
        if (null != orgDef) {
            depts.add(orgDef.getOrgCode());
        }

        StringBuilder str = new StringBuilder();
        for (String string : depts) {
            str.append(string+"|");
        }
        return str.substring(0, str.length() - 1);
    }

}
