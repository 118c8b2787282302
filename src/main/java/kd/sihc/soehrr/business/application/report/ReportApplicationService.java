/*
 * Prepares a fill task's stored workbook when the task opens. For an editable task it takes the
 * workbook from reportcontent_tag, or builds one with newWorkbook. It then writes variable values
 * into each template's sheet and compresses the workbook back onto the task.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表应用服务：打开填报任务时的取数
 */
public final class ReportApplicationService {

    /** 可编辑的单据状态：暂存、待重新提交、待重新上报 */
    private static final List<String> EDIT_STATUS = Arrays.asList("A", "F", "G");

    private ReportApplicationService() {
    }

    /**
     * 取数：可编辑的填报任务没有工作簿时由各报表模板所用版本的样例生成（每个模板取样例的首个工作表，以模板编码为表名，
     * 按工作表顺序），再把模板变量的当前值（所属期间、填报单位、年度）写入其单元格；压缩后放在任务的
     * reportcontent_tag 上，随保存入库
     */
    public static void dataRetrival(DynamicObject fillTask) {
        // Tasks in any other status are left untouched, so their workbook keeps its values.
        if (!EDIT_STATUS.contains(fillTask.getString("billstatus"))) {
            return;
        }
        DynamicObject[] rptTplRows = new ReportQueryService().getRptTplByFillTasks((Long) fillTask.getPkValue());
        String stored = fillTask.getString("reportcontent_tag");
        JSONObject workbook = StringUtils.isEmpty(stored) ? newWorkbook(rptTplRows)
            : SpreadJsonHelper.getSpreadJsonByUncompress(stored);
        for (DynamicObject row : rptTplRows) {
            DynamicObject rptTpl = row.getDynamicObject("rpttpl");
            // Sheets are found by template number, the same key newWorkbook uses. A stored sheet
            // keyed some other way is skipped, and a workbook with no sheets node throws a
            // NullPointerException here.
            JSONObject sheet = workbook.getJSONObject("sheets").getJSONObject(rptTpl.getString("number"));
            DynamicObject version = FillTaskHelper.getTplVersion(rptTpl);
            if (sheet == null || version == null) {
                continue;
            }
            for (RepRuntimeVar var : RptTplVarService.getInstance().queryVars(version.getLong("id"))) {
                // Period variables take the period name, fillunit takes the executing unit's name
                // and year takes the row's year. Any other variable writes nothing and leaves its
                // cell as it is.
                Object value = var.isBelongPeriod() ? row.getString("belongperiod.name")
                    : "fillunit".equals(var.getNumber()) ? fillTask.getString("exeunit.name")
                    : "year".equals(var.getNumber()) ? row.getString("year") : null;
                if (value != null) {
                    // Only the cell's value key is replaced, so style and other keys stay; missing
                    // row and cell nodes are created.
                    SpreadJsonHelper.getOrCreateCell(sheet, var.getRow(), var.getCol()).put("value", value);
                }
            }
        }
        fillTask.set("reportcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
    }

    /**
     * 大明细表的取数：明细行在明细文件中，工作簿只需取变量，与 dataRetrival 相同
     */
    public static void dataRetrival4VariableRetrive(DynamicObject fillTask) {
        dataRetrival(fillTask);
    }

    private static JSONObject newWorkbook(DynamicObject[] rptTplRows) {
        JSONObject workbook = new JSONObject(true);
        JSONObject sheets = new JSONObject(true);
        workbook.put("sheets", sheets);
        // index follows the order of rptTplRows, so the first template's sheet gets index 0 and is
        // the one getFirstSheet picks later.
        for (int index = 0; index < rptTplRows.length; index++) {
            DynamicObject rptTpl = rptTplRows[index].getDynamicObject("rpttpl");
            DynamicObject version = FillTaskHelper.getTplVersion(rptTpl);
            String sample = version == null ? null : version.getString("samplejson_tag");
            JSONObject sampleBook = StringUtils.isEmpty(sample) ? null : SpreadJsonHelper.getSpreadJsonByUncompress(sample);
            JSONObject sheet = sampleBook == null ? null : SpreadJsonHelper.getFirstSheet(sampleBook);
            // Without a usable sample the sheet starts empty but still gets its name and index, so
            // variables can be written into it.
            if (sheet == null) {
                sheet = new JSONObject(true);
            } else {
                // The workbook version comes from the first sample that yields a sheet.
                workbook.putIfAbsent("version", sampleBook.getString("version"));
            }
            sheet.put("name", rptTpl.getString("number"));
            sheet.put("index", index);
            // Rows with the same template number share one key, so the later sheet replaces the
            // earlier one.
            sheets.put(rptTpl.getString("number"), sheet);
        }
        return workbook;
    }
}
