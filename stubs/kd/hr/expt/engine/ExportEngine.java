/*
 * Stand-in for the host's HR layer: the export engine. It writes the rows a list shows into an
 * .xlsx (with EasyExcel): the first row holds the list's field keys, each further row is one
 * record. The plugins that the entity's definition lists under "exportPlugins" hear the steps in
 * the order of HRExportPlugin; the file takes the name they give, else the entity's.
 */
package kd.hr.expt.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.excel.EasyExcel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Values;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.impt.engine.ImportEngine;

public final class ExportEngine {

    /** The entity of the export templates (number, name) that the template list shows. */
    public static final String TEMPLATES = "expt_template";

    private ExportEngine() {
    }

    /** Exports the list's rows into a file in the folder and prints each step. */
    public static File run(ListView list, File folder) {
        String entity = list.getBillFormId();
        FormMeta meta = FormMeta.get(entity);
        List<HRExportPlugin> plugins = meta.newInstances("exportPlugins");
        AfterInitContextArgs context = new AfterInitContextArgs();
        plugins.forEach(p -> p.afterInitContext(context));
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(list.getPageId());
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        BeforeShowTemplateSelectListEventArgs select = new BeforeShowTemplateSelectListEventArgs();
        plugins.forEach(p -> p.beforeShowTemplateSelectList(select));
        ImportEngine.printTemplates("[export]", TEMPLATES, select.getqFilterList());
        String name = confirm.getCustomFileName() == null ? entity : confirm.getCustomFileName();
        List<String> keys = meta.listColumns();
        List<List<String>> rows = new ArrayList<>();
        for (DynamicObject row : list.rows()) {
            rows.add(keys.stream().map(key -> Values.toText(row.get(key))).collect(Collectors.toList()));
        }
        File file = new File(folder, name + ".xlsx");
        folder.mkdirs();
        EasyExcel.write(file).head(keys.stream().map(Collections::singletonList).collect(Collectors.toList()))
            .sheet(entity).doWrite(rows);
        Host.print("[export] " + file.getPath() + ": " + rows.size() + " rows");
        return file;
    }
}
