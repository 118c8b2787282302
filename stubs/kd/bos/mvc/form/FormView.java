/*
 * Stand-in for the host platform: a form opened in the browser. It reads the form's definition,
 * creates its plugins, data model and controls, fires the lifecycle events, runs operations and
 * prints what the view does. Forms and lists named in the definition's "embeds" (container -> form
 * id) open inside it after binding (one marked "stored": once its data is saved). The runner drives
 * it for the user (clicks, confirms, closing ...).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Operations;
import kd.bos.host.Values;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.filter."};

    protected final FormShowParameter parameter;

    protected final FormMeta meta;

    protected final IFormView parent;

    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    protected AbstractFormDataModel model;

    private OperationStatus status;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Container root = new Container();

    private final PageCache pageCache = new PageCache();

    private final ClientViewProxy clientViewProxy = new ClientViewProxy(this);

    private Object returnData;

    private boolean closed;

    private final Set<String> embedded = new HashSet<>();

    protected FormView(FormShowParameter parameter, FormMeta meta, IFormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        root.setKey("root");
        root.setView(this);
    }

    /** Opens a form: the definition's plugins get the lifecycle events. Null when a plugin cancels. */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String metaId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormView view = list ? new ListView(parameter, FormMeta.get(metaId), parent)
            : new FormView(parameter, FormMeta.get(metaId), parent);
        return view.start() ? view : null;
    }

    protected boolean isList() {
        return false;
    }

    protected String name() {
        return parameter.getFormId();
    }

    protected void print(String what) {
        Host.print("[" + name() + "] " + what);
    }

    /** Calls an event on every plugin, in the definition's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    protected boolean start() {
        if (parameter.getPageId() == null) {
            parameter.setPageId(Host.newPageId());
        }
        for (String className : meta.plugins(isList())) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor()
                    .newInstance();
                plugin.setView(this);
                plugin.setPluginName(className);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className + " of " + meta.getId() + ": " + e, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            print("open cancelled");
            return false;
        }
        Host.register(this);
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (Values.toLong(pk) == 0L && parameter instanceof BaseShowParameter
            && parameter.getStatus() == OperationStatus.EDIT) {
            parameter.setStatus(OperationStatus.ADDNEW); // a bill without a pk opens as new data
        }
        status = parameter.getStatus();
        String entity = isList() ? "bos_list" : meta.entity();
        model = new AbstractFormDataModel(entity, name());
        model.setListener(e -> fire(p -> p.propertyChanged(e)));
        Object billStatus = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getBillStatus() : null;
        print("open page=" + getPageId() + " status=" + status + (billStatus == null ? "" : " billStatus=" + billStatus)
            + (parameter.getCaption() == null ? "" : " caption=" + parameter.getCaption())
            + (parameter.getCustomParams().isEmpty() ? "" : " params=" + Values.show(parameter.getCustomParams())));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        DynamicObject data = Values.toLong(pk) == 0L || isList() ? null : Host.store().find(entity, pk);
        if (data != null) {
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
        showEmbeds();
        return true;
    }

    /** Opens the embeds not open yet; one marked "stored" waits until the form's data is in the store. */
    private void showEmbeds() {
        JSONObject embeds = isList() ? null : meta.json().getJSONObject("embeds");
        if (embeds != null) {
            for (String target : embeds.keySet()) {
                Object embed = embeds.get(target);
                String list = embed instanceof JSONObject ? ((JSONObject) embed).getString("list") : null;
                FormShowParameter child = list == null ? new FormShowParameter() : new ListShowParameter();
                if (embedded.contains(target) || embed instanceof JSONObject && ((JSONObject) embed).getBooleanValue(
                    "stored") && Host.store().find(meta.entity(), model.getDataEntity().getPkValue()) == null) {
                    continue;
                }
                embedded.add(target);
                JSONObject params = embed instanceof JSONObject ? ((JSONObject) embed).getJSONObject("params") : null;
                if (list == null) {
                    child.setFormId(embed instanceof JSONObject ? ((JSONObject) embed).getString("form")
                        : (String) embed);
                } else {
                    ((ListShowParameter) child).setBillFormId(list);
                }
                if (params != null) {
                    params.forEach((param, field) -> child.setCustomParam(param, meta.fields().containsKey(field)
                        ? model.getValue((String) field) : parameter.getCustomParam((String) field)));
                }
                child.getOpenStyle().setShowType(ShowType.InContainer);
                child.getOpenStyle().setTargetKey(target);
                showForm(child);
            }
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : createControl(key);
            if (control.getKey() == null) {
                control.setKey(key);
            }
            if (control.getView() == null) {
                control.setView(this);
            }
            controls.put(key, control);
            root.getItems().add(control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String type = isList() && "billlistap".equals(key) ? "BillList"
            : isList() && "filtercontainerap".equals(key) ? "FilterContainer" : meta.controlType(key);
        if (type == null) {
            DynamicProperty prop = model == null ? null : (DynamicProperty) model.getProperty(key);
            type = prop == null ? "Control" : "ref".equals(prop.getKind()) || "mulref".equals(prop.getKind())
                ? "BasedataEdit" : "entry".equals(prop.getKind()) ? "EntryGrid" : "FieldEdit";
        }
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            names.add(pkg + type);
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("control type " + type + " of " + key + " not found");
    }

    @Override
    public Container getRootControl() {
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isAssignableFrom(ClientViewProxy.class) ? (T) clientViewProxy : null;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        print("setStatus " + status);
    }

    /**
     * Only prints. The platform hides or shows the controls in the browser, but this view keeps no
     * visibility state, so nothing here can read it back.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        print("setVisible " + visible + " " + String.join(",", keys));
    }

    /**
     * Both overloads only print. The platform locks or unlocks the controls, or one entry row's
     * cells, in the browser; no enable state is kept here.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        print("setEnable " + enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        print("setEnable " + enable + " row " + row + " " + String.join(",", keys));
    }

    /**
     * The notifications are only printed lines here, where the platform shows them to the user in
     * the browser.
     */
    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        print("fieldTip " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    /**
     * No dialog appears. The listener goes to Host.setPendingConfirm, and the plugins hear the
     * answer only when answerConfirm is called; the platform instead shows a message box and calls
     * back after the user's click.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonTexts) {
        print("confirm(" + (listener == null ? "" : listener.getCallBackId()) + ", " + options + "): " + message
            + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        Host.setPendingConfirm(this, listener);
    }

    /** The user answers the confirm this view showed. */
    public void answerConfirm(ConfirmCallBackListener listener, MessageBoxResult result) {
        print("confirm answered " + result);
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    @Override
    public void showLoading(LocaleString message) {
        print("showLoading " + message);
    }

    @Override
    public void hideLoading() {
        print("hideLoading");
    }

    /**
     * The child opens at once, so its lifecycle events run before showForm returns. The platform
     * only asks the browser to open it, and the child's events come afterwards.
     */
    @Override
    public void showForm(FormShowParameter child) {
        ShowType showType = child.getOpenStyle().getShowType();
        String shown = child instanceof ListShowParameter ? child.getFormId() + "/"
            + ((ListShowParameter) child).getBillFormId() : child.getFormId();
        if (child.getPageId() != null && Host.view(child.getPageId()) != null) {
            print("showForm " + shown + " (" + showType + "): page " + child.getPageId() + " already open, activated");
            return;
        }
        Object pk = child instanceof BaseShowParameter ? ((BaseShowParameter) child).getPkId() : null;
        print("showForm " + shown + " (" + showType
            + (child.getOpenStyle().getTargetKey() == null ? "" : " in " + child.getOpenStyle().getTargetKey()) + ")"
            + (pk == null ? "" : " pk=" + pk) + (child.getCaption() == null ? "" : " caption=" + child.getCaption()));
        open(child, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String entity = meta.entity();
        FormOperate operate = new FormOperate(operateKey, Operations.type(entity, operateKey),
            Operations.name(entity, operateKey), option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("operation " + operateKey + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operate);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** Whether a clicked item's operation is refused before it runs (lists: on rows, with none selected). */
    protected boolean refused(String operateKey) {
        return false;
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** Runs the operation on the view's data (lists: on the selected rows). */
    protected OperationResult runOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        switch (operate.getOperateType()) {
            case "close":
                close();
                return new OperationResult();
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                DynamicObject fresh = Values.toLong(pk) == 0L ? null : Host.store().find(meta.entity(), pk);
                if (fresh != null) {
                    model.setDataEntity(fresh);
                } else {
                    model.createNewData();
                    fire(p -> p.afterCreateNewData(new EventObject(this)));
                }
                print("refreshed");
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                return new OperationResult();
            case "new":
                model.createNewData();
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                return new OperationResult();
            default:
                OperationResult result = Operations.execute(meta.entity(), key,
                    new DynamicObject[]{model.getDataEntity()}, operate.getOption());
                if (result.isSuccess() && !"donothing".equals(operate.getOperateType())) {
                    model.setDataChanged(false);
                    if ("delete".equals(operate.getOperateType())) {
                        model.createNewData();
                    } else {
                        model.setDataEntity(Host.store().find(meta.entity(), model.getDataEntity().getPkValue()));
                        showEmbeds();
                    }
                }
                return result;
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        print("returnDataToParent " + Values.show(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            print("close cancelled");
            return;
        }
        if (model.getDataChanged() && (!event.isSkipNoField() || changedOnForm()) && status != OperationStatus.VIEW
            && !meta.fields().isEmpty() && !Boolean.FALSE.equals(meta.json().getBoolean("checkDataChange"))) {
            // The platform asks the user in a dialog. Here the prompt is only printed and close
            // stops, so the view stays open until discard is called.
            print("confirm(unsaved): 检测到您有更改内容，是否不保存直接退出？");
            return;
        }
        discard();
    }

    /** Skip-no-field: only the changed fields (and entries) that are on the form count. */
    private boolean changedOnForm() {
        return model.getDataEntity().getDataEntityState().getBizChangedProperties().stream()
            .anyMatch(p -> meta.fields().containsKey(p.getName()));
    }

    /** Closes without asking (the runner's answer to the unsaved-changes prompt). */
    public void discard() {
        closed = true;
        Host.unregister(this);
        for (IFormView view : Host.views()) {
            if (view.getParentView() == this && view.getFormShowParameter().getOpenStyle().getShowType()
                == ShowType.InContainer) {
                ((FormView) view).discard();
            }
        }
        print("closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent instanceof FormView && Host.view(parent.getPageId()) != null) {
            ((FormView) parent).closedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** A child form (or a progress form) closed: the callback's plugin hears it. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        boolean found = plugins.stream().anyMatch(p -> p.getClass().getName().equals(callBack.getClassName()));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (!found || plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    @Override
    public void cacheFormShowParameter() {
        // the stand-in keeps the show parameter in the view
    }

    /**
     * Only prints the form id; the platform sends that view's queued updates to the browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
        print("sendFormAction " + view.getFormShowParameter().getFormId());
    }

    /**
     * Only prints. The platform pushes the model's current values to the browser, for the whole
     * form or, in the overload below, for one control.
     */
    @Override
    public void updateView() {
        print("updateView");
    }

    @Override
    public void updateView(String key) {
        print("updateView " + key);
    }

    /**
     * Only prints the metadata; the platform sends it to the browser to rebuild the control.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        print("updateControlMetadata " + key + " " + Values.show(metadata));
    }

    /** The browser downloads a file of the file server into target/export. */
    @Override
    public void download(String url) {
        java.io.File file = new java.io.File("target/export", new java.io.File(url).getName());
        file.getParentFile().mkdirs();
        try (java.io.InputStream in = kd.bos.fileservice.FileService.getInputStream(url)) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Host.print("[download] " + file.getPath());
    }

    /** The user clicks a control: its click listeners hear beforeClick and click. */
    public void userClick(String key) {
        Control control = getControl(key);
        print("click " + key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            print("click " + key + " cancelled");
            return;
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /**
     * The user clicks a toolbar item; its operation runs unless a plugin cancels. An operation whose
     * definition has a "confirm" {message, callBackId} is not run: the client asks first, and the
     * plugins' confirmCallBack hears the answer.
     */
    public void userItemClick(String toolbar, String itemKey, String operationKey) {
        Control source = getControl(toolbar);
        print("item " + itemKey + (operationKey == null ? "" : " (" + operationKey + ")"));
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            print("item " + itemKey + " cancelled");
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(source, itemKey, operationKey)));
        if (operationKey != null && refused(operationKey)) {
            return;
        }
        JSONObject confirm = operationKey == null ? null : meta.operation(operationKey).getJSONObject("confirm");
        if (confirm != null) {
            showConfirm(confirm.getString("message"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(confirm.getString("callBackId")));
        } else if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /**
     * The user opens a basedata field's F7 list: listeners add filters; the rows they leave are printed.
     * When a listener asks for the selection back (a close callback), the list opens for the user to pick.
     */
    public void userF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty prop = model.getProperty(field);
        String ref = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getRefEntity() : null;
        ListShowParameter list = kd.bos.form.ShowFormHelper.createShowListForm(ref, false);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            print("f7 " + field + " cancelled");
            return;
        }
        if (list.getCloseCallBack() != null) {
            list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
            showForm(list);
            return;
        }
        // Without a close callback no list opens and the matching rows are only printed, whereas
        // the platform shows the F7 list for the user to pick from.
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        print("f7 " + field + " filters " + filters);
        if (ref != null) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject record : Host.store().select(ref, filters.toArray(new QFilter[0]),
                list.getListFilterParameter().getOrderBy())) {
                rows.add(record);
            }
            print("f7 " + field + " rows " + Values.show(rows));
        }
    }

    /** The user selects rows of an entry grid. */
    public void userSelectEntry(String entryKey, int[] rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows);
    }

    /** Files uploaded to a control reach its upload listeners. */
    public void userUpload(String key, Object[] urls) {
        Control control = getControl(key);
        print("upload " + key + " " + Values.show(urls));
        UploadEvent event = new UploadEvent(control, urls);
        for (UploadListener listener : new ArrayList<>(control.getUploadListeners())) {
            listener.upload(event);
        }
        print("uploaded " + Values.show(event.getUrls()));
    }

    /** A client control sends an event (e.g. the spreadsheet's answer). */
    public void clientEvent(String key, String eventName, String eventArgs) {
        print("client event " + key + " " + eventName);
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** The page cache: strings by key. */
    static final class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }

        @Override
        public String getBigObject(String key) {
            return values.get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            values.put(key, value);
        }
    }
}
