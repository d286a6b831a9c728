/*
 * Holds a response whose data is a list of Data records, one per team member, as MyTeamAdapter
 * binds them.
 */
package com.quaritix.gphfix.main.mine.team;

import java.util.List;

public class TeamBean {

    public String msg;
    public int code;
    public List<Data> data;

    public static class Data {

        public String createTime;
        public String invitationCount;
        public String masterId;
        public String masterName;
        public String picImg;
        public String totalCommission;

        public String invitationCode;
        public String invitationNumber;
        /**
         * Unlike the string totalCommission, these two are held as doubles.
         */
        public double todayCommission;
        public double currentMonthCommission;
    }
}
