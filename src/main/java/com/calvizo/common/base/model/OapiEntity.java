package com.calvizo.common.base.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Base of the open API's entities: id, creation and modification time.
 */
@Data
public abstract class OapiEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "ID", type = IdType.AUTO)
    protected Long id;

    @TableField("CREATE_TIME")
    protected Timestamp createTime;

    @TableField("MODIFY_TIME")
    protected Timestamp modifyTime;
}
