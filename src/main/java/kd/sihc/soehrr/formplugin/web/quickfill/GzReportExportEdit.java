/*
 * Export plugin that chooses which templates are listed and names the exported file, using values
 * held in the shared distributed cache. beforeShowConfirmMessage reads the execution unit name
 * that DetailDataCommonList stored for the page. When that name is missing, it sets a per-user
 * flag, and the next beforeShowTemplateSelectList consumes the flag to switch the template filter.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 导出模板筛选.
 */
public class GzReportExportEdit implements HRExportPlugin {

    /**
     * Prefix of the per-user flag key; the current user id is appended to it.
     */
    private static final String TPLFILTER_FLAG = "gzreport_exeunit_tplfilter_";

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
    }

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String flag = cache.get(TPLFILTER_FLAG + RequestContext.get().getCurrUserId());
        List<QFilter> qFilterList = args.getqFilterList();
        // A null list from the arguments is replaced so the filter can still be added; the list is
        // set back on the arguments at the end.
        if (qFilterList == null) {
            qFilterList = Lists.newArrayList();
        }
        // A flag of 1 is removed as soon as it is read, so it affects only one template list.
        // Without the flag, templates whose number contains soehrr are listed; with it, those
        // containing soess.
        if ("1".equals(flag)) {
            cache.remove(TPLFILTER_FLAG + RequestContext.get().getCurrUserId());
            qFilterList.add(new QFilter("number", "like", "%soess%"));
        } else {
            qFilterList.add(new QFilter("number", "like", "%soehrr%"));
        }
        args.setqFilterList(qFilterList);
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String exeunit = cache.get("gzreport_exeunit" + args.getPageId());
        if (HRStringUtils.isEmpty(exeunit)) {
            cache.put(TPLFILTER_FLAG + RequestContext.get().getCurrUserId(), "1");
            return;
        }
        args.setExtParams(exeunit);
        // The unit name is removed after use. A second export from the same page with no new cache
        // write therefore falls into the flag branch above.
        cache.remove("gzreport_exeunit" + args.getPageId());
        // 文件名：执行单位名称_明细数据信息_yyyyMMddHHmmss
        String fileName = args.getExtParams()
            + ResManager.loadKDString("_明细数据信息_", "GzReportExport_0", "sihc-soehrr-formplugin")
            + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        args.setCustomFileName(fileName);
    }
}
