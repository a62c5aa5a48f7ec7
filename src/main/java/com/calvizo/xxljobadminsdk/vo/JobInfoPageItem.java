package com.calvizo.xxljobadminsdk.vo;

import com.calvizo.xxljobadminsdk.model.XxlJobInfo;

/**
 * One row of the admin's /jobinfo/pageList.
 */
public class JobInfoPageItem extends XxlJobInfo {
}
