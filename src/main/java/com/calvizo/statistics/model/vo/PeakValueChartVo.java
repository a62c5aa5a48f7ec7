/*
 * Serializable chart payload pairing a peak maximum with a list of PeakValueVo entries.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class PeakValueChartVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 峰值最大值
     */
    private Long maxValue;

    private List<PeakValueVo> peakValueVoList;
}
