/*
 * Orders process versions newest first, so the first element after sorting is the latest. Null
 * items and blank version codes go last. A leading v or V is dropped, and purely numeric dotted
 * codes come before any others. Non-numeric codes are ordered by publish time, newest first, with
 * missing times last. Numeric codes are compared segment by segment in descending order, and when
 * one is a prefix of the other the longer code comes first.
 */
package com.calvizo.rpa.utils;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.rpa.model.ProcessesVers;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程版本比较
 **/
public class ProcVerComparator implements Comparator<ProcessesVers> {
	private Log log = LogFactory.get(this.getClass());
	private static final String FLG_V_MIN = "v";
	private static final String FLG_V_MAX = "V";
	private static final String FLG_POINT = "\\.";

	@Override
	public int compare(ProcessesVers verOne, ProcessesVers verTwo) {
		if (null == verOne) {
			if (null == verTwo) {
				return 0;
			}
			return 1;
		}
		if (null == verTwo) {
			return -1;
		}
		// 版本编号
		String verCodeOne = verOne.getProcVer();
		String verCodeTwo = verTwo.getProcVer();
		if (StringUtils.isBlank(verCodeOne)) {
			if (StringUtils.isBlank(verCodeTwo)) {
				return 0;
			}
			return 1;
		}
		if (StringUtils.isBlank(verCodeTwo)) {
			return -1;
		}

		if (verCodeOne.startsWith(FLG_V_MIN) || verCodeOne.startsWith(FLG_V_MAX)) {
			verCodeOne = verCodeOne.substring(1);
		}
		if (verCodeTwo.startsWith(FLG_V_MIN) || verCodeTwo.startsWith(FLG_V_MAX)) {
			verCodeTwo = verCodeTwo.substring(1);
		}
		boolean numOne = this.isNumber(verCodeOne);
		boolean numTwo = this.isNumber(verCodeTwo);
		if (numOne != numTwo) {
			// Example: 1.2 against beta puts 1.2 first.
			return numOne ? -1 : 1;
		}
		if (!numOne) {
			// Every path in this block returns, so only numeric codes reach the segment split
			// below.
			Long timeOne = verOne.getPublishTime() == null ? null : verOne.getPublishTime().getTime();
			Long timeTwo = verTwo.getPublishTime() == null ? null : verTwo.getPublishTime().getTime();
			if (null == timeOne) {
				if (null == timeTwo) {
					return 0;
				}
				return 1;
			}
			if (null == timeTwo) {
				return -1;
			}
			if (timeOne.equals(timeTwo)) {
				return 0;
			}
			if (timeOne < timeTwo) {
				return 1;
			}
			if (timeOne > timeTwo) {
				return -1;
			}
		}
		String[] verOneArr = verCodeOne.split(FLG_POINT);
		String[] verTwoArr = verCodeTwo.split(FLG_POINT);
		Integer size = verOneArr.length;
		if (size > verTwoArr.length) {
			size = verTwoArr.length;
		}
		for (int index = 0; index < size; index++) {
			String oneVer = verOneArr[index];
			String twoVer = verTwoArr[index];
			int result = this.compareVer(oneVer, twoVer);
			if (result != 0) {
				return result;
			}
		}
		if (verOneArr.length == verTwoArr.length) {
			return 0;
		}
		// Example: 1.2.1 against 1.2 returns -1, putting 1.2.1 first.
		if (verOneArr.length > verTwoArr.length) {
			return -1;
		}
		return 1;
	}

	/**
	 * 验证是否为数字
	 *
	 * @return 是否为数字
	 */
	private boolean isNumber(String str) {
		// Dots are removed before matching, so 1..2 counts as numeric; its empty middle segment
		// then fails to parse in compareVer and sorts after any number.
		str = str.replace(".", "");
		if (str.matches("[0-9]+")) {
			return true;
		}
		return false;
	}

	/**
	 * 比较每一个版本号
	 */
	private int compareVer(String oneVer, String twoVer) {
		// A segment with a leading zero is read as a fraction: 05 becomes 0.05 and so ranks below
		// 5 and below 1.
		BigDecimal one = null, two = null;
		try {
			if (oneVer.startsWith("0")) {
				one = new BigDecimal("0." + oneVer);
			} else {
				one = new BigDecimal(oneVer);
			}
		} catch (Exception e) {
			log.debug(e);
			one = null;
		}

		try {
			if (twoVer.startsWith("0")) {
				two = new BigDecimal("0." + twoVer);
			} else {
				two = new BigDecimal(twoVer);
			}
		} catch (Exception e) {
			log.debug(e);
			two = null;
		}
		if (null == one) {
			if (null == two) {
				return 0;
			}
			return 1;
		}
		if (null == two) {
			return -1;
		}
		// Reversed operands give descending order: segments 10 and 9 return -1, so 1.10 comes
		// before 1.9.
		return two.compareTo(one);
	}
}
