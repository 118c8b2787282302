/*
 * Stand-in for the host platform: the start of the program. It plays a scenario (one host action a
 * line) against the real plugins and prints the transcript. Actions:
 *   data <file or JSON>            start a run on a data file (store, settings)
 *   user <id>                      the current user
 *   open <formId> [pk] [status] [{params}]   open a form; it becomes the current view
 *   list <billFormId> [{params}]   open the list of a bill
 *   child <formId> [{params}]      the current view shows a form (modal); it becomes the current view
 *   view <formId|pageId>           make an open view current (the latest with that form id)
 *   set <field>[row] <value>       set a value as the user does
 *   select <pk> ...                select list rows
 *   search <field> [value ...]     choose a list filter column's values and search
 *   selectentry <entry> <row> ...  select entry rows
 *   click <key>                    click a control
 *   listbox <key> <itemId>         click an item of a list box
 *   item <itemKey> [opKey] [toolbar]   click a toolbar item
 *   op <opKey>                     run an operation
 *   confirm <Yes|No|Cancel>        answer the last confirm
 *   close [{data} | rows:<pk,...>] close the current view, returning data to its parent
 *   discard                        close it without the unsaved-changes prompt
 *   f7 <field> [row]               open a basedata field's F7 list (prints its filters and rows)
 *   hyperlink <field> <pk>         click a list hyperlink
 *   upload <key> <file>            upload a file to a control
 *   event <key> <eventName> [args] an event from a client control (customEvent)
 *   print <entity> [field,...]     print the rows of an entity in the store
 *   show <entry> [field,...]       print the rows of an entry of the current view's data
 *   import <file.xlsx>             the list's importdata_hr, then the HR import engine on the file
 *   export [folder]                the list's export_from_impttpl_hr, then the HR export engine
 *   echo <text>                    print a line
 * Lines starting with # are comments.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.engine.ExportEngine;
import kd.hr.impt.engine.ImportEngine;

public final class Runner {

    private final File baseDir;

    private FormView current;

    private boolean failed;

    public Runner(File baseDir) {
        this.baseDir = baseDir;
        Host.reset();
    }

    public static void main(String[] args) throws IOException {
        boolean failed = false;
        for (String arg : args) {
            File file = new File(arg);
            Runner runner = new Runner(file.getAbsoluteFile().getParentFile());
            runner.play(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            failed |= runner.failed;
        }
        if (failed) {
            System.exit(1);
        }
    }

    /** Plays the lines and returns the transcript. */
    public List<String> play(List<String> lines) {
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            Host.print("> " + trimmed);
            try {
                step(trimmed);
                Host.runBackground();
            } catch (RuntimeException e) {
                failed = true;
                Host.print("! " + e);
                e.printStackTrace();
            }
        }
        return Host.transcript();
    }

    public List<String> play(String... lines) {
        return play(Arrays.asList(lines));
    }

    public boolean isFailed() {
        return failed;
    }

    public FormView current() {
        return current;
    }

    private void step(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "data":
                Host.load(JSON.parseObject(rest.startsWith("{") ? rest : read(rest), Feature.OrderedField));
                current = null;
                break;
            case "user":
                Host.setUser(Long.parseLong(rest));
                break;
            case "open":
                open(rest, false);
                break;
            case "list":
                open(rest, true);
                break;
            case "child":
                child(rest);
                break;
            case "view":
                current = find(rest);
                break;
            case "set":
                set(args[0], rest.substring(args[0].length()).trim());
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String arg : args) {
                    pks.add(Long.parseLong(arg));
                }
                ((ListView) current).userSelect(pks);
                break;
            case "search":
                ((ListView) current).userSearch(args[0], new ArrayList<>(Arrays.asList(args).subList(1, args.length)));
                break;
            case "selectentry":
                current.userSelectEntry(args[0], Arrays.stream(args).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "click":
                current.userClick(rest);
                break;
            case "listbox":
                ((kd.bos.ext.form.control.Listbox) current.getControl(args[0])).userClick(args[1]);
                break;
            case "item":
                current.userItemClick(args.length > 2 ? args[2] : "toolbarap", args[0], args.length > 1 ? args[1] : null);
                break;
            case "op":
                current.invokeOperation(rest);
                break;
            case "confirm":
                Object[] pending = Host.takePendingConfirm();
                if (pending == null) {
                    throw new IllegalStateException("no confirm is open");
                }
                ((FormView) pending[0]).answerConfirm((ConfirmCallBackListener) pending[1],
                    MessageBoxResult.valueOf(rest));
                break;
            case "close":
                if (!rest.isEmpty()) {
                    current.returnDataToParent(returnData(rest));
                }
                closeCurrent(false);
                break;
            case "discard":
                closeCurrent(true);
                break;
            case "f7":
                current.userF7(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
                break;
            case "hyperlink":
                ((ListView) current).userHyperLink(args[0], Long.parseLong(args[1]));
                break;
            case "upload":
                upload(args[0], rest.substring(args[0].length()).trim());
                break;
            case "event":
                current.clientEvent(args[0], args[1], rest.split("\\s+", 3).length > 2 ? rest.split("\\s+", 3)[2] : "");
                break;
            case "print":
                print(args[0], Host.store().select(args[0], null, null), args.length > 1 ? args[1] : null);
                break;
            case "show":
                print(args[0], current.getModel().getEntryEntity(args[0]), args.length > 1 ? args[1] : null);
                break;
            case "import":
                if (current.invokeOperation("importdata_hr").isSuccess()) {
                    ImportEngine.run((ListView) current, file(rest));
                }
                break;
            case "export":
                if (current.invokeOperation("export_from_impttpl_hr").isSuccess()) {
                    ExportEngine.run((ListView) current, new File(rest.isEmpty() ? "target/export" : rest));
                }
                break;
            case "echo":
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + words[0]);
        }
    }

    private String read(String path) {
        File file = file(path);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private void open(String rest, boolean list) {
        int brace = rest.indexOf('{');
        String[] args = (brace < 0 ? rest : rest.substring(0, brace)).trim().split("\\s+");
        FormShowParameter parameter;
        if (list) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(args[0]);
            parameter = listParameter;
        } else {
            BaseShowParameter bill = new BaseShowParameter();
            bill.setFormId(args[0]);
            if (args.length > 1 && !"0".equals(args[1])) {
                bill.setPkId(Long.parseLong(args[1]));
                bill.setStatus(OperationStatus.EDIT);
            }
            if (args.length > 2) {
                bill.setStatus(OperationStatus.valueOf(args[2]));
            }
            parameter = bill;
        }
        if (brace >= 0) {
            JSONObject params = JSON.parseObject(rest.substring(brace));
            for (String key : params.keySet()) {
                parameter.setCustomParam(key, toJava(params.get(key)));
            }
        }
        FormView view = FormView.open(parameter, null);
        if (view != null) {
            current = view;
        }
    }

    private void child(String rest) {
        int brace = rest.indexOf('{');
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((brace < 0 ? rest : rest.substring(0, brace)).trim());
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        JSONObject params = brace < 0 ? new JSONObject() : JSON.parseObject(rest.substring(brace));
        params.forEach((key, value) -> parameter.setCustomParam(key, toJava(value)));
        current.showForm(parameter);
        current = find(parameter.getFormId());
    }

    private FormView find(String key) {
        FormView found = null;
        for (IFormView view : Host.views()) {
            String formId = view.getFormShowParameter().getFormId();
            if (key.equals(view.getPageId()) || key.equals(formId)
                || view instanceof IListView && key.equals(((IListView) view).getBillFormId())) {
                found = (FormView) view;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open view " + key);
        }
        return found;
    }

    private void set(String target, String text) {
        int row = -1;
        String field = target;
        if (target.endsWith("]")) {
            field = target.substring(0, target.indexOf('['));
            row = Integer.parseInt(target.substring(target.indexOf('[') + 1, target.length() - 1));
        }
        Object value = value(text);
        if (row < 0) {
            current.getModel().setValue(field, value);
        } else {
            current.getModel().setValue(field, value, row);
        }
    }

    /** A scenario value: null, a number, true/false, a JSON array or object, or text. */
    static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return toJava(JSON.parse(text));
        }
        return text;
    }

    /** JSON values as the plugins expect them: whole numbers as Long, maps and lists. */
    static Object toJava(Object json) {
        if (json instanceof Integer || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(toJava(item));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((k, v) -> map.put(k, toJava(v)));
            return map;
        }
        return json;
    }

    private Object returnData(String text) {
        if (text.startsWith("rows:")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : text.substring(5).split(",")) {
                rows.add(new ListSelectedRow(Long.parseLong(pk.trim())));
            }
            return rows;
        }
        return value(text);
    }

    private void closeCurrent(boolean discard) {
        FormView closing = current;
        if (discard) {
            closing.discard();
        } else {
            closing.close();
        }
        if (closing.isClosed()) {
            IFormView parent = closing.getParentView();
            List<IFormView> open = new ArrayList<>(Host.views());
            current = parent != null && Host.view(parent.getPageId()) != null ? (FormView) parent
                : open.isEmpty() ? null : (FormView) open.get(open.size() - 1);
        }
    }

    private File file(String path) {
        File file = new File(path);
        return file.isAbsolute() || file.exists() ? file : new File(baseDir, path);
    }

    private void upload(String key, String path) {
        File file = file(path);
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", file.getAbsolutePath());
        url.put("name", file.getName());
        url.put("size", file.length());
        current.userUpload(key, new Object[]{url});
    }

    private void print(String title, List<DynamicObject> rows, String fields) {
        Host.print(title + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder sb = new StringBuilder("  #" + row.getPkValue());
            if (fields == null) {
                row.values().forEach((k, v) -> sb.append(' ').append(k).append('=').append(Values.show(v)));
            } else {
                for (String field : fields.split(",")) {
                    sb.append(' ').append(field).append('=').append(Values.show(row.get(field)));
                }
            }
            Host.print(sb.toString());
        }
    }
}
