/*
 * Evaluates a check-rule expression against a workbook JSON with a single-pass recursive-descent
 * parser. check builds a fresh evaluator for each expression, parses the left side with sum, reads
 * a comparator, parses the right side, and requires that the whole string was consumed. sum, term
 * and factor share the pos cursor, which only moves forward. failedRules finds the rules of each
 * template row's version and collects those that check rejects. Any runtime error while parsing or
 * reading cells fails the rule instead of propagating.
 */
package kd.sihc.soehrr.business.domain.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验规则（表达式“左式 比较符 右式”，比较符为 &gt;=、&lt;=、&lt;&gt;、=、&gt;、&lt;）在工作簿上的计算。式中可有数字、单元格
 * （工作表!A1，表名含空格等时加单引号，省略表名时为规则所在工作表）、SUM(区域)、括号及 + - * /；单元格取其值，
 * 空或非数字为0。无法计算的规则不成立
 */
public final class CheckRuleEvaluator {

    /**
     * Two-character comparators are listed before their one-character prefixes because comparator
     * takes the first match; with ">" listed first, ">=" would be split into ">" and a stray "=".
     */
    private static final String[] COMPARATORS = {">=", "<=", "<>", "=", ">", "<"};

    private final String expression;

    private final JSONObject workbook;

    private final String defaultSheet;

    /**
     * Parse cursor into expression, shared by all parsing methods, so each instance serves exactly
     * one check.
     */
    private int pos;

    private CheckRuleEvaluator(String expression, JSONObject workbook, String defaultSheet) {
        this.expression = expression;
        this.workbook = workbook;
        this.defaultSheet = defaultSheet;
    }

    /**
     * 填报任务各报表模板（所用版本）的规则中在工作簿上不成立的，每条为“名称（表达式）”
     *
     * @param ruleEntity 规则实体：校验规则 soehrr_rpttplverrule 或反向校验 soehrr_reversecheck（name、expression）
     */
    public static List<String> failedRules(String ruleEntity, JSONObject workbook, DynamicObject... rptTplRows) {
        List<String> failed = new ArrayList<>();
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper(ruleEntity);
        for (DynamicObject row : rptTplRows) {
            // Template rows without a resolvable version are skipped and add no failures.
            DynamicObject version = FillTaskHelper.getTplVersion(row.getDynamicObject("rpttpl"));
            if (version == null) {
                continue;
            }
            for (DynamicObject rule : ruleHelper.query("name,expression",
                new QFilter("repentryid", "=", version.getLong("id")).toArray())) {
                String expression = rule.getString("expression");
                // Blank expressions are ignored. The template number is passed as the default
                // sheet, so an unqualified reference such as A1 reads the template's own sheet.
                if (StringUtils.isNotBlank(expression)
                    && !check(expression, workbook, row.getDynamicObject("rpttpl").getString("number"))) {
                    // Example: a rule named Total with expression A1>=0 produces the entry
                    // Total（A1>=0）.
                    failed.add(rule.getString("name") + "（" + expression + "）");
                }
            }
        }
        return failed;
    }

    /**
     * 表达式在工作簿上是否成立
     */
    public static boolean check(String expression, JSONObject workbook, String defaultSheet) {
        CheckRuleEvaluator evaluator = new CheckRuleEvaluator(expression, workbook, defaultSheet);
        try {
            BigDecimal left = evaluator.sum();
            String comparator = evaluator.comparator();
            // The right side is parsed inside the compareTo argument, after the comparator has
            // been consumed; for "A1+2 >= B1", left is A1+2, the comparator is ">=" and right is
            // B1.
            int result = left.compareTo(evaluator.sum());
            evaluator.skipSpaces();
            // Leftover text, as in "A1>=B1 C1", means that part was not understood, so the rule
            // fails.
            if (evaluator.pos < expression.length()) {
                return false;
            }
            switch (comparator) {
                case ">=":
                    return result >= 0;
                case "<=":
                    return result <= 0;
                case "<>":
                    return result != 0;
                case ">":
                    return result > 0;
                case "<":
                    return result < 0;
                // "=" is the only comparator left at this point.
                default:
                    return result == 0;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String comparator() {
        skipSpaces();
        for (String comparator : COMPARATORS) {
            if (expression.startsWith(comparator, pos)) {
                pos += comparator.length();
                return comparator;
            }
        }
        throw new IllegalArgumentException("no comparator at " + pos);
    }

    /**
     * Addition level, left-associative, so 5-2-1 evaluates as (5-2)-1 = 2.
     */
    private BigDecimal sum() {
        BigDecimal value = term();
        while (next('+') || next('-')) {
            // next has just consumed the operator, so the character before pos shows which one
            // matched.
            boolean plus = expression.charAt(pos - 1) == '+';
            BigDecimal right = term();
            value = plus ? value.add(right) : value.subtract(right);
        }
        return value;
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (next('*') || next('/')) {
            boolean times = expression.charAt(pos - 1) == '*';
            BigDecimal right = factor();
            // Quotients keep 10 decimal places, rounded half up; 1/3 gives 0.3333333333.
            value = times ? value.multiply(right) : value.divide(right, 10, RoundingMode.HALF_UP);
        }
        return value;
    }

    /**
     * Alternatives are tried in this order: parenthesis, unary minus, number literal, SUM, and
     * finally a cell reference.
     */
    private BigDecimal factor() {
        if (next('(')) {
            BigDecimal value = sum();
            expect(')');
            return value;
        }
        if (next('-')) {
            return factor().negate();
        }
        skipSpaces();
        // At the end of the input this throws, which check turns into a failed rule.
        char ch = expression.charAt(pos);
        if (Character.isDigit(ch) || ch == '.') {
            int start = pos;
            // Digits and dots are collected greedily, so a literal like 1.2.3 fails in the
            // BigDecimal constructor.
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(expression.substring(start, pos));
        }
        // The match is case-insensitive, so sum( also works. It is tested before reference because
        // the word SUM would otherwise be read as a cell name.
        if (expression.regionMatches(true, pos, "SUM(", 0, 4)) {
            pos += 4;
            String[] start = reference();
            expect(':');
            // Only the start reference may name a sheet, and the whole range is read from that
            // sheet. The end part is a bare word, so S!A1:S!B2 leaves "!B2" and expect(')') fails.
            SpreadSelector range = new SpreadSelector(start[1] + ":" + word());
            expect(')');
            BigDecimal total = BigDecimal.ZERO;
            // Rows and columns run from the start to start plus span, end exclusive, with each
            // cell read through cellValue.
            for (int r = range.getStartRow(); r < range.getStartRow() + range.getSpanRow(); r++) {
                for (int c = range.getStartCol(); c < range.getStartCol() + range.getSpanCol(); c++) {
                    total = total.add(cellValue(start[0], r, c));
                }
            }
            return total;
        }
        String[] ref = reference();
        SpreadSelector cell = new SpreadSelector(ref[1]);
        return cellValue(ref[0], cell.getStartRow(), cell.getStartCol());
    }

    /** [工作表, 单元格] */
    private String[] reference() {
        skipSpaces();
        String sheet = defaultSheet;
        String name;
        // A quoted name may contain spaces or other characters that word would stop at. With no
        // '!' after it, the text is taken as the cell and the sheet stays the default.
        if (next('\'')) {
            int end = expression.indexOf('\'', pos);
            name = expression.substring(pos, end);
            pos = end + 1;
        } else {
            name = word();
        }
        if (next('!')) {
            sheet = name;
            name = word();
        }
        return new String[]{sheet, name};
    }

    /**
     * Collects letters, digits and underscores from the current position; it returns an empty
     * string when none are there.
     */
    private String word() {
        skipSpaces();
        int start = pos;
        while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos))
            || expression.charAt(pos) == '_')) {
            pos++;
        }
        return expression.substring(start, pos);
    }

    /**
     * A missing sheets map, sheet, cell or value counts as zero, and so does any value that is not
     * a number, such as the text N/A.
     */
    private BigDecimal cellValue(String sheetName, int row, int col) {
        JSONObject sheets = workbook.getJSONObject("sheets");
        JSONObject cell = SpreadJsonHelper.getCell(sheets == null ? null : sheets.getJSONObject(sheetName), row, col);
        Object value = cell == null ? null : cell.get("value");
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Whitespace is skipped first, so spaces are allowed between any tokens that next reads.
     */
    private boolean next(char ch) {
        skipSpaces();
        if (pos < expression.length() && expression.charAt(pos) == ch) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char ch) {
        if (!next(ch)) {
            throw new IllegalArgumentException("'" + ch + "' expected at " + pos);
        }
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }
}
