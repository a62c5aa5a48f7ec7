package com.calvizo.owner.service;

import com.calvizo.rpa.model.TRpaShareFile;

/**
 * 异步推送文件流转表
 */
public interface AsyncService {
    /**
     * 异步推送文件
     * @param file 源文件
     */
    void executeAsync(TRpaShareFile file);


}
