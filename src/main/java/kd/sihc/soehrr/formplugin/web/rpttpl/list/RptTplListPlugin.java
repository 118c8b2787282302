/*
 * List plugin that checks row selection before operations and, on delete, prepares the reference
 * exceptions and caches the deleted templates. Deletes go through RptTplService. Its returned
 * cache records decide which referencing entities the delete may ignore, and they are then stored
 * in the page cache.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

/**
 * 报表模板-列表插件
 *
 */
public final class RptTplListPlugin extends HRCoreBaseBillList implements CommonListSelectCheck {

    /**
     * 报表模板阵列头的实体ID
     */
    private static final String AREA_ENTITYS = "soehrr_rpttplarea";
    /**
     * Maps soehrr_rpttplarea to AREA_ENTITYS, which holds the same value, so the area entity is
     * kept under its own id.
     */
    private static final Map<String,String> IGNORE_ENTITY = MapInitHelper.ofMap("soehrr_rpttplarea", AREA_ENTITYS);
    /* 报表模块的其他表，删除时需要忽略的引用实体 */
    private static final List<String> IGNORE_LIST = Lists.newArrayList(
    		"soehrr_rpttplvar", "soehrr_rpttplverrule", "soehrr_rapidaccess",
    		"soehrr_reversecheck", "soehrr_rptabbreviation");
    private RptTplService rptTplService = RptTplService.getInstance();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// 操作点校验
        if (Lists.newArrayList("delete", "audit", "unaudit", "submit", "unsubmit").contains(operateKey)) {
        	// Runs the CommonListSelectCheck selection check for these five operations.
        	listSelectCountCheck(getView(), args, getSelectedRows());
        }
		if("submit".equals(operateKey)){
			OperateOption option = operate.getOption();
			option.setVariableValue("from", "bos_list");
			operate.setOption(option);
		} else if (HRStringUtils.equals(operateKey, "delete")) {
			// 设置重建缓存并获取缓存列表
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			List<ReportCacheDto> cacheDtosByIds = rptTplService.setCacheDtosDeleteByIds(primaryKeyValues);
			// 获取实体编码集合
			List<String> ignoresEntity = cacheDtosByIds.stream().map(ReportCacheDto::getEntityId)
					.distinct().collect(Collectors.toList());
			List<String> realIgnores = Lists.newArrayListWithExpectedSize(ignoresEntity.size());
			for(String ignore: ignoresEntity) {
				String entityId = IGNORE_ENTITY.get(ignore);
				if(HRStringUtils.isNotEmpty(entityId)) {
					realIgnores.add(entityId);
				}else if (IGNORE_LIST.contains(ignore)) {
					realIgnores.add(ignore);
				}
			}
			// 设置删除时需要忽略的引用实体
			if(HRCollUtil.isNotEmpty(realIgnores)) {
	            operate.getOption().setVariableValue("ignorerefentityids", String.join(",", realIgnores));
			}
			
            // 将删除的实体缓存起来
			getView().getPageCache().put("delete", GzipTools.toByteSerialized(cacheDtosByIds));
		}
    }

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operationKey = evt.getOperationKey();
		// Toolbar items whose operation key is in SoehrrProjectNameConstants.LIST_OP get the same
		// selection check before the click proceeds.
		if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
			listSelectCountCheck(getView(), evt, getSelectedRows());
		}
	}
}
