/*
 * Stand-in for the host's HR layer: the import engine. It imports an .xlsx (read with EasyExcel)
 * into the entity of a list: the first row holds field keys, each further row is one record. The
 * plugins that the entity's definition lists under "importPlugins" hear the steps in the order of
 * HRImportPlugin. A row updates the stored record with its number that the plugins leave loaded,
 * else it is new. The validators refuse a blank number and, unless a plugin turns that check off,
 * a number that an earlier row or another stored record already has. Valid rows are saved, and
 * the list reloads.
 */
package kd.hr.impt.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public final class ImportEngine {

    /** The entity of the import templates (number, name) that the template list shows. */
    public static final String TEMPLATES = "impt_template";

    private ImportEngine() {
    }

    /** Imports the file into the list's entity and prints each step. */
    public static void run(ListView list, File file) {
        String entity = list.getBillFormId();
        List<HRImportPlugin> plugins = FormMeta.get(entity).newInstances("importPlugins");
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(list.getPageId());
        plugins.forEach(p -> p.afterLoadStartPage(start));
        String ext = start.getExtParams();
        print("start " + file.getName() + " into " + entity + ", ext params " + ext);
        BeforeShowTemplateSelectListEventArgs select = new BeforeShowTemplateSelectListEventArgs(ext);
        plugins.forEach(p -> p.beforeShowTemplateSelectList(select));
        printTemplates("[import]", TEMPLATES, select.getqFilterList());
        AfterInitContextArgs context = new AfterInitContextArgs(ext);
        plugins.forEach(p -> p.afterInitContext(context));
        List<JSONObject> rows = read(file);
        List<DynamicObject[]> loaded = new ArrayList<>();
        for (JSONObject row : rows) {
            QFilter sameNumber = new QFilter("number", "=", row.getString("number"));
            loaded.add(row.getString("number") == null ? new DynamicObject[0]
                : Host.store().select(entity, sameNumber.toArray(), null).toArray(new DynamicObject[0]));
        }
        AfterLoadEntityEventArgs load = new AfterLoadEntityEventArgs(ext, loaded);
        plugins.forEach(p -> p.afterLoadEntity(load));
        Map<String, DynamicObject> updated = new HashMap<>();
        load.getListDys().forEach(records -> Arrays.stream(records).forEach(record -> updated.put(record.getString("number"), record)));
        print("rows " + rows.size() + ", stored records they update " + Values.show(new ArrayList<>(updated.values())));
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject data = new JSONObject();
            data.put(entity, new JSONObject(row));
            bills.add(new ImportBillData(entity, data));
        }
        plugins.forEach(p -> p.beforeInitValidator(new BeforeInitValidatorEventArgs(ext)));
        plugins.forEach(p -> p.beforeValidate(new BeforeValidateEventArgs(ext, bills)));
        List<ImportBillData> valid = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < bills.size(); i++) {
            String number = bills.get(i).getData().getJSONObject(entity).getString("number");
            String fileNumber = rows.get(i).getString("number");
            boolean repeated = !seen.add(String.valueOf(number)) || !updated.containsKey(fileNumber)
                && Host.store().select(entity, new QFilter("number", "=", number).toArray(), null).size() > 0;
            String error = number == null || number.trim().isEmpty() ? "number is required"
                : repeated && !context.isDisableRepeatDataValidator() ? "number " + number + " repeated" : null;
            if (error == null) {
                valid.add(bills.get(i));
            } else {
                print("row " + (i + 2) + " refused: " + error);
            }
        }
        plugins.forEach(p -> p.afterValidate(new AfterValidateEventArgs(ext, valid)));
        for (ImportBillData bill : valid) {
            DynamicObject target = updated.get(rows.get(bills.indexOf(bill)).getString("number"));
            target = target != null ? target : Host.store().newObject(entity);
            target.values().putAll(Store.fromJson(target.getDynamicObjectType(), bill.getData().getJSONObject(entity)).values());
            Host.store().save(target);
        }
        print("saved " + valid.size() + ", refused " + (rows.size() - valid.size()));
        plugins.forEach(p -> p.afterImportComplete(new AfterImportCompleteArgs(ext)));
        list.refresh();
    }

    /** The sheet's rows as {field key: text}, the first row giving the keys. */
    private static List<JSONObject> read(File file) {
        List<Map<Integer, String>> sheet = EasyExcel.read(file).headRowNumber(0).sheet().doReadSync();
        List<JSONObject> rows = new ArrayList<>();
        for (Map<Integer, String> cells : sheet.subList(Math.min(1, sheet.size()), sheet.size())) {
            JSONObject row = new JSONObject(true);
            sheet.get(0).forEach((col, key) -> {
                if (cells.get(col) != null) {
                    row.put(key, cells.get(col));
                }
            });
            rows.add(row);
        }
        return rows;
    }

    /** Prints the template list's filters and the templates of the entity that they leave. */
    public static void printTemplates(String engine, String entity, List<QFilter> filters) {
        QFilter[] all = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        Host.print(engine + " templates " + Arrays.toString(all) + ": "
            + Values.show(Host.store().select(entity, all, "number")));
    }

    private static void print(String line) {
        Host.print("[import] " + line);
    }
}
