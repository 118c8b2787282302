/*
 * Static helpers that remove one kind of comment from every sheet of a workbook JSON, in place.
 * Comments are matched by their "tag" field: "mark" for fill-check comments and "dataclass" for
 * data-class comments.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 工作簿批注（各工作表的 comments：{row, col, text, tag}）：tag 为 mark 的是填报校验留下的批注，
 * 为 dataclass 的是保存前标注数据分类的批注
 */
public final class AnnotationHelper {

    /** 填报校验批注的标记 */
    public static final String MARK = "mark";

    /** 数据分类批注的标记 */
    public static final String DATA_CLASS = "dataclass";

    private AnnotationHelper() {
    }

    /**
     * 删除工作簿中的校验批注
     */
    public static void deleteMark(JSONObject workbook) {
        deleteComments(workbook, MARK);
    }

    /**
     * 删除工作簿中的数据分类批注
     */
    public static void deleteDataClassComment(JSONObject workbook) {
        deleteComments(workbook, DATA_CLASS);
    }

    /**
     * Shared by both delete methods; the tag decides which comments go.
     */
    private static void deleteComments(JSONObject workbook, String tag) {
        JSONObject sheets = workbook.getJSONObject("sheets");
        // A workbook without "sheets" is left unchanged because an empty key set is iterated
        // instead.
        for (String sheetName : sheets == null ? new JSONObject().keySet() : sheets.keySet()) {
            JSONArray comments = sheets.getJSONObject(sheetName).getJSONArray("comments");
            if (comments != null) {
                // Comments with no tag or a different tag are kept; calling equals on tag copes
                // with a null value.
                comments.removeIf(comment -> tag.equals(((JSONObject) comment).getString("tag")));
            }
        }
    }
}
