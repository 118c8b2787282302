/*
 * Builds a tabbed page with one tab per data strategy passed in by the caller, and embeds a
 * soehrr_mttalentdetail form in each tab. preOpenForm sets the caption from the fill task id, and
 * registerListener hooks the tab control. afterBindData then creates the tabs and opens the child
 * forms. Every child gets the same fill task, report classify and isinsteadtask values from this
 * page's show parameter, plus its own strategy id.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;

/**
 * 明细数据维护
 *
 */
public final class MaintainTalentMultipePlugin extends HRDynamicFormBasePlugin implements
		TabSelectListener {


	/**
	 * The caption depends only on the fill task id read from the show parameter carried by the
	 * event.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 获取打开当前页面的参数
		FormShowParameter showParameter = e.getFormShowParameter();
		// 获取填报任务id
		Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(showParameter);
		// 依据数据填报任务id设置页面标题
		MaintainTalentDetailViewCommon.setCaptionName(showParameter, fillTaskId);
	}

	/**
	 * The listener must be registered here for tabSelected to be called on tabap.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 获取tab控件
		Tab tab = this.getView().getControl("tabap");
		// 注册tab切换事件
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 获取打开当前页面的参数
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The caller must pass datastrategyids as a List of Long ids.
		List<Long> dataStrategyList = showParameter
				.getCustomParam("datastrategyids");
		// Only number and name are loaded for each strategy. The tabs are then sorted by number in
		// string order, so numbers 10 and 9 put tab 10 first.
		DynamicObject[] dataStrategyByIds = DataStrategyService.ins()
				.getDataStrategyByIds(dataStrategyList, "number", "name");
		// tab控制
		Tab tab = this.getControl("tabap");
		// 使用列表保存tab
		List<Map<String, Object>> items = new ArrayList<>(dataStrategyByIds.length);
		// 按编码对tab排序
		List<DynamicObject> orderCollect = Arrays.stream(dataStrategyByIds).sorted(
				Comparator.comparing(dataStrategy -> dataStrategy.getString("number")))
				.collect(Collectors.toList());
		// 创建tab、进行传参，打开明细
		orderCollect.forEach(dataStrategy -> {
			// 创建tab页
			TabPageAp tabPageAp = new TabPageAp();
			// The strategy id as text is both the tab page key and the target key of the embedded
			// form, which ties each child form to its tab.
			String tabPageId = String.valueOf(dataStrategy.getLong("id"));
			tabPageAp.setKey(tabPageId);
			LocaleString tabPageName = new LocaleString(dataStrategy.getString("name"));
			tabPageAp.setName(tabPageName);
			// 创建tabPage控件
			Map<String, Object> tabPageMap = tabPageAp.createControl();
			tabPageMap.put(tabPageId, tabPageAp);
			items.add(tabPageMap);
			// 根据页面参数获取填报分类
			Long reportClassifyId = MaintainTalentDetailViewCommon
					.getReportClassifyId(showParameter);
			// 获取填报任务id
			Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(showParameter);
			// 创建打开参数
			FormShowParameter mttalentDetailSP = new FormShowParameter();
			mttalentDetailSP.setFormId("soehrr_mttalentdetail");
			// 设置填报任务
			mttalentDetailSP.setCustomParam("filltaskid", fillTaskId);
			// 设置数据策略id，即tabPage的id
			mttalentDetailSP.setCustomParam("datastrategyid", dataStrategy.getLong("id"));
			// 设置填报分类
			mttalentDetailSP.setCustomParam("reportclassifyid", reportClassifyId);
			// 设置是否是代填
			String isInsteadTask = showParameter.getCustomParam("isinsteadtask");
			// The flag is passed on unchanged. It must be a String or null, or the cast above
			// fails.
			mttalentDetailSP.setCustomParam("isinsteadtask", isInsteadTask);
			// 设置打开到tabPage上
			mttalentDetailSP.getOpenStyle().setShowType(ShowType.InContainer);
			// InContainer with the tab page key as target renders the child inside that tab
			// instead of as a separate window.
			mttalentDetailSP.getOpenStyle().setTargetKey(tabPageId);
			this.getView().showForm(mttalentDetailSP);
		});
		// 给tab赋值
		tab.addControls(items);
	}

	/**
	 * Switching tabs needs nothing here because each tab already holds the child form opened for
	 * it in afterBindData.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// tab切换无需额外处理
	}

}
