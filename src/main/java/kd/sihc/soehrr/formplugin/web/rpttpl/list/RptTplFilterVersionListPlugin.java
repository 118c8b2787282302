/*
 * List plugin that adds a report-template-version filter and turns the chosen version into a
 * repentryid condition. The list's entity type is replaced by a clone that carries an extra
 * rpttpl_version combo property, both through the getEntityType event and through a
 * ConfItemTypeBillList swapped in for the billlistap control. filterContainerInit adds a matching
 * common filter column, filterContainerSearchClick stores the chosen version in the page cache,
 * and setFilter reads it back, drops the version condition and adds one on repentryid. The page
 * cache also keeps the resolved template ids and the combo items between requests.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * 报表模板列表插件扩展反查版本类型
 */
public final class RptTplFilterVersionListPlugin extends HRCoreBaseBillList
		implements BeforeFilterF7SelectListener {

	private static final Log LOG = LogFactory.getLog(RptTplFilterVersionListPlugin.class);
	/**
	 * One name serves as the added property, the filter column key, its field name and the page
	 * cache key for the chosen version.
	 */
	private static final String FIELD_RPTTPL_VERSION = "rpttpl_version";

	/**
	 * 扩展实体界面
	 */
	private ConfItemTypeBillList billList;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 过滤器面板插件
		FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
		filterContainer.addBeforeF7SelectListener(this);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup lists get no version column, and neither do lists whose model entity type lacks
		// rpttpl_version; that field is present when the list uses the type built by
		// getEntityType.
		if(listShowParameter.isLookUp()) {
			return;
		}
		if(!isHasVersion()) {
			return;
		}
		CommonFilterColumn versionFilterColumn = buildVersionFilterColumn();
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

		// The column is added only if the list does not already hold an equal column.
		if(!filterColumnList.contains(versionFilterColumn)) {
			filterColumnList.add(versionFilterColumn);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		this.getPageCache().remove(FIELD_RPTTPL_VERSION);
		this.getPageCache().remove("rptTplIds");

		List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
		if(customFiterList == null) {
			return;
		}

		// Scans from the last entry backwards and stops at the first entry that names
		// rpttpl_version and has a value, so with two such entries the one at the higher index
		// wins.
		for(int i = customFiterList.size() - 1; i >= 0; --i) {
			Map<String, List<Object>> customFiter = customFiterList.get(i);

			List<Object> fieldNames = customFiter.get("FieldName");
			if(HRCollUtil.isEmpty(fieldNames)) {
				continue;
			}

			if(fieldNames.contains(FIELD_RPTTPL_VERSION)) {
				List<Object> versionTypes = customFiter.get("Value");
				if(HRCollUtil.isEmpty(versionTypes)) {
					continue;
				}
				// 版本类型
				this.getPageCache().put(FIELD_RPTTPL_VERSION, (String)versionTypes.get(0));
				break;
			}
		}

		super.filterContainerSearchClick(args);
	}


	/**
	 * 处理版本条件，将报表模板版本转换成对应的版本实体版本ID
	 * @param evt
	 */
	@Override
	public void setFilter(SetFilterEvent evt) {
		// Runs only when filterContainerSearchClick has stored a version; otherwise the filters
		// pass to the base unchanged.
		String versionType = this.getPageCache().get(FIELD_RPTTPL_VERSION);
		if(HRStringUtils.isNotEmpty(versionType)) {
			List<QFilter> qFilters = evt.getQFilters();
			// The version condition targets the added rpttpl_version property, so it is removed
			// here and a repentryid condition replaces it below; the remaining filters drive the
			// template load.
			qFilters.removeIf(qFilter -> FIELD_RPTTPL_VERSION.equals(qFilter.getProperty()));

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(((IListView)getView()).getBillFormId());
			String rptTplIdsCache = getPageCache().get("rptTplIds");
			Set<Long> rptTplIds;
			// On the first call after a search, the templates matching the remaining filters are
			// loaded and their reportconfid ids are cached as JSON; later calls reuse the cached set
			// and skip the load until the next search clears it.
			if(HRStringUtils.isEmpty(rptTplIdsCache)) {
				DynamicObject[] tplConfItems = serviceHelper.load("reportconfid", qFilters.toArray(new QFilter[]{}));
				rptTplIds =  Arrays.stream(tplConfItems)
						.map(item -> item.getLong("reportconfid.id")).collect(Collectors.toSet());

				getPageCache().put("rptTplIds",
						SerializationUtils.toJsonString(rptTplIds));
			}else {
				List<Long> cacheIds = SerializationUtils.fromJsonStringToList(rptTplIdsCache, Long.class);
				rptTplIds = new HashSet<>(cacheIds);
			}

			// Example: with versionType isnewversion and template ids {1, 2}, the list is limited
			// to repentryid in whatever ids RptTplService returns for those two templates and that
			// version.
			List<Long> versionEntryIds = RptTplService.getInstance().getVersionEntryIds(rptTplIds, versionType);
			QFilter versionQfilter = new QFilter("repentryid", "in", versionEntryIds);
			evt.getQFilters().add(versionQfilter);
		}
		super.setFilter(evt);
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		super.getEntityType(args);
		// Replaces the list's entity type with the clone that has rpttpl_version added.
		args.setNewEntityType(getEntityType());
	}

	/**
	 * 为当前实体类型添加版本字段
	 * @return MainEntityType
	 */
	private MainEntityType getEntityType(){
		// Each call takes the bill form's type from EntityMetadataCache, clones it and adds the
		// version property to the clone, so every caller receives a new instance.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(
				((IListView)this.getView()).getBillFormId());
		MainEntityType mainEntityType = null;
		try{
			mainEntityType = (MainEntityType)mainType.clone();
		}catch (CloneNotSupportedException ex){
			// On failure the uncloned type is returned, and it lacks the version property.
			LOG.error("getEntityType has error", ex);
			// 如扩展失败则返回原始的实体类型
			return mainType;
		}

		return addVersionProperty(mainEntityType);
	}

    /**
     * 界面 控件监听
     * @param args OnGetControlArgs
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
      super.onGetControl(args);
      String key = args.getKey();
      Control customControl = null;
      // Only billlistap is replaced; other keys keep the control supplied by the base.
      if("billlistap".equals(key)) {
    	  customControl = createBillList(key);
      }
      if(customControl != null) {
    	  args.setControl(customControl);
      }
    }

	/**
	 * 替换扩展 list界面
	 * @param key BillList ID
	 * @return BillList
	 */
    protected BillList createBillList(String key) {
	      // The replacement is built once per plugin instance and reused on later calls.
	      if(this.billList != null) {
	    	  return this.billList;
	      }
	      final MainEntityType cusEntityType = getEntityType();
	      this.billList = new ConfItemTypeBillList(cusEntityType);
	      this.billList.setKey(key);
	      this.billList.setEntityId(((IListView)this.getView()).getBillFormId());

	      ListView listView = (ListView)this.getView();
	      this.billList.setBillFormId(listView.getBillFormId());
	      this.billList.setView(listView);
	      Container rootControl = getView().getRootControl();
	      // The new list is also placed in the view's control tree, so lookups by key reach it.
	      replaceBillList(rootControl.getItems(), this.billList);
	      return this.billList;
    }

 	/**
 	 * 递归，替换扩展的 BillList
 	 * @param items 界面控件
 	 * @param billList BillList
 	 */
    private void replaceBillList(List<Control> items, Control billList) {
    	// Depth-first search by key: a match at this level is replaced and ends this level's loop,
    	// but a replacement made inside a nested container does not stop the outer loop from
    	// scanning later siblings.
    	for(int i=0;i<items.size();i++) {
    		Control control = items.get(i);
    		if(control.getKey().equals(billList.getKey())) {
    			items.set(i, billList);
    			return;
    		}else if(control instanceof Container){
    			replaceBillList(((Container)control).getItems(), billList);
    		}
    	}
    }

	/**
	 * description: 增加版本属性
	 * @param mainEntityType 动态实体对象
	 * @return MainEntityType
	 */
	private MainEntityType addVersionProperty(MainEntityType mainEntityType) {
		LocaleString rptTplVersion = new LocaleString(ResManager.loadKDString("报表模板版本",
				"RptTplFilterVersionListPlugin_0", "sihc-soehrr-formplugin"));
		// The property gets no combo items here; the selectable values come from the filter
		// column's combo items.
		ComboProp property = new ComboProp();
		property.setName(FIELD_RPTTPL_VERSION);
		property.setDisplayName(rptTplVersion);
		mainEntityType.addProperty(property);
		return mainEntityType;
	}

	private CommonFilterColumn buildVersionFilterColumn() {
		CommonFilterColumn versionColumn = new CommonFilterColumn();
		versionColumn.setKey(FIELD_RPTTPL_VERSION);
		versionColumn.setCaption(new LocaleString(ResManager.loadKDString("报表模板版本",
				"RptTplFilterVersionListPlugin_0", "sihc-soehrr-formplugin")));
		versionColumn.setFieldName(FIELD_RPTTPL_VERSION);
		versionColumn.setMustInput(false);
		List<ComboItem> combos = buildVersionComboItems();
		versionColumn.setComboItems(combos);
		versionColumn.setType("enum");
		// The column is bound to a freshly built extended type so that its field can resolve
		// rpttpl_version.
		versionColumn.setEntityType(getEntityType());
		// 预先初始化过滤字段
		versionColumn.getFilterField();
		return versionColumn;
	}

	/**
	 * 构建版本列表
	 */
	private List<ComboItem> buildVersionComboItems(){
		// The two items are serialized into the page cache when first built and read back from it
		// afterwards.
		String cacheString = this.getPageCache().get("cache_version_combo_items");
		if(HRStringUtils.isNotEmpty(cacheString)) {
			return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
		}

		List<ComboItem> combos = Lists.newArrayListWithExpectedSize(2);
		ComboItem item = new ComboItem();
		// The values isnewversion and isnowedit are what filterContainerSearchClick stores and
		// what setFilter passes to RptTplService.
		item.setId("isnewversion");
		item.setCaption(new LocaleString(ResManager.loadKDString("当前版本",
				"RptTplFilterVersionListPlugin_1", "sihc-soehrr-formplugin")));
		item.setValue("isnewversion");
		combos.add(item);

		item = new ComboItem();
		item.setId("isnowedit");
		item.setCaption(new LocaleString(ResManager.loadKDString("编辑版本",
				"RptTplFilterVersionListPlugin_2", "sihc-soehrr-formplugin")));
		item.setValue("isnowedit");
		combos.add(item);

		cacheString = SerializationUtils.toJsonString(combos);
		this.getPageCache().put("cache_version_combo_items", cacheString);

		return combos;
	}

	/**
	 * 验证实体是否有版本标识
	 */
	private boolean isHasVersion(){
		BillEntityType dataEntityType = (BillEntityType) ((IListView)getView())
				.getListModel().getDataEntityType();
		return dataEntityType.getAllFields().containsKey(FIELD_RPTTPL_VERSION);
	}
}
