/*
 * Declares the service contract for shared files stored as TRpaShareFile records, on top of the
 * generic CRUD that MyBatis-Plus IService provides. It covers paged listing of general, personal,
 * recent and process files, deletion, renaming, copying and web upload. It also covers access
 * checks, sharing users, operation history, tags, and user/process grouping. Each query that takes
 * a UserDetailsVo receives the logged-in user explicitly rather than reading it from shared state.
 */
package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.FilesListVo;
import com.calvizo.rpa.model.vo.QueryJsonVo;
import com.calvizo.rpa.model.vo.RpaShareFileVo;
import com.calvizo.rpa.model.vo.UploadFileVo;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * RPA文件 服务类
 * </p>
 *
 */
public interface RpaShareFileService extends IService<TRpaShareFile> {
    /**
     * 共享文件列表页数据查询
     */
    PageResult<TRpaShareFile> getPageDate(RpaShareFileVo shareFileVo, UserDetailsVo loginUser);

    /**
     * Returns the share-file records tied to one process id as a plain list, with no paging.
     */
    List<TRpaShareFile> queryRpaFile(Long processId);

    /**
     * Takes a directory as a File and a process code, both supplied by the caller; the signature
     * reports no result and declares no checked exception.
     */
    void dealAllFile(File oldParent, String procCode);

    void deleteAllFile(File file);

    /**
     * Returns an int count or id for a file path under one agent, not a boolean.
     */
    int queryOnlyFile(String oldFilePath, Long agentId);

    /**
     * The file id here is an int, while deleteFiles and getIsShare take a Long.
     */
    void modifyFileName(int fileId, String oldFileName, String newFileName);

    /**
     * 删除文件
     * */
    void deleteFiles(Long fileId, UserDetailsVo loginUser);
    /**
     * @Description 获取页面文件共享用户列表
     **/
    PageResult<User> devByUser(UserDetailsVo userDetailsVo,
                                                                  UserDetailsVo curUserDetailsVo);
    /**
     * @Description 获取文件操作历史
     **/
    PageResult<RpaFileOptLog> queryHistory(UserDetailsVo loginUser,
                                           RpaShareFileVo shareFileVo);
    /**
     * @Description 获取标签列表
     **/
    Map<String, Object> queryTag(UserDetailsVo loginUser, RpaShareFileVo shareFileVo);

    /**
     * 个人文件查询列表
     */
    PageResult<TRpaShareFile> getPersonalFiles(FilesListVo shareFileVo);
    /**
     * 共享文件查询列表
     */
    PageResult<TRpaShareFile> getRecentlyFiles(FilesListVo shareFileVo);
    /**
     * 流程文件查询列表
     */
    PageResult<TRpaShareFile> getProcessFiles(FilesListVo shareFileVo);
    /**
     * @Description 按用户分类分流程及用户分页查询
     **/
    Map<String, Object> getIdenProcList(UserDetailsVo loginUser, QueryJsonVo queryJsonVo);
    /**
     * @Description 获取用户与流程列表
     **/
    List<Map<String, Object>> getIdenProcList(UserDetailsVo loginUser, String proName, String type);
    /**
     * 文件是否可访问
     * @param fileId 文件ID
     * @param procCode 流程编码
     * @param curUserId 当前用户ID
     */
    int getIsShare(Long fileId,String procCode,Long curUserId);

    /**
     * The only upload entry point; it declares IOException, so write failures reach the caller
     * instead of being swallowed.
     */
    String uploadWebFile(UserDetailsVo loginUser, UploadFileVo fileVo) throws IOException;

    /**
     * Its parameters line up with AbsShareFileService.buildFileRealName, except that the last one
     * is upType instead of isOverwrite.
     */
    String getFileName(String originFileName, String fileType, Long makeUser, String procCode, String makeType,
            String upType);

    /**
     * Takes the same four arguments, in the same order, as AbsShareFileService.buildParentDir.
     */
    String getFileParent(String makeType, String upType, String userName, String procCode);

    /**
     * Works on file names plus the logged-in user, not on file ids.
     */
    void copyFile(String originFileName, String newFileName, UserDetailsVo loginUser);

}
