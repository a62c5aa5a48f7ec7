/*
 * An XXL-JOB handler that marks housekeepers "offline" when their last heartbeat is older than two
 * scheduling intervals of this same job. It works out the interval from the job's next two fire
 * times. For each stale housekeeper it resets the robot counts, and it marks each of its connected
 * client links and agent rows as unconnected and unmanaged. After each agent row changes, it
 * refreshes that agent in the robot API cache.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.HkClientRef;
import com.calvizo.rpa.model.HouseKeeper;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.HouseKeeperService;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HouseKeeperStatusTask extends BaseSchedule {
    private Log log = LogFactory.get(this.getClass());


    @Autowired
    private HouseKeeperService houseKeeperService;
    @Autowired
    private CdaAgentService cdaAgentService;
    @Autowired
    private RobotApiCache robotApiCache;
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;


    @XxlJob(value = "HouseKeeperStatusTask", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("HouseKeeperStatusTask start ........");
        Timestamp now = DateUtils.getTimestamp();
        //获取心跳时间间隔
        long time = 0L;

        Long jobId = XxlJobHelper.getJobId();
        // The interval comes from this job's own schedule: for a job firing every 30 seconds, time
        // is 30000 ms and the offline threshold below is 60000 ms.
        XxlJobInfo jobInfos = scheduleXxljobApi.getJobInfos(Math.toIntExact(jobId));
        // If the job info cannot be found, time stays 0, so any housekeeper whose last heartbeat
        // is earlier than now counts as stale.
        if (null != jobInfos) {
            List<Date> dates = DateUtils.fireNextTime(jobInfos);
            Date fireTime = dates.get(0);
            Date nextFirtTime = dates.get(1);
            time = nextFirtTime.getTime() - fireTime.getTime();
        }
        QueryWrapper<HouseKeeper> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("HK_STATUS", "ok");
        // Only housekeepers currently in status "ok" are checked, so one already marked offline is
        // not processed again.
        List<HouseKeeper> list = houseKeeperService.list(queryWrapper);
        if (null != list) {
            for (HouseKeeper houseKeeper : list) {
                Timestamp lastHeartTime = houseKeeper.getLastHeartTime();
                // A fresh object holding only the id and the changed fields makes updateById touch
                // just those columns.
                HouseKeeper keeper = new HouseKeeper();
                keeper.setId(houseKeeper.getId());
                //如果当前时间超过最后一次心跳时间的两个时间间隔
                if (now.getTime() - lastHeartTime.getTime() > 2 * time) {
                    keeper.setHkStatus("offline");
                    keeper.setModifyTime(now);
                    keeper.setConRobotNum(0L);
                    keeper.setUnConRobotNum(0L);
                    houseKeeperService.updateById(keeper);


                    List<HkClientRef> clientRefList = houseKeeperService.getHkClientById(houseKeeper.getId(), null);
                    if (!clientRefList.isEmpty()) {
                        for (HkClientRef clientRef : clientRefList) {
                            // Only links whose window status is the success code are switched to
                            // unconnected, and links in any other state are left as they are.
                            if (HkWinStatus.SUCC.getCode().equals(clientRef.getWinStatus())) {
                                clientRef.setUnderManagement(false);
                                clientRef.setWinStatus(HkWinStatus.UNCONN.getCode());
                                houseKeeperService.updateHkClient(clientRef);

                                //修改代理表中的数据
                                UpdateWrapper<CdaAgent> wrapper = new UpdateWrapper<>();
                                wrapper.eq("id", clientRef.getAgentId());
                                wrapper.set("WIN_STATUS", HkWinStatus.UNCONN.getCode());
                                wrapper.set("UNDER_MANAGERMENT", false);
                                wrapper.set("LAST_CONN_TIME", null);
                                wrapper.set("CONN_FAILE_MSG", null);
                                wrapper.set("MODIFY_TIME", new Timestamp(System.currentTimeMillis()));
                                cdaAgentService.update(null, wrapper);

                                //用最新的代理信息刷新缓存
                                CdaAgent cdaAgent = cdaAgentService.getById(clientRef.getAgentId());
                                String commToken = cdaAgent.getCommToken();
                                if (StringUtils.isNotBlank(commToken)) {
                                    robotApiCache.put(commToken, cdaAgent);
                                }

                            }
                        }
                    }

                }

            }
        }
        XxlJobHelper.handleSuccess("HouseKeeperStatusTask execute success ........");
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
