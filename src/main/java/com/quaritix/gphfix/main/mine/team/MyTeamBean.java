/*
 * Holds a response with code, msg and one team member record, plus flat invitation and commission
 * fields.
 */
package com.quaritix.gphfix.main.mine.team;

public class MyTeamBean {

    public TeamBean.Data data;
    public String msg;
    public int code;

    public String invitationCode;
    public String invitationNumber;
    public String masterName;
    public String totalCommission;
}
