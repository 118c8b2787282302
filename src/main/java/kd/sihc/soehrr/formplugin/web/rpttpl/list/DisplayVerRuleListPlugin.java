/*
 * List plugin that fills the expressionshow column with a display form of each row's expression.
 * On each page load, the data provider converts every row's expression with
 * RptTplFormHelper.replaceWithPoint and stores the result by row id in showExpressionMap.
 * packageData later reads that map when it formats the cell, so the provider must have loaded a
 * row before its cell is formatted.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;

/**
 * description: 校验规则设置-列表插件
 */
public final class DisplayVerRuleListPlugin extends HRCoreBaseBillList {

	/** 缓存每页展示的校验公式 */
	private Map<Long, String> showExpressionMap = Maps.newHashMapWithExpectedSize(16);

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// 扩展 ListDataProvider，每次 getData 时，k=行id，v=展示用的表达式
		args.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection list = super.getData(start, limit);
				for (DynamicObject row : list) {
					String expression = row.getString("expression");
					String showExpression = RptTplFormHelper.replaceWithPoint(expression);
					// Entries are keyed by row id and are only added or overwritten, so values
					// from earlier pages stay in the map.
					showExpressionMap.put(row.getLong("id"), showExpression);
				}
				return list;
            }
        });
    }

	 @Override
	 public void packageData(PackageDataEvent dataEvent) {
	     super.packageData(dataEvent);
		 AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
	    	 String key = columnDesc.getKey();
	    	 if(HRStringUtils.equals(key, "expressionshow")) {
	    		long rowId = dataEvent.getRowData().getLong("id");
	    		// A row id that getData did not load gives null here, and that null becomes the
	    		// formatted value.
	    		dataEvent.setFormatValue(showExpressionMap.get(rowId));
	    	 }
	    
	 }
}
