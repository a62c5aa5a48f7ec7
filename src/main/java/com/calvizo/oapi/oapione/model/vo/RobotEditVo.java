/*
 * Carries an edit to a robot, picked out by its required id, where the alias is the only other
 * value it holds.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="机器人修改")
public class RobotEditVo {

    /**
     * Protected, so subclasses and classes in this package can read the id directly.
     */
    @ApiModelProperty(value="机器人ID",required=true)
    protected Long id;

    @ApiModelProperty(value="机器人别名")
    private String robotAlias;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRobotAlias() {
        return robotAlias;
    }

    public void setRobotAlias(String robotAlias) {
        this.robotAlias = robotAlias;
    }
}
