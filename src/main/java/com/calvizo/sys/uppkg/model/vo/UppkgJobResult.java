package com.calvizo.sys.uppkg.model.vo;

import com.calvizo.sys.uppkg.model.CdaAgentUpjob;

public class UppkgJobResult extends CdaAgentUpjob {
    private String uppkgName;
    private String uppkgVersion;
    private String uppkgFilePath;
    /**
     * Primitive, so it reads false when no value is mapped.
     */
    private boolean allAgent;

    public boolean isAllAgent() {
        return allAgent;
    }

    public void setAllAgent(boolean allAgent) {
        this.allAgent = allAgent;
    }

    public String getUppkgFilePath() {
        return uppkgFilePath;
    }

    public void setUppkgFilePath(String uppkgFilePath) {
        this.uppkgFilePath = uppkgFilePath;
    }

    public String getUppkgName() {
        return uppkgName;
    }

    public void setUppkgName(String uppkgName) {
        this.uppkgName = uppkgName;
    }

    public String getUppkgVersion() {
        return uppkgVersion;
    }

    public void setUppkgVersion(String uppkgVersion) {
        this.uppkgVersion = uppkgVersion;
    }
}
