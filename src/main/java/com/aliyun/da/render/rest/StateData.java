/*
 * Pairs a state string with a code for reporting the progress of downloads, installs, stops and
 * opens. The constants supply the state names, covering in-progress, completed or successful, and
 * failed outcomes.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

public class StateData {

    public static final String STATE_DOWNLOAD_COMPLETED = "download_completed";

    public static final String STATE_DOWNLOAD_FAILED = "download_failed";

    public static final String STATE_INSTALL_COMPLETED = "install_completed";

    public static final String STATE_INSTALL_FAILED = "install_failed";

    public static final String STATE_DOWNLOADING = "downloading";

    public static final String STATE_INSTALLING = "installing";

    public static final String STATE_STOP_SUCCESS = "stop_success";

    public static final String STATE_STOP_FAILED = "stop_failed";

    public static final String STATE_OPEN_SUCCESS = "open_success";

    public static final String STATE_OPEN_FAILED = "open_failed";

    @Expose
    public String state = "";
    @Expose
    public String code = "";

    /**
     * There is no no-argument constructor, so each instance needs both values up front. Passing
     * null replaces the empty defaults with null.
     */
    public StateData(String state, String code) {
        this.state = state;
        this.code = code;
    }

    @Override
    public String toString() {
        return "StateData [ state:" + state + "  code:" + code + " ]";
    }

}
