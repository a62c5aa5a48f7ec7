/*
 * Holds one row of a return-on-investment list for a process in a department: run statistics,
 * monthly averages, labor and cost figures, and savings. EasyExcel annotations map nineteen fields
 * to spreadsheet columns 0 through 18 by explicit index. Six fields are marked ignored: the two
 * codes and the four Desc strings. Nothing is computed here; callers fill every value through
 * setters. equals, hashCode and toString cover all twenty-five fields and read them through the
 * getters, so they agree on what makes two rows the same.
 */
package com.calvizo.statistics.model.vo;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The implicit no-argument constructor leaves every field null except developCost and robotCost,
 * which start at 0 through their initializers.
 */
public class ReturnOnInvestmentListVo implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized identity stable when fields change. Without
     * it, Java derives one from the class shape, and rows serialized before any edit would then
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ignored by EasyExcel, so it is neither written as a column nor filled when a sheet is read.
     * It is kept next to procName, which is the exported column.
     */
    @ExcelIgnore
    private String procCode;

    /**
     * The explicit index fixes this as the first column whatever the field declaration order.
     * Exported fields use distinct indexes from 0 to 18, so a new column needs an unused index or
     * a shift of the later ones.
     */
    @ExcelProperty(value = "流程", index = 0)
    private String procName;

    /**
     * Treated like procCode: it stays on the row but is left out of the sheet, next to the
     * exported orgName at index 1.
     */
    @ExcelIgnore
    private String orgCode;

    @ExcelProperty(value = "部门", index = 1)
    private String orgName;


    /**
     * A boxed Long, so an unset value stays null rather than 0; equals and hashCode treat null as
     * a value distinct from any number.
     */
    @ExcelProperty(value = "运行天数", index = 2)
    private Long runDay;


    /**
     * The numeric total is what reaches the sheet. The paired Desc string below is ignored, so any
     * readable text set there never appears in an export.
     */
    @ExcelProperty(value = "运行总时长", index = 3)
    private BigDecimal runTimeSum;
    @ExcelIgnore
    private String runTimeSumDesc;

    @ExcelProperty(value = "运行次数", index = 4)
    private Long runCount;

    /**
     * Uses the same pairing as runTimeSum: the exported BigDecimal plus an ignored text field
     * holding a display form.
     */
    @ExcelProperty(value = "每日运行时长", index = 5)
    private BigDecimal runAvgDayTime;

    @ExcelIgnore
    private String runAvgDayTimeDesc;

    /**
     * Also paired with an ignored Desc string, like the two time fields above it.
     */
    @ExcelProperty(value = "单次平均运行时长", index = 6)
    private BigDecimal runAvgTime;
    @ExcelIgnore
    private String runAvgTimeDesc;

    @ExcelProperty(value = "时间间隔", index = 7)
    private Long timeInterval;

    /**
     * The three monthly averages are BigDecimal while runDay and runCount are Long, so fractional
     * values are kept exactly. Their scale is whatever the caller sets, and that scale matters to
     * equals.
     */
    @ExcelProperty(value = "平均每月运行天数", index = 8)
    private BigDecimal runDayAvgMonth;

    @ExcelProperty(value = "平均每月运行时长", index = 9)
    private BigDecimal runTimeAvgMonth;

    @ExcelProperty(value = "平均每月运行次数", index = 10)
    private BigDecimal runCountAvgMonth;


    /**
     * Paired with an ignored Desc string, like the run-time fields.
     */
    @ExcelProperty(value = "人工执行时长", index = 11)
    private BigDecimal artificialRunTime;
    @ExcelIgnore
    private String artificialRunTimeDesc;

    /**
     * laborCost is Long, and timeMultiple and the two cost fields below are Integer. These columns
     * therefore hold whole numbers only, unlike the BigDecimal savings columns.
     */
    @ExcelProperty(value = "月薪及管理成本", index = 12)
    private Long laborCost;

    @ExcelProperty(value = "人工执行时长倍率", index = 13)
    private Integer timeMultiple;

    /**
     * 研发成本
     */
    @ExcelProperty(value = "研发成本", index = 14)
    private Integer developCost =0;

    /**
     * 机器人成本
     */
    @ExcelProperty(value = "机器人成本", index = 15)
    private Integer robotCost =0;

    /**
     * The three savings figures are stored as given. Nothing in this class ties the monthly and
     * yearly values together, so they agree only if the caller sets them that way.
     */
    @ExcelProperty(value = "节省费用", index = 16)
    private BigDecimal costSavings;

    @ExcelProperty(value = "月节省费用", index = 17)
    private BigDecimal monthCostSavings;

    @ExcelProperty(value = "年节省费用", index = 18)
    private BigDecimal yearCostSavings;


    /**
     * Getters return field references directly; BigDecimal and String are immutable, so a caller
     * cannot alter the row through them. Every other method here reads fields through these
     * getters, so a subclass that overrides one also changes equality, hashing and text output.
     */
    public String getProcCode() {
        return this.procCode;
    }

    public String getProcName() {
        return this.procName;
    }

    public String getOrgCode() {
        return this.orgCode;
    }

    public String getOrgName() {
        return this.orgName;
    }

    public Long getRunDay() {
        return this.runDay;
    }

    public BigDecimal getRunTimeSum() {
        return this.runTimeSum;
    }

    public String getRunTimeSumDesc() {
        return this.runTimeSumDesc;
    }

    public Long getRunCount() {
        return this.runCount;
    }

    public BigDecimal getRunAvgDayTime() {
        return this.runAvgDayTime;
    }

    public String getRunAvgDayTimeDesc() {
        return this.runAvgDayTimeDesc;
    }

    public BigDecimal getRunAvgTime() {
        return this.runAvgTime;
    }

    public String getRunAvgTimeDesc() {
        return this.runAvgTimeDesc;
    }

    public Long getTimeInterval() {
        return this.timeInterval;
    }

    public BigDecimal getRunDayAvgMonth() {
        return this.runDayAvgMonth;
    }

    public BigDecimal getRunTimeAvgMonth() {
        return this.runTimeAvgMonth;
    }

    public BigDecimal getRunCountAvgMonth() {
        return this.runCountAvgMonth;
    }

    public BigDecimal getArtificialRunTime() {
        return this.artificialRunTime;
    }

    public String getArtificialRunTimeDesc() {
        return this.artificialRunTimeDesc;
    }

    public Long getLaborCost() {
        return this.laborCost;
    }

    public Integer getTimeMultiple() {
        return this.timeMultiple;
    }

    /**
     * Returns 0 on a fresh instance because of the field initializer, unlike the other numeric
     * getters, which return null until set.
     */
    public Integer getDevelopCost() {
        return this.developCost;
    }

    public Integer getRobotCost() {
        return this.robotCost;
    }

    public BigDecimal getCostSavings() {
        return this.costSavings;
    }

    public BigDecimal getMonthCostSavings() {
        return this.monthCostSavings;
    }

    public BigDecimal getYearCostSavings() {
        return this.yearCostSavings;
    }

    /**
     * Setters assign without validation; null is accepted for every field.
     */
    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setRunDay(Long runDay) {
        this.runDay = runDay;
    }

    public void setRunTimeSum(BigDecimal runTimeSum) {
        this.runTimeSum = runTimeSum;
    }

    public void setRunTimeSumDesc(String runTimeSumDesc) {
        this.runTimeSumDesc = runTimeSumDesc;
    }

    public void setRunCount(Long runCount) {
        this.runCount = runCount;
    }

    public void setRunAvgDayTime(BigDecimal runAvgDayTime) {
        this.runAvgDayTime = runAvgDayTime;
    }

    public void setRunAvgDayTimeDesc(String runAvgDayTimeDesc) {
        this.runAvgDayTimeDesc = runAvgDayTimeDesc;
    }

    public void setRunAvgTime(BigDecimal runAvgTime) {
        this.runAvgTime = runAvgTime;
    }

    public void setRunAvgTimeDesc(String runAvgTimeDesc) {
        this.runAvgTimeDesc = runAvgTimeDesc;
    }

    public void setTimeInterval(Long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setRunDayAvgMonth(BigDecimal runDayAvgMonth) {
        this.runDayAvgMonth = runDayAvgMonth;
    }

    public void setRunTimeAvgMonth(BigDecimal runTimeAvgMonth) {
        this.runTimeAvgMonth = runTimeAvgMonth;
    }

    public void setRunCountAvgMonth(BigDecimal runCountAvgMonth) {
        this.runCountAvgMonth = runCountAvgMonth;
    }

    public void setArtificialRunTime(BigDecimal artificialRunTime) {
        this.artificialRunTime = artificialRunTime;
    }

    public void setArtificialRunTimeDesc(String artificialRunTimeDesc) {
        this.artificialRunTimeDesc = artificialRunTimeDesc;
    }

    public void setLaborCost(Long laborCost) {
        this.laborCost = laborCost;
    }

    public void setTimeMultiple(Integer timeMultiple) {
        this.timeMultiple = timeMultiple;
    }

    /**
     * Passing null replaces the 0 default. After that getDevelopCost returns null, and hashCode's
     * contribution for this field changes from 0 to 43.
     */
    public void setDevelopCost(Integer developCost) {
        this.developCost = developCost;
    }

    /**
     * Behaves like setDevelopCost: null overrides the 0 default and changes both equality and
     * hashing for this field.
     */
    public void setRobotCost(Integer robotCost) {
        this.robotCost = robotCost;
    }

    public void setCostSavings(BigDecimal costSavings) {
        this.costSavings = costSavings;
    }

    public void setMonthCostSavings(BigDecimal monthCostSavings) {
        this.monthCostSavings = monthCostSavings;
    }

    public void setYearCostSavings(BigDecimal yearCostSavings) {
        this.yearCostSavings = yearCostSavings;
    }

    /**
     * Compares field by field and returns false at the first mismatch. Two nulls count as equal; a
     * null against a value does not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // instanceof also rejects null, so equals(null) returns false without a
        // NullPointerException.
        if (!(o instanceof ReturnOnInvestmentListVo)) return false;
        final ReturnOnInvestmentListVo other = (ReturnOnInvestmentListVo) o;
        // Asking the other object whether it accepts this one keeps equality symmetric when a
        // subclass overrides canEqual to reject plain instances of this class.
        if (!other.canEqual((Object) this)) return false;
        // The Long and Integer fields are checked first and the strings and decimals after. The
        // order only decides which mismatch ends the comparison early, never the result.
        final Object this$runDay = this.getRunDay();
        final Object other$runDay = other.getRunDay();
        if (this$runDay == null ? other$runDay != null : !this$runDay.equals(other$runDay)) return false;
        final Object this$runCount = this.getRunCount();
        final Object other$runCount = other.getRunCount();
        if (this$runCount == null ? other$runCount != null : !this$runCount.equals(other$runCount)) return false;
        final Object this$timeInterval = this.getTimeInterval();
        final Object other$timeInterval = other.getTimeInterval();
        if (this$timeInterval == null ? other$timeInterval != null : !this$timeInterval.equals(other$timeInterval))
            return false;
        final Object this$laborCost = this.getLaborCost();
        final Object other$laborCost = other.getLaborCost();
        if (this$laborCost == null ? other$laborCost != null : !this$laborCost.equals(other$laborCost)) return false;
        final Object this$timeMultiple = this.getTimeMultiple();
        final Object other$timeMultiple = other.getTimeMultiple();
        if (this$timeMultiple == null ? other$timeMultiple != null : !this$timeMultiple.equals(other$timeMultiple))
            return false;
        final Object this$developCost = this.getDevelopCost();
        final Object other$developCost = other.getDevelopCost();
        if (this$developCost == null ? other$developCost != null : !this$developCost.equals(other$developCost))
            return false;
        final Object this$robotCost = this.getRobotCost();
        final Object other$robotCost = other.getRobotCost();
        if (this$robotCost == null ? other$robotCost != null : !this$robotCost.equals(other$robotCost)) return false;
        final Object this$procCode = this.getProcCode();
        final Object other$procCode = other.getProcCode();
        if (this$procCode == null ? other$procCode != null : !this$procCode.equals(other$procCode)) return false;
        final Object this$procName = this.getProcName();
        final Object other$procName = other.getProcName();
        if (this$procName == null ? other$procName != null : !this$procName.equals(other$procName)) return false;
        final Object this$orgCode = this.getOrgCode();
        final Object other$orgCode = other.getOrgCode();
        if (this$orgCode == null ? other$orgCode != null : !this$orgCode.equals(other$orgCode)) return false;
        final Object this$orgName = this.getOrgName();
        final Object other$orgName = other.getOrgName();
        if (this$orgName == null ? other$orgName != null : !this$orgName.equals(other$orgName)) return false;
        // BigDecimal.equals compares scale as well as value, so 1.5 against 1.50 makes two rows
        // unequal. Callers that round to a common scale before setting values avoid these
        // mismatches.
        final Object this$runTimeSum = this.getRunTimeSum();
        final Object other$runTimeSum = other.getRunTimeSum();
        if (this$runTimeSum == null ? other$runTimeSum != null : !this$runTimeSum.equals(other$runTimeSum))
            return false;
        // The ignored Desc strings take part too, so two rows that export identical sheet rows can
        // still be unequal here.
        final Object this$runTimeSumDesc = this.getRunTimeSumDesc();
        final Object other$runTimeSumDesc = other.getRunTimeSumDesc();
        if (this$runTimeSumDesc == null ? other$runTimeSumDesc != null : !this$runTimeSumDesc.equals(other$runTimeSumDesc))
            return false;
        final Object this$runAvgDayTime = this.getRunAvgDayTime();
        final Object other$runAvgDayTime = other.getRunAvgDayTime();
        if (this$runAvgDayTime == null ? other$runAvgDayTime != null : !this$runAvgDayTime.equals(other$runAvgDayTime))
            return false;
        final Object this$runAvgDayTimeDesc = this.getRunAvgDayTimeDesc();
        final Object other$runAvgDayTimeDesc = other.getRunAvgDayTimeDesc();
        if (this$runAvgDayTimeDesc == null ? other$runAvgDayTimeDesc != null : !this$runAvgDayTimeDesc.equals(other$runAvgDayTimeDesc))
            return false;
        final Object this$runAvgTime = this.getRunAvgTime();
        final Object other$runAvgTime = other.getRunAvgTime();
        if (this$runAvgTime == null ? other$runAvgTime != null : !this$runAvgTime.equals(other$runAvgTime))
            return false;
        final Object this$runAvgTimeDesc = this.getRunAvgTimeDesc();
        final Object other$runAvgTimeDesc = other.getRunAvgTimeDesc();
        if (this$runAvgTimeDesc == null ? other$runAvgTimeDesc != null : !this$runAvgTimeDesc.equals(other$runAvgTimeDesc))
            return false;
        final Object this$runDayAvgMonth = this.getRunDayAvgMonth();
        final Object other$runDayAvgMonth = other.getRunDayAvgMonth();
        if (this$runDayAvgMonth == null ? other$runDayAvgMonth != null : !this$runDayAvgMonth.equals(other$runDayAvgMonth))
            return false;
        final Object this$runTimeAvgMonth = this.getRunTimeAvgMonth();
        final Object other$runTimeAvgMonth = other.getRunTimeAvgMonth();
        if (this$runTimeAvgMonth == null ? other$runTimeAvgMonth != null : !this$runTimeAvgMonth.equals(other$runTimeAvgMonth))
            return false;
        final Object this$runCountAvgMonth = this.getRunCountAvgMonth();
        final Object other$runCountAvgMonth = other.getRunCountAvgMonth();
        if (this$runCountAvgMonth == null ? other$runCountAvgMonth != null : !this$runCountAvgMonth.equals(other$runCountAvgMonth))
            return false;
        final Object this$artificialRunTime = this.getArtificialRunTime();
        final Object other$artificialRunTime = other.getArtificialRunTime();
        if (this$artificialRunTime == null ? other$artificialRunTime != null : !this$artificialRunTime.equals(other$artificialRunTime))
            return false;
        final Object this$artificialRunTimeDesc = this.getArtificialRunTimeDesc();
        final Object other$artificialRunTimeDesc = other.getArtificialRunTimeDesc();
        if (this$artificialRunTimeDesc == null ? other$artificialRunTimeDesc != null : !this$artificialRunTimeDesc.equals(other$artificialRunTimeDesc))
            return false;
        final Object this$costSavings = this.getCostSavings();
        final Object other$costSavings = other.getCostSavings();
        if (this$costSavings == null ? other$costSavings != null : !this$costSavings.equals(other$costSavings))
            return false;
        final Object this$monthCostSavings = this.getMonthCostSavings();
        final Object other$monthCostSavings = other.getMonthCostSavings();
        if (this$monthCostSavings == null ? other$monthCostSavings != null : !this$monthCostSavings.equals(other$monthCostSavings))
            return false;
        final Object this$yearCostSavings = this.getYearCostSavings();
        final Object other$yearCostSavings = other.getYearCostSavings();
        if (this$yearCostSavings == null ? other$yearCostSavings != null : !this$yearCostSavings.equals(other$yearCostSavings))
            return false;
        // Reached only when all twenty-five fields matched.
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type. equals consults
     * it on the other object, which keeps the relation symmetric across the hierarchy.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ReturnOnInvestmentListVo;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into result as result times 59 plus the field hash, using 43 for
        // null. With runDay and runCount both null, result goes from 1 to 102 to 6061. Int
        // arithmetic wraps silently on overflow, which only changes the hash value.
        final int PRIME = 59;
        int result = 1;
        final Object $runDay = this.getRunDay();
        result = result * PRIME + ($runDay == null ? 43 : $runDay.hashCode());
        final Object $runCount = this.getRunCount();
        result = result * PRIME + ($runCount == null ? 43 : $runCount.hashCode());
        final Object $timeInterval = this.getTimeInterval();
        result = result * PRIME + ($timeInterval == null ? 43 : $timeInterval.hashCode());
        final Object $laborCost = this.getLaborCost();
        result = result * PRIME + ($laborCost == null ? 43 : $laborCost.hashCode());
        final Object $timeMultiple = this.getTimeMultiple();
        result = result * PRIME + ($timeMultiple == null ? 43 : $timeMultiple.hashCode());
        // On a fresh instance developCost is Integer 0, whose hashCode is 0, so this step adds 0
        // rather than 43.
        final Object $developCost = this.getDevelopCost();
        result = result * PRIME + ($developCost == null ? 43 : $developCost.hashCode());
        final Object $robotCost = this.getRobotCost();
        result = result * PRIME + ($robotCost == null ? 43 : $robotCost.hashCode());
        final Object $procCode = this.getProcCode();
        result = result * PRIME + ($procCode == null ? 43 : $procCode.hashCode());
        final Object $procName = this.getProcName();
        result = result * PRIME + ($procName == null ? 43 : $procName.hashCode());
        final Object $orgCode = this.getOrgCode();
        result = result * PRIME + ($orgCode == null ? 43 : $orgCode.hashCode());
        final Object $orgName = this.getOrgName();
        result = result * PRIME + ($orgName == null ? 43 : $orgName.hashCode());
        final Object $runTimeSum = this.getRunTimeSum();
        // BigDecimal.hashCode also depends on scale, matching equals, so 1.5 and 1.50 generally
        // hash differently.
        result = result * PRIME + ($runTimeSum == null ? 43 : $runTimeSum.hashCode());
        final Object $runTimeSumDesc = this.getRunTimeSumDesc();
        result = result * PRIME + ($runTimeSumDesc == null ? 43 : $runTimeSumDesc.hashCode());
        final Object $runAvgDayTime = this.getRunAvgDayTime();
        result = result * PRIME + ($runAvgDayTime == null ? 43 : $runAvgDayTime.hashCode());
        final Object $runAvgDayTimeDesc = this.getRunAvgDayTimeDesc();
        result = result * PRIME + ($runAvgDayTimeDesc == null ? 43 : $runAvgDayTimeDesc.hashCode());
        final Object $runAvgTime = this.getRunAvgTime();
        result = result * PRIME + ($runAvgTime == null ? 43 : $runAvgTime.hashCode());
        final Object $runAvgTimeDesc = this.getRunAvgTimeDesc();
        result = result * PRIME + ($runAvgTimeDesc == null ? 43 : $runAvgTimeDesc.hashCode());
        final Object $runDayAvgMonth = this.getRunDayAvgMonth();
        result = result * PRIME + ($runDayAvgMonth == null ? 43 : $runDayAvgMonth.hashCode());
        final Object $runTimeAvgMonth = this.getRunTimeAvgMonth();
        result = result * PRIME + ($runTimeAvgMonth == null ? 43 : $runTimeAvgMonth.hashCode());
        final Object $runCountAvgMonth = this.getRunCountAvgMonth();
        result = result * PRIME + ($runCountAvgMonth == null ? 43 : $runCountAvgMonth.hashCode());
        final Object $artificialRunTime = this.getArtificialRunTime();
        result = result * PRIME + ($artificialRunTime == null ? 43 : $artificialRunTime.hashCode());
        final Object $artificialRunTimeDesc = this.getArtificialRunTimeDesc();
        result = result * PRIME + ($artificialRunTimeDesc == null ? 43 : $artificialRunTimeDesc.hashCode());
        final Object $costSavings = this.getCostSavings();
        result = result * PRIME + ($costSavings == null ? 43 : $costSavings.hashCode());
        final Object $monthCostSavings = this.getMonthCostSavings();
        result = result * PRIME + ($monthCostSavings == null ? 43 : $monthCostSavings.hashCode());
        final Object $yearCostSavings = this.getYearCostSavings();
        result = result * PRIME + ($yearCostSavings == null ? 43 : $yearCostSavings.hashCode());
        // The hash covers every field and all of them are mutable. A row changed after being used
        // as a HashMap key or HashSet element stays filed under its old hash and can no longer be
        // found.
        return result;
    }

    @Override
    public String toString() {
        // Lists all twenty-five fields in declaration order, including the ignored ones. Null
        // fields print as "null", and BigDecimal values use their own toString, which may show
        // scientific notation for some scales.
        return "ReturnOnInvestmentListVo(procCode=" + this.getProcCode() + ", procName=" + this.getProcName() + ", orgCode=" + this.getOrgCode() + ", orgName=" + this.getOrgName() + ", runDay=" + this.getRunDay() + ", runTimeSum=" + this.getRunTimeSum() + ", runTimeSumDesc=" + this.getRunTimeSumDesc() + ", runCount=" + this.getRunCount() + ", runAvgDayTime=" + this.getRunAvgDayTime() + ", runAvgDayTimeDesc=" + this.getRunAvgDayTimeDesc() + ", runAvgTime=" + this.getRunAvgTime() + ", runAvgTimeDesc=" + this.getRunAvgTimeDesc() + ", timeInterval=" + this.getTimeInterval() + ", runDayAvgMonth=" + this.getRunDayAvgMonth() + ", runTimeAvgMonth=" + this.getRunTimeAvgMonth() + ", runCountAvgMonth=" + this.getRunCountAvgMonth() + ", artificialRunTime=" + this.getArtificialRunTime() + ", artificialRunTimeDesc=" + this.getArtificialRunTimeDesc() + ", laborCost=" + this.getLaborCost() + ", timeMultiple=" + this.getTimeMultiple() + ", developCost=" + this.getDevelopCost() + ", robotCost=" + this.getRobotCost() + ", costSavings=" + this.getCostSavings() + ", monthCostSavings=" + this.getMonthCostSavings() + ", yearCostSavings=" + this.getYearCostSavings() + ")";
    }
}
