/*
 * Manages studio client records and their license counts, and publishes uploaded ipkg process
 * packages as process and process-version rows. Paging adds a license status to each studio from
 * the license cache. Unbinding and deleting a studio lower its license's used-studio count, either
 * through the cache and mapper or through the license mapper. Both publishing paths store the
 * package under the configured ipkg directory and read its metadata through the processes service.
 * They then create a process row, or update the one with the package's code, and on success add
 * one version row. The class is transactional, so an unchecked exception rolls back its database
 * writes, but files already written to disk stay.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaStudioMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.RpaStudioVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaStudioService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.rpa.utils.ProcessUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
public class RpaStudioServiceImpl extends ServiceImpl<RpaStudioMapper, RpaStudio> implements RpaStudioService {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private RpaStudioMapper rpaStudioMapper;
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private LicenseMapper licenseMapper;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private ProcessesVersMapper processesVersMapper;
    @Autowired
    private ProcessesService processesService;
    @Autowired
    private ProcessesMapper processesMapper;
    @Autowired
    private CdaAgentMapper  cdaAgentMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;

    /**
     * PageHelper.startPage applies only to the very next query on this thread, so the mapper call
     * must follow it directly with nothing queried in between. PageInfo then reads the total row
     * count from the paged list, not just the size of the current page.
     */
    @Override
    public PageResult<RpaStudio> getPageData(RpaStudioVo rpaStudioVo) {
        PageHelper.startPage(rpaStudioVo.getPage(), rpaStudioVo.getSize());
        List<RpaStudio> studioList = rpaStudioMapper.getPageData(rpaStudioVo);
        //填充状态
        for (RpaStudio rpaStudio : studioList) {
            String licSn = rpaStudio.getLicSn();
            Integer status = licenseCache.findLicStatus(licSn);
            rpaStudio.setLicStatus(status);
        }
        PageInfo<RpaStudio> pageInfo = new PageInfo<>(studioList);
        return new PageResult<>(studioList, pageInfo.getTotal());
    }

    /**
     * Detaches a studio from its license without deleting it. The studio keeps its row with an
     * empty serial and the invalid status. An unknown id is a silent no-op.
     */
    @Override
    public void unbundStudio(Long studioId) {
        RpaStudio rpaStudio = rpaStudioMapper.selectById(studioId);
        if (null == rpaStudio) {
            return;
        }
        // The serial must be captured before it is blanked, because the license lookup below needs
        // the old value.
        String licSn = rpaStudio.getLicSn();
        rpaStudio.setLicSn("");
        rpaStudio.setLicStatus(License.LIC_STATUS_INVALID);
        rpaStudioMapper.updateById(rpaStudio);
        //减数量
        License license = licenseCache.findLicense(licSn);
        if (null != license) {
            license.setUsedStudios(null == license.getUsedStudios() ? 0 : license.getUsedStudios() - 1);
            licenseMapper.updateById(license);
            licenseCache.cacheLicense(license);
        }
    }

    /**
     * Unlike unbinding, this removes the studio row and hands the count change to the license
     * mapper, keyed by serial. That step is skipped when the studio had no serial, so an unbound
     * studio is not counted twice.
     */
    @Override
    public void deleteStudio(Long studioId) {
        RpaStudio rpaStudio = rpaStudioMapper.selectById(studioId);
        if (null == rpaStudio) {
            return;
        }
        rpaStudioMapper.deleteById(studioId);
        //减数量
        String licSn = rpaStudio.getLicSn();
        if (StringUtils.isNotBlank(licSn)) {
            licenseMapper.unbundStudio(licSn);
        }
    }

    /**
     * Imports an ipkg package on behalf of a studio user and returns the id of the process it was
     * published under. IOExceptions become IPKG_FILE_ERROR, while ISearchExceptions from the
     * checks pass through unchanged.
     */
    @Override
    public long stuProcImport(MultipartFile ipkgFile, UserDetailsVo userVo, Long fileSize) {
        Long procId = null;
        try {
            String fileName = ipkgFile.getOriginalFilename();
            // 上传文件的格式应该是ipkg
            if (!fileName.substring(fileName.lastIndexOf(".") + 1).equals("ipkg")) {
                throw new ISearchException(ResultStatus.File_TYPE_IS_IPKG);
            }
            // 上传文件命名
            String procFileName = "P" + ISearchUtils.uuid() + ".ipkg";
            String ipkgPath = fileConfig.getIpkgPath();
            // Normalises the configured directory so the file name can be appended directly, for
            // example "/data/ipkg" becomes "/data/ipkg/".
            if (!ipkgPath.endsWith("/")) {
                ipkgPath += "/";
            }
            String procFiles = ipkgPath + procFileName;

            // 上传文件流
            File file = File.createTempFile(System.currentTimeMillis() + "", fileName.substring(fileName.lastIndexOf(".")));
            ipkgFile.transferTo(file);
            FileUtils.copyFile(file, new File(procFiles));
            Map<String, Object> map = processesService.readIpkgFile(file);
            if (MapUtils.isEmpty(map)) {
                throw new ISearchException(ResultStatus.FAIL);
            }
            MapUtils.getString(map, "proCode");
            String proDesc = MapUtils.getString(map, "proDesc");
            String proVersion = MapUtils.getString(map, "proVersion");
            String proName = MapUtils.getString(map, "proName");
            String proStudio = MapUtils.getString(map, "proStudio");
            String proChange = MapUtils.getString(map, "proChange");
            Integer operatingSystem = MapUtils.getInteger(map, "operatingSystem");

            // 版本长度不大于64
            if (proVersion.length() > 64) {
                throw new ISearchException(ResultStatus.RPOC_VER_SIZE_ERROR);
            }
            // 修改新的文件名称
            String procNewFileName = "P" + ISearchUtils.uuid() + ".ipkg";
            String procNewFilePath = ipkgPath + procNewFileName;
            String developUser = userVo.getUserName();
            File procNewFile = new File(procNewFilePath);
            // The copy is renamed to a second random name, and that name is the one recorded on
            // the process and version rows. The move is skipped if a file with that name already
            // exists.
            if (!procNewFile.exists()) {
                FileUtils.moveFile(new File(procFiles), procNewFile);
            }
            // 查询流程
            Processes pro = new Processes();
            // Only non-admin uploads stamp the process with the user's organisation. For an
            // existing process the stored organisation wins further down anyway.
            if (!"admin".equals(userVo.getUserName())) {
                pro.setOrgCode(userVo.getOrgCode());
                pro.setCurOrgName(userVo.getOrgName());
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // The package's proName is used both as the process code and as the lookup key, so two
            // packages with the same name publish to the same process.
            pro.setProcCode(proName);
            pro.setProcName(proName);
            pro.setDeveloperUser(developUser);
            pro.setProcDesc(proDesc);
            pro.setProcFile(procNewFileName);
            pro.setPublishTime(now);
            pro.setCreateTime(now);
            QueryWrapper<Processes> query = new QueryWrapper<>();
            query.eq("proc_code", proName);
            // The text is appended raw to the SQL, so it keeps the lookup to one row even if
            // several processes share the code.
            query.last("Limit 1");
            Processes proc = processesService.getOne(query);
            // Called while proc may still be null, with the new entity as target, before the
            // branch on whether the process exists.
            ProcessUtils.setOperatingSystem(proc, pro, operatingSystem);
            // 如果流程不存在,就创建相应的流程
            if (proc == null) {
                File files = new File(fileConfig.getIconPngPath());
                File[] listFile = files.listFiles(); // 目录下的文件夹以及文件
                // Math.random() times the count truncates to an index in 0..count-1. For example,
                // with 4 files a random value of 0.9 gives 3.6, which becomes index 3. A pick that
                // is not a .png leaves the icon unset.
                if (listFile != null && listFile.length > 0) {
                    long forte = listFile.length;
                    int num = (int) (Math.random() * forte + 0);
                    if (num >= 0) {
                        // 随机取一个图片，复制到另一个文件夹中
                        String path = listFile[num].getPath();
                        if (path.endsWith(".png")) {
                            String random = UUID.randomUUID().toString().replaceAll("-", "");
                            String last = path.substring(path.lastIndexOf("/") + 1);
                            File fileIcon = new File(fileConfig.getIconPngPath() + last);
                            try {
                                FileUtils.copyFile(fileIcon, new File(fileConfig.getIconImagePath() + random + ".png"));
                            } catch (IOException e) {
                            }
                            pro.setProcIcon(random + ".png");
                        }
                    } else {  //随机数<0使用默认图标
                        pro.setProcIcon("default_proc_inc.png");
                    }
                } else { //目录下为空使用默认图标
                    pro.setProcIcon("default_proc_inc.png");
                }
                // The client series is derived from the studio version string and stored now,
                // because later publishes of the same code must match it.
                pro.setStudioVer(proStudio);
                pro.setClientSeries(ClientVerUtils.parseClientSeries(proStudio));
                processesService.checkStudioSeries(MapUtils.getString(map, "proStudio"), pro);
                processesMapper.insert(pro);
                // The generated id is read back from the entity after the insert so it can be
                // returned and reused for the version update.
                procId = pro.getId();

            } else {
                // Updating an existing process keeps its id, original name, original publish time
                // and any stored organisation. The new row values only overwrite the descriptive
                // fields.
                procId = proc.getId();
                pro.setModifyTime(now);
                // 发布流程时，流程名称不可更改，所以这里保持原来的流程名称
                pro.setProcName(proc.getProcName());
                // 新流程的客户端序列必须与原流程一致
                String newProcSeries = ClientVerUtils.parseClientSeries(proStudio);
                String oldProcSeries = proc.getClientSeries();
                // A package built by a studio of a different client series cannot be published
                // onto an existing process. The parsed series must equal the stored one exactly.
                if (!newProcSeries.equals(oldProcSeries)) {
                    throw new ISearchException(ResultStatus.PROC_STUDIO_VER_ERR_SE);
                }
                // 修改发布流程的时候,orgCode不会改
                if (StringUtils.isNotEmpty(proc.getOrgCode())) {
                    pro.setOrgCode(proc.getOrgCode());
                }
                // 相同流程编码的开发者不一样相当于流程命名重复，提示用户改流程名称
                if (!proc.getDeveloperUser().equals(userVo.getUserName())) {
                    throw new ISearchException(ResultStatus.EXT_PROC_NAME_EXIST);
                }

                // 判断相同流程下面的版本号是否已经存在了,如果存在不能发布当前版本
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", proName);
                queryWrapper.eq("PROC_VER", proVersion);
                List<ProcessesVers> list = processesVersMapper.selectList(queryWrapper);
                // Each version string may appear only once per process code, so re-uploading the
                // same version fails here before anything is inserted.
                if (CollectionUtils.isNotEmpty(list)) {
                    throw new ISearchException(ResultStatus.EXT_PROC_VER_EXIST);
                }
                pro.setId(proc.getId());
                pro.setPublishTime(proc.getPublishTime());
                processesService.checkStudioSeries(MapUtils.getString(map, "proStudio"), pro);
                processesService.updateById(pro);
            }
            // 获取流程的流程图信息
            String fl = ProcessUtils.getFlowsStr(map.get("flows"), map.get("totalFlowsCount"), map.get("totalNodesCount"));
            ProcessesVers ver = new ProcessesVers();
            ver.setProcCode(proName);
            ver.setProcFile(procNewFileName);
            ver.setProcVer(proVersion);
            ver.setDeveloperUser(developUser);
            ver.setProcDesc(proDesc);
            ver.setFileSize(fileSize);
            ver.setPublishTime(now);
            ver.setCreateTime(now);
            if (StringUtils.isNotBlank(fl)) {
                ver.setStatis(fl);
            }
            // New processes name the version after the package, while existing ones take over the
            // stored name and owner so version rows match their process.
            if (proc == null) {
                ver.setProcName(proName);
            } else {
                ver.setOwberUserId(proc.getOwberUserId());
                ver.setOwberUser(proc.getOwberUser());
                ver.setProcName(proc.getProcName());
            }
            // The version's organisation always comes from the uploading user, even when the
            // process row kept a different one.
            ver.setOrgCode(userVo.getOrgCode());
            ver.setCurOrgName(userVo.getOrgName());
            if (StringUtils.isNotBlank(proChange)) {
                ver.setProChange(proChange);
            }
            processesVersMapper.insert(ver);


            // 将versions表中掉最新版本的版本号，更新到processes表中
            QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
            queryWrapperNewVers.eq("PROC_CODE", proName);
            List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);
            if (!newVersList.isEmpty()) {
                //必须替换为版本排序，替换当前最新的版本到流程表中
                Collections.sort(newVersList, new ProcVerComparator());
                pro.setProcVer(newVersList.get(0).getProcVer());
                processesService.updateById(pro);
            }

            //流程不为空且包含属主信息时,更新版本表中的属主信息
            if (proc != null && StringUtils.isNotEmpty(proc.getOwberUser())) {
                UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
                updateWrapperVers.set("OWBER_USER_ID", proc.getOwberUserId());
                updateWrapperVers.set("OWBER_USER", proc.getOwberUser());
                updateWrapperVers.eq("PROC_CODE", proc.getProcCode());
                processesVersMapper.update(null, updateWrapperVers);
            }
        } catch (IOException e) {
            log.warn(e.getMessage());
            throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
        }
        return procId;
    }

    /**
     * 绑定license
     *
     * @param license
     * @param cdaAgent
     */
    private synchronized void realBindLic(License license, CdaAgent cdaAgent) {
        Integer usedStudios = license.getUsedStudios();
        if (null == usedStudios) {
            usedStudios = 0;
        }
        if (license.getTotalStudios().compareTo(usedStudios) > 0) {
            cdaAgent.setLicSn(license.getLicSn());
            cdaAgent.setLicStatus(license.getStatus());
            license.setUsedStudios(++usedStudios);
            return;
        }
        throw new ISearchException(ResultStatus.NO_LICENSE);
    }

    /**
     * 流程在线发布
     *
     * @param user     当前操作用户
     * @param procFile 文件
     * @return procId 返回当前版本流程id
     * @throws Exception
     */
    @Override
    public Long toRleaseProc(UserDetailsVo user, MultipartFile procFile) throws Exception {
        // Publishes a package online and returns the id of the process with the package's code, or
        // null if no such row is found afterwards.
        Timestamp now = DateUtils.getTimestamp();
        //查出一条机构信息
        QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
        defWrapper.eq("ORG_CODE", user.getOrgCode());
        defWrapper.last("LIMIT 1");
        OrgDef orgDef = orgDefMapper.selectOne(defWrapper);

        String fileName = procFile.getOriginalFilename();
        if (!fileName.endsWith(".ipkg")) {
            throw new ISearchException(ResultStatus.PROC_FILE_IPKG);
        }
        // Uploads are staged in a per-day folder under ipkgPath/temp, named by the yyyyMMdd
        // pattern, which is created on demand.
        String dateDir = DateUtils.formatDate(new Date(), "yyyyMMdd");
        String tmpDirPath = fileConfig.getIpkgPath() + "temp" + File.separator + 
        		dateDir;
        File tmpDir = new File(tmpDirPath);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        // The random base name is kept without extension because it is reused three ways: for the
        // staged file, for the unzip folder name, and with ".ipkg" as the file name recorded on
        // the rows.
        String procFileName = "P" + ISearchUtils.uuid();
        String procFiles = tmpDirPath + File.separator + procFileName + ".ipkg";
        File file = new File(procFiles);
        procFile.transferTo(file);
        Map<String, Object> map = processesService.readIpkgFile(file);
        String curProcCode = MapUtils.getString(map, "proCode");
        String procDesc = MapUtils.getString(map, "proDesc");
        String proVersion = MapUtils.getString(map, "proVersion");
        String procName = MapUtils.getString(map, "proName");
        String proStudio = MapUtils.getString(map, "proStudio");
        Integer operatingSystem = MapUtils.getInteger(map, "operatingSystem");
        // Version over 64 characters or description over 254 characters are rejected before the
        // package is moved or unzipped.
        if (proVersion.length() > 64) {
            throw new ISearchException(ResultStatus.RPOC_VER_SIZE_ERROR);
        }
        if (StringUtils.isNotBlank(procDesc) && procDesc.length() > 254) {
            throw new ISearchException(ResultStatus.RPOC_DESC_ISLONG);
        }

        //文件移动至正式目录并解压
        File targetIpkgFile = new File(fileConfig.getIpkgPath() + file.getName());
        if (file.exists()) {
            if (targetIpkgFile.exists()) {
                targetIpkgFile.delete();
            }
            if (!file.renameTo(targetIpkgFile)) {
                log.warn("ipkg文件处理异常！");
                throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
            } else {
                log.info("该ipkg已经移动到正式目录！");
                processesService.unzipFile(fileConfig.getIpkgPath() + file.getName(), fileConfig.getIpkgDirPath() + file.getName().substring(0, file.getName().lastIndexOf(".")));
            }
        }

        //查询流程是否已存在
        Processes proc = null;
        QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
        queryWrapperPro.eq("PROC_CODE", curProcCode);
        // The match is by the package's code, not its name. If several rows share the code, the
        // first returned is used.
        List<Processes> listPro = processesService.list(queryWrapperPro);
        if (null != listPro && !listPro.isEmpty()) {
            //已存在流程
            proc = listPro.get(0);
        } else {
            //新增流程
            proc = new Processes();
        }
        // The same object is passed as both source and target, so the operating system is applied
        // to the row that will be saved.
        ProcessUtils.setOperatingSystem(proc, proc, operatingSystem);
        try {
            // A process that has not been saved yet has no id, and that is what selects the create
            // path.
            if (null == proc.getId()) {
                //新流程
                String procIcon = null;
                //从图标文件夹随机选取图片复制到指定的文件夹
                File files = new File(fileConfig.getIconPngPath());
                File[] listFile = files.listFiles();// 目录下的文件夹以及文件
                if (listFile != null && listFile.length > 0) {
                    long forte = listFile.length;
                    // Same random pick as in the studio import. Here, though, a failed copy falls
                    // back to the default icon, and a non-png pick leaves the icon null.
                    int num = (int) (Math.random() * forte + 0);
                    if (num >= 0) {
                        // 随机取一个图片，复制到另一个文件夹中
                        String path = listFile[num].getPath();
                        if (path.endsWith(".png")) {
                            String random = UUID.randomUUID().toString().replaceAll("-", "");
                            String last = path.substring(path.lastIndexOf("/") + 1);
                            File fileIcon = new File(fileConfig.getIconPngPath() + last);
                            try {
                                FileUtils.copyFile(fileIcon, new File(fileConfig.getIconImagePath() + random + ".png"));
                                procIcon = random + ".png";
                            } catch (IOException e) {
                                log.debug(String.valueOf(e));
                                //复制异常使用默认图标
                                procIcon = "default_proc_inc.png";
                            }
                        }
                    } else {  //随机数<0使用默认图标
                        procIcon = "default_proc_inc.png";
                    }
                } else { //目录下为空使用默认图标
                    procIcon = "default_proc_inc.png";
                }
                proc.setProcCode(curProcCode); //流程编码
                // A blank package name falls back to the code, and the version row below repeats
                // the same fallback so both rows show the same name.
                if (StringUtils.isNotBlank(procName)) {
                    proc.setProcName(procName); //流程名称
                } else {
                    proc.setProcName(curProcCode); //流程名称
                }
                proc.setProcVer(proVersion); //流程版本号
                proc.setDeveloperUser(user.getUserName()); //开发者
                proc.setProcFile(procFileName + ".ipkg"); //流程文件
                proc.setOwberUserId(user.getId()); //属主用户id
                proc.setOrgCode(user.getOrgCode());
                // String.valueOf stores a null description as the text "null" on the process,
                // while the version row gets the raw value.
                proc.setProcDesc(String.valueOf(procDesc));//流程描述
                proc.setCurOrgName(orgDef.getCurName());//当前机构名
                proc.setOwberUser(user.getUserName());//当前用户名
                proc.setProcIcon(procIcon); //流程图标
                proc.setIsStartUp(false);
                proc.setIsAssistant(false);
                proc.setCreateTime(now);
                proc.setModifyTime(now);
                proc.setPublishTime(now);
                proc.setStatusCtime(now);
                proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                proc.setStudioVer(proStudio);
                proc.setClientSeries(ClientVerUtils.parseClientSeries(proStudio));
                // The studio series check runs before the save, so a rejected package leaves no
                // process row.
                processesService.checkStudioSeries(proStudio, proc);
                processesService.save(proc);

                //保存一个历史版本
                String fl = ProcessUtils.getFlowsStr(map.get("flows"), map.get("totalFlowsCount"), map.get("totalNodesCount"));

                ProcessesVers dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(curProcCode); //流程编码
                if (StringUtils.isNotBlank(procName)) {
                    dbProcessVer.setProcName(procName); //流程名称
                } else {
                    dbProcessVer.setProcName(curProcCode); //流程名称
                }
                dbProcessVer.setStatis(fl);
                dbProcessVer.setProcVer(proVersion); //流程版本号
                dbProcessVer.setProcDesc(procDesc); //流程描述
                dbProcessVer.setDeveloperUser(user.getUserName()); //开发者
                dbProcessVer.setProcFile(procFileName + ".ipkg"); //流程文件
                dbProcessVer.setFileSize(procFile.getSize());
                dbProcessVer.setOrgCode(user.getOrgCode());
                dbProcessVer.setCurOrgName(orgDef.getCurName());
                dbProcessVer.setOwberUser(user.getUserName());
                dbProcessVer.setOwberUserId(user.getId());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                processesVersMapper.insert(dbProcessVer);
            } else {
                //已存在流程
                processesService.checkStudioSeries(proStudio, proc); //校验发布流程客户端名称与原流程客户端名称是否一致
                //当前用户要发布的流程必须为当前用户开发的
                if (StringUtils.isNotBlank(proc.getDeveloperUser())
                        && !proc.getDeveloperUser().equals(user.getUserName())) {
                    //流程已存在开发者
                    throw new ISearchException(ResultStatus.PROCVERS_IN);
                }
                //是否属主
                if (StringUtils.isNotBlank(proc.getOwberUser())
                        && !proc.getOwberUser().equals(user.getUserName())) {
                    throw new ISearchException(ResultStatus.AUTHORITY_NOT_FULL);
                }
                //判断相同流程下面的版本号是否已经存在了,如果存在不能发布当前版本
                QueryWrapper<ProcessesVers> queryVerWrapper = new QueryWrapper<>();
                queryVerWrapper.eq("PROC_CODE", curProcCode);
                queryVerWrapper.eq("PROC_VER", proVersion);
                Long verCount = processesVersMapper.selectCount(queryVerWrapper);
                if (verCount > 0) {
                    throw new ISearchException(ResultStatus.PROCVERS_IS_EXSIT);
                }
                ProcessesVers dbProcessVer = new ProcessesVers();
                dbProcessVer.setProcCode(curProcCode); //流程编码
                dbProcessVer.setProcName(proc.getProcName());
                dbProcessVer.setProcVer(proVersion); //流程版本号
                dbProcessVer.setProcDesc(procDesc); //流程描述
                dbProcessVer.setDeveloperUser(user.getUserName()); //开发者
                dbProcessVer.setProcFile(procFileName + ".ipkg"); //流程文件
                dbProcessVer.setFileSize(procFile.getSize());
                dbProcessVer.setOrgCode(user.getOrgCode());
                dbProcessVer.setCurOrgName(orgDef.getCurName());
                dbProcessVer.setOwberUser(proc.getOwberUser());
                dbProcessVer.setOwberUserId(proc.getOwberUserId());
                dbProcessVer.setPublishTime(now);
                dbProcessVer.setStatusCtime(now);
                dbProcessVer.setCreateTime(now);
                dbProcessVer.setModifyTime(now);
                dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                //保存一个历史版本
                String fl = ProcessUtils.getFlowsStr(map.get("flows"), map.get("totalFlowsCount"), map.get("totalNodesCount"));
                dbProcessVer.setStatis(fl);
                processesVersMapper.insert(dbProcessVer);
                //更新该条流程信息
                proc.setProcDesc(procDesc);
                proc.setStatusCtime(now);
                proc.setModifyTime(now);
                //更新属主信息
                proc.setOwberUserId(user.getId());
                proc.setOwberUser(user.getUserName());
                proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());

                processesService.updateById(proc);
            }
        } catch (ISearchException e) {
            log.warn(String.valueOf(e));
            throw e;
        } finally {
            file.delete();
        }

        //查询流程id
        QueryWrapper<Processes> wrapper = new QueryWrapper<>();
        wrapper.eq("PROC_CODE",curProcCode);
        wrapper.last("LIMIT 1");
        Processes processes = processesMapper.selectOne(wrapper);
        if (processes!=null){
            return processes.getId();
        }
        return null;
    }

}
