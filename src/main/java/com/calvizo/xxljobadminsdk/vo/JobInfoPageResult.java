/*
 * Page reply with its totals and rows; data starts as an empty list, so a reply with no data field
 * leaves it empty rather than null.
 */
package com.calvizo.xxljobadminsdk.vo;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The admin's /jobinfo/pageList reply.
 */
@Data
public class JobInfoPageResult {

    private int recordsTotal;
    private int recordsFiltered;
    private List<JobInfoPageItem> data = new ArrayList<>();
}
