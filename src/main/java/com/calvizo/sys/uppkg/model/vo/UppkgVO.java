/*
 * Search input for both the package and job list queries, adding nothing.
 */
package com.calvizo.sys.uppkg.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

public class UppkgVO extends ISearchEntityVo {
}
