package com.calvizo.owner.mapper;

import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.RpaJobVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Queries for the owner's welcome page. getRunData binds beginDate under the name begDate, so the
 * mapped SQL must use begDate. getProcessSum and getProcessVerSum take one unannotated parameter.
 */
public interface OwnerWelcomeMapper {


    /**
     * 获取流程概览
     *
     * @param userId 用户id
     */
    Map<String, Object> getProcessSum(long userId);

    /**
     * 获取流程版本数量
     *
     * @param userId 用户id
     */
    int getProcessVerSum(long userId);

    /**
     * 已绑定流程集合
     *
     * @param userId  用户id
     * @param identId 身份id
     */
    List<Map<String, Object>> getCollectionData(@Param("userId") long userId,@Param("identId") long identId);

    /**
     * 查询超时、运行中、排队中的流程
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     * @param userId    用户id
     */
    List<Map<String, Object>> getRunData(@Param("begDate") String beginDate,@Param("endDate") String endDate,@Param("userId") long userId);

    /**
     * 查询需要发布全部的流程
     *
     * @param userId 用户id
     */
    List<Map<String, Object>> getReleaseData(@Param("userId") long userId);

    /**
     * 查询需要预发布全部的流程
     *
     * @param userId 用户id
     */
    List<Map<String, Object>> getPreReleaseProcs(@Param("userId") long userId);

    /**
     * 最近操作记录
     *
     * @param rpaJobVo 查询条件
     */
    List<RpaJob> recentOperationRecord(RpaJobVo rpaJobVo);
}
