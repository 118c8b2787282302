/*
 * Loads report template variables from soehrr_rpttplvar and clears period-bound variables from a
 * spreadsheet. queryVars maps each stored row of one template version into a RepRuntimeVar tagged
 * with this entity. deleteBelongPeriodVars works instead on the variables already cached in the
 * sheet manager. It edits the uncompressed spread JSON, marks variables for deletion and
 * optionally deletes their database rows. It then writes the sheet cache back to the view and
 * returns the recompressed JSON.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;

/**
 * 报表模板变量服务（soehrr_rpttplvar）
 */
public final class RptTplVarService {

    /** 报表模板变量实体 */
    public static final String VAR_ENTITY = "soehrr_rpttplvar";

    private static final RptTplVarService INSTANCE = new RptTplVarService();

    private static final HRBaseServiceHelper VAR_HELPER = new HRBaseServiceHelper(VAR_ENTITY);

    private RptTplVarService() {
    }

    public static RptTplVarService getInstance() {
        return INSTANCE;
    }

    /**
     * 报表模板某版本（分录id）的变量
     */
    public List<RepRuntimeVar> queryVars(long repEntryId) {
        List<RepRuntimeVar> vars = new ArrayList<>();
        for (DynamicObject row : VAR_HELPER.query("number,name,row,col,isbelongperiod",
            new QFilter[]{new QFilter("repentryid", "=", repEntryId)})) {
            RepRuntimeVar var = new RepRuntimeVar();
            var.setId(row.getLong("id"));
            // Tags each object with the same entity id that getAllEnableByEntityId is later called
            // with in this module.
            var.setEntityId(VAR_ENTITY);
            var.setNumber(row.getString("number"));
            var.setName(row.getString("name"));
            var.setRow(row.getInt("row"));
            var.setCol(row.getInt("col"));
            var.setBelongPeriod(row.getBoolean("isbelongperiod"));
            vars.add(var);
        }
        return vars;
    }

    /**
     * 删除变周期变量：清空其单元格并在工作表缓存中标记删除，每删除一个计数加一；
     * isDeleteDb时同时删除变量配置表中的记录。返回（压缩的）新json
     */
    public String deleteBelongPeriodVars(SpreadModelParam spreadParam, String compressJson,
        AtomicInteger changeCounter, boolean isDeleteDb) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        List<RepRuntimeVar> vars = sheetManager.getInvoker().getAllEnableByEntityId(VAR_ENTITY);
        JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(compressJson);
        JSONObject sheet = SpreadJsonHelper.getFirstSheet(spreadJson);
        List<Long> deleted = new ArrayList<>();
        for (RepRuntimeVar var : vars) {
            if (!var.isBelongPeriod()) {
                continue;
            }
            JSONObject cell = SpreadJsonHelper.getCell(sheet, var.getRow(), var.getCol());
            // A variable whose cell has no JSON entry is still marked and counted; only the
            // clearing of value and formula is skipped.
            if (cell != null) {
                cell.remove("value");
                cell.remove("formula");
            }
            // The flag is set on the cached object itself, and it is persisted by the single
            // setSheetCache call after the loop.
            var.setOperate(OperateEnum.DELETE);
            deleted.add(var.getId());
            // The counter belongs to the caller and grows by one per period-bound variable,
            // whether or not isDeleteDb is set; three such variables add 3.
            changeCounter.incrementAndGet();
        }
        // With no period-bound variables the input string comes back unchanged, with no
        // recompression, database delete or cache write.
        if (deleted.isEmpty()) {
            return compressJson;
        }
        if (isDeleteDb) {
            VAR_HELPER.delete(deleted.toArray());
        }
        // Runs once after every variable is marked, so all DELETE flags reach the view cache in
        // one write.
        sheetManager.setSheetCache(spreadParam.getView());
        return GzipTools.compressJson(spreadJson.toJSONString());
    }
}
