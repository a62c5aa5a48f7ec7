/*
 * Manages upgrade package records and their files on disk: paged listing with sizes shown in
 * megabytes, upload and parsing of a zip package, saving, and deletion. An upload is stored under
 * a configured temporary directory in a yyyyMMdd folder with a random name, then unzipped so that
 * a .urpk JSON manifest can supply the version and the notes grouped by module. Saving a record
 * reads its file path relative to the temporary directory, such as the path the upload returns. It
 * writes the row and then moves the file to the same relative path under the permanent directory.
 * Every path supplied from outside goes through resolveInside, while paths read from stored
 * records are joined by plain concatenation.
 */
package com.calvizo.sys.uppkg.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.sys.uppkg.mapper.CdaAgentUpjobMapper;
import com.calvizo.sys.uppkg.mapper.CdaAgentUppkgMapper;
import com.calvizo.sys.uppkg.model.CdaAgentUppkg;
import com.calvizo.sys.uppkg.model.vo.UppkgUploadResult;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;
import com.calvizo.sys.uppkg.service.CdaAgentUppkgService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 升级包。 服务实现类
 * </p>
 */
@Service("tCdaAgentUppkgService")
public class CdaAgentUppkgServiceImpl extends ISearchServiceImpl<CdaAgentUppkgMapper, CdaAgentUppkg> implements CdaAgentUppkgService {

    /**
     * Reads and writes the upgrade package table; it also serves pageList and the lookups in
     * saveUppkg and delById.
     */
    @Autowired
    private CdaAgentUppkgMapper cdaAgentUppkgMapper;

    /**
     * Supplies the temporary upload directory and the permanent package directory that the methods
     * join paths onto.
     */
    @Autowired
    private FileConfig fileConfig;

    /**
     * Used only by delById, to count upgrade jobs that still reference a package before it is
     * removed.
     */
    @Autowired
    private CdaAgentUpjobMapper cdaAgentUpjobMapper;

    @Override
    public PageResult<CdaAgentUppkg> pageList(UppkgVO uppkgVo) {
        // The page number and size come straight from the request object, which also carries the
        // optional search text.
        IPage<CdaAgentUppkg> iPage = new Page<>(uppkgVo.getPage(), uppkgVo.getSize());
        QueryWrapper<CdaAgentUppkg> uppkgQueryWrapper = new QueryWrapper<>();
        //拼查询条件, uppkg名称、说明和描述
        if (StringUtils.isNotBlank(uppkgVo.getCondition())) {
            String condition = uppkgVo.getCondition().trim();
            // The three LIKE conditions are joined by OR, so a record matches if any of the name,
            // explanation or description contains the trimmed text.
            uppkgQueryWrapper.like("UPPKG_NAME", condition).or().like("UP_EXPLAIN",condition).or().like("UPPKG_DESC",condition);
        }
        //按版本降序
        uppkgQueryWrapper.orderByDesc("UPPKG_VERSION");
        //分页查询
        IPage<CdaAgentUppkg> pageList = cdaAgentUppkgMapper.selectPage(iPage, uppkgQueryWrapper);
        //将以字节为单位的文件大小按照MB为单位换算保存至字段中。
        for (CdaAgentUppkg uppkg : pageList.getRecords()) {
            // Divides the byte count by 1024 twice and rounds half-up to two places, so 1572864
            // bytes becomes 1.50 and is shown as "1.50M".
            String fileSizeMB = BigDecimal.valueOf(uppkg.getFileSize().longValue() / 1024.0 / 1024.0).setScale(2, RoundingMode.HALF_UP).toString();
            uppkg.setFileSizeM(fileSizeMB + "M");
        }
        // Returns only the records and the total count; the rest of the page metadata is dropped.
        return new PageResult<>(pageList.getRecords(), pageList.getTotal());
    }

    /**
     * @param uppkgFile 前端上传文件
     * @throws IOException
     */
    @Override
    public UppkgUploadResult uploadUppkgFile(MultipartFile uppkgFile,String newFileName) throws IOException {
        //上传升级包目录路径
        String uppkgTemporaryFileDir = fileConfig.getUppkgTemporaryFile();
        //如果相对路径尾部没有分隔符给加上
        if (!uppkgTemporaryFileDir.endsWith("/")) {
            // The check looks for '/', but the separator appended is the platform's, so every
            // later join can simply concatenate names.
            uppkgTemporaryFileDir = uppkgTemporaryFileDir + File.separator;
        }
        //获取当前日期作为文件存放目录
        String dateDir = DateUtils.formatDate(new Date(), "yyyyMMdd");
        //获取上传文件的名称
        String name = uppkgFile.getOriginalFilename();
        //升级包名，用于返回显示。
        String fileName = name.substring(0, name.lastIndexOf("."));
        //上传文件后缀
        String suffix = name.substring(name.lastIndexOf(".") + 1);
        //生成唯一文件名，防止升级包重名导致文件被覆盖问题。
        String uuid = ISearchUtils.uuid();
        // The stored name keeps only the part after the last dot, so an upload named "pkg.v2.zip"
        // is returned as "pkg.v2" and is saved as the uuid plus ".zip".
        String newName = uuid + "." + suffix;
        //文件在数据库中保存的路径
        String relativePath = dateDir + File.separator + newName;
        //创建日期目录
        File fileDir = new File(uppkgTemporaryFileDir + dateDir);
        // The date folder is created on first use each day, so uploads from one day share a
        // folder.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(uppkgTemporaryFileDir + dateDir + File.separator + newName);
        // If a file with this uuid name already exists, createNewFile returns false and the upload
        // stops here before anything is written.
        if(!file.createNewFile()){
            log.info("升级包上传，文件创建失败", new Object[]{});
            throw new IOException();
        }
        //保存文件
        uppkgFile.transferTo(file);
        //返回前端数据
        StringBuilder explain = new StringBuilder();
        String version="";
        //解压目录
        String zipDir= uppkgTemporaryFileDir + dateDir + File.separator + uuid;
        // The package is extracted into a sibling folder named after the same uuid, so the zip and
        // its contents stay together in the date folder.
        unzipFile(uppkgTemporaryFileDir + dateDir + File.separator+ newName, zipDir);

        //获取urpk文件。
        File zipFile = new File(uppkgTemporaryFileDir + dateDir + File.separator + uuid);
        // Only the top level of the extracted folder is searched; if several .urpk files are
        // present, the last one listed wins.
        File urpkFile=null;
        File[] files = zipFile.listFiles();
        // 判断文件目录中是否存在文件
        if (files != null && files.length > 0) {
            // 遍历文件查找urpk文件
            for (File fi : files) {
                String fiName = fi.getName();
                if(fiName.endsWith(".urpk")){
                    urpkFile=fi;
                }
            }
        }
        // If no manifest is found, the upload fails with a parse error, and this branch removes
        // neither the saved zip nor the extracted folder.
        if (urpkFile != null) {
            //读取urpk文件。
            String jsonStr = FileUtil.readString(urpkFile, Charset.forName("UTF-8"));
            // The manifest is read as UTF-8 JSON; the field "up_ver" gives the version and the
            // optional array "up_note" gives the notes.
            JSONObject jsonObject = new JSONObject(jsonStr);
            //获取升级包版本
            version = jsonObject.getStr("up_ver");
            //获取升级包主体描述数据
            JSONArray jsonArray = jsonObject.getJSONArray("up_note");
            // If "up_note" is absent, the explanation stays empty, but the version and file names
            // are still returned.
            if (jsonArray != null) {
                HashMap<String, String> map = new HashMap<>();
                //按模块合并描述内容
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String module = obj.getStr("module");
                    String note = obj.getStr("note");
                    // Notes are merged per module: with entries (A,x), (A,y) and (B,z), the map
                    // holds A as "x\ny" and B as "z". A blank earlier value is replaced rather
                    // than appended to.
                    String s = map.get(module);
                    if (StringUtils.isNotBlank(s)) {
                        s += "\n" + note;
                        map.put(module, s);
                    } else {
                        map.put(module, note);
                    }
                }
                // The keys come from a HashMap, so the numbering follows the map's iteration
                // order, not the order in the manifest.
                Set<String> keys = map.keySet();
                int i = 1;
                for (String s : keys) {
                    // Each module becomes a numbered heading line followed by its merged notes,
                    // for example "1、A\nx\ny\n2、B\nz\n".
                    explain.append(i).append("、").append(s).append("\n");
                    String value = map.get(s);
                    if (StringUtils.isNotBlank(value)) {
                        explain.append(value).append("\n");
                    }
                    i++;
                }
            }
            //删除解压后目录
            FileUtil.del(zipDir);
            //返回前端
            UppkgUploadResult resultInfo = new UppkgUploadResult();
            resultInfo.setFileName(fileName);
            // The relative path (date folder plus uuid name) is what saveUppkg later resolves
            // against the temporary directory.
            resultInfo.setNewFileName(relativePath);
            resultInfo.setExplain(explain.toString());
            resultInfo.setVersion(version);
            resultInfo.setUppkgFileName(name);
            //将老文件删除
            if(StringUtils.isNotBlank(newFileName)){
                // The previous upload, if named, is deleted only after the new one has been
                // parsed, so a failed parse leaves it in place; Files.delete throws if that file
                // is gone.
                Files.delete(resolveInside(uppkgTemporaryFileDir, newFileName).toPath());
            }
            return resultInfo;
        } else {
            throw new ISearchException(ResultStatus.UPPKG_PARSE_FAIL);
        }
    }

    /**
     * 保存升级包信息
     *
     * @param uppkg 升级包视图模型
     * @throws IOException
     */
    @Override
    public void saveUppkg(CdaAgentUppkg uppkg) throws IOException {
        //id不为null表示为编辑
        Long id = uppkg.getId();

        //用于记录修改前的数据,用于对比升级包文件是否被上传
        CdaAgentUppkg oldUppkg = null;
        // The stored row is loaded before any changes, so its file path can be compared with the
        // incoming one. If the id names no row, nothing is written or moved.
        if (id != null) {
            oldUppkg = cdaAgentUppkgMapper.selectById(uppkg.getId());
        }
        //上传目录路径
        String uppkgTemporaryFileDir = fileConfig.getUppkgTemporaryFile();
        //保存目录路径
        String uppkgFile = fileConfig.getUppkgFile();
        //新增
        if (id==null) {
            //填充时间字段
            String date = DateUtils.formatDate(DateUtils.getNow());
            // Creation and modification times are set from the same formatted instant, so a new
            // record starts with identical values.
            uppkg.setCreateTime(Timestamp.valueOf(date));
            uppkg.setModifyTime(Timestamp.valueOf(date));
            //填充文件大小
            File file = resolveInside(uppkgTemporaryFileDir, uppkg.getUppkgFilePath());
            //判断文件是否存在
            if (!file.exists()) {
                // A new record needs its uploaded file to be present in the temporary directory,
                // because its size is taken from that file.
                throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
            }
            //设置新增升级包文件大小，单位为字节
            uppkg.setFileSize(file.length());
            //保存
            cdaAgentUppkgMapper.insert(uppkg);

        } else if (oldUppkg != null) {
            //更新修改时间
            String date = DateUtils.formatDate(DateUtils.getNow());
            // On edit, only the modification time is refreshed here; the file size is recomputed
            // only when the path has changed.
            uppkg.setModifyTime(Timestamp.valueOf(date));
            //判断uppkg文件路径是否更新
            if(!oldUppkg.getUppkgFilePath().equals(uppkg.getUppkgFilePath())){
                //填入文件大小
                File file = resolveInside(uppkgTemporaryFileDir, uppkg.getUppkgFilePath());
                if (!file.exists()) {
                    throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
                }
                //设置文件大小，单位为字节
                uppkg.setFileSize(file.length());
            }
            //保存
            cdaAgentUppkgMapper.updateById(uppkg);
        }

        //执行文件移动
        if (id==null || (oldUppkg != null && !oldUppkg.getUppkgFilePath().equals(uppkg.getUppkgFilePath()))) {
            //文件在temp临时文件的路径
            File startFile = resolveInside(uppkgTemporaryFileDir, uppkg.getUppkgFilePath());
            //判断文件是否存在
            if (!startFile.exists()) {
                // The database write above happens before this move, so a failure here is raised
                // after the row has been inserted or updated.
                throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
            }
            //判断目录是否存在,截取到目录不包含文件
            String filePath = uppkg.getUppkgFilePath();
            // Keeps everything before the last '/', so "d/x.zip" yields the folder "d", which is
            // then created under the permanent directory.
            filePath = filePath.substring(0, filePath.lastIndexOf("/"));
            //目标目录不存在则创建
            File endFilePath = new File(uppkgFile + filePath);
            if (!endFilePath.exists()) {
                endFilePath.mkdirs();
            }
            //文件被存放的目标地址
            File endFile = resolveInside(uppkgFile, uppkg.getUppkgFilePath());
            //执行文件移动
            if (!startFile.renameTo(endFile)) {
                log.info("升级包保存,文件移动失败", new Object[]{});
                throw new IOException();
            }
        }
        //删除旧文件
        if (oldUppkg != null && !oldUppkg.getUppkgFilePath().equals(uppkg.getUppkgFilePath())) {
            // The replaced file is located by joining the stored old path onto the permanent
            // directory, and it is removed only after the new file has been moved in.
            String filePath = uppkgFile + oldUppkg.getUppkgFilePath();
            Files.delete(Paths.get(filePath));
        }
    }

    /**
     * 删除临时文件，用于前台上传uppkg文件，操作取消或重新上传。 文件需要被删除
     */
    @Override
    public void delFile(String filePath) throws IOException {
        String uppkgTemporaryFile = fileConfig.getUppkgTemporaryFile();
        // A path that resolves outside the temporary directory is reported with the same not-exist
        // status as a missing file.
        File file = resolveInside(uppkgTemporaryFile, filePath);
        if (!file.exists()) {
            throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
        }
        Files.delete(file.toPath());

    }

    /**
     * 删除指定id的升级包
     *
     * @param id 需要被删除的升级包id
     * @throws IOException
     */
    @Override
    public void delById(Long id) throws IOException {
        //判断升级包是否被使用
        Long count = cdaAgentUpjobMapper.selectCount((Wrapper) new QueryWrapper().eq("UPPKG_ID", id));
        // A package that any upgrade job still references cannot be deleted.
        if (count > 0) {
            throw new ISearchException(ResultStatus.UPPKG_DEL_USE_ERROR);
        }
        //根据id删除
        CdaAgentUppkg uppkg = cdaAgentUppkgMapper.selectById(id);
        // The row is deleted before the file is checked, so a missing file raises an error after
        // the row is already gone.
        cdaAgentUppkgMapper.deleteById(id);

        //删除原文件
        String uppkgFile = fileConfig.getUppkgFile();
        File file = new File(uppkgFile + uppkg.getUppkgFilePath());
        if (!file.exists()) {
            throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
        }
        Files.delete(Paths.get(uppkgFile + uppkg.getUppkgFilePath()));
    }

    /**
     * 用于清理磁盘上多余的文件
     *
     * @param fileList 需要被清理的目录路径
     */
    @Override
    public void delGarbage(ArrayList<String> fileList)  {
        //清理上传过程中产生的垃圾文件数据，例如取消上传，多次上传产生的无效文件。
        for (String filePath : fileList) {
            // Each entry is treated as a directory whose children are named yyyyMMdd; listFiles
            // returns null for a path that is not a directory, and such entries are skipped.
            File file = new File(filePath);
            File[] files = file.listFiles();
            //创建两个时间，一个是当前日期，另外一个是3天前的日期
            LocalDate now = LocalDate.now();
            // With today as the 10th of a month, the cutoff is the 7th; isBefore is strict, so a
            // folder dated the 6th is removed and one dated the 7th is kept.
            LocalDate date = now.minusDays(3L);

            // 判断文件目录中是否仍然存在文件
            if (files != null && files.length > 0) {
                // 遍历文件夹循环删除文件
                for (File fi : files) {
                    //获取文件夹名称，这个文件夹是以日期命名的
                    String fiName = fi.getName();
                    //将fiName解析成日期
                    DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
                    // A child whose name does not parse as yyyyMMdd throws an exception that is
                    // not caught here, and the remaining entries are not processed.
                    LocalDate localDate = LocalDate.parse(fiName, format);
                    //判断是否早于3天前
                    if (localDate.isBefore(date)) {
                        try {
                            // Each expired date folder is deleted together with everything under
                            // it; a failed deletion is logged and the loop goes on.
                            FileUtil.del(fi);
                        } catch (IORuntimeException e) {
                            //为了保证程序不中断，捕获异常后仅仅记录日志。
                            log.warn("临时文件清理失败！{}",new Object[]{e.getMessage()});
                        }
                    }
                }
            }
            // The success message is logged once per directory, even when some deletions inside it
            // failed.
            log.info("临时文件清理成功", new Object[]{});
        }
    }

    /**
     * 使用cn.hutool解压缩
     *
     * @param procFile   zip文件路径
     * @param directory  解压位置
     */
    public void unzipFile(String procFile, String directory) {
        ZipFile zipFileObj = null;
        try {
            //目标文件
            FileUtil.file(procFile);
            //目标存放路径
            //创建此抽象路径名指定的目录，包括创建所有不存在的父目录
            FileUtil.mkdir(directory);
            //获得zip文件对象
            zipFileObj = new ZipFile(procFile, Charset.forName("GBK"));
            //获取zip中的所有条目
            Enumeration em = zipFileObj.entries();
            ZipEntry zipEntry = null;
            File outItemFile = null;
            // The trailing separator stops a sibling folder whose name starts with the same text,
            // such as "abc2" next to "abc", from passing the prefix check.
            String baseDir = new File(directory).getCanonicalPath() + File.separator;
            while (em.hasMoreElements()) {
                zipEntry = (ZipEntry) em.nextElement();
                //此zipEntry需要被解压的实体 = 当前directory + zip的Entry
                outItemFile = new File(directory, zipEntry.getName());
                log.debug("UNZIP {}", new Object[]{outItemFile.getPath()});

                //跳过会写到解压目录之外的条目
                if (!outItemFile.getCanonicalPath().startsWith(baseDir)) {
                    continue;
                }

                //创建目录
                if (zipEntry.isDirectory()) {
                    outItemFile.mkdirs();
                    continue;
                }

                //创建文件并写出
                FileUtil.touch(outItemFile);
                copy(zipFileObj, zipEntry, outItemFile);
            }
        } catch (IOException e) {
            // Any I/O failure while opening or extracting is rethrown as an unzip error, with the
            // original exception as its cause.
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR,e);
        } finally {
            if (null != zipFileObj) {
                IoUtil.close(zipFileObj);
            }
        }
    }

    /**
     * 将相对路径拼接到基础目录，并确认结果位于该目录之内
     */
    private static File resolveInside(String baseDir, String relativePath) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        // The relative path is joined as text, so the base must end with a separator. Canonical
        // forms resolve ".." and links before the containment check.
        File target = new File(baseDir + relativePath).getCanonicalFile();
        // Path.startsWith compares whole name components. A path like "../etc/x", or one that
        // resolves to the base itself such as ".", is rejected.
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new ISearchException(ResultStatus.LIB_FILE_NOT_EXIST);
        }
        return target;
    }

    /**
     * 将文件从inputStream写入到outItemFile
     * @param zipFile
     * @param zipEntry
     * @param outItemFile
     * @throws IOException
     */
    private static void copy(ZipFile zipFile, ZipEntry zipEntry, File outItemFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = zipFile.getInputStream(zipEntry);
            out = FileUtil.getOutputStream(outItemFile);
            IoUtil.copy(in, out);
        } finally {
            // Both streams are closed in finally even when the copy fails, with the output closed
            // first.
            IoUtil.close(out);
            IoUtil.close(in);
        }
    }

}
