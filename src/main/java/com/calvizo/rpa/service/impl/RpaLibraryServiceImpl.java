/*
 * Stores and serves RPA library packages, which are .ipkg zip archives holding a Project.pro
 * description and .ilib component files. An upload is moved under the configured ilib path into a
 * folder named by the current millisecond time. readProjectCodeAndVer then scans the archive into
 * a pipe-joined record that uploadIllb and confirm both split into seven fields. When the same
 * code and version already exist, uploadIllb parks the package in the ilib temp path and throws.
 * confirm later either moves that parked file over the stored one and rewrites the row, or deletes
 * it. initQueryParams and initExtInfos override ISearchServiceImpl methods that add query filters
 * and fill org and user names on loaded rows.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.mapper.RpaLibraryMapper;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.RpaIlibVo;
import com.calvizo.rpa.model.vo.RpaLibraryVo;
import com.calvizo.rpa.service.RpaLibraryService;
import com.calvizo.rpa.service.RpaStudioService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
public class RpaLibraryServiceImpl extends ISearchServiceImpl<RpaLibraryMapper, RpaLibrary> implements RpaLibraryService {

     @Resource
     private RpaLibraryMapper rpaLibraryMapper;
     @Resource
     private OrgDefMapper orgDefMapper;
     @Resource
     private UserMapper userMapper;
     @Resource
     private RpaStudioService rpaStudioService;

     /**
      * Supplies the two directories used here: the ilib path for stored packages and the ilib temp
      * path for parked duplicates.
      */
     @Autowired
     private FileConfig fileConfig;

     @Autowired
     private LicenseCache licenseCache;

    @Override
    protected void initQueryParams(QueryWrapper<RpaLibrary> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        // With no search object no filter is added, so the query is left as the caller built it.
        if(null == entityVo){
            return;
        }
        RpaLibraryVo rpaLibraryVo = (RpaLibraryVo)entityVo;
        String libName=rpaLibraryVo.getLibName();
        String condition = rpaLibraryVo.getCondition();
        // libName and condition each add their own AND group of lib_name LIKE or lib_code LIKE, so
        // when both are given a row must match both terms, e.g. libName "ocr" and condition "pdf"
        // keep only rows matching each.
        if(StringUtils.isNotBlank(libName)){
            queryWrapper.and(wrapper -> {
                wrapper.like("lib_name", libName).or().like("lib_code", libName);
            });
        }
        if(StringUtils.isNotBlank(condition)){
            queryWrapper.and(wrapper -> {
                wrapper.like("lib_name", condition).or().like("lib_code", condition);
            });
        }
        if(null != rpaLibraryVo.getOperatingSystem()){
            queryWrapper.eq("operating_system", rpaLibraryVo.getOperatingSystem());
        }
        // Rows are limited to the given owner unless that user's name is exactly "admin"; an id
        // with no user row adds no owner filter at all.
        if (null != rpaLibraryVo.getUserId()) {
            User user=userMapper.selectById(rpaLibraryVo.getUserId());
            if(user!=null) {
                String userName = user.getUserName();
                if (!"admin".equals(userName)) {
                    queryWrapper.eq("USER_ID", rpaLibraryVo.getUserId());
                }
            }

        }
    }

    @Override
    protected void initExtInfos(List<RpaLibrary> dataList, UserDetailsVo tokenUser) {
        if(null == dataList || dataList.isEmpty()){
            return;
        }
        // Each row costs two lookups, one org by org_code taking the first match and one user by
        // id; a missing org or user just leaves those name fields unset.
        for(RpaLibrary rpaLibrary : dataList){
            String orgCode = rpaLibrary.getOrgCode();
            QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("org_code", orgCode);
            queryWrapper.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryWrapper);
            if(null != orgDef){
                rpaLibrary.setOrgName(orgDef.getCurName());
                rpaLibrary.setOrgId(orgDef.getId());
            }
            User userList = userMapper.selectById(rpaLibrary.getUserId());
            if(null != userList){
                rpaLibrary.setUserName(userList.getUserName());
            }
        }
    }

    @Override
    public RpaLibrary uploadIllb(MultipartFile procFile, UserDetailsVo userVo) {
        try {
            RpaLibrary rpaLibrary= new RpaLibrary();
            // getName drops any directory part the client sent, so only the bare file name is used
            // in paths.
            String fileName = FilenameUtils.getName(procFile.getOriginalFilename());
            Timestamp now = DateUtils.getTimestamp();
            // The text after the last dot must be exactly "ipkg", case-sensitive, so "demo.IPKG"
            // is rejected; a name with no dot is compared whole.
            if(!fileName.substring(fileName.lastIndexOf(".")+1).equals("ipkg")){
                throw new ISearchException(ResultStatus.PROC_FILE_IPKG);
            }
            // 创建文件
            String procFileName = System.currentTimeMillis()+"/"+fileName;
            // The stored libFile is the relative "<millis>/<name>" value, and the full path joins
            // it onto the ilib path, so later reads rebuild the location from the same config.
            String ipkgPath=fileConfig.getIlibPath();
            if(!ipkgPath.endsWith("/")){
                ipkgPath=ipkgPath+"/";
            }
            String procFiles= ipkgPath+"/"+procFileName;
            // The upload is first written to a temp file carrying the original extension, then
            // moved into place so the archive can be read from disk.
            File file=File.createTempFile(System.currentTimeMillis()+"",fileName.substring(fileName.lastIndexOf(".")));
            procFile.transferTo(file);
            FileUtils.moveFile(file,new File(procFiles));
            String proCodeAndVer = readProjectCodeAndVer(procFiles);
            // A blank result means no Project.pro with content was found, and the upload is
            // refused as a file error.
            if(StringUtils.isBlank(proCodeAndVer)) {
            	 throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
            }
            // Fields are name, version, description, ilib count, change notes, studio version and
            // OS code, e.g. "Demo|1.0|desc|3|notes|5.2|0".
            String[] splits = proCodeAndVer.split("\\|");
            String proName = splits[0];
            String proVersion = splits[1];
            String proDesc = splits[2];
            String count = splits[3];
            String proChange = splits[4];
            String proStudio = splits[5];
            String operatingSystem = splits[6];


            rpaLibrary.setLibName(proName);//流程名字
            rpaLibrary.setLibVer(proVersion);//当前版本
            rpaLibrary.setLibDesc(proDesc);//描述
            rpaLibrary.setLibNum(Integer.parseInt(count));//模块数量
            rpaLibrary.setLibFile(procFileName);//流程路径
            // The code is the package name itself, which is what the duplicate checks below match
            // on.
            rpaLibrary.setLibCode(proName);//流程编码,名字编码
            rpaLibrary.setLibSize(procFile.getSize());
            rpaLibrary.setStatus("enable");
            rpaLibrary.setUserId(userVo.getId());
            rpaLibrary.setOrgCode(userVo.getOrgCode());
            rpaLibrary.setPublishTime(now);
            rpaLibrary.setCreateTime(now);
            rpaLibrary.setModifyTime(now);
            rpaLibrary.setProChange(proChange);
            rpaLibrary.setOperatingSystem(Integer.valueOf(operatingSystem));
            rpaLibrary.setStudioVer(proStudio);
            rpaLibrary.setClientSeries(ClientVerUtils.parseClientSeries(proStudio));
            if(proVersion.length() > 64){
                throw new ISearchException(ResultStatus.RPOC_VER_SIZE_ERROR);
            }
            //同名库是否已存在于其他客户端系列
            QueryWrapper<RpaLibrary> verQueryWrapper = new QueryWrapper<>();
            // A code may belong to only one client series: any existing row with this code and a
            // different series rejects the upload.
            verQueryWrapper.eq("LIB_CODE",proName);
            verQueryWrapper.ne("CLIENT_SERIES", ClientVerUtils.parseClientSeries(proStudio));
            Long verDiff = rpaLibraryMapper.selectCount(verQueryWrapper);
            if(verDiff > 0){
                throw new ISearchException(ResultStatus.RPA_LIBRARY_VERSDIFF);
            }
            // Same code and same version counts as a duplicate; only a non-duplicate reaches the
            // insert.
            QueryWrapper<RpaLibrary> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("LIB_CODE",proName);
            queryWrapper.eq("LIB_VER",proVersion);
            Long i = rpaLibraryMapper.selectCount(queryWrapper);
            if(i > 0){
                // The parked copy is named library name plus version plus ".ipkg", e.g.
                // "Demo1.0.ipkg", appended straight onto the temp path, so that path must end with
                // a separator; an older parked copy is replaced.
                String ilibTempPath=fileConfig.getIlibTempPath();
                String tempName=tempIpkgName(proName,proVersion);
                 ilibTempPath=ilibTempPath+tempName;
                File fileTemp=new File(ilibTempPath);
                if(fileTemp.exists()){
                    fileTemp.delete();
                }
                // After parking, the now empty millisecond folder is removed and
                // RPA_LIBRARY_VERSIN tells the caller to decide through confirm.
                FileUtils.moveFile(new File(procFiles),new File(ilibTempPath));
                (new File(procFiles.substring(0,procFiles.lastIndexOf("/")))).delete();
                throw new ISearchException(ResultStatus.RPA_LIBRARY_VERSIN);
            }else{
                 rpaLibraryMapper.insert(rpaLibrary);
            }
            return rpaLibrary;
        } catch (IOException e) {
            log.error(e);
            throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
        }

    }

    @Override
    public List<RpaIlibVo> getRpaIlib(String path) {
    	List<RpaIlibVo> rpaIlibVoList = new ArrayList<RpaIlibVo>();
    	// path is a stored libFile value relative to the ilib path; an empty path or a missing
    	// file yields an empty list.
    	if(StringUtils.isEmpty(path)) {
        	 return rpaIlibVoList;
        }
    	String ipkgPath=fileConfig.getIlibPath();
    	if(!ipkgPath.endsWith("/")){
            ipkgPath=ipkgPath+"/";
        }
        String procFiles= ipkgPath+path;
    	File file = new File(procFiles);
    	if(!file.exists()) {
    		return rpaIlibVoList;
    	}
        int count = 0;
        int bufferLen = 1024 * 1024;
        String result = "";
        ZipArchiveEntry entry = null;
        ZipArchiveInputStream is = null;
        BufferedReader reader = null;
        
        try {
            is =  new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(file), bufferLen));
            while( (entry = is.getNextZipEntry()) != null ){
                // Only non-directory .ilib entries whose size is known and positive are read;
                // entries whose local header gives no size report -1 and are skipped.
                if(!entry.isDirectory() && entry.getSize() > 0 && entry.getName().endsWith(".ilib")) {
                	RpaIlibVo rpaIlibVo = new RpaIlibVo();
                	StringBuffer out = new StringBuffer();
                	// The reader wraps the zip stream, which signals end of input at the end of
                	// the current entry, so each read covers one .ilib only.
                	reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            		readFromInputStream(reader, out);//读出每一Ilib文件
            		if(StringUtils.isNotBlank(out.toString())) {
            			// Each .ilib is JSON whose node_gen block gives ID and Version and whose
            			// node_panel block gives menu group, title and description.
            			Map map = (Map)JSONObject.parse(out.toString());
            			 Map<String, String> node_gen = (Map<String, String>)map.get("node_gen");//元件信息
                         rpaIlibVo.setIlibProName(node_gen.get("ID"));
                         rpaIlibVo.setIlibVer(node_gen.get("Version"));
                         Map<String, String> node_panel = (Map<String, String>)map.get("node_panel");//节点信息
                         rpaIlibVo.setIlibMenu(node_panel.get("NodeMenuGroup"));
                         rpaIlibVo.setIlibShowName(node_panel.get("NodeTitle"));
                         rpaIlibVo.setIlibDesc(node_panel.get("NodeDesc"));
                         rpaIlibVoList.add(rpaIlibVo);
            		}
                }
            }
            
        }catch (Exception  e){
        	// Any failure, including malformed JSON, discards items already collected and returns
        	// an empty list rather than throwing.
        	log.error(e);
        	return new ArrayList<RpaIlibVo>();
        } finally {
            try {
                if(null != is) {
                	is.close();
                }
                if(null != reader) {
                	reader.close();
                }
                
            }catch(IOException e) {
                log.error(e);
            }
        }
		return rpaIlibVoList;
    }

    @Override
    public void confirm(UserDetailsVo userVo,String libName, String libVer,String isCover, String clientSeries) {
        //判断文件是否是覆盖还是暂存
        try {
            Timestamp now = DateUtils.getTimestamp();
            QueryWrapper<RpaLibrary> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("LIB_CODE",libName);
            queryWrapper.eq("LIB_VER",libVer);
            queryWrapper.eq("CLIENT_SERIES", clientSeries);
            queryWrapper.last("LIMIT 1");
            RpaLibrary rpaLibrary = rpaLibraryMapper.selectOne(queryWrapper);
            if(null == rpaLibrary){
                throw new ISearchException(ResultStatus.RPA_LIBRARY_ISNULL);
            }
            //获取文件路径
            String ilibTempPath=fileConfig.getIlibTempPath();
            String tempName=tempIpkgName(libName,libVer);
            ilibTempPath=ilibTempPath+tempName;
            File fileTemp=new File(ilibTempPath);
            if(!fileTemp.exists()){
                throw new ISearchException(ResultStatus.File_NOT_EXIST);
            }
            // Only the exact value "yes" overwrites; anything else, null included, deletes the
            // parked file and keeps the stored package and row unchanged.
            if("yes".equals(isCover)){
                // The old package is deleted, then its folder, which is removed only if it ends up
                // empty.
                String ipkgPath=fileConfig.getIlibPath();
                ipkgPath= ipkgPath+rpaLibrary.getLibFile();
                File file = new File(ipkgPath);
                file.delete();
                //文件夹删除
                new File(ipkgPath.substring(0,ipkgPath.lastIndexOf("/"))).delete();
                // The replacement goes into a fresh millisecond folder under the name library name
                // plus ".ipkg", not the uploaded file name.
                String procFileName = System.currentTimeMillis()+"/"+libName+".ipkg";
                ipkgPath=fileConfig.getIlibPath()+"/"+procFileName;
                FileUtils.moveFile(fileTemp,new File(ipkgPath));
                //重新拆分数据
                String proCodeAndVer = readProjectCodeAndVer(ipkgPath);
                if(StringUtils.isBlank(proCodeAndVer)) {
                	 throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
                }
                String[] splits = proCodeAndVer.split("\\|");
                String proName = splits[0];
                String proVersion = splits[1];
                String proDesc = splits[2];
                String count = splits[3];
                String proChange = splits[4];
                String proStudio = splits[5];
                String operatingSystem = splits[6];
                rpaLibrary.setLibName(proName);//流程名字
                rpaLibrary.setLibVer(proVersion);//当前版本
                rpaLibrary.setLibDesc(proDesc);//描述
                rpaLibrary.setLibNum(Integer.parseInt(count));//模块数量
                rpaLibrary.setLibFile(procFileName);//流程路径
                rpaLibrary.setLibCode(proName);//流程编码,名字编码
                rpaLibrary.setStudioVer(proStudio);
                rpaLibrary.setClientSeries(ClientVerUtils.parseClientSeries(proStudio));
                // Size comes from the moved file on disk, since no upload object is available
                // here.
                rpaLibrary.setLibSize(new File(ipkgPath).length());
                rpaLibrary.setStatus("enable");
                rpaLibrary.setUserId(userVo.getId());
                rpaLibrary.setOrgCode(userVo.getOrgCode());
                rpaLibrary.setPublishTime(now);
                rpaLibrary.setCreateTime(now);
                rpaLibrary.setModifyTime(now);
                rpaLibrary.setProChange(proChange);
                rpaLibrary.setOperatingSystem(Integer.valueOf(operatingSystem));
                // updateById keeps the same row id while owner, org, times and package fields are
                // all rewritten for the confirming user.
                rpaLibraryMapper.updateById(rpaLibrary);
            }else {
                fileTemp.delete();
            }
        } catch (IOException e) {
            log.error(e);
            throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
        }
    }

    /**
     * 临时包的文件名：库名+版本+".ipkg"，含目录分隔符时报包文件错误
     */
    private String tempIpkgName(String libName, String libVer) {
        // For example libName "a/b" with version "1" gives "a/b1.ipkg", whose bare name "b1.ipkg"
        // differs, so it is rejected.
        String tempName=libName+libVer+".ipkg";
        if(!tempName.equals(FilenameUtils.getName(tempName))){
            throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
        }
        return tempName;
    }

    /**
     * 读取包内Project.pro的工程信息与ilib数量,以"|"拼接
     * @param file
     * @return
     */
    public String readProjectCodeAndVer( String file) {
        // The fields after the count are held apart because the .ilib count is known only once
        // every entry has been scanned.
        String resultTail = "";
    	int count = 0;
        int bufferLen = 1024 * 1024;
        String result = "";
        ZipArchiveEntry entry = null;
        ZipArchiveInputStream is = null;
        BufferedReader reader = null;
        try {
            is =  new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(new File(file)), bufferLen));
            while( (entry = is.getNextZipEntry()) != null ){
                if(!entry.isDirectory() && entry.getSize() > 0 && entry.getName().endsWith(".ilib")) {
                	count++;
                }
                // Any entry whose path contains "Project.pro" is parsed; if several have content,
                // the last one read sets the fields.
                if(!entry.isDirectory() && entry.getSize() > 0 && entry.getName().contains("Project.pro")) {
                	StringBuffer out = new StringBuffer();
                	reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            		readFromInputStream(reader, out);//读出Project.pro文件
            		if(StringUtils.isNotBlank(out.toString())) {
            			Map map = (Map)JSONObject.parse(out.toString());
            			Map<String, String> proInfo = (Map<String, String>)map.get("ProInfo");
                        String proName = proInfo.get("ProName");
                        String proVersion = proInfo.get("ProVersion");
                        String proDesc = proInfo.get("ProDesc");
                        String proChange = proInfo.get("ProChange");
                        String proStudio = proInfo.get("ProStudio");
                        // MapUtil.getStr turns a non-string value into text, and a missing or
                        // blank OS code defaults to "0".
                        String operatingSystem = MapUtil.getStr(proInfo,"operatingSystem");
                        if(StringUtils.isBlank(operatingSystem)) {
                        	operatingSystem = "0";
                        }
                        result = proName+"|"+proVersion+"|"+proDesc+"|";
                        resultTail = "|"+proChange+"|"+proStudio+"|"+operatingSystem;
            		}
                }
            }
            
            // The count is joined in only when Project.pro gave a result, e.g. "Demo|1.0|desc|" +
            // 3 + "|notes|5.2|0"; otherwise "" is returned.
            if(StringUtils.isNotBlank(result)) {
                result = result+count+resultTail;
            }
        }catch (Exception e){
            log.error(e);
            throw new ISearchException(ResultStatus.RPA_LIBRARY_FILEERR);
        } finally {
            try {
                if(null != is) {
                	is.close();
                }
                if(null != reader) {
                	reader.close();
                }
            }catch(IOException e) {
                log.error(e);
            }
            
        }
        return result;
    }
    
    private void readFromInputStream(BufferedReader reader,
			StringBuffer out) throws IOException {
		String line = null;
		// readLine drops line terminators, so lines are concatenated with nothing between them
		// before JSON parsing.
		while ((line = reader.readLine()) != null) {
			out.append(line);
		}
	}

}
