/*
 * Routes custom events from the form's spreadsheet control either to subclass methods or to
 * registered action listeners, and keeps one SpreadModelParam per plugin instance, bound to the
 * view, its client proxy and the control key. customEvent drops events whose key is not the
 * control key. It parses the JSON arguments with field order kept. spreadCallBack and
 * toolBarAskExecute events become a SpreadCBackParam and go to the matching method. Any other name
 * is looked up as an ActionNameEnum; its before-listeners run, then its after-listeners, all on
 * one parameter object. Listeners must be registered before the event arrives.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadListener;

/**
 * 报表控件页面插件基类：命令经客户端代理发给报表控件；控件的客户端事件分发为回调（spreadCallBack）、
 * 工具栏询问（toolBarAskExecute）及动作（先前置后后置监听）
 */
public abstract class SihcSpreadBasePlugin extends AbstractFormPlugin {

    /** 报表控件标识 */
    private static final String SPREAD_KEY = "spreadsheetap";

    /** 客户端事件：命令的回调，参数{methodName, arg, cusArg} */
    private static final String EVENT_CALL_BACK = "spreadCallBack";

    /** 客户端事件：工具栏操作执行前的询问，参数{methodName, arg} */
    private static final String EVENT_TOOLBAR_ASK = "toolBarAskExecute";

    /**
     * Kept as a list, so one listener registered twice for an action runs twice, in registration
     * order.
     */
    private final Map<ActionNameEnum, List<SpreadListener>> beforeEvents = new EnumMap<>(ActionNameEnum.class);

    /**
     * These run only after every before-listener of the same action has returned; an exception in
     * any listener stops the rest.
     */
    private final Map<ActionNameEnum, List<SpreadListener>> afterEvents = new EnumMap<>(ActionNameEnum.class);

    /**
     * Built on the first getSpreadParam call and never reset, so it keeps the view, proxy and key
     * captured at that call.
     */
    private SpreadModelParam spreadParam;

    /**
     * customEvent and getSpreadParam both read this, so a subclass that overrides it changes which
     * control's events are accepted as well as the key in the context.
     */
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Looked up from the view on every call rather than cached.
     */
    public IClientViewProxy getCliViProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    /**
     * 本页面的报表控件上下文（每个插件一个）
     */
    public SpreadModelParam getSpreadParam() {
        if (spreadParam == null) {
            spreadParam = new SpreadModelParam();
            spreadParam.setView(getView());
            spreadParam.setProxy(getCliViProxy());
            spreadParam.setSpreadKey(getSpreadKey());
        }
        return spreadParam;
    }

    /**
     * 页面的工作表管理器
     */
    public SheetManager getSheetData() {
        // The sheet manager comes from the shared context, so every caller on this page works on
        // the same instance.
        return getSpreadParam().getSheetManager();
    }

    public void registerBeforeEvent(ActionNameEnum action, SpreadListener listener) {
        // computeIfAbsent creates the action's list on its first registration, so callers need no
        // setup.
        beforeEvents.computeIfAbsent(action, k -> new ArrayList<>()).add(listener);
    }

    public void registerAfterEvent(ActionNameEnum action, SpreadListener listener) {
        afterEvents.computeIfAbsent(action, k -> new ArrayList<>()).add(listener);
    }

    /**
     * 客户端对命令的回调
     */
    public abstract void spreadCallBack(SpreadCBackParam param);

    /**
     * 客户端执行工具栏操作前的询问；基类不作处理
     */
    public void toolBarAskExecute(SpreadCBackParam param) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // A null key also fails equals, so events without a key or from other controls only reach
        // the superclass handling.
        if (!getSpreadKey().equals(e.getKey())) {
            return;
        }
        String eventName = e.getEventName();
        // Feature.OrderedField keeps object keys in the order the client sent them; the result can
        // be an object, an array or a plain value, depending on the event.
        Object args = JSON.parse(e.getEventArgs(), Feature.OrderedField);
        if (EVENT_CALL_BACK.equals(eventName) || EVENT_TOOLBAR_ASK.equals(eventName)) {
            // Both named events are expected to carry an object with methodName, arg and cusArg; a
            // non-object argument fails this cast.
            JSONObject json = (JSONObject) args;
            SpreadCBackParam param = new SpreadCBackParam(json.getString("methodName"), json.get("arg"),
                json.get("cusArg"));
            if (EVENT_CALL_BACK.equals(eventName)) {
                spreadCallBack(param);
            } else {
                toolBarAskExecute(param);
            }
            return;
        }
        // A name that maps to no action yields null and the event is ignored.
        ActionNameEnum action = ActionNameEnum.of(eventName);
        if (action == null) {
            return;
        }
        // Action events have no cusArg; the event name stands in as the method name and the whole
        // parsed argument as arg.
        SpreadCBackParam param = new SpreadCBackParam(eventName, args, null);
        // getOrDefault with an empty list means an action with no listeners is a no-op.
        beforeEvents.getOrDefault(action, new ArrayList<>()).forEach(listener -> listener.handle(param));
        afterEvents.getOrDefault(action, new ArrayList<>()).forEach(listener -> listener.handle(param));
    }
}
