/*
 * Stand-in for the host platform: the list of a bill. Its plugins (the bill definition's
 * listPlugins) set filters, columns and cell texts; the rows are read from the store and printed.
 * Operations run on the selected rows (a clicked standard one is refused when none is). The
 * definition's "operationColumns" (column -> operation keys) gives the row buttons: a cell's value
 * is the row's OperationColItem list, printed as the buttons left visible. Its "mainOrg" (a field)
 * limits the rows to the user's permitted orgs ("permOrgs").
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Operations;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends FormView implements IListView {

    /** The standard operations that run on the selected rows. */
    private static final List<String> ROW_OPERATIONS = java.util.Arrays.asList("save", "submit", "unsubmit", "audit",
        "unaudit", "enable", "disable", "delete");

    private List<IListColumn> columns;

    private List<FilterColumn> filterColumns;

    private List<DynamicObject> rows = new ArrayList<>();

    private ListSelectedRowCollection selected = new ListSelectedRowCollection();

    private Object focusPk;

    private MainEntityType listEntityType;

    private ListDataProvider dataProvider;

    public ListView(FormShowParameter parameter, FormMeta meta, IFormView parent) {
        super(parameter, meta, parent);
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @Override
    protected String name() {
        return "list " + getBillFormId();
    }

    @Override
    protected boolean start() {
        if (!super.start()) {
            return false;
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(Host.store().type(getBillFormId()));
        fireList(p -> p.getEntityType(typeArgs));
        listEntityType = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType()
            : typeArgs.getOriginalEntityType();
        refresh();
        return true;
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        }
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** The list's model: its entity type is the bill's, or the one a plugin gave in getEntityType. */
    @Override
    public IListModel getListModel() {
        return () -> listEntityType;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return focusPk;
    }

    @Override
    public void clearSelection() {
        selected = new ListSelectedRowCollection();
        focusPk = null;
    }

    /** Reads the rows again through the plugins' filters and prints them. */
    @Override
    public void refresh() {
        BillList billList = getControl("billlistap");
        ListShowParameter list = (ListShowParameter) parameter;
        if (columns == null) {
            filterColumns = new ArrayList<>();
            List<Object> filterFields = meta.json().getJSONArray("filterColumns");
            for (Object field : filterFields == null ? new ArrayList<>() : filterFields) {
                CommonFilterColumn column = new CommonFilterColumn();
                column.setFieldName(String.valueOf(field));
                filterColumns.add(column);
            }
            FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
            fireList(p -> p.filterContainerInit(init));
            if (!filterColumns.isEmpty()) {
                print("filter columns " + filterColumns);
            }
            columns = new ArrayList<>();
            for (String key : meta.listColumns()) {
                columns.add(new ListColumn(key));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList, columns);
            fireList(p -> p.beforeCreateListColumns(args));
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        for (FilterColumn column : filterColumns) {
            if (!column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        SetFilterEvent event = new SetFilterEvent(billList, filters, list.getListFilterParameter().getOrderBy());
        String mainOrg = meta.json().getString("mainOrg");
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(Host.userId(), true);
        if (mainOrg != null && !permOrgs.hasAllOrgPerm()) {
            event.setMainOrgQFilter(new QFilter(mainOrg, "in", permOrgs.getHasPermOrgs()));
        }
        fireList(p -> p.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        if (event.getMainOrgQFilter() != null) {
            all.add(event.getMainOrgQFilter());
        }
        print("filters " + all + (event.getOrderBy() == null ? "" : " order by " + event.getOrderBy()));
        if (dataProvider == null) {
            BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
            fireList(p -> p.beforeCreateListDataProvider(providerArgs));
            dataProvider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        }
        dataProvider.setQuery(meta.entity(), all.toArray(new QFilter[0]), event.getOrderBy());
        // All matching rows are read in one call (start 0, no real limit), and every row goes
        // through beforePackageData and packageData, where the platform's list loads and packages
        // its rows one page at a time.
        rows = new ArrayList<>(dataProvider.getData(0, Integer.MAX_VALUE));
        DynamicObjectCollection pageData = new DynamicObjectCollection(Host.store().type(getBillFormId()), null, rows);
        fireList(p -> p.beforePackageData(new BeforePackageDataEvent(billList, pageData)));
        print("rows " + rows.size());
        JSONObject operationColumns = meta.json().getJSONObject("operationColumns");
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                List<String> buttons = operationColumns == null || !operationColumns.containsKey(key) ? null
                    : operationColumns.getJSONArray(key).toJavaList(String.class);
                PackageDataEvent cell = buttons == null ? new PackageDataEvent(new AbstractColumnDesc(key), row, row.get(key))
                    : new PackageDataEvent(new ListOperationColumnDesc(key), row,
                        buttons.stream().map(OperationColItem::new).collect(Collectors.toList()));
                fireList(p -> p.packageData(cell));
                cells.add(key + "=" + (buttons == null ? Values.show(cell.getFormatValue())
                    : ((List<?>) cell.getFormatValue()).stream().map(item -> (OperationColItem) item)
                    .filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList())));
            }
            print("  #" + row.getPkValue() + " " + String.join(" | ", cells));
        }
    }

    /** The rows the list shows now. */
    public List<DynamicObject> rows() {
        return rows;
    }

    /** The user chooses values of a filter column (none: clears it) and searches; the rows are read again. */
    public void userSearch(String fieldName, List<Object> values) {
        FilterColumn chosen = filterColumns.stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no filter column " + fieldName));
        chosen.setDefaultValues(new ArrayList<>(values));
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterColumn column : filterColumns) {
            if (!column.getDefaultValues().isEmpty()) {
                Map<String, List<Object>> value = new LinkedHashMap<>();
                value.put("FieldName", Collections.singletonList(column.getFieldName()));
                value.put("Value", new ArrayList<>(column.getDefaultValues()));
                custom.add(value);
            }
        }
        print("search " + fieldName + " " + Values.show(values));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
            new SearchClickEvent(Collections.singletonMap("customfilter", custom)));
        fireList(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** The user selects rows by primary key; the first is the focused row. */
    public void userSelect(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
        focusPk = pks.isEmpty() ? null : pks.get(0);
        print("select " + Values.show(pks));
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (Values.compare(rows.get(i).getPkValue(), pk) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The user clicks a hyperlink cell; without a plugin cancelling, the bill opens. */
    public void userHyperLink(String field, Object pk) {
        userSelect(java.util.Collections.singletonList(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field,
            indexOf(pk)));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BaseShowParameter bill = new BaseShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    @Override
    protected boolean refused(String operateKey) {
        if (!selected.isEmpty() || !ROW_OPERATIONS.contains(Operations.type(getBillFormId(), operateKey))) {
            return false;
        }
        showTipNotification("请选择要执行的数据。");
        return true;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected OperationResult runOperation(FormOperate operate) {
        if ("refresh".equals(operate.getOperateType())) {
            refresh();
            return new OperationResult();
        }
        if ("close".equals(operate.getOperateType())) {
            close();
            return new OperationResult();
        }
        List<DynamicObject> targets = selected.stream()
            .map(row -> Host.store().find(getBillFormId(), row.getPrimaryKeyValue()))
            .filter(java.util.Objects::nonNull).collect(Collectors.toList());
        OperationResult result = Operations.execute(getBillFormId(), operate.getOperateKey(),
            targets.toArray(new DynamicObject[0]), operate.getOption());
        if (result.isSuccess() && !"donothing".equals(operate.getOperateType())) {
            refresh();
        }
        return result;
    }
}
