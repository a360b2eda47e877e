/*
 * Plain mutable holder for the role data a game reports: opType as an int, and the role, server
 * and vip values as strings, level and vip included. Nothing is checked or defaulted, so unset
 * strings stay null and opType stays 0 until a setter runs.
 */
package com.xxx.sdk.data;

/**
 * 游戏上报的角色信息 (登录后由游戏填好, 经 submitGameData 发往服务器).
 */
public class GameUserData {
    /**
     * The code here gives opType no fixed set of values; it is stored and returned as given.
     */
    private int opType;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String vip;

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
