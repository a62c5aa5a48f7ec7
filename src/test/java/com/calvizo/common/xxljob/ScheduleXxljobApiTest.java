/*
 * Drives ScheduleXxljobApi and XxlJobService against a running xxl-job admin. A schedule is saved,
 * updated, stopped and deleted, and a job is triggered into an executor started in this JVM. Both
 * objects are built with new, so the constructor injects settings read from application.yml by
 * reflection. Handler runs reach the test thread through the static RUNS queue, which the handler
 * fills and the trigger test polls.
 */
package com.calvizo.common.xxljob;

import com.calvizo.common.exception.ISearchException;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.calvizo.xxljobadminsdk.service.XxlJobService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.executor.impl.XxlJobSimpleExecutor;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.util.NetUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.YamlProcessor;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against the xxl-job admin stand-in (stubs/xxl-job-admin), at the address application.yml names.
 */
class ScheduleXxljobApiTest {

    /**
     * Loaded once per class; each key absent from the file falls back to the default given to
     * getProperty.
     */
    static final Properties CONF = conf();
    /**
     * Static so the handler instance the executor calls and the test method share one queue.
     */
    static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

    final XxlJobService service = new XxlJobService();
    final ScheduleXxljobApi api = new ScheduleXxljobApi();

    ScheduleXxljobApiTest() {
        ReflectionTestUtils.setField(service, "addresses", CONF.getProperty("xxl.job.admin.addresses", "http://127.0.0.1:8180/xxl-job-admin"));
        ReflectionTestUtils.setField(service, "username", CONF.getProperty("xxl.job.admin.username", "admin"));
        ReflectionTestUtils.setField(service, "password", CONF.getProperty("xxl.job.admin.password", "123456"));
        // The api is wired to this configured service, so both tests talk to the same admin.
        ReflectionTestUtils.setField(api, "xxlJobService", service);
        ReflectionTestUtils.setField(api, "appname", CONF.getProperty("xxl.job.executor.appname", "calvizo-executor"));
    }

    @Test
    void scheduleIsSavedStoppedAndDeletedInTheAdmin() {
        RpaProcessSchedule schedule = new RpaProcessSchedule();
        schedule.setId(991L);
        schedule.setSchName("nightly report");
        schedule.setScheduleExpre("0 0 1 * * ?");
        schedule.setStatus(0);
        // There is no jobInfoId yet, so the call creates a job and returns its new id.
        Integer id = api.saveOrUpdateXxljobInfo(schedule);

        XxlJobInfo job = api.getJobInfos(id);
        assertEquals("RpaCronJob", job.getExecutorHandler());
        // The executor parameter carries the schedule id as JSON for the RpaCronJob handler;
        // status 0 on the schedule is expected to give trigger status 1.
        assertEquals("{\"rpaScheduleId\":991}", job.getExecutorParam());
        assertEquals(1, job.getTriggerStatus());

        // With jobInfoId set, the same call updates that job and returns the same id.
        schedule.setJobInfoId(id);
        schedule.setScheduleExpre("0 0 2 * * ?");
        assertEquals(id, api.saveOrUpdateXxljobInfo(schedule));
        assertEquals("0 0 2 * * ?", api.getJobInfos(id).getScheduleConf());

        // stop sets trigger status 0; after delete, getJobInfos returns null and starting that id
        // throws ISearchException.
        api.stopXxljobInfo(id);
        assertEquals(0, api.getJobInfos(id).getTriggerStatus());
        api.delXxljobInfo(id);
        assertNull(api.getJobInfos(id));
        assertThrows(ISearchException.class, () -> service.start(id));
    }

    @Test
    void triggerRunsTheNamedHandlerInTheExecutor() throws Exception {
        // xxl-job-core keeps its executor in static state, one per JVM: this one is left to end with the JVM
        XxlJobSimpleExecutor executor = new XxlJobSimpleExecutor();
        executor.setAdminAddresses(CONF.getProperty("xxl.job.admin.addresses", "http://127.0.0.1:8180/xxl-job-admin"));
        executor.setAccessToken(CONF.getProperty("xxl.job.accessToken", ""));
        executor.setAppname("calvizo-test");
        executor.setIp("127.0.0.1");
        // findAvailablePort searches upward from 9998, so a busy port does not block the executor.
        executor.setPort(NetUtil.findAvailablePort(9998));
        executor.setLogPath("target/xxl-job-test");
        // TestHandler is registered under its @XxlJob name, which the job's executorHandler must
        // match.
        executor.setXxlJobBeanList(List.of(new TestHandler()));
        executor.start();

        XxlJobInfo job = new XxlJobInfo();
        // findOrAddGroup returns the group id for the test app name, creating the group when
        // needed.
        job.setJobGroup(service.findOrAddGroup("calvizo-test"));
        job.setJobDesc("test");
        job.setAuthor("test");
        job.setScheduleConf("0 0 1 * * ?");
        job.setExecutorHandler("calvizoTestHandler");
        int id = service.add(job);
        String ran = null;
        // Registration with the admin happens in the background, so the trigger is retried up to
        // ten times with one-second polls, about ten seconds at most.
        for (int i = 0; i < 10 && ran == null; i++) { // until the executor has registered
            service.trigger(id, "{\"n\":1}");
            ran = RUNS.poll(1, TimeUnit.SECONDS);
        }
        // The job is removed before the assertion, so a failed run does not leave it in the admin.
        service.remove(id);
        assertEquals("{\"n\":1}", ran);
    }

    public static class TestHandler {
        @XxlJob("calvizoTestHandler")
        public void run() {
            // getJobParam returns the parameter of the current trigger, here {"n":1}.
            RUNS.add(XxlJobHelper.getJobParam());
        }
    }

    static Properties conf() {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new ClassPathResource("application.yml"));
        // OVERRIDE_AND_IGNORE lets later YAML documents override earlier ones and skips a resource
        // that cannot be found instead of throwing.
        yaml.setResolutionMethod(YamlProcessor.ResolutionMethod.OVERRIDE_AND_IGNORE);
        return yaml.getObject();
    }
}
