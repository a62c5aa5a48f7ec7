/*
 * Does the three parts of setting up a tenant: running schema SQL, inserting seed rows, and
 * creating per-tenant Elasticsearch indexes. Each part is an @Async method on simpleTaskExecutor
 * that returns a Future<Boolean>, so a caller can start all three and then wait on them. SQL comes
 * from .ini files on the classpath. Its placeholders are filled with tenant data and with IDs read
 * back through RpaJobMapper, and initSql runs it as raw text. The seed and index steps first check
 * for existing rows or indexes and skip what is already there.
 */
package com.calvizo.sys.tanent.service.impl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.io.resource.Resource;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.elastic.ElasticRestHignLevelClient;
import com.calvizo.common.enums.ElasticAliasEnum;
import com.calvizo.common.enums.ElasticTypeFileEnum;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.sauth.model.Role;
import com.calvizo.sys.model.vo.CreateSqlVo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AsyncExecutorIniTenant {

    protected Log log = LogFactory.get(this.getClass());

    @Autowired
    private RpaJobMapper rpaJobMapper;

    /**
     * 租户初始化ddl
     */
    @Async("simpleTaskExecutor")
    @Transactional
    public Future<Boolean> initDDL(String tenantId) {
        // The DDL script receives the tenant ID unquoted for {tenantId}, while the DML paths pass
        // it in single quotes, e.g. acme versus 'acme'.
        String sql = getIniResourec("sql/ddl.ini");
        initSql(sql, tenantId);
        return new AsyncResult<Boolean>(true);
    }

    /**
     * 租户初始化dml
     */
    @Async("simpleTaskExecutor")
    @Transactional
    public Future<Boolean> initDML(String tenantId) {
        initDMLTransactionl(tenantId);
        return new AsyncResult<Boolean>(true);
    }

    @Async("simpleTaskExecutor")
    public Future<Boolean> initElastic(String tenantId) {
        try {
            long start = System.currentTimeMillis();
            RestHighLevelClient client = ElasticRestHignLevelClient.buildClient();
            // Indexes are created one after another; the first failure stops the rest, and indexes
            // already created stay in place.
            createIndex(ElasticTypeFileEnum.DATA_ACCESS_INDEX.getCode(), tenantId, client);
            createIndex(ElasticTypeFileEnum.QUEUE_ITEM_INDEX.getCode(), tenantId, client);
            createIndex(ElasticTypeFileEnum.REP_LOG_INDEX.getCode(), tenantId, client);
            createIndex(ElasticTypeFileEnum.UEBA_LOG_INDEX.getCode(), tenantId, client);
            long end = System.currentTimeMillis();
            // Elapsed time is logged in whole seconds because the millisecond difference is
            // integer-divided by 1000, e.g. 2500 ms logs as 2.
            log.info("总共耗时" + ((end - start) / 1000) + "秒");
        } catch (Exception e) {
            // Any failure is reported as a false result rather than thrown, and the caller turns
            // that result into TENANT_ELASTIC_FAIL.
            log.error("租户管理：elastic索引初始化失败：" + e);
            return new AsyncResult<Boolean>(false);
        }
        return new AsyncResult<Boolean>(true);
    }

    @Transactional
    public void initDMLTransactionl(String tenantId) {

        //角色放在最上面
        String roleSql = getIniResourec("sql/role_dml.ini");
        // Quoted form of the ID, used as the {tenantId} replacement so that it lands in the SQL as
        // a string literal.
        String tenantIdStr = "'" + tenantId + "'";
        //校验tenantId是否存在role,如果存在不做初始化

        List<Role> roles_check = rpaJobMapper.selectRoles(tenantId);
        // Role seeding and the role-dependent DML run only for a tenant that has no roles yet, so
        // running initialization again skips them.
        if (CollectionUtils.isEmpty(roles_check)) {
            initSql(roleSql, tenantIdStr);

            // Roles are read back after the insert because their IDs are needed to fill the role
            // placeholders in dml.ini.
            List<Role> roles = rpaJobMapper.selectRoles(tenantId);
            if (CollectionUtils.isNotEmpty(roles)) {
                String dmlSql = getIniResourec("sql/dml.ini");

                //按角色名替换角色ID占位符
                for (Role role : roles) {
                    // Each role name fills only its own placeholder; a placeholder whose role is
                    // absent stays in the SQL as literal text.
                    if ("manager".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{manager}", role.getId().toString());
                    }
                    if ("developer".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{developer}", role.getId().toString());
                    }
                    if ("owner".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{owner}", role.getId().toString());
                    }
                    if ("apply".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{apply}", role.getId().toString());
                    }
                    if ("devAndApp".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{devAndApp}", role.getId().toString());
                    }
                    if ("all".equals(role.getRoleName())) {
                        dmlSql = dmlSql.replace("{all}", role.getId().toString());
                    }
                }
                // {tenantIdStr} takes the bare ID, unlike {tenantId}, which initSql later replaces
                // with the quoted one.
                dmlSql = dmlSql.replace("{tenantIdStr}", tenantId);

                // The upper bound of RandomUtil.randomInt is exclusive, so {cron_pla} gets 0 to 59
                // and {cron_thirty} gets 0 to 29, each drawn once per tenant; e.g. a draw of 17
                // turns {cron_pla} into 17.
                int random = RandomUtil.randomInt(0, 60);
                dmlSql = dmlSql.replace("{cron_pla}", String.valueOf(random));
                int thriryRandom = RandomUtil.randomInt(0, 30);
                dmlSql = dmlSql.replace("{cron_thirty}", String.valueOf(thriryRandom));


                initSql(dmlSql, tenantIdStr);
            }
        }


        // Crawler-link seeding runs whether or not the role block was skipped, and it does its own
        // existence check.
        initDMLIc(tenantId);
    }

    /**
     * 初始化ic链接相关数据 （爬虫链接）
     *
     * @param tenantId 租户ID
     */
    @Transactional
    public void initDMLIc(String tenantId) {
        //校验tenantId是否已存在iS-RPA自动化平台链接
        Long id = rpaJobMapper.selectLinkerId(tenantId, "iS-RPA自动化平台");
        String tenantIdStr = "'" + tenantId + "'";
        // A null or zero ID means the tenant has no such link yet; otherwise all four inserts are
        // skipped.
        if (id == null || id == 0) {
            //1、插入爬虫链接数据
            String linkerDml = getIniResourec("sql/linker_dml.ini");
            initSql(linkerDml, tenantIdStr);
            // The link ID is looked up again after the insert so that the version rows can
            // reference it.
            Long linkerId = rpaJobMapper.selectLinkerId(tenantId, "iS-RPA自动化平台");
            //2、插入爬虫链接版本数据
            String linkerVersionDml = getIniResourec("sql/linker_version_dml.ini");
            //查询租户URL
            String selectUrl = rpaJobMapper.selectUrl(tenantId);
            // The tenant URL is wrapped in single quotes before it replaces {url}.
            String url = "'" + selectUrl + "'";
            linkerVersionDml = linkerVersionDml.replace("{linkerId}", linkerId.toString())
                    .replace("{url}", url);
            initSql(linkerVersionDml, tenantIdStr);
            //3、插入文档
            Long versionOneId = rpaJobMapper.selectLinkerVersionId(tenantId, linkerId);
            String documentDml = getIniResourec("sql/linker_document_dml.ini");
            documentDml = documentDml.replace("{versionId}", versionOneId.toString());
            initSql(documentDml, tenantIdStr);


            //4、与认证配置相关dml
            String authConfDml = getIniResourec("sql/t_ic_custom_auth_conf_dml.ini");
            authConfDml = authConfDml.replace("{versionId}", versionOneId.toString());
            initSql(authConfDml, tenantIdStr);

        }


    }


    private void createIndex(String indexName, String tenantId, RestHighLevelClient client) throws IOException {
        // 如果索引已经存在直接返回
        String tenantIndexName = tenantId + "_" + indexName;
        // Names take the form tenantId_code, e.g. tenant t1 and code x give index t1_x; the alias
        // uses the same prefix with the name that ElasticAliasEnum maps to the code.
        String tenantIndexAlias = tenantId + "_" + ElasticAliasEnum.getInfoByCode(indexName);
        String settings = ElasticTypeFileEnum.ELASTIC_SET.getInfo();
        String indexMappingPath = ElasticTypeFileEnum.getInfoByCode(indexName);
        // Starts as true so that nothing is created unless the existence check succeeds; a failed
        // check throws ES_CONNECTION_FAILED.
        boolean exists = true;
        try {
            exists = client.indices().exists(new GetIndexRequest(tenantIndexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("ES查询索引失败");
            throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
        }
        //如果索引不存在按照类型文件创建新的索引
        if (!exists) {
            // The new index gets the alias, the shared settings file and the type-specific mapping
            // file, with both files read from the classpath as UTF-8 JSON.
            CreateIndexRequest request = new CreateIndexRequest(tenantIndexName);
            //设置索引别名信息
            request.alias(new Alias(tenantIndexAlias));
            //设置索引参数信息
            Resource resource = new ClassPathResource(settings);
            String settingJson = IoUtil.readUtf8(resource.getStream());
            request.settings(settingJson, XContentType.JSON);
            //设置索引映射信息
            Resource resource_mapping = new ClassPathResource(indexMappingPath);
            String mapping = IoUtil.readUtf8(resource_mapping.getStream());
            request.mapping(mapping, XContentType.JSON);
            // 创建索引并指定设置
            client.indices().create(request, RequestOptions.DEFAULT);
        }
    }

    private String getIniResourec(String fileName) {
        String sql = "";
        Resource resource = new ClassPathResource(fileName);
        InputStream is = resource.getStream();
        sql = IoUtil.readUtf8(is);
        return sql;
    }

    private void initSql(String sql, String tenantId) {
        // Replaces every {tenantId} with the given string and hands the full text to
        // RpaJobMapper.createDDLSql to run.
        sql = sql.replace("{tenantId}", tenantId);
        CreateSqlVo createSqlVo = new CreateSqlVo();
        createSqlVo.setSql(sql);
        rpaJobMapper.createDDLSql(createSqlVo);
    }

}
