/*
 * Orders signature nodes by name in natural order. The name is split into alternating runs of
 * non-digits and digits. Non-digit runs compare as strings and digit runs compare by numeric
 * value, so "file2" sorts before "file10". A null name sorts after every non-null one, and the
 * result is always -1, 0 or 1.
 */
package com.calvizo.signature;

import java.util.Comparator;

/**
 * 按名称比较签名节点：数字片段按数值比较，其余片段按字符串比较，null排在最后
 */
public class SignatureComparator implements Comparator<Signature.SignatureNode> {

    @Override
    public int compare(Signature.SignatureNode o1, Signature.SignatureNode o2) {
        String str1 = o1.name;
        String str2 = o2.name;
        // 如果两个字符串都是null
        if (str1 == null && str2 == null) {
            return 0;
        }

        // 置null值顺序
        if (str1 == null && str2 != null) {
            return 1;
        } else if (str1 != null && str2 == null) {
            return -1;
        }

        // 如果两个字符串的相等
        if (str1.equals(str2)) {
            return 0;
        }

        // 定义两个分区游标
        int index1 = 0;
        int index2 = 0;

        // 定义两个分区结束游标
        int n1Dis = 0;
        int n2Dis = 0;

        // 定义一个数字开始还是字符开始的标志
        boolean digitFlag = true;

        // 定义结果变量
        int digitResult = 0;

        // 定位各自开头非数字片段的结束位置
        while (n1Dis < str1.length() && !Character.isDigit(str1.charAt(n1Dis))) n1Dis++;
        while (n2Dis < str2.length() && !Character.isDigit(str2.charAt(n2Dis))) n2Dis++;

        // The first run compared is always a non-digit run. It may be empty, so a name starting
        // with a digit compares an empty prefix here and then goes on to its digits.
        digitResult = str1.substring(index1, n1Dis).compareTo(str2.substring(index2, n2Dis));
        // 逐个片段比较，直到出现差异
        while (digitResult == 0) {
            // 3.步进分区游标
            // 3.1游标前移
            index1 = n1Dis;
            index2 = n2Dis;
            // 3.2重定位n1和n2的数字与字符分隔位置的游标
            if (digitFlag) {
                // 如果当前是数字就定位[定位n直到到达底部或找到非数字]
                while (n1Dis < str1.length() && Character.isDigit(str1.charAt(n1Dis))) n1Dis++;
                while (n2Dis < str2.length() && Character.isDigit(str2.charAt(n2Dis))) n2Dis++;
                digitFlag = false;
                //4.处理都是正整数的情况
                if (index1 == str1.length() && index2 == str2.length()) {
                    // Both names are used up and every run compared equal, as with "a1" and "a01".
                    // Plain string order then breaks the tie: '1' > '0', so the result is
                    // positive.
                    digitResult = str1.compareTo(str2);
                    break;
                }
                // An empty digit run, where one name has no digits at this point, counts as the
                // shorter number and sorts first.
                digitResult = compareDigits(str1.substring(index1, n1Dis), str2.substring(index2, n2Dis));

            } else {
                // 如果当前是字符就定位[定义n直到到达底部或找到数字]
                while (n1Dis < str1.length() && !Character.isDigit(str1.charAt(n1Dis))) n1Dis++;
                while (n2Dis < str2.length() && !Character.isDigit(str2.charAt(n2Dis))) n2Dis++;
                digitFlag = true;
                // 5.处理字符探测情况
                digitResult = str1.substring(index1, n1Dis).compareTo(str2.substring(index2, n2Dis));
            }
        }

        // compareDigits can return a length difference such as 2, so only its sign is kept.
        if (digitResult > 0) {
            return 1;
        } else if (digitResult < 0) {
            return -1;
        } else {
            return digitResult;
        }
    }

    /**
     * Compares digit strings as numbers without parsing, so any length works. Leading zeros are
     * skipped but one digit is always kept. The longer remainder is larger, and equal lengths fall
     * back to character order. For example, "007" and "12" become "7" and "12", lengths 1 and 2,
     * giving -1.
     */
    private static int compareDigits(String a, String b) {
        int i = 0;
        while (i < a.length() - 1 && a.charAt(i) == '0') i++;
        int j = 0;
        while (j < b.length() - 1 && b.charAt(j) == '0') j++;
        int len = (a.length() - i) - (b.length() - j);
        if (len != 0) {
            return len;
        }
        return a.substring(i).compareTo(b.substring(j));
    }
}
