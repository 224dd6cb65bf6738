/*
 * Models a push message decoded from the JSON in an Intent's "template" extra and builds the
 * Intents used to act on it. getTemplateFormIntent parses the JSON with Gson, takes the top-level
 * "package" value with its quotes stripped, then builds one of two Intents. It builds either
 * forwardIntent, a copy of the incoming Intent sent to ForwardActivity with a notification id, or
 * actionIntent, a cleaned copy retargeted by the component, uri, category and action fields.
 * getStringFromJson returns raw JSON text and filterQuotes strips its surrounding quotes, so the
 * two are used together.
 */
package com.aliyun.da.render.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.aliyun.da.render.activity.ForwardActivity;
import com.aliyun.da.render.rest.AliveInfo;
import com.aliyun.da.render.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Template {

    private static final String TAG = "Template";

    public static final String PACKAGE_KEY = "package";

    public static final String CLASS_KEY = "class";

    public static final String TEMPLATE_KEY = "template";

    public static final String TYPE_KEY = "type";

    public static final String TYPE_PUSH = "push";

    public static final String TYPE_ALIVE = "alive";

    public static final String CLICK_POSITION_KEY = "click_position";


    public static final String ITEM_CLICK = "item_click";

    public static final String BUTTON_CLICK = "button";

    public static final String LEFT_BUTTON_CLICK = "left_button";

    public static final String RIGHT_BUTTON_CLICK = "right_button";

    public static final String NOTIFY_ID_KEY = "notify_id";

    public static final String NEED_OPEN_KEY = "is_open";

    public static final String TEMPLATE_TYPE_STANDARD = "STANDARD";

    public static final String TEMPLATE_TYPE_STANDARD_BUTTON = "STANDARD_BUTTON";

    public static final String TEMPLATE_TYPE_ONLY_IMAGE = "ONLY_IMAGE";

    public static final String TEMPLATE_TYPE_RICH_BUTTON = "RICH_BUTTON";

    public static final String TEMPLATE_TYPE_RICH_IMAGE = "RICH_IMAGE";

    public static final String TEMPLATE_TYPE_SMART_MESSAGE = "SMART_MESSAGE";

    public static final String TEMPLATE_TYPE_UNKNOWN = "UNKNOWN_TEMPLATE";

    // 标准动作：跳转到web页面
    public static final String ACTION_TYPE_BROWSER = "BROWSER";

    // 标准动作：跳转DEEPLINK
    public static final String ACTION_TYPE_DEEPLINK = "DEEPLINK";

    // 未知动作
    public static final String ACTION_TYPE_UNKNOWN = "UNKNOWN_ACTION";

    public static final String HANDLE_MODE_NOTICE = "notice";

    public static final String HANDLE_MODE_CACHE = "cache";

    public static final String HANDLE_MODE_DISCARD = "discard";

    @Expose
    public String iconUrl = "";

    @Expose
    public String defaultIconUrl = "";

    @Expose
    public String title = "";

    @Expose
    public String content = "";

    // 跳转到web页面的url
    @Expose
    public String browserUrl = "";

    @Expose
    public String imageUrl = "";

    @Expose
    public List<String> btnIconUrl = new ArrayList<String>();

    @Expose
    public List<String> btnText = new ArrayList<String>();

    @Expose
    public String btnClickUrl = "";

    @Expose
    public String msgTemplate = TEMPLATE_TYPE_UNKNOWN;

    @Expose
    public String actionType = ACTION_TYPE_UNKNOWN; //动作 BROWSER,DEEPLINK

    @Expose
    public String appPkg = "";

    @Expose
    public int appVersionCode = 0;

    @Expose
    public List<String> pvMonitor = new ArrayList<String>();

    @Expose
    public List<String> clickMonitor = new ArrayList<String>();

    /**
     * setActionIntent turns this back into text and reads its package and class members to set an
     * explicit component.
     */
    @Expose
    public Object component = null;

    /**
     * A non-empty uri becomes the Intent data, together with ACTION_VIEW, in setActionIntent.
     */
    @Expose
    public String uri = "";

    /**
     * A non-empty action overrides whatever action setActionIntent derived from uri or category.
     */
    @Expose
    public String action = "";

    @Expose
    public String source = "";

    @Expose
    public String handleMode = HANDLE_MODE_CACHE;

    @Expose
    public String top = "false";

    @Expose
    public List<RichButton> richBtnList = new ArrayList<RichButton>();

    /**
     * Each entry is added as an Intent category, and a non-empty list switches the action to
     * ACTION_MAIN.
     */
    @Expose
    public List<String> category = new ArrayList<String>();

    @Expose
    public String globalId = "";

    @Expose
    public String adid = "";

    @Expose
    public String pushid = "";

    @Expose
    public AliveInfo alive = new AliveInfo();

    @Expose
    public Map<String, String> target_ad = new HashMap<String, String>();

    @Expose
    public Map<String, String> ext_material = new HashMap<String, String>();

    @Expose
    public int enable_silence_download = 0;

    @Expose
    public int enable_individual = 0;

    @Expose
    public ArrayList<String> eventMonitor;

    /**
     * Built by setActionIntent on the non-forward path of getTemplateFormIntent.
     */
    public Intent actionIntent = new Intent();

    /**
     * Built by setForwardIntent; it targets ForwardActivity with the push type.
     */
    public Intent forwardIntent = new Intent();

    /**
     * Set on the forward path from cKey, or from getNotifyId when cKey is empty.
     */
    public int notifyId = 0;

    @Expose
    public String cKey = "";

    /**
     * Top-level "package" value without quotes; setActionIntent uses it as the Intent's package.
     */
    public String actionPackageName = "";

    /**
     * Fills no fields; it only logs when either argument is null.
     */
    public Template(Context context, Intent intent) {
        if (intent == null || context == null) {
            Logger.e(TAG, " notify data is null");
            return;
        }

    }

    /**
     * The result is the current time in milliseconds modulo 10000, so it lies in 0 to 9999; a
     * clock reading ending in 12345 gives 2345.
     */
    public static int getNotifyId() {
        int notifyId = (int) (System.currentTimeMillis() % 10000);
        Logger.i(TAG, "getNotifyId = " + notifyId);

        return notifyId;
    }

    public void setForwardIntent(Context context, Intent intent) {
        // Without an incoming intent, the existing forwardIntent field is reused.
        if (intent != null) {
            forwardIntent = (Intent) intent.clone();
        }

        // The clone keeps every original extra, including the template JSON, and now carries type
        // push for ForwardActivity.
        forwardIntent.setClass(context, ForwardActivity.class);
        forwardIntent.putExtra(TYPE_KEY, TYPE_PUSH);
    }

    public String filterQuotes(String value) {
        // Strips the first and last character of quoted JSON text, so "com.x" with its quotes
        // gives com.x. Null, empty or shorter-than-3 input gives null, so an empty JSON string
        // (two quote characters) yields null.
        if (TextUtils.isEmpty(value) || value.length() < 3) {
            return null;
        }

        return value.substring(1, value.length() - 1);
    }

    public void setActionIntent(Intent intent, String packageName) {
        if (intent != null) {
            // The incoming intent is cloned so the removals below do not alter it.
            actionIntent = (Intent) intent.clone();
        }

        // Delivery data (template JSON, type, notify id, click position, action, component, bounds
        // and flags) is cleared, and the other extras are kept.
        actionIntent.removeExtra(TEMPLATE_KEY);
        actionIntent.setAction("");

        actionIntent.setComponent(null);
        actionIntent.removeExtra(Template.TYPE_KEY);
        actionIntent.removeExtra(Template.NOTIFY_ID_KEY);
        actionIntent.removeExtra(Template.CLICK_POSITION_KEY);
        actionIntent.setSourceBounds(null);
        actionIntent.setFlags(0);

        // Only a non-empty package overrides the one copied from the incoming intent.
        if (!TextUtils.isEmpty(packageName)) {
            actionIntent.setPackage(packageName);
        }

        String componentPackage = "";
        String componentClass = "";
        if (component != null) {
            JsonParser parser = new JsonParser();
            // A member that is missing, not an object key, or too short after stripping quotes
            // leaves its value empty, and then no component is set.
            JsonElement element = parser.parse(component.toString());

            componentPackage = filterQuotes(getStringFromJson(PACKAGE_KEY, element));
            componentClass = filterQuotes(getStringFromJson(CLASS_KEY, element));
        }

        if (!TextUtils.isEmpty(componentPackage) && !TextUtils.isEmpty(componentClass)) {
            actionIntent.setComponent(new ComponentName(componentPackage, componentClass));
        }

        // The action is set in three steps, each overriding the one before: ACTION_VIEW for a uri,
        // ACTION_MAIN when categories exist, then the explicit action. A uri with one category and
        // no action ends as ACTION_MAIN with the uri as data.
        if (!TextUtils.isEmpty(uri)) {
            actionIntent.setData(Uri.parse(uri));
            actionIntent.setAction(Intent.ACTION_VIEW);
        }

        if (category != null && category.size() > 0) {
            for (String c : category) {
                actionIntent.addCategory(c);
            }
            actionIntent.setAction(Intent.ACTION_MAIN);
        }

        if (!TextUtils.isEmpty(action)) {
            actionIntent.setAction(action);
        }
    }

    public static String getStringFromJson(String key, JsonElement element) {

        if (element == null) {
            return null;
        }

        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String value = null;
        try {
            JsonObject object = element.getAsJsonObject();
            // toString keeps JSON formatting, so a string member comes back with its quotes. A
            // non-object element or a missing key throws inside the try, is logged, and null is
            // returned.
            value = object.get(key).toString();
        } catch (Exception e) {
            Logger.e(TAG, "getStringFromJson error key = " + key + " trace:" + e.getStackTrace());
        }
        return value;
    }

    public static Template getTemplateFormIntent(Context context, Intent intent, boolean isForward) {
        // Requires the intent to carry extras with the template JSON under TEMPLATE_KEY.
        Bundle bundle = intent.getExtras();
        String json = bundle.getString(TEMPLATE_KEY);

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);

        Gson gson = new Gson();
        Template template = gson.fromJson(element, Template.class);

        if (template != null) {

            // package is read from the raw JSON; when it is absent, packageJson stays empty and
            // filterQuotes sets actionPackageName to null.
            JsonElement packageElement = element.getAsJsonObject().get(Template.PACKAGE_KEY);
            String packageJson = "";
            if (packageElement != null) {
                packageJson = packageElement.toString();
            }

            template.actionPackageName = template.filterQuotes(packageJson);

            // false builds actionIntent; true builds forwardIntent and a notification id.
            if (!isForward) {
                template.setActionIntent(intent, template.actionPackageName);
                Logger.i(TAG, "getTemplateFormIntent actionIntent = " + template.actionIntent);
            } else {
                template.setForwardIntent(context, intent);
                if (!TextUtils.isEmpty(template.cKey)) {
                    // cKey must be numeric here, because Integer.valueOf throws
                    // NumberFormatException otherwise.
                    template.notifyId = Integer.valueOf(template.cKey);
                } else {
                    template.notifyId = getNotifyId();
                }
                Logger.i(TAG, "getTemplateFormIntent forwardIntent = " + template.forwardIntent);
            }
        }
        return template;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(TAG).append(" [ ");
        sb.append("pushid:").append(pushid).append("  ");
        sb.append("iconUrl:").append(iconUrl).append("  ");
        sb.append("defaultIconUrl:").append(defaultIconUrl).append("  ");
        sb.append("title:").append(title).append("  ");
        sb.append("content:").append(content).append("  ");
        sb.append("browserUrl:").append(browserUrl).append("  ");
        sb.append("imageUrl:").append(imageUrl).append("  ");
        sb.append("btnIconUrl:").append(btnIconUrl).append("  ");
        sb.append("btnText:").append(btnText).append("  ");
        sb.append("btnClickUrl:").append(btnClickUrl).append("  ");
        sb.append("msgTemplate:").append(msgTemplate).append("  ");
        sb.append("actionType:").append(actionType).append("  ");
        sb.append("appPkg:").append(appPkg).append("  ");
        sb.append("appVersionCode:").append(appVersionCode).append("  ");
        sb.append("actionIntent:").append(actionIntent).append("  ");
        sb.append("action:").append(action).append("  ");
        sb.append("uri:").append(uri).append("  ");
        sb.append("actionPackageName:").append(actionPackageName).append("  ");
        sb.append("richBtnList:").append(richBtnList).append("  ");
        sb.append("top:").append(top).append("  ");
        sb.append("globalId:").append(globalId).append("  ");
        // adid is printed under the label openID.
        sb.append("openID:").append(adid).append("  ");
        sb.append("handleMode:").append(handleMode).append("  ");
        sb.append("cKey:").append(cKey).append("  ");
        sb.append("notifyId:").append(notifyId).append("  ");
        sb.append("alive:").append(alive).append("  ");
        sb.append("enable_silence_download: ").append(enable_silence_download).append("  ");
        sb.append("enable_individual: ").append(enable_individual).append(" ]");
        return sb.toString();
    }

}
