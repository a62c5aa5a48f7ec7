/*
 * Runnable that calls queueItemService.queueEsSyncRedis only when MigraConfig's migra flag is
 * true.
 */
package com.calvizo.api.apione.queueitemstatus;

import com.calvizo.api.apione.service.impl.QueueItemServiceImpl;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.MigraConfig;

public class InitQueueThread implements Runnable {

	private static QueueItemServiceImpl queueItemService;
	private static MigraConfig migraConfig;
	static {
		queueItemService = SpringUtils.getBean(QueueItemServiceImpl.class);
		migraConfig = SpringUtils.getBean(MigraConfig.class);
	}
	@Override
	public void run() {
		if (migraConfig.getMigra()) {
			queueItemService.queueEsSyncRedis();
		}
	}

}
