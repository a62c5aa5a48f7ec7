package com.calvizo.sys.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.vo.AlarmsVo;
import com.calvizo.sys.model.Alerts;

import java.util.List;

/**
 * Extends the MyBatis-Plus IService directly, not ISearchService. dataClearAlert takes its dates
 * as Strings, in a format the implementation decides.
 */
public interface AlertService  extends IService<Alerts> {

	/******
	 * @description 分页查询
	 */
	PageResult<Alerts> getPageDate(AlarmsVo taskVo);

	/****
	 * @description 更改通知信息状态
	 * @param ids
	 * @param lastModifierId
	 * @return
	 */
	int alertUpdate(Long[] ids, Long lastModifierId);

	/******
	 * @desc 所有告警类型
	 * @return
	 */
	List<String> alertType();

	/******
	 * @desc 清理信息
	 */
	void dataClearAlert(Boolean isSelect, Long clearAll, String startDate, String endDate);
}
