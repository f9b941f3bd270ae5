package cn.fenvinor.toolbox.model;

/**
 * What LcdMcuManager reads from the MCU: its version, a register dump and whether it can be updated.
 */
public class McuDataModel {
    private String version;
    private String register;
    private boolean supportMcuUpdate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public boolean isSupportMcuUpdate() {
        return supportMcuUpdate;
    }

    public void setSupportMcuUpdate(boolean supportMcuUpdate) {
        this.supportMcuUpdate = supportMcuUpdate;
    }
}
