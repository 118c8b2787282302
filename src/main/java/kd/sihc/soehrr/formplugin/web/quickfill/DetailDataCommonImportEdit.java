/*
 * Import hooks for detail data that tie an import run to one fill task. afterLoadStartPage moves
 * parameters from a distributed cache into the run's ext params as JSON. The later hooks parse
 * that JSON to narrow the template choice, turn off duplicate checks, keep only rows of the fill
 * task and set a default source type. After import, they update the fill task. Every hook that
 * reads filltask or entityId depends on that first hand-off.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 明细数据导入公用插件。
 *
 */
public class DetailDataCommonImportEdit implements HRImportPlugin {

	private static final Log LOG = LogFactory.getLog(DetailDataCommonImportEdit.class);

	/**
	 * Property key checked on the target entity and set on imported rows in beforeValidate.
	 */
	private static final String SOURCE_TYPE = "sourcetype";

	@Override
	public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache();
		// Parameters are read from the key gzreport_ plus the page id, so whatever stored them
		// must use the same page id.
		Map<String, String> map = cache.getAll("gzreport_" + args.getPageId());

		args.setExtParams(JSONObject.toJSONString(map));

		// The cache entry is removed right after reading, so the parameters are handed over only
		// once per page id.
		cache.remove("gzreport_" + args.getPageId());
	}

	@Override
	public void afterLoadEntity(AfterLoadEntityEventArgs args) {

		long filltaskId = getFilltask(args.getExtParams());
		LOG.info("afterLoadEntity filltask param :{}", filltaskId);

		List<DynamicObject[]> listDys = args.getListDys();

		List<DynamicObject[]> result = Lists.newArrayListWithCapacity(1);

		// Keeps only objects whose filltask equals the parameter and wraps each one in its own
		// array. For example, [[a with 5, b with 7]] and filltask 5 give [[a]]. Without a filltask
		// parameter the id is 0, so only objects with filltask 0 remain.
		for (DynamicObject[] listDy : listDys) {
			List<DynamicObject> matchedRows = Arrays.stream(listDy)
					.filter(row -> row.getLong("filltask") == filltaskId)
					.collect(Collectors.toList());

			if (!matchedRows.isEmpty()) {
				matchedRows.stream().map(dynamicObject -> new DynamicObject[] { dynamicObject })
						.forEach(result::add);
			}

		}

		// The filtered list replaces the loaded one, and arrays with no match are dropped.
		args.setListDys(result);
	}

	@Override
	public void afterImportComplete(AfterImportCompleteArgs args) {
		String extParams = args.getExtParams();

		// 参数不为空时，更新填报任务数据
		if (StringUtils.isNotEmpty(extParams)) {
			Map<String, String> map = JSONObject.parseObject(extParams, Map.class);

			GzReportService service = ServiceFactory.getService(GzReportService.class);
			// Missing values default to 0 or empty, which the check below treats as not found.
			Long reportClassifyId = Long.valueOf(map.getOrDefault("reportclassify", "0"));
			Long fillTaskId = Long.valueOf(map.getOrDefault("filltask", "0"));

			String entityId = map.getOrDefault("entityId", StringUtils.EMPTY);

			if (reportClassifyId == 0L || fillTaskId == 0L || HRStringUtils.isEmpty(entityId)) {
				LOG.warn("cant found correct param ,reportClassifyId:{},fillTaskId:{},entityId:{}",
						reportClassifyId, fillTaskId, entityId);
				return;
			}

			// The detail data is updated first; only then is the fill task's fast-fill status set
			// to finished.
			service.update(fillTaskId, reportClassifyId, entityId);

			FillTaskService.ins().setFastFillStatusPullFinish(fillTaskId);

		}

	}

	@Override
	public void beforeValidate(final BeforeValidateEventArgs args) {

		Map<String, String> map = JSONObject.parseObject(args.getExtParams(), Map.class);

		// 带有填报任务和实体参数时，补充数据来源
		if (map.containsKey("filltask") && map.containsKey("entityId")) {

			String entitytype = map.getOrDefault("entityId", StringUtils.EMPTY);

			HRBaseServiceHelper helper = new HRBaseServiceHelper(entitytype);
			final DynamicObject dynamicObject = helper.generateEmptyDynamicObject();

			// 判断该实体是否有数据来源字段，若无则返回
			if (!dynamicObject.getDataEntityType().getProperties().containsKey(SOURCE_TYPE)) {
				LOG.info("DetailDataCommonImportEdit beforeValidate no have sourcetype");
				return;
			}

			LOG.info("DetailDataCommonImportEdit beforeValidate have sourcetype and set default 0");
			final List<ImportBillData> billDatas = args.getBillDatas();

			for (ImportBillData billData : billDatas) {

				JSONObject data = billData.getData();
				if (data == null) {
					continue;
				}

				// 遍历每个实体输出的数据
				for (String entityId : data.keySet()) {
					JSONObject json = data.getJSONObject(entityId);
					if (json == null) {
						continue;
					}

					// 当该实体没有数据来源时，对这个字段进行赋值
					if (!json.containsKey(SOURCE_TYPE)) {
						json.put(SOURCE_TYPE, ResManager.loadKDString("国资报表", "GzReportImport_0",
								"sihc-soehrr-formplugin"));
					}

				}

			}

		}

	}




	/**
	 * Imports started for a fill task skip the duplicate-row check.
	 */
	@Override
	public void afterInitContext(AfterInitContextArgs args) {
		Map<String, String> map = JSONObject.parseObject(args.getExtParams(), Map.class);

		// 带有填报任务参数时，关闭重复数据校验
		if (map.containsKey("filltask")) {
			args.setDisableRepeatDataValidator(true);
		}

	}

	@Override
	public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
		Map<String, String> map = JSONObject.parseObject(args.getExtParams(), Map.class);
		List<QFilter> qFilters = args.getqFilterList();

		if (qFilters == null) {
			qFilters = new ArrayList<>();
		}

		// Templates whose number contains soehrr are offered when both filltask and entityId are
		// present; otherwise those containing soess are offered.
		if (map.containsKey("filltask") && map.containsKey("entityId")) {
			qFilters.add(new QFilter("number", "like", "%soehrr%"));
		} else {
			qFilters.add(new QFilter("number", "like", "%soess%"));
		}

		args.setqFilterList(qFilters);

	}



	/**
	 * A missing filltask gives 0, while a non-numeric value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private long getFilltask(String extParams) {
		Map<String, String> map = JSONObject.parseObject(extParams, Map.class);
		return Long.parseLong(map.getOrDefault("filltask", "0"));
	}
}
