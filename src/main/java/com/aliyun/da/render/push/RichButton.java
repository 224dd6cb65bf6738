/*
 * Gson-mapped description of one notification button: its text, icon, action type and click URL,
 * each defaulting to an empty string. Template.toString prints these through richBtnList as one
 * bracketed line per button.
 */
package com.aliyun.da.render.push;

import com.google.gson.annotations.Expose;

public class RichButton {
    @Expose
    public String buttonText = "";
    @Expose
    public String buttonIcon = "";
    @Expose
    public String actionType = ""; //动作 BROWSER,DEEPLINK
    @Expose
    public String btnClickUrl = "";

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("RichButton").append(" [ ");
        sb.append("buttonText:").append(buttonText).append("  ");
        sb.append("buttonIcon:").append(buttonIcon).append("  ");
        sb.append("btnClickUrl:").append(btnClickUrl).append("  ");
        sb.append("actionType:").append(actionType).append(" ]");
        return sb.toString();
    }
}
